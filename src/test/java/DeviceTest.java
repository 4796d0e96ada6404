/*
 * Tests Device: a language choice kept across two Emulator runs, placeholder substitution in
 * formatString, arrow codes mapped to digit game actions, and the soft-key side each registered
 * item type takes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.Emulator;

public class DeviceTest {
    @Test
    public void chosenLanguageSurvivesARestart() throws Throwable {
        Emulator.run(DeviceTest.class, "chooseTheSecondLanguage");
        Emulator.run(DeviceTest.class, "restartInTheSecondLanguage");
    }

    public static void chooseTheSecondLanguage() {
        DCLonely game = Play.firstStart();
        // During the first start's language list, no right soft key is shown.
        assertEquals(-1, Device.getKeyState(Play.RIGHT_SOFT));
        Play.press(game, Play.DOWN);
        Play.press(game, Play.FIRE);
        Play.pastSoundQuestion(game);
        assertEquals("Deutsch", Device.getString(0));
    }

    public static void restartInTheSecondLanguage() {
        Play.start();
        // the sound question (Yes / No) comes first, not the language list
        assertEquals(2, Device.getKeyState(Play.RIGHT_SOFT));
        assertEquals(1, Device.getLanguage());
        assertEquals("Deutsch", Device.getString(0));
    }

    @Test
    public void formatStringPutsEachArgumentAtItsPlace() {
        assertEquals("b then a", Device.formatString("%1 then %0", new String[]{"a", "b"}));
        // A placeholder without a matching argument, such as %2, stays as it is.
        assertEquals("100% of %2", Device.formatString("%0% of %2", new String[]{"100"}));
        // A % not followed by a digit is kept.
        assertEquals("x%", Device.formatString("x%", new String[]{"y"}));
    }

    @Test
    public void arrowsAndDigitsGiveTheSameActions() {
        // Arrow codes -1 to -5 give the character codes of '2', '8', '4', '6' and '5'; digit codes
        // map to themselves.
        int[][] pairs = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {-5, 53}, {50, 50}, {53, 53}};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals(pairs[i][1], Device.getGameAction(pairs[i][0]));
        }
    }

    @Test
    public void aSoftKeyIsShownOnItsTypesSide() {
        Device.registerItem(0, 196, null, 0);
        Device.registerItem(4, 200, null, 1);
        Device.registerItem(5, 201, null, 2);
        Device.registerItem(6, 202, null, 3);
        Device.flush();
        // Item 6, of type 3, shows on the right. Items 4 and 5 then put type 1 on the left and
        // type 2 on the right, replacing type 3, and flush clears them all.
        Device.setState(6, 0);
        assertEquals(-1, Device.getKeyState(Play.LEFT_SOFT));
        assertEquals(3, Device.getKeyState(Play.RIGHT_SOFT));
        Device.setState(4, 0);
        Device.setState(5, 0);
        assertEquals(1, Device.getKeyState(Play.LEFT_SOFT));
        assertEquals(2, Device.getKeyState(Play.RIGHT_SOFT));
        assertEquals(-1, Device.getKeyState(Play.FIRE));
        Device.flush();
        assertEquals(-1, Device.getKeyState(Play.LEFT_SOFT));
    }
}
