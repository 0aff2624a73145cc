package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared image and sprite-data slots (resource id = slot), and the mode-5 battle transition:
 * play() starts the first effect with state 1, handleImageCache() runs request() for the second
 * one with state 0, and calls clear() when that is ready.
 */
public class ImageCache {

    public static Image[] images = new Image[180];
    public static SpriteData[] spriteData = new SpriteData[180];
    public static int screenWidth = 240, screenHeight = 320;
    public static int state;

    /** Band width of the transition; an effect is done after BANDS ticks of speed 1. */
    private static final int BANDS = 16;
    private static boolean running, reverse;
    private static int type, speed, color, step;

    /** Reads the sprite data at path into slot unless it is already there; errors leave it null. */
    public static void loadSpriteData(String path, int slot) {
        if (spriteData[slot] != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(ImageCache.class.getResourceAsStream(path));
            spriteData[slot] = new SpriteData(in);
            in.close();
        } catch (Exception ex) {
        }
    }

    /** Starts the field-to-battle transition. */
    public static void play(int type, boolean reverse, int speed, int color) {
        request(type, reverse, speed, color);
        state = 1;
    }

    /**
     * Starts a transition effect: bands of colour that close over the screen, or open when
     * reverse. Type 2 uses vertical bands, other types horizontal ones.
     */
    public static void request(int type, boolean reverse, int speed, int color) {
        ImageCache.type = type;
        ImageCache.reverse = reverse;
        ImageCache.speed = speed;
        ImageCache.color = color;
        step = 0;
        running = true;
    }

    public static boolean isReady() {
        return !running || step >= BANDS;
    }

    public static void clear() {
        running = false;
    }

    /** Draws the current transition frame and advances it. */
    public static void draw(Graphics g) {
        if (!running) {
            return;
        }
        int cover = reverse ? BANDS - step : step;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        for (int i = 0; i < (type == 2 ? screenWidth : screenHeight); i += BANDS) {
            if (type == 2) {
                g.fillRect(i, 0, cover, screenHeight);
            } else {
                g.fillRect(0, i, screenWidth, cover);
            }
        }
        step = Math.min(BANDS, step + speed);
    }
}
