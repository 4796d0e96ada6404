/*
 * Tests Menu's cursor movement, its reports of chosen rows, option values and wrapText on a
 * four-row list built by list(), plus one run of the real main menu. The menu tests only need
 * Emulator.setUp, which font() calls. The main-menu test goes through Emulator.run, so DCLonely's
 * static stage starts new.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Emulator;

public class MenuTest {
    @Test
    public void aMainMenuRowOpensItsScreenAndBackReturns() throws Throwable {
        // Emulator.run finds the method by name with getMethod and invokes it on null, so the
        // InProcess twin must stay public, static and without parameters.
        Emulator.run(MenuTest.class, "aMainMenuRowOpensItsScreenAndBackReturnsInProcess");
    }

    public static void aMainMenuRowOpensItsScreenAndBackReturnsInProcess() {
        DCLonely game = Play.toMainMenu();
        Play.press(game, Play.UP);
        Play.press(game, Play.FIRE);
        Play.frames(game, 20);
        // Screen numbers are compared as they are: this row leads to 17, and RIGHT_SOFT goes back
        // to 74, the number StartTest expects for the main menu.
        assertEquals(17, DCLonely.stage.currentScreen);
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 20);
        assertEquals(74, DCLonely.stage.currentScreen);
    }

    // A font of 6 px wide cells for the digits, the system font for the rest.
    private static CommandListener font() throws IOException {
        // Image.createImage below needs the emulated device, and setUp returns at once after its
        // first call.
        Emulator.setUp();
        // The 60 px wide image spread over ten digits gives the 6 px cells that wrapText's test
        // relies on.
        return new BitmapFont(Image.createImage(60, 10), "0123456789", Font.getDefaultFont());
    }

    /**
     * Rows 0 and 2 take 0 as the second argument; row 1 takes 1 and is the row the cursor skips.
     * Row 3 holds the values a, b and c. The ids 10 to 13 come back from advanceTime, and the 5
     * given to setLayout comes back as {0, 5} for RIGHT_SOFT.
     */
    private static Menu list() throws IOException {
        Menu.setFonts(font(), font());
        Menu menu = new Menu();
        menu.setLayout(0, 5, 0);
        menu.setItem(0, 0, "1", (Image[]) null, 10);
        menu.setItem(1, 1, "2", (Image[]) null, 11);
        menu.setItem(2, 0, "3", (Image[]) null, 12);
        menu.setOptionItem(3, "4", (Image[]) null, new String[]{"a", "b", "c"}, null, 13);
        menu.setStyle(0, 0);
        menu.setStyle(5, 1);
        menu.setPosition(100, 100);
        menu.reset();
        return menu;
    }

    @Test
    public void theCursorSkipsStaticRowsAndWraps() throws IOException {
        Menu menu = list();
        // From row 0, DOWN skips row 1 and lands on 2. Two more DOWNs go to 3 and then wrap to 0,
        // and UP from 0 wraps back to 3.
        menu.handleInput(Play.DOWN, 0);
        assertEquals(2, menu.selectedIndex);
        menu.handleInput(Play.DOWN, 0);
        menu.handleInput(Play.DOWN, 0);
        assertEquals(0, menu.selectedIndex);
        menu.handleInput(Play.UP, 0);
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void fireOrSoftKeyZeroChoosesAndOtherSoftKeysAreReported() throws IOException {
        Menu menu = list();
        // advanceTime returns null until something is chosen. It then returns {1, row id} once,
        // and the next call is null again, as the last assertion checks.
        assertNull(menu.advanceTime(40));
        menu.handleInput(Play.FIRE, 0);
        assertArrayEquals(new int[]{1, 10}, menu.advanceTime(40));
        menu.handleInput(Play.DOWN, 0);
        // With mode 3, LEFT_SOFT chooses like FIRE: the cursor is on row 2, so id 12 is reported.
        menu.handleInput(Play.LEFT_SOFT, 3);
        assertArrayEquals(new int[]{1, 12}, menu.advanceTime(40));
        menu.handleInput(Play.RIGHT_SOFT, 3);
        assertArrayEquals(new int[]{0, 5}, menu.advanceTime(40));
        assertNull(menu.advanceTime(40));
    }

    @Test
    public void optionValuesWrapBothWays() throws IOException {
        Menu menu = list();
        menu.setCursor(3);
        // LEFT on value 0 of three wraps to 2, and the change is reported as a choice of row 3,
        // {1, 13}. RIGHT from 2 then wraps to 0.
        menu.handleInput(Play.LEFT, 0);
        assertEquals(2, menu.getValue(3));
        assertArrayEquals(new int[]{1, 13}, menu.advanceTime(40));
        menu.handleInput(Play.RIGHT, 0);
        assertEquals(0, menu.getValue(3));
        menu.advanceTime(40);
        menu.setCursor(0);
        // RIGHT on row 0, which has no values, reports nothing.
        menu.handleInput(Play.RIGHT, 0);
        assertNull(menu.advanceTime(40));
    }

    @Test
    public void wrapTextBreaksAtTheWidth() throws IOException {
        CommandListener f = font();
        // digits are 6 px wide, so 3 of them fill 18 px
        assertArrayEquals(new String[]{"12 34", "567"}, Menu.wrapText("12 34 567", f, 40));
        // The string has no spaces, so the break falls inside the word after every 3 digits.
        assertArrayEquals(new String[]{"123", "456", "78"}, Menu.wrapText("12345678", f, 18));
        // The Java literal holds a backslash followed by n, and wrapText treats that pair as a
        // line break, so two pairs in a row give one empty line.
        assertArrayEquals(new String[]{"1", "", "2"}, Menu.wrapText("1\\n\\n2", f, 60));
    }
}
