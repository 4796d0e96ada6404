import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of coloured boxes. Frame data (short[]):
//   width, height, anchorX, anchorY, frameCount,
//   then per frame: duration ms, part count, parts of {x, y, w, h, colour 0xRGB}
//   (x and y from the anchor point).
public final class Sprite {
    private static Hashtable imageCache = new Hashtable();
    private final short[] data;
    private final int[] frameOffsets;
    private final boolean loop;
    private int frame;
    private int time;
    // drawn under the frame, for a picture such as the island map
    Image image;

    public Sprite(short[] frames, boolean loop) {
        data = frames;
        this.loop = loop;
        frameOffsets = new int[frames[4]];
        int offset = 5;
        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = offset;
            offset += 2 + frames[offset + 1] * 5;
        }
    }

    public Sprite(short[][] frames, boolean loop) {
        this(frames[0], loop);
    }

    public static short[] loadFrames(int resId) {
        DataInputStream in = Device.openStream(resId);
        try {
            short[] frames = new short[in.readShort()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            in.close();
            return frames;
        } catch (IOException e) {
            return new short[]{1, 1, 0, 0, 1, 0, 0};
        }
    }

    // The index-th of count equal cells of an image resource, kept in a cache.
    public static Image loadImage(int resId, int index, int count) {
        Integer key = new Integer(resId);
        Image image = (Image) imageCache.get(key);
        if (image == null) {
            image = Device.loadImage(resId);
            imageCache.put(key, image);
        }
        if (count > 1) {
            int w = image.getWidth() / count;
            image = Image.createImage(image, index * w, 0, w, image.getHeight(), 0);
        }
        return image;
    }

    public static void flushCache() throws IOException {
        imageCache.clear();
    }

    public final void setFrame(int index) {
        frame = index;
        time = 0;
    }

    // Steps the frames by their durations; at the end loops or stays on the last.
    public final void update(int ms) {
        time += ms;
        int duration;
        while ((duration = data[frameOffsets[frame]]) > 0 && time >= duration) {
            time -= duration;
            if (frame < frameOffsets.length - 1) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                time = 0;
                return;
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x - getAnchorX(), y - getAnchorY(), Graphics.TOP | Graphics.LEFT);
        }
        int offset = frameOffsets[frame];
        int parts = data[offset + 1];
        for (int i = 0, p = offset + 2; i < parts; i++, p += 5) {
            int c = data[p + 4];
            g.setColor(((c >> 8) & 15) * 0x110000 | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11);
            g.fillRect(x + data[p], y + data[p + 1], data[p + 2], data[p + 3]);
        }
    }

    // Draws the part of the sprite from (srcX, srcY) into the box x, y, w, h.
    public final void paint(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        paint(g, x - srcX + getAnchorX(), y - srcY + getAnchorY());
        g.setClip(0, 0, Device.getWidth(), Device.getHeight());
    }

    public final int getAnchorX() {
        return data[2];
    }

    public final int getAnchorY() {
        return data[3];
    }

    public final int getWidth() {
        return data[0];
    }

    public final int getHeight() {
        return data[1];
    }

    public final short[] getFrameData() {
        return data;
    }

    public final int getFrameOffset() {
        return frameOffsets[frame];
    }
}
