package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * mode picks the active screen, subState a step within it, and pendingState the mode to return to.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int KEY_BACK = 7;
    public static int KEY_FIRE = 5;
    public static int KEY_UP = 1;
    public static int KEY_DOWN = 2;
    public static int KEY_RIGHT = 4;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static byte cellSize = 18;
    public byte mode;
    private byte pendingState;
    private byte subState;
    public boolean paused = false;
    public static Graphics graphics;
    Dialog dialog;
    String guideUrl = "http://mbox.sina.com.cn/sms/guide.php?id=APP_ID&from=" + GameMIDlet.midlet.getAppProperty("SINA_CHANNEL_1ST");
    String moreUrl = "http://mbox.sina.com.cn/sms/more.php?id=APP_ID&from=" + GameMIDlet.midlet.getAppProperty("SINA_CHANNEL_1ST");
    private Sprite[] playerSprites;
    private Unit[] playerUnits;
    private Unit[] enemyUnits;
    private boolean dialogShown;
    private int menuIndex2 = 0;
    private int activeSlot = -2;
    private int[] itemCounts;
    private boolean battleActive;
    private int[] damageValues;
    boolean paused2;
    boolean flagB;
    private int animFrame;
    private int animFrameCount = 2;
    public int currentIndex;
    public int stepX2 = 8;
    public int stepY2 = 4;
    private int cameraX2;
    private int cameraY2;
    int[] heroIds;
    int[] dropItemIds;
    Inventory gameData;
    int menuIndex;
    Image icon;
    Image[] backgroundImages;
    Vector itemList;
    int cursorX;
    int cursorY;
    int actionCode;
    boolean dirty;
    byte[] flags;
    Vector dialogs;
    int dialogIndex;
    int coinCount2;
    boolean actionReady;
    boolean battleOver;
    int choiceIndex;
    int delayCounter;
    boolean canBuy;
    int eventMapY;
    int damageDealt;
    int healAmount;
    int expGained;
    int goldGained;
    Sprite[][] frames;
    int phase;
    int actionCount;
    int actionCol;
    int actionIndex;
    int[] itemIds;
    String actionLabel;
    int bagCapacity;
    int cursorX2;
    byte[][] helpPages;
    private Image[] buttonImages;
    private boolean hasItemB;
    private boolean bagExpanded;
    private int itemQuantity;
    private byte confirmChoice;
    private int animationTimer;

    CommandDispatcher command;
    int currentMap;
    int dataLength;
    int bufferSize;
    int mapHeight;
    Sprite[] monsters;
    int aboutText;
    int offsetX;
    int offsetY;
    int cameraX;
    int cameraY;
    /**
     * The current mode is saved in pendingState so it can be restored. mode is switched to 34
     * before sending, so the command receives 34.
     */
    private void sendStateSignal() {
        this.pendingState = this.mode;
        this.mode = 34;
        this.command.send(this.mode, new short[]{5, 2, 1});
    }

    /**
     * Moves the selection among the three enemy slots (0 to 2), wrapping at both ends and skipping
     * empty slots. An oldValue of 0 moves backward and any other value moves forward. If every
     * other slot is null, the loop stops back on the starting index. For example, starting at 0
     * and moving backward tries 2, then 1 if slot 2 is null.
     */
    private void moveMenuCursor(int oldValue) {
        int index = this.menuIndex2;
        if (oldValue == 0) {
            if (index > 0) {
                index--;
            } else {
                index = 2;
            }
            while (index != this.menuIndex2 && enemyUnits[index] == null) {
                if (index > 0) {
                    index--;
                } else {
                    index = 2;
                }
            }
        } else {
            if (index < 2) {
                index++;
            } else {
                index = 0;
            }
            while (index != this.menuIndex2 && enemyUnits[index] == null) {
                if (index < 2) {
                    index++;
                } else {
                    index = 0;
                }
            }
        }
        this.menuIndex2 = index;
    }

    /**
     * Replaces gameData with a fresh Inventory, so any earlier party, items or money are
     * discarded. Resource 126 falls back to a plain image if the .dat load leaves it null.
     */
    private void loadMainResources() {
        GameManager.loadResource(GameConfig.imageDir + "/126.dat", 126);
        if (GameManager.resources[126] == null) {
            GameManager.resources[126] = loadImage(GameConfig.imageDir + "/126");
        }

        if (GameManager.resources[127] == null) {
            GameManager.resources[127] = loadImage(GameConfig.imageDir + "/127");
        }

        gameData = null;
        gameData = new Inventory();
        gameData.setSlot(126, 126);
        gameData.wallet.setName("\u963f\u96f7\u514b");
    }

    /**
     * Copies element by element into a new array, so editing damageValues leaves the source
     * untouched. Slot 0 takes itemCounts, and only during a battle. Other slots take that unit's
     * stats.
     */
    private void prepareTeamSelection() {
        if (this.activeSlot == 0) {
            if (this.battleActive) {
                damageValues = new int[itemCounts.length];

                for (byte i = 0; i < damageValues.length; i++) {
                    damageValues[i] = itemCounts[i];
                }

                menuIndex2 = 0;
                subState = 19;
            }
        } else {
            damageValues = new int[playerUnits[activeSlot].getStats().length];

            for (byte i = 0; i < damageValues.length; i++) {
                damageValues[i] = playerUnits[activeSlot].getStats()[i];
            }

            menuIndex2 = 0;
            subState = 19;
        }
    }

    private void loadMapImage(int index) {
        // Dropping the reference first means the old image need not stay reachable while the new
        // one loads.
        buttonImages[0] = null;
        buttonImages[0] = loadImage(GameConfig.mapImageDir + "/m" + index);
    }

    /**
     * Slot 0 is skipped. The result is the first occupied companion slot, or 0 when slots 1 onward
     * are all -1.
     */
    private int findFirstItem() {
        byte i = 1;

        int temp;
        for (temp = 0; i < gameData.memberSlots.length; i = (byte) (i + 1)) {
            if (gameData.memberSlots[i] != -1) {
                temp = gameData.memberSlots[i];
                break;
            }
        }

        return temp;
    }

    /**
     * Directions 0 to 3 are diagonals on a 2:1 grid (stepX2 8, stepY2 4). The camera is moved
     * first so that its bounds checks see the position before this step.
     */
    private void scrollMap(int v) {
        moveCameraDirection(v, true);
        switch (v) {
            case 0:
                this.cameraX2 += this.stepX2;
                this.cameraY2 -= this.stepY2;
                break;
            case 1:
                this.cameraX2 -= this.stepX2;
                this.cameraY2 += this.stepY2;
                break;
            case 2:
                this.cameraX2 -= this.stepX2;
                this.cameraY2 -= this.stepY2;
                break;
            case 3:
                this.cameraX2 += this.stepX2;
                this.cameraY2 += this.stepY2;
        }

        this.animFrame++;
        if (this.animFrame == this.animFrameCount) {
            this.animFrame = 0;
        }
    }

    /**
     * Each axis scrolls only while the position passes its half-screen test, so near the edges the
     * player moves while the view stays put. Even when allow is false, the view is still clamped.
     */
    private void moveCameraDirection(int direction, boolean allow) {
        String s = "x" + this.stepX2 + " y" + this.stepY2;
        if (allow) {
            switch (direction) {
                case 0:
                    if (this.cameraY2 < this.mapHeight * this.offsetY - (screenHeight >> 1)) {
                        this.cameraY -= this.stepY2;
                    }


                    if (this.cameraX2 > screenWidth >> 1) {
                        this.cameraX += this.stepX2;
                    }
                    break;
                case 1:
                    if (this.cameraY2 > screenHeight >> 1) {
                        this.cameraY += this.stepY2;
                    }


                    if (this.cameraX2 < this.bufferSize * this.offsetX - (screenWidth >> 1)) {
                        this.cameraX -= this.stepX2;
                    }
                    break;
                case 2:
                    if (this.cameraY2 < this.mapHeight * this.offsetY - (screenHeight >> 1)) {
                        this.cameraY -= this.stepY2;
                    }


                    if (this.cameraX2 < this.bufferSize * this.offsetX - (screenWidth >> 1)) {
                        this.cameraX -= this.stepX2;
                    }
                    break;
                case 3:
                    if (this.cameraY2 > screenHeight >> 1) {
                        this.cameraY += this.stepY2;
                    }


                    if (this.cameraX2 > screenWidth >> 1) {
                        this.cameraX += this.stepX2;
                    }
                default:
            }
        }

        this.clampViewport();
    }

    /**
     * Stage bounds are read from rows 9 to 12 of stageBounds, indexed by currentMap - 1, so
     * currentMap is 1-based here. A negative bound means no limit and falls back to 0 or to the
     * full map extent.
     */
    private void clampViewport() {
        int i = EventTable.stageBounds[9][this.currentMap - 1] * this.offsetY;
        if (EventTable.stageBounds[9][this.currentMap - 1] < 0) {
            i = 0;
        }

        // The far Y bound adds two extra rows, while both X bounds are counted in double-width
        // units (offsetX * 2).
        int maxCameraY = (EventTable.stageBounds[10][this.currentMap - 1] + 2) * this.offsetY;
        if (EventTable.stageBounds[10][this.currentMap - 1] < 0) {
            maxCameraY = this.mapHeight * this.offsetY;
        }

        int minCameraX = EventTable.stageBounds[11][this.currentMap - 1] * this.offsetX * 2;
        if (EventTable.stageBounds[11][this.currentMap - 1] < 0) {
            minCameraX = 0;
        }

        int maxCameraX = EventTable.stageBounds[12][this.currentMap - 1] * this.offsetX * 2;
        if (EventTable.stageBounds[12][this.currentMap - 1] < 0) {
            maxCameraX = this.bufferSize * this.offsetX;
        }

        // The ternary binds last and the shift binds looser than the minus, so the lower bound is
        // either i or (maxCameraY - screenHeight) >> 1. When the stage is shorter than the screen,
        // that pins cameraY to half the negative gap and centres the stage vertically. For
        // example, a 280 px stage on a 320 px screen gives -40 >> 1 = -20.
        this.cameraY = Math.max(maxCameraY - screenHeight > 0 ? i : maxCameraY - screenHeight >> 1, Math.min(maxCameraY - screenHeight, this.cameraY));
        // There is no centring on X. If the stage is narrower than the screen, the outer max wins
        // and cameraX ends up at minCameraX.
        this.cameraX = Math.max(minCameraX, Math.min(maxCameraX - screenWidth, this.cameraX));
    }

    /**
     * Maps an id of 110 or more to a member through slotItemIds[id - 110]. The member flag at
     * index memberId - 41 becomes -1 while the member is in the party. When no slot is free,
     * itemIds lists both companions plus the newcomer so that one can be dropped (subState 1).
     */
    private void giveItemToSlot(int id) {
        boolean assigned = false;

        for (int i = 0; i < this.gameData.memberSlots.length; i++) {
            if (this.gameData.memberSlots[i] == -1) {
                this.gameData.setMember(i, GameConfig.slotItemIds[id - 110], this);//设置小队成员
                this.gameData.memberFlags[GameConfig.slotItemIds[id - 110] - 41] = -1;
                assigned = true;
                break;
            }
        }

        if (assigned) {
            this.subState = 3;
        } else {
            this.itemIds = null;
            this.itemIds = new int[3];
            this.itemIds[0] = this.gameData.memberSlots[1];
            this.itemIds[1] = this.gameData.memberSlots[2];
            this.itemIds[2] = GameConfig.slotItemIds[id - 110];
            this.actionCol = 0;
            this.subState = 1;
        }
    }

    /**
     * A slot is free once one entry has been cleared, which means filled equals memberSlots.length
     * - 1. The newcomer in itemIds[2] then takes the freed slot. If the newcomer itself was the
     * one removed, no member slot is -1 and the party stays unchanged.
     */
    private void checkRecipeFilled() {
        int filled = 0;

        for (int j = 0; j < this.itemIds.length; j++) {
            if (this.itemIds[j] > 0) {
                filled++;
            }
        }

        if (filled == this.gameData.memberSlots.length - 1) {
            for (int j = 0; j < this.gameData.memberSlots.length; j++) {
                if (this.gameData.memberSlots[j] == -1) {
                    this.gameData.setMember(j, this.itemIds[2], this);
                    this.gameData.memberFlags[this.itemIds[2] - 41] = -1;
                    break;
                }
            }

            this.subState = 3;
        }
    }

    /**
     * Entries 0 and 1 are the companions in member slots 1 and 2, so removing one also empties
     * that slot. Entry 2 is the newcomer and only loses its mark. A flag of 1 returns the member
     * to the available pool.
     */
    private void removeRecipeItem() {
        if (this.actionCol > 1) {
            this.gameData.memberFlags[this.itemIds[this.actionCol] - 41] = 1;
            this.itemIds[this.actionCol] = -1;
        } else {
            this.gameData.memberFlags[this.itemIds[this.actionCol] - 41] = 1;
            this.itemIds[this.actionCol] = -1;
            this.gameData.setMember(this.actionCol + 1, -1, this);
        }
    }

    /**
     * Both the substate and the mode are saved so that leaving mode 26 can resume the step
     * exactly.
     */
    private void saveStateAndPause() {
        this.confirmChoice = this.subState;
        this.subState = 0;
        this.pendingState = this.mode;
        this.mode = 26;
    }

    /**
     * Index 0 is the hero's fixed image, and 1 or 2 an occupied companion slot. Any other value
     * leaves icon null.
     */
    private void loadSelectedImage() {
        this.icon = null;
        if (this.cursorX2 == 0) {
            this.icon = loadImage(GameConfig.itemImageDir + "/" + 126);
        } else if (this.cursorX2 < 3 && this.gameData.memberSlots[this.cursorX2] > 0) {
            this.icon = loadImage(GameConfig.itemImageDir + "/" + GameConfig.imageNames[this.gameData.memberSlots[this.cursorX2] - 41]);
        }
    }

    private void showTextPanel(String messageId, int gitTypeId) {
        icon = null;
        if (gitTypeId >= 110 && GameConfig.hasImage[gitTypeId - 110] == 1) {
            // Id 127 has no image of its own and reuses 126.
            if (gitTypeId == 127) {
                icon = loadImage(GameConfig.itemImageDir + "/" + (gitTypeId - 1));
            } else {
                icon = loadImage(GameConfig.itemImageDir + "/" + gitTypeId);
            }
        }
        // The wrap width leaves a cellSize margin on each side: 240 - 36 = 204 px.
        this.itemList = wrapText(smallFont, messageId, screenWidth - (this.cellSize << 1), "-", "/", this.cellSize);
        // This is the page count rounded up. With 3 lines per page, 7 wrapped lines give 3 pages.
        // cursorX holds the count and cursorY the current page.
        cursorX = itemList.size() % GameConfig.linesPerPage > 0 ? itemList.size() / GameConfig.linesPerPage + 1 : itemList.size() / GameConfig.linesPerPage;
        cursorY = 0;
        this.actionCode = gitTypeId;
        this.dirty = true;
    }

    /**
     * Clears all per-map story flags and event state. The bag is treated as expanded until
     * something changes it.
     */
    private void resetMapState() {
        this.flags = null;
        this.flags = new byte[GameConfig.stateSize];
        this.dialogShown = false;
        this.battleOver = false;
        this.choiceIndex = 0;
        this.delayCounter = 0;
        this.canBuy = false;
        this.dirty = false;
        this.actionCode = -1;
        this.bagExpanded = true;
    }

    /**
     * An empty save record is marked by a map id of 0 and starts a new game on map 4. Order
     * matters here: flags are copied before loadMainResources, but member flags, equips, items and
     * money must be restored after it, because it replaces gameData with a fresh Inventory.
     */
    private void loadSavedState(int sourceIndex) {
        int i;
        if (helpPages[sourceIndex][GameConfig.mapIdIndex] == 0) {
            this.resetMapState();
            this.loadMainResources();
            this.currentMap = 4;
            this.initPlayerStart();
            if (this.hasItemB) {
                this.updateItemSlots(8);
            }
        } else {
            this.resetMapState();
            for (i = 0; i < this.flags.length; i++) {
                this.flags[i] = helpPages[sourceIndex][i];
            }

            this.loadMainResources();
            for (i = 0; i < this.gameData.memberFlags.length; i++) {
                this.gameData.memberFlags[i] = helpPages[sourceIndex][GameConfig.flagStartIndex + i];
            }

            for (i = 0; i < this.gameData.equips.length; i++) {
                if (helpPages[sourceIndex][GameConfig.itemIdStartIndex + i] > 0) {
                    this.gameData.equips[i] = EventTable.goods[helpPages[sourceIndex][GameConfig.itemIdStartIndex + i] - 1].copy();
                } else {
                    this.gameData.equips[i] = null;
                }
            }

            // The map has to be loaded before members and position are set, since the position
            // goes through tileToPixelX/tileToPixelY for that map.
            this.loadMap(helpPages[sourceIndex][GameConfig.mapIdIndex], true);
            this.initPlayerStart();
            this.gameData.setMember(1, helpPages[sourceIndex][GameConfig.member1Index], this);
            this.gameData.setMember(2, helpPages[sourceIndex][GameConfig.member2Index], this);
            this.gameData.setPosition(this.tileToPixelX(helpPages[sourceIndex][GameConfig.posXIndex], helpPages[sourceIndex][GameConfig.posYIndex]), this.tileToPixelY(helpPages[sourceIndex][GameConfig.posXIndex], helpPages[sourceIndex][GameConfig.posYIndex]), true, this);
            this.loadMapChunk(helpPages[sourceIndex][GameConfig.facingIndex]);
            // saved numbers are stored as base-100 digits, most significant first
            i = helpPages[sourceIndex][GameConfig.moneyIndex] * 100 + helpPages[sourceIndex][GameConfig.moneyIndex + 1];
            this.gameData.wallet.setPoints(i);
            // These are four base-100 digits. For example, 1, 2, 3, 4 becomes 1*1000000 + 2*10000
            // + 3*100 + 4 = 1020304.
            i = helpPages[sourceIndex][GameConfig.bonusIndex] * 100 * 100 * 100 + helpPages[sourceIndex][GameConfig.bonusIndex + 1] * 100 * 100 + helpPages[sourceIndex][GameConfig.bonusIndex + 2] * 100 + helpPages[sourceIndex][GameConfig.bonusIndex + 3];
            this.gameData.wallet.setBonus(i);

            for (i = 0; i < this.gameData.items.length; i++) {
                // Items are stored as (id, count) pairs. The id is 1-based into EventTable.goods,
                // and 0 marks an empty slot.
                if (helpPages[sourceIndex][GameConfig.itemPairStartIndex + i * 2] > 0) {
                    this.gameData.items[i] = EventTable.goods[helpPages[sourceIndex][GameConfig.itemPairStartIndex + i * 2] - 1].copy();
                    this.gameData.items[i].setCount(helpPages[sourceIndex][GameConfig.itemPairStartIndex + i * 2 + 1]);
                } else {
                    this.gameData.items[i] = null;
                }
            }

            for (i = 0; i < this.gameData.itemQuantities.length; i++) {
                this.gameData.itemQuantities[i] = helpPages[sourceIndex][GameConfig.quantityStartIndex + i];
            }

            this.centerOnPlayer(helpPages[sourceIndex][GameConfig.mapIdIndex]);
            i = helpPages[sourceIndex][GameConfig.coinsIndex] * 100 * 100 * 100 + helpPages[sourceIndex][GameConfig.coinsIndex + 1] * 100 * 100 + helpPages[sourceIndex][GameConfig.coinsIndex + 2] * 100 + helpPages[sourceIndex][GameConfig.coinsIndex + 3];
            this.gameData.wallet.setMoney(i);
            if (helpPages[sourceIndex][GameConfig.mapIdIndex] == 96) {
                this.dataLength = 10;
                this.buildEventChain();
            }

            // The clamp runs after centerOnPlayer so that the restored camera respects the stage
            // bounds.
            this.clampViewport();
            if (this.hasItemB) {
                this.updateItemSlots(8);
            }
        }

        this.resetEventList();
    }

    /**
     * The selected tab gets animation 0 here, which is the opposite of updateMenuTabs.
     */
    private void updateOptionTabs() {
        for (byte i = 0; i < GameConfig.groupSizes[GameConfig.groupIndexA]; i++) {
            if (this.bagCapacity == i) {
                frames[GameConfig.groupIndexA][i].setAnimation(0);
            } else {
                frames[GameConfig.groupIndexA][i].setAnimation(1);
            }
        }
    }

    /**
     * Sells itemQuantity units at half the listed value, rounded down per unit, with money capped
     * at 999999. For example, a value of 15 and 3 units give 7 * 3 = 21. The sale goes through
     * only if enough units are held, and the slot is emptied when the count reaches 0.
     */
    private boolean consumeMatchingItem() {
        for (byte i = 0; i < this.gameData.items.length; i++) {
            if (this.gameData.items[i] != null && this.gameData.items[i].getId() == this.itemIds[this.actionCol] && this.gameData.itemQuantities[this.gameData.items[i].getId() - 1] >= this.itemQuantity) {
                this.gameData.itemQuantities[this.gameData.items[i].getId() - 1] -= this.itemQuantity;
                if (this.gameData.itemQuantities[this.gameData.items[i].getId() - 1] == 0) {
                    this.gameData.items[i] = null;
                }

                this.gameData.wallet.setMoney(Math.min(this.gameData.wallet.getMoney() + EventTable.goods[this.itemIds[this.actionCol] - 1].getValue() / 2 * this.itemQuantity, 999999));
                return true;
            }
        }

        return false;
    }

    /**
     * Unknown ids change nothing, and the result is true for every id.
     */
    private boolean applyItemEffect() {
        boolean valid = false;
        switch (this.itemIds[this.actionCol]) {
            case 8 -> {
                gameData.itemQuantities[40] = Math.min(gameData.itemQuantities[40] + 10, 99);
                updateItemSlots(8);
                saveCoupon(6);
            }
            case 9 -> {
                saveCoupon(0);
            }
            case 45 -> {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 10000, 999999));
            }
            case 46 -> {
                saveCoupon(1);
            }
            case 49 -> {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
                saveCoupon(7);
            }
            case 50 -> {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
                saveCoupon(8);
            }
            case 51 -> {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
                // This runs twice, and each pass reads the stage index again after the
                // loadMapChunk call that precedes it.
                for (int i = 0; i < 2; i++) {
                    gameData.wallet.setCount(gameData.wallet.getBonus() - EventTable.heroStats[gameData.wallet.getStageIndex() - 1][0] + gameData.wallet.getCount());
                    loadMapChunk(gameData.wallet.getStageIndex() + 1);
                }
            }
        }
        return true;
    }

    /**
     * Returns 0 when money is short, 1 when bought, and 2 when no free slot exists (which also
     * pauses into mode 26). The cost is value * quantity * itemQuantity.
     */
    private int purchaseItem(int quantity) {
        int totalCost = EventTable.goods[itemIds[actionCol] - 1].getValue() * quantity * itemQuantity;
        if (gameData.wallet.getMoney() >= totalCost) {
            boolean added = false;
            if (gameData.itemQuantities[itemIds[actionCol] - 1] <= 0) {
                // A new item may use only the first GameConfig.maxBag slots unless bagExpanded is
                // set.
                for (int i = 0; i < (bagExpanded ? gameData.items.length : GameConfig.maxBag); i++) {
                    if (gameData.items[i] == null) {
                        gameData.items[i] = EventTable.goods[itemIds[actionCol] - 1].copy();
                        gameData.itemQuantities[itemIds[actionCol] - 1] = itemQuantity;
                        added = true;
                        break;
                    }
                }
            } else {
                // A held stack is capped at 99, but the money deducted below stays totalCost.
                gameData.itemQuantities[itemIds[actionCol] - 1] = Math.min(gameData.itemQuantities[itemIds[actionCol] - 1] + itemQuantity, 99);
                added = true;
            }
            if (added) {
                gameData.wallet.setMoney(gameData.wallet.getMoney() - totalCost);
                return 1;
            } else {
                saveStateAndPause();
                return 2;
            }
        } else {
            return 0;
        }
    }

    private void enterShopState() {
        subState = 0;
        actionLabel = "";
        actionCol = 0;
        actionIndex = 0;
        buildItemList(actionIndex);
        mode = 16;
    }

    private void enterMixState() {
        subState = 0;
        actionLabel = "";
        actionCol = 0;
        actionIndex = 0;
        fillMixRecipe();
        mode = 21;
    }

    private void fillMixRecipe() {
        itemIds = null;
        itemIds = new int[6];
        itemIds[0] = 45;
        itemIds[1] = 46;
        itemIds[2] = 8;
        itemIds[3] = 49;
        itemIds[4] = 50;
        itemIds[5] = 51;
    }

    /**
     * Category 0 lists goods sold on the current map, 1 held items with a positive value, 2 held
     * items with ids 38 to 41, and 3 all goods with ids 38 to 41. Any other category leaves
     * itemIds empty. The byte counters limit each scan to 127 entries.
     */
    private void buildItemList(int category) {
        Vector items = new Vector();
        if (category == 0) {
            for (byte i = 0; i < GameConfig.itemTypeCount; i++) {
                if (GameConfig.itemAllowedMaps[EventTable.goods[i].getCategory()] != null) {
                    for (byte j = 0; j < GameConfig.itemAllowedMaps[EventTable.goods[i].getCategory()].length; j++) {
                        if (GameConfig.itemAllowedMaps[EventTable.goods[i].getCategory()][j] == this.currentMap) {
                            items.addElement(EventTable.goods[i]);
                            break;
                        }
                    }
                }
            }
        } else if (category == 1) {
            if (this.gameData != null && this.gameData.items != null) {
                for (byte i = 0; i < this.gameData.items.length; i++) {
                    if (this.gameData.items[i] != null && this.gameData.items[i].getValue() > 0) {
                        items.addElement(this.gameData.items[i]);
                    }
                }
            }
        } else if (category == 2) {
            if (this.gameData != null && this.gameData.items != null) {
                for (byte i = 0; i < this.gameData.items.length; i++) {
                    if (this.gameData.items[i] != null && this.gameData.items[i].getId() >= 38 && this.gameData.items[i].getId() <= 41) {
                        items.addElement(this.gameData.items[i]);
                    }
                }
            }
        } else if (category == 3) {
            for (byte i = 0; i < EventTable.goods.length; i++) {
                if (EventTable.goods[i].getId() >= 38 && EventTable.goods[i].getId() <= 41) {
                    items.addElement(EventTable.goods[i]);
                }
            }
        }

        this.itemIds = null;
        this.itemIds = new int[items.size()];
        for (byte i = 0; i < items.size(); i++) {
            this.itemIds[i] = ((Goods) items.elementAt(i)).getId();
        }
    }

    /**
     * Only the first slot holding id is changed, and it is cleared only when the count lands
     * exactly on 0.
     */
    private void consumeItemCount(int id, int qty) {
        int amount = qty;
        for (byte i = 0; i < this.gameData.items.length; i++) {
            if (this.gameData.items[i] == null || this.gameData.items[i].getId() != id) continue;
            this.gameData.itemQuantities[this.gameData.items[i].getId() - 1] -= amount;
            if (this.gameData.itemQuantities[this.gameData.items[i].getId() - 1] == 0) {
                this.gameData.items[i] = null;
                return;
            }
            return;
        }
    }

    /**
     * After the last page the panel closes and play returns to mode 4.
     */
    private void nextPage() {
        if (this.cursorY < this.cursorX - 1) {
            this.cursorY++;
        } else {
            this.dirty = false;
            this.mode = 4;
        }
    }

    private void handleSelectedAction() {
        if (this.damageDealt > 0 && this.damageDealt != 79) {
            if (this.healAmount < this.monsters.length && this.monsters[this.healAmount] != null) {
                int cellX = this.pixelToCol(this.monsters[this.healAmount].pixelX, this.monsters[this.healAmount].pixelY);
                int cellY = this.pixelToRow(this.monsters[this.healAmount].pixelX, this.monsters[this.healAmount].pixelY);
                // The event fires only while the chosen monster still stands on the cell held in
                // expGained/goldGained. Otherwise the pending action is dropped.
                if (cellX != this.expGained || cellY != this.goldGained) {
                    this.dirty = false;
                    this.actionCode = -1;
                    return;
                }

                this.actionCode = this.damageDealt;
                // On these four maps, event 100 returns with actionCode set and dirty left
                // unchanged.
                if ((this.currentMap == 3 || this.currentMap == 14 || this.currentMap == 21 || this.currentMap == 32) && this.actionCode == 100) {
                    return;
                }

                this.tryConfirmEvent();
                if (!this.actionReady) {
                    this.dirty = false;
                    this.actionCode = -1;
                    return;
                }

                if (this.currentMap == 6 && this.isSpecialAction(this.actionCode)) {
                    this.showInfoPanel(this.actionCode);
                    return;
                }

                String message;
                if ((message = this.getActionText(this.actionCode)) == null) {
                    message = "\u6ca1\u4ec0\u4e48\u53ef\u8bf4\u7684";
                }

                // The panel opens only if the mode is still 4. getActionText may have switched to
                // the shop, and then no text panel is stacked over it.
                if (this.mode == 4) {
                    this.icon = null;
                    // Ids 41 to 45 are party members and use imageNames[id - 41]. Ids 110 to 126
                    // use their own item image when hasImage allows it.
                    if (this.actionCode < 46 && this.actionCode > 40) {
                        this.icon = loadImage(GameConfig.itemImageDir + "/" + GameConfig.imageNames[this.actionCode - 41]);
                    } else if (this.actionCode >= 110 && this.actionCode < 127 && GameConfig.hasImage[this.actionCode - 110] == 1) {
                        this.icon = loadImage(GameConfig.itemImageDir + "/" + this.actionCode);
                    }

                    this.itemList = wrapText(smallFont, message, screenWidth - (this.cellSize << 1), "-", "/", this.cellSize);
                    cursorX = itemList.size() % GameConfig.linesPerPage > 0 ? itemList.size() / GameConfig.linesPerPage + 1 : itemList.size() / GameConfig.linesPerPage;
                    cursorY = 0;
                    mode = 13;
                    dirty = true;
                }
            } else {
                this.dirty = false;
                this.actionCode = -1;
            }
        } else {
            this.dirty = false;
            this.actionCode = -1;
            if (this.damageDealt == 79) {
                this.loadGame();
                this.phase = 0;
                this.subState = 0;
                this.mode = 20;
            }
        }
    }

    private void showInfoPanel(int key) {
        mode = 29;
        subState = 0;
        icon = null;
        // hasImage is indexed from 110, so key must be at least 110. The callers pass only ids
        // from isSpecialAction.
        if (GameConfig.hasImage[key - 110] == 1) {
            icon = loadImage(GameConfig.itemImageDir + "/" + key);
        }

        itemList = wrapText(smallFont, GameConfig.aboutText, screenWidth - (cellSize << 1), "-", "/", cellSize);
        cursorX = itemList.size() % GameConfig.linesPerPage > 0 ? itemList.size() / GameConfig.linesPerPage + 1 : itemList.size() / GameConfig.linesPerPage;
        cursorY = 0;
    }

    private boolean isSpecialAction(int actionId) {
        return actionId == 114 || actionId == 115 || actionId == 119 || actionId == 122 || actionId == 123;
    }

    /**
     * Each row for the current map is laid out as [eventId, flagIndex1, value1, flagIndex2,
     * value2, ...]. The first pair whose flag is still 0 decides the result, and a row of length 5
     * holds (5 - 1) >> 1 = 2 pairs. A value of -1, -4 or -5 yields no text, -2 and -3 open the
     * shop (switching mode to 16), and any other value is an index into EventTable.messages. If
     * every flag is set, or the map has no row, the result is null.
     */
    private String getActionText(int actionId) {
        String text = null;
        if (this.currentMap <= EventTable.eventTable.length) {
            for (int i = 0; i < EventTable.eventTable[this.currentMap - 1].length; i++) {
                if (actionId == EventTable.eventTable[this.currentMap - 1][i][0]) {
                    for (int j = 1; j <= EventTable.eventTable[this.currentMap - 1][i].length - 1 >> 1; j++) {
                        if (this.flags[EventTable.eventTable[this.currentMap - 1][i][(j << 1) - 1]] == 0) {
                            if (EventTable.eventTable[this.currentMap - 1][i][j << 1] == -1) {
                                return text;
                            }
                            if (EventTable.eventTable[this.currentMap - 1][i][j << 1] == -2) {
                                this.enterShopState();
                                return text;
                            }
                            if (EventTable.eventTable[this.currentMap - 1][i][j << 1] == -3) {
                                this.enterShopState();
                                return text;
                            }
                            if (EventTable.eventTable[this.currentMap - 1][i][j << 1] != -4 && EventTable.eventTable[this.currentMap - 1][i][j << 1] != -5) {
                                text = EventTable.messages[EventTable.eventTable[this.currentMap - 1][i][j << 1]];
                                return text;
                            }

                            return text;
                        }
                    }
                    return text;
                }
            }
            return text;
        }
        text = null;
        return text;
    }

    private void updateMenuTabs() {
        for (byte i = 0; i < GameConfig.groupSizes[GameConfig.groupIndexB]; i++) {
            if (i == this.phase) {
                frames[GameConfig.groupIndexB][i].setAnimation(1);
            } else {
                frames[GameConfig.groupIndexB][i].setAnimation(0);
            }
        }
    }

    /**
     * Row 126 of heroStats holds the hero's starting HP, MP and attack in columns 1 to 3. Every
     * present unit gets a fresh 31-entry effects array.
     */
    private void initNewGame() {
        playerSprites[GameConfig.heroSlot].setAnimation(GameConfig.heroSprite);// 主人公最开始的加载
        playerUnits[GameConfig.heroSlot].setHp(EventTable.heroStats[126][1]);
        playerUnits[GameConfig.heroSlot].setMp(EventTable.heroStats[126][2]);
        playerUnits[GameConfig.heroSlot].setAtk(EventTable.heroStats[126][3]);
        playerUnits[GameConfig.heroSlot].setDef(0);
        playerUnits[GameConfig.heroSlot].setMaxHp(EventTable.heroStats[126][1]);
        playerUnits[GameConfig.heroSlot].setMaxMp(EventTable.heroStats[126][2]);
        playerUnits[GameConfig.heroSlot].setLevel(0);
        playerUnits[GameConfig.heroSlot].setStatus(0);
        applyItemBonuses(GameConfig.heroSlot);
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i] != null) {
                playerUnits[i].effects = null;
                playerUnits[i].effects = new int[31];
            }
        }

        gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
    }

    /**
     * pendingState remembers the mode to come back to. Here the command receives the unchanged
     * current mode.
     */
    private void enterStoryState() {
        this.pendingState = this.mode;
        this.subState = 11;
        this.flagB = false;
        this.animationTimer = 2;
        this.command.send(this.mode, new short[]{1, 2, 1});
    }

}
