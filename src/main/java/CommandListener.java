import javax.microedition.lcdui.Graphics;

// A font of the game's text.
public interface CommandListener {
    void drawText(Graphics g, String text, int x, int y, int anchor);

    int getLineHeight();

    int stringWidth(String text);
}
