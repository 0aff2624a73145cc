package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop keeper on map 4 (mode 16), the bag-full prompt (mode 26) and the team screen (mode 29) at the spring, map 6. */
public class ShopTest {

    static Object c, world, hero;

    @BeforeClass
    public static void newGame() {
        c = Phone.newGame();
        world = Phone.get(c, "gameData");
        hero = Phone.get(world, "player");
    }

    static int[] counts() {
        return (int[]) Phone.get(world, "itemCounts");
    }

    static byte[] party() {
        return (byte[]) Phone.get(world, "partyIds");
    }

    static Object heroSprite() {
        return Phone.get(world, "heroSprite");
    }

    /** From the start block (4,20) down-left to the shop keeper at (2,20), then talk. */
    static void openShop() {
        Phone.step(Phone.DOWN);
        Phone.step(Phone.LEFT);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitMode(16);
    }

    /** From the start block back to it, after the shop. */
    static void leaveShop() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
        Phone.step(Phone.UP);
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.UP);
    }

    /** Select the entry under the cursor, take qty of it, answer yes. */
    static String trade(int qty) {
        Phone.press(Phone.FIRE);
        for (int i = 1; i < qty; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        return (String) Phone.get(c, "actionLabel");
    }

    @Test
    public void theShopSellsForMoneyAndBuysBackAtHalfPrice() {
        Phone.set(hero, "gold", new Integer(0));
        openShop();
        assertEquals("金钱不够", trade(3)); // 3 回复草 at 10 with no money
        Phone.press(Phone.FIRE);
        Phone.waitMode(12); // the money offer
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(16);
        assertEquals(0, Phone.i(hero, "gold"));

        Phone.set(hero, "gold", new Integer(100));
        assertEquals("买入成功", trade(3));
        assertEquals(70, Phone.i(hero, "gold"));
        assertEquals(3, counts()[0]);
        Phone.press(Phone.FIRE);

        Phone.press(Phone.RIGHT); // sell tab: 木剑, 回复草
        Phone.press(Phone.DOWN);
        assertEquals("不能卖出", trade(4));
        Phone.press(Phone.FIRE);
        assertEquals("卖出成功", trade(2));
        assertEquals(80, Phone.i(hero, "gold"));
        assertEquals(1, counts()[0]);
        Phone.press(Phone.FIRE);
        leaveShop();
    }

    @Test
    public void aFullBagOffersSpaceAndYesGives1000Silver() {
        Object[] bag = (Object[]) Phone.get(world, "items");
        Object cloth = ((Object[]) Phone.get(Phone.cls("EventTable"), "items"))[26];
        for (int i = 1; i < bag.length; i++) {
            bag[i] = cloth;
        }
        Phone.set(hero, "gold", new Integer(500));
        openShop();
        Phone.press(Phone.DOWN); // 回复药, not held
        trade(1);
        Phone.waitMode(26);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(16);
        assertEquals(500, Phone.i(hero, "gold"));
        trade(1);
        Phone.waitMode(26);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(16);
        assertEquals(1500, Phone.i(hero, "gold"));
        assertEquals(0, counts()[1]);
        assertEquals("继续", Phone.get(c, "actionLabel"));
        Phone.press(Phone.FIRE);
        for (int i = 1; i < bag.length; i++) {
            bag[i] = null;
        }
        leaveShop();
    }

    /** Walks into a spirit of the spring (map 6), talks (5), pages on and answers 确定. */
    static void talkToSpirit(int key) {
        Phone.step(key);
        Phone.press(Phone.NUM5);
        Phone.waitMode(29);
        Phone.press(Phone.FIRE); // 要让我加入你的队伍吗？
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
    }

    /** Walks keys n times over and waits for the door or warp at the end to load the map. */
    static void walkTo(int map, int n, int[] keys) {
        for (int i = 0; i < n * keys.length; i++) {
            Phone.step(keys[i % keys.length]);
        }
        for (int i = 0; i < 100 && Phone.i(c, "currentMap") != map; i++) {
            Phone.sleep(50);
        }
        assertEquals(map, Phone.i(c, "currentMap"));
        Phone.waitMode(4);
    }

    @Test
    public void spiritsJoinAFullPartyDropsTheChosenOneAndFollowersFollow() {
        int[] east = {Phone.UP, Phone.RIGHT};
        walkTo(5, 6, east); // the warp cells (10,20) of map 4
        walkTo(6, 4, east); // the spring's door (9,20) of map 5
        Phone.step(Phone.UP);
        Phone.step(Phone.LEFT);
        Phone.step(Phone.UP); // (5,17): 水精灵 to the LEFT, 火精灵 UP, 风精灵 RIGHT
        talkToSpirit(Phone.LEFT);
        Phone.waitMode(4);
        talkToSpirit(Phone.UP);
        Phone.waitMode(4);
        assertEquals(41, party()[1]);
        assertEquals(42, party()[2]);
        talkToSpirit(Phone.RIGHT);
        assertEquals(1, Phone.i(c, "subState")); // 选择离开队伍的精灵
        Phone.press(Phone.FIRE); // the first, 41
        Phone.waitMode(4);
        assertEquals(43, party()[1]);
        assertEquals(42, party()[2]);
        byte[] flags = (byte[]) Phone.get(world, "partyFlags");
        assertEquals(1, flags[0]);
        assertEquals(-1, flags[2]);

        Object[] followers = (Object[]) Phone.get(world, "heroSprites");
        int x0 = Phone.i(heroSprite(), "x"), y0 = Phone.i(heroSprite(), "y");
        assertEquals(x0, Phone.i(followers[2], "x"));
        Phone.step(Phone.DOWN);
        int x1 = Phone.i(heroSprite(), "x"), y1 = Phone.i(heroSprite(), "y");
        Phone.step(Phone.DOWN);
        assertEquals(x1, Phone.i(followers[1], "x"));
        assertEquals(y1, Phone.i(followers[1], "y"));
        assertEquals(x0, Phone.i(followers[2], "x"));
        assertEquals(y0, Phone.i(followers[2], "y"));
        walkTo(5, 1, new int[] {Phone.DOWN, Phone.DOWN, Phone.LEFT}); // the door (3,20) back
        Phone.call(c, "applyMapEvent", new Object[] {new Integer(4), new Integer(4), new Integer(20)});
        Phone.waitMode(4); // the start block, for the shop tests
    }
}
