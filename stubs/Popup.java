import javax.microedition.lcdui.Graphics;

// Stand-in for the advertising and promotion service, which is not rebuilt here.
// It offers nothing: only the place the player asks for from the main menu (4)
// opens a plain page, until a key closes it.
public final class Popup {
    private boolean open;

    public boolean tryOpen(int place) {
        open = place == 4;
        return false;
    }

    // Non-zero once nothing is open.
    public int update(int ms) {
        return open ? 0 : 1;
    }

    public void handleKey(int code, int mode) {
        open = false;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.drawString("No offers here.", Device.getWidth() / 2, Device.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
