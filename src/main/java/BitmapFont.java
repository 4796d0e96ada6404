/*
 * Draws text from an image strip of equal-width glyph cells, where a character's cell is its index
 * in the char map, and draws characters not in the map with the fallback Font. stringWidth adds up
 * widths the same way drawText advances x, so centring or right-anchoring moves the start by
 * exactly the drawn width.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font cut from a strip of equal glyph cells, one per character of the char map;
// characters not in the map are drawn with the fallback Font.
public final class BitmapFont implements CommandListener {
    private final Image glyphs;
    private final String charMap;
    private final Font fallback;
    private final int cellWidth;

    public BitmapFont(Image glyphs, String charMap, Font fallback) throws IOException {
        if (glyphs == null || charMap == null) {
            throw new IOException("no font image");
        }
        this.glyphs = glyphs;
        this.charMap = charMap;
        this.fallback = fallback;
        // Each cell is the image width split evenly over the map, e.g. a 96-pixel strip with 12
        // characters gives 8-pixel cells; an empty map gives 0 instead of dividing by zero.
        cellWidth = charMap.length() > 0 ? glyphs.getWidth() / charMap.length() : 0;
    }

    public final int getLineHeight() {
        // Uses the taller of the strip and the fallback font, so lines mixing both kinds of
        // character don't overlap.
        return Math.max(glyphs.getHeight(), fallback.getHeight());
    }

    public final int stringWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += charMap.indexOf(c) >= 0 ? cellWidth : fallback.charWidth(c);
        }
        return w;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Shifts the start left by half the width, e.g. a 40-pixel string moves x back by 20.
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        // drawChar needs the fallback font set, so its glyphs match the charWidth used to advance
        // x.
        g.setFont(fallback);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cell = charMap.indexOf(c);
            if (cell >= 0) {
                // The cell's source x is cell times cellWidth, e.g. cell 3 of 8-pixel cells starts
                // at 24.
                g.drawRegion(glyphs, cell * cellWidth, 0, cellWidth, glyphs.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += cellWidth;
            } else {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += fallback.charWidth(c);
            }
        }
    }
}
