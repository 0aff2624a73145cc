package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static DataInputStream dataStream = null;
    // game action codes, compared against the pressed key
    public static int ACTION_SELECT = 6;
    public static int ACTION_BACK = 7;
    public static int ACTION_FIRE = 5;
    public static int ACTION_UP = 1;
    public static int ACTION_DOWN = 2;
    public static int ACTION_LEFT = 3;
    public static int ACTION_RIGHT = 4;
    private int frameCounter;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public byte mode;
    private byte subState;     // sub-state within current mode
    public boolean soundOn = false;
    public static Graphics graphics;
    private int actionIndex2;
    Dialog dialog;
    String guideUrl = new StringBuffer().append("http://portal.example/sms/guide.php?id=103139&from=")
            .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
    String moreGamesUrl = new StringBuffer().append("http://portal.example/sms/more.php?id=103139&from=")
            .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
    private Sprite[] heroSprites;
    private Sprite[] enemySprites;
    private BattleUnit[] heroUnits;
    private BattleUnit[] enemyUnits;
    private Sprite[] effectSprites;
    private Sprite menuIcon;
    private String menuTitle;
    private int expGained;
    private int goldGained;
    private int battleStep;
    private int defeatState;
    private int hitFlashTimer;
    private Image battleBackground;
    private Image hpBar;
    private int popupPhase = 0;
    private boolean battleStarted;
    private Sprite currentFrame;
    private int transitionTick;
    private int itemCursor;
    private int effectIndex;
    boolean battleReady;
    public int gameStage;
    public int tileSize = 8;
    private int stepX = 2;
    private int stepY = 1;
    private int centerX;
    private int centerY;
    int[] heroIds;
    int[] enemyIds;
    Backpack inv;
    int startLevel;
    Image[] battleImages;
    int animationTimer;
    byte[] eventFlags;
    int textIndex;
    int textLength;
    Vector messageQueue;
    int messageTimer;
    String messageText;
    boolean messageVisible;
    int scriptIndex;
    int scriptStep;
    int scriptTimer;
    boolean scriptRunning;
    int npcIndex;
    int npcDirection;
    boolean talking;
    int talkTimer;
    boolean choiceVisible;
    Vector eventQueue;
    int choiceCursor;
    int choiceCount;
    boolean eventsActive;
    boolean shopOpen;
    boolean eventBattle;
    int eventFlagIndex;
    int eventWinCondition;
    boolean scriptedBattle;
    boolean bossDefeated;
    int shopCursor;
    int[] usableItemIds;
    int shopScroll;
    int bagCursor;
    int menuTab;
    private int chaseTicks;
    private boolean doubleExp;
    private boolean doubleGold;
    private int escapeResult;
    private String resultMessage;
    private boolean escapeDisabled;
    private Image missImage;
    private boolean itemUnusable;
    private Sprite[] mapMonsters;
    private boolean showAllSlots;
    int currentMap;
    int cycleLevel;
    int returnMapId;
    int wanderStepX;
    int wanderStepY;
    int cameraX;
    int cameraY;

    private void advanceBattleTurn() {
        popupPhase++;
        // Restarting a finished animation makes it loop.
        if (currentFrame != null && currentFrame.finished) {
            currentFrame.setAnimation(currentFrame.frame);
        }
        // The first call switches the player to the action animation. Once it finishes, the player
        // returns to idle and the turn goes back to subState 0.
        if (heroSprites[GameConfig.PLAYER_SLOT].frame != GameConfig.ANIM_ACTION) {
            heroSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_ACTION);
            return;
        }
        if (heroSprites[GameConfig.PLAYER_SLOT].finished) {
            heroSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_IDLE);
            popupPhase = 0;
            currentFrame = null;
            subState = 0;
        }
    }

    /**
     * Does nothing when no usable items are listed. Only the first recognised effect type of the
     * item is applied, and each branch returns. itemUnusable marks a refusal: full HP, or escape
     * disabled.
     */
    private void applySelectedItem() {
        if (usableItemIds.length > 0) {
            InventoryItem item = EventTable.items[usableItemIds[itemCursor] - 1];
            effectIndex = 0;
            for (byte t = 0; t < item.getEffectTypes().length; t++) {
                if (item.getEffectTypes()[t] == 17) {
                    if (heroUnits[0].getHp() < heroUnits[0].getMaxHp()) {
                        effectIndex += item.getEffectValues()[t];
                        consumeSelectedItem();
                        // effectIndex holds the healed amount, and the result is capped at max HP.
                        // The status reset runs only when healing happens.
                        heroUnits[GameConfig.PLAYER_SLOT].setHp(Math.min(heroUnits[GameConfig.PLAYER_SLOT].getHp() + effectIndex, heroUnits[GameConfig.PLAYER_SLOT].getMaxHp()));
                        heroUnits[GameConfig.PLAYER_SLOT].setStatus(0);
                        popupPhase = 0;
                        subState = 8;
                        loadBattleScene();
                        return;
                    }
                    itemUnusable = true;
                    return;
                }
                if (item.getEffectTypes()[t] == 43) { // escape from battle
                    if (!escapeDisabled) {
                        consumeSelectedItem();
                        escapeResult = 1;
                        resultMessage = "\u9003\u8dd1\u6210\u529f";
                        subState = 20;
                        return;
                    }
                    itemUnusable = true;
                    return;
                }
                if (item.getEffectTypes()[t] == 14) { // clears abnormal states
                    consumeSelectedItem();
                    for (int n = 0; n < heroUnits.length; n++) {
                        if (heroUnits[n] != null) {
                            heroUnits[n].stats[3] = 0;
                            heroUnits[n].stats[4] = 0;
                            heroUnits[n].stats[5] = 0;
                            heroUnits[n].stats[11] = 0;
                            heroUnits[n].stats[12] = 0;
                        }
                    }
                    popupPhase = 0;
                    subState = 8;
                    loadBattleScene();
                    return;
                }
                if (item.getEffectTypes()[t] >= 15 && item.getEffectTypes()[t] <= 19) {
                    consumeSelectedItem();
                    for (int n = 0; n < heroUnits.length; n++) {
                        if (heroUnits[n] != null) {
                            // Maps effect types 15 to 19 onto stats 25 to 29 (type 15 gives 15 -
                            // 15 + 26 - 1 = 25, type 19 gives 29), setting that flag on every hero
                            // present.
                            heroUnits[n].stats[item.getEffectTypes()[t] - 15 + 26 - 1] = 1;
                        }
                    }
                    popupPhase = 0;
                    subState = 8;
                    loadBattleScene();
                    return;
                }
            }
        }
    }

    /**
     * Counts are kept per item id (index id - 1) and shared by all slots with that id. Only the
     * first matching slot is touched. It is cleared when the count reaches 0 and is not compacted,
     * unlike in applyMenuSelection.
     */
    private void consumeSelectedItem() {
        byte i = 0;
        while (i < inv.slots.length) {
            if (inv.slots[i] == null || inv.slots[i].getId() != usableItemIds[itemCursor]) {
                i++;
                continue;
            }
            inv.counts[inv.slots[i].getId() - 1]--;
            if (inv.counts[inv.slots[i].getId() - 1] == 0) {
                inv.slots[i] = null;
                return;
            }
            break;
        }
    }

    private void loadBattleScene() {
        currentFrame = null;

        // 'G' is 71, so image slots 46 to 70 are released before the resource is loaded again.
        for (byte i = 46; i < ('G'); i++) {
            GameManager.images[i] = null;
        }
        GameManager.images[GameConfig.RESOURCE_IDS[7]] = loadImage(GameConfig.RESOURCE_DIR + "/" + GameConfig.RESOURCE_IDS[7]);
        GameManager.loadResource(GameConfig.RESOURCE_DIR + "/" + GameConfig.RESOURCE_IDS[7] + ".dat", GameConfig.RESOURCE_IDS[7]);

        currentFrame = new Sprite(8, GameConfig.RESOURCE_IDS[7]);
        currentFrame.setAnimation(0);

        currentFrame.moveTo(GameConfig.START_POS[0][0], GameConfig.START_POS[0][1]);
    }

    private void handleMenuInput() {
        if (actionIndex2 == '#' || actionIndex2 == ACTION_BACK) {
            mode = 4; // close menu
        } else if (actionIndex2 == '2' || actionIndex2 == ACTION_UP) {
            if (menuTab == 3) {
                if (bagCursor > 0) {
                    bagCursor--;
                } else {
                    // The cursor wraps over all slots when showAllSlots is set, and otherwise over
                    // the first BAG_CAPACITY slots.
                    bagCursor = showAllSlots ? inv.slots.length - 1 : GameConfig.BAG_CAPACITY - 1;
                }
            }
            subState = 0;
        } else if (actionIndex2 == '8' || actionIndex2 == ACTION_DOWN) {
            if (menuTab == 3) {
                if (bagCursor < (showAllSlots ? inv.slots.length - 1 : GameConfig.BAG_CAPACITY - 1)) {
                    bagCursor++;
                } else {
                    bagCursor = 0;
                }
            }
            subState = 0;
        } else if (actionIndex2 == '4' || actionIndex2 == ACTION_LEFT) {
            if (menuTab > 0) {
                menuTab--;
                loadSelectedImage();
            } else {
                // Tabs run from 0 to partyIds.length + 1 and wrap both ways. With two party ids
                // that is 0 to 3, and tab 3 is the one the bag cursor and item use depend on.
                menuTab = inv.partyIds.length + 1;
            }
            subState = 0;
        } else if (actionIndex2 == '6' || actionIndex2 == ACTION_RIGHT) {
            if (menuTab <= inv.partyIds.length) {
                menuTab++;
                if (menuTab < 3) {
                    loadSelectedImage();
                }
            } else {
                menuTab = 0;
                loadSelectedImage();
            }
            subState = 0;
        } else if (actionIndex2 == '5' || actionIndex2 == ACTION_FIRE || actionIndex2 == ACTION_SELECT) {
            if (menuTab == 3) {
                // A true result leaves subState as it is. A false result moves to subState 1.
                if (applyMenuSelection()) {
                    return;
                }
                subState = 1;
            }
        }
    }

    private boolean applyMenuSelection() {
        // Also stays true when the slot is empty or the category or effect type is not handled, so
        // the caller returns without setting subState 1.
        boolean k2 = true; // false when the item cannot be used now
        if (inv.slots[bagCursor] != null) {
            if (inv.slots[bagCursor].category == 0) { // consumable
                switch (inv.slots[bagCursor].getEffectTypes()[0]) {
                    case 17: // restore HP
                        if (inv.hero.getHp() < inv.hero.getMaxHp()) {
                            inv.hero.setHp(Math.min(inv.hero.getHp() + inv.slots[bagCursor].getEffectValues()[0], inv.hero.getMaxHp()));
                            inv.counts[inv.slots[bagCursor].getId() - 1]--;
                            if (inv.counts[inv.slots[bagCursor].getId() - 1] == 0) {
                                inv.slots[bagCursor] = null;
                                // Compacting shifts later items down, so bagCursor then points at
                                // the item that followed the used one.
                                compactInventory();
                            }
                            break;
                        }
                        k2 = false;
                        break;
                    case 18:
                        if (isInStageRange()) {
                            startLoading("\u8bfb\u53d6\u4e2d");
                            inv.counts[inv.slots[bagCursor].getId() - 1]--;
                            if (inv.counts[inv.slots[bagCursor].getId() - 1] == 0) {
                                inv.slots[bagCursor] = null;
                                compactInventory();
                            }
                            // When no range in MAP_RANGES contains currentMap, all three values
                            // stay 0.
                            int[] k3 = lookupMapPosition();
                            teleportTo(k3[0], k3[1], k3[2]);
                            stopLoading();
                            break;
                        }
                        k2 = false;
                        break;
                    case 20:
                        startLoading("\u8bfb\u53d6\u4e2d");
                        inv.counts[inv.slots[bagCursor].getId() - 1]--;
                        if (inv.counts[inv.slots[bagCursor].getId() - 1] == 0) {
                            inv.slots[bagCursor] = null;
                            compactInventory();
                        }
                        teleportTo(1, 8, 21);
                        stopLoading();
                        break;
                    default:
                        break;
                }
            } else if (inv.slots[bagCursor].category == 2) { // weapon
                // Unequips every equipped item of the same kind before equipping the selected one,
                // so at most one item per kind is equipped.
                for (int i = 0; i < inv.slots.length; i++) {
                    if (inv.slots[i] != null && inv.slots[i].getKind() == 2 && inv.slots[i].getState() == 1) {
                        inv.slots[i].setState(0);
                    }
                }
                inv.slots[bagCursor].setState(1);
            } else if (inv.slots[bagCursor].category == 3) { // armour
                for (int i = 0; i < inv.slots.length; i++) {
                    if (inv.slots[i] != null && inv.slots[i].getKind() == 3 && inv.slots[i].getState() == 1) {
                        inv.slots[i].setState(0);
                    }
                }
                inv.slots[bagCursor].setState(1);
            } else if (inv.slots[bagCursor].category == 4) { // accessory
                for (int i = 0; i < inv.slots.length; i++) {
                    if (inv.slots[i] != null && inv.slots[i].getKind() == 4 && inv.slots[i].getState() == 1) {
                        inv.slots[i].setState(0);
                    }
                }
                inv.slots[bagCursor].setState(1);
            }
        }
        return k2;
    }

    /** Compact the inventory array by removing null entries */
    private void compactInventory() {
        Vector k4 = new Vector();
        for (byte i2 = 0; i2 < inv.slots.length; i2++) {
            if (inv.slots[i2] != null) {
                InventoryItem k3;
                (k3 = inv.slots[i2].copy()).setState(inv.slots[i2].getState());
                k4.addElement(k3);
                inv.slots[i2] = null;
            }
        }
        for (byte i2 = 0; i2 < k4.size(); i2++) {
            inv.slots[i2] = (InventoryItem) k4.elementAt(i2);
        }
        k4.removeAllElements();
    }

    private int[] lookupMapPosition() {
        int[] k2 = new int[3];
        for (int i = 0; i < GameConfig.MAP_RANGES.length; i++) {
            if (currentMap >= GameConfig.MAP_RANGES[i][0] && currentMap <= GameConfig.MAP_RANGES[i][1]) {
                k2[0] = GameConfig.MAP_RANGES[i][2];
                k2[1] = GameConfig.MAP_RANGES[i][3];
                k2[2] = GameConfig.MAP_RANGES[i][4];
                break;
            }
        }
        return k2;
    }

    /** Check if the current map is within the stage range */
    private boolean isInStageRange() {
        if (currentMap >= GameConfig.RANGE_START && currentMap <= GameConfig.RANGE_END) {
            return true;
        }
        return false;
    }

    private void teleportTo(int mapId, int tileX, int tileY) {
        loadMap(mapId, true);
        // Centres the camera on the target tile. With screenWidth 240 and a tile at pixel x 500,
        // cameraX becomes 380 and centerX comes back to 500.
        cameraX = tileToPixelX(tileX, tileY) - (screenWidth >> 1);
        cameraY = tileToPixelY(tileX, tileY) - (screenHeight >> 1);
        centerX = cameraX + (screenWidth >> 1);
        centerY = cameraY + (screenHeight >> 1);
        inv.setCamera(centerX, centerY, true, this);
        transitionTick = 0;
        initMapObjects();
        // Entering a map in the cycle range lowers cycleLevel by one.
        if (mapId >= GameConfig.MAP_RANGES[GameConfig.CYCLE_RANGE_INDEX][0] && mapId <= GameConfig.MAP_RANGES[GameConfig.CYCLE_RANGE_INDEX][1]) {
            cycleLevel--;
        }
        if (eventsActive) {
            activateEvents();
            tryConfirmEvent();
        }
        // Maps below RANGE_START keep no roaming monsters, so leftover ones from the previous map
        // are dropped.
        if (currentMap < GameConfig.RANGE_START && mapMonsters != null) {
            for (byte i = 0; i < mapMonsters.length; i++) {
                mapMonsters[i] = null;
            }
        }
    }

    private void checkBattleStart() {
        if (actionIndex2 == '5' || actionIndex2 == ACTION_FIRE || actionIndex2 == ACTION_SELECT) {
            // show the level-up step once before leaving the result screen
            if (battleStep != GameConfig.STEP_LEVEL_UP && expandMapChunks()) {
                battleStep = GameConfig.STEP_LEVEL_UP;
                return;
            }
            subState = 24;
        }
    }

    private boolean expandMapChunks() {
        int k2 = this.expGained;
        if (doubleExp) {
            k2 *= 2;
        }
        boolean k3 = false;
        // Stops at level 128 or once the pending exp no longer reaches the next threshold. Exp
        // itself is not added here; exitBattleScene adds it later, with the same doubling.
        while (inv.hero.getLevel() < 128 && inv.hero.getExp() + k2 >= inv.hero.getNextExp()) {
            loadMapChunk(inv.hero.getLevel() + 1);
            k3 = true;
        }
        return k3;
    }

    private void loadMapChunk(int level) {
        inv.hero.setLevel(level);
        // statsTable row level - 1 holds next exp, max HP, attack and defense in columns 0 to 3.
        // Every level-up also refills HP.
        inv.hero.setMaxHp(EventTable.statsTable[level - 1][1]);
        inv.hero.setAttack(EventTable.statsTable[level - 1][2]);
        inv.hero.setDefense(EventTable.statsTable[level - 1][3]);
        inv.hero.setNextExp(EventTable.statsTable[level - 1][0]);
        inv.hero.setHp(EventTable.statsTable[level - 1][1]);
    }

    /** Check if battle has ended (all enemies dead or player defeated) */
    private void checkBattleEnd() {
        // Outside defeat, the turn ends only after every active effect sprite has finished.
        // Victory requires every enemy slot to be null.
        if (battleStep != GameConfig.STEP_DEFEAT) {
            if (hitFlashTimer > 0) {
                hitFlashTimer--;
            }
            boolean k2 = true;
            for (byte i2 = 0; i2 < effectSprites.length; i2++) {
                if (effectSprites[i2] != null && effectSprites[i2].active && !effectSprites[i2].finished) {
                    k2 = false;
                    break;
                }
            }
            boolean k3 = true;
            if (k2) {
                for (byte i2 = 0; i2 < enemyUnits.length; i2++) {
                    if (enemyUnits[i2] != null) {
                        k3 = false;
                        break;
                    }
                }
                if (k3) {
                    battleStep = GameConfig.STEP_VICTORY;
                    subState = 6;
                    return;
                }
                subState = 0; // next round
                return;
            }
            return;
        }
        // On defeat, the death animation must finish first. A scripted battle then goes to
        // subState 6, as on victory.
        if (heroSprites[GameConfig.PLAYER_SLOT].finished) {
            if (scriptedBattle) {
                scriptedBattle = false;
                subState = 6;
                return;
            }
            subState = 10;
            battleStep = 0;
            return;
        }
    }

    /** Clean up all battle resources and return to map */
    private void exitBattleScene() {
        if (doubleExp) {
            expGained *= 2;
        }
        inv.hero.setExp(inv.hero.getExp() + expGained);

        if (doubleGold) {
            goldGained *= 2;
        }
        // Gold is capped at 999999.
        inv.hero.setGold(Math.min(inv.hero.getGold() + goldGained, 999999));

        // After a level-up, loadMapChunk has already set HP to the new maximum, so the battle HP
        // is not copied back. Otherwise it is clamped to the hero's max HP.
        if (battleStep != GameConfig.STEP_LEVEL_UP) {
            if (heroUnits[GameConfig.PLAYER_SLOT].getHp() > inv.hero.getMaxHp()) {
                inv.hero.setHp(inv.hero.getMaxHp());
            } else {
                inv.hero.setHp(heroUnits[GameConfig.PLAYER_SLOT].getHp());
            }
        }
        // After a battle whose first enemy id is 40, HP is restored to maximum regardless of the
        // result.
        if (enemyIds[0] != -1 && enemyIds[0] == 40) {
            inv.hero.setHp(inv.hero.getMaxHp());
        }

        for (byte i2 = 0; i2 < heroIds.length; i2++) {
            if (heroIds[i2] != -1) {
                GameManager.images[heroIds[i2]] = null;
            }
            heroSprites[i2] = null;
            heroUnits[i2] = null;
        }
        for (byte i2 = 0; i2 < enemyIds.length; i2++) {
            // effectSprites are indexed by enemy slot, so they are cleared with the enemies.
            effectSprites[i2] = null;
            if (enemyIds[i2] != -1) {
                GameManager.images[enemyIds[i2]] = null;
            }
            enemySprites[i2] = null;
            enemyUnits[i2] = null;
        }

        heroSprites = null;
        enemySprites = null;
        heroUnits = null;
        enemyUnits = null;
        effectSprites = null;
        GameManager.images[GameConfig.BATTLE_IMAGE_ID] = null;

        battleBackground = null;
        hpBar = null;
        battleImages[0] = null;
        battleImages[1] = null;
        battleImages[2] = null;
        battleImages = null;

        missImage = null;
        battleReady = false;
        battleStarted = false;
        escapeDisabled = false;
        scriptedBattle = false;
        startLoading("\u56de\u5730\u56fe");
        loadMap(returnMapId, false);
        if (eventBattle) {
            eventBattle = false;
            // the event flag is set on a win or, for condition 1, on a loss
            if (eventWinCondition == 0 && inv.hero.getHp() > 0) {
                eventFlags[eventFlagIndex] = 1;
            } else if (eventWinCondition == 1 && inv.hero.getHp() <= 0) {
                eventFlags[eventFlagIndex] = 1;
            }
            eventQueue.removeAllElements();
            activateEvents();
        }

        menuIcon.setAnimation(GameConfig.ANIM_MENU);
        menuTitle = "\u9053\u5177";
        menuIcon.moveTo((screenWidth >> 1) - 15, screenHeight - 5);
        stopLoading();
        mode = 4;
        tryConfirmEvent();
    }

    /** Process battle results and rewards for each hero and enemy */
    private void handleEnemyDefeats() {
        defeatState = GameConfig.STATE_NORMAL;
        // When the player is dead, enemy defeats are not counted this turn.
        if (heroUnits[GameConfig.PLAYER_SLOT].hp <= 0) {
            heroSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_DEAD);
            battleStep = GameConfig.STEP_DEFEAT;
        } else {
            for (byte i = 0; i < enemySprites.length; i++) {
                if (enemySprites[i] != null && enemyUnits[i] != null && enemyUnits[i].hp <= 0) {
                    // Rewards are three quarters of the enemy's value, rounded down but at least
                    // 1. An expValue of 10 gives 7, and an expValue of 1 gives 1.
                    expGained += Math.max(enemyUnits[i].expValue * 3 / 4, 1);
                    goldGained += Math.max(enemyUnits[i].goldValue * 3 / 4, 1);
                    enemySprites[i] = null;
                    enemyUnits[i] = null;
                    effectSprites[i].active = true;
                    defeatState = GameConfig.STATE_NORMAL;
                }
            }
            if (defeatState == GameConfig.STATE_SPECIAL) {
                hitFlashTimer = 10;
            } else {
                hitFlashTimer = 0;
            }
        }
        subState = 3;
    }

    /** Pick the enemy group for the current map and start the encounter */
    private void spawnLoot() {
        int k4;
        // mapEvents holds a 1-based group per 1-based map. A stored 0 gives -1, meaning no
        // encounter, and then only chaseTicks is reset.
        if ((k4 = EventTable.mapEvents[encounterTableIndex()][currentMap - 1] - 1) >= 0) {
            // Group 53 is only a marker. It is replaced by 52, 53, 54 or 55 for cycle levels below
            // 10, below 20, below 40, and 40 or more.
            if (k4 == 53) { // group depends on the cycle level
                if (cycleLevel < 10) {
                    k4 = 52;
                } else if (cycleLevel < 20) {
                    k4 = 53;
                } else if (cycleLevel < 40) {
                    k4 = 54;
                } else {
                    k4 = 55;
                }
            }
            int k5 = random(4) + 1;
            int k6 = EventTable.enemyTable[k4][k5 * 2 - 1].length;
            int i3 = 0;
            // All three slots start at -1 so that unused slots are skipped when battle images are
            // released.
            for (byte i2 = 0; i2 < 3; i2++) {
                enemyIds[i2] = -1;
            }
            for (byte i2 = 0; i2 < k6; i2++) {
                // Rows k5 * 2 - 1 hold the enemy ids of a formation and rows k5 * 2 hold a paired
                // value stored offset by -128. A stored -120 gives k8 = 8.
                int k8 = EventTable.enemyTable[k4][k5 * 2][i2] + 128;
                enemyIds[i2 + i3] = EventTable.enemyTable[k4][k5 * 2 - 1][i2];
                // a second enemy of the same kind may join
                if (k4 >= 52 && k4 <= 55) {
                    // For cycle groups the chance of a duplicate grows with cycleLevel * k8. For
                    // other groups it grows by 34 per hero level above k8: hero level 10 and k8 =
                    // 8 give k7 = 2 and a threshold of 68. Each duplicate shifts later enemies one
                    // slot right through i3.
                    int k7 = cycleLevel * k8;
                    if (random(100) <= k7 * 3 && k7 > 0) {
                        i3++;
                        enemyIds[i2 + i3] = EventTable.enemyTable[k4][k5 * 2 - 1][i2];
                    }
                } else {
                    int k7 = inv.hero.getLevel() - k8;
                    if (random(100) <= k7 * 34 && k7 > 0) {
                        i3++;
                        enemyIds[i2 + i3] = EventTable.enemyTable[k4][k5 * 2 - 1][i2];
                    }
                }
            }
            for (byte i2 = 0; i2 < heroIds.length; i2++) {
                heroIds[i2] = inv.partyIds[i2];
            }
            GameManager.playMusic(3, false, 2, 0);
            mode = 5;
            return;
        }
        chaseTicks = 0;
    }

    /** Start the battle transition and load battle scene resources */
    private void startBattle() {
        // The transition lasts screenWidth / TRANSITION_DIVISOR frames before the battle resources
        // load.
        if (transitionTick < screenWidth / GameConfig.TRANSITION_DIVISOR) {
            transitionTick++;
            return;
        }
        transitionTick = 0;
        startLoading("\u6218\u6597");
        // The battle map id comes from column 1 of the STAGE_CONFIG row for the 1-based current
        // map, plus MAP_ID_OFFSET.
        loadMap(GameConfig.STAGE_CONFIG[currentMap - 1][1] + GameConfig.MAP_ID_OFFSET, false);
        loadStage();
        stopLoading();
        mode = 1;
    }

    /** Initialize player start position and starting inventory items */
    private void initPlayerStart() {
        enterMap(3, inv.heroSprite, 0);
        gameStage = 3;
        centerX = cameraX + (screenWidth >> 1);
        centerY = cameraY + (screenHeight >> 1);
        inv.setCamera(centerX, centerY, true, this);
        transitionTick = 0;
        // Sets the stats for startLevel and fills HP. The starting item is equipped (state 1) with
        // a count of one.
        loadMapChunk(startLevel);
        inv.hero.setName("\u963f\u96f7\u514b");
        inv.slots[0] = EventTable.items[5].copy();
        inv.slots[0].setState(1);
        inv.counts[5] = 1;
    }

    /** Update camera offset to follow player */
    private void updateCamera() {
        if (inv.heroSprite != null) {
            if (inv.heroSprite.finished) {
                inv.heroSprite.setAnimation(inv.heroSprite.frame);
            }
            inv.setCamera(centerX, centerY, false, this);
        }
    }

    /** Update map monster animations: chase, wander or return home */
    private void updateEnemies() {
        if (mapMonsters != null) {
            for (byte i2 = 0; i2 < mapMonsters.length; i2++) {
                if (mapMonsters[i2].active) {
                    if (mapMonsters[i2].finished) {
                        mapMonsters[i2].setAnimation(mapMonsters[i2].frame);
                    }
                    // While the item with id 13 is equipped, monsters never chase and only wander
                    // or walk home.
                    if (!hasItemOfType(13) && canSeeTarget(inv.heroSprite, mapMonsters[i2])) {
                        int k2 = 0;
                        int k3 = 0;
                        chaseTicks++;
                        // A battle starts only after more than 50 chase ticks and while the hero
                        // is within 16 px horizontally and 8 px vertically. chaseTicks is shared
                        // by all monsters.
                        if (chaseTicks > 50 && inv.heroSprite.x > mapMonsters[i2].x - 16 && inv.heroSprite.x < mapMonsters[i2].x + 16
                                && inv.heroSprite.y > mapMonsters[i2].y - 8 && inv.heroSprite.y < mapMonsters[i2].y + 8) {
                            spawnLoot();
                            mapMonsters[i2].active = false;
                            // Returning here leaves the remaining monsters unmoved for this frame,
                            // since the mode has already switched toward battle.
                            return;
                        }
                        if (mapMonsters[i2].x < inv.heroSprite.x) {
                            k2 = stepX;
                        } else if (mapMonsters[i2].x > inv.heroSprite.x) {
                            k2 = -stepX;
                        }
                        if (mapMonsters[i2].y < inv.heroSprite.y) {
                            k3 = stepY;
                        } else if (mapMonsters[i2].y > inv.heroSprite.y) {
                            k3 = -stepY;
                        }
                        if (canMove(mapMonsters[i2].x + k2, mapMonsters[i2].y + k3, 3, false)) {
                            mapMonsters[i2].moveTo(mapMonsters[i2].x + k2, mapMonsters[i2].y + k3);
                        }
                    } else if (hasLineOfSight(mapMonsters[i2], mapMonsters[i2].x, mapMonsters[i2].y)) {
                        // Every tenth frame a monster picks a new random move mode. Modes other
                        // than 0 to 3 fall into the default case and leave it standing still.
                        if (frameCounter % 10 == 0) {
                            byte k4 = (byte) random(8);
                            mapMonsters[i2].moveMode = k4;
                            mapMonsters[i2].setAnimation(mapMonsters[i2].frame);
                        } else {
                            switch (mapMonsters[i2].moveMode) {
                                case 0:
                                    if (canMove(mapMonsters[i2].x + wanderStepX, mapMonsters[i2].y + wanderStepY, 3, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x + stepX, mapMonsters[i2].y + stepY);
                                    }
                                    break;
                                case 1:
                                    if (canMove(mapMonsters[i2].x + wanderStepX, mapMonsters[i2].y - wanderStepY, 0, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x + stepX, mapMonsters[i2].y - stepY);
                                    }
                                    break;
                                case 2:
                                    if (canMove(mapMonsters[i2].x - wanderStepX, mapMonsters[i2].y + wanderStepY, 1, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x - stepX, mapMonsters[i2].y + stepY);
                                    }
                                    break;
                                case 3:
                                    if (canMove(mapMonsters[i2].x - wanderStepX, mapMonsters[i2].y - wanderStepY, 2, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x - stepX, mapMonsters[i2].y - stepY);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else { // walk back home
                        int k2 = 0;
                        int k3 = 0;
                        if (mapMonsters[i2].x < mapMonsters[i2].homeX) {
                            k2 = stepX;
                        } else if (mapMonsters[i2].x > mapMonsters[i2].homeX) {
                            k2 = -stepX;
                        }
                        if (mapMonsters[i2].y < mapMonsters[i2].homeY) {
                            k3 = stepY;
                        } else if (mapMonsters[i2].y > mapMonsters[i2].homeY) {
                            k3 = -stepY;
                        }
                        if (canMove(mapMonsters[i2].x + k2, mapMonsters[i2].y + k3, 3, false)) {
                            mapMonsters[i2].moveTo(mapMonsters[i2].x + k2, mapMonsters[i2].y + k3);
                        }
                    }
                }
            }
        }
    }

    /** Check if the hero has an equipped item with the given ID */
    private boolean hasItemOfType(int itemType) {
        for (byte i = 0; i < inv.slots.length; i++) {
            if (inv.slots[i] != null && inv.slots[i].getState() == 1 && inv.slots[i].getId() == itemType) {
                return true;
            }
        }
        return false;
    }

    /** Check if the enemy can see the player (line-of-sight check) */
    private boolean canSeeTarget(Sprite viewer, Sprite target) {
        // Returns false when the segment from viewer to target crosses any edge of the diamond
        // whose corners lie hitWidth left and right and hitHeight above and below the target.
        // Otherwise it returns true.
        if (GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x - target.hitWidth, target.y, target.x, target.y + target.hitHeight) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x + target.hitWidth, target.y, target.x, target.y + target.hitHeight) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x - target.hitWidth, target.y, target.x, target.y - target.hitHeight) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x + target.hitWidth, target.y, target.x, target.y - target.hitHeight)) {
            return false;
        }
        return true;
    }
}
