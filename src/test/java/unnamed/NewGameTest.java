/*
 * Checks that Phone.newGame ends on map 4 with a hero sprite and a player whose getName gives the
 * expected name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameRunsTheOpeningAndLeavesTheHeroOnMap4() {
        Object c = Phone.newGame();
        assertEquals(4, Phone.i(c, "currentMap"));
        Object world = Phone.get(c, "gameData");
        assertNotNull(Phone.get(world, "heroSprite"));
        assertEquals("\u963f\u96f7\u514b", Phone.call(Phone.get(world, "player"), "getName", new Object[0]));
    }
}
