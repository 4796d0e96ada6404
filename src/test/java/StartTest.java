import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Emulator;

public class StartTest {
    @Test
    public void loadingReachesTheMainMenu() throws Throwable {
        Emulator.run(StartTest.class, "loadingReachesTheMainMenuInProcess");
    }

    public static void loadingReachesTheMainMenuInProcess() {
        DCLonely game = Play.toMainMenu();
        assertEquals(74, DCLonely.stage.currentScreen);
    }
}
