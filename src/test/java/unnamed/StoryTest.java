package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story past the guard, as the shipped scripts (event3..event7) play it from a new game: the
 * guard's battle opens with the battle guide, the monster after it with the item guide, the
 * stranger's battle at the spring with the team guide, and its end shows the credits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static Object c;

    static byte[] flags() {
        return (byte[]) Phone.get(c, "flags");
    }

    /** A battle's turns and animations, which take no key (subStates 0..3, 8, 10 and 24). */
    static boolean battlePlaysOn() {
        int sub = Phone.i(c, "subState");
        return Phone.mode() == 1 && (sub <= 3 || sub == 8 || sub == 10 || sub == 24);
    }

    /**
     * Presses 5 until the game is in mode, and # to leave the item list when the item guide has
     * opened it at full health; returns the battle guides (subStates 13..15) seen on the way.
     * Before each press it waits while the battle plays on, so the presses count the battle's
     * choices alone, however slowly the machine plays its animations.
     */
    static String playUntil(int mode) {
        StringBuffer guides = new StringBuffer();
        for (int i = 0; i < 400 && Phone.mode() != mode; i++) {
            for (int j = 0; j < 200 && battlePlaysOn(); j++) {
                Phone.sleep(50);
            }
            int sub = Phone.i(c, "subState");
            if (Phone.mode() == 1 && sub >= 13 && sub <= 15 && guides.toString().indexOf("" + sub) < 0) {
                guides.append(sub).append(' ');
            }
            Phone.press(Phone.mode() == 1 && sub == 7 && Boolean.TRUE.equals(Phone.get(c, "itemUnusable")) ? Phone.POUND : Phone.NUM5);
        }
        Phone.waitMode(mode);
        return guides.toString();
    }

    static boolean onMap(int type) {
        Object[] objects = (Object[]) Phone.get(c, "monsters");
        for (int i = 0; i < objects.length; i++) {
            if (Phone.i(objects[i], "type") == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void s1_theGuardAndTheMonsterAfterHimOpenTheBattleAndItemGuidesAndLeaveTheStone() {
        c = Phone.newGame();
        Phone.call(c, "applyMapEvent", new Object[] {new Integer(5), new Integer(5), new Integer(20)});
        Phone.waitMode(4);
        assertTrue(onMap(112));
        Phone.walk(new int[] {Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT});
        Phone.press(Phone.NUM5);
        Phone.waitMode(9);
        assertEquals("14 13 ", playUntil(4));
        Object world = Phone.get(c, "gameData");
        assertEquals(11, Phone.i(((Object[]) Phone.get(world, "storyItems"))[0], "id"));
        assertEquals(1, flags()[11]);
        assertEquals(1, flags()[12]);
        assertEquals(5, Phone.i(c, "currentMap"));
        assertTrue(((Integer) Phone.call(Phone.get(world, "hero"), "getHp", new Object[0])).intValue() > 0);
        assertTrue(!onMap(112));
    }

    @Test
    public void s2_theStrangerWantsASpiritInThePartyThenHisBattleOpensTheTeamGuideAndTheEndTheCredits() {
        flags()[13] = 1; // the spring's offer answered (PurchaseTest.p5)
        Phone.call(c, "applyMapEvent", new Object[] {new Integer(6), new Integer(5), new Integer(20)});
        Phone.waitMode(4);
        assertTrue(onMap(124));
        Phone.walk(new int[] {Phone.UP, Phone.RIGHT}); // the stranger stands RIGHT of (5,19)
        Phone.press(Phone.NUM5);
        Phone.waitMode(9);
        // the script's second text: no spirit in the party, so no battle
        String noCompanion = ((String[]) Phone.get(((Vector) Phone.get(c, "dialogs")).elementAt(Phone.i(c, "dialogIndex")), "texts"))[1];
        for (int i = 0; i < 10 && !noCompanion.equals(Phone.get(c, "message")); i++) {
            Phone.press(Phone.NUM5);
        }
        assertEquals(noCompanion, Phone.get(c, "message"));
        playUntil(4);
        assertEquals(0, flags()[14]);
        ShopTest.c = c;
        Phone.walk(new int[] {Phone.LEFT, Phone.UP});
        ShopTest.talkToSpirit(Phone.LEFT); // 水精灵
        Phone.waitMode(4);
        assertEquals(41, ((byte[]) Phone.get(Phone.get(c, "gameData"), "partyIds"))[1]);
        Phone.walk(new int[] {Phone.DOWN, Phone.RIGHT, Phone.RIGHT});
        Phone.press(Phone.NUM5);
        Phone.waitMode(9);
        assertEquals("15 ", playUntil(27));
        assertEquals(1, flags()[14]);
        Phone.press(Phone.NUM5);
        Phone.waitMode(2);
    }
}
