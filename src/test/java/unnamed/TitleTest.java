/*
 * Drives one shared canvas through start-up, the title menu, music, pause and exit in name order,
 * and each test starts in the mode the test before it left. Music is checked through the state of
 * the current track's player, and menu moves through the cursor field loadStep. From t6 on, the
 * tests leave the menu for a new game, then a battle, then the exit entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Start-up, the title menu and its entries, music, pause and exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /**
     * These equal the STARTED and PREFETCHED states of the MMAPI Player, to be compared with
     * getState.
     */
    static final int STARTED = 400, PREFETCHED = 300;

    static Object c() {
        return Phone.canvas;
    }

    /** State of the player of the track that the scene asked for, or -1 when it is closed. */
    static int track() {
        // Returns -1 both when currentTrack is negative and when that slot holds no player.
        // getState is called by reflection because the player lives in the MIDlet loader.
        Object[] players = (Object[]) Phone.get(c(), "players");
        int n = Phone.i(c(), "currentTrack");
        Object p = n < 0 ? null : players[n];
        return p == null ? -1 : ((Number) Phone.call(p, "getState", new Object[0])).intValue();
    }

    /**
     * Waits at most 40 × 50 ms = 2 s before the assert.
     */
    static void waitTrack(int state) {
        for (int i = 0; i < 40 && track() != state; i++) {
            Phone.sleep(50);
        }
        assertEquals(state, track());
    }

    /** Moves the title cursor (mode 11) to an entry with the right key. */
    static void entry(int n) {
        // Each RIGHT moves loadStep up by one and wraps after 8. The loop has no bound, so n must
        // be an entry that exists.
        while (Phone.i(c(), "loadStep") != n) {
            Phone.press(Phone.RIGHT);
        }
    }

    @Test
    public void t1_startUpLoadsThenTheLeftSoftKeyTurnsTheMusicOn() {
        Phone.start();
        assertEquals("\u8bfb\u53d6\u4e2d", Phone.get(c(), "loadTarget"));
        // In this test and in t4, musicEnabled false goes with a track in the STARTED state.
        Phone.pressUntil(Phone.LEFT_SOFT, 2);
        assertEquals(false, Phone.get(c(), "musicEnabled"));
        assertEquals(2, Phone.i(c(), "volumeLevel"));
        waitTrack(STARTED);
    }

    @Test
    public void t2_splashAndTitleMenuWrapAround() {
        Phone.press(Phone.FIRE);
        Phone.waitMode(11);
        // From entry 0, LEFT wraps to 8, and DOWN then wraps forward to 0.
        Phone.press(Phone.LEFT);
        assertEquals(8, Phone.i(c(), "loadStep"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i(c(), "loadStep"));
        // RIGHT_SOFT goes back to the splash (mode 2), and NUM5 returns to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(2);
        Phone.press(Phone.NUM5);
        Phone.waitMode(11);
    }

    @Test
    public void t3_helpPagesTurnBothWaysAndAboutReturns() {
        entry(2);
        Phone.press(Phone.FIRE);
        Phone.waitMode(30);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i(c(), "cursorY2"));
        // Two LEFT presses from page 1 pass page 0 and wrap to the last of GameConfig's helpPages.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(((Object[]) Phone.get(Phone.cls("GameConfig"), "helpPages")).length - 1, Phone.i(c(), "cursorY2"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(11);
        entry(3);
        Phone.press(Phone.FIRE);
        Phone.waitMode(28);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(11);
    }

    @Test
    public void t4_soundOptionsSwitchTheMusicAndSetTheVolume() {
        entry(4);
        Phone.press(Phone.FIRE);
        Phone.waitMode(23);
        // RIGHT sets musicEnabled true and leaves the player PREFETCHED, which is loaded but not
        // playing.
        Phone.press(Phone.RIGHT);
        assertEquals(true, Phone.get(c(), "musicEnabled"));
        waitTrack(PREFETCHED);
        Phone.press(Phone.LEFT);
        assertEquals(false, Phone.get(c(), "musicEnabled"));
        waitTrack(STARTED);
        // DOWN moves to the volume row. Three LEFT presses from 2 show that the volume stops at 0,
        // and six RIGHT presses from 0 show that it stops at 5.
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, Phone.i(c(), "volumeLevel"));
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(5, Phone.i(c(), "volumeLevel"));
        assertNotNull(((Object[]) Phone.get(c(), "volumeControls"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(11);
    }

    @Test
    public void t5_moreGamesAndGuideAskThePhoneForTheChannelsPages() {
        final Vector urls = new Vector();
        // The URLs that the game gives the phone are collected here as message texts.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.addElement(text);
            }
        });
        entry(5);
        Phone.press(Phone.FIRE);
        entry(6);
        Phone.press(Phone.FIRE);
        // Waits at most 2 s for both entries' messages.
        for (int i = 0; i < 40 && urls.size() < 2; i++) {
            Phone.sleep(50);
        }
        String channel = MIDletBridge.getCurrentMIDlet().getAppProperty("SINA_CHANNEL_1ST");
        // A result above 0 means the path appears after a prefix such as the host, and carries the
        // channel from the JAD property.
        assertTrue(urls.toString(), urls.toString().indexOf("more.php?id=APP_ID&from=" + channel) > 0);
        assertTrue(urls.toString(), urls.toString().indexOf("guide.php?id=APP_ID&from=" + channel) > 0);
        Phone.sleep(300);
        // After opening both pages, the game is still on the title menu.
        assertEquals(11, Phone.mode());
    }

    @Test
    public void t6_continueListsEmptySlotsAndAnEmptySlotStartsANewGame() {
        entry(1);
        Phone.press(Phone.FIRE);
        Phone.waitMode(10);
        // The slot list is read from the canvas field helpPages as one byte row per save slot. A 0
        // in the colItemId column marks every slot as empty, since the record stores are kept in
        // memory.
        byte[][] slots = (byte[][]) Phone.get(c(), "helpPages");
        int col = Phone.i(Phone.cls("GameConfig"), "colItemId");
        for (int i = 0; i < slots.length; i++) {
            assertEquals(0, slots[i][col]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(11);
        // The cursor is still on entry 1, so FIRE opens the list again, and FIRE on the first
        // empty slot starts a new game.
        Phone.press(Phone.FIRE);
        Phone.waitMode(10);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20 && Phone.mode() != 4; i++) {
            Phone.press(Phone.NUM5);
            Phone.sleep(300);
        }
        Phone.waitMode(4);
        assertEquals(4, Phone.i(c(), "currentMap"));
    }

    @Test
    public void t7_rightSoftKeyAndHideNotifyPauseTheMapAndResumeIt() {
        // The pause screen is mode 25 and closes the track; a second RIGHT_SOFT returns to the map
        // with the track STARTED.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(25);
        waitTrack(-1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
        waitTrack(STARTED);
        // A second hide while paused must keep the mode to come back to.
        Phone.call(c(), "hideNotify", new Object[0]);
        // savedMode stays 4 after the second hide, so resuming goes back to the map and not to the
        // pause screen.
        Phone.call(c(), "hideNotify", new Object[0]);
        Phone.waitMode(25);
        assertEquals(4, Phone.i(c(), "savedMode"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(4);
    }

    @Test
    public void t8_rightSoftKeyPausesTheBattle() {
        Phone.battle();
        for (int i = 0; i < 50 && Phone.mode() == 1; i++) {
            int sub = Phone.i(c(), "subState");
            // RIGHT_SOFT is pressed only in subStates 0 to 3; in any other subState the loop just
            // waits, at most 50 rounds.
            if (sub == 0 || sub == 1 || sub == 2 || sub == 3) {
                Phone.press(Phone.RIGHT_SOFT);
            } else {
                Phone.sleep(50);
            }
        }
        Phone.waitMode(25);
        assertEquals(1, Phone.i(c(), "savedMode"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(1);
    }

    @Test
    public void t9_exitEndsTheMidlet() {
        // Back to the title the short way: the hero falls and the revive is not bought.
        Phone.lose();
        // After Phone.lose leaves the revive offer open, RIGHT_SOFT declines it and NUM5 pages on
        // to mode 2, as in PurchaseTest p6.
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 20 && Phone.mode() != 2; i++) {
            Phone.press(Phone.NUM5);
        }
        Phone.waitMode(2);
        Phone.press(Phone.FIRE);
        Phone.waitMode(11);
        entry(7);
        Phone.press(Phone.FIRE);
        // The exit entry ends the game loop within 2 s, leaves paused true, and closes the track.
        for (int i = 0; i < 40 && Phone.get(c(), "gameThread") != null; i++) {
            Phone.sleep(50);
        }
        assertNull(Phone.get(c(), "gameThread"));
        assertTrue(((Boolean) Phone.get(c(), "paused")).booleanValue());
        assertEquals(-1, track());
    }
}
