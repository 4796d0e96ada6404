/*
 * Static helpers over the platform: screen size, localized strings, resource loading, record-store
 * saves, sound players and the soft-key bar. The string table loads on the first getString, in the
 * language named by application property 7, or language 0 when that property is unset. Soft keys
 * are registered by number, then shown on the left or right side according to their type.
 * paintSoftKeys draws that choice after the game's own frame, and getKeyState reads it back when a
 * soft key is pressed. All state is held in static fields and shared by every caller.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The platform: screen, text, resources, record store, sound and soft keys.
public final class Device {
    // resources live in /r/, named by id (pack << 16 | index)
    private static final String RES = "/r/";
    /**
     * getLanguages reads this many files, lang0 to lang(LANGUAGES - 1).
     */
    private static final int LANGUAGES = 2;
    // the argument mark in string templates: %0, %1, ...
    private static final char PLACEHOLDER = '%';
    /**
     * sideOf maps this key code to side 0 and RIGHT_SOFT_KEY to side 1.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    /**
     * Stays null until the first getString or selectLanguage, then maps Integer ids to texts.
     */
    private static Hashtable strings;
    private static int language = -1;
    private static String[][] languageNames;
    // soft keys by number: text id, label set by setSoftKeyLabel, icon, type (0 positive, 2 back, 3 exit)
    private static int[] keyTexts = new int[21];
    private static String[] keyLabels = new String[21];
    private static Image[] keyIcons = new Image[21];
    private static int[] keyTypes = new int[21];
    // the soft key shown on the left and on the right, -1 none
    private static int[] shownKeys = {-1, -1};
    /**
     * Only 0 has a meaning here: it stops new sounds from starting. Any other value lets them
     * play.
     */
    private static int setting = 3;
    /**
     * At most one looping music player and one effect player are kept; each new one closes the one
     * it replaces.
     */
    private static Player music;
    private static Player effect;

    public static int getWidth() {
        return Achievements.screen.getWidth();
    }

    public static int getHeight() {
        return Achievements.screen.getHeight();
    }

    /**
     * Default font height plus 2 px above and 2 px below the labels, which are drawn at y + 2.
     */
    public static int getBottomBarHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    // Text

    public static String getString(int id) {
        // Lazy load: the first string request picks the language, so nothing needs to be selected
        // beforehand.
        if (strings == null) {
            String preset = readString(7);
            selectLanguage(preset != null ? Integer.parseInt(preset) : 0);
        }
        String s = (String) strings.get(new Integer(id));
        // A missing id gives "" rather than null, so callers can format or draw the result
        // directly.
        return s != null ? s : "";
    }

    public static void setString(int id, String text) {
        // Forces the table to load so put never hits null; a later selectLanguage builds a new
        // table and drops this override.
        getString(id);
        strings.put(new Integer(id), text);
    }

    public static String formatString(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            // Only one digit follows the mark. For "Score %0" with {"120"}, '0' gives arg 0 and
            // the result is "Score 120". "%5" with one argument fails the range check and is
            // copied as it stands.
            int arg = i + 1 < template.length() ? template.charAt(i + 1) - '0' : -1;
            if (c == PLACEHOLDER && arg >= 0 && arg < args.length) {
                out.append(args[arg]);
                // Skips the digit that has just been consumed.
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String getText(int resId) {
        return readText(RES + resId + ".txt");
    }

    // A numbered application property (JAD or manifest: DCL-n), null when unset.
    public static String readString(int n) {
        // Gives null while no MIDlet is set, so callers fall back to their defaults.
        return Achievements.midlet != null ? Achievements.midlet.getAppProperty("DCL-" + n) : null;
    }

    private static String readText(String name) {
        try {
            InputStream in = Device.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Reads the whole resource byte by byte, then decodes it once as UTF-8 so multi-byte
            // characters are not split.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    // Languages: each file holds "id=text" lines; 0 is its name, 1 its word for "select".

    private static Hashtable readStrings(int language) {
        Hashtable table = new Hashtable();
        String text = readText(RES + "lang" + language + ".txt");
        int start = 0;
        while (start < text.length()) {
            // A last line with no newline ends at the text's end.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            // A line like "12=Hello" stores 12 -> "Hello". Lines with no '=' or with nothing
            // before it are skipped.
            if (eq > 0) {
                table.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
            }
            start = end + 1;
        }
        return table;
    }

    public static String[][] getLanguages() {
        // Built once; each language file is parsed separately from the current table. An entry is
        // null where its file lacks id 0 or 1.
        if (languageNames == null) {
            languageNames = new String[LANGUAGES][];
            for (int i = 0; i < LANGUAGES; i++) {
                Hashtable table = readStrings(i);
                languageNames[i] = new String[]{(String) table.get(new Integer(0)), (String) table.get(new Integer(1))};
            }
        }
        return languageNames;
    }

    public static int getLanguage() {
        // Triggers the lazy load, so the result is no longer -1 after the first call.
        getString(0);
        return language;
    }

    public static void selectLanguage(int language) {
        Device.language = language;
        // Replaces the whole table, which discards any setString changes.
        strings = readStrings(language);
    }

    public static void setSoftKeyLabel(int softKey, String label) {
        // Overrides the text id in paintSoftKeys until registerItem clears it.
        keyLabels[softKey] = label;
    }

    // Resources

    public static Image loadImage(int id) {
        try {
            return Image.createImage(Device.class.getResourceAsStream(RES + id + ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openStream(int id) {
        // Unlike images and texts, these resources have no file extension.
        return new DataInputStream(Device.class.getResourceAsStream(RES + id));
    }

    // Record store: one record a store; null deletes the store.

    public static void saveBytes(String name, byte[] data) {
        try {
            // Deleting a store that does not exist throws; the catch below ignores that.
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // A fresh store's first record gets id 1, so later saves overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static byte[] loadBytes(String name) {
        try {
            // Opening without create throws when the store is missing; the catch turns that into
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Soft keys

    public static void registerItem(int softKey, int textId, Image icon, int type) {
        keyTexts[softKey] = textId;
        // Clears any earlier override so the label comes from textId again.
        keyLabels[softKey] = null;
        keyIcons[softKey] = icon;
        keyTypes[softKey] = type;
    }

    // Shows a soft key on its type's side: positive kinds (0, 1) left, the others right.
    // The callers only ever show a key (state 0).
    public static void setState(int softKey, int state) {
        // Types 0 and 1 go left and all others go right, replacing any key already shown on that
        // side. The state argument is not read.
        shownKeys[keyTypes[softKey] <= 1 ? 0 : 1] = softKey;
    }

    public static void flush() {
        // With both sides at -1, paintSoftKeys draws no bar at all.
        shownKeys[0] = -1;
        shownKeys[1] = -1;
    }

    // The type of the soft key shown at this key's side, -1 for none.
    public static int getKeyState(int code) {
        int side = sideOf(code);
        // For example, pressing the right soft key (-7) while a type-3 key is shown there gives 3.
        // Board.onKey pauses on any value of 0 or more.
        return side >= 0 && shownKeys[side] >= 0 ? keyTypes[shownKeys[side]] : -1;
    }

    // Drops up to n queued presses of this key.
    public static void consumeKey(int code, int n) {
        Achievements.dropKeys(code, n);
    }

    // Arrows and fire as the digit keys: 2 up, 8 down, 4 left, 6 right, 5 fire.
    public static int getGameAction(int code) {
        // Arrow and fire codes become the digit codes, so both kinds of key take the same branch
        // in Board.onKey. Every other code is returned unchanged.
        switch (code) {
            case -1:
                return Canvas.KEY_NUM2;
            case -2:
                return Canvas.KEY_NUM8;
            case -3:
                return Canvas.KEY_NUM4;
            case -4:
                return Canvas.KEY_NUM6;
            case -5:
                return Canvas.KEY_NUM5;
            default:
                return code;
        }
    }

    // 0 for the left soft key, 1 for the right one, -1 for any other key.
    static int sideOf(int code) {
        return code == LEFT_SOFT_KEY ? 0 : code == RIGHT_SOFT_KEY ? 1 : -1;
    }

    static void paintSoftKeys(Graphics g) {
        if (shownKeys[0] < 0 && shownKeys[1] < 0) {
            return;
        }
        int h = getBottomBarHeight();
        int y = getHeight() - h;
        // Resets any clip left behind by the game's paint, so the bar at the bottom is not cut
        // off.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x5a3a10);
        g.fillRect(0, y, getWidth(), h);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        for (int side = 0; side < 2; side++) {
            int key = shownKeys[side];
            if (key >= 0) {
                // A label set by setSoftKeyLabel takes precedence over the registered text id.
                String label = keyLabels[key] != null ? keyLabels[key] : getString(keyTexts[key]);
                int x = side == 0 ? 3 : getWidth() - 3;
                int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP;
                if (keyIcons[key] != null) {
                    g.drawImage(keyIcons[key], x, y + 2, anchor);
                    // Moves the text past the icon plus a 2 px gap: rightward on the left side,
                    // leftward on the right side.
                    x += side == 0 ? keyIcons[key].getWidth() + 2 : -keyIcons[key].getWidth() - 2;
                }
                g.drawString(label, x, y + 2, anchor);
            }
        }
    }

    // Sound (setting 0 = off)

    public static int getSetting() {
        return setting;
    }

    public static void setSetting(int value) {
        setting = value;
    }

    public static void applySetting(int value) {
        // Only turning sound off has an effect here. Effects keep playing, and a non-zero value
        // does not restart the music.
        if (value == 0) {
            stopMusic();
        }
    }

    // Plays a sound resource; loops -1 plays it as the music until stopMusic.
    public static void playSound(int resId, int loops) {
        if (setting == 0) {
            return;
        }
        try {
            Player player = Manager.createPlayer(Device.class.getResourceAsStream(RES + resId + ".wav"), "audio/x-wav");
            // In MMAPI a loop count of -1 repeats without end.
            player.setLoopCount(loops);
            if (loops == -1) {
                // Closes the old music before keeping the new player, so only one track plays at a
                // time.
                stopMusic();
                music = player;
            } else {
                // Only one effect plays at a time; starting another closes the previous one.
                closePlayer(effect);
                effect = player;
            }
            // Any failure, such as a missing resource or an unsupported format, leaves the game
            // silent without an error.
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        closePlayer(music);
        // Cleared so a later stopMusic or playSound does not close the same player twice.
        music = null;
    }

    public static void stopSounds() {
        stopMusic();
        closePlayer(effect);
        effect = null;
    }

    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    public static Popup createPopup() {
        return new Popup();
    }
}
