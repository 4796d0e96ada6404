/*
 * Runs the front-end menus and the island map screen. runLoadStep is called once per step, from 0
 * up to getResourceCount(). It reads the resource table, loads every requested sprite into the
 * shared static sprites array and then builds all Menu panels into panels, indexed by screen
 * number. A screen value below 1000 indexes a panel, and values 1000 to 1005 are map or camera-pan
 * states. onKey and update never switch screens directly: they store the target in nextScreen, and
 * the next update call applies it through changeState. update also returns a one-frame command
 * code to its caller. paint chooses how to draw from currentScreen, reading the camera fields that
 * advanceAnimation interpolates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
   /**
    * Values below 1000 index panels, 1000 to 1005 are map and camera-pan states, and -1 means no
    * screen is active, so onKey forwards no keys to a panel.
    */
   public int currentScreen = -1;
   /**
    * Pending screen switch. update applies it through changeState at the start of the next call
    * and then resets it to -1; onKey and paint do nothing while it is set.
    */
   public int nextScreen = -1;
   /**
    * Screen that the interrupt panel 99 returns to; showInterruptPanel records it.
    */
   public int returnScreen;
   /**
    * Set when a panel reports handler code 5 or 15. While it is true, changeState does not reset
    * the target panel, so that panel keeps its cursor position.
    */
   private boolean actionPressed;
   /**
    * Shared by every instance and indexed by resource id 0 to 230. Step 0 of runLoadStep also
    * hands the array to saveData.
    */
   public static Sprite[] sprites;
   // per sprite: 1/4 requested, 2/5 loaded; 4/5 survive unloadResources()
   private byte[] spriteState;
   /**
    * Indexed by the number of filled progress bars in buildProgressPanel, which reads it only
    * while that number is below 5.
    */
   public static int[] levelThresholds = new int[]{0, 2700, 4500, 5600, 11100};
   /**
    * Titles for the footer tabs. Only entries 0, 2, 3 and 4 are filled, so the other tabs get a
    * null title.
    */
   private String[] menuLabels;
   /**
    * leftNext, rightNext, upNext and downNext are lookup tables indexed by the focused map spot,
    * giving the spot reached by each direction key. Every entry lies between 0 and 4, so map
    * navigation keeps focusIndex in that range.
    */
   private static final byte[] leftNext;
   private static final byte[] rightNext;
   private static final byte[] upNext;
   private static final byte[] downNext;
   private int focusIndex;
   /**
    * Twice the row height of a footer tab. It is the distance the footer slides to hide itself.
    */
   private static int tabSpacing;
   /**
    * Progress of the current camera move on a 0 to 1024 scale. 1024 means the move is finished and
    * the camera sits on the target.
    */
   private int transitionProgress;
   /**
    * viewX and viewY hold the camera centre in Board pixel units. Board.toScreen converts them
    * back to screen coordinates.
    */
   private int viewX;
   private int viewY;
   private int targetX;
   private int targetY;
   private int startX;
   private int startY;
   /**
    * Staged command. update copies it into command when the two differ and then clears it.
    */
   private int nextCommand = 0;
   private int command = 0;
   /**
    * Holds 107 menu panels indexed by screen number; empty slots stay null.
    */
   private Menu[] panels;
   /**
    * Amount by which the opening panel is still shrunk. Panel contents are drawn only once it
    * reaches 0.
    */
   private int slideOffset;
   private boolean sliding;
   /**
    * 1 after a left key, -1 after a right key, 0 when no sideways slide between wardrobe panels is
    * running.
    */
   private int slideDirection;
   /**
    * Distance left in the sideways slide. updateSlide lowers it by 35 per call until it reaches 0.
    */
   private int slideX;
   /**
    * Panel drawn leaving the screen during a sideways slide.
    */
   private int previousScreen;
   private static Image bgImage;
   private static Image tileImage;
   /**
    * paintMap compares this index with each profile to pick the one drawn highlighted in state
    * 1002.
    */
   private int highlightIndex;
   /**
    * Panel size shared by all static panel builders, set in the constructor from the screen size.
    */
   public static int contentWidth;
   public static int contentHeight;
   private int headerHeight;
   /**
    * Set by scrollToFriend from the friend's facing. It decides which side of the spawn the camera
    * aims at and the frame style used in paintOverlay.
    */
   private boolean flipped;
   /**
    * For each of the five wardrobe groups, the row that currently shows the selection mark
    * sprites[200].
    */
   private int[] selectedRows;
   /**
    * Resource handle for each sprite id, read in load step 0. Entry 0 is never read, and a value
    * of 0 or -1 makes the loader skip that id.
    */
   private int[] resourceIds;
   /**
    * Camera waypoints in map cells. They are multiplied by 24 and 12 to get screen coordinates,
    * and the last entry ends the scripted pans.
    */
   private static final int[][] scrollSteps;
   private int stepIndex;
   /**
    * Milliseconds spent in a scripted pan or wait. The pan or wait ends once this reaches 4000.
    */
   private int scrollCounter;
   private Menu[] tabs;
   /**
    * Drawn only when isTouchMode returns true.
    */
   private Menu overlay;
   /**
    * Two marker bytes per map tile, taken from playerProfile in load step 2 and read by paintMap.
    */
   private byte[] unitFlags;
   private static Image iconImage;
   /**
    * Wardrobe screen that the locked-item panel 104 returns to.
    */
   private int pendingLevel;
   private String message;
   /**
    * Milliseconds since the panel open animation started; the animation is complete at 512.
    */
   private int slideTime;
   /**
    * True while scrollToFriend's camera move runs. During that time advanceAnimation runs at
    * double speed and the menus are not painted.
    */
   private boolean transitioning;
   /**
    * Static so that onKey can flag a select press on the map. updateGame consumes the flag on the
    * next update.
    */
   private static boolean enterRequested;
   private int barHeight;
   /**
    * False until a save is active. It decides whether finishing the arrival pan goes to panel 43
    * or straight to the map.
    */
   public boolean resumable = true;
   /**
    * Vertical offset of the footer tab: 0 shows it fully and tabSpacing hides it below the screen.
    */
   private int animOffset;
   public static CommandListener largeFont;
   public static CommandListener smallFont;
   /**
    * Lets paintTopBar draw the dialog backdrop once per opening slide instead of every frame.
    */
   private static boolean dialogNeedsDraw;

   static {
      leftNext = new byte[]{3, 0, 3, 4, 3};
      rightNext = new byte[]{4, 0, 4, 4, 3};
      upNext = new byte[]{2, 0, 0, 0, 0};
      downNext = new byte[]{2, 0, 0, 2, 2};
      // The four waypoints a scripted camera pan visits in order.
      scrollSteps = new int[][]{{23, 21}, {19, 23}, {13, 25}, {9, 26}};
      dialogNeedsDraw = true;
   }

   /**
    * Example: on a 240 pixel wide screen with a board padding of 4, contentWidth = 240 - 28 - 8 =
    * 204. contentHeight similarly subtracts the bottom bar, 56 and twice the padding from the
    * height.
    */
   public GameMenu() {
      contentWidth = Device.getWidth() - 28 - (Board.getPadding() << 1);
      contentHeight = Device.getHeight() - Device.getBottomBarHeight() - 56 - (Board.getPadding() << 1);
   }

   /**
    * Only marks ids as wanted in spriteState, so step 0 must have allocated that array before this
    * runs. The actual loading happens one id per step from step 3 onward, so the order of these
    * calls does not matter. Ids 216, 223 and 227 go through requestOptionalResource, which makes
    * them survive unloadResources.
    */
   private void queueResources() {
      LevelData.requestSprites(this);
      this.requestResource(3);
      this.requestResource(208);
      this.requestResource(199);
      this.requestResource(200);
      this.requestResource(201);
      this.requestResource(202);
      this.requestResource(203);
      this.requestResource(204);
      this.requestResource(205);
      this.requestResource(211);
      this.requestResource(212);
      this.requestResource(209);
      this.requestResource(210);
      this.requestResource(213);
      this.requestResource(218);
      this.requestResource(217);
      this.requestResource(226);
      this.requestOptionalResource(216);
      this.requestResource(225);
      this.requestResource(222);
      this.requestResource(221);
      this.requestOptionalResource(223);
      this.requestResource(219);
      this.requestResource(215);
      this.requestResource(214);
      this.requestResource(220);
      this.requestResource(224);
      this.requestOptionalResource(227);
      this.requestResource(228);
   }

   /**
    * Handles screen 1000. With probability of about one in nine (random % 9 == 7), it builds
    * greeting panel 8 and switches to it; otherwise it opens the map at spot 0.
    */
   private void showStatus() {
      String text = null;
      this.message = null;
      if (Board.random() % 9 == 7) {
         text = Device.getString(494);
      }

      if (text != null) {
         String playerName = DCLonely.saveData.name;
         if (DCLonely.saveData.name != null && DCLonely.saveData.name.length() > 0) {
            // The leading space separates the name from the text before it. An empty or missing
            // name is passed unchanged.
            playerName = " " + playerName;
         }

         String formatted = Device.formatString(text, new String[]{playerName});
         this.panels[8] = newPanel(2, 1, -1);
         this.panels[8].setItem(0, 1, formatted, (Image[])null, 0);
         this.panels[8].setStyle(14, 0);
         if (this.message != null) {
            Device.setString(102, this.message);
            this.panels[8].setStyle(102, 0);
            this.panels[8].setStyle(14, 1);
         }

         // Panel 8 uses half the screen height here, where most panels use contentHeight.
         this.panels[8].setPosition(contentWidth, Device.getHeight() >> 1);
         this.nextScreen = 8;
      } else {
         this.openMap(0, false);
      }
   }

   /**
    * Passing -1 builds every panel group, and other values build only the matching group. The
    * array is replaced first either way, so a single-group call leaves only that group and the
    * shared panels below.
    */
   public final void buildScreen(int screen) {
      this.panels = new Menu[107];
      if (screen == -1 || screen == 2) {
         this.buildWardrobe();
      }

      if (screen == -1 || screen == 4) {
         this.buildRecords();
      }

      if (screen == -1 || screen == 3) {
         this.buildProgressMenus();
      }

      if (screen == -1 || screen == 6) {
         this.buildHelpTopics();
      }

      if (screen == -1 || screen == 5) {
         this.buildOptionsMenu();
      }

      if (screen == -1 || screen == 7) {
         this.buildHelp();
      }

      // The islander intro panels are built only while no save is active and they do not already
      // exist.
      if (!DCLonely.saveData.isActive() && this.panels[36] == null) {
         this.buildIslanderMenu();
      }

      // The panels below are built on every call, whatever screen was requested.
      this.panels[46] = createPanel(240, 241, null, 2, 7);
      this.panels[65] = createPanel(481, -1, null, 1, 0);
      if (DCLonely.tutorialMode) {
         this.panels[74] = newPanel(0, 8, 499);
      } else {
         this.panels[74] = newPanel(0, 8, -1);
      }

      // The last argument of each item is the value reported back when the item is chosen. In
      // updateSelection, screen 74 treats 518, 508 and 1001 specially and opens any other value as
      // a screen number, such as 78 for options or 75 for help topics.
      this.panels[74].setItem(0, 0, Device.getString(605), sprites[225], 518);
      if (DCLonely.tutorialMode) {
         this.panels[74].setItem(1, 0, Device.getString(500), sprites[219], 508);
      } else {
         this.panels[74].setItem(1, 0, Device.getString(337), sprites[219], 508);
      }

      this.panels[74].setItem(2, 0, Device.getString(345), sprites[217], 1001);
      this.panels[74].setItem(3, 0, Device.getString(238), sprites[215], 78);
      this.panels[74].setItem(4, 0, Device.getString(395), sprites[222], 75);
      this.panels[74].setItem(5, 0, Device.getString(342), sprites[218], 17);
      // Places the main menu below the splash image, 18 pixels above the bottom bar.
      this.panels[74].setPosition(contentWidth - 30, Device.getHeight() - DCLonely.splashImage.getHeight() - 10 - 8 - Device.getBottomBarHeight());
      this.panels[74].setStyle(0, 0);
      this.panels[74].setStyle(6, 1);
      // Panels 42 and 43 report handler 12, which updateSelection chains as 42 to 16 and 43 to 44.
      // Panel 44 reports handler 1, which resumes on the map.
      this.panels[42] = createPanel(429, 431, null, 12, 13);
      this.panels[43] = createPanel(432, 433, null, 12, 0);
      this.panels[44] = createPanel(434, 435, null, 1, 0);
      // Interrupt panel opened by showInterruptPanel; its handler 15 sends play back to
      // returnScreen.
      this.panels[99] = new Menu();
      this.panels[99].setLayout(1, 1, 3);
      this.panels[99].setItem(0, 1, Device.getString(248), (Image[])null, 0);
      this.panels[99].setPosition(contentWidth, contentHeight);
      this.panels[99].setStyle(15, 0);
      this.panels[99].setStyle(-1, 1);
      this.panels[99].setFont(smallFont);
      if (DCLonely.tutorialMode) {
         this.panels[70] = createPanel(223, 237, null, 0, 5);
      }

   }

   /**
    * Panel 36 introduces the islander and leads to panel 16. Panel 16's two option rows report 501
    * and 500, and updateSelection then copies the chosen values into saveData.variant and
    * saveData.frame.
    */
   private void buildIslanderMenu() {
      this.panels[36] = createPanel(376, 377, null, 1, 5);
      this.panels[16] = newPanel(0, 3, 329);
      this.panels[16].setOptionItem(0, Device.getString(333), (Image[])null, new String[]{Device.getString(334), Device.getString(335)}, (Image[])null, 501);
      String[] values = new String[]{Device.getString(331), Device.getString(332)};
      // The shift binds after the subtraction, so this is half of the height above the bottom bar.
      // For example, (320 - 40) >> 1 = 140.
      int y = Device.getHeight() - Device.getBottomBarHeight() >> 1;
      this.panels[16].setOptionItem(1, Device.getString(330), (Image[])null, values, (Image[])null, 500);
      this.panels[16].setPosition(contentWidth, y);
      this.panels[16].setStyle(4, 0);
      this.panels[16].setStyle(10, 1);
   }

   private void buildHelp() {
      Menu menu;
      (menu = new Menu()).setLayout(1, 3, 1);
      menu.setTitle(Device.getString(342), null, 1);
      String body;
      if (DCLonely.tutorialMode) {
         // In tutorial mode an extra line is appended, preceded by the two characters backslash
         // and n rather than a newline character.
         body = Device.formatString(Device.getString(343), new String[]{"\\n" + Device.getString(591)});
      } else {
         body = Device.formatString(Device.getString(343), new String[]{""});
      }

      menu.setItem(0, 1, body, (Image[])null, 0);
      // The image is cached in a static field. unloadResources drops it, and the next build loads
      // it again.
      if (iconImage == null) {
         iconImage = Device.loadImage(65562);
      }

      menu.setItem(1, 1, null, new Image[]{iconImage}, 0);
      menu.setItem(2, 1, Device.getString(344), (Image[])null, 0);
      menu.setFont(smallFont);
      menu.setStyle(5, 1);
      menu.setPosition(contentWidth, contentHeight);
      this.panels[17] = menu;
   }

   /**
    * Builds options panel 78. Row 4 is the sound toggle, row 7 the language entry (only when more
    * than one language exists) and row 8 opens panel 37. Board adds its own rows starting at row
    * 9.
    */
   private void buildOptionsMenu() {
      Menu menu;
      addSoundOption(menu = newPanel(0, 20, 238));
      if (Device.getLanguages().length > 1) {
         menu.setItem(7, 0, Device.getString(242), sprites[221], 79);
      }

      menu.setItem(8, 0, Device.getString(375), sprites[227], 37);
      this.panels[37] = createPanel(413, 415, null, 2, 7);
      Board.getInstance().addMenuItems(menu, 9);
      menu.setPosition(contentWidth, contentHeight);
      menu.setStyle(0, 0);
      menu.setStyle(5, 1);
      this.panels[78] = menu;
      // One row per language, each reporting 101. The choice itself is read from selectedIndex
      // when screen 79 reports back.
      if (Device.getLanguages().length > 1) {
         String[][] options = Device.getLanguages();
         this.panels[79] = newPanel(0, options.length, 242);
         this.panels[79].setStyle(0, 0);
         this.panels[79].setStyle(5, 1);

         for(int i = 0; i < options.length; ++i) {
            this.panels[79].setItem(i, 0, options[i][0], (Image[])null, 101);
         }

         this.panels[79].setPosition(contentWidth, contentHeight);
      }

   }

   private void buildHelpTopics() {
      this.panels[75] = newPanel(0, 13, 395);
      // Pairs of label and body string ids, read two at a time.
      int[] topicTexts = new int[]{10, 9, 12, 11, 14, 13, 16, 15, 18, 17, 20, 19, 22, 21, 24, 23, 26, 25, 28, 27};

      // Only the first two pairs become rows, filling rows 0 and 1 and panels 26 and 27.
      for(int i = 0; i < 2; ++i) {
         this.buildHelpTopic(i, topicTexts[i << 1], topicTexts[i << 1 | 1]);
      }

      this.panels[75].setItem(10, 0, Device.getString(396), sprites[222], 23);
      if (DCLonely.tutorialActive) {
         this.panels[23] = createPanel(396, 397, null, 0, 5);
      } else {
         this.panels[23] = createPanel(396, 398, null, 0, 5);
      }

      this.panels[75].setPosition(contentWidth, contentHeight);
      this.panels[75].setStyle(0, 0);
      this.panels[75].setStyle(5, 1);
   }

   /**
    * Panel 45 reports handler 12, which leads to screen 41. Row 3 of panel 68 opens progress panel
    * 69.
    */
   private void buildProgressMenus() {
      this.panels[45] = createPanel(340, 382, null, 12, 5);
      this.panels[68] = newPanel(0, 8, 405);
      this.panels[68].setItem(3, 0, Device.getString(351), (Image[])null, 69);
      this.buildProgressPanel();
      this.panels[68].setStyle(0, 0);
      this.panels[68].setStyle(5, 1);
      this.panels[68].setPosition(contentWidth, contentHeight);
   }

   /**
    * Row r of the help list reports 26 + r, and screen 75 opens the reported value as a screen.
    * That leads to the body panel built here at the same index.
    */
   private void buildHelpTopic(int row, int labelId, int textId) {
      String text = Device.getString(textId);
      this.panels[75].setItem(row, 0, Device.getString(labelId), sprites[222], 26 + row);
      this.panels[26 + row] = createPanel(labelId, -1, null, 0, 5);
      this.panels[26 + row].setItem(0, 1, text, (Image[])null, 0);
      this.panels[26 + row].setPosition(contentWidth, contentHeight);
   }

   /**
    * Static so that other menus can reuse it. It always uses row 4 and result 102. Setting 0 shows
    * option 0, and any other setting shows option 1.
    */
   public static void addSoundOption(Menu menu) {
      menu.setOptionItem(4, Device.getString(244), sprites[223], new String[]{Device.getString(245), Device.getString(246)}, null, 102);
      menu.setChecked(4, Device.getSetting() == 0 ? 0 : 1);
   }

   /**
    * Builds a one-item text panel. If args is given, the body string is formatted with it. handler
    * and backHandler go into style slots 0 and 1, and 0 leaves a slot unset. They match the
    * handler cases updateSelection handles when cmd[0] is 0. A bodyId of -1 leaves the body empty,
    * for text added later.
    */
   public static Menu createPanel(int headerId, int bodyId, String[] args, int handler, int backHandler) {
      Menu menu = newPanel(1, 1, headerId);
      if (bodyId != -1) {
         String text = Device.getString(bodyId);
         if (args != null) {
            text = Device.formatString(text, args);
         }

         menu.setItem(0, 1, text, (Image[])null, 0);
      }

      menu.setPosition(contentWidth, contentHeight);
      menu.setFont(smallFont);
      if (backHandler != 0) {
         menu.setStyle(backHandler, 1);
      }

      if (handler != 0) {
         menu.setStyle(handler, 0);
      }

      return menu;
   }

   /**
    * Panel 85 has one row, which opens panel 48: the finds list for profile 0.
    */
   public final void buildRecords() {
      this.panels[85] = newPanel(0, 5, 425);
      this.panels[48] = buildRecordPanel(0);
      this.panels[85].setItem(0, 0, Device.getString(468), (Image[])null, 48);
      this.panels[85].setStyle(0, 0);
      this.panels[85].setStyle(5, 1);
      this.panels[85].setPosition(contentWidth, contentHeight);
   }

   /**
    * Makes two passes over the same finds table. The first counts two rows for every find the
    * profile owns, on top of a base of 2. The second fills rows from 0 in the table's enumeration
    * order. Example: three owned finds give rows = 8 and a 9-row layout. An image row is added
    * only when the find has an image, so fewer rows than allocated may be used.
    */
   private static Menu buildRecordPanel(int profile) {
      Menu panel = new Menu();
      int rows = 2;
      if (DCLonely.finds != null) {
         Enumeration keys = DCLonely.finds.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector entry;
            if ((entry = (Vector)DCLonely.finds.get(key)) != null && DCLonely.playerProfile.getProfile(profile).getCount(key.intValue()) > 0) {
               ++rows;
               ++rows;
            }
         }
      }

      panel.setLayout(2, rows + 1, 0);
      if (profile == 0) {
         panel.setTitle(Device.getString(468), null, 1);
         // rows still equal to 2 means profile 0 owns no finds, so a single text line fills row 0
         // instead.
         if (rows == 2) {
            panel.setItem(0, 1, Device.getString(536), (Image[])null, 0);
         }
      } else {
         panel.setTitle(DCLonely.playerProfile.getProfileName(profile), null, 1);
      }

      if (DCLonely.finds != null && rows > 2) {
         Enumeration keys = DCLonely.finds.keys();
         int row = 0;

         while(keys.hasMoreElements()) {
            Integer id = (Integer)keys.nextElement();
            Vector entry;
            if ((entry = (Vector)DCLonely.finds.get(id)) != null) {
               // Each finds entry holds the label String at index 0 and the boxed image index at
               // index 1.
               String label = (String)entry.elementAt(0);
               int imageIndex = (Integer)entry.elementAt(1);
               int count;
               if ((count = DCLonely.playerProfile.getProfile(profile).getCount(id.intValue())) > 0) {
                  if (DCLonely.findImages[imageIndex] != null) {
                     panel.setItem(row++, 1, "", DCLonely.findImages[imageIndex], 0);
                  }

                  String countText = Device.getString(408);
                  String formatted = Device.formatString(countText, new String[]{label, "" + count});
                  panel.setItem(row++, 1, formatted, (Image[])null, 0);
               }
            }
         }
      }

      panel.setPosition(contentWidth, contentHeight);
      panel.setStyle(5, 1);
      return panel;
   }

   /**
    * Draws five bar slots into one image, each slot being scoreBar's width plus 2. Filled slots
    * use scoreBar and the rest scoreBarEnd. While fewer than five are filled, a meter image is
    * added below, clipped to show the progress toward the next threshold.
    */
   private void buildProgressPanel() {
      this.panels[69] = new Menu();
      this.panels[69].setLayout(1, 7, 1);
      this.panels[69].setTitle(Device.getString(477), null, 1);
      Image image = Image.createImage((DCLonely.scoreBar.getWidth() + 2) * 5, DCLonely.scoreBar.getHeight() + 3);
      int filled = DCLonely.playerProfile.filled;
      Graphics g;
      (g = image.getGraphics()).setColor(11712334);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      int x = DCLonely.scoreBar.getAnchorX();

      for(int i = 0; i < 5; ++i) {
         if (i < filled) {
            DCLonely.scoreBar.paint(g, x, 0);
         } else {
            DCLonely.scoreBarEnd.paint(g, x, 0);
         }

         x += DCLonely.scoreBar.getWidth() + 2;
      }

      this.panels[69].setItem(2, 1, null, new Image[]{image}, 0);
      if (filled < 5) {
         this.panels[69].setItem(3, 1, Device.getString(474), (Image[])null, 0);
         Image image1 = Image.createImage(DCLonely.meterLeft.getWidth() + 2, DCLonely.meterLeft.getHeight() + 3);
         int remaining = DCLonely.playerProfile.getTotalPoints() - DCLonely.playerProfile.pointsOffset;
         // fillWidth = meterLength * (threshold - remaining) / threshold. Example: with filled = 1
         // the threshold is 2700, and remaining = 900 gives 1800/2700, which shows two thirds of
         // the meter.
         int fillWidth = DCLonely.meterLength * (levelThresholds[filled] - remaining) / levelThresholds[filled];
         Graphics g1;
         (g1 = image1.getGraphics()).setColor(11712334);
         g1.fillRect(0, 0, image1.getWidth(), image1.getHeight());
         DCLonely.meterLeft.paint(g1, DCLonely.meterLeft.getAnchorX(), 0);
         // The clip limits the meter fill to fillWidth pixels. A zero or negative width draws no
         // fill.
         g1.setClip(0, 0, fillWidth, DCLonely.meterLeft.getHeight());
         DCLonely.meterFill.paint(g1, DCLonely.meterLeft.getAnchorX(), 0);
         this.panels[69].setItem(4, 1, null, new Image[]{image1}, 0);
      }

      this.panels[69].setStyle(5, 1);
      this.panels[69].setPosition(contentWidth, contentHeight);
   }

   /**
    * Fills the five group panels 11 to 15, one per group, with every stage that has a non-empty
    * label. Each row reports the stage index, which arrives as cmd[1] with cmd[0] equal to 1.
    */
   private void buildWardrobe() {
      if (this.selectedRows == null) {
         this.selectedRows = new int[5];
      }

      int[] counts = new int[5];

      for(int i = 11; i < 16; ++i) {
         this.panels[i] = newPanel(0, 15, 0);
         this.panels[i].setFont(smallFont);
         this.panels[i].setTitle(LevelData.getText(i - 11), null, 1);
      }

      for(int i = 0; i < LevelData.getStageCount(); ++i) {
         String text;
         // counts is raised before use, so each group's first stage lands on row 1.
         if ((text = DCLonely.saveData.getLabel(i)).length() > 0) {
            int group = DCLonely.saveData.getGroup(i);
            ++counts[group];
            // Stages past getPrevIndex are shown locked with sprites[201]. Choosing one opens
            // panel 104 rather than selecting it.
            if (i > DCLonely.saveData.getPrevIndex()) {
               this.panels[11 + group].setItem(counts[group], 0, text, sprites[201], i);
               this.panels[11 + group].setSlotState(counts[group], 1);
            } else if (LevelData.isFlagSet(i)) {
               this.panels[11 + group].setItem(counts[group], 0, text, sprites[202], i);
            } else {
               boolean selected;
               // An unlocked stage gets the mark sprites[200] only if it is the group's saved
               // slot; that row is stored for updateSelection to move the mark later.
               if (selected = DCLonely.saveData.getSlot(group) == i) {
                  this.selectedRows[group] = counts[group];
               }

               this.panels[11 + group].setItem(counts[group], 0, text, selected ? sprites[200] : null, i);
            }
         }
      }

      for(int i = 11; i < 16; ++i) {
         int y = Device.getHeight() - Device.getBottomBarHeight() >> 1;
         this.panels[i].setPosition(contentWidth, y);
         this.panels[i].setStyle(0, 0);
         this.panels[i].setStyle(10, 1);
      }

      // Panel 104 is shown when a locked stage is chosen. Its back handler 5 returns to
      // pendingLevel.
      this.panels[104] = createPanel(488, 489, null, 0, 5);
   }

   /**
    * A titleId of -1 means no title.
    */
   private static Menu newPanel(int layoutA, int layoutB, int titleId) {
      Menu menu;
      (menu = new Menu()).setLayout(layoutA, layoutB, 0);
      if (titleId != -1) {
         menu.setTitle(Device.getString(titleId), null, 1);
      }

      return menu;
   }

   /**
    * Steps 3 to 233 load sprite ids 0 to 230 (id = step - 3), and step 234 builds the screens. The
    * caller is done once runLoadStep returns 235.
    */
   public static int getResourceCount() {
      return 235;
   }

   // Performs one loading step and returns the next step to run.
   public final int runLoadStep(int step) {
      loop: {
         if (step == 0) {
            if (sprites == null) {
               // The static array is allocated only once, so sprites loaded earlier are kept and
               // reused by the null checks below.
               sprites = new Sprite[231];
            }

            DCLonely.saveData.sprites = sprites;
            DataInputStream stream = Device.openStream(196672);

            try {
               // The request states start fresh, so after this every id counts as not requested
               // until queueResources marks it again.
               this.resourceIds = new int[231];
               this.spriteState = new byte[231];

               for(int id = 1; id < 231; ++id) {
                  this.resourceIds[id] = stream.readInt();
               }

               // A read failure is ignored. Ids after the failure keep handle 0 and are skipped
               // during loading.
               stream.close();
            } catch (IOException ignored) {
            }

            for(int id = 0; id < sprites.length; ++id) {
               if (this.spriteState[id] == 3) {
                  sprites[id] = null;
                  this.spriteState[id] = 0;
               }
            }

            this.queueResources();
         } else if (step == 1) {
            if (bgImage == null) {
               bgImage = Sprite.loadImage(196609, 0, 1);
            }

            if (tileImage == null) {
               tileImage = Sprite.loadImage(131398, 0, 1);
            }
         } else if (step == 2) {
            DCLonely.playerProfile.init(sprites, bgImage);
            this.unitFlags = DCLonely.playerProfile.unitFlags;
            int[][] tiles = DCLonely.playerProfile.tiles;

            // Requests the sprite of each of the 110 map tiles that has a type; a type of 0 means
            // an empty tile.
            for(int id = 0; id < 110; ++id) {
               if (tiles[id][0] != 0) {
                  this.requestResource(LevelHost.getSpriteIndex(tiles[id][0]));
               }
            }
         } else {
            // Ids with handle 0 or -1 are skipped inside this loop. Their sprite is cleared and
            // the loop moves to the next step, so one call can pass several of them. It returns
            // the step of the next loadable id, or 234 if none remain.
            if (step < getResourceCount() - 1) {
               int id = step - 3;

               do {
                  if (this.resourceIds[id] != -1 && this.resourceIds[id] != 0) {
                     if (this.resourceIds[id] == -1) {
                        sprites[id] = null;
                        break loop;
                     }

                     // Ids outside this list load as a single frame set. The listed ids share one
                     // frame set three times, and only id 220 loops.
                     if (id != 200 && id != 218 && id != 217 && id != 226 && id != 216 && id != 225 && id != 222 && id != 221 && id != 223 && id != 219 && id != 215 && id != 214 && id != 220 && id != 227 && id != 228 && id != 224 && id != 200 && id != 201 && id != 202) {
                        // An id that was not requested, or is already loaded (state 2 or 5), uses
                        // up its step without loading anything.
                        if (this.spriteState[id] != 1 && this.spriteState[id] != 4) {
                           break loop;
                        }

                        boolean looping = id == 213 || id == -1 || id == 211 || id == 212 || id == 210 || id == 209 || id == 203 || id == 204 || id == 205;
                        if (sprites[id] == null) {
                           sprites[id] = new Sprite(Sprite.loadFrames(this.resourceIds[id]), looping);
                        }

                        // A requested id moves from state 1 to 2, which unloadResources frees, or
                        // from 4 to 5, which it keeps.
                        if (this.spriteState[id] == 1) {
                           this.spriteState[id] = 2;
                           break loop;
                        }

                        this.spriteState[id] = 5;
                        break loop;
                     }

                     if (this.spriteState[id] != 1 && this.spriteState[id] != 4) {
                        break loop;
                     }

                     if (sprites[id] == null) {
                        short[] frames = Sprite.loadFrames(this.resourceIds[id]);
                        sprites[id] = new Sprite(new short[][]{frames, frames, frames}, id == 220);
                     }

                     if (this.spriteState[id] == 1) {
                        this.spriteState[id] = 2;
                        break loop;
                     }

                     this.spriteState[id] = 5;
                     break loop;
                  }

                  ++step;
                  sprites[id] = null;
                  id = step - 3;
               } while(step != getResourceCount() - 1);

               return step;
            }

            // Final step: every sprite is in place, so the panels and tabs that use them can be
            // built.
            this.headerHeight = DCLonely.saveData.getHeight() + 20;
            this.barHeight = (DCLonely.saveData.getHeight() >> 1) + 5;
            this.buildScreen(-1);
            this.initTabs();
            // Only sets an opening screen when none was queued earlier: main menu 74 without a
            // save, or status screen 1000 with one.
            if (this.nextScreen == -1) {
               if (!DCLonely.saveData.isActive()) {
                  this.resumable = false;
                  this.nextScreen = 74;
               } else {
                  this.resumable = true;
                  this.nextScreen = 1000;
               }
            }

            // A pending resume overrides the choice with the scripted pan 1003. Otherwise the
            // camera starts at stage 0 with the move already complete.
            if (DCLonely.playerProfile.pendingResume) {
               this.nextScreen = 1003;
            } else {
               this.transitionProgress = 1024;
               this.focusIndex = 0;
               this.tabs[this.focusIndex].reset();
               this.viewX = Board.toPixel(DCLonely.playerProfile.getStageX(0));
               this.viewY = Board.toPixel(DCLonely.playerProfile.getStageY(0));
            }
         }
      }

      return step + 1;
   }

   /**
    * Creates 14 footer tabs in a 15-slot array. Each tab is two thirds of the screen width, but
    * narrower if the arrow sprites 211 on both sides would not fit. Example: at width 240 with an
    * arrow 20 pixels wide, min(160, 200) = 160.
    */
   public final void initTabs() {
      this.menuLabels = new String[14];
      this.menuLabels[0] = Device.getString(337);
      this.menuLabels[2] = Device.getString(339);
      this.menuLabels[3] = Device.getString(340);
      this.menuLabels[4] = Device.getString(341);
      int width = Device.getWidth() / 3 << 1;
      int minWidth;
      if (sprites[211] != null) {
         minWidth = Math.min(width, Device.getWidth() - (sprites[211].getWidth() << 1));
      } else {
         minWidth = Device.getWidth() - (Device.getWidth() >> 4);
      }

      this.tabs = new Menu[15];

      for(int i = 0; i < 14; ++i) {
         this.tabs[i] = new Menu();
         this.tabs[i].setLayout(2, 1, 1);
         this.tabs[i].setTitle(this.menuLabels[i], null, 1);
         this.tabs[i].setPosition(minWidth, 100);
      }

      // Must run after the tabs exist because it reads their row height; the footer starts fully
      // hidden.
      tabSpacing = 2 * this.tabs[0].rowHeight;
      this.animOffset = tabSpacing;
   }

   /**
    * Ignores ids outside 1 to 230 and any id already requested or loaded, so repeated calls are
    * harmless. Step 0 must have allocated spriteState first.
    */
   public final void requestResource(int id) {
      if (id > 0 && id < 231 && this.spriteState[id] == 0) {
         this.spriteState[id] = 1;
      }

   }

   /**
    * State 4 loads like state 1, but the sprite then moves to state 5, which unloadResources
    * keeps.
    */
   private void requestOptionalResource(int id) {
      if (id > 0 && id < 231 && this.spriteState[id] == 0) {
         this.spriteState[id] = 4;
      }

   }

   /**
    * Does nothing while a screen switch is pending. A press (action 0) of the centre key, or a key
    * whose Device.getKeyState is 0 on action 3, counts as select. Key states 2 and 3 on action 3
    * set keyFlag, which leaves the map for the main menu.
    */
   public final void onKey(int action, int key) {
      if (this.nextScreen == -1) {
         int keyCode = Device.getGameAction(key);
         boolean consumed;
         if (action == 0 && keyCode == Canvas.KEY_NUM5) {
            consumed = true;
            Device.consumeKey(key, 1);
         } else {
            consumed = false;
         }

         boolean keyFlag = false;
         if (action == 3) {
            int keyType = Device.getKeyState(key);
            consumed = consumed || keyType == 0;
            keyFlag = keyType == 2 || keyType == 3;
         }

         if (this.currentScreen < 1000) {
            // On wardrobe panels 11 to 15, left and right presses switch to the neighbouring
            // panel. Every other key goes to the current panel, unless a language change (command
            // 19) or command 21 is in progress.
            if (action != 0 || !isPanelState(this.currentScreen) || keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6) {
               if (this.nextCommand != 19 && this.command != 21 && this.currentScreen != -1) {
                  this.panels[this.currentScreen].handleInput(key, action);
               }

               return;
            }

            this.navigate(keyCode);
         } else if (this.currentScreen == 1001) {
            if (consumed) {
               enterRequested = true;
               return;
            }

            if (action == 0) {
               if (keyCode == Canvas.KEY_NUM2) {
                  this.focusIndex = upNext[this.focusIndex];
                  // With hotkeyCode 1, spot 1 is skipped by applying the same table once more.
                  // Example: from spot 2, upNext gives 0, so no skip is needed.
                  if (DCLonely.hotkeyCode == 1 && this.focusIndex == 1) {
                     this.focusIndex = upNext[this.focusIndex];
                  }
               } else if (keyCode == Canvas.KEY_NUM8) {
                  this.focusIndex = downNext[this.focusIndex];
                  if (DCLonely.hotkeyCode == 1 && this.focusIndex == 1) {
                     this.focusIndex = downNext[this.focusIndex];
                  }
               } else if (keyCode == Canvas.KEY_NUM4) {
                  this.focusIndex = leftNext[this.focusIndex];
                  if (DCLonely.hotkeyCode == 1 && this.focusIndex == 1) {
                     this.focusIndex = leftNext[this.focusIndex];
                  }
               } else if (keyCode == Canvas.KEY_NUM6) {
                  this.focusIndex = rightNext[this.focusIndex];
                  if (DCLonely.hotkeyCode == 1 && this.focusIndex == 1) {
                     this.focusIndex = rightNext[this.focusIndex];
                  }
               }

               this.setScroll(Board.toScreen(this.viewX), Board.toScreen(this.viewY), DCLonely.playerProfile.getStageX(this.focusIndex), DCLonely.playerProfile.getStageY(this.focusIndex));
               this.tabs[this.focusIndex].reset();
            } else if (keyFlag) {
               this.nextScreen = 74;
            }
         } else if (consumed) {
            if (this.currentScreen == 1003) {
               this.nextScreen = 42;
            } else if (this.currentScreen == 1004) {
               if (!this.resumable) {
                  this.nextScreen = 43;
               } else {
                  this.openMap(0, false);
               }
            } else if (this.currentScreen == 1005) {
               this.openMap(0, false);
            }
         }

      }
   }

   /**
    * Takes screen coordinates, stores them in Board pixel units and restarts progress at 0.
    * advanceAnimation then moves the camera from the start to the target.
    */
   private void setScroll(int x, int y, int tx, int ty) {
      this.viewX = Board.toPixel(x);
      this.viewY = Board.toPixel(y);
      this.startX = this.viewX;
      this.startY = this.viewY;
      this.targetX = Board.toPixel(tx);
      this.targetY = Board.toPixel(ty);
      this.transitionProgress = 0;
   }

   /**
    * Wraps around the wardrobe panels: right from 15 gives 11, and left from 11 gives 15. slideX
    * starts near the full width; for example, 240 - ((240 - 204) >> 1) = 222.
    */
   private void navigate(int key) {
      int screen = this.currentScreen;
      this.slideDirection = key == Canvas.KEY_NUM4 ? 1 : -1;
      this.previousScreen = this.currentScreen;
      this.slideX = Device.getWidth() - (Device.getWidth() - contentWidth >> 1);
      if (key == Canvas.KEY_NUM6) {
         ++screen;
         if (screen > 15) {
            screen = 11;
         }
      } else if (key == Canvas.KEY_NUM4) {
         --screen;
         if (screen < 11) {
            screen = 15;
         }
      }

      this.nextScreen = screen;
   }

   /**
    * checkDaysAway runs after nextScreen is set to 1001, so an away message can replace it with
    * panel 65. That panel's handler 1 then returns to the map.
    */
   private void openMap(int spot, boolean z) {
      this.setScroll(Board.toScreen(this.viewX), Board.toScreen(this.viewY), DCLonely.playerProfile.getStageX(spot), DCLonely.playerProfile.getStageY(spot));
      this.nextScreen = 1001;
      this.checkDaysAway();
      this.focusIndex = spot;
      this.tabs[this.focusIndex].reset();
   }

   public static boolean isPanelState(int state) {
      if (state >= 11 && state <= 15) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Maps the focused spot to a screen. Spots 1 to 4 need an active save and otherwise send the
    * player to the islander intro 36. Spot 0 also issues command 1.
    */
   private void enterSpot() {
      this.actionPressed = false;
      switch(this.focusIndex) {
      case 0:
         this.nextScreen = 1001;
         this.nextCommand = 1;
         return;
      case 1:
      case 2:
         if (!DCLonely.saveData.isActive()) {
            this.nextScreen = 36;
            return;
         }

         DCLonely.saveData.clearPending();
         this.nextScreen = 11;
         return;
      case 3:
         if (!DCLonely.saveData.isActive()) {
            this.nextScreen = 36;
            return;
         }

         this.nextScreen = 69;
         return;
      case 4:
         if (!DCLonely.saveData.isActive()) {
            this.nextScreen = 36;
            return;
         }

         this.nextScreen = 48;
         return;
      case 5:
         this.nextScreen = 78;
         return;
      case 6:
         this.nextScreen = 75;
         return;
      case 7:
         this.nextScreen = 17;
         return;
      case 8:
         return;
      case 9:
         this.nextScreen = 70;
      default:
      }
   }

   /**
    * The pending screen is applied before this frame's logic so that updates act on the new
    * screen. A command is returned for one call only. For example, nextCommand 5 makes update
    * return 5, and on the next call the cleared nextCommand of 0 differs from 5, so command falls
    * back to 0.
    */
   public final int update(int delta) {
      if (this.nextScreen != -1) {
         this.changeState(this.nextScreen);
         this.nextScreen = -1;
      }

      this.updateSlide(delta);
      if (this.transitioning) {
         if (this.transitionProgress < 1024) {
            this.advanceAnimation(delta);
         } else {
            // This runs while transitioning is still true. That makes changeState open panel 8
            // instead of starting scrollToFriend again.
            if (this.currentScreen == 8) {
               this.changeState(8);
            }

            this.transitioning = false;
         }
      } else if (this.currentScreen < 1000) {
         this.updateSelection(delta);
      } else {
         this.updateGame(delta);
      }

      if (DCLonely.playerProfile.hasReward(false)) {
         sprites[220].update(DCLonely.frameDelta);
      }

      sprites[213].update(DCLonely.frameDelta);
      sprites[203].update(DCLonely.frameDelta);
      sprites[204].update(DCLonely.frameDelta);
      sprites[205].update(DCLonely.frameDelta);
      if (this.nextCommand != this.command) {
         this.command = this.nextCommand;
         this.nextCommand = 0;
         // Any command other than 0, 2, 3 and 17 also sets currentScreen to -1, which stops key
         // forwarding and makes refreshScreen do nothing.
         if (this.command != 3 && this.command != 2 && this.command != 0 && this.command != 17) {
            this.currentScreen = -1;
         }
      }

      return this.command;
   }

   private void updateGame(int delta) {
      switch(this.currentScreen) {
      case 1000:
         this.showStatus();
         return;
      case 1001:
         DCLonely.playerProfile.advance(DCLonely.frameDelta);
         sprites[211].update(DCLonely.frameDelta);
         sprites[212].update(DCLonely.frameDelta);
         sprites[210].update(DCLonely.frameDelta);
         sprites[209].update(DCLonely.frameDelta);
         this.tabs[this.focusIndex].advanceTime(DCLonely.frameDelta);
         if (this.transitionProgress < 1024) {
            this.advanceAnimation(delta);
         }

         if (enterRequested) {
            this.enterSpot();
            enterRequested = false;
         }
         break;
      // States 1002, 1003 and 1005 pan through the waypoints one by one. The pan ends after 4000
      // ms or once the camera rests on the last waypoint; 1003 then opens panel 42, and the others
      // open the map.
      case 1002:
      case 1003:
      case 1005:
         this.scrollCounter += delta;
         if (this.transitionProgress < 1024) {
            this.advanceAnimation(delta);
         } else {
            ++this.stepIndex;
            if (this.scrollCounter >= 4000 || scrollSteps[3][0] * 24 == Board.toScreen(this.viewX) && scrollSteps[3][1] * 12 == Board.toScreen(this.viewY)) {
               if (this.currentScreen == 1003) {
                  this.nextScreen = 42;
               } else {
                  this.openMap(0, false);
               }
            } else {
               this.setScroll(Board.toScreen(this.viewX), Board.toScreen(this.viewY), scrollSteps[this.stepIndex][0] * 24, scrollSteps[this.stepIndex][1] * 12);
            }
         }
         break;
      // Waits until the arrival pan finishes, then until scrollCounter reaches 4000. changeState
      // starts it at 4000 unless the player came from screen 90, so normally there is no wait.
      case 1004:
         if (this.transitionProgress < 1024) {
            this.advanceAnimation(delta);
         } else {
            this.scrollCounter += delta;
            if (this.scrollCounter >= 4000) {
               if (!this.resumable) {
                  this.nextScreen = 43;
               } else {
                  this.openMap(0, false);
               }
            }
         }
      }

   }

   /**
    * Panel 42 also pans the camera through the waypoints while it is shown. A non-null result from
    * advanceTime means the panel reported something: cmd[0] == 0 carries a handler code from the
    * panel's style slots, and cmd[0] == 1 carries the chosen item's value.
    */
   private void updateSelection(int delta) {
      if (this.currentScreen == 42) {
         if (this.transitionProgress < 1024) {
            this.advanceAnimation(delta);
         } else if (this.stepIndex < scrollSteps.length - 1) {
            ++this.stepIndex;
            this.setScroll(Board.toScreen(this.viewX), Board.toScreen(this.viewY), scrollSteps[this.stepIndex][0] * 24, scrollSteps[this.stepIndex][1] * 12);
         }
      }

      int[] cmd;
      if ((cmd = this.panels[this.currentScreen].advanceTime(DCLonely.frameDelta)) != null) {
         this.actionPressed = false;
      }

      if (cmd != null && cmd[0] == 0) {
         switch(cmd[1]) {
         case 1:
            if (this.currentScreen == 44) {
               this.resumable = true;
               this.openMap(0, false);
               this.nextCommand = 20;
            } else if (this.currentScreen == 105) {
               this.nextScreen = 78;
            } else if (this.currentScreen == 36) {
               this.nextScreen = 16;
            } else if (this.currentScreen == 65) {
               this.nextScreen = 1001;
            } else if (this.currentScreen != 83 && this.currentScreen != 16 && this.currentScreen != 82 && this.currentScreen != 66 && this.currentScreen != 89 && (this.currentScreen < 48 || this.currentScreen > 64)) {
               this.openMap(this.focusIndex, true);
            }
            break;
         case 2:
            if (this.currentScreen == 46) {
               Achievements.getInstance().exitRequested = true;
            } else if (this.currentScreen == 37) {
               this.nextCommand = 4;
            }
            break;
         case 5:
            this.actionPressed = true;
            if (this.currentScreen == 79) {
               this.nextScreen = 78;
            } else if (this.currentScreen == 90) {
               this.nextScreen = 16;
            } else if (this.currentScreen == 78) {
               this.nextScreen = 74;
               playRandomSound();
               this.nextCommand = 21;
            } else if (this.currentScreen != 17 && this.currentScreen != 75 && this.currentScreen != 70) {
               if (this.currentScreen == 69) {
                  this.openMap(this.focusIndex, true);
               } else if (this.currentScreen != 23 && this.currentScreen != 24 && this.currentScreen != 25 && (this.currentScreen < 26 || this.currentScreen > 35)) {
                  if (this.currentScreen == 86) {
                     this.nextScreen = 85;
                  } else if (this.currentScreen >= 48 && this.currentScreen <= 64) {
                     this.openMap(this.focusIndex, true);
                  } else if (this.currentScreen == 36) {
                     this.nextScreen = 42;
                  } else if (this.currentScreen == 104) {
                     this.nextScreen = this.pendingLevel;
                  } else {
                     this.openMap(this.focusIndex, true);
                  }
               } else {
                  this.nextScreen = 75;
               }
            } else {
               this.nextScreen = 74;
            }
            break;
         case 6:
         case 29:
            this.nextScreen = 46;
            break;
         case 7:
            if (this.currentScreen == 46) {
               this.nextScreen = 74;
            } else if (this.currentScreen == 37) {
               this.nextScreen = 78;
            } else {
               this.openMap(this.focusIndex, true);
            }
            break;
         case 10:
         case 28:
         case 30:
            // Choosing on the islander setup activates the save and rebuilds the wardrobe, whose
            // rows depend on the save, before moving to the arrival pan 1004.
            if (this.currentScreen == 16) {
               DCLonely.saveData.setActive(true);
               this.buildWardrobe();
               this.nextScreen = 1004;
            } else if (isPanelState(this.currentScreen)) {
               if (LevelData.isFinished()) {
                  this.nextCommand = 20;
               }

               this.nextScreen = 1004;
            }
            break;
         case 12:
            if (this.currentScreen == 45) {
               this.nextScreen = 41;
            } else if (this.currentScreen == 42) {
               this.nextScreen = 16;
            } else if (this.currentScreen == 43) {
               this.nextScreen = 44;
            }
            break;
         case 13:
            this.nextScreen = 74;
            break;
         case 14:
            if (this.currentScreen == 8) {
               this.openMap(0, true);
            }
            break;
         case 15:
            this.actionPressed = true;
            if (this.currentScreen == 99) {
               if (DCLonely.cursorIndex == 12) {
                  this.nextCommand = 3;
                  this.nextScreen = this.returnScreen;
               } else if (DCLonely.cursorIndex == 5) {
                  this.nextCommand = 17;
                  this.currentScreen = 85;
                  playRandomSound();
               } else {
                  this.nextScreen = this.returnScreen;
                  if (this.returnScreen != 78 && this.returnScreen != 37 && this.returnScreen != 79 && this.returnScreen != 105) {
                     playRandomSound();
                  }
               }
            }
            break;
         case 20:
            if (this.currentScreen == 70) {
               String url;
               if (!(url = Device.readString(10)).equals("nolink")) {
                  DCLonely.openLink(url);
               }
            }
         }
      }

      if (cmd != null && cmd[0] == 1) {
         if (this.currentScreen >= 11 && this.currentScreen <= 15) {
            int slot = this.currentScreen - 11;
            // Choosing a locked stage shows panel 104 and remembers which group to return to.
            // Choosing an unlocked stage that is not yet selected saves it as the group's slot,
            // moves the mark from the old row to the new one and reactivates the panel in place.
            if (cmd[1] > DCLonely.saveData.getPrevIndex()) {
               this.pendingLevel = this.currentScreen;
               this.nextScreen = 104;
            } else if (cmd[1] != DCLonely.saveData.getSlot(slot)) {
               DCLonely.saveData.setSlot(slot, cmd[1]);
               int oldRow = this.selectedRows[this.currentScreen - 11];
               int newRow = this.panels[this.currentScreen].selectedIndex;
               this.panels[this.currentScreen].setItemImage(newRow, sprites[200]);
               this.panels[this.currentScreen].setItemImage(oldRow, null);
               LevelData.setFlag(cmd[1], false);
               this.selectedRows[this.currentScreen - 11] = newRow;
               this.panels[this.currentScreen].setCursor(newRow);
               this.panels[this.currentScreen].setPosition(this.panels[this.currentScreen].width, this.panels[this.currentScreen].height);
               this.panels[this.currentScreen].activate();
            }
         } else {
            switch(this.currentScreen) {
            case 16:
            case 66:
            case 67:
            case 77:
            case 89:
               if (cmd[1] == 500) {
                  int value = this.panels[16].getValue(1);
                  DCLonely.saveData.frame = value;
                  return;
               }

               if (cmd[1] == 501) {
                  int value = this.panels[16].getValue(0);
                  DCLonely.saveData.variant = value;
                  return;
               }
               break;
            case 68:
               this.nextScreen = cmd[1];
               return;
            case 74:
            case 97:
               if (cmd[1] == 508) {
                  this.nextScreen = 74;
                  this.nextCommand = 1;
                  return;
               }

               if (cmd[1] == 518) {
                  this.nextCommand = 31;
                  return;
               }

               if (cmd[1] == 1001 && !DCLonely.saveData.isActive()) {
                  this.nextScreen = 1003;
                  return;
               }

               this.nextScreen = cmd[1];
               return;
            case 75:
               this.nextScreen = cmd[1];
               return;
            case 78:
            case 91:
               if (cmd[1] == 102) {
                  int mode;
                  // Matches addSoundOption: option 0 stores setting 0, and any other option stores
                  // 3.
                  Device.setSetting(mode = this.panels[78].getValue(4) == 0 ? 0 : 3);
                  Device.applySetting(mode);
                  Device.playSound(65601, 1);
                  return;
               }

               if (cmd[1] == 79) {
                  this.nextScreen = 79;
                  return;
               }

               if (cmd[1] == 37) {
                  this.nextScreen = 37;
                  return;
               }

               Board.getInstance().handleMenuResult(cmd, this.panels[78]);
               break;
            case 79:
               // The language is applied at once. Command 19 then blocks key forwarding until
               // update clears it.
               DCLonely.selectedLanguage = this.panels[79].selectedIndex;
               Device.flush();
               Device.selectLanguage(DCLonely.selectedLanguage);
               this.nextScreen = 78;
               this.nextCommand = 19;
               return;
            case 85:
               this.nextScreen = cmd[1];
               return;
            // Any other panel opens its item's value as a screen; values of 0 or below are
            // ignored.
            default:
               if (cmd[1] > 0) {
                  this.nextScreen = cmd[1];
               }
            }
         }
      }

   }

   private void updateSlide(int delta) {
      if (this.sliding) {
         // Example with contentWidth 204: at slideTime 256, offset = 204 * 256 >> 9 = 102, so
         // slideOffset = 102. At 512 ms or later it is 0 and the contents get drawn. The second
         // min keeps it at most contentWidth - 10.
         int offset = contentWidth * Math.min(this.slideTime, 512) >> 9;
         this.slideTime += delta;
         this.slideOffset = Math.min(contentWidth - offset, contentWidth - 10);
         if (this.slideOffset < 0) {
            this.slideOffset = 0;
            this.sliding = false;
         }
      }

      if (this.slideDirection != 0) {
         // The sideways slide moves a fixed 35 pixels per update call, whatever delta is.
         this.slideX -= 35;
         if (this.slideX <= 0) {
            this.slideX = 0;
            this.slideDirection = 0;
         }
      }

   }

   /**
    * In state 8, makes sure a second profile exists, creating a default one if needed. It then
    * aims the camera a third of the screen beside profile 1's spawn, on the side given by its
    * facing, and raised by half of (save height + half screen). transitioning makes update finish
    * the move before opening panel 8.
    */
   private void scrollToFriend() {
      int offset = 0;
      int y = 0;
      if (this.currentScreen == 8) {
         if (DCLonely.playerProfile.profileCount < 2) {
            DCLonely.playerProfile.setProfileCount(2);
            DCLonely.playerProfile.getProfile(1).variant = 0;
            DCLonely.playerProfile.getProfile(1).name = Device.getString(386);
            DCLonely.playerProfile.getProfile(1).assignSlot(0, 10);
            DCLonely.playerProfile.getProfile(1).assignSlot(1, 0);
            DCLonely.playerProfile.getProfile(1).assignSlot(2, 3);
            DCLonely.playerProfile.getProfile(1).assignSlot(3, 4);
            DCLonely.playerProfile.getProfile(1).assignSlot(4, 5);
            DCLonely.playerProfile.placeProfiles();
         }

         offset = DCLonely.playerProfile.getSpawnX(1);
         y = DCLonely.playerProfile.getSpawnY(1);
         this.flipped = DCLonely.playerProfile.isFlipped(1);
      }

      int x = offset + Device.getWidth() / 3;
      if (this.flipped) {
         x = offset - Device.getWidth() / 3;
      }

      int halfHeight = Device.getHeight() >> 1;
      int targetYValue = y - (DCLonely.saveData.getHeight() + halfHeight >> 1);
      this.setScroll(Board.toScreen(this.viewX), Math.max(Board.toScreen(this.viewY), 0), x, targetYValue);
      this.transitioning = true;
      Device.flush();
   }

   /**
    * Records today on first use. On a later day, Board.toMessageId turns the gap into a message id
    * and panel 65 shows it. A gap that maps to -1 shows nothing and leaves the recorded day
    * unchanged, so the gap keeps growing.
    */
   private void checkDaysAway() {
      if (DCLonely.saveData.lastVisitDay == 0) {
         DCLonely.saveData.lastVisitDay = currentDay();
      }

      int messageId;
      if (DCLonely.saveData.lastVisitDay != currentDay() && (messageId = Board.toMessageId(currentDay() - DCLonely.saveData.lastVisitDay)) != -1) {
         String formatted = Device.formatString(Device.getString(482), new String[]{Device.getString(messageId)});
         this.panels[65].setItem(0, 1, formatted, (Image[])null, 0);
         this.panels[65].setPosition(contentWidth, contentHeight);
         this.nextScreen = 65;
         DCLonely.saveData.lastVisitDay = currentDay();
      }

   }

   /**
    * Picks one of three sounds from random % 3. Results other than 1 and 2, including negative
    * ones, use the first sound.
    */
   public static void playRandomSound() {
      int soundId = 65598;
      int i;
      if ((i = Board.random() % 3) == 1) {
         soundId = 65599;
      } else if (i == 2) {
         soundId = 65600;
      }

      Device.playSound(soundId, -1);
   }

   /**
    * Whole UTC days since the epoch, used only to compare visit days.
    */
   private static int currentDay() {
      return (int)(System.currentTimeMillis() / 86400000L);
   }

   /**
    * Panels outside the wardrobe range 11 to 15 and the menu range 0 to 8 open with the shrink
    * animation. Leaving a wardrobe panel, except for panels 104 or 99, removes its flagged rows
    * and clears their flags.
    */
   private void changeState(int screen) {
      boolean animate = !isPanelState(screen) && !isMenuState(screen);
      int previous = this.currentScreen;
      this.currentScreen = screen;
      if (isPanelState(previous) && screen != 104 && screen != 99) {
         for(int id = 0; id < LevelData.getStageCount(); ++id) {
            if (DCLonely.saveData.getGroup(id) == previous - 11 && LevelData.isFlagSet(id)) {
               this.panels[previous].clearItem(id);
               LevelData.setFlag(id, false);
            }
         }
      }

      if (screen == 1001) {
         // A pending back request diverts the map entry to screen 21 without animation.
         if (DCLonely.playerProfile.pendingBack) {
            DCLonely.playerProfile.pendingBack = false;
            this.currentScreen = 21;
            animate = false;
         } else {
            this.tabs[this.focusIndex].activate();
            Device.flush();
            Device.setState(0, 0);
            Device.setState(13, 0);
         }
      } else if (screen == 1003) {
         Device.flush();
         Device.setState(14, 0);
         this.stepIndex = 1;
         this.scrollCounter = 0;
         // Pans 1003 and 1005 always start at waypoint 0 and head for waypoint 1.
         this.setScroll(scrollSteps[0][0] * 24, scrollSteps[0][1] * 12, scrollSteps[this.stepIndex][0] * 24, scrollSteps[this.stepIndex][1] * 12);
      } else if (screen == 1004) {
         Device.flush();
         Device.setState(14, 0);
         if (previous == 90) {
            this.scrollCounter = 0;
         } else {
            this.scrollCounter = 4000;
         }

         // The arrival pan aims at the player's spawn, raised by the save's height.
         this.setScroll(Board.toScreen(this.viewX), Board.toScreen(this.viewY), DCLonely.playerProfile.getSpawnX(0), DCLonely.playerProfile.getSpawnY(0) - DCLonely.saveData.getHeight());
      } else if (screen == 1005) {
         Device.flush();
         Device.setState(14, 0);
         int menuId = DCLonely.paused ? 480 : 479;
         this.panels[47] = createPanel(478, menuId, new String[]{DCLonely.playerProfile.displayName}, 2, 7);
         this.stepIndex = 1;
         this.scrollCounter = 0;
         this.setScroll(scrollSteps[0][0] * 24, scrollSteps[0][1] * 12, scrollSteps[this.stepIndex][0] * 24, scrollSteps[this.stepIndex][1] * 12);
      } else if (screen != previous && (screen == 78 || screen == 37 || screen == 79)) {
         Device.stopMusic();
      }

      // Entering screen 8 first moves the camera through scrollToFriend. update calls back here
      // once that move ends, and the panel opens then.
      if (this.currentScreen == 8 && !this.transitioning) {
         this.scrollToFriend();
      } else {
         if (this.currentScreen < 1000) {
            if (animate) {
               this.slideOffset = (contentWidth << 1) / 3;
               this.slideTime = 0;
               this.sliding = true;
            } else {
               this.slideOffset = 0;
               this.sliding = false;
            }

            // A panel is reset unless a back or confirm code led here. In that case the flag is
            // cleared, except on screen 78 or while command 2 is active.
            if (!this.actionPressed) {
               this.panels[this.currentScreen].reset();
            } else if (this.currentScreen != 78 && this.command != 2) {
               this.actionPressed = false;
            }

            this.panels[this.currentScreen].activate();
            if (this.panels[this.currentScreen].isAnimating()) {
               this.panels[this.currentScreen].setAnimating(true);
            }
         }

      }
   }

   /**
    * Moves twice as fast during the scrollToFriend move. Each axis blends start and target using
    * Board.interpolate weighted by progress, and the sum is shifted right by two. At 1024 it snaps
    * exactly onto the target, which the waypoint checks in updateGame rely on.
    */
   private void advanceAnimation(int delta) {
      if (this.transitioning) {
         this.transitionProgress += delta << 1;
      } else {
         this.transitionProgress += delta;
      }

      if (this.transitionProgress < 1024) {
         this.viewX = Board.interpolate(1024 - this.transitionProgress, this.startX) + Board.interpolate(this.transitionProgress, this.targetX) >> 2;
         this.viewY = Board.interpolate(1024 - this.transitionProgress, this.startY) + Board.interpolate(this.transitionProgress, this.targetY) >> 2;
      } else {
         this.viewX = this.targetX;
         this.viewY = this.targetY;
         this.transitionProgress = 1024;
      }

   }

   /**
    * Draws nothing for a frame in which a screen switch is pending. Menus 0 to 8 are drawn over
    * the map. Wardrobe panels and panel 16 use the sliding layout, other panels are centred, and
    * map states draw the map with the footer.
    */
   public final void paint(Graphics graphics) {
      if (this.nextScreen == -1) {
         if (this.currentScreen <= 1000 && !this.transitioning) {
            if (isMenuState(this.currentScreen)) {
               this.paintOverlay(graphics);
            } else if (!isPanelState(this.currentScreen) && this.currentScreen != 16) {
               if (this.currentScreen == 104) {
                  Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
               } else {
                  if (DCLonely.redrawRequested) {
                     DCLonely.redrawRequested = false;
                     this.paintMap(graphics, true);
                  }

                  if (this.animOffset < tabSpacing) {
                     this.paintFooter(graphics);
                  }
               }

               this.paintMenu(graphics);
            } else {
               this.paintSlidingPanel(graphics);
            }
         } else {
            this.paintMap(graphics, false);
            if (this.currentScreen != 1003 && this.currentScreen != 1004 && this.currentScreen != 1005 && !this.transitioning) {
               this.paintFooter(graphics);
            }
         }

         // isTouchMode returns false, so the reward sprite branch is the one that runs.
         if (isTouchMode()) {
            Board.drawFrame(graphics, 0, 0, Device.getWidth(), this.overlay.rowHeight, 0);
            this.overlay.paint(graphics, 0, 0);
         } else if (DCLonely.playerProfile.hasReward(false)) {
            sprites[220].paint(graphics, sprites[220].getAnchorX(), sprites[220].getAnchorY());
         }

      }
   }

   public static boolean isTouchMode() {
      return false;
   }

   /**
    * Menu states 0 to 8 draw their panel 10 pixels below the top over the map; the frame style
    * depends on flipped.
    */
   private void paintOverlay(Graphics graphics) {
      this.paintMap(graphics, false);
      int width = this.panels[this.currentScreen].width;
      int height = this.panels[this.currentScreen].height;
      int x = Device.getWidth() - width >> 1;
      this.paintBox(graphics, x, 10, width, height, this.flipped ? 8 : 4);
      this.panels[this.currentScreen].paint(graphics, x, 10);
   }

   private void paintMenu(Graphics graphics) {
      int width = this.panels[this.currentScreen].width;
      int height = this.panels[this.currentScreen].height;
      int x = Device.getWidth() - width >> 1;
      int y = Device.getHeight() - height >> 1;
      // The main menu shows the splash image at the top and starts below it.
      if (this.currentScreen == 74) {
         graphics.drawImage(DCLonely.splashImage, Device.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
         y = DCLonely.splashImage.getHeight() + 10 + 4;
      }

      // While the open animation runs, the box shrinks around its centre to at least 5 pixels and
      // the contents are not drawn.
      if (this.slideOffset != 0) {
         int centerX = Device.getWidth() >> 1;
         int centerY = y + (height >> 1);
         height = Math.max(height - this.slideOffset, 5);
         y = centerY - (height >> 1);
         width = Math.max(width - this.slideOffset, 5);
         x = centerX - (width >> 1);
      }

      paintBox(graphics, x, y, width, height, 0);
      if (this.slideOffset == 0) {
         this.panels[this.currentScreen].paint(graphics, x, y);
      }

   }

   private void paintSlidingPanel(Graphics graphics) {
      int width = this.panels[this.currentScreen].width;
      int height = this.panels[this.currentScreen].height;
      int x = Device.getWidth() - width >> 1;
      // Anchored 5 pixels above the bottom bar. When shrunk, the bottom edge stays fixed and the
      // top moves down.
      int y = Device.getHeight() - Device.getBottomBarHeight() - height - 5;
      if (this.slideOffset != 0) {
         int oldHeight = height;
         height = Math.max(height - this.slideOffset, 5);
         y = y + oldHeight - height;
         width = Math.max(width - this.slideOffset, 5);
      }

      this.paintTopBar(graphics);
      if (this.currentScreen >= 11 && this.currentScreen <= 15) {
         int slot = this.currentScreen - 11;
         int rowX = x + width;
         // The header frame matches the group index, with arrow sprites on both sides.
         sprites[199].setFrame(slot);
         sprites[199].paint(graphics, rowX, y - 3);
         int iconX = rowX - sprites[199].getAnchorX();
         int iconY = y - 3 - sprites[199].getAnchorY() + (sprites[199].getHeight() >> 1);
         sprites[211].paint(graphics, iconX, iconY);
         int iconX2 = iconX + sprites[199].getWidth();
         sprites[212].paint(graphics, iconX2, iconY);
      }

      // Example: x = 18, width 240 and slideX 222 at the start of a right-key slide. The old panel
      // is at 18 and the new one at 240, just off the right edge. At slideX 0 the old panel is at
      // -204 and the new one back at 18.
      if (this.slideDirection == -1) {
         paintBox(graphics, x - (Device.getWidth() - x - this.slideX), y, width, height, 0);
         this.panels[this.previousScreen].paint(graphics, x - (Device.getWidth() - x - this.slideX), y);
         paintBox(graphics, x + this.slideX, y, width, height, 0);
         this.panels[this.currentScreen].paint(graphics, x + this.slideX, y);
      } else if (this.slideDirection == 1) {
         paintBox(graphics, x + (Device.getWidth() - x - this.slideX), y, width, height, 0);
         this.panels[this.previousScreen].paint(graphics, x + (Device.getWidth() - x - this.slideX), y);
         paintBox(graphics, x - this.slideX, y, width, height, 0);
         this.panels[this.currentScreen].paint(graphics, x - this.slideX, y);
      } else {
         paintBox(graphics, x, y, width, height, 0);
         if (this.slideOffset == 0) {
            this.panels[this.currentScreen].paint(graphics, x, y);
         }
      }

   }

   private static boolean isMenuState(int state) {
      if (state >= 0 && state <= 8) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The camera centre becomes a top-left corner clamped to the map, whose cells are 24 by 12
    * pixels. Example: a map 40 cells wide is 960 pixels, so with a 240 pixel screen and centre 900
    * the corner is min(780, 720) = 720. Each tile holds its type and its x, y position; sprites
    * fully off screen are not drawn.
    */
   public final void paintMap(Graphics graphics, boolean tiled) {
      int screenWidth = Device.getWidth();
      int screenHeight = Device.getHeight();
      int x = Board.toScreen(this.viewX) - (screenWidth >> 1);
      int y = Board.toScreen(this.viewY) - (screenHeight >> 1);
      int left = Math.min(Math.max(x, 0), DCLonely.playerProfile.mapWidth * 24 - screenWidth);
      int top = Math.min(Math.max(y, 0), DCLonely.playerProfile.mapHeight * 12 - screenHeight);
      DCLonely.playerProfile.mapView.paint(graphics, 0, 0, screenWidth, screenHeight, left, top);
      int[][] tiles = DCLonely.playerProfile.tiles;

      for(int id = 0; id < 110; ++id) {
         int[] tile;
         if ((tile = tiles[id])[0] != 0) {
            int spriteIndex = LevelHost.getSpriteIndex(tile[0]);
            Sprite sprite;
            if ((sprite = sprites[spriteIndex]) != null) {
               int drawY = tile[2] - top;
               int drawX;
               if ((drawX = tile[1] - left) - sprite.getAnchorX() < screenWidth && drawY - sprite.getAnchorY() < screenHeight && drawX - sprite.getAnchorX() > -sprite.getWidth() && drawY - sprite.getAnchorY() > -sprite.getHeight()) {
                  sprite.paint(graphics, drawX, drawY);
               }

               switch(tile[0]) {
               case 1:
               case 2:
               case 3:
               case 45:
               case 46:
               case 47:
                  for(int profileIndex = 0; profileIndex < DCLonely.playerProfile.profileCount; ++profileIndex) {
                     LevelData profile;
                     // Tile types 1 to 3 and 45 to 47 also draw every profile placed on that tile,
                     // passing true for 45 to 47. The profile matching highlightIndex is drawn
                     // highlighted during state 1002.
                     if ((profile = DCLonely.playerProfile.getProfile(profileIndex)).placeIndex == id) {
                        profile.paint(graphics, drawX, drawY, tile[0] == 45 || tile[0] == 46 || tile[0] == 47, this.currentScreen == 1002 && profileIndex == this.highlightIndex, false);
                     }
                  }
                  break;
               case 18:
               case 19:
               case 20:
                  // Tile types 18 to 20 carry two markers. Their positions come from the sprite's
                  // frame data, starting two values after the frame offset and five values apart.
                  // unitFlags picks the marker sprite for each one: 1 and 2 select specific
                  // sprites, and other non-zero values use sprites[205].
                  short[] frameData = sprite.getFrameData();
                  int pointIndex = sprite.getFrameOffset();
                  pointIndex += 2;
                  int unitIndex = id << 1;

                  for(int i = 0; i < 2; ++i) {
                     if (this.unitFlags[unitIndex] != 0) {
                        Sprite marker = sprites[205];
                        switch(this.unitFlags[unitIndex]) {
                        case 1:
                           marker = sprites[203];
                           break;
                        case 2:
                           marker = sprites[204];
                        }

                        int flagY = drawY + frameData[pointIndex + 1];
                        int flagX;
                        if ((flagX = drawX + frameData[pointIndex]) - marker.getAnchorX() < screenWidth && flagY - marker.getAnchorY() < screenHeight && flagX - marker.getAnchorX() > -marker.getWidth() && flagY - marker.getAnchorY() > -marker.getHeight()) {
                           marker.paint(graphics, flagX, flagY);
                        }
                     }

                     ++unitIndex;
                     pointIndex += 5;
                  }
               }
            }
         }
      }

      // When tiled is true, tileImage is repeated across the whole screen on top of the map.
      if (tiled) {
         for(int tileX = 0; tileX < Device.getWidth(); tileX += tileImage.getWidth()) {
            for(int tileY = 0; tileY < Device.getHeight(); tileY += tileImage.getHeight()) {
               graphics.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   private void paintTopBar(Graphics graphics) {
      boolean showSaves = this.currentScreen >= 11 && this.currentScreen <= 15;
      int x = Device.getWidth() / 5 - this.slideOffset;
      int offsetX = 0;
      int offsetY = 0;
      int barY;
      // barY is (height - bottom bar + 2 * save height) >> 2. Example: (320 - 40 + 60) >> 2 = 85.
      int barTop = (barY = Device.getHeight() - Device.getBottomBarHeight() + (DCLonely.saveData.getHeight() << 1) >> 2) - this.barHeight - 5;
      // The dialog backdrop is drawn once, when a slide begins, and re-armed once the slide has
      // finished.
      if (this.slideOffset > 0 && dialogNeedsDraw) {
         this.paintDialog(graphics);
         dialogNeedsDraw = false;
      }

      if (this.slideOffset <= 0 && !dialogNeedsDraw) {
         dialogNeedsDraw = true;
      }

      Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight() - (this.slideOffset << 1), 12285730, 10699793, 4);
      graphics.setColor(196, 119, 35);
      graphics.fillRect(0, barY - this.barHeight, Device.getWidth(), 3);
      graphics.fillRect(0, barTop, Device.getWidth(), this.barHeight - 5);
      if (showSaves || this.currentScreen == 16) {
         sprites[3].paint(graphics, x, barY);
         DCLonely.saveData.paint(graphics, x, barY, false, false, true);
      }

   }

   /**
    * Requests a redraw every frame while the footer is shown. On map states the footer rises 10
    * pixels per frame to fully shown, and on menu states it sinks until hidden by tabSpacing.
    */
   private void paintFooter(Graphics graphics) {
      DCLonely.requestRedraw();
      if (this.currentScreen >= 1000 && this.animOffset > 0) {
         this.animOffset -= 10;
      } else if (this.currentScreen < 1000 && this.animOffset < tabSpacing) {
         this.animOffset += 10;
      }

      int width = this.tabs[this.focusIndex].width;
      int rowHeight = this.tabs[this.focusIndex].rowHeight;
      int x = Device.getWidth() - width >> 1;
      int y = Device.getHeight() - 25 - rowHeight + this.animOffset;
      Board.drawFrame(graphics, x, y, width, this.tabs[this.focusIndex].rowHeight, 0);
      this.tabs[this.focusIndex].paint(graphics, x, y);
      sprites[211].paint(graphics, x - 2, y + (rowHeight >> 1));
      sprites[212].paint(graphics, x + width + 2, y + (rowHeight >> 1));
      if (this.currentScreen != 1002) {
         sprites[210].paint(graphics, x + (width >> 1), y - 2);
         sprites[209].paint(graphics, x + (width >> 1), y + rowHeight + 2);
      }

      if (this.currentScreen == 1002) {
         return;
      }

      sprites[210].paint(graphics, x + (width >> 1), y - 2);
      sprites[209].paint(graphics, x + (width >> 1), y + rowHeight + 2);
   }

   /**
    * Frees only sprites in state 2. Optional ones in state 5 stay, and the next load run fetches
    * the freed ids again. The three cached images are reloaded by load step 1 and buildHelp.
    */
   public final void unloadResources() {
      for(int id = 0; id < sprites.length; ++id) {
         if (this.spriteState[id] == 2 && sprites[id] != null) {
            sprites[id] = null;
            this.spriteState[id] = 0;
         }
      }

      tileImage = null;
      bgImage = null;
      iconImage = null;
   }

   public final boolean isInMenu() {
      if (this.currentScreen < 1000) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Re-enters the current screen, resetting and reactivating its panel; does nothing when no
    * screen is active.
    */
   public final void refreshScreen() {
      if (this.currentScreen != -1) {
         this.changeState(this.currentScreen);
      }

   }

   /**
    * Remembers where to return and opens panel 99. It does nothing if that panel is already shown
    * or queued, or if no screen is active, so the return screen is never overwritten by 99 itself.
    */
   public final void showInterruptPanel() {
      if (this.currentScreen != 99 && this.currentScreen != -1 && this.nextScreen != 99) {
         this.returnScreen = this.currentScreen;
         this.nextScreen = 99;
      }

   }

   /**
    * Draws the tiled map and then a framed box of the shared content size, centred on the screen.
    */
   private void paintDialog(Graphics graphics) {
      this.paintMap(graphics, true);
      int x = Device.getWidth() - contentWidth >> 1;
      int y = Device.getHeight() - contentHeight >> 1;
      Menu.drawPanel(graphics, x, y, contentWidth, contentHeight, 10397814, 12632627, 4);
      Board.drawFrame(graphics, x, y, contentWidth, contentHeight, 0);
   }

   /**
    * The background depends on the current screen: one palette for menus 0 to 8, a flat fill for
    * other screens below 70 and a second palette above; a frame in the given style is then drawn.
    */
   private void paintBox(Graphics graphics, int x, int y, int width, int height, int style) {
      if (isMenuState(this.currentScreen)) {
         Menu.drawPanel(graphics, x, y, width, height, 16043373, 16051417, 4);
      } else if (this.currentScreen < 70) {
         graphics.setColor(11712334);
         graphics.fillRect(x, y, width, height);
      } else {
         Menu.drawPanel(graphics, x, y, width, height, 10397814, 12632627, 4);
      }

      Board.drawFrame(graphics, x, y, width, height, style);
   }

   /**
    * Drops all panels and tabs. runLoadStep's final step or buildScreen and initTabs must run
    * again before the menus or map footer are painted or handle keys.
    */
   public final void reset() {
      menuLabels = null;
      tabs = null;
      panels = new Menu[107];
   }
}
