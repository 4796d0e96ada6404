/*
 * Tests Sprite's frame stepping and looping, reading the parts of a frame, and BitmapFont's widths
 * and line height. FRAMES starts with a 5-short header whose last entry is the frame count, 3.
 * Each frame follows as a duration, a part count, and five shorts per part. That puts frame 0 at
 * offset 5, frame 1 at 12 and frame 2 at 24.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Emulator;

public class SpriteTest {
    // 3 frames of 100 ms; frame 1 has two parts, at (4, 5) and (-2, 7)
    private static final short[] FRAMES = {
        10, 10, 5, 5, 3,
        100, 1, 0, 0, 1, 1, 0xf00,
        100, 2, 4, 5, 1, 1, 0x0f0, -2, 7, 1, 1, 0x00f,
        100, 0,
    };

    @Test
    public void framesStepAndLoopOnlyWithTheFlag() {
        Sprite looping = new Sprite(FRAMES, true);
        Sprite once = new Sprite(FRAMES, false);
        looping.update(250);
        once.update(250);
        // 250 ms of 100 ms frames is inside frame 2, at offset 24.
        assertEquals(24, looping.getFrameOffset());
        assertEquals(24, once.getFrameOffset());
        looping.update(100);
        once.update(100);
        // At 350 ms the last frame has run out. The looping sprite returns to frame 0 at offset 5,
        // while the other one holds frame 2.
        assertEquals(5, looping.getFrameOffset());
        assertEquals(24, once.getFrameOffset());
        once.update(1000);
        assertEquals(24, once.getFrameOffset());
    }

    @Test
    public void thePointsOfTheCurrentFrameAreRead() {
        Sprite sprite = new Sprite(FRAMES, false);
        sprite.setFrame(1);
        short[] data = sprite.getFrameData();
        // Adding 2 skips the duration and the part count. The second part's x is 5 further on
        // because each part takes five shorts.
        int point = sprite.getFrameOffset() + 2;
        assertEquals(4, data[point]);
        assertEquals(5, data[point + 1]);
        assertEquals(-2, data[point + 5]);
        assertEquals(7, data[point + 6]);
        assertEquals(3, data[4]);
    }

    @Test
    public void bitmapFontMeasuresMappedAndFallbackCharacters() throws Exception {
        Emulator.setUp();
        Font fallback = Font.getDefaultFont();
        BitmapFont font = new BitmapFont(Image.createImage(30, 40), "abc", fallback);
        // A 30 px wide image over "abc" gives 10 px per mapped character. The line height is the
        // larger of the image's 40 px and the fallback font's height.
        assertEquals(Math.max(40, fallback.getHeight()), font.getLineHeight());
        assertEquals(10 + 10 + fallback.charWidth('X') + fallback.charWidth('!'), font.stringWidth("aXb!"));
        font = new BitmapFont(Image.createImage(30, 2), "abc", fallback);
        assertEquals(fallback.getHeight(), font.getLineHeight());
    }
}
