/*
 * Drives a running game through simulated key presses and direct field reads and writes. It checks
 * item use and equipping on the status screen, the coupon gate on the game menu's save and the
 * hint text, and a save point round trip through the continue screen. newGame runs once for the
 * class, so every test shares c, world and hero. Tests that load or start a game fetch world and
 * hero again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero, bag and party: new game, status screen, game menu and hint, save and load. */
public class WorldTest {

    /**
     * Shared by all tests; any test that loads a slot or starts over must reassign world and hero,
     * or later reads hit the replaced objects.
     */
    static Object c, world, hero;

    @BeforeClass
    public static void newGame() {
        c = Phone.newGame();
        world = Phone.get(c, "gameData");
        hero = Phone.get(world, "player");
    }

    static Object[] bag() {
        return (Object[]) Phone.get(world, "items");
    }

    static int[] counts() {
        return (int[]) Phone.get(world, "itemCounts");
    }

    static Object item(int id) {
        // Ids are 1-based: item(7) reads index 6 of EventTable's items array and returns that
        // entry's copy().
        return Phone.call(((Object[]) Phone.get(Phone.cls("EventTable"), "items"))[id - 1], "copy", new Object[0]);
    }

    static int block(String axis) {
        Object h = Phone.get(world, "heroSprite");
        // Turns the hero sprite's pixel x and y into a block index through the canvas's pixelToCol
        // or pixelToRow; axis must be "Col" or "Row".
        return ((Number) Phone.call(c, "pixelTo" + axis, new Object[] {Phone.get(h, "x"), Phone.get(h, "y")})).intValue();
    }

    /** Opens the game menu with the cursor on the entry. */
    static void gameMenu(int entry) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(18);
        // The game menu cursor is read from bagCapacity; each press moves one step toward entry,
        // so an entry the menu can't reach would loop forever.
        while (Phone.i(c, "bagCapacity") != entry) {
            Phone.press(Phone.i(c, "bagCapacity") < entry ? Phone.DOWN : Phone.UP);
        }
    }

    /** Game menu "back to title" (entry 4), splash, title menu entry 1: the save-slot list. */
    static void toContinue() {
        gameMenu(4);
        Phone.press(Phone.FIRE);
        Phone.waitMode(2);
        Phone.press(Phone.FIRE);
        Phone.waitMode(11);
        // The title menu's loadStep is cycled with RIGHT until it reaches 1; FIRE there opens the
        // slot list in mode 10.
        while (Phone.i(c, "loadStep") != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMode(10);
    }

    @Test
    public void statusScreenUsesAPotionAndEquipsASword() {
        Object[] bag = bag();
        bag[1] = item(1); // 回复草, hp +3
        // Counts are indexed by item id minus one, so the herb (id 1) is at 0 and the sword (id 7)
        // at 6.
        counts()[0] = 2;
        bag[2] = item(7); // 铁剑, attack +6
        counts()[6] = 1;
        Phone.set(hero, "hp", new Integer(20));
        Phone.set(c, "bagCursor", new Integer(1));
        Phone.press(Phone.POUND);
        Phone.waitMode(7);
        assertEquals(3, Phone.i(c, "menuTab"));
        Phone.press(Phone.FIRE);
        // 20 hp plus the herb's 3 gives 23, and the stack of 2 drops to 1.
        assertEquals(23, Phone.i(hero, "hp"));
        assertEquals(1, counts()[0]);
        // 28 is a new game's maxHp, so the herb is refused: subState becomes 1 and the count stays
        // 1.
        Phone.set(hero, "hp", new Integer(28));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.i(c, "subState")); // 现在还不能使用
        assertEquals(1, counts()[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Equipping the sword in slot 2 also clears the equipped flag on the item in slot 0.
        assertEquals(1, Phone.i(bag[2], "equipped"));
        assertEquals(0, Phone.i(bag[0], "equipped"));
        Phone.press(Phone.POUND);
        Phone.waitMode(4);
    }

    @Test
    public void gameMenuSavesOnlyWithTheCouponAndTheHintNamesTheNextGoal() {
        gameMenu(2);
        Phone.press(Phone.FIRE);
        // Without the coupon, FIRE on the save entry leaves the menu in mode 18.
        assertEquals(18, Phone.mode());
        Phone.set(c, "hasItemA", Boolean.TRUE); // the paid save-anywhere coupon
        Phone.press(Phone.FIRE);
        Phone.waitMode(20);
        // Cleared at once so no other test inherits the coupon.
        Phone.set(c, "hasItemA", Boolean.FALSE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
        Phone.press(Phone.STAR);
        Phone.waitMode(13);
        assertEquals("东郊野外有守卫拦路，", ((java.util.Vector) Phone.get(c, "itemList")).elementAt(0));
        Phone.press(Phone.FIRE);
        Phone.waitMode(4);
    }

    @Test
    public void theSavePointSavesASlotThatContinueLoadsBack() {
        Phone.walk(new int[] {Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT}); // to the save point
        Phone.set(hero, "gold", new Integer(123456));
        Phone.set(hero, "experience", new Integer(78));
        Phone.set(hero, "hp", new Integer(17));
        bag()[1] = item(2);
        counts()[1] = 5;
        Phone.call(world, "setPartyMember", new Object[] {new Integer(1), new Integer(43), c});
        // Position and slot 0's equipped flag are taken before saving and compared after loading.
        int col = block("Col"), row = block("Row"), equipped = Phone.i(bag()[0], "equipped");
        Phone.press(Phone.FIRE);
        Phone.waitMode(20);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.i(c, "subState")); // 是否覆盖记录1？
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.i(c, "subState"));
        // helpPages[0][100] goes from 0 to 4 once the overwrite is confirmed, which shows slot 1
        // was written.
        assertEquals(0, ((byte[][]) Phone.get(c, "helpPages"))[0][100]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(4, ((byte[][]) Phone.get(c, "helpPages"))[0][100]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);

        toContinue();
        Phone.press(Phone.FIRE);
        Phone.waitMode(4);
        // Loading replaces gameData, so the shared references are fetched again before any reads.
        world = Phone.get(c, "gameData");
        hero = Phone.get(world, "player");
        assertEquals(4, Phone.i(c, "currentMap"));
        assertEquals(col, block("Col"));
        assertEquals(row, block("Row"));
        assertEquals(123456, Phone.i(hero, "gold"));
        assertEquals(78, Phone.i(hero, "experience"));
        assertEquals(17, Phone.i(hero, "hp"));
        assertEquals(3, Phone.i(hero, "level"));
        assertEquals(2, Phone.call(bag()[1], "getId", new Object[0]));
        assertEquals(5, counts()[1]);
        assertEquals(equipped, Phone.i(bag()[0], "equipped"));
        assertEquals(43, ((byte[]) Phone.get(world, "partyIds"))[1]);
    }

    @Test
    public void continueOnAnEmptySlotStartsANewGameOnMap4() {
        toContinue();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Presses NUM5 at most 20 times until the map mode 4 is reached and flags[10] is 1,
        // bounding the wait through the new game's opening.
        for (int i = 0; i < 20 && (Phone.mode() != 4 || ((byte[]) Phone.get(c, "flags"))[10] != 1); i++) {
            Phone.press(Phone.NUM5);
        }
        world = Phone.get(c, "gameData");
        hero = Phone.get(world, "player");
        assertEquals(4, Phone.i(c, "currentMap"));
        assertEquals(4, block("Col"));
        assertEquals(20, block("Row"));
        assertEquals(126, ((byte[]) Phone.get(world, "partyIds"))[0]);
        assertEquals(28, Phone.i(hero, "maxHp"));
        assertEquals(14, Phone.i(hero, "attack"));
        assertEquals(19, Phone.i(hero, "agility"));
        assertEquals(0, Phone.i(hero, "gold"));
        // A new game starts with item id 6 in slot 0 and nothing in slot 1.
        assertEquals(6, Phone.call(bag()[0], "getId", new Object[0]));
        assertNull(bag()[1]);
    }
}
