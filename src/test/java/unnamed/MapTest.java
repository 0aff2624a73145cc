package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The field: walking, the camera, talking, the warp, script sprites, roaming monsters and the event
 * rules; the story battles are in StoryTest. Every test first puts the hero on a block through the
 * game's door-warp path (applyMapEvent, mode 8), so the tests do not depend on each other. Blocks
 * are (column, row) of map4.dat/map5.dat; from the start (4,20) of map 4 the villager is at UP LEFT
 * UP LEFT, the shop keeper at DOWN LEFT DOWN LEFT and the warp at (UP RIGHT) x 6; on map 5 the
 * guard stands at (UP LEFT) x 3 from (5,20).
 */
public class MapTest {

    static Object c;

    /** A new game (once), then the hero put on block (col, row) of the map, in mode 4. */
    static Object at(int map, int col, int row) {
        if (c == null) {
            c = Phone.newGame();
        }
        Phone.waitMode(4);
        Phone.call(c, "applyMapEvent", new Object[] {new Integer(map), new Integer(col), new Integer(row)});
        Phone.waitMode(4);
        assertEquals(map, Phone.i(c, "currentMap"));
        return hero();
    }

    static Object hero() {
        return Phone.get(Phone.get(c, "gameData"), "heroSprite");
    }

    static int px(String axis, int col, int row) {
        return ((Integer) Phone.call(c, "tileToPixel" + axis, new Object[] {new Integer(col), new Integer(row)})).intValue();
    }

    static byte[] flags() {
        return (byte[]) Phone.get(c, "flags");
    }

    static void waitFor(String field, int value, int tries) {
        for (int i = 0; i < tries && Phone.i(c, field) != value; i++) {
            Phone.sleep(50);
        }
        assertEquals(field, value, Phone.i(c, field));
    }

    @Test
    public void keysWalkOneBlockABlockedCellOnlyTurnsAndTheCameraStaysOnTheMap() {
        Object h = at(4, 4, 20);
        int x = Phone.i(h, "x"), y = Phone.i(h, "y"), camY = Phone.i(c, "cameraY");
        Phone.step('8'); // down-left
        assertEquals(x - 16, Phone.i(h, "x"));
        assertEquals(y + 8, Phone.i(h, "y"));
        assertEquals(camY + 8, Phone.i(c, "cameraY"));
        Phone.step('4'); // up-left: the camera reaches the map's left edge and stops there
        Phone.step(Phone.DOWN);
        assertEquals(x - 48, Phone.i(h, "x"));
        assertEquals(0, Phone.i(c, "cameraX"));
        // the shop keeper stands on the next block: the hero only turns to face it
        Phone.step(Phone.LEFT);
        assertEquals(x - 48, Phone.i(h, "x"));
        assertEquals(y + 8, Phone.i(h, "y"));
        assertEquals(2, Phone.i(c, "currentIndex"));
        assertEquals("\u5bf9\u8bdd", Phone.get(c, "message2"));
        // in the far corner the camera stops at the map's right and bottom edges
        at(4, 13, 57);
        assertEquals(Phone.i(c, "bufferSize") * Phone.i(c, "offsetX") - 240, Phone.i(c, "cameraX"));
        assertEquals(Phone.i(c, "mapHeight") * Phone.i(c, "offsetY") - 320, Phone.i(c, "cameraY"));
    }

    @Test
    public void fiveBeforeTheVillagerShowsItsTextPageByPage() {
        at(4, 4, 20);
        Phone.walk(new int[] {Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT});
        Phone.press(Phone.NUM5);
        Phone.waitMode(9);
        waitFor("cursorX", 2, 40);
        assertEquals(0, Phone.i(c, "cursorY"));
        Phone.press(Phone.NUM5);
        assertEquals(1, Phone.i(c, "cursorY"));
        Phone.press(Phone.NUM5);
        Phone.waitMode(4);
    }

    @Test
    public void theWarpCellsLoadMap5UnderTheLoadingCaption() {
        at(4, 4, 20);
        Phone.set(c, "loadTarget", null);
        for (int i = 0; i < 6; i++) {
            Phone.walk(new int[] {Phone.UP, Phone.RIGHT});
        }
        waitFor("currentMap", 5, 100);
        Phone.waitMode(4);
        assertEquals("\u8bfb\u53d6\u4e2d", Phone.get(c, "loadTarget"));
        assertEquals(px("X", 5, 20), Phone.i(hero(), "x"));
        assertEquals(px("Y", 5, 20), Phone.i(hero(), "y"));
    }

    @Test
    public void aScriptSpriteWalksStraightOntoItsBlockAndStops() {
        at(4, 4, 20);
        // event action 1: type 126, id 9 appears on block (5,20) and walks one column right at speed 3
        Phone.call(c, "addSprite", new Object[] {new Integer(126), new Integer(5), new Integer(20), new Integer(6), new Integer(20),
                new Integer(0), new Integer(3), new Integer(0), new Integer(9)});
        Vector sprites = (Vector) Phone.get(c, "messages");
        Object s = sprites.lastElement();
        for (int i = 0; i < 6; i++) {
            Phone.call(c, "updateSprites", new Object[0]);
            assertEquals(px("Y", 6, 20), Phone.i(s, "y"));
        }
        assertEquals(px("X", 6, 20), Phone.i(s, "x"));
        assertFalse(((Boolean) Phone.get(c, "loading")).booleanValue());
        sprites.removeElement(s);
    }

    @Test
    public void aFreeBlockIsFoundBesideTheMapsRightEdge() {
        at(4, 4, 20);
        // map 4 is 15 blocks wide; the first free block of the ring around (14,20) is (13,19)
        int[] free = (int[]) Phone.call(c, "findFreeNeighbour", new Object[] {new Integer(14), new Integer(20)});
        assertEquals(13, free[0]);
        assertEquals(19, free[1]);
    }

    @Test
    public void aRoamingMonsterWandersInsideItsZoneAndWalksHomeFromOutside() {
        at(5, 5, 20);
        Phone.call(c, "hideNotify", new Object[0]); // paused: the loop leaves the monsters alone
        try {
            Object m = ((Object[]) Phone.get(c, "mapMonsters"))[0];
            int hx = Phone.i(m, "homeX"), hy = Phone.i(m, "homeY");
            Phone.set(c, "frameCounter", new Integer(1)); // no new move mode this frame
            Phone.set(m, "moveMode", new Integer(0)); // down-right, 2 px across and 1 down
            Phone.call(m, "setPosition", new Object[] {new Integer(hx), new Integer(hy)});
            Phone.call(c, "updateEnemies", new Object[0]);
            assertEquals(hx + 2, Phone.i(m, "x"));
            // 70 px right of home is outside its 64 px zone: a step back toward home
            Phone.call(m, "setPosition", new Object[] {new Integer(hx + 70), new Integer(hy)});
            Phone.call(c, "updateEnemies", new Object[0]);
            assertEquals(hx + 68, Phone.i(m, "x"));
        } finally {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitMode(4);
        }
    }

    /** Loads the scripts of the current map's rules afresh and tells whether event3 is among them. */
    static boolean guardScriptLoaded(int flag11, int flag12) {
        flags()[11] = (byte) flag11;
        flags()[12] = (byte) flag12;
        Phone.call(c, "resetEventList", new Object[0]);
        Phone.call(c, "activateEvents", new Object[0]);
        Vector scripts = (Vector) Phone.get(c, "dialogs");
        boolean found = false;
        for (int i = 0; i < scripts.size(); i++) {
            int id = Phone.i(scripts.elementAt(i), "id");
            assertTrue("a map 4 script on map 5", id == 3 || id == 4);
            found = found || id == 3;
        }
        return found;
    }

    @Test
    public void theEventRulesLoadAScriptOnlyWhileBothFlagConditionsHold() {
        at(5, 5, 20);
        Phone.call(c, "hideNotify", new Object[0]); // paused: no script starts meanwhile
        byte[][] rule = ((byte[][][]) Phone.get(Phone.cls("EventTable"), "rules"))[3];
        byte[] left = rule[1], right = rule[2];
        byte saved11 = flags()[11], saved12 = flags()[12];
        try {
            // {0, flag, 2}: the guard's script only while flag 11 is clear
            assertTrue(guardScriptLoaded(0, 0));
            assertFalse(guardScriptLoaded(1, 0));
            // {1, ...}: any pair holds (1 = set, 2 = clear)
            rule[1] = new byte[] {1, 11, 1, 12, 2};
            assertFalse(guardScriptLoaded(0, 1));
            assertTrue(guardScriptLoaded(1, 1));
            assertTrue(guardScriptLoaded(0, 0));
            // {2, ...}: every pair holds
            rule[1] = new byte[] {2, 11, 1, 12, 2};
            assertTrue(guardScriptLoaded(1, 0));
            assertFalse(guardScriptLoaded(1, 1));
            assertFalse(guardScriptLoaded(0, 0));
            // both blocks must hold
            rule[1] = new byte[] {3};
            rule[2] = new byte[] {0, 12, 1};
            assertTrue(guardScriptLoaded(0, 1));
            assertFalse(guardScriptLoaded(0, 0));
        } finally {
            rule[1] = left;
            rule[2] = right;
            guardScriptLoaded(saved11, saved12);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitMode(4);
        }
    }
}
