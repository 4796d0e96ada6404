import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drives the game as the engine's loop does: keys as the canvas queues them, frames of 40 ms.
final class Play {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Set only by start(); until then frames() passes null to paint.
     */
    private static Graphics screen;

    // The MIDlet's start on the record store as the last process left it.
    static DCLonely start() {
        DCLonely game = new DCLonely();
        game.onCommand(2);
        screen = Image.createImage(Device.getWidth(), Device.getHeight()).getGraphics();
        // 15 frames of 40 ms are 600 ms of game time before the game is handed back.
        frames(game, 15);
        return game;
    }

    // A first start: nothing in the record store.
    static DCLonely firstStart() {
        String[] records = {"set", "data", "GAME_SAVE", "GAME_SETS"};
        for (int i = 0; i < records.length; i++) {
            Device.saveBytes(records[i], null);
        }
        return start();
    }

    // Runs n frames, each painted.
    static void frames(DCLonely game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick(40);
            game.paint(screen);
            Device.paintSoftKeys(screen);
        }
    }

    // Presses a key, then runs frames past the soft keys' cooldown.
    static void press(DCLonely game, int code) {
        game.handleKeyEvent(code, Device.sideOf(code) >= 0 ? 3 : 0);
        // 10 frames are 400 ms of game time.
        frames(game, 10);
    }

    // From the sound question: sound off, the splashes skipped, the loading run.
    static void pastSoundQuestion(DCLonely game) {
        press(game, RIGHT_SOFT);
        press(game, FIRE);
        press(game, FIRE);
        // 300 frames are 12 s of game time for the loading to finish.
        frames(game, 300);
    }

    // A first start to the main menu in the first language.
    static DCLonely toMainMenu() {
        DCLonely game = firstStart();
        press(game, FIRE);
        pastSoundQuestion(game);
        return game;
    }
}
