package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener {
    /**
     * These key and mode codes are public statics, so other classes can change them at run time.
     */
    public static int KEY_BACK = 7;
    private byte pendingState;
    public static Graphics graphics;

    private boolean scrollingMap;

    // Searches growing rings around the given cell for a passable cell that no sprite stands on.
    private int[] findFreeNeighbour(int centerX, int centerY) {
        int[] position = new int[2];
        // The search stops once the ring's right edge would pass the map width. Cells beyond the
        // other edges are skipped one by one by the bounds checks. If no cell qualifies, the array
        // comes back as {0, 0}.
        for (int radius = 1; centerX + radius < blockWidth; radius++) {
            for (int offset = 0; offset < radius * 2; offset++) {
                int blockId;
                if (centerX - radius + offset >= 0
                        && (centerX - radius + offset) <= (blockWidth - 1)
                        && (centerY - radius) >= 0
                        && (centerY - radius) <= (blockHeight - 1)) {
                    // The block byte is signed, so shifting right by 6 keeps its top two bits with
                    // sign extension and gives -2..1. Cells whose value is -2 are never returned.
                    blockId = blockData[(centerY - radius) * blockWidth
                            + centerX - radius + offset] >> 6;
                    if (blockId != -2) {
                        // This stays true only when no sprite in messages has this col/row. A
                        // false value makes the cell be skipped.
                        boolean occupied = true;
                        for (byte index = 0; index < messages.size(); index++) {
                            Sprite sprite = (Sprite) messages.elementAt(index);
                            if (centerX - radius + offset == sprite.col
                                    && (centerY - radius) == sprite.row) {
                                occupied = false;
                                break;
                            }
                        }
                        if (occupied) {
                            position[0] = centerX - radius + offset;
                            position[1] = centerY - radius;
                            return position;
                        }
                    }
                }
                if (centerX + radius >= 0
                        && (centerX + radius) <= (blockWidth - 1)
                        && (centerY - radius + offset) >= 0
                        && (centerY - radius + offset) <= (blockHeight - 1)) {
                    blockId = blockData[(centerY - radius + offset) * blockWidth
                            + centerX + radius] >> 6;
                    if (blockId != -2) {
                        boolean occupied = true;
                        for (byte index = 0; index < messages.size(); index++) {
                            Sprite sprite = (Sprite) messages.elementAt(index);
                            if (centerX + radius == sprite.col
                                    && (centerY - radius + offset) == sprite.row) {
                                occupied = false;
                                break;
                            }
                        }
                        if (occupied) {
                            position[0] = centerX + radius;
                            position[1] = centerY - radius + offset;
                            return position;
                        }
                    }
                }
                if (centerX + radius - offset >= 0
                        && (centerX + radius - offset) <= (blockWidth - 1)
                        && (centerY + radius) >= 0
                        && (centerY + radius) <= (blockHeight - 1)) {
                    blockId = blockData[(centerY + radius) * blockWidth
                            + centerX + radius - offset] >> 6;
                    if (blockId != -2) {
                        boolean occupied = true;
                        for (byte index = 0; index < messages.size(); index++) {
                            Sprite sprite = (Sprite) messages.elementAt(index);
                            if (centerX + radius - offset == sprite.col
                                    && (centerY + radius) == sprite.row) {
                                occupied = false;
                                break;
                            }
                        }
                        if (occupied) {
                            position[0] = centerX + radius - offset;
                            position[1] = centerY + radius;
                            return position;
                        }
                    }
                }
                if (centerX - radius >= 0
                        && (centerX - radius) <= (blockWidth - 1)
                        && (centerY + radius - offset) >= 0
                        && (centerY + radius - offset) <= (blockHeight - 1)) {
                    blockId = blockData[(centerY + radius - offset) * blockWidth
                            + centerX - radius] >> 6;
                    if (blockId != -2) {
                        boolean occupied = true;
                        for (byte index = 0; index < messages.size(); index++) {
                            Sprite sprite = (Sprite) messages.elementAt(index);
                            if (centerX - radius == sprite.col
                                    && (centerY + radius - offset) == sprite.row) {
                                occupied = false;
                                break;
                            }
                        }
                        if (occupied) {
                            position[0] = centerX - radius;
                            position[1] = centerY + radius - offset;
                            return position;
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * This records the code in bagUsed and turns on autoMode. autoMode then keeps updateFlags from
     * requesting a redraw.
     */
    private void queueAction(int code) {
        bagUsed = code;
        autoMode = true;
    }

    /**
     * The state is saved before any branch. For index 1..3 at level 1, only hasTimer is set. Other
     * levels remember the current mode and open the command menu for 6 timer ticks. Indexes
     * outside 1..3 set hasTimer directly.
     */
    private void applyAbility(byte index) {
        saveState();
        if (index > 0 && index < 4) {
            if (abilityLevels[index - 1] == 1) {
                hasTimer = true;
                return;
            }
            pendingState = mode;
            animationTimer = 6;
            command.show(mode, new short[] {0, 2, 3});
            return;
        }
        hasTimer = true;
    }

    /**
     * A victoryFlag of 1 applies the map's attack and reloads the map before the stage advances.
     * countAc always becomes the current dialog's stage plus one.
     */
    private void advanceTurn(int victoryFlag) {
        if (victoryFlag == 1) {
            performAttack(GameConfig.mapAttacks[currentMap - 1]);
            loadMap(currentMap, true);
            stopLoading();
        }
        countAc = ((EventScript) dialogs.elementAt(dialogIndex)).stage + 1;
        centerOnSprite();
        actionCode = -1;
        actionReady = true;
    }

    /**
     * Only the first sprite whose id equals col and whose type equals row is removed. A null
     * messages does nothing.
     */
    private void removeCellAt(int col, int row) {
        if (messages != null) {
            for (byte index = 0; index < messages.size(); index++) {
                Sprite sprite = (Sprite) messages.elementAt(index);
                if (sprite.id == col && sprite.type == row) {
                    messages.removeElementAt(index);
                    return;
                }
            }
        }
    }

    /**
     * A set hasTimer takes the yes branch. For item 1..3 it also records flag item-1 and adds 3000
     * money, capped at 999999. For example, 998000 becomes 999999, not 1001000.
     */
    private void setNextState(byte yesState, byte noState,
            byte actionItem) {
        if (hasTimer) {
            if (actionItem > 0 && actionItem < 4) {
                saveFlag((byte) (actionItem - 1));
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney()
                        + 3000, 999999));
            }
            coinCount = yesState;
            return;
        }
        coinCount = noState;
    }

    private boolean canContinue() {
        return true;
    }

    private boolean isCurrentStage(int stageIndex) {
        if (countAc == stageIndex) {
            return true;
        }
        return false;
    }

    /**
     * An expectedValue of 0 passes when the flag is 1, and any other value passes when the flag is
     * 0. Only a failed check writes targetState to coinCount.
     */
    private boolean checkFlag(int flagIndex, int expectedValue,
            int targetState) {
        if (expectedValue == 0) {
            if (flags[flagIndex] == 1) {
                return true;
            }
        } else if (flags[flagIndex] == 0) {
            return true;
        }
        coinCount = targetState;
        return false;
    }

    private boolean isBusy2(int bagLimit) {
        if (dataLength == bagLimit) {
            return true;
        }
        return false;
    }

    private boolean isPhase(int phaseIndex) {
        if (currentMap == phaseIndex) {
            return true;
        }
        return false;
    }

    private boolean isNotPaused() {
        if (!paused2) {
            return true;
        }
        return false;
    }

    /**
     * A sprite matches on id and type. Its pixel position is turned into a cell and compared with
     * the four given cells, and only on currentMap.
     */
    private boolean matchCells(int mapId, int type1,
            int type2, int col1, int row1, int col2, int row2, int col3,
            int row3, int col4, int row4) {
        if (mapId == currentMap) {
            for (byte index = 0; index < messages.size(); index++) {
                Sprite sprite;
                if ((sprite = (Sprite) messages.elementAt(index)).id == type1 && sprite.type == type2) {
                    int col5 = pixelToCol(sprite.x, sprite.y);
                    int row5 = pixelToRow(sprite.x, sprite.y);
                    if ((col5 == col1 && row5 == row1)
                            || (col5 == col2 && row5 == row2)
                            || (col5 == col3 && row5 == row3)
                            || (col5 == col4 && row5 == row4)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isActionPending(int mapId, int type) {
        // Negative codes are mapped above 128. For example, -5 becomes 133, so they cannot collide
        // with non-negative codes.
        if (type < 0) {
            type = 128 - type;
        }
        if (currentMap == mapId && actionCode == type) {
            return true;
        }
        // A mapId of 0 matches action code 100 on maps 3, 14, 21 and 32, whatever the exact code
        // test gave.
        if (mapId == 0 && (currentMap == 3 || currentMap == 14
                || currentMap == 21 || currentMap == 32)) {
            if (actionCode == 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * A kind of 1 counts matching units one by one. Any other kind takes the stored count of the
     * first matching enemy. Mode 0 passes when the count is at least threshold, and any other mode
     * passes when it is below. coinCount receives the target of whichever branch was taken.
     */
    private boolean checkCount(int unitIndex, int threshold,
            int mode, int conditionYes, int conditionNo) {
        int totalCount = 0;
        if (EventTable.entries[unitIndex - 1].getKind() == 1) {
            if (gameData.units != null) {
                for (byte index = 0; index < gameData.units.length; index++) {
                    if (gameData.units[index] != null
                            && gameData.units[index].getId() == unitIndex) {
                        totalCount++;
                    }
                }
            }
        } else if (gameData.enemies != null) {
            for (byte index = 0; index < gameData.enemies.length; index++) {
                if (gameData.enemies[index] != null
                        && gameData.enemies[index].getId() == unitIndex) {
                    // counts is indexed by id-1, so ids start at 1.
                    totalCount = gameData.counts[gameData.enemies[index].getId() - 1];
                    break;
                }
            }
        }
        if (mode == 0) {
            if (totalCount >= threshold) {
                coinCount = conditionYes;
                return true;
            }
            coinCount = conditionNo;
        } else {
            if (totalCount < threshold) {
                coinCount = conditionYes;
                return true;
            }
            coinCount = conditionNo;
        }
        return false;
    }

    /**
     * unlocked is indexed by unitIndex minus GameConfig.firstItemId, so unitIndex must not be
     * below that id. Mode 0 also accepts a match in owned.
     */
    private boolean checkOwned(int unitIndex, int mode,
            int conditionNo) {
        boolean result = false;
        if (mode == 0) {
            for (byte index = 0; index < gameData.owned.length; index++) {
                if (gameData.owned[index] == unitIndex) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                for (byte index = 0; index < gameData.unlocked.length; index++) {
                    if (gameData.unlocked[unitIndex
                            - GameConfig.firstItemId] == 1) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            for (byte index = 0; index < gameData.unlocked.length; index++) {
                if (gameData.unlocked[unitIndex
                        - GameConfig.firstItemId] == 1) {
                    result = true;
                    break;
                }
            }
        }
        if (result) {
            return true;
        }
        coinCount = conditionNo;
        return false;
    }

    /**
     * This passes only when owned has no match. A slotIndex of -1 counts any positive entry as a
     * match. On failure, coinCount is set to conditionNo.
     */
    private boolean checkNoneLeft(int slotIndex,
            int conditionNo) {
        boolean result = false;
        for (byte index = 0; index < gameData.owned.length; index++) {
            if (slotIndex == -1 && gameData.owned[index] > 0) {
                result = true;
                break;
            }
            if (gameData.owned[index] == slotIndex) {
                result = true;
                break;
            }
        }
        if (result) {
            coinCount = conditionNo;
            return false;
        }
        return true;
    }

    /**
     * This is the converse of checkNoneLeft: it passes when a match exists. A slotIndex of -1
     * matches only positive entries.
     */
    private boolean checkAnyLeft(int slotIndex,
            int conditionNo) {
        boolean result = false;
        for (byte index = 0; index < gameData.owned.length; index++) {
            if (slotIndex == -1 && gameData.owned[index] > 0) {
                result = true;
                break;
            }
            if (gameData.owned[index] == slotIndex
                    && slotIndex != -1) {
                result = true;
                break;
            }
        }
        if (result) {
            return true;
        }
        coinCount = conditionNo;
        return false;
    }

    private boolean isFinished() {
        return false;
    }

    /**
     * This returns true only while actionIndex2 equals KEY_NUM5 or MODE_MENU.
     */
    private boolean isBusy(int priority) {
        if (actionIndex2 != Canvas.KEY_NUM5
                && actionIndex2 != MODE_MENU) {
            return false;
        }
        return true;
    }

    /**
     * A redraw is requested only when none of loading, menuOpen, bottomEnabled, confirmed or
     * autoMode is set. dirty2 is set every time.
     */
    private boolean updateFlags() {
        dirty2 = true;
        needsRedraw = !loading && !menuOpen
                && !bottomEnabled && !confirmed
                && !autoMode;
        return needsRedraw;
    }

    private boolean isNotOver() {
        if (!menuOpen) {
            return true;
        }
        return false;
    }

    /**
     * The first two bytes of unitIds are skipped, and the rest are col/row pairs. For example, a
     * length of 8 gives 3 pairs. A length below 4 checks nothing.
     */
    private boolean matchesPath(int mapId, byte[] unitIds) {
        if (currentMap == mapId) {
            int col = pixelToCol(gameData.player.x,
                    gameData.player.y);
            int row = pixelToRow(gameData.player.x,
                    gameData.player.y);
            for (byte index = 0; index < (unitIds.length - 2) >> 1; index++) {
                if (col == unitIds[index * 2 + 2] && row == unitIds[index * 2 + 3]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With a positive wallet count, only item 0 passes. With a count of zero or less, every other
     * item passes.
     */
    private boolean checkChoice(byte item) {
        if (gameData.wallet.getCount() > 0) {
            if (item == 0) {
                return true;
            }
            return false;
        }
        if (item == 0) {
            return false;
        }
        return true;
    }

    public final int randomInt(int max) {
        if (max > 0) {
            // The shift pair clears the sign bit, so the remainder is never negative and the
            // result falls in 0..max-1. For example, -7 becomes 2147483641 before the modulo. When
            // max is zero or negative, the result is 0.
            return (random.nextInt() << 1 >>> 1) % max;
        }
        return 0;
    }

    /**
     * Each line ends at the first fallbackBreak if the text before it fits. Otherwise the cut is
     * searched by stepping one character at a time from the previous line's length. A positive
     * charWidth estimates width as characters times charWidth, and a negative one measures with
     * the font. Any exception ends wrapping and returns the lines built so far.
     */
    public final Vector wrapText(Font font, String text,
            int maxWidth, String preferredBreak, String fallbackBreak, int charWidth) {
        Vector lines = new Vector();
        String remaining = text;
        int lastAdded = 1;
        int maxCharsPerLine = charWidth > 0 ? charWidth : 0;
        try {
            while (!remaining.equals("")) {
                int breakAt;
                // The break must be past index 0, so a break string at the very start does not end
                // a line here.
                if ((breakAt = remaining.indexOf(fallbackBreak)) > 0) {
                    if (charWidth < 0) {
                        if (font.stringWidth(remaining.substring(0, breakAt - 1)) >= maxWidth) {
                            breakAt = -1;
                        }
                    } else if (charWidth > 0
                            && (remaining.substring(0, breakAt - 1)).length() * maxCharsPerLine >= maxWidth) {
                        breakAt = -1;
                    }
                }
                if (breakAt == -1) {
                    if (lastAdded > remaining.length()) {
                        breakAt = remaining.length();
                    } else {
                        breakAt = lastAdded;
                        int direction;
                        if (charWidth > 0) {
                            direction = (remaining.substring(0, breakAt)).length()
                                    * maxCharsPerLine > maxWidth ? -1 : 1;
                        } else {
                            direction = font.stringWidth(remaining.substring(0,
                                    breakAt)) > maxWidth ? -1 : 1;
                        }
                        if (breakAt < remaining.length()) {
                            if (charWidth < 0) {
                                while (true) {
                                    if (font.stringWidth(remaining.substring(0, breakAt)) <= maxWidth
                                            && font.stringWidth(remaining.substring(0, breakAt + 1)) > maxWidth) {
                                        break;
                                    }
                                    if ((breakAt += direction) != remaining.length()) {
                                        continue;
                                    }
                                    break;
                                }
                            } else {
                                while (true) {
                                    if (GameConfig.lineBreakChars.indexOf(remaining.charAt(breakAt)) < 0
                                            && ((remaining.substring(0, breakAt)).length()
                                            * maxCharsPerLine <= maxWidth && (remaining.substring(0,
                                            breakAt + 1)).length() * maxCharsPerLine <= maxWidth
                                            || GameConfig.noBreakChars.indexOf(remaining.charAt(breakAt)) > 0)
                                            && (breakAt += direction) != remaining.length()) {
                                        continue;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // The next line's search starts from this length, so lines of similar width need
                // only a few steps.
                lastAdded = breakAt;
                lines.addElement(remaining.substring(0, breakAt));
                if (breakAt == remaining.length()) {
                    remaining = "";
                    continue;
                }
                // One leading fallbackBreak is dropped so that the next line does not start with
                // it.
                if ((remaining = remaining.substring(breakAt)).substring(0, 1)
                        .equals(fallbackBreak)) {
                    remaining = remaining.substring(1);
                }
            }
        } catch (Exception e) {
            String message = "getSubsection:" + e;
        }
        return lines;
    }

    public static final boolean isClear(int x1, int y1, int x2,
            int y2, int x3, int y3, int px, int py) {
        // This returns true whenever the first point is level with or below py. Otherwise every
        // point must satisfy |dx| >= 2*|dy|. For example, dx=4 with dy=2 passes, and dx=3 with
        // dy=2 fails.
        if (y1 - py >= 0) {
            return true;
        }
        if (Math.abs(x1 - px) * 5
                >= Math.abs(y1 - py) * 10
                && Math.abs(x2 - px) * 5
                >= Math.abs(y2 - py) * 10
                && Math.abs(x3 - px) * 5
                >= Math.abs(y3 - py) * 10) {
            return true;
        }
        return false;
    }

    static DataInputStream dataStream = null;

    /**
     * Any failure, including a missing resource, gives null. The shared stream field is cleared
     * before and after reading.
     */
    private Image loadImage(String resourcePath, int size) {
        Image image = null;
        try {
            dataStream = null;
            dataStream = new DataInputStream("a".getClass()
                    .getResourceAsStream(resourcePath));
            image = readPng(dataStream);
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
            new StringBuffer().append("Error! === LoadImage").append(e)
                    .toString();
        }
        return image;
    }

    static byte PNG_SIGNATURE[] = {(byte) 137, 80, 78, 71, 13, 10,
        26, 10};
    static byte PNG_END_CHUNK[] = {0, 0, 0, 0, 73, 69, 78, 68, -82,
        66, 96, -126};

    // Images are stored without the PNG signature and IEND chunk; both are put back here.
    static final Image readPng(DataInputStream in) throws Exception {
        int length;
        byte buffer[];
        buffer = new byte[length = in.readInt()];
        System.arraycopy(PNG_SIGNATURE, 0, buffer, 0, 8);
        in.read(buffer, 8, length - 20);
        System.arraycopy(PNG_END_CHUNK, 0, buffer, length - 12, 12);
        return Image.createImage(buffer, 0, buffer.length);
    }

    static final boolean isScrollingMap(GameCanvas canvas) {
        return canvas.scrollingMap;
    }

    Dialog dialog;
    private int actionIndex2;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int MODE_MENU = 5;
    public static int KEY_UP = Canvas.UP;
    public static int KEY_DOWN = 2;
    public byte mode;
    World gameData;
    byte[] flags;
    boolean paused2;
    boolean confirmed;
    Vector messages;
    boolean bottomEnabled;
    Vector dialogs;
    boolean autoMode;
    boolean bobUp;
    private Random random = new Random();
    int bobCount;
    int dataLength;
    byte[] blockData;
    int fieldHeight;
    int blockWidth;
    int blockHeight;
    byte[][] helpPages;
    int dialogIndex;
    int counters[];
    boolean dirty2;
    boolean needsRedraw;
    boolean loading;
    boolean menuOpen;
    int cursorX2;
    int cursorY2;
    int actionCode;
    int currentMap;
    int countAc;
    boolean actionReady;
    int bagCapacity;
    int bagUsed;
    int expGained;
    boolean hasTimer;
    int coinCount;
    private int animationTimer;
    private byte abilityLevels[];
    CommandMenu command;
    int cursorX;
    int cursorY;
    String guideUrl = "http://mbox.sina.com.cn/sms/guide.php?id=YOUR_APP_ID&from="
            + GameMIDlet.midlet.getAppProperty("SINA_CHANNEL_1ST");
    String moreUrl = "http://mbox.sina.com.cn/sms/more.php?id=YOUR_APP_ID&from="
            + GameMIDlet.midlet.getAppProperty("SINA_CHANNEL_1ST");
}
