import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The mini-game: fire clears the group of two or more same-coloured neighbours under
// the cursor, the cells above fall, empty columns close up; the round is over when
// no group is left, and clearing the whole grid earns the bonus.
public final class Board {
    private static final int COLS = 8;
    private static final int ROWS = 10;
    /**
     * Index 0 is the empty cell and is never painted, so colours 1 to 5 need colours to stay at
     * most 5.
     */
    private static final int[] PALETTE = {0, 0xe04040, 0xf0d020, 0x40b040, 0x4070e0, 0xa050c0};
    private static final int BONUS = 1000;
    private static final int PAUSE_KEY = 9;
    // string ids: pause menu, its rows, the colours option
    private static final int RESUME = 700;
    private static final int RESTART = 701;
    private static final int QUIT = 702;
    private static final int SCORE = 465;
    private static final int COLOURS = 704;
    private static Board instance;
    private static Random random = new Random();
    // 2 new or kept for later (start keeps a grid that is there), 3 playing
    public int state = 2;
    // cells[column][row], row 0 at the bottom: 0 empty, else the colour
    public byte[][] cells;
    // filled height of each column
    public int[] rows;
    private int colours = 4;
    private int score;
    private int mainPoints;
    private int bonusPoints;
    private int endCode = -1;
    private int cursorX;
    private int cursorY;
    private int cellSize;
    // the grid's left edge and bottom on the screen
    private int left;
    private int bottom;
    private int steps;
    private boolean paused;
    private Menu pauseMenu;
    private int menuRow;

    private Board() {
        try {
            byte[] sets = Device.loadBytes("GAME_SETS");
            if (sets != null) {
                colours = new DataInputStream(new ByteArrayInputStream(sets)).readInt();
            }
            byte[] save = Device.loadBytes("GAME_SAVE");
            if (save != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
                score = in.readInt();
                // Must match save(): the score int, then COLS columns of ROWS bytes each.
                cells = new byte[COLS][ROWS];
                for (int x = 0; x < COLS; x++) {
                    in.readFully(cells[x]);
                }
                // Rebuilds rows, which is not stored.
                settle();
            }
        } catch (IOException e) {
            // A save that breaks off mid-read leaves no grid, so start deals a new one, but the
            // score already read is kept.
            cells = null;
        }
    }

    public static Board create() {
        if (instance == null) {
            instance = new Board();
        }
        return instance;
    }

    public static Board getInstance() {
        return instance;
    }

    // A new session of random numbers.
    public static void reseed() {
        random = new Random(System.currentTimeMillis());
    }

    // Drops what is made from the texts (after a language change); loading makes it again.
    public static void resetAll() {
        instance.pauseMenu = null;
        instance.steps = 0;
    }

    public static int random() {
        // Clearing the sign bit keeps random() % n in 0..n-1.
        return random.nextInt() & 0x7fffffff;
    }

    // Fixed point with 8 fraction bits: weight w of 1024 parts applied to v, a quarter of the scale.
    public static int interpolate(int w, int v) {
        // Example: interpolate(128, 40) = 5120 >> 8 = 20. w * v must fit in an int.
        return (w * v) >> 8;
    }

    public static int toPixel(int v) {
        return v << 8;
    }

    public static int toScreen(int v) {
        // The arithmetic shift rounds toward minus infinity, so toScreen(-1) is -1.
        return v >> 8;
    }

    public static int getPadding() {
        return 3;
    }

    // String id for the days away: -1 for none.
    public static int toMessageId(int days) {
        // Example: 1 gives 710, 3 gives 711, 7 or more gives 712.
        return days <= 0 ? -1 : days == 1 ? 710 : days < 7 ? 711 : 712;
    }

    // A box's border; style 4 or 8 adds a speech tail at the left or right.
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0x6b3d0f);
        for (int i = 0; i < getPadding(); i++) {
            // Each ring grows one pixel outward, so the border reaches padding - 1 pixels outside
            // the box. drawRect covers w + 1 pixels, hence w - 1.
            g.drawRect(x - i, y - i, w - 1 + 2 * i, h - 1 + 2 * i);
        }
        if (style == 4 || style == 8) {
            int tx = style == 4 ? x + w / 4 : x + 3 * w / 4;
            g.fillTriangle(tx - 8, y + h, tx + 8, y + h, tx, y + h + 12);
        }
    }

    // Loading

    public final int getStepCount() {
        return 2;
    }

    public final void load(int step) {
        if (step == 0) {
            // Example: on 240 x 320 with a 20 px bar, min(220 / 8, 250 / 10) = 25, and left = (240
            // - 200) / 2 = 20.
            cellSize = Math.min((Device.getWidth() - 20) / COLS, (Device.getHeight() - Device.getBottomBarHeight() - 50) / ROWS);
            left = (Device.getWidth() - cellSize * COLS) >> 1;
            bottom = Device.getHeight() - Device.getBottomBarHeight() - 10;
        } else if (step == 1) {
            pauseMenu = new Menu();
            pauseMenu.setLayout(0, 3, 0);
            pauseMenu.setTitle(Device.getString(205), null, 1);
            pauseMenu.setItem(0, 0, Device.getString(RESUME), (Image[]) null, 0);
            pauseMenu.setItem(1, 0, Device.getString(RESTART), (Image[]) null, 3);
            pauseMenu.setItem(2, 0, Device.getString(QUIT), (Image[]) null, 5);
            pauseMenu.setStyle(0, 0);
            pauseMenu.setPosition(Device.getWidth() * 2 / 3, Device.getHeight() / 2);
        }
        // isComplete holds after step 1. resetAll sets steps to 0 so the pause menu is built
        // again.
        steps = step + 1;
    }

    public final boolean isComplete() {
        return steps >= getStepCount();
    }

    // Rounds

    public final void start() {
        // A grid restored from the save is kept, along with its score.
        if (cells == null) {
            cells = new byte[COLS][ROWS];
            for (int x = 0; x < COLS; x++) {
                for (int y = 0; y < ROWS; y++) {
                    cells[x][y] = (byte) (1 + random() % colours);
                }
            }
            // The grid is full, so this only builds rows, which hasGroup and painting read.
            settle();
            score = 0;
        }
        endCode = -1;
        resume();
    }

    public final void resume() {
        state = 3;
        paused = false;
        Device.flush();
        // flush hides both soft keys, so only the pause key shows while playing.
        Device.setState(PAUSE_KEY, 0);
    }

    // The game is kept in state 2: DCLonely.tick ends the game on Exit only when the state is not 4.
    public final void pause() {
        state = 2;
    }

    public final void setPaused(boolean on) {
        paused = on;
        if (on) {
            // The game is saved whenever the pause menu opens.
            save();
            pauseMenu.reset();
            pauseMenu.activate();
        } else {
            resume();
        }
    }

    public final void finishRound() {
        state = 2;
    }

    public final void clearBoard() {
        cells = null;
        rows = null;
        state = 2;
        Device.saveBytes("GAME_SAVE", null);
    }

    public final void resetState() {
        state = 2;
        score = 0;
        colours = 4;
        mainPoints = 0;
        bonusPoints = 0;
    }

    // Saves the settings and the game in progress.
    public final void save() {
        try {
            ByteArrayOutputStream sets = new ByteArrayOutputStream();
            new DataOutputStream(sets).writeInt(colours);
            Device.saveBytes("GAME_SETS", sets.toByteArray());
            if (cells == null) {
                Device.saveBytes("GAME_SAVE", null);
                return;
            }
            ByteArrayOutputStream save = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(save);
            out.writeInt(score);
            for (int x = 0; x < COLS; x++) {
                out.write(cells[x]);
            }
            Device.saveBytes("GAME_SAVE", save.toByteArray());
        } catch (IOException e) {
        }
    }

    // 0 playing, 3 restart, 4 round over, 5 back to the menu (the game kept).
    public final int advance(int ms) {
        if (paused) {
            int[] event = pauseMenu.advanceTime(ms);
            if (event == null || event[0] != 1) {
                return 0;
            }
            // event[1] is the item value set in load: 3 restart, 5 quit, anything else resumes.
            if (event[1] == 3) {
                clearBoard();
                return 3;
            }
            if (event[1] == 5) {
                pause();
                save();
                return 5;
            }
            setPaused(false);
            return 0;
        }
        if (state == 3 && !hasGroup()) {
            // settle packs non-empty columns to the left, so an empty first column means the whole
            // grid is cleared.
            if (rows[0] == 0) {
                endCode = 0;
                bonusPoints += BONUS;
                score += BONUS;
            }
            // Dropping the grid makes the next start deal a new one.
            cells = null;
            rows = null;
            state = 2;
            return 4;
        }
        return 0;
    }

    // Points since the last call: the groups' (main) or the bonus.
    public final int collect(boolean main) {
        int points = main ? mainPoints : bonusPoints;
        if (main) {
            mainPoints = 0;
        } else {
            bonusPoints = 0;
        }
        return points;
    }

    // -1, or 0 when the round ended with the grid cleared.
    public final int getEndCode() {
        return endCode;
    }

    public final void onKey(int mode, int code) {
        if (paused) {
            pauseMenu.handleInput(code, mode);
            return;
        }
        if (state != 3) {
            return;
        }
        if (mode == 3) {
            // Pauses only when a soft key is shown on that side.
            if (Device.getKeyState(code) >= 0) {
                setPaused(true);
            }
            return;
        }
        int action = Device.getGameAction(code);
        // Row 0 is the bottom, so up raises cursorY.
        if (action == Canvas.KEY_NUM2 && cursorY < ROWS - 1) {
            cursorY++;
        } else if (action == Canvas.KEY_NUM8 && cursorY > 0) {
            cursorY--;
        } else if (action == Canvas.KEY_NUM4 && cursorX > 0) {
            cursorX--;
        } else if (action == Canvas.KEY_NUM6 && cursorX < COLS - 1) {
            cursorX++;
        } else if (action == Canvas.KEY_NUM5) {
            int n = clearGroup(cursorX, cursorY);
            // Example: 2 cells give 20 points, 5 cells give 125, no group gives 0.
            mainPoints += n * n * 5;
            score += n * n * 5;
        }
    }

    // Clears the group at x, y if it has two or more cells; returns how many were cleared.
    final int clearGroup(int x, int y) {
        // The cursor can sit above a column's height. Those cells are 0, which is why colour 0 is
        // refused before the neighbour test.
        int colour = cells[x][y];
        if (colour == 0 || !hasSameNeighbour(x, y)) {
            return 0;
        }
        int n = flood(x, y, colour);
        settle();
        return n;
    }

    private int flood(int x, int y, int colour) {
        if (x < 0 || y < 0 || x >= COLS || y >= ROWS || cells[x][y] != colour) {
            return 0;
        }
        cells[x][y] = 0;
        // Recursion depth is at most COLS * ROWS = 80.
        return 1 + flood(x + 1, y, colour) + flood(x - 1, y, colour) + flood(x, y + 1, colour) + flood(x, y - 1, colour);
    }

    private boolean hasSameNeighbour(int x, int y) {
        int c = cells[x][y];
        return (x + 1 < COLS && cells[x + 1][y] == c) || (y + 1 < ROWS && cells[x][y + 1] == c)
                || (x > 0 && cells[x - 1][y] == c) || (y > 0 && cells[x][y - 1] == c);
    }

    final boolean hasGroup() {
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < rows[x]; y++) {
                if (hasSameNeighbour(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Cells fall down their columns, empty columns close up to the left.
    private void settle() {
        // A new array, so every cell above a column's height is 0.
        byte[][] packed = new byte[COLS][ROWS];
        rows = new int[COLS];
        int col = 0;
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (cells[x][y] != 0) {
                    packed[col][rows[col]++] = cells[x][y];
                }
            }
            // col moves on only past a non-empty column, so the next column's cells take an empty
            // column's place.
            if (rows[col] > 0) {
                col++;
            }
        }
        cells = packed;
    }

    // Drawing

    public final void paintBoard(Graphics g) {
        Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 0x2a6fb0, 0x0c2f5a, 4);
        for (int x = 0; cells != null && x < COLS; x++) {
            for (int y = 0; y < rows[x]; y++) {
                g.setColor(PALETTE[cells[x][y]]);
                g.fillRect(left + x * cellSize + 1, bottom - (y + 1) * cellSize + 1, cellSize - 2, cellSize - 2);
            }
        }
        drawFrame(g, left - 2, bottom - ROWS * cellSize - 2, cellSize * COLS + 4, cellSize * ROWS + 4, 0);
    }

    public final void paint(Graphics g) {
        paintBoard(g);
        g.setColor(0xffffff);
        g.drawRect(left + cursorX * cellSize, bottom - (cursorY + 1) * cellSize, cellSize - 1, cellSize - 1);
        GameMenu.largeFont.drawText(g, Device.formatString(Device.getString(SCORE), new String[]{"" + score}), Device.getWidth() >> 1, 8, Graphics.TOP | Graphics.HCENTER);
        if (paused) {
            int x = (Device.getWidth() - pauseMenu.width) >> 1;
            int y = (Device.getHeight() - pauseMenu.height) >> 1;
            Menu.drawPanel(g, x, y, pauseMenu.width, pauseMenu.height, 10397814, 12632627, 4);
            drawFrame(g, x, y, pauseMenu.width, pauseMenu.height, 0);
            pauseMenu.paint(g, x, y);
        }
    }

    // Options: the number of colours.

    public final void addMenuItems(Menu menu, int row) {
        menu.setOptionItem(row, Device.getString(COLOURS), (Image[]) null, new String[]{"3", "4", "5"}, (Image[]) null, COLOURS);
        menu.setChecked(row, colours - 3);
        menuRow = row;
    }

    public final void handleMenuResult(int[] cmd, Menu menu) {
        if (cmd[1] == COLOURS) {
            colours = 3 + menu.getValue(menuRow);
            save();
        }
    }
}
