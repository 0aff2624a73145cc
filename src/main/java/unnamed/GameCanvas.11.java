package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	static DataInputStream dataStream = null;

	public static int KEY_BACK = 7;
	public static int KEY_RIGHT = 5;
	public static int KEY_UP = 1;
	public static int KEY_LEFT = 2;

	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public static byte cellSize = 18;
	public byte mode;

	public boolean paused = false;

	DialogScreen ds;

	String guideUrl = "http://mbox.sina.com.cn/sms/guide.php?id=103139&from="
			+ GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST"), moreUrl = "http://mbox.sina.com.cn/sms/more.php?id=103139&from="
			+ GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST");

	private int countdown;
	boolean paused2;
	private int animFrame;
	public int stepX2 = 8; // 速度
	/**
	 * Half of stepX2, so a diagonal step moves twice as far across as down.
	 */
	public int stepY2 = 4;

	private int cameraX2, cameraY2;

	int[] heroIds;
	int[] dropItemIds;
	World gameData;

	int menuIndex;

	Image icon;
	Image[] backgroundImages;
	Vector effectList;
	int menuFrameCount;
	int menuFrame;
	int effectIndex;
	boolean effectActive;
	byte[] flags;
	int fieldHeight;
	int coins;
	Vector messages;
	int messageIndex;
	String message;
	boolean menuOpen;
	int chosenOption;
	int lastTick;
	int speed;
	boolean bottomEnabled;
	int bgColor;
	int fadeTimer;
	boolean confirmed;
	int bobCount;
	boolean autoMode;
	Vector dialogs;
	int coinCount;
	int dialogIndex;
	int coinCount2;
	boolean dirty2;
	boolean actionReady;
	boolean needsRedraw;
	boolean loading;
	boolean dirty3;
	boolean battleOver;
	int choiceIndex;
	int cursorX3;
	int cursorY3;
	int eventMapY;
	boolean battleOver2;
	int gridX;
	int gridY;
	int gridWidth;
	int gridHeight;
	Sprite[][] spriteGrid;
	int gridSelection;
	boolean gridVisible;
	int scrollX;
	int scrollY;
	int scrollMaxX;
	int scrollMaxY;
	int[] itemCounts;
	String hintText;
	int hintTimer;
	String titleText;
	boolean titleVisible;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	byte[][] saveData;
	boolean branchTaken;
	int currentMap;
	int dataLength;
	int[] soundIds;
	int[] rewardValues;
	int[] eventCodes;
	int cameraX;
	int cameraY;


    /**
     * 事件条件判断
     *
     **/
    private boolean handleEvent(int index) {
        // low 4 bits hold the type, the next three 7-bit fields hold map index, x and y
        int type = eventCodes[index] & 0xf;
        new StringBuffer().append("event  ").append(type);

        boolean en_result = false;
        switch (type) {
            case 1:
                int enMapId = (eventCodes[index] >> 4 & 0x7f);

                int enMapX = (eventCodes[index] >> 11 & 0x7f);
                int enMapY = (eventCodes[index] >> 18 & 0x7f);

                new StringBuffer().append("mapIndex  ").append(enMapId).append(
                        "mapX  ").append(enMapX)
                        .append("mapY  ").append(enMapY);
                applyMapEvent(enMapId, enMapX, enMapY);

                en_result = true;
                break;

            case 3:
                // Type 3 reads the same 7-bit map field as type 1 but adds 64, so it reaches maps
                // 64..191. For example a field value of 5 goes to map 69.
                enMapId = (eventCodes[index] >> 4 & 0x7f) + 64;

                enMapX = (eventCodes[index] >> 11 & 0x7f);
                enMapY = (eventCodes[index] >> 18 & 0x7f);

                new StringBuffer().append("mapIndex  ").append(enMapId).append(
                        "mapX  ").append(enMapX)
                        .append("mapY  ").append(enMapY);
                applyMapEvent(enMapId, enMapX, enMapY);

                en_result = true;
                break;
            case 4:
                if (this.flags[82] == 1) {
                    en_result = true;
                }
                break;
            case 2:
                // Null unit slots are skipped. The first unit in state 11 ends the search with
                // true.
                for (byte enemyIdx = 0; enemyIdx < this.gameData.units.length;
                         enemyIdx++) {
                    if (this.gameData.units[enemyIdx] != null
                            && this.gameData.units[enemyIdx].getState() == 11) {
                        en_result = true;
                        return en_result;
                    }
                }
                break;

            default:

        }
        return en_result;
    }

    // Switches to another map if the current progress allows it
    private void applyMapEvent(int mapIndex, int mapX, int mapY) {
        int s_index = findFreeSlot();
        // The row is the first unfinished progress stage and the column is mapIndex - 1, so
        // mapIndex must be at least 1. A -1 entry blocks the switch, and then nothing changes,
        // mode included.
        if (EventTable.mapAccess[s_index][mapIndex - 1] != -1) {
            cursorX3 = mapIndex;
            cursorY3 = mapX;
            eventMapY = mapY;
            pixelToCol(this.gameData.hero.x, this.gameData.hero.y);
            pixelToRow(this.gameData.hero.x, this.gameData.hero.y);
            this.battleOver2 = true;

            if (cursorX3 == 88) {
                this.dataLength = 1;
                this.buildEventChain();
                // Map 88 starts a new chain. dataLength is reset to 1 and soundIds is rebuilt, and
                // soundIds[1] is always 88, so the destination stays map 88.
                cursorX3 = soundIds[this.dataLength];
            } else if (cursorX3 == 89) {
                this.dataLength--;
                // Past index 64 the chain wraps onto entries 21..64 with period 44. For example
                // dataLength 65 gives index 21, 108 gives 64, and 109 gives 21 again, so the index
                // never exceeds soundIds.length - 1.
                if (this.dataLength >= 65) {
                    cursorX3 = soundIds[
                            21 + (dataLength - 65) % 44
                    ];
                } else {
                    cursorX3 = soundIds[this.dataLength];

                }

                // Chain entries 10 and 20 always hold maps 96 and 97. Stepping back onto them
                // places the hero at x 1, y 34 instead of the encoded position.
                if (this.dataLength == 10 || this.dataLength == 20) {
                    cursorY3 = 1;
                    eventMapY = 34;
                }
            } else if (cursorX3 == 90) {
                this.dataLength++;

                if (this.dataLength >= 65) {
                    cursorX3 = soundIds[
                            21 + (dataLength - 65) % 44
                    ];
                } else {
                    cursorX3 = soundIds[this.dataLength];
                }
            }

            // Mode 8 is set only when the switch is allowed. cursorX3, cursorY3 and eventMapY
            // carry the destination map, x and y.
            mode = 8;
        }
    }

    /**
     * Index 0 is never written and stays 0. Index 1 is 88, 10 is 96 and 20 is 97. Other even slots
     * get 92 + randomInt(4) and odd slots 89 + randomInt(3), so each call gives a new chain.
     */
    private void buildEventChain() {
        soundIds = null;
        soundIds = new int[65];
        soundIds[1] = 88;

        for (int sd_i = 2; sd_i < soundIds.length; sd_i++) {
            if (sd_i == 10) {
                soundIds[sd_i] = 96;
            } else if (sd_i == 20) {
                soundIds[sd_i] = 97;
            } else if (sd_i % 2 == 0) {
                this.soundIds[sd_i] =
                        this.randomInt(4) + 92;
            } else {
                this.soundIds[sd_i] = this.randomInt(3) + 89;
            }
        }
    }

    /**
     * Returns the index of the first progress flag still 0. When every flag is set it returns the
     * last index. progressFlags must not be empty, or the result is -1.
     */
    private int findFreeSlot() {
        for (int z_i = 0; z_i < GameConfig.progressFlags.length; z_i++) {
            if (flags[GameConfig.progressFlags[z_i]] == 0) {
                return z_i;
            }
        }

        return GameConfig.progressFlags.length - 1;
    }

    private void resetEventState() {
        if (messages == null) {
            messages = new Vector();
        }
        dirty2 = false;
        // dirty3 makes processEvent run step 0's actions once without re-checking its triggers,
        // which tryConfirmEvent has already checked.
        dirty3 = true;
        menuOpen = false;
        message = null;
        messageIndex = 0;
        chosenOption = 0;
        lastTick = 0;
        bottomEnabled = false;
        bgColor = 0;
        confirmed = false;
        bobCount = 0;
        autoMode = false;
        loading = false;
        dialogIndex = 0;
        coinCount = 0;
        // -1 in fieldHeight and coins turns off camera following in updateSprites, unless a sprite
        // has kind -1 and number -1.
        fieldHeight = -1;
        coins = -1;
        battleOver = false;
        choiceIndex = 0;
    }

    /**
     * Both messages and dialogs must be non-null here. Emptying dialogs lets activateEvents reload
     * the current map's scripts against the flags that the finished event may have changed.
     */
    private void clearEventQueue() {
        this.dirty3 = false;
        this.messages.removeAllElements();
        this.menuOpen = false;
        this.message = null;
        this.messageIndex = 0;
        this.chosenOption = 0;
        this.lastTick = 0;
        this.bottomEnabled = false;
        this.bgColor = 0;
        this.confirmed = false;
        this.bobCount = 0;
        this.autoMode = false;
        this.loading = false;
        this.dialogIndex = 0;
        this.coinCount = 0;
        this.dialogs.removeAllElements();
        this.fieldHeight = -1;
        this.coins = -1;
    }

    /**
     * The camera centers on each sprite of kind 126 in turn, so with several of them the last one
     * wins. Mode 4 is set even when there are none.
     */
    private void centerOnSprite() {
        if (messages != null) {
            for (byte r_j = 0; r_j < messages.size(); r_j++) {
                Sprite sprite;
                if ((sprite = (Sprite) messages.
                        elementAt(r_j)).kind == 126) {
                    // For example, with a 240x320 screen a sprite at (500, 400) gives a camera at
                    // (380, 240).
                    cameraX = sprite.x - (screenWidth >> 1);
                    cameraY = sprite.y - (screenHeight >> 1);
                    gameData.focusOn(sprite.x, sprite.y, true, this);
                    // Shifting right then left clears the low bit, giving the even animation
                    // number.
                    gameData.hero.setAnimation(gameData.hero.animation >> 1 <<
                                 1);
                    cameraX2 = sprite.x;
                    cameraY2 = sprite.y;

                    gameData.hero.direction = sprite.direction;
                }
            }
        }
        mode = 4;
    }

    private boolean checkEventConditions(int eventIndex, int actionIndex) {
        EventScript script = (EventScript) dialogs.elementAt(eventIndex);

        // Every trigger of the step must pass, and the first failure stops the check. A step with
        // no triggers always passes.
        for (byte b_i = 0;
             b_i < script.getTriggers()[actionIndex].
             length;
             b_i++) {
            if (!checkCondition(script, actionIndex, b_i)) {
                return false;
            }

            new StringBuffer().
                    append("deal_eventTriggerJudge ").append(b_i).append(
                             " success! ");
            new StringBuffer().
                    append("eventID ").append(eventIndex).append(
                             " success! ");
        }

        return true;
    }

    private boolean checkCondition(EventScript script, int actionIndex,
                                   int conditionIndex) {

        boolean result = false;
        byte[] eventParams;

        // Byte 0 is the condition type and the rest are its arguments. Type 5 needs at least 12
        // bytes. An unknown type yields false.
        switch ((eventParams = script.getTriggers()[actionIndex][conditionIndex])[0]) {
            case 1:
                result = canContinue();

                break;
            case 3:
                result = isPhase(eventParams[1]);

                break;
            case 5:
                result = matchCells(eventParams[1], eventParams[2],
                                    eventParams[3], eventParams[4],
                                    eventParams[5],
                                    eventParams[6], eventParams[7],
                                    eventParams[8],
                                    eventParams[9],
                                    eventParams[10], eventParams[11]);

                break;
            case 6:
                result = isActionPending(eventParams[1], eventParams[2]);

                break;
            case 15:
                result = isNotOver();

                break;
            case 16:
                result = matchesPath(eventParams[1], eventParams);

                break;
            case 11:
                result = isFinished();

                break;
            case 7:
                result = checkCount(eventParams[1], eventParams[2],
                                    eventParams[3], eventParams[4],
                                    eventParams[5]);

                break;
            case 9:
                result = checkAnyLeft(eventParams[1], eventParams[2]);

                break;
            case 14:
                result = updateFlags();

                break;
            case 12:
                result = isBusy(eventParams[1]);

                break;
            case 8:
                result = isNotPaused();

                break;
            case 23:
                result = checkNoneLeft(eventParams[1], eventParams[2]);

                break;
            case 24:
                result = setBranchTaken(eventParams[1]);

                break;

            case 18:
                result = checkChoice(eventParams[1]);

                break;

            case 20:
                result = checkFlag(eventParams[1], eventParams[2],
                                  eventParams[3]);

                break;

            case 21:
                result = checkOwned(eventParams[1], eventParams[2],
                                    eventParams[3]);

                break;
            case 22:
                result = isCurrentStage(eventParams[1]);

                break;
            case 19:
                result = isMode(eventParams[1]);

                break;
            default:
        }

        return result;
    }

    /**
     * 0 sets branchTaken and any other value clears it. It always returns true, so it never blocks
     * a step.
     */
    private boolean setBranchTaken(byte branchTakenValue) {
        if (branchTakenValue == 0) {
            branchTaken = true;
        } else {
            branchTaken = false;
        }
        return true;
    }


    private void runAction(EventScript script, int p0, int p1) {
        byte[] actionParams;
        // Byte 0 is the action type. Types 5, 6, 7, 8, 14, 20, 24, 33 and unknown types do
        // nothing.
        switch ((actionParams = script.getActions()[p0][p1])[0]) {
            case 3:
                enterBattle(actionParams[1], actionParams[2], actionParams[3], actionParams[4], actionParams[5],
                            actionParams[6]);

                break;
            case 5:
                break;
            case 15:
                reloadMap();

                break;
            case 6:
                break;
            case 21:
                queueAction(actionParams[1]);

                break;
            case 16:
                leaveMap();

                break;
            case 17:
                moveSprite(actionParams[1], actionParams[2], actionParams[3],
                           actionParams[4], actionParams[5]);

                break;
            case 39:
                startBattleIntro();

                break;
            case 25:
                removeCellAt(actionParams[1], actionParams[2]);

                break;
            case 1:
                addSprite(actionParams[1], actionParams[2], actionParams[3],
                          actionParams[4], actionParams[5], actionParams[6],
                          actionParams[7], actionParams[8],
                          actionParams[9]);

                break;
            case 2:
                startDialog(actionParams[1], actionParams[2]);

                break;
            case 7:
                break;
            case 20:
                break;
            case 14:
                break;
            case 13:
                loadMap(actionParams[1], actionParams[2], actionParams[3]);

                break;
            case 38:
                joinTeam(actionParams[1], actionParams[2]);

                break;
            case 12:
                removeFromTeam(actionParams[1]);

                break;
            case 19:
                spawnSprite(actionParams[1], actionParams[2], actionParams[3],
                            actionParams[4], actionParams[5], actionParams[6],
                            actionParams[7], actionParams[8]);

                break;
            case 8:
                break;
            case 9:
                setFlag(actionParams[1]);

                break;
            case 22:
                applyAbility(actionParams[1]);

                break;
            case 40:
                resetState();

                break;
            case 34:
                addItemCount(actionParams[1], actionParams[2]);

                break;
            case 10:
                clearFlag(actionParams[1]);

                break;
            case 35:
                loseItem(actionParams[1], actionParams[2]);

                break;
            case 36:
                equipItem(actionParams[1]);

                break;
            case 37:
                recruitDirect(actionParams[1]);

                break;
            case 4:
                gainItem(actionParams[1], actionParams[2]);

                break;
            case 18:
                setBackground(actionParams[1]);

                break;
            case 23:
                advanceTurn(actionParams[1]);

                break;
            case 24:
                break;
            case 30:
                teleportTo(actionParams[1], actionParams[2], actionParams[3]);

                break;
            case 33:
                break;
            case 26:
                playMusic(actionParams[1], actionParams[2]);

                break;
            case 27:
                updateSprite(actionParams[1], actionParams[2], actionParams[3],
                             actionParams[4], actionParams[5]);

                break;
            case 11:
                recruit(actionParams[1]);

                break;
            case 32:
                scaleValue(actionParams[1], actionParams[2]);

                break;
            case 29:
                selectAction(actionParams[1], actionParams[2], actionParams[3]);

                break;
            case 28:
                refreshWallet();

                break;
            case 42:
                setAction(actionParams[1]);

                break;
            case 41:
                requestReload();

                break;
            default:
        }
    }

    /**
     * Advances one frame per call. After the last frame, index menuFrameCount - 1, the menu
     * closes. A count of 0 or 1 closes it on the first call.
     */
    private void advanceMenuFrame() {
        if (menuOpen) {
            if (menuFrame < menuFrameCount - 1) {
                menuFrame++;
                return;
            }
            menuOpen = false;
        }
    }

    private void beginEventResult() {
        // With branchTaken set the event result goes to mode 17 with countdown reset. Otherwise it
        // goes to mode 9.
        if (branchTaken == true) {
            countdown = 0;
            mode = 17;
            return;
        }
        mode = 9;
    }

    private void tryConfirmEvent() {
        // actionReady stays true unless an event is started. Scanning happens only when animFrame
        // is 0.
        actionReady = true;

        if (dialogs != null) {
            if (animFrame == 0) {
                new StringBuffer().
                        append("gameEvent size! ").append(dialogs.size());

                // Scripts are tried in load order, and only the first one whose step-0 triggers
                // all pass is started.
                for (byte b_i = 0; b_i < dialogs.size(); b_i++) {
                    if (checkEventConditions(b_i, 0)) {
                        resetEventState();
                        // dialogIndex is set after resetEventState, because the reset zeroes it.
                        dialogIndex = b_i;

                        coinCount2 = ((EventScript) dialogs.
                                         elementAt(dialogIndex)).
                                             id;

                        actionReady = false;

                        beginEventResult();

                        new StringBuffer().
                                append("deal_eventConfirm ").append(
                                        ( (EventScript) dialogs.
                                         elementAt(
                                                 dialogIndex)).
                                        id).
                                append(" success! ");

                        break;
                    }
                }
            }
        }
    }

    private void processEvent() {
        if ((dialogs.
             elementAt(dialogIndex)) != null) {
            if (this.actionReady == false) {
                // First pass after an event starts. It runs the current step's actions even if
                // that step's triggers would now fail.
                if (
                        this.dirty3 == true) {
                    needsRedraw = false;
                    this.menuOpen = false;
                    this.bottomEnabled = false;
                    this.confirmed = false;
                    this.autoMode = false;
                    this.loading = false;

                    EventScript script;
                    script = (EventScript) dialogs.elementAt(dialogIndex);

                    new StringBuffer().
                            append("deal event ").append(coinCount).
                            append(" ! ");

                    for (
                            byte b_i = 0; b_i < script.getActions()[coinCount].
                            length; b_i++) {
                        runAction(script, coinCount, b_i);

                        new StringBuffer().append("deal_eventAction ").
                                append(b_i).append(" success! ");
                    }

                    // If no action set actionReady, the event moves to its next step, and that
                    // step waits for its triggers on later calls. Otherwise the event ends, and
                    // the event list is cleared and rebuilt for the current map.
                    if (!actionReady) {
                        coinCount++;
                    } else {
                        clearEventQueue();
                        activateEvents();
                    }

                    dirty3 = false;
                    return ;
                }

                // Later steps run only when all their triggers pass. Otherwise the event waits at
                // step coinCount.
                if (checkEventConditions(dialogIndex, coinCount)) {
                    needsRedraw = false;
                    this.menuOpen = false;
                    this.bottomEnabled = false;
                    this.confirmed = false;
                    this.autoMode = false;
                    this.loading = false;

                    EventScript script;
                    script = (EventScript) dialogs.elementAt(dialogIndex);

                    new StringBuffer().
                            append("deal event ").append(coinCount).
                            append(" ! ");

                    for (
                            byte b_i = 0; b_i < script.getActions()[coinCount].
                            length; b_i++) {
                        runAction(script, coinCount, b_i);

                        new StringBuffer().append("deal_eventAction ").
                                append(b_i).append(" success! ");
                    }

                    if (!actionReady) {
                        coinCount++;
                    } else {
                        clearEventQueue();
                        activateEvents();
                    }
                }
            }
        }
    }

    public final void activateEvents() {
        for (byte be_i = 0; be_i < EventTable.rules.length; be_i++) {
            // Entry [0][0] is the map number. Blocks [1] and [2] are condition blocks laid out as
            // type, then pairs of flag index and wanted value. Both blocks must pass.
            if (EventTable.rules[be_i][0][0] == currentMap) {
                int leftCond = 0;
                int rightCond = 0;

                // condition type: 3 always, 0 one flag, 1 any listed flag, 2 all listed flags
                if (EventTable.rules[be_i][1][0] ==
                    3) {
                    leftCond = 1;
                } else if (EventTable.rules[be_i][1][0] ==
                           0) {
                    if (EventTable.rules[be_i][1][2] ==
                        1) {
                        if (flags[EventTable.rules[be_i][1][
                                1]] == 1) {
                            leftCond = 1;
                        }
                    } else if (EventTable.rules[be_i][1][2] ==
                        2) {
                        if (flags[EventTable.rules[be_i][1][
                                1]] == 0) {
                            leftCond = 1;
                        }
                    }
                } else if (EventTable.rules[be_i][1][0] ==
                           1) {
                    // (length - 1) / 2 pairs. For example a block of length 7 has 3 pairs. Wanted
                    // value 1 means the flag must be 1 and 2 means it must be 0. Other values
                    // never match.
                    for (byte pairIdx = 0; pairIdx < (EventTable.rules[be_i][1].length - 1) / 2;
                         pairIdx++) {
                        if (EventTable.rules[be_i][1][pairIdx * 2 +
                            2] ==
                            1) {
                            if (flags[EventTable.rules[be_i][1][
                                    pairIdx *
                                    2 + 1]] ==
                                1) {
                                leftCond = 1;
                                break;
                            }
                        } else if (EventTable.rules[be_i][1][
                                           pairIdx * 2 + 2] ==
                                   2) {
                            if (flags[EventTable.rules[be_i][1][
                                    pairIdx *
                                    2 + 1]] ==
                                0) {
                                leftCond = 1;
                                break;
                            }
                        }
                    }
                } else if (EventTable.rules[be_i][1][0] ==
                           2) {
                    // The all-flags block starts as passing, so it passes when it has no pairs. A
                    // pair with a wanted value other than 1 or 2 cannot make it fail.
                    leftCond = 1;

                    for (byte pairIdx = 0; pairIdx < (EventTable.rules[be_i][1].length - 1) / 2;
                         pairIdx++) {
                        if (EventTable.rules[be_i][
                            1][pairIdx * 2 + 2] == 1) {
                            if (flags[EventTable.rules[
                                    be_i][1][pairIdx *
                                    2 + 1]] == 0) {
                                leftCond = 0;
                                break;
                            }
                        } else if (EventTable.rules[be_i][
                                           1][pairIdx * 2 + 2] == 2) {
                            if (flags[EventTable.rules[
                                    be_i][1][pairIdx *
                                    2 + 1]] == 1) {
                                leftCond = 0;
                                break;
                            }
                        }
                    }
                }

                if (EventTable.rules[be_i][2][0] == 3) {
                    rightCond = 1;
                } else if (EventTable.rules[be_i][2][0] == 0) {
                    if (EventTable.rules[be_i][2][2] ==
                        1) {
                        if (flags[EventTable.rules[be_i][2][
                                1]] == 1) {
                            rightCond = 1;
                        }
                    } else if (EventTable.rules[be_i][2][2] ==
                        2) {
                        if (flags[EventTable.rules[be_i][2][
                                1]] == 0) {
                            rightCond = 1;
                        }
                    }
                } else if (EventTable.rules[be_i][2][0] == 1) {
                    for (byte pairIdx = 0; pairIdx < (EventTable.rules[be_i][2].length - 1) / 2;
                         pairIdx++) {
                        if (EventTable.rules[be_i][2][pairIdx * 2 +
                            2] ==
                            1) {
                            if (flags[EventTable.rules[be_i][2][
                                    pairIdx *
                                    2 + 1]] ==
                                1) {
                                rightCond = 1;
                                break;
                            }
                        } else if (EventTable.rules[be_i][2][
                                           pairIdx * 2 + 2] ==
                                   2) {
                            if (flags[EventTable.rules[be_i][2][
                                    pairIdx *
                                    2 + 1]] ==
                                0) {
                                rightCond = 1;
                                break;
                            }
                        }
                    }
                } else if (EventTable.rules[be_i][2][0] ==
                           2) {
                    rightCond = 1;

                    for (byte pairIdx = 0; pairIdx < (EventTable.rules[be_i][2].length - 1) / 2;
                         pairIdx++) {
                        if (EventTable.rules[be_i][
                            2][pairIdx * 2 + 2] == 1) {
                            if (flags[EventTable.rules[
                                    be_i][2][pairIdx *
                                    2 + 1]] == 0) {
                                rightCond = 0;
                                break;
                            }
                        } else if (EventTable.rules[be_i][
                                           2][pairIdx * 2 + 2] == 2) {
                            if (flags[EventTable.rules[
                                    be_i][2][pairIdx *
                                    2 + 1]] == 1) {
                                rightCond = 0;
                                break;
                            }
                        }
                    }
                }

                // Rules 107 and 108 are never loaded here even when they match. Each matching rule
                // loads event<rule index>.dat and appends it to dialogs without removing earlier
                // scripts.
                if (leftCond != 0 && rightCond != 0) {
                    if (be_i != 107 && be_i != 108) {
                        new StringBuffer().append("active event ").append(be_i).
                                append("! ");

                        loadEventFile(be_i);
                    }
                }

            }

        }

    }

    /**
     * A new messages vector is made, but the dialogs vector is reused when present. dialogIndex
     * and coinCount go back to the first script and step.
     */
    private void resetEventList() {
        messages = null;
        messages = new Vector();

        if (dialogs != null) {
            dialogs.removeAllElements();
        } else {
            dialogs = new Vector();
        }

        coinCount = 0;
        dialogIndex = 0;
    }

    /**
     * Layout: step count byte, text count byte, then for each step a trigger count and a
     * length-prefixed byte list per trigger, and an action count and a length-prefixed byte list
     * per action, then the texts in readUTF format. Counts are signed bytes, so a value above 127
     * is read as negative.
     */
    private void loadEventFile(int eventNo) {
        String filePath;
        filePath = GameConfig.dataPath +
                			"/event" + eventNo + ".dat";

        try {
            dataStream = null;
            dataStream = new DataInputStream((filePath.getClass().
                    getResourceAsStream(filePath)));
            int parameterLength = 0;
            EventScript script = new EventScript();

            byte stepCount = dataStream.readByte();

            script.triggers = new byte[stepCount][][];

            script.actions = new byte[stepCount][][];

            int stringLength = 0;

            byte capacityLength = dataStream.readByte();

            script.texts = new String[capacityLength];

            for (int stepIdx = 0; stepIdx < stepCount; stepIdx++) {
                byte triggerCount = dataStream.readByte();
                script.triggers[stepIdx] = new byte[triggerCount][];

                for (byte trIdx = 0; trIdx < triggerCount; trIdx++) {
                    byte paramCount = dataStream.readByte();
                    script.triggers[stepIdx][trIdx] = new byte[paramCount];

                    for (byte conditionIdx = 0; conditionIdx < paramCount;
                         conditionIdx++) {

                        script.triggers[stepIdx][trIdx][conditionIdx] = dataStream.
                                readByte();

                        new StringBuffer().append("tr").append(conditionIdx).
                                append(":").append(script.triggers[stepIdx][
                                trIdx][conditionIdx]);
                    }
                }

                byte actionCount = dataStream.readByte();

                script.actions[stepIdx] = new byte[actionCount][];

                for (byte actionIdx = 0; actionIdx < actionCount; actionIdx++) {
                    byte paramCount = dataStream.readByte();

                    script.actions[stepIdx][actionIdx] = new byte[paramCount];

                    for (byte conditionIdx = 0; conditionIdx < paramCount;
                         conditionIdx++) {

                        script.actions[stepIdx][actionIdx][conditionIdx] = dataStream.
                                readByte();

                        new StringBuffer().append("ac").append(conditionIdx).
                                append(":").append(script.actions[stepIdx][
                                actionIdx][conditionIdx]);
                    }
                }
            }

            for (int textIdx = 0; textIdx < capacityLength; textIdx++) {

                script.texts[textIdx] = dataStream.readUTF();


                new StringBuffer().append("tk").append(textIdx).append(":").
                        append(script.texts[textIdx]);
            }

            // The script is added only after the whole file has been read. Any failure, a missing
            // resource included, is caught below and adds nothing.
            script.id = eventNo;
            dialogs.addElement(script);

            new StringBuffer().append("load event").append(eventNo).append(
                    " success! ");

            dataStream.close();
            dataStream = null;
        }

        catch (Exception e) {
            new StringBuffer().append("load event").append(eventNo).append(
                    " fail! ");

        }

    }

    private void updateSprites() {
        loading = false;

        if (messages != null) {
            for (byte i_j = 0; i_j < messages.size(); i_j++) {
                Sprite sprite = (Sprite) messages.
                                   elementAt(i_j);

                int newX = tileToPixelX(sprite.tileX,
                                        sprite.tileY);
                int newY = tileToPixelY(sprite.tileX,
                                        sprite.tileY);

                pixelToCol(sprite.x, sprite.y);
                pixelToRow(sprite.x, sprite.y);

                // A sprite is at rest when its pixel position equals that of its tile. loading
                // becomes true while any sprite still has waitFrames left or is moving, so callers
                // can wait on it.
                if (newX == sprite.x && newY == sprite.y) {
                    if (sprite.waitFrames > 0) {

                        if (sprite.animated == true) {
                            // Kinds 110..126 show the even (low bit cleared) animation while
                            // standing.
                            if (sprite.kind >= 110 &&
                                sprite.kind <
                                127) {
                                sprite.setAnimation(sprite.animation >>
                                              1 <<
                                              1);
                            } else {
                                sprite.setAnimation(sprite.animation);
                            }

                            sprite.waitFrames--;
                        }

                        loading = true;

                    } else {
                        if (sprite.animated == true) {
                            if (sprite.kind >= 110 &&
                                sprite.kind <
                                127) {
                                sprite.setAnimation(sprite.animation >>
                                              1 <<
                                              1);
                            }
                        }
                    }
                } else {
                    // Each frame moves stepX2 * speed pixels across and stepY2 * speed down or up.
                    // With the defaults that is 8 and 4 per unit of speed.
                    if (sprite.x < newX) {
                        sprite.x += this.stepX2 * sprite.speed;
                    } else {
                        sprite.x -= this.stepX2 * sprite.speed;
                    }

                    if (sprite.y < newY) {
                        sprite.y += this.stepY2 * sprite.speed;
                    } else {
                        sprite.y -= this.stepY2 * sprite.speed;
                    }

                    loading = true;

                    if (sprite.animated == true) {
                        sprite.setAnimation(sprite.animation);
                    }
                }

                // The camera keeps the sprite whose kind and number equal fieldHeight and coins at
                // the screen center.
                if (fieldHeight == sprite.kind &&
                    coins ==
                    sprite.number) {
                    cameraX = sprite.x -
                              (screenWidth >>
                                     1);
                    cameraY = sprite.y -
                              (screenHeight >>
                                     1);
                }
            }
        }
    }

    private void updateMovement() {
        if (this.bottomEnabled) {

            // The pan aims to center tile (chosenOption, lastTick). It stops once the tile under
            // the screen center is that tile, not when the exact pixel target is reached.
            int targetCameraX = tileToPixelX(chosenOption, lastTick) -
                            (screenWidth >>
                             1);
            int targetCameraY = tileToPixelY(chosenOption, lastTick) -
                             (screenHeight >> 1);

            int currentPixelX = pixelToCol(cameraX +
                    (screenWidth >>
                     1),
                    cameraY +
                    (screenHeight >>
                     1));
            int currentPixelY = pixelToRow(cameraX +
                    (screenWidth >>
                     1),
                    cameraY +
                    (screenHeight >>
                     1));

            if (currentPixelX == chosenOption &&
                currentPixelY == lastTick) {
                this.bottomEnabled = false;
            } else {
                if (cameraX < targetCameraX) {
                    cameraX += this.stepX2 * speed;
                }

                else if (cameraX > targetCameraX) {
                    cameraX -= this.stepX2 * speed;
                }

                if (cameraY < targetCameraY) {
                    cameraY += this.stepY2 * speed;
                }

                else if (cameraY > targetCameraY) {
                    cameraY -= this.stepY2 * speed;
                }

                bottomEnabled = true;
            }
        }

        if (autoMode) {
            if (bobCount > 0) {
                // Shake alternates +2 and -2 starting from bobCount's parity. For example 4 gives
                // +2, -2, +2, -2 and ends where it began, while 3 gives -2, +2, -2 and leaves a -2
                // offset.
                cameraY += bobCount %
                           2 ==
                           0 ? 2 : -2;

                bobCount--;
            } else {
                autoMode = false;
            }

        }

        if (this.confirmed) {
            fadeTimer--;

            // fadeTimer must be positive when confirmed is set, since the flag clears only when
            // the count reaches exactly 0.
            if (fadeTimer == 0) {
                confirmed =
                        false;
            }
        }

        // The viewport is clamped only while no pan or shake is running, so both may move it past
        // the bounds for a time.
        if (bottomEnabled == false && autoMode == false) {
            clampViewport();
        }
    }

}
