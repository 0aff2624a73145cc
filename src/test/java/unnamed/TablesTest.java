package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The geometry that the roaming monsters use, and the animation rules of Sprite. These run the
 * classes of the test class path directly; the phone is started only for its lcdui images.
 */
public class TablesTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** Does the hero at (x, y) cross an edge of the sight diamond (64 x 32) around a monster at (240, 248)? */
    static boolean crossesSight(int x, int y) {
        int[][] corners = {{176, 248}, {240, 280}, {304, 248}, {240, 216}};
        for (int i = 0; i < 4; i++) {
            int[] a = corners[i], b = corners[(i + 1) % 4];
            if (GameConfig.segmentsIntersect(x, y, 240, 248, a[0], a[1], b[0], b[1])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void segmentsIntersectCountsTouchingAndOverlappingButNotParallelOrDisjoint() {
        assertTrue(GameConfig.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0)); // crossing
        assertTrue(GameConfig.segmentsIntersect(0, 0, 10, 0, 10, 0, 20, 5)); // sharing an end point
        assertTrue(GameConfig.segmentsIntersect(0, 0, 10, 0, 5, 0, 15, 0)); // collinear, overlapping
        assertFalse(GameConfig.segmentsIntersect(0, 0, 10, 0, 11, 0, 20, 0)); // collinear, apart
        assertFalse(GameConfig.segmentsIntersect(0, 0, 10, 0, 0, 1, 10, 1)); // parallel
        assertFalse(GameConfig.segmentsIntersect(0, 0, 10, 10, 20, 0, 11, 9)); // would cross if longer
        // the monster chases only a hero strictly inside its diamond: the way to its centre
        // crosses no edge; on a corner or an edge the hero touches one
        assertFalse(crossesSight(208, 248));
        assertFalse(crossesSight(240, 248));
        assertTrue(crossesSight(176, 248));
        assertTrue(crossesSight(192, 256));
        assertTrue(crossesSight(160, 248));
    }

    @Test
    public void inTriangleCountsTheEdgesAndCornersAsInside() {
        assertTrue(GameConfig.inTriangle(10, 5, 0, 0, 40, 0, 0, 20));
        assertTrue(GameConfig.inTriangle(10, 5, 0, 0, 0, 20, 40, 0)); // either winding
        assertFalse(GameConfig.inTriangle(30, 10, 0, 0, 40, 0, 0, 20));
        assertFalse(GameConfig.inTriangle(-1, 5, 0, 0, 40, 0, 0, 20));
        assertTrue(GameConfig.inTriangle(20, 10, 0, 0, 40, 0, 0, 20)); // on the long edge
        assertTrue(GameConfig.inTriangle(0, 0, 0, 0, 40, 0, 0, 20)); // a monster at home
        assertTrue(GameConfig.inTriangle(5, 5, 5, 5, 5, 5, 5, 5)); // range 0, at home
    }

    /** A sprite in slot 179 whose animation 0 shows a red, then a blue 4x4 frame, one tick each. */
    static Sprite twoFrameSprite() throws Exception {
        Image sheet = Image.createImage(8, 4);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0x0000ff);
        g.fillRect(4, 0, 4, 4);
        ImageCache.images[179] = sheet;
        byte[] data = {2, (byte) 179, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0, 0, (byte) 179, 0, 4, 0, 0, 0, 4, 0, 4, 0, 0, 0, 0,
                1, 2, 0, 1, 1, 1};
        ImageCache.spriteData[179] = new SpriteData(new DataInputStream(new ByteArrayInputStream(data)));
        Sprite s = new Sprite(179, 179);
        s.setPosition(5, 5);
        return s;
    }

    /** Draws the sprite on a fresh screen whose clip a previous drawing left in a corner; the colour at its place. */
    static int draw(Sprite s) {
        Image screen = Image.createImage(20, 20);
        GameCanvas.graphics = screen.getGraphics();
        GameCanvas.graphics.setClip(0, 0, 2, 2);
        s.draw(0, 0);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 6, 6, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void drawShowsTheFrameWhateverClipWasLeftAdvancesPerDrawHoldsTheLastFrameAndRestartsOnSetAnimation() throws Exception {
        Sprite s = twoFrameSprite();
        s.setAnimation(0);
        assertEquals(0xff0000, draw(s));
        assertFalse(s.finished);
        assertEquals(0x0000ff, draw(s));
        assertTrue(s.finished);
        assertEquals(0x0000ff, draw(s));
        assertTrue(s.finished);
        s.setAnimation(0);
        assertFalse(s.finished);
        assertEquals(0xff0000, draw(s));
        // an animation the data lacks draws nothing and counts as finished, so a wait on it ends
        s.setAnimation(3);
        assertEquals(0xffffff, draw(s));
        assertTrue(s.finished);
    }
}
