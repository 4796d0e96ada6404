/*
 * Runs the game from a first start, each test in its own class loader through Emulator.run. The
 * tests press keys, then compare DCLonely.stage.currentScreen with fixed screen numbers. The Exit
 * test then runs the game's own loop on a thread and checks that it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import host.Emulator;

// The start, Exit and pausing, through DCLonely as the MIDlet runs it.
public class StartTest {
    @Test
    public void loadingReachesTheMainMenu() throws Throwable {
        Emulator.run(StartTest.class, "loadingReachesTheMainMenuInProcess");
    }

    public static void loadingReachesTheMainMenuInProcess() {
        Play.toMainMenu();
        // 74 is the screen number the other tests also expect for the main menu.
        assertEquals(74, DCLonely.stage.currentScreen);
    }

    @Test
    public void exitAsksAndYesEndsTheLoop() throws Throwable {
        Emulator.run(StartTest.class, "exitAsksAndYesEndsTheLoopInProcess");
    }

    // With a board game kept: a move, Pause > Quit, then Exit from the main menu.
    public static void exitAsksAndYesEndsTheLoopInProcess() throws InterruptedException {
        DCLonely game = Play.toMainMenu();
        Play.press(game, Play.DOWN);
        Play.press(game, Play.FIRE);
        Play.frames(game, 20);
        Play.press(game, Play.FIRE);
        Play.press(game, Play.RIGHT_SOFT);
        Play.press(game, Play.DOWN);
        Play.press(game, Play.DOWN);
        Play.press(game, Play.FIRE);
        // The 100 frames let the quit finish before the screen is checked.
        Play.frames(game, 100);
        assertEquals(74, DCLonely.stage.currentScreen);
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 20);
        // RIGHT_SOFT on the main menu opens screen 46, and a second RIGHT_SOFT returns to 74. The
        // third press opens it again for the LEFT_SOFT answer below.
        assertEquals(46, DCLonely.stage.currentScreen);
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 20);
        assertEquals(74, DCLonely.stage.currentScreen);
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 20);
        // No frames are run after this key, so the loop thread started next is what acts on it.
        // join waits at most 5 s, and a thread that is no longer alive shows that run() returned.
        game.handleKeyEvent(Play.LEFT_SOFT, 3);
        Thread loop = new Thread(game);
        loop.start();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void hidingShowsContinueWhichReturns() throws Throwable {
        Emulator.run(StartTest.class, "hidingShowsContinueWhichReturnsInProcess");
    }

    public static void hidingShowsContinueWhichReturnsInProcess() {
        DCLonely game = Play.toMainMenu();
        // Command 0 leads to screen 99, and LEFT_SOFT returns from it to the main menu, 74.
        game.onCommand(0);
        Play.frames(game, 20);
        assertEquals(99, DCLonely.stage.currentScreen);
        Play.press(game, Play.LEFT_SOFT);
        Play.frames(game, 20);
        assertEquals(74, DCLonely.stage.currentScreen);
    }
}
