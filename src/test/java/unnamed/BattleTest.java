package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Random;

import org.junit.Test;

/**
 * The battle (mode 1): the encounter on map 5, the commands, the enemies' turns, the end of a
 * battle, and the rules under them. The game's randomInt draws from Dice, so every roll is known:
 * with 0 no attack misses and damage takes the lowest multiplier (8 tenths).
 */
public class BattleTest {

    static Object c;

    /** nextInt() gives the values in turn, the last one from then on. */
    static final class Dice extends Random {
        int[] values = {0};
        int next;

        public synchronized int nextInt() {
            return values[Math.min(next++, values.length - 1)];
        }
    }

    static final Dice dice = new Dice();

    static void roll(int[] values) {
        dice.next = 0;
        dice.values = values;
    }

    /** The game, after a new game the first time. */
    static Object game() {
        if (c == null) {
            c = Phone.newGame();
            Phone.set(c, "random", dice);
        }
        return c;
    }

    /** The hero on block (col, row) of map 5 in mode 4; a new game first, or again after the title. */
    static void map5(int col, int row) {
        game();
        roll(new int[] {0});
        if (Phone.mode() == 1) { // a battle left open: the way out that escape takes
            Phone.set(c, "subState", new Byte((byte) 24));
        }
        if (Phone.mode() == 2) {
            Phone.press(Phone.FIRE);
            Phone.waitMode(11);
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 30 && Phone.mode() != 4; i++) {
                Phone.press(Phone.NUM5);
                Phone.sleep(300);
            }
        }
        Phone.waitMode(4);
        Phone.call(c, "applyMapEvent", new Object[] {new Integer(5), new Integer(col), new Integer(row)});
        Phone.waitMode(4);
    }

    /** A battle begun by the game's encounter (spawnLoot) with enemies a and b (-1 none), up to the hero's menu. */
    static void fight(int a, int b) throws Exception {
        map5(5, 20);
        Phone.call(c, "spawnLoot", new Object[0]);
        int[] ids = (int[]) Phone.get(c, "enemyIds");
        ids[0] = a;
        ids[1] = b;
        ids[2] = -1;
        Phone.waitMode(1);
        waitSub(18);
        paint(); // the command menu
    }

    /** Paints the current screen into an image, as the phone does each frame; fails on an exception. */
    static void paint() throws Exception {
        Class k = c.getClass().getClassLoader().loadClass("javax.microedition.lcdui.Image");
        Object image = k.getMethod("createImage", new Class[] {int.class, int.class}).invoke(null, new Object[] {new Integer(240), new Integer(320)});
        Phone.call(c, "paint", new Object[] {k.getMethod("getGraphics", new Class[0]).invoke(image, new Object[0])});
    }

    static void waitSub(int subState) {
        for (int i = 0; i < 300 && (Phone.mode() != 1 || sub() != subState); i++) {
            Phone.sleep(50);
        }
        assertEquals("subState", subState, sub());
    }

    static int sub() {
        return Phone.i(c, "subState");
    }

    static Object unit(String side, int i) {
        return ((Object[]) Phone.get(c, side))[i];
    }

    static Object player() {
        return Phone.get(Phone.get(c, "gameData"), "player");
    }

    static Object newUnit(int id) throws Exception {
        game();
        Constructor k = Phone.cls("Unit").getDeclaredConstructor(new Class[] {int.class});
        k.setAccessible(true);
        return k.newInstance(new Object[] {new Integer(id)});
    }

    /** Attack (menu entry 0) on the enemy under the cursor. */
    static void attack() {
        Phone.press(Phone.NUM5);
        Phone.press(Phone.NUM5);
    }

    @Test
    public void walkingIntoARoamingMonsterStartsTheBattleAndTheHerosTurnComesFirst() {
        map5(6, 30); // next to the monster at (7,30), inside its range: it comes up to the hero
        for (int i = 0; i < 200 && Phone.i(c, "chaseTicks") <= 50; i++) {
            Phone.sleep(50);
        }
        Phone.step(Phone.UP);
        Phone.waitMode(1);
        // encounter group 0, formation 1 (enemy 1), and a second enemy 1 at hero level 3
        int[] ids = (int[]) Phone.get(c, "enemyIds");
        assertEquals(1, ids[0]);
        assertEquals(1, ids[1]);
        assertEquals(13, Phone.i(unit("enemyUnits", 1), "hp"));
        assertNull(unit("enemyUnits", 2));
        assertEquals(Phone.i(player(), "hp"), Phone.i(unit("playerUnits", 0), "hp"));
        waitSub(18);
        assertEquals(0, Phone.i(c, "activeSlot"));
    }

    @Test
    public void attackDamagesTheChosenEnemyAndTheEnemyHitsBackOnItsOwn() throws Exception {
        fight(1, -1);
        Object enemy = unit("enemyUnits", 0), hero = unit("playerUnits", 0);
        int hp = Phone.i(hero, "hp");
        attack();
        // attack 14 + 2 (wooden sword) against defence 0: 16 / 2 * 8 / 10 = 6, shown as a pop-up
        for (int i = 0; i < 100 && Phone.i(enemy, "hp") == 13; i++) {
            Phone.sleep(20);
        }
        assertEquals(13 - 6, Phone.i(enemy, "hp"));
        assertEquals(6, Phone.i(enemy, "pendingDamage"));
        paint();
        // enemy 1 (attack 10) then takes its turn: 10 / 2 * 8 / 10 = 4
        waitSub(18);
        assertEquals(hp - 4, Phone.i(hero, "hp"));
        assertEquals(0, Phone.i(enemy, "pendingDamage"));
    }

    @Test
    public void winningPaysExperienceAndGoldShowsTheLevelUpAndReturnsToTheMap() throws Exception {
        fight(1, 1);
        Phone.set(unit("enemyUnits", 0), "hp", new Integer(1));
        Phone.set(unit("enemyUnits", 1), "hp", new Integer(1));
        Object p = player();
        int gold = Phone.i(p, "gold");
        Phone.set(p, "experience", new Integer(Phone.i(p, "nextExp") - 6));
        attack();
        // one enemy down: the battle goes on
        waitSub(18);
        assertNull(unit("enemyUnits", 0));
        assertEquals(0, Phone.i(c, "battleStep"));
        attack();
        waitSub(6);
        // each enemy 1 pays 3/4 of its 4 exp and 5 gold
        assertEquals(6, Phone.i(c, "battleExp"));
        assertEquals(6, Phone.i(c, "battleGold"));
        assertEquals(1, Phone.i(c, "battleStep"));
        paint();
        Phone.press(Phone.NUM5);
        assertEquals(3, Phone.i(c, "battleStep")); // the level-up page
        paint();
        Phone.press(Phone.NUM5);
        Phone.waitMode(4);
        assertEquals(5, Phone.i(c, "currentMap"));
        assertEquals(4, Phone.i(p, "level"));
        assertEquals(gold + 6, Phone.i(p, "gold"));
        assertEquals(160, Phone.i(p, "nextExp"));
        assertEquals(Phone.i(p, "maxHp"), Phone.i(p, "hp"));
    }

    @Test
    public void losingOpensTheReviveOfferAndUnpaidGoesBackToTheTitle() throws Exception {
        fight(1, -1);
        Phone.set(unit("playerUnits", 0), "hp", new Integer(4));
        attack();
        // the enemy's hit of 4 ends the hero; after the fall the offer (CommandMenu, mode 12)
        Phone.waitMode(12);
        assertEquals(0, Phone.i(unit("playerUnits", 0), "hp"));
        Phone.press(Phone.NUM5);
        Phone.waitMode(1);
        assertFalse(((Boolean) Phone.get(c, "hasTimer")).booleanValue());
        assertEquals(11, sub());
        for (int i = 0; i < 40 && !((Boolean) Phone.get(c, "dirty")).booleanValue(); i++) {
            Phone.sleep(50);
        }
        Phone.press(Phone.NUM5); // the hint page
        Phone.waitMode(2);
    }

    @Test
    public void escapeFailsOrSucceedsByAgilityAndLeavesWithoutRewards() throws Exception {
        fight(1, -1);
        Object p = player();
        Phone.set(p, "agility", new Integer(60));
        int exp = Phone.i(p, "experience");
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        roll(new int[] {50}); // not below 60 - 10: the escape fails and the turn is spent
        Phone.press(Phone.NUM5);
        assertEquals(20, sub());
        assertEquals("\u9003\u8dd1\u5931\u8d25", Phone.get(c, "battleResultText"));
        roll(new int[] {0});
        Phone.press(Phone.NUM5);
        waitSub(18);
        assertTrue(Phone.i(unit("playerUnits", 0), "hp") < Phone.i(p, "hp")); // the enemy had its turn
        Phone.press(Phone.UP); // the menu wraps from Attack to Escape
        roll(new int[] {49});
        Phone.press(Phone.NUM5);
        assertEquals("\u9003\u8dd1\u6210\u529f", Phone.get(c, "battleResultText"));
        Phone.press(Phone.NUM5);
        Phone.waitMode(4);
        assertEquals(exp, Phone.i(p, "experience"));
    }

    @Test
    public void damageIsHalfTheDifferenceTimesEightToTenTenthsAtLeastOneOrAMiss() throws Exception {
        fight(1, -1); // a hit also starts the battle's hit mark
        Object actor = newUnit(3), target = newUnit(2); // attack 12, defence 1, hp 16
        Phone.set(c, "animTick", new Integer(0));
        Object[] args = {target, actor};
        roll(new int[] {10}); // multiplier 8 + 1 + 1; miss roll 10 is not below 10
        Phone.call(c, "applySkill", args);
        assertEquals(6, Phone.i(target, "pendingDamage")); // (12 - 1) / 2 rounded up
        assertEquals(10, Phone.i(target, "hp"));
        roll(new int[] {0});
        Phone.call(c, "applySkill", args);
        assertEquals(4, Phone.i(target, "pendingDamage"));
        Phone.set(actor, "attack", new Integer(0));
        Phone.call(c, "applySkill", args);
        assertEquals(1, Phone.i(target, "pendingDamage"));
        roll(new int[] {0, 0, 19, 5}); // miss chance 19, roll 5
        Phone.call(c, "applySkill", args);
        assertEquals(-30000, Phone.i(target, "pendingDamage"));
        assertEquals(5, Phone.i(target, "hp"));
    }

    @Test
    public void statusTimersCountDownWhileTheyLastAndThenRestoreTheStat() throws Exception {
        Object u = newUnit(1);
        Phone.set(u, "baseAttack", new Integer(100));
        int[] timers = (int[]) Phone.get(u, "statusTimers");
        timers[0] = 2; // attack up: 100 + 15 + 5
        Object[] args = {u};
        Phone.call(c, "applyStatusEffects", args);
        assertEquals(1, timers[0]);
        assertEquals(120, Phone.i(u, "attack"));
        Phone.call(c, "applyStatusEffects", args);
        assertEquals(0, timers[0]);
        assertEquals(100, Phone.i(u, "attack"));
        timers[4] = 2; // defence down, never below 1
        Phone.call(c, "applyStatusEffects", args);
        assertEquals(1, Phone.i(u, "defence"));
    }

    @Test
    public void enemySkillsHealOnlyABadlyHurtAllyBuffOnceAndGroupSkillsHitTheParty() throws Exception {
        fight(1, 1);
        Object[] heal = {new Integer(8), new Integer(3), new Integer(3)};
        assertFalse(((Boolean) Phone.call(c, "selectAction", heal)).booleanValue());
        Phone.set(unit("enemyUnits", 1), "hp", new Integer(3)); // a quarter of 13
        assertTrue(((Boolean) Phone.call(c, "selectAction", heal)).booleanValue());
        assertEquals(4, Phone.i(c, "battleState"));
        assertEquals(8, Phone.i(c, "animTick"));
        Object[] buff = {new Integer(2), new Integer(3), new Integer(0)};
        ((int[]) Phone.get(unit("enemyUnits", 0), "statusTimers"))[1] = 300;
        assertTrue(((Boolean) Phone.call(c, "selectAction", buff)).booleanValue());
        assertEquals(4, Phone.i(c, "battleState"));
        ((int[]) Phone.get(unit("enemyUnits", 1), "statusTimers"))[1] = 300;
        assertFalse(((Boolean) Phone.call(c, "selectAction", buff)).booleanValue());
        assertTrue(((Boolean) Phone.call(c, "selectAction", new Object[] {new Integer(17), new Integer(4), new Integer(0)})).booleanValue());
        assertEquals(6, Phone.i(c, "battleState"));
        assertTrue(((Boolean) Phone.call(c, "selectAction", new Object[] {new Integer(17), new Integer(0), new Integer(0)})).booleanValue());
        assertEquals(7, Phone.i(c, "battleState"));
    }
}
