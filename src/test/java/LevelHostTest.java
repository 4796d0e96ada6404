/*
 * Tests the islander set-up and LevelHost. A helper plays a first start through to the map, and
 * two runs check that the island and its points come back after a restart. Direct tests check how
 * points move through the levels and how a second profile is placed. The direct tests set
 * DCLonely.saveData to a new LevelData before building a LevelHost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Emulator;

public class LevelHostTest {
    // From a first start: the island row, the welcome, the character (the second kind), Done, the map.
    public static DCLonely createTheCharacter() {
        DCLonely game = Play.toMainMenu();
        Play.press(game, Play.DOWN);
        Play.press(game, Play.DOWN);
        Play.press(game, Play.FIRE);
        Play.frames(game, 150);
        // Each screen check after waiting frames confirms that the step before it landed;
        // otherwise a later press would act on the wrong screen.
        assertEquals(42, DCLonely.stage.currentScreen);
        Play.press(game, Play.LEFT_SOFT);
        Play.frames(game, 20);
        assertEquals(16, DCLonely.stage.currentScreen);
        // RIGHT picks the second kind, which later shows as variant 1.
        Play.press(game, Play.RIGHT);
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 150);
        assertEquals(43, DCLonely.stage.currentScreen);
        Play.press(game, Play.LEFT_SOFT);
        Play.frames(game, 20);
        Play.press(game, Play.LEFT_SOFT);
        Play.frames(game, 60);
        return game;
    }

    @Test
    public void theCharacterIsCreatedAndPutOnTheMap() throws Throwable {
        Emulator.run(LevelHostTest.class, "theCharacterIsCreatedAndPutOnTheMapInProcess");
    }

    public static void theCharacterIsCreatedAndPutOnTheMapInProcess() {
        createTheCharacter();
        assertEquals(1001, DCLonely.stage.currentScreen);
        assertTrue(DCLonely.saveData.isActive());
        assertEquals(1, DCLonely.saveData.variant);
        assertEquals(DCLonely.playerProfile.getSpawnX(0), DCLonely.playerProfile.tiles[DCLonely.saveData.placeIndex][1]);
        // painted as the chosen islander, with the mark above the head
        DCLonely.saveData.paint(Image.createImage(240, 320).getGraphics(), 0, 0, false, true, false);
    }

    @Test
    public void theIslandIsBackAfterARestart() throws Throwable {
        Emulator.run(LevelHostTest.class, "createAndEarn");
        Emulator.run(LevelHostTest.class, "restartOnTheIsland");
    }

    public static void createAndEarn() {
        createTheCharacter();
        // These 700 points are saved and expected as the total after the restart.
        DCLonely.playerProfile.addScore(700);
        DCLonely.saveGameData();
    }

    public static void restartOnTheIsland() {
        DCLonely game = Play.start();
        Play.pastSoundQuestion(game);
        assertTrue(DCLonely.saveData.isActive());
        assertEquals(1, DCLonely.saveData.variant);
        assertEquals(700, DCLonely.playerProfile.getTotalPoints());
        // Either screen is accepted once the sound question is past.
        assertTrue(DCLonely.stage.currentScreen == 1001 || DCLonely.stage.currentScreen == 8);
    }

    @Test
    public void pointsEarnTheNextLevelUpToTheLast() throws Throwable {
        Emulator.run(LevelHostTest.class, "pointsEarnTheNextLevelUpToTheLastInProcess");
    }

    public static void pointsEarnTheNextLevelUpToTheLastInProcess() {
        DCLonely.saveData = new LevelData();
        LevelHost host = new LevelHost(1);
        assertEquals(2700, host.getGoal());
        host.addScore(2000);
        // 2700 - 2000 = 700 points still needed.
        assertEquals(700, host.getPointsNeeded());
        assertFalse(host.isLevelUpDue());
        host.addScore(800);
        // 2800 passes the 2700 goal, and the points needed stop at 0 rather than going to -100.
        assertEquals(0, host.getPointsNeeded());
        assertTrue(host.isLevelUpDue());
        // The flag is set by hand so that advance applies the level-up.
        host.levelUpFlag = true;
        host.advance(40);
        assertEquals(2, host.filled);
        assertEquals(2, host.level);
        assertEquals(2700, host.pointsOffset);
        // The old goal becomes the offset, and the 100 points beyond it are kept as the reserve.
        assertEquals(100, host.getReserve());
        assertEquals(4400, host.getPointsNeeded());
        assertFalse(host.isLevelUpDue());
        // Four more large scores and level-ups take filled from 2 to 5, where it stops at the top
        // level with no goal left.
        for (int i = 0; i < 4; i++) {
            host.addScore(20000);
            host.levelUpFlag = true;
            host.advance(40);
        }
        assertEquals(5, host.filled);
        assertTrue(host.isTopLevel());
        assertEquals(0, host.getGoal());
        assertFalse(host.isLevelUpDue());
    }

    @Test
    public void theFriendIsPlacedFacingThePlayer() throws Throwable {
        Emulator.run(LevelHostTest.class, "theFriendIsPlacedFacingThePlayerInProcess");
    }

    public static void theFriendIsPlacedFacingThePlayerInProcess() {
        DCLonely.saveData = new LevelData();
        LevelHost host = new LevelHost(1);
        host.setProfileCount(2);
        host.placeProfiles();
        assertFalse(host.isFlipped(0));
        // The second profile faces the first and gets a place of its own.
        assertTrue(host.isFlipped(1));
        assertTrue(host.getProfile(1).placeIndex != host.getProfile(0).placeIndex);
    }
}
