package unnamed;

import javax.microedition.lcdui.Graphics;

/** The wait box of mode 3 ("please wait"); it takes no keys. */
public class Dialog {
    public void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawRect(20, (h >> 1) - 20, w - 41, 40);
        g.drawString("请稍候…", w >> 1, (h >> 1) - (g.getFont().getHeight() >> 1), 17);
    }
}
