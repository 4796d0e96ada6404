/*
 * Tests Board both through the whole game, where Play drives key presses inside Emulator.run, and
 * directly on boards built by grid from digit strings. Each in-process method is a public static
 * method that Emulator.run calls by name. The save test is split over two runs and passes the kept
 * cells through a system property, so the second run sees only what Device stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Emulator;

public class BoardTest {
    // A board with these columns, bottom first.
    private static Board grid(String[] columns) {
        Board board = Board.create();
        // Uses a fixed 8 columns of 10 cells. Each character minus '0' is a cell value and the
        // string's length is the column's height, so "31" gives cells 3 then 1 and a height of 2.
        board.cells = new byte[8][10];
        board.rows = new int[8];
        for (int x = 0; x < columns.length; x++) {
            for (int y = 0; y < columns[x].length(); y++) {
                board.cells[x][y] = (byte) (columns[x].charAt(y) - '0');
            }
            board.rows[x] = columns[x].length();
        }
        return board;
    }

    @Test
    public void aRoundIsPlayedThroughTheGame() throws Throwable {
        Emulator.run(BoardTest.class, "aRoundIsPlayedThroughTheGameInProcess");
    }

    public static void aRoundIsPlayedThroughTheGameInProcess() {
        DCLonely game = Play.toMainMenu();
        Play.press(game, Play.DOWN);
        Play.press(game, Play.FIRE);
        Play.frames(game, 20);
        assertEquals(3, Board.getInstance().state);
        Board board = grid(new String[]{"11", "2"});
        Play.press(game, Play.LEFT);
        Play.press(game, Play.FIRE);
        // both points went to the game, the round is over: no islander yet, so Yes / No
        assertEquals(0, board.collect(true));
        assertEquals(0, board.collect(false));
        assertEquals(2, board.state);
        assertEquals(2, Device.getKeyState(Play.RIGHT_SOFT));
        Play.press(game, Play.RIGHT_SOFT);
        Play.frames(game, 20);
        assertEquals(3, board.state);
        assertEquals(10, board.rows[7]);
    }

    @Test
    public void groupsClearCellsFallAndColumnsCloseUp() throws Throwable {
        Emulator.run(BoardTest.class, "groupsClearCellsFallAndColumnsCloseUpInProcess");
    }

    public static void groupsClearCellsFallAndColumnsCloseUpInProcess() {
        Emulator.setUp();
        Board board = grid(new String[]{"31", "3", "22", "1"});
        // Cell (0, 1) holds 1 with no equal neighbour, and so does (3, 0), so neither clears
        // anything. (1, 0) holds 3 next to the 3 at (0, 0), so two cells clear.
        assertEquals(0, board.clearGroup(0, 1));
        assertEquals(0, board.clearGroup(3, 0));
        assertEquals(2, board.clearGroup(1, 0));
        // the 1 above fell, the emptied column closed up
        assertEquals(1, board.cells[0][0]);
        assertEquals(1, board.rows[0]);
        // The former column 2 ("22") is now column 1, and column 3 is empty.
        assertEquals(2, board.cells[1][0]);
        assertEquals(2, board.rows[1]);
        assertEquals(1, board.cells[2][0]);
        assertEquals(0, board.rows[3]);
        // Clearing the 22 empties column 1, which brings the 1 beside the 1 in column 0, so a
        // group remains.
        assertEquals(2, board.clearGroup(1, 1));
        assertTrue(board.hasGroup());
        assertEquals(2, board.clearGroup(0, 0));
        assertFalse(board.hasGroup());
        assertEquals(0, board.rows[0]);
    }

    @Test
    public void theKeptGameAndTheSettingSurviveARestart() throws Throwable {
        Emulator.run(BoardTest.class, "keepAGame");
        Emulator.run(BoardTest.class, "findTheKeptGame");
    }

    public static void keepAGame() {
        Emulator.setUp();
        // Drops any game stored by an earlier run.
        Device.saveBytes("GAME_SAVE", null);
        Board board = Board.create();
        board.start();
        Menu options = new Menu();
        options.setLayout(0, 1, 0);
        board.addMenuItems(options, 0);
        // RIGHT steps the option row's value, and advanceTime hands the resulting event to the
        // board.
        options.handleInput(Play.RIGHT, 0);
        board.handleMenuResult(options.advanceTime(40), options);
        board.save();
        // The cells as text, for the second run to compare with what it loads.
        System.setProperty("kept", Arrays.deepToString(board.cells));
    }

    public static void findTheKeptGame() {
        Emulator.setUp();
        Board board = Board.create();
        assertEquals(2, board.state);
        assertEquals(System.getProperty("kept"), Arrays.deepToString(board.cells));
        Menu options = new Menu();
        options.setLayout(0, 1, 0);
        board.addMenuItems(options, 0);
        assertEquals(2, options.getValue(0));
        board.clearBoard();
        // Clearing the board also removes the stored game.
        assertEquals(null, Device.loadBytes("GAME_SAVE"));
    }
}
