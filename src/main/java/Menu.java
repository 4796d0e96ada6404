/*
 * Lays out and draws a scrolling list of rows and turns key presses into events for the game.
 * Callers size the rows with setLayout, fill them with setItem or setOptionItem, then call
 * setPosition to wrap the text and compute each row's top before paint can draw them. handleInput
 * moves the selection or queues an event: {1, id} for a chosen row or {0, softKey} for a soft key.
 * advanceTime hands that event over once and steps any Sprite icons. The two static fonts are
 * shared by every box and must be set with setFonts before layout or painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's UI box: a title row, then rows of text, icons and options,
// scrolled when taller than the box; soft keys shown while it is active.
public final class Menu {
    /**
     * Margin in pixels, used both as the inset around text and as the gap after each row.
     */
    private static final int PAD = 4;
    /**
     * Kind value of an option row, which gets one extra text line for its "< value >" choice.
     */
    private static final int OPTION = 2;
    /**
     * Static, so it is shared by every box; it is used wherever a box has no font of its own.
     */
    private static CommandListener rowFont;
    private static CommandListener titleFont;
    public int width;
    public int height;
    // height of the title row
    public int rowHeight;
    /**
     * May hold a row that cannot be selected; setCursor then stores it without scrolling.
     */
    public int selectedIndex;
    /**
     * When negative, reset picks the first selectable row instead.
     */
    public int resetIndex = -1;
    private String title;
    private CommandListener font;
    // per row: kind (-1 none, 0 selectable, 1 static, 2 option), text, icon (Image or Sprite), id
    private int[] kinds;
    private String[] texts;
    private Object[] icons;
    private int[] ids;
    private String[][] values;
    /**
     * Index into values[row] for option rows; choose wraps it within the array's length.
     */
    private int[] choices;
    private int[] slotStates;
    private String[][] lines;
    /**
     * Holds one entry per row plus one, so rowTops[i + 1] - rowTops[i] is row i's height including
     * its PAD gap. An unused row gets the same top as the next row, so it takes no height.
     */
    private int[] rowTops;
    private int contentHeight;
    /**
     * Pixels of content hidden above the view; scrollBy keeps it between 0 and contentHeight minus
     * the visible height.
     */
    private int scroll;
    /**
     * The soft key shown on each side, or -1 for none; 0 makes that soft key choose like fire, and
     * a larger value is reported as an event.
     */
    private int[] styles = {-1, -1};
    private boolean animating;
    /**
     * The pending result; advanceTime, activate and reset clear it.
     */
    private int[] event;

    // The box's kind and style are not told apart here: every box lays out its rows alike.
    public final void setLayout(int kind, int rows, int style) {
        // Every per-row array is reallocated, so earlier rows, choices and slot states are lost.
        kinds = new int[rows];
        texts = new String[rows];
        icons = new Object[rows];
        ids = new int[rows];
        values = new String[rows][];
        choices = new int[rows];
        slotStates = new int[rows];
        // Unset rows stay -1, so layout gives them no height and paint skips them.
        for (int i = 0; i < rows; i++) {
            kinds[i] = -1;
        }
    }

    // The callers give no title image; the title is drawn in the title font.
    public final void setTitle(String text, Image image, int style) {
        title = text;
    }

    public final void setItem(int row, int kind, String text, Image[] icon, int id) {
        // Only the first image of the array is kept as the row's icon.
        setRow(row, kind, text, icon != null ? icon[0] : null, id);
    }

    public final void setItem(int row, int kind, String text, Sprite icon, int id) {
        setRow(row, kind, text, icon, id);
    }

    private void setRow(int row, int kind, String text, Object icon, int id) {
        kinds[row] = kind;
        texts[row] = text;
        icons[row] = icon;
        ids[row] = id;
    }

    public final void setOptionItem(int row, String label, Image[] icon, String[] values, Image[] valueIcons, int id) {
        setRow(row, OPTION, label, icon != null ? icon[0] : null, id);
        this.values[row] = values;
    }

    public final void setOptionItem(int row, String label, Sprite icon, String[] values, Image[] valueIcons, int id) {
        setRow(row, OPTION, label, icon, id);
        this.values[row] = values;
    }

    public final int getValue(int row) {
        return choices[row];
    }

    public final void setChecked(int row, int value) {
        choices[row] = value;
    }

    public final void setItemImage(int row, Sprite icon) {
        icons[row] = icon;
    }

    // 1 = locked row
    public final void setSlotState(int row, int state) {
        slotStates[row] = state;
    }

    // Drops the mark of the row with this id.
    public final void clearItem(int id) {
        // Every used row with a matching id loses its icon, not only the first. The text stays,
        // and the layout keeps the old size until setPosition is called again.
        for (int i = 0; i < ids.length; i++) {
            if (kinds[i] >= 0 && ids[i] == id) {
                icons[i] = null;
            }
        }
    }

    // The soft key this box shows on a side (0 left, 1 right).
    public final void setStyle(int softKey, int side) {
        styles[side] = softKey;
    }

    public final void setFont(CommandListener font) {
        this.font = font;
    }

    public static void setFonts(CommandListener rows, CommandListener titles) {
        rowFont = rows;
        titleFont = titles;
    }

    // The box's own font, else the rows' font.
    private CommandListener textFont() {
        return font != null ? font : rowFont;
    }

    // Lays the rows out in a box of w by h.
    public final void setPosition(int w, int h) {
        width = w;
        CommandListener f = textFont();
        rowHeight = 0;
        if (title != null) {
            // The title's height is its wrapped lines times the title font's line height, plus PAD
            // above and below; two 12-pixel lines give 2 * 12 + 8 = 32.
            rowHeight = wrapText(title, titleFont, w - 2 * PAD).length * titleFont.getLineHeight() + 2 * PAD;
        }
        lines = new String[kinds.length][];
        rowTops = new int[kinds.length + 1];
        int y = PAD;
        for (int i = 0; i < kinds.length; i++) {
            rowTops[i] = y;
            if (kinds[i] >= 0) {
                // Rows other than static ones put the icon left of the text, so the icon and a PAD
                // gap come out of the wrap width. Static rows put the icon above the text and keep
                // the full width.
                int iconW = kinds[i] != 1 ? iconWidth(i) + (iconWidth(i) > 0 ? PAD : 0) : 0;
                lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], f, w - 2 * PAD - iconW);
                int textH = (lines[i].length + (kinds[i] == OPTION ? 1 : 0)) * f.getLineHeight();
                // A static row stacks the icon over the text; other rows take the taller of the
                // two. For example, a 16-pixel icon beside two 12-pixel lines gives max(16, 24) +
                // 4 = 28.
                y += (kinds[i] == 1 ? iconHeight(i) + textH : Math.max(iconHeight(i), textH)) + PAD;
            }
        }
        rowTops[kinds.length] = y;
        contentHeight = y;
        height = h;
        // Re-applies the selection so the scroll fits the new sizes.
        setCursor(selectedIndex);
    }

    private int iconWidth(int row) {
        Object icon = icons[row];
        return icon instanceof Image ? ((Image) icon).getWidth() : icon instanceof Sprite ? ((Sprite) icon).getWidth() : 0;
    }

    private int iconHeight(int row) {
        Object icon = icons[row];
        return icon instanceof Image ? ((Image) icon).getHeight() : icon instanceof Sprite ? ((Sprite) icon).getHeight() : 0;
    }

    private boolean isSelectable(int row) {
        // Only kinds 0 and 2 can be selected; an index out of range gives false, so callers may
        // pass -1.
        return row >= 0 && row < kinds.length && (kinds[row] == 0 || kinds[row] == OPTION);
    }

    // Selects a row and scrolls it into view.
    public final void setCursor(int row) {
        selectedIndex = row;
        if (rowTops != null && isSelectable(row)) {
            // The visible height below the title row.
            int view = height - rowHeight;
            if (rowTops[row] < scroll) {
                // A row above the view is brought in with its top PAD below the view's top, which
                // leaves room for the highlight that starts 2 pixels above the row.
                scroll = rowTops[row] - PAD;
            } else if (rowTops[row + 1] > scroll + view) {
                // A row below the view is brought in with the bottom of its band at the view's
                // bottom.
                scroll = rowTops[row + 1] - view;
            }
            // Clamps the new scroll without moving it.
            scrollBy(0);
        }
    }

    private void scrollBy(int dy) {
        // When the content is shorter than the view, the upper bound is negative and the result is
        // 0. With content of 300 and a view of 200, scroll stays within 0 to 100.
        scroll = Math.max(0, Math.min(scroll + dy, contentHeight - (height - rowHeight)));
    }

    public final void activate() {
        event = null;
        // Flushes the device before setting this box's soft keys, so only a side whose style is 0
        // or more gets a key.
        Device.flush();
        for (int side = 0; side < 2; side++) {
            if (styles[side] >= 0) {
                Device.setState(styles[side], 0);
            }
        }
    }

    public final void reset() {
        scroll = 0;
        event = null;
        int row = resetIndex;
        // Runs only when resetIndex is negative; walking down, it keeps the lowest selectable row.
        // If no row can be selected, row stays -1 and Math.max turns it into 0.
        for (int i = kinds.length - 1; i >= 0 && resetIndex < 0; i--) {
            if (isSelectable(i)) {
                row = i;
            }
        }
        setCursor(Math.max(row, 0));
    }

    public final void dispose() {
        // An empty kinds array makes every loop over the rows do nothing after this.
        kinds = new int[0];
        texts = null;
        icons = null;
        lines = null;
    }

    public final boolean isAnimating() {
        // Reports a Sprite icon whether or not the animating flag is set.
        for (int i = 0; i < kinds.length; i++) {
            if (icons[i] instanceof Sprite) {
                return true;
            }
        }
        return false;
    }

    public final void setAnimating(boolean on) {
        animating = on;
    }

    public static void hideAll() {
        Device.flush();
    }

    // Keys: up/down move over the selectable rows (or scroll), left/right change an option,
    // fire or soft key 0 chooses; another soft key is reported as {0, softKey}.
    public final void handleInput(int key, int mode) {
        // Mode 3 handles only soft keys through Device.sideOf; any other mode but 0 is ignored.
        if (mode == 3) {
            int side = Device.sideOf(key);
            if (side >= 0 && styles[side] > 0) {
                event = new int[]{0, styles[side]};
            } else if (side >= 0 && styles[side] == 0) {
                choose(1);
            }
            return;
        }
        if (mode != 0) {
            return;
        }
        int action = Device.getGameAction(key);
        // Device.getGameAction maps arrows to digit codes, so 2 and 8 move, 5 chooses, and 4 and 6
        // step an option.
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            move(action == Canvas.KEY_NUM2 ? -1 : 1);
        } else if (action == Canvas.KEY_NUM5) {
            choose(1);
        } else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && isSelectable(selectedIndex) && kinds[selectedIndex] == OPTION) {
            choose(action == Canvas.KEY_NUM4 ? -1 : 1);
        }
    }

    private void move(int dir) {
        int n = kinds.length;
        // Tries at most n - 1 other rows, wrapping at both ends. Adding n undoes Java's negative
        // remainder: with 5 rows and row 0 selected, moving up gives ((0 - 1) % 5 + 5) % 5 = 4.
        for (int i = 1; i < n; i++) {
            int row = ((selectedIndex + dir * i) % n + n) % n;
            if (isSelectable(row)) {
                setCursor(row);
                return;
            }
        }
        // If no other row can be selected and the current one cannot either, the keys scroll by
        // one line instead.
        if (!isSelectable(selectedIndex)) {
            scrollBy(dir * textFont().getLineHeight());
        }
    }

    // Chooses the selected row; an option row steps its value by dir.
    private void choose(int dir) {
        int row = selectedIndex;
        if (!isSelectable(row)) {
            return;
        }
        if (kinds[row] == OPTION) {
            int n = values[row].length;
            // Wraps both ways; with 3 values at choice 0, dir -1 gives (0 - 1 + 3) % 3 = 2. Fire
            // passes 1, so it also steps an option row.
            choices[row] = (choices[row] + dir + n) % n;
        }
        // Replaces any event that has not been read yet.
        event = new int[]{1, ids[row]};
    }

    // Steps the icons when animating; returns the pending event, if any.
    public final int[] advanceTime(int ms) {
        if (animating) {
            for (int i = 0; i < kinds.length; i++) {
                if (icons[i] instanceof Sprite) {
                    ((Sprite) icons[i]).update(ms);
                }
            }
        }
        // Hands the event over only once.
        int[] result = event;
        event = null;
        return result;
    }

    public final void paint(Graphics g, int x, int y) {
        CommandListener f = textFont();
        int lh = f.getLineHeight();
        g.setColor(0);
        if (title != null) {
            String[] titleLines = wrapText(title, titleFont, width - 2 * PAD);
            for (int i = 0; i < titleLines.length; i++) {
                titleFont.drawText(g, titleLines[i], x + (width >> 1), y + PAD + i * titleFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Clips to the area below the title, so scrolled rows cannot draw over it.
        g.setClip(x, y + rowHeight, width, height - rowHeight);
        for (int i = 0; lines != null && i < kinds.length; i++) {
            int top = y + rowHeight + rowTops[i] - scroll;
            // Skips unused rows and rows whose band lies wholly above or below the view.
            if (kinds[i] < 0 || top > y + height || top + rowTops[i + 1] - rowTops[i] < y + rowHeight) {
                continue;
            }
            int tx = x + PAD;
            if (i == selectedIndex && isSelectable(i)) {
                g.setColor(0xffe38a);
                // The highlight covers the row's whole band, starting 2 pixels above its top.
                g.fillRect(x + 2, top - 2, width - 4, rowTops[i + 1] - rowTops[i]);
            }
            if (kinds[i] == 1) {
                // Static rows centre the icon and put the text under it.
                paintIcon(g, icons[i], x + ((width - iconWidth(i)) >> 1), top);
                top += iconHeight(i);
            } else if (icons[i] != null) {
                paintIcon(g, icons[i], tx, top);
                tx += iconWidth(i) + PAD;
            }
            // Rows with slot state 1 are drawn in grey.
            g.setColor(slotStates[i] == 1 ? 0x808080 : 0);
            for (int j = 0; j < lines[i].length; j++) {
                f.drawText(g, lines[i][j], tx, top + j * lh, Graphics.TOP | Graphics.LEFT);
            }
            if (kinds[i] == OPTION) {
                // The option's current value goes on the extra line that layout reserved under the
                // label.
                f.drawText(g, "< " + values[i][choices[i]] + " >", tx, top + lines[i].length * lh, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip to the whole screen for whatever draws next.
        g.setClip(0, 0, Device.getWidth(), Device.getHeight());
    }

    private static void paintIcon(Graphics g, Object icon, int x, int y) {
        if (icon instanceof Image) {
            g.drawImage((Image) icon, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (icon != null) {
            Sprite sprite = (Sprite) icon;
            // Sprite.paint takes the anchor point, so the anchor is added to the top-left corner.
            sprite.paint(g, x + sprite.getAnchorX(), y + sprite.getAnchorY());
        }
    }

    // A box of n bands going from colour1 to colour2.
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int colour1, int colour2, int n) {
        for (int i = 0; i < n; i++) {
            int r = mix(colour1 >> 16, colour2 >> 16, i, n);
            int gr = mix(colour1 >> 8, colour2 >> 8, i, n);
            int b = mix(colour1, colour2, i, n);
            g.setColor(r, gr, b);
            // Band edges come from h * i / n, so the bands fill exactly h with no gaps; h = 10 and
            // n = 3 give edges 0, 3, 6, 10 and heights 3, 3, 4.
            g.fillRect(x, y + h * i / n, w, h * (i + 1) / n - h * i / n);
        }
    }

    private static int mix(int a, int b, int i, int n) {
        a &= 255;
        b &= 255;
        // Interpolates linearly so that the first band gets a and the last gets b; a = 0, b = 255,
        // n = 3 give 0, 127, 255. A single band gets a.
        return n > 1 ? a + (b - a) * i / (n - 1) : a;
    }

    // Breaks text into lines no wider than width; a backslash n starts a line.
    public static String[] wrapText(String text, CommandListener font, int width) {
        Vector out = new Vector();
        int start = 0;
        // Using <= means an empty text yields one empty line, and a text ending in the break
        // yields an empty last line.
        while (start <= text.length()) {
            // Matches the two characters backslash and n, not a newline character.
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), font, width, out);
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapLine(String line, CommandListener font, int width, Vector out) {
        String current = "";
        int i = 0;
        while (i < line.length()) {
            int space = line.indexOf(' ', i);
            // Splits on single spaces, so two spaces in a row give an empty word.
            String word = line.substring(i, space < 0 ? line.length() : space);
            i = space < 0 ? line.length() : space + 1;
            String joined = current.length() > 0 ? current + " " + word : word;
            if (font.stringWidth(joined) <= width) {
                current = joined;
                continue;
            }
            if (current.length() > 0) {
                out.addElement(current);
            }
            // a word wider than the line is cut
            while (font.stringWidth(word) > width && word.length() > 1) {
                int cut = word.length() - 1;
                // Shortens the piece to the longest prefix that fits, but keeps at least one
                // character, so the loop always moves forward.
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                out.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            // The rest of the word starts the next line.
            current = word;
        }
        // The last line is always added, even when it is empty.
        out.addElement(current);
    }
}
