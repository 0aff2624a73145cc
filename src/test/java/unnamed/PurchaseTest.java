/*
 * The tests run in name order as one session, and each starts in the mode the test before it left.
 * p1 starts the phone and opens the purchase screen from the title menu. p2 starts a new game from
 * the title cursor that p1 left, and the later tests play on from there. Each test reaches mode 12
 * through the game's own keys and answers it with answer(), then checks money, labels and flags.
 * Only p3 swaps in Paid, to see the paid outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every job that asks the player to pay opens the purchase screen (mode 12); confirming or
 * cancelling comes back unpaid to the caller, which gives its own unpaid answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /** A purchase screen that pays: only a test may have one. Loaded by the game's class loader. */
    static class Paid extends CommandMenu {
        Paid(GameCanvas canvas) {
            super(null, canvas);
        }

        /**
         * Ignores the price array and reports success, so the store takes its paid branch in p3.
         */
        boolean pay(short[] p) {
            return true;
        }
    }

    /**
     * Set by Phone.start, so it stays null until p1 has run.
     */
    static Object c() {
        return Phone.canvas;
    }

    static int money() {
        return Phone.i(Phone.get(Phone.get(c(), "gameData"), "player"), "gold");
    }

    /**
     * Field.set unboxes the Integer into the int field gold.
     */
    static void setMoney(int m) {
        Phone.set(Phone.get(Phone.get(c(), "gameData"), "player"), "gold", new Integer(m));
    }

    /** Presses the key on the purchase screen that the caller opened, and waits for the way back. */
    static void answer(int key, int back) {
        Phone.waitMode(12);
        Phone.press(key);
        Phone.waitMode(back);
        // The purchase screen must leave hasTimer false when it hands control back to its caller.
        assertEquals(false, Phone.get(c(), "hasTimer"));
    }

    /** The store's message (subState 2), once the outcome has been read. */
    static Object label() {
        // Polls for at most 40 × 25 ms = 1 s, then reads actionLabel whether or not subState
        // reached 2; the caller's assert catches a timeout.
        for (int i = 0; i < 40 && Phone.i(c(), "subState") != 2; i++) {
            Phone.sleep(25);
        }
        return Phone.get(c(), "actionLabel");
    }

    @Test
    public void p1_titleEntry8OffersTheScoreAndComesBackToItsList() {
        // Calls start only, not newGame, so the test stays at the music question and can reach the
        // title menu entries.
        Phone.start();
        Phone.pressUntil(Phone.RIGHT_SOFT, 2);
        Phone.pressUntil(Phone.FIRE, 11);
        // From the first entry, LEFT wraps the title cursor to entry 8, as TitleTest t2 asserts.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitMode(35);
        assertEquals(3, Phone.i(c(), "bagCapacity"));
        Phone.press(Phone.FIRE);
        answer(Phone.LEFT_SOFT, 35);
        // The second offer uses the entry above and NUM5 instead of FIRE; its open screen carries
        // 3 at index 1 of params.
        Phone.press(Phone.UP);
        Phone.press(Phone.NUM5);
        Phone.waitMode(12);
        assertEquals(3, ((short[]) Phone.get(Phone.get(c(), "command"), "params"))[1]);
        answer(Phone.RIGHT_SOFT, 35);
        // Leaves the title menu open in mode 11, with the cursor still on entry 8, for p2.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(11);
    }

    @Test
    public void p2_premiumStoreUnpaidSaysNotBought() {
        // RIGHT wraps the cursor from entry 8 back to the first entry, the new game.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20 && Phone.mode() != 4; i++) {
            Phone.press(Phone.NUM5);
            Phone.sleep(300);
        }
        Phone.waitMode(4);
        int before = money();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMode(18);
        // DOWN raises bagCapacity and UP lowers it. With no bound, the loop ends only when the
        // value reaches 3.
        while (Phone.i(c(), "bagCapacity") != 3) {
            Phone.press(Phone.i(c(), "bagCapacity") < 3 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMode(21);
        Phone.press(Phone.FIRE);
        answer(Phone.LEFT_SOFT, 21);
        assertEquals("\u6ca1\u6709\u8d2d\u4e70", label());
        assertEquals(before, money());
        // Dismisses the message, then DOWN moves to the next goods so that the cancel key is tried
        // on a second offer.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        answer(Phone.RIGHT_SOFT, 21);
        assertEquals("\u6ca1\u6709\u8d2d\u4e70", label());
        assertEquals(false, Phone.get(c(), "hasItemA"));
        // Dismisses the message and leaves the store open in mode 21, where p3 goes on.
        Phone.press(Phone.FIRE);
    }

    @Test
    public void p3_premiumStorePaidGivesTheGoods() throws Exception {
        // Kept so the finally block can put the game's own screen back.
        Object menu = Phone.get(c(), "command");
        ClassLoader loader = c().getClass().getClassLoader();
        // Adds the test classes' location to the MIDlet loader. Paid must then extend that
        // loader's CommandMenu, or it could not be stored in the game's command field.
        Phone.call(loader, "addURL", new Object[] {PurchaseTest.class.getProtectionDomain().getCodeSource().getLocation()});
        // Paid declares one constructor, so index 0 is the one that takes the canvas.
        Constructor k = loader.loadClass(Paid.class.getName()).getDeclaredConstructors()[0];
        k.setAccessible(true);
        Phone.set(c(), "command", k.newInstance(new Object[] {c()}));
        try {
            int before = money();
            // Moves back to the first goods, since p2 left the cursor one entry down.
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.waitMode(12);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitMode(21);
            assertEquals("\u4e70\u5165\u6210\u529f", label());
            assertEquals(before + 10000, money());
            Phone.press(Phone.FIRE);
        } finally {
            // Restores the game's screen even when an assert fails, so the later tests see the
            // unpaid path.
            Phone.set(c(), "command", menu);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(18);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
    }

    @Test
    public void p4_shopMoneyOfferUnpaidLeavesTheMoney() {
        // Starts from the map position where p3 left the hero.
        Phone.walk(new int[] {Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.LEFT}); // to the shop keeper
        for (int i = 0; i < 10 && Phone.mode() != 16; i++) {
            Phone.press(Phone.NUM5);
            Phone.sleep(200);
        }
        Phone.waitMode(16);
        // With no money, the purchase below goes to the not-enough answer, which ShopTest also
        // expects.
        setMoney(0);
        // FIRE, FIRE, LEFT, FIRE picks the first goods, takes one, and answers yes, as
        // ShopTest.trade does for a quantity of 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("\u91d1\u94b1\u4e0d\u591f", Phone.get(c(), "actionLabel"));
        // The next FIRE opens the money offer in mode 12.
        Phone.press(Phone.FIRE);
        answer(Phone.LEFT_SOFT, 16);
        assertEquals(0, money());
        assertEquals(0, Phone.i(c(), "subState"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
    }

    @Test
    public void p5_storyUnlockUnpaidTakesTheNoBranch() {
        // The guard's stone taken: entering the spring starts event5, whose action 22 (applyAbility
        // 1) offers the spirits' ability and action 29 branches on the answer.
        byte[] flags = (byte[]) Phone.get(c(), "flags");
        flags[12] = 1;
        int before = money();
        // The first argument is the map, as in StoryTest, where applyMapEvent with 5 leaves
        // currentMap at 5.
        Phone.call(c(), "applyMapEvent", new Object[] {new Integer(6), new Integer(5), new Integer(20)});
        Phone.waitMode(9);
        for (int i = 0; i < 10 && Phone.mode() == 9; i++) {
            Phone.press(Phone.NUM5);
        }
        answer(Phone.LEFT_SOFT, 9);
        // Reads the running script's second text, which the no answer shows.
        Object script = ((Vector) Phone.get(c(), "dialogs")).elementAt(Phone.i(c(), "dialogIndex"));
        String no = ((String[]) Phone.get(script, "texts"))[1];
        for (int i = 0; i < 40 && !no.equals(Phone.get(c(), "message")); i++) {
            Phone.sleep(25);
        }
        assertEquals(no, Phone.get(c(), "message"));
        for (int i = 0; i < 10 && Phone.mode() != 4; i++) {
            Phone.press(Phone.NUM5);
        }
        Phone.waitMode(4);
        // StoryTest s2 sets the same flag itself before the stranger's event.
        assertEquals(1, flags[13]);
        assertEquals(before, money());
        assertEquals(0, ((byte[]) Phone.get(c(), "abilityLevels"))[0]);
    }

    @Test
    public void p6_reviveOfferUnpaidEndsTheGame() {
        Phone.battle();
        Phone.lose();
        // Declining returns to the battle in mode 1 with subState 11; NUM5 then pages on to mode
        // 2.
        answer(Phone.RIGHT_SOFT, 1);
        assertEquals(11, Phone.i(c(), "subState"));
        for (int i = 0; i < 20 && Phone.mode() == 1; i++) {
            Phone.press(Phone.NUM5);
        }
        Phone.waitMode(2);
    }
}
