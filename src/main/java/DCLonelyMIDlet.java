/*
 * Builds the game once, sends it command 2, shows Achievements.screen and runs the game on its own
 * thread; pause and destroy send commands 0 and 1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the game, shows it and runs its loop.
public final class DCLonelyMIDlet extends MIDlet {
    private DCLonely game;

    protected final void startApp() {
        // startApp runs again on each resume, so this check starts the game and its thread only
        // once.
        if (game == null) {
            Achievements.midlet = this;
            game = new DCLonely();
            game.onCommand(2);
            Display.getDisplay(this).setCurrent(Achievements.screen);
            new Thread(game).start();
        }
    }

    protected final void pauseApp() {
        game.onCommand(0);
    }

    protected final void destroyApp(boolean unconditional) {
        game.onCommand(1);
    }
}
