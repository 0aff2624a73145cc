package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture drawn from the ImageCache slots: map objects, event actors, battle units,
 * effects and UI frames. Character animations come in pairs, even standing and odd walking;
 * 0/1 and 2/3 are the two diagonal axes, the other two directions are the same ones flipped.
 */
public class Sprite {

    /** Constructor argument 1: 79 save point, 110..125 NPCs, 126 hero, 137 roaming monster ... */
    public int type;
    /** Event actor id; event actors are keyed by (type, id). */
    public int id;
    /** Anchor: world pixels on the map, screen pixels for battle and UI sprites. */
    public int x, y;
    public int animation;
    /** The animation has shown its last frame; it holds that frame until setAnimation. */
    public boolean finished;
    /** Drawn mirrored horizontally. */
    public boolean flipped;
    public boolean visible = true;
    /** Event actors: destination cell, start cell, pixels per step factor and loops to wait. */
    public int tileX, tileY, mapCol, mapRow, speed, waitFrames;
    /** Roaming monsters: home, half-extents of the territory and the wander mode. */
    public int homeX, homeY, rangeX, rangeY, moveMode;
    /** Map object move type 1: wanders. */
    public boolean mobile;
    /** Low byte of the map object's extra short. */
    public int attribute;
    private int dataSlot, step, tick;

    public Sprite(int type, int dataSlot) {
        this.type = type;
        this.dataSlot = dataSlot;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Other names some parts of the canvas use for setPosition, setAnimation and draw.
    public void moveTo(int x, int y) { setPosition(x, y); }
    public void setFrame(int n) { setAnimation(n); }
    public void setAction(int n) { setAnimation(n); }
    public void paint(int camX, int camY) { draw(camX, camY); }
    public void update(int camX, int camY) { draw(camX, camY); }
    public void setOffset(int camX, int camY) { draw(camX, camY); }

    /** Selects animation n and restarts it, even when it is the current one. */
    public void setAnimation(int n) {
        animation = n;
        step = 0;
        tick = 0;
        finished = false;
    }

    /**
     * Draws the current frame at (x - camX, y - camY) on GameCanvas.graphics, then advances the
     * animation one tick. Missing data or animation counts as finished.
     */
    public void draw(int camX, int camY) {
        SpriteData data = ImageCache.spriteData[dataSlot];
        if (data == null || animation < 0 || animation >= data.animations.length) {
            finished = true;
            return;
        }
        int[] steps = data.animations[animation];
        int[] f = data.frames[steps[step]];
        Image image = ImageCache.images[f[0]];
        if (image != null) {
            // The clip is opened to the whole screen first, so a clip left by the previous drawing
            // (the map's ring-buffer copy) cannot hide the frame; callers reset the clip afterwards.
            // Transform 2 is TRANS_MIRROR.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawRegion(image, f[1], f[2], f[3], f[4], flipped ? 2 : 0,
                    x - camX + (flipped ? -f[5] - f[3] : f[5]), y - camY + f[6], Graphics.TOP | Graphics.LEFT);
        }
        if (++tick >= steps[step + 1]) {
            tick = 0;
            if (step + 2 < steps.length) {
                step += 2;
            } else {
                finished = true;
            }
        }
    }
}
