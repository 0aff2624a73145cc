package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas, game thread and media listener in one class. paint() draws by mode, and for some modes
 * by subState as well.
 *
 * 游戏主画布
 *
 * Many paint helpers here leave a narrowed clip behind, so each drawing step resets the clip to
 * the full screen before it draws.
 *
 * Runs the game loop on its own thread. Each frame handles the pending key in actionIndex2 for the
 * current mode, then draws. Nearly every path resets actionIndex2 to 0, so a single press acts in
 * only one frame.
 *
 * mode picks the active screen, subState a step within it, and pendingState the mode to return to.
 *
 * Canvas that loads map files, keeps a wrapping back buffer of map tiles, and converts between
 * pixels and the staggered block grid used for walking and object placement.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static DataInputStream dataStream = null;
  // 按键代码
    public static int KEY_ACTION = 6;
  /**
   * These small codes (1 to 7) never collide with the MIDP keypad codes that also arrive in
   * actionIndex2 (35 for #, 42 for *, 48 to 57 for the digits). That lets one int carry either
   * kind of key. MODE_MENU is treated as a select key everywhere it is tested.
   */
    /**
     * These key and mode codes are public statics, so other classes can change them at run time.
     */
    public static int KEY_BACK = 7;
    public static int MODE_MENU = 5;
    public static int KEY_UP = 1;
    public static int KEY_DOWN = 2;
    public static int KEY_LEFT = 3;
    public static int KEY_RIGHT = 4;
    //渲染计数
    private int frameCounter;
 // 帧计数器
    private Thread gameThread;
    private long frameStartTime;
 // 当前帧开始时间
    private long frameElapsed;
 // 当前帧已过时间
  // 随机数生成器
    private Random random = new Random();
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    /**
     * This small system font is the one used to measure wrapped item text.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    // ==================== 屏幕尺寸 ====================
  // 屏幕尺寸
    /**
     * These are the default screen size, used for clipping, culling and centring the camera.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    // 文字变量
    public static byte cellSize = 18;
    public static byte lineHeight = 18;
    private static byte fontSize = 100;
 //line height
    public byte mode;
    private byte pendingState;
 // 待处理状态
    private byte subState;
    public boolean paused = false;
    public static Graphics graphics;
    private byte savedMode;
 // 保存的模式
    private int loadStep = 0;
    private int actionIndex2;
    Dialog dialog;
    private Image[] tileImages = new Image[4];
 // tile graphics
    private Image backgroundImage;
    /**
     * The channel value comes from the application property. If it is absent, string concatenation
     * appends the text null.
     */
  /**
   * Built when the canvas is created, so GameMIDlet.instance must already exist. If the property
   * is absent, StringBuffer.append writes "null".
   */
    String guideUrl = new StringBuffer().append("http://mbox.publisher.example/sms/guide.php?id=APP_ID&from=")
            .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
    String moreUrl = new StringBuffer().append("http://mbox.publisher.example/sms/more.php?id=APP_ID&from=")
            .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
    private static String projectMoon = "project_moon";
    private static String couponStoreName = "project_mooncoupon";
    private static String flagStoreName = "project_moonspirite";
    private boolean loading2;
    private int countdown;
    private String loadTarget;
    private LoadingRepainter loadThread;
    private Sprite[] playerSprites;
 //存玩家sprite
 // 玩家精灵
    private Sprite[] enemySprites;
 // 怪物精灵
    private Unit[] playerUnits;
 //存玩家自己单位
 // 玩家单位
    private Unit[] enemyUnits;
    private Sprite[] effectSprites;
    private Sprite cursorSprite;
 // 怪物单位
    private Sprite background;
    private String message2;
    private boolean hasSave;
    private boolean dialogShown;
    //战斗获得的经验与金钱
    private int battleExp;
    private int battleGold;
    private int battleStep;
    private int battleFlag;
    //大于0时显示红色闪屏
    private int hitFlashTimer;
    private Image backgroundImage2;
    private Image hpBarFill;
    private Image buttonImage;
    private Image numberImage;
    private int menuIndex2 = 0;
    private int actionMode = 0;
    //战斗相关(命令菜单)
  /**
   * Both start at -2, outside any slot or battle state used below.
   */
    /**
     * -2 matches no slot in performAttack or updateSpriteState.
     */
    private int activeSlot = -2;
    /**
     * -2 matches no battle state, so nothing animates until one is set.
     */
    private int battleState = -2;
    private int animTick = 0;
    private int[] anchorPos = new int[2];
    private int popupPhase = 0;
    private int[] itemCounts;
    private int[] itemPrices;
    private boolean battleActive;
    private int[] damageValues;
    private Sprite focusSprite;
    private int transitionTick;
    private int equipIndex;
    private int effectTimer;
    private int animFrame;
    private int animFrameCount = 2;
    /**
     * Monsters step two pixels across for each pixel up or down.
     */
    private int stepX = 2;
    private int stepY = 1;
    private int cameraX2;
    private int cameraY2;
    private Image[] buttonImages;
    private int cachedCount;
    private byte[] abilityLevels;
    private boolean hasItemA;
    private int chaseTicks;
    private boolean hasItemB;
    //双倍经验
    private boolean expBonus;
    //双倍钱
    private boolean flagEight;
    private int battleResult;
 // 战斗结果
    private String battleResultText;
 // 战斗结果文本
    private boolean escapeBlocked;
    private Image arrowImage;
    private Image missImage;
    //体力已满，药品不能使用
 // 是否阻止逃跑
    private boolean itemUnusable;
    private Sprite[] bossSprites;
    private boolean bagExpanded;
    private int itemQuantity;
 // 物品数量
    private byte confirmChoice;
    private Sprite titleSprite;
    private int animationTimer;
    private byte subMode;
    CommandMenu command;
    boolean paused2;
    boolean flagB;
 // 动画帧
    public int currentIndex;
    public int stepX2 = 8;
 // 速度
	/**
	 * Half of stepX2, so a diagonal step moves twice as far across as down.
	 */
    public int stepY2 = 4;
    int[] heroIds;
    // 战斗参数
    int[] enemyIds;
    World gameData;
    int startLevel;
    //装备、状态界面
    Image icon;
    Image[] backgroundImages;
    Vector itemList;
    int cursorX;
    int cursorY;
    int actionCode;
    boolean dirty;
    /**
     * One byte per event flag: 1 means set and 0 means clear. spawnSprite reads these as gates.
     */
    byte[] flags;
    int fieldHeight;
    int coins;
    /**
     * Holds the map Sprite objects. Each (spriteType, spriteId) pair appears once.
     */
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
    int countAc;
    boolean dirty2;
    boolean actionReady;
    boolean needsRedraw;
    boolean loading;
    boolean dirty3;
    boolean eventBattle;
    int eventFlagIndex;
    int eventWinCondition;
    boolean scriptedBattle;
    boolean actionPending;
    int actionId;
    int commandStep;
    int cursorX3;
    int cursorY3;
    int eventMapY;
    boolean battleOver2;
    int damageDealt;
    int healAmount;
    int expGained;
    int goldGained;
    Sprite[][] frames;
    int phase;
    boolean hasTimer;
    int actionCount;
    int actionRow;
    int actionCol;
    int actionIndex;
    int[] itemIds;
    String actionLabel;
 // animation sprites, one row per frame set
    int actionTarget;
    String actionName;
    boolean actionFlag;
    int bagCapacity;
    int bagCursor;
    int menuTab;
    int cursorY2;
    byte[][] helpPages;
    int rewardItemId;
    int rewardItemCount;
    String[] creditLines;
    int creditOffset;
    boolean branchTaken;
    int currentTrack;
 // current playing track index
    int dialogCount;
 // loop repeat count (-1 for infinite)
    int dialogTimer;
 // total number of tracks
    boolean[] flagList;
    static Player[] players;
    VolumeControl[] volumeControls;
 // volume controls for each track
    boolean musicEnabled;
    int audioSelection;
 // true if music is disabled
    int volumeLevel;
    byte[] musicData;
    byte[] blockData;
 // 音量 (0-5)
 // volume level, scaled by 20 for the player
    int currentMap;
    int cycleLevel;
    int[] soundIds;
    int mapRow;
    int bufferSize;
    int mapHeight;
    int blockWidth;
    int blockHeight;
    Image buttonIcon;
    Sprite[] enemyList;
    Sprite[] monsters;
    int[] objectFlags;
    int[] buffValues;
    int[] counters;
    int extraCount;
    int[] eventCodes;
    Image backBuffer;
    boolean needsRedraw2;
    int lastLeftCol;
    int lastRightCol;
    int bagSlots;
    int lastBottomRow;
    int canvasWidth;
    int aboutText;
    int offsetX;
    int offsetY;
    int cursorSize;
    int cursorStep;
    //地图镜头的偏移值
    int cameraX;
    int cameraY;
    /**
     * The eight bytes every PNG file starts with, in Java's signed byte form (-119 is 0x89).
     */
    static byte[] PNG_SIGNATURE = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * A PNG end chunk: zero length, the type bytes, then the four bytes of its CRC.
     */
    static byte[] PNG_END_CHUNK = new byte[] {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    public GameCanvas() {
        byte sizes[] = {
            8, 100
        };
        heroIds = new int[] {
            45, 0, 42
        };
        enemyIds = new int[] {
            30, 26, 26
        };
        startLevel = 3;
        flags = new byte[GameConfig.flagCount];
        creditLines = (new String[] {
            "\u5168\u4f53\u6e38\u620f\u5236\u4f5c\u4eba\u5458", "\u611f\u8c22\u60a8\u5bf9\u672c\u6e38\u620f\u652f\u6301"
        });
        abilityLevels = new byte[6];
        char punctuation[] = {
            '\uFF0C', '\u3002', '\uFF1F', ',', '.', '!', '\uFF01', '?', '\u3001'
        };
        currentTrack = -1;
        dialogCount = 0;
        dialogTimer = 6;
        needsRedraw2 = true;
        canvasWidth = 272;
        aboutText = 352;
        offsetX = 16;
        offsetY = 8;
        cursorSize = 32;
        cursorStep = 16;
        cameraX = 100;
        cameraY = 100;
        startGame();
        mode = 0;
        command = new CommandMenu(GameMIDlet.instance, this);
    }

    protected final void hideNotify() {
        // The guard keeps savedMode from being overwritten with 25 when a second hide arrives
        // while already paused. Otherwise the mode to return to would be lost.
        if (mode != 25) {
            savedMode = mode;
            mode = 25;
            stopMusic();
            actionIndex2 = 0;
        }
    }

    protected final void showNotify() {
    }

    public final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void quit() {
        gameThread = null;
        GameMIDlet.instance.destroyApp(true);
    }

    // Paints one frame: a spinner with the load caption while loading, otherwise
    // the screen for the current mode.
    protected final void paint(Graphics g) {
        g.setFont(smallFont);
        // Stored in a static field so code without a Graphics parameter can reach the current one.
        // A paint Graphics is only valid during this call.
        GameCanvas.graphics = g;
        StringBuffer buffer = new StringBuffer();
        // The loading overlay is checked before the mode switch, so it replaces whatever the
        // current mode would draw.
        if (loading2) {
            // Each paint advances the spinner one step. countdown % 4 cycles through the four
            // characters.
            countdown++;
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            char spinner[] = {
                '/', '-', '\\', '|'
            };
            // Anchor 17 is HCENTER | TOP, so the caption is centred horizontally with its top at
            // mid-screen.
            g.drawString(buffer.append(loadTarget).append(" ").append(spinner[countdown % 4]).toString(), screenWidth >> 1, screenHeight >> 1, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        switch (mode) {
        case 1: // '\001'
            // subState 24 skips the whole field layer. Only the status bar rules and the subState
            // switch below still apply.
            if (subState != 24) {
                drawDetailView(g);
                paintEnemyBars(g);
                paintPlayerBars(g);
                // These substates cover the field with their own screens, so the toolbar is left
                // off.
                if (subState != 7 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 15 && subState != 14 && subState != 13 && subState != 25) {
                    drawToolbar(g);
                }
            }
            // The status bar is hidden for a wider set of substates than the toolbar, including 4
            // and 5, which show party status.
            if (subState != 7 && subState != 16 && subState != 17 && subState != 18 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 24 && subState != 4 && subState != 5 && subState != 25) {
                drawBottomRightButton(g);
            }
            switch (subState) {
            case 2: // '\002'
                paintHint(g);
                paintUnitValues(g);
                drawTitleText(g);
                break;

            case 3: // '\003'
                drawFlash(g);
                break;

            case 4: // '\004'
                paintSelector(g);
                break;

            case 5: // '\005'
                paintSelector(g);
                break;

            case 6: // '\006'
                drawLogo(g);
                drawBattleResult(g);
                break;

            case 7: // '\007'
                drawEquipMenu(g);
                break;

            case 8: // '\b'
                paintHint(g);
                paintPopup(g);
                break;

            case 11: // '\013'
                if (dirty) {
                    drawTalkBox(g, actionCode);
                }
                break;

            case 12: // '\f'
                if (dirty) {
                    drawTalkBox(g, actionCode);
                }
                break;

            case 13: // '\r'
                // The event scene is drawn only after step 2. Steps 0 to 2 show guide page 0
                // instead.
                if (commandStep > 2) {
                    drawEquipMenu(g);
                }
                if (dialogShown) {
                    if (background.finished) {
                        background.setFrame(background.animation);
                    }
                    background.draw(0, 0);
                }
                if (commandStep >= 0 && commandStep <= 2) {
                    // menuIndex2 is assigned right before each drawGuide call in cases 13, 14 and
                    // 15, with a value picked by commandStep.
                    menuIndex2 = 2;
                    drawCommandMenu(g, 0);
                }
                if (dirty) {
                    drawTalkBox(g, actionCode);
                }
                break;

            case 14: // '\016'
                if (dialogShown) {
                    if (background.finished) {
                        background.setFrame(background.animation);
                    }
                    background.draw(0, 0);
                }
                if (dirty) {
                    drawTalkBox(g, actionCode);
                }
                // Steps above 7 draw party status and step 7 draws the guide. Steps 1 and 3 blink
                // a frame around the upper or lower bar.
                if (commandStep > 7) {
                    paintSelector(g);
                }
                if (commandStep == 7) {
                    menuIndex2 = 0;
                    drawCommandMenu(g, 0);
                }
                if (commandStep == 1) {
                    drawBarHighlight(g, GameConfig.upperBar);
                } else if (commandStep == 3) {
                    drawBarHighlight(g, GameConfig.lowerBar);
                }
                break;

            case 15: // '\017'
                if (dialogShown) {
                    if (background.finished) {
                        background.setFrame(background.animation);
                    }
                    background.draw(0, 0);
                }
                // Steps 0 to 4 use guide 0 with menuIndex2 1. Later steps switch to guide 1 with
                // menuIndex2 0.
                if (commandStep >= 0 && commandStep <= 4) {
                    menuIndex2 = 1;
                    drawCommandMenu(g, 0);
                }
                if (commandStep > 4) {
                    menuIndex2 = 0;
                    drawCommandMenu(g, 1);
                }
                if (dirty) {
                    drawTalkBox(g, actionCode);
                }
                break;

            case 18: // '\022'
                drawCommandMenu(g, 0);
                drawTitleText(g);
                break;

            case 19: // '\023'
                drawCommandMenu(g, 1);
                drawTitleText(g);
                break;

            case 20: // '\024'
                drawTitleText(g);
                break;

            case 21: // '\025'
                drawTradeMenu(g, 0, actionIndex);
                drawItemListWithPrice(g, true, 2);
                break;

            case 22: // '\026'
                drawTradeMenu(g, 0, actionIndex);
                drawItemListWithPrice(g, false, 2);
                drawConfirmCancel(g);
                break;

            case 23: // '\027'
                drawTradeMenu(g, 0, actionIndex);
                drawOptionLabel(g, 0);
                break;

            case 25: // '\031'
                drawTradeMenu(g, 0, actionIndex);
                drawItemListWithPrice(g, true, 2);
                drawQuantity(g);
                break;
            }
            break;

        case 2: // '\002'
            paintTitle(g);
            paintMarker(g);
            paintBlinkingText(g);
            break;

        case 3: // '\003'
            dialog.paint(g);
            break;

        case 4: // '\004'
            if (actionReady) {
                drawMapLayer(g);
                drawSprites(g);
                drawBottomRightButton(g);
                drawBottomLeftButton(g);
                background.draw(0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffff00);
                if (message2 != null) {
                    // Anchor 36 is BOTTOM | LEFT, so the text starts 5 px right of centre and sits
                    // 5 px above the bottom edge.
                    g.drawString(message2, (screenWidth >> 1) + 5, screenHeight - 5, 36);
                }
            }
            break;

        case 5: // '\005'
            ImageCache.draw(g);
            break;

        case 7: // '\007'
            drawStatusScreen(g);
            break;

        case 9: // '\t'
            // While dirty3 is set, mode 9 draws nothing. The confirm screen takes priority over
            // the slot list.
            if (dirty3) {
                break;
            }
            if (confirmed) {
                clearScreen(g);
            } else if (dirty2) {
                drawMapLayer(g);
                drawEventSprites(g);
                drawTalk(g);
            }
            break;

        case 10: // '\n'
            drawSaveSlots(g);
            break;

        case 11: // '\013'
            paintTitle(g);
            paintMarker(g);
            paintButtons(g);
            break;

        case 12: // '\f'
            command.paint(g);
            break;

        case 13: // '\r'
            drawMapLayer(g);
            drawSprites(g);
            drawTalkBox(g, actionCode);
            break;

        case 14: // '\016'
            drawUseItemPrompt(g);
            break;

        case 16: // '\020'
            drawMapLayer(g);
            drawSprites(g);
            drawTradeMenu(g, 0, actionIndex);
            switch (subState) {
            case 0: // '\0'
                drawItemListWithPrice(g, true, 1);
                break;

            case 1: // '\001'
                drawItemListWithPrice(g, false, 1);
                drawConfirmCancel(g);
                break;

            case 2: // '\002'
                drawOptionLabel(g, 0);
                break;

            case 3: // '\003'
                drawItemListWithPrice(g, true, 1);
                drawQuantity(g);
                break;
            }
            break;

        case 17: // '\021'
            countdown++;
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            char spinner[] = {
                '/', '-', '\\', '|'
            };
            // Same spinner as the loading overlay, with a fixed caption.
            g.drawString(buffer.append("\u8BFB\u53D6\u4E2D").append(" ").append(spinner[countdown % 4]).toString(), screenWidth >> 1, screenHeight >> 1, 17);
            break;

        case 18: // '\022'
            if (actionReady) {
                drawMapLayer(g);
                drawSprites(g);
                drawMainMenu(g, 0);
            }
            break;

        case 20: // '\024'
            switch (subState) {
            case 0: // '\0'
                drawSaveSlots(g);
                break;

            case 1: // '\001'
                drawOverwritePrompt(g);
                break;
            }
            break;

        case 21: // '\025'
            drawMapLayer(g);
            drawSprites(g);
            drawPanelFrame(g);
            switch (subState) {
            case 0: // '\0'
                drawItemList(g);
                break;

            case 1: // '\001'
                drawItemList(g);
                break;

            case 2: // '\002'
                drawOptionLabel(g, 0);
                break;
            }
            break;

        case 22: // '\026'
            drawMusicPrompt(g);
            break;

        case 23: // '\027'
            drawLogo(g);
            drawSoundOptions(g);
            break;

        case 25: // '\031'
            drawPauseScreen(g);
            break;

        case 26: // '\032'
            drawBagFullPrompt(g);
            break;

        case 27: // '\033'
            drawCredits(g);
            break;

        case 28: // '\034'
            drawLogo(g);
            drawHelpText(g, false);
            break;

        case 29: // '\035'
            drawMapLayer(g);
            drawSprites(g);
            switch (subState) {
            case 0: // '\0'
                drawTalkBox(g, actionCode);
                break;

            case 1: // '\001'
                drawDismissScreen(g);
                break;

            case 2: // '\002'
                drawConfirmCancel(g);
                break;
            }
            break;

        case 30: // '\036'
            drawLogo(g);
            drawHelpText(g, true);
            break;

        case 35: // '#'
            paintTitle(g);
            drawMainMenu(g, 1);
            break;

        default:
            break;
        }
        // Leaves the clip at full screen for the next user of this Graphics, since many helpers
        // narrow it.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Centres frame 2 of the count box on screen. The count text is anchored HCENTER | BOTTOM
     * (33), 5 px above the centre.
     */
    private void drawQuantity(Graphics g) {
        frames[GameConfig.countBoxIndex][2].setPosition(screenWidth >> 1, screenHeight >> 1);
        frames[GameConfig.countBoxIndex][2].draw(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append("\u6570\u91cf ").append(itemQuantity).toString(), screenWidth >> 1, (screenHeight >> 1) - 5, 33);
    }

    private void drawToolbar(Graphics g) {
        frames[GameConfig.toolbarIndex][0].setFrame(1);
        // The toolbar panel is offset so its bottom lines up with GameConfig.layoutBottom, taking
        // the panel's own height into account.
        frames[GameConfig.toolbarIndex][0].draw(-(screenWidth >> 1), -(GameConfig.layoutBottom - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.toolbarIndex][1]));
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImages != null) {
            // Slot images are 70 px apart, starting at x 15, so slot 2 lands at x 155. Null slots
            // are skipped and leave a gap.
            for (byte slot = 0; slot < backgroundImages.length; slot++) {
                if (backgroundImages[slot] != null) {
                    drawTransformed(g, backgroundImages[slot], 15 + 70 * slot, 312, 36, 20);
                }
            }
        }
    }

    private void drawBarHighlight(Graphics g, int i) {
        // The colour alternates on frameCounter parity, so the frame blinks white and red every
        // frame.
        if (frameCounter % 2 == 0) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0xff0000);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Any value other than upperBar draws the lower frame. The upper one sits 8 px higher.
        // Each rect is 54 x 5 and starts one pixel up and left of the bar position.
        if (i == GameConfig.upperBar) {
            g.drawRect(GameConfig.barPositions[0][0] + 10 - 1, GameConfig.barPositions[0][1] - 8 - 1, 54, 5);
        } else {
            g.drawRect(GameConfig.barPositions[0][0] + 10 - 1, GameConfig.barPositions[0][1] - 1, 54, 5);
        }
    }

    private void drawDismissScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("\u9009\u62E9\u79BB\u5F00\u961F\u4F0D\u7684\u7CBE\u7075", screenWidth >> 1, 5, 17);
        drawPanelFrame(g);
        drawNameList(g);
    }

    private void drawNameList(Graphics g) {
        // With no itemIds nothing is drawn. Rows are drawn only while the cursor row actionCol is
        // inside the visible window.
        if (itemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (actionCol < GameConfig.visibleRows) {
                g.setColor(0xa0a0a0);
                // Row pitch is lineHeight + 2, which is 20 px. Row 3 is highlighted at 60 px below
                // the list top, which is 18 px above the list box frame's y.
                g.fillRect(frames[GameConfig.listBoxIndex][0].x - 92, (frames[GameConfig.listBoxIndex][0].y - 18) + 2 + actionCol * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listBoxIndex][0], lineHeight + 3);
                g.setColor(0xffffff);
                // The row count is the smaller of visibleRows and itemIds.length, so a short list
                // never reads past its end.
                for (int i = 0; i < (GameConfig.visibleRows < itemIds.length ? GameConfig.visibleRows : itemIds.length); i++) {
                    // Ids of zero or less leave an empty row. Positive ids index entryNames from
                    // 41, so id 41 is entry 0 and any positive id below 41 would index below zero.
                    if (itemIds[i] > 0) {
                        g.drawString(GameConfig.entryNames[itemIds[i] - 41], (frames[GameConfig.listBoxIndex][0].x - 92) + 5, (frames[GameConfig.listBoxIndex][0].y - 18) + i * (lineHeight + 2) + 5, 20);
                    }
                }
            }
        }
    }

    private void drawHelpText(Graphics g, boolean flag) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        if (flag) {
            // cursorY2 selects the help page and must be a valid index into GameConfig.helpPages.
            for (int i = 0; i < GameConfig.helpPages[cursorY2].length; i++) {
                // Minus binds tighter than >>, so the whole leftover height is halved to centre
                // the block vertically. For 5 lines: (320 - 5 * 20) >> 1 = 110 for the first line.
                g.drawString(GameConfig.helpPages[cursorY2][i], screenWidth >> 1, (lineHeight + 2) * i + (screenHeight - GameConfig.helpPages[cursorY2].length * (lineHeight + 2) >> 1), 17);
            }

            // The arrows are anchored BOTTOM | LEFT (36) and BOTTOM | RIGHT (40), 5 px either side
            // of centre, so they never overlap.
            g.drawString("->", (screenWidth >> 1) + 5, screenHeight - 5, 36);
            g.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 5, 40);
        } else {
            for (int i = 0; i < GameConfig.aboutLines.length; i++) {
                // Same vertical centring as the help pages, applied to the about lines.
                g.drawString(GameConfig.aboutLines[i], screenWidth >> 1, (lineHeight + 2) * i + (screenHeight - GameConfig.aboutLines.length * (lineHeight + 2) >> 1), 17);
            }

        }
        // Anchor 40 is BOTTOM | RIGHT, so the label sits in the bottom-right corner.
        g.drawString("\u8FD4\u56DE", screenWidth - 8, screenHeight - 5, 40);
    }

    private void drawCredits(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        for (int i = 0; i < creditLines.length; i++) {
            // Credit lines are lineHeight (18 px) apart from y 40, with no centring. A long list
            // runs off the bottom of the screen.
            g.drawString(creditLines[i], screenWidth >> 1, lineHeight * i + 40, 17);
        }

        g.drawString("\u7EE7\u7EED", 4, screenHeight - 4, 36);
    }

    private void drawBagFullPrompt(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("\u80CC\u5305\u5DF2\u6EE1", screenWidth >> 1, 5, 17);
        g.drawString("\u662F\u5426\u8D2D\u4E70\u65E0\u9650\u80CC\u5305\u7A7A\u95F4", screenWidth >> 1, 5 + lineHeight + 2, 17);
        g.drawString("\u3000", screenWidth >> 1, 5 + (lineHeight + 2) * 2, 17);
        g.drawString("\u7EDD\u65E0\u5B9A\u5236", screenWidth >> 1, 5 + (lineHeight + 2) * 3, 17);
        // The left label is anchored BOTTOM | LEFT and the right label BOTTOM | RIGHT, 2 px in
        // from the corners over the soft keys.
        g.drawString("\u662F", 2, screenHeight - 2, 36);
        g.drawString("\u5426", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawPauseScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // The title is placed lineHeight + 30 above the vertical centre, which is y 112 on a 320
        // px screen.
        g.drawString("\u6E38\u620F\u6682\u505C\u4E2D", screenWidth >> 1, (screenHeight >> 1) - 10 - lineHeight - 20, 17);
        g.drawString("\u7EE7\u7EED", screenWidth - 8, screenHeight - 5, 40);
    }

    private void drawSoundOptions(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // audioSelection 0 highlights the first row in yellow, and 1 highlights the volume row.
        if (audioSelection == 0) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString("\u97F3\u4E50\u5F00\u5173", screenWidth >> 1, (screenHeight >> 1) - 10 - lineHeight - 20, 17);
        // When musicEnabled is set, the left label is white and the right one yellow. When it is
        // clear, the colours are swapped.
        if (musicEnabled) {
            g.setColor(0xffffff);
            g.drawString("\u5F00", 50, (screenHeight >> 1) - 10 + 2 - 10, 20);
            g.setColor(0xffff00);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, 24);
        } else {
            g.setColor(0xffff00);
            g.drawString("\u5F00", 50, (screenHeight >> 1) - 10 + 2 - 10, 20);
            g.setColor(0xffffff);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, 24);
        }
        if (audioSelection == 1) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString("\u8C03\u8282\u97F3\u91CF", screenWidth >> 1, (screenHeight >> 1) - 10 + 2 + lineHeight, 17);
        // 255 is 0x0000FF, so the volume bars are blue.
        g.setColor(255);
        // Bar width leaves 20 px margins and 2 px gaps. With 10 steps it is (240 - 40 - 20) / 10 =
        // 18, so the bars span x 20 to 218.
        int i = (screenWidth - 40 - GameConfig.volumeSteps * 2) / GameConfig.volumeSteps;
        for (int j = 0; j < GameConfig.volumeSteps; j++) {
            // The first volumeLevel bars are filled, so level 0 shows none and any level at or
            // above volumeSteps fills them all.
            if (j <= volumeLevel - 1) {
                g.fillRect(j * (i + 2) + 20, (screenHeight >> 1) - 10 + 2 + 2 + lineHeight * 2 + 10, i, 8);
            }
        }

        g.setColor(0xffffff);
        g.drawString("\u8FD4\u56DE", screenWidth - 8, screenHeight - 5, 40);
    }

    private void drawUseItemPrompt(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // actionCount is one-based here, because items is indexed with actionCount - 1. A value of
        // 0 would index -1.
        g.drawString(new StringBuffer().append("\u662F\u5426\u4F7F\u7528").append(actionRow).append("\u4E2A").append(EventTable.items[actionCount - 1].getName()).append("\uFF1F").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, 17);
        g.drawString("\u662F", 2, screenHeight - 2, 36);
        g.drawString("\u5426", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawMusicPrompt(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("\u662F\u5426\u6253\u5F00\u97F3\u4E50\uFF1F", screenWidth >> 1, (screenHeight >> 1) - 10, 17);
        g.drawString("\u662F", 2, screenHeight - 2, 36);
        g.drawString("\u5426", screenWidth - 2, screenHeight - 2, 40);
    }


    static { smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); }
    

    private void drawOverwritePrompt(Graphics graphics) {
        // Every draw step resets the clip to the full screen so it does not rely on what earlier
        // drawing left set.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        // phase is 0-based, and the prompt shows it 1-based.
        graphics.drawString("是否覆盖记录" + (phase + 1) + "？", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSaveSlots(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        // One save slot is drawn per sprite in the list row, so helpPages needs at least that many
        // rows.
        for (byte slot = 0; slot < frames[GameConfig.listRow].length; slot++) {
            // Save slots are stacked one sprite height plus 10 pixels apart, starting 20 pixels
            // down. With a sprite height of 40, slot 0 sits at y 60 and slot 1 at y 110.
            frames[GameConfig.listRow][slot].setPosition(screenWidth >> 1, slot * (GameConfig.spriteSize[GameConfig.listRow][1] + 10) + 20 + GameConfig.spriteSize[GameConfig.listRow][1]);
            frames[GameConfig.listRow][slot].update(0, 0);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // An item id of 0 marks an empty slot. Any other id is 1-based into itemNames.
            if (helpPages[slot][GameConfig.colItemId] == 0) {
                graphics.drawString("新游戏", frames[GameConfig.listRow][slot].x, frames[GameConfig.listRow][slot].y - lineHeight - (GameConfig.spriteSize[GameConfig.listRow][1] >> 1), Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString(GameConfig.itemNames[helpPages[slot][GameConfig.colItemId] - 1] + "(等级 " + helpPages[slot][GameConfig.colLevel] + ")", frames[GameConfig.listRow][slot].x, frames[GameConfig.listRow][slot].y - lineHeight - (GameConfig.spriteSize[GameConfig.listRow][1] >> 1), Graphics.HCENTER | Graphics.TOP);
                // Saved health is split across two bytes as hundreds and remainder, so bytes 3 and
                // 25 give 325, shown as 3250. The maximum comes from the level table, and since
                // levels are 1-based, level 1 reads row 0.
                int hp = helpPages[slot][GameConfig.colHp] * 100 + helpPages[slot][GameConfig.colHp + 1];
                graphics.drawString("体 " + hp * 10 + "/" + EventTable.levelStats[helpPages[slot][GameConfig.colLevel] - 1][1] * 10, frames[GameConfig.listRow][slot].x, frames[GameConfig.listRow][slot].y - lineHeight + lineHeight + 2 - (GameConfig.spriteSize[GameConfig.listRow][1] >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        graphics.drawString("确定", 8, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", screenWidth - 8, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawPanelFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The panel is fixed at half the screen width and y 100. The list drawers read
        // frames[panelRow][0].x and y, so the panel has to be positioned before any list is drawn.
        frames[GameConfig.panelRow][0].setPosition(screenWidth >> 1, 100);
        graphics.setColor(0);
        // A black rectangle the size of the panel sprite, with its origin 92 left of and 18 above
        // the sprite position, is cleared before the sprite is drawn over it.
        graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18, GameConfig.spriteSize[GameConfig.panelRow][0], GameConfig.spriteSize[GameConfig.panelRow][1]);
        frames[GameConfig.panelRow][0].update(0, 30);
    }
    
    private void drawTradeMenu(Graphics graphics, int bankMode, int selected) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frames[GameConfig.tradeRow][0].setPosition(screenWidth >> 1, -75);
        frames[GameConfig.tradeRow][0].update(0, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        String leftLabel = null;
        String rightLabel = null;
        // A bankMode of 0 gives the trade labels. Any other value gives the storage labels.
        if (bankMode == 0) {
            leftLabel = "买入";
            rightLabel = "卖出";
        } else {
            leftLabel = "取出";
            rightLabel = "存入";
        }

        // The selected label is drawn dark and the other in gold. The sprite frame, 0 for left and
        // 1 for right, matches the choice.
        if (selected == 0) {
            frames[GameConfig.tradeRow][0].setFrame(0);
            graphics.setColor(46, 17, 34);
            graphics.drawString(leftLabel, 25, 55, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(217, 187, 104);
            graphics.drawString(rightLabel, 180, 55, Graphics.TOP | Graphics.LEFT);
        } else {
            frames[GameConfig.tradeRow][0].setFrame(1);
            graphics.setColor(217, 187, 104);
            graphics.drawString(leftLabel, 25, 55, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(46, 17, 34);
            graphics.drawString(rightLabel, 180, 55, Graphics.TOP | Graphics.LEFT);
        }

        // This repeats drawPanelFrame so the trade menu also leaves the panel positioned for the
        // list that follows.
        frames[GameConfig.panelRow][0].setPosition(screenWidth >> 1, 100);
        graphics.setColor(0);
        graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18, GameConfig.spriteSize[GameConfig.panelRow][0], GameConfig.spriteSize[GameConfig.panelRow][1]);
        frames[GameConfig.panelRow][0].update(0, 30);
    }

    private void drawItemList(Graphics graphics) {
        if (itemIds != null) {
            byte lineSpacing = 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // While the cursor is within the first visibleRows entries, the list shows from the
            // top and the highlight follows the cursor. After that, the highlight stays on the
            // last visible row and the window starts at actionCol - visibleRows + 1. With 4 rows
            // and actionCol 6, entries 3 to 6 are shown and the bar is on row 3.
            if (actionCol < GameConfig.visibleRows) {
                graphics.setColor(0xA0A0A0);
                // The bar's top is panel y - 18 + 2 + actionCol * (lineHeight + 2) + 10. With the
                // panel at y 100 and lineHeight 18, cursor 1 gives 114, just above that row's text
                // at 117.
                graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18 + lineSpacing + actionCol * (lineHeight + lineSpacing) + 10, GameConfig.spriteSize[GameConfig.panelRow][0], lineHeight + 3);
                graphics.setColor(0xffffff);
                for (int i = 0; i < (GameConfig.visibleRows < itemIds.length ? GameConfig.visibleRows : itemIds.length); i++) {
                    // Ids 1 to 44 index EventTable.items at id - 1. Ids from 45 index specialNames
                    // at id - 45. Ids of 0 or below leave the row blank.
                    if (itemIds[i] > 0 && itemIds[i] < 45) {
                        graphics.drawString(EventTable.items[itemIds[i] - 1].getName(), frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 5 + 10, Graphics.TOP | Graphics.LEFT);
                    } else if (itemIds[i] > 44) {
                        graphics.drawString(GameConfig.specialNames[itemIds[i] - 45], frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 5 + 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Only regular items, ids 1 to 44, get the description box.
                if (itemIds[actionCol] > 0 && itemIds[actionCol] < 45) {
                    drawItemInfo(graphics, itemIds[actionCol], 0);
                }
            } else {
                graphics.setColor(0xA0A0A0);
                graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18 + lineSpacing + (GameConfig.visibleRows - 1) * (lineHeight + lineSpacing) + 10, GameConfig.spriteSize[GameConfig.panelRow][0], lineHeight + 3);
                graphics.setColor(0xffffff);
                for (int i = 0; i < GameConfig.visibleRows; i++) {
                    // This keeps the scrolled window from reading past the end of the list.
                    if (actionCol - GameConfig.visibleRows + 1 + i < itemIds.length) {
                        if (itemIds[actionCol - GameConfig.visibleRows + 1 + i] > 0 && itemIds[actionCol - GameConfig.visibleRows + 1 + i] < 45) {
                            graphics.drawString(EventTable.items[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 1].getName(), frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 5 + 10, Graphics.TOP | Graphics.LEFT);
                        } else if (itemIds[actionCol - GameConfig.visibleRows + 1 + i] > 44) {
                            graphics.drawString(GameConfig.specialNames[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 45], frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 5 + 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (itemIds[actionCol] > 0 && itemIds[actionCol] < 45) {
                    drawItemInfo(graphics, itemIds[actionCol], 0);
                }
            }

            drawTransformed(graphics, arrowImage, screenWidth >> 1, 205, 33, 20);
            drawTransformed(graphics, arrowImage, screenWidth >> 1, 86, 17, 1);
        }
    }

    private void drawItemListWithPrice(Graphics graphics, boolean showDetail, int priceScale) {
        if (itemIds != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            byte lineSpacing = 2;
            if (actionCol < GameConfig.visibleRows) {
                graphics.setColor(0xA0A0A0);
                // The price list shifts everything down: the bar starts 22 below the panel top and
                // the text 25 below.
                graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18 + 22 + actionCol * (lineHeight + lineSpacing), GameConfig.spriteSize[GameConfig.panelRow][0], lineHeight + 3);
                graphics.setColor(0xffffff);
                for (int i = 0; i < (GameConfig.visibleRows < itemIds.length ? GameConfig.visibleRows : itemIds.length); i++) {
                    // Every id in this list must be at least 1, because items is indexed at id - 1
                    // with no check. When actionIndex is 1, the price is halved with integer
                    // division, so 15 becomes 7, and the owned count from unitCounts is shown
                    // beside the name.
                    int price = EventTable.items[itemIds[i] - 1].getPrice() * priceScale;
                    if (actionIndex == 1) {
                        price /= 2;
                    }
                    if (actionIndex == 1) {
                        graphics.drawString(EventTable.items[itemIds[i] - 1].getName() + "(" + gameData.unitCounts[itemIds[i] - 1] + ")", frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString(EventTable.items[itemIds[i] - 1].getName(), frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                    }
                    // The price column starts at panel x - 92 + 5 + 4 * cellSize + 25. With the
                    // panel at x 120 and cellSize 18, that is x 130.
                    graphics.drawString(price + " 银", frames[GameConfig.panelRow][0].x - 92 + 5 + (cellSize << 2) + 25, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                }

                // The bound check keeps the detail box from reading past the list.
                if (showDetail && actionCol < itemIds.length) {
                    drawItemInfo(graphics, itemIds[actionCol], 0);
                }
            } else {
                graphics.setColor(0xA0A0A0);
                graphics.fillRect(frames[GameConfig.panelRow][0].x - 92, frames[GameConfig.panelRow][0].y - 18 + 22 + (GameConfig.visibleRows - 1) * (lineHeight + lineSpacing), GameConfig.spriteSize[GameConfig.panelRow][0], lineHeight + 3);
                graphics.setColor(0xffffff);
                for (int i = 0; i < GameConfig.visibleRows; i++) {
                    if (actionCol - GameConfig.visibleRows + 1 + i < itemIds.length) {
                        int price = EventTable.items[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 1].getPrice() * priceScale;
                        if (actionIndex == 1) {
                            price /= 2;
                        }
                        if (actionIndex == 1) {
                            graphics.drawString(EventTable.items[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 1].getName() + "(" + gameData.unitCounts[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 1] + ")", frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString(EventTable.items[itemIds[actionCol - GameConfig.visibleRows + 1 + i] - 1].getName(), frames[GameConfig.panelRow][0].x - 92 + 5, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString(price + " 银", frames[GameConfig.panelRow][0].x - 92 + 5 + (cellSize << 2) + 25, frames[GameConfig.panelRow][0].y - 18 + i * (lineHeight + lineSpacing) + 25, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (showDetail && actionCol < itemIds.length) {
                    drawItemInfo(graphics, itemIds[actionCol], 0);
                }
            }

            frames[GameConfig.counterRow][0].setPosition(46, 42);
            frames[GameConfig.counterRow][0].update(0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(217, 187, 104);
            graphics.drawString(gameData.wallet.getMoney() + "银", 46, 5, Graphics.TOP | Graphics.HCENTER);
            // Arrows appear only for more than four entries. The down arrow shows while the cursor
            // is not on the last entry. The up arrow shows once the cursor is past index 3.
            if (itemIds.length > 4) {
                if (itemIds.length - actionCol > 1) {
                    drawTransformed(graphics, arrowImage, screenWidth >> 1, 205, 33, 20);
                }
                if (actionCol > 3) {
                    drawTransformed(graphics, arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }
        }
    }
    
    /**
     * An itemId of 0 or less draws nothing. Layout 0 puts the text box relative to textBaseY, and
     * layout 1 puts it near the top. Any other layout builds the text but draws nothing.
     */
    private void drawItemInfo(Graphics graphics, int itemId, int layout) {
        if (itemId > 0) {
            String displayText = "";
            byte[] typeIds = EventTable.items[itemId - 1].getEffectTypes();
            int[] values = EventTable.items[itemId - 1].getEffectValues();
            if (itemId == 6) {
                // item 6 shows the bonus of the first set flag in this list
                int[] flagIndices = new int[]{0x62, 0x61, 0x60, 0x5F, 0x5E};
                int[] flagLabels = new int[]{0x24, 0x20, 0x1C, 0x14, 0x10};
                // This default stands when none of the listed flags in flags equals 1.
                displayText = "攻击上升2";
                for (int i = 0; i < flagIndices.length; i++) {
                    if (flags[flagIndices[i]] == 1) {
                        displayText = "攻击上升" + flagLabels[i];
                        break;
                    }
                }
            } else {
                for (int i = 0; i < typeIds.length; i++) {
                    // Type ids are 1-based into itemTypeNames. A null values array or a negative
                    // value shows the type name alone. Type 0x11 values are shown times 10. When
                    // values is non-null, it must be at least as long as typeIds.
                    if (values != null && values[i] >= 0) {
                        displayText = displayText + GameConfig.itemTypeNames[typeIds[i] - 1] + (typeIds[i] == 0x11 ? values[i] * 10 : values[i]) + "";
                    } else {
                        displayText = displayText + GameConfig.itemTypeNames[typeIds[i] - 1] + "";
                    }
                }
            }

            // Text wraps to the screen width less two cells, which is 240 - 36 = 204 pixels at the
            // default sizes.
            Vector lines = wrapText(smallFont, displayText, screenWidth - (cellSize << 1), "-", "/", cellSize);
            frames[GameConfig.textRow][0].setFrame(1);
            if (layout == 0) {
                frames[GameConfig.textRow][0].update(-(screenWidth >> 1), -(GameConfig.textBaseY - (screenHeight >> 1) + GameConfig.spriteSize[GameConfig.textRow][1]));
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(217, 187, 104);
                for (byte line = 0; line < lines.size(); line++) {
                    graphics.drawString(lines.elementAt(line).toString(), GameConfig.textBaseX + cellSize, GameConfig.textBaseY + line * lineHeight - 5, Graphics.TOP | Graphics.LEFT);
                }
            } else if (layout == 1) {
                frames[GameConfig.textRow][0].update(-(screenWidth >> 1), 73);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(217, 187, 104);
                for (byte line = 0; line < lines.size(); line++) {
                    graphics.drawString(lines.elementAt(line).toString(), GameConfig.textBaseX + cellSize, line * lineHeight + 15, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    private void drawOptionLabel(Graphics graphics, int which) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        if (which == 0) {
            graphics.drawString(actionLabel, frames[GameConfig.panelRow][0].x, frames[GameConfig.panelRow][0].y, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        graphics.drawString(actionName, frames[GameConfig.panelRow][0].x, frames[GameConfig.panelRow][0].y, Graphics.HCENTER | Graphics.TOP);
    }
    
    private void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frames[GameConfig.logoRow][0].setPosition(screenWidth >> 1, screenHeight >> 1);
        frames[GameConfig.logoRow][0].update(0, 0);
    }

    private void drawBottomRightButton(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frames[GameConfig.buttonRow][1].setFrame(0);
        frames[GameConfig.buttonRow][1].setPosition(screenWidth - 10, screenHeight - 2);
        frames[GameConfig.buttonRow][1].update(0, 0);
    }

    private void drawBottomLeftButton(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frames[GameConfig.buttonRow][0].setFrame(1);
        frames[GameConfig.buttonRow][0].setPosition(10, screenHeight - 2);
        frames[GameConfig.buttonRow][0].update(0, 0);
    }

    private void drawCenteredPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        frames[GameConfig.titleRow][0].setPosition(screenWidth >> 1, GameConfig.spriteSize[GameConfig.titleRow][1] >> 1);
        frames[GameConfig.titleRow][0].update(0, 0);
    }

    private void drawMainMenu(Graphics graphics, int menuType) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < frames[GameConfig.mainMenuRow].length; row++) {
            // Menu rows are 61 pixels apart: y = 61 * row + 25 + sprite height.
            frames[GameConfig.mainMenuRow][row].setPosition(screenWidth >> 1, 61 * row + 25 + GameConfig.spriteSize[GameConfig.mainMenuRow][1]);
            frames[GameConfig.mainMenuRow][row].update(0, 0);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // bagCapacity serves as the selected row here. That row is drawn yellow with frame 0.
            if (bagCapacity == row) {
                graphics.setColor(0xffff00);
                frames[GameConfig.mainMenuRow][row].setFrame(0);
            } else {
                graphics.setColor(0xffffff);
                frames[GameConfig.mainMenuRow][row].setFrame(1);
            }
            // For menuType 0, row 2 is greyed unless hasItemA is set and currentMap is outside
            // 0x58 to 0x61. This runs after the selection colour, so grey wins even on the
            // selected row.
            if (row == 2 && menuType == 0) {
                if (hasItemA) {
                    if (currentMap >= 0x58 && currentMap <= 0x61) {
                        graphics.setColor(0xA0A0A0);
                    } else if (bagCapacity != row) {
                        graphics.setColor(0xffffff);
                    }
                } else {
                    graphics.setColor(0xA0A0A0);
                }
            }
            if (menuType == 0) {
                graphics.drawString(GameConfig.mainMenuLabels[row], frames[GameConfig.mainMenuRow][row].x, frames[GameConfig.mainMenuRow][row].y - 10, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // Other menu types label the rows by their 1-based number.
                graphics.drawString((row + 1) + "分", frames[GameConfig.mainMenuRow][row].x, frames[GameConfig.mainMenuRow][row].y - 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    
    private void drawTitleText(Graphics graphics) {
        // In subState 2, nothing is drawn while animTick is 0.
        if (subState == 2) {
            if (animTick > 0) {
                frames[GameConfig.counterRow][0].setPosition((screenWidth >> 1) + 3, GameConfig.spriteSize[GameConfig.counterRow][1]);
                frames[GameConfig.counterRow][0].update(0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(GameConfig.animLabels[animTick], screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
                return;
            }
        } else {
            // activeSlot starts at -2, so it must hold a valid playerUnits index before subState
            // 18 or 19 is drawn.
            if (subState == 18 || subState == 19) {
                frames[GameConfig.counterRow][0].setPosition((screenWidth >> 1) + 3, GameConfig.spriteSize[GameConfig.counterRow][1]);
                frames[GameConfig.counterRow][0].update(0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(playerUnits[activeSlot].getName(), screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            if (subState == 20) {
                frames[GameConfig.counterRow][0].setPosition((screenWidth >> 1) + 3, GameConfig.spriteSize[GameConfig.counterRow][1]);
                frames[GameConfig.counterRow][0].update(0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(battleResultText, screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void drawConfirmCancel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frames[GameConfig.tradeRow][1].setPosition(screenWidth >> 1, 85);
        frames[GameConfig.tradeRow][1].update(0, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // When actionFlag is true, the confirm option on the left is selected: frame 0, dark text.
        if (actionFlag) {
            frames[GameConfig.tradeRow][1].setFrame(0);
            graphics.setColor(46, 17, 34);
            graphics.drawString("确定", 25, screenHeight - 100, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(217, 187, 104);
            graphics.drawString("取消", 180, screenHeight - 100, Graphics.TOP | Graphics.LEFT);
            return;
        }
        frames[GameConfig.tradeRow][1].setFrame(1);
        graphics.setColor(217, 187, 104);
        graphics.drawString("确定", 25, screenHeight - 100, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(46, 17, 34);
        graphics.drawString("取消", 180, screenHeight - 100, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDetailView(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWorld(graphics, 0, 0, true);
    }



    public static int columnCount = 7;
    public static int rowCount = 5;
    int[] x;
    int[] y;
    int itemId;
    Sprite[][] uiSprites;

    private void drawCommandMenu(Graphics g, int type) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The frame is centred 8 px above the screen centre.
        this.uiSprites[GameConfig.menuFrameIndex][0].setPosition(screenWidth>>1, (screenHeight >> 1) -8);
        this.uiSprites[GameConfig.menuFrameIndex][0].draw(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        // The frame holds four rows, and the list scrolls only once the cursor passes index 3.
        if (this.menuIndex2 < 4) {
            for (int i = 0; i < 4; i++) {
                if (this.menuIndex2 == i) {
                    g.setColor(10526880);
                    // The highlight bar top sits 3 px into each 24 px row, and rows start 60 px
                    // above the screen centre.
                    g.fillRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 60 + this.menuIndex2 * 24 + 3, 99, 25);
                    g.setColor(16776960);
                } else {
                    g.setColor(16777215);
                }
                if (type == 0) {
                    // When activeSlot is 0, 1 or 2, these colours replace the row's text colour,
                    // including the yellow of the selected row. The initial value -2 leaves the
                    // colour untouched.
                    if (this.activeSlot == 0) {
                        // In slot 0, entry 1 is greyed unless battleActive is set. In slots 1 and
                        // 2, entries 0 and 2 are greyed.
                        if (i == 1 && !this.battleActive) {
                            g.setColor(10526880);
                        } else {
                            g.setColor(16777215);
                        }
                    } else if (this.activeSlot == 1 || this.activeSlot == 2) {
                        if (i == 0 || i == 2) {
                            g.setColor(10526880);
                        } else {
                            g.setColor(16777215);
                        }
                    }
                    if (i < GameConfig.commandNames.length) {
                        // In this branch i stays below 4, so this red never applies here.
                        if (i == 4 && this.escapeBlocked) {
                            g.setColor(16711680);
                        }
                        // Anchor 17 is TOP|HCENTER, so labels are centred on the middle column of
                        // the screen.
                        g.drawString(GameConfig.commandNames[i], screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + i * 24, 17);
                    }
                } else if (type == 1) {
                    if (i < this.damageValues.length) {
                        g.drawString(GameConfig.skillNames[this.damageValues[i]], screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + i * 24, 17);
                    }
                }
            }
        } else {
            // In the scrolled window, entries menuIndex2 - 3 through menuIndex2 are shown and the
            // cursor stays on the bottom row (72 = 3 * 24). With screenHeight 320 and menuIndex2
            // 5, entry 5 is drawn at y 180.
            for (int i = this.menuIndex2 - 3; i <= this.menuIndex2; i++) {
                if (this.menuIndex2 == i) {
                    g.setColor(10526880);
                    g.fillRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 60 + 72 + 3, 99, 25);
                    g.setColor(16776960);
                } else {
                    g.setColor(16777215);
                }
                if (type == 0) {
                    if (this.activeSlot == 0) {
                        if (i == 1 && !this.battleActive) {
                            g.setColor(10526880);
                        } else {
                            g.setColor(16777215);
                        }
                    } else if (this.activeSlot == 1 || this.activeSlot == 2) {
                        if (i == 0 || i == 2) {
                            g.setColor(10526880);
                        } else {
                            g.setColor(16777215);
                        }
                    }
                    if (i < GameConfig.commandNames.length) {
                        // Entry 4 turns red when escapeBlocked is set. It can only be reached once
                        // the list has scrolled.
                        if (i == 4 && this.escapeBlocked) {
                            g.setColor(16711680);
                        }
                        g.drawString(GameConfig.commandNames[i], screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + (i + 3 - this.menuIndex2) * 24, 17);
                    }
                } else if (type == 1) {
                    if (i < this.damageValues.length) {
                        g.drawString(GameConfig.skillNames[this.damageValues[i]], screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + (i + 3 - this.menuIndex2) * 24, 17);
                    }
                }
            }
        }
        if(type==1){
            uiSprites[GameConfig.infoFrameIndex][0].setFrame(0);
            uiSprites[GameConfig.infoFrameIndex][0].draw(-(screenWidth >>1), -(GameConfig.infoY - (screenHeight >>1)+ GameConfig.frameSizes[GameConfig.infoFrameIndex][1]));
            g.setClip(0,0, screenWidth, screenHeight);
            g.setColor(217, 187, 104);
            // Requires menuIndex2 < damageValues.length. damageValues holds indices into
            // skillNames and skillDescriptions.
            g.drawString(GameConfig.skillDescriptions[this.damageValues[this.menuIndex2]],GameConfig.infoX+this.cellSize, GameConfig.infoY+ 5, 20);
        }
        if (type == 0) {
            if(GameConfig.commandNames.length>4){
                // The down arrow shows while the cursor is not on the last entry, and the up arrow
                // shows once the window has scrolled. Both sit at fixed y values of 227 and 86,
                // independent of screenHeight.
                if(GameConfig.commandNames.length - this.menuIndex2>1){
                    drawTransformed(g, this.arrowImage, screenWidth >> 1, 227, 33, 20);
                }
                if(this.menuIndex2>3){
                    drawTransformed(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }
        }else {
            if (this.damageValues.length > 4) {
                if (this.damageValues.length - this.menuIndex2 > 1) {
                    drawTransformed(g, this.arrowImage, screenWidth >> 1, 227, 33, 20);
                }
                if (this.menuIndex2 > 3) {
                    drawTransformed(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }
        }

    }

    private void drawEquipMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.uiSprites[GameConfig.menuFrameIndex][0].setPosition(screenWidth>>1, (screenHeight >> 1) -8);
        this.uiSprites[GameConfig.menuFrameIndex][0].draw(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        // An empty list draws only the frame, so itemIds[equipIndex] is never read.
        if(this.itemIds.length>0){
            if (this.equipIndex < 4) {
                for (int i = 0; i < 4; i++) {
                    if (this.equipIndex == i) {
                        g.setColor(10526880);
                        g.fillRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 60 + this.equipIndex * 24 + 3, 99, 25);
                        g.setColor(16776960);
                    } else {
                        g.setColor(16777215);
                    }
                    if (i < this.itemIds.length) {
                        // itemIds are 1-based, so the item table and the counts are both read at
                        // id - 1.
                        g.drawString(Database.items[this.itemIds[i]-1].getName()+"("+this.gameData.itemCounts[this.itemIds[i]-1]+")", screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + i * 24, 17);
                    }
                }
                // While health is full, a notice replaces the item description.
                if(itemUnusable){
                    uiSprites[GameConfig.infoFrameIndex][0].draw(-(screenWidth >>1), -(GameConfig.infoY - (screenHeight >>1)+ GameConfig.frameSizes[GameConfig.infoFrameIndex][1]));
                    g.setClip(0,0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    g.drawString("体力满，不能使用",GameConfig.infoX+this.cellSize, GameConfig.infoY- 5, 20);
                }else {
                    drawItemInfo(g, this.itemIds[this.equipIndex], 0);
                }

            }else {
                for (int i = this.equipIndex - 3; i <= this.equipIndex; i++) {
                    if (this.equipIndex == i) {
                        g.setColor(10526880);
                        g.fillRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 60 + 72 + 3, 99, 25);
                        g.setColor(16776960);
                    } else {
                        g.setColor(16777215);
                    }
                    if (i < this.itemIds.length) {
                        g.drawString(Database.items[this.itemIds[i]-1].getName()+"("+this.gameData.itemCounts[this.itemIds[i]-1]+")", screenWidth >> 1, (screenHeight >> 1) - 60 + 8 + (i + 3 - this.equipIndex) * 24, 17);
                    }
                }
                if(itemUnusable){
                    uiSprites[GameConfig.infoFrameIndex][0].draw(-(screenWidth >>1), -(GameConfig.infoY - (screenHeight >>1)+ GameConfig.frameSizes[GameConfig.infoFrameIndex][1]));
                    g.setClip(0,0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    g.drawString("体力满，不能使用",GameConfig.infoX+this.cellSize, GameConfig.infoY- 5, 20);
                }else {
                    drawItemInfo(g, this.itemIds[this.equipIndex], 0);
                }
            }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        if (this.itemIds.length > 4) {
            if (this.itemIds.length - this.equipIndex > 1) {
                drawTransformed(g, this.arrowImage, screenWidth >> 1, 227, 33, 20);
            }
            if (this.equipIndex > 3) {
                drawTransformed(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }


    }

    private void drawStatusScreen(Graphics g) {
        drawCenteredPanel(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        int atkBonus = 0;
        int defBonus = 0;
        int agiBonus = 0;
        int[] weaponIds = {98, 97, 96, 95, 94};
        int[] weaponAtks = {36, 32, 28, 20, 16};

        for (int i = 0; i < this.gameData.bag.length; i++) {
            if (this.gameData.bag[i] != null && this.gameData.bag[i].getEquipState() == 1) {
                for (int j = 0; j < this.gameData.bag[i].getAttrTypes().length; j++) {
                    switch (this.gameData.bag[i].getAttrTypes()[j]) {
                        case 1:
                            atkBonus += this.gameData.bag[i].getAttrValues()[j];
                            // 编号为6的装备按标志位取固定攻击加成
                            if (this.gameData.bag[i].getId() == 6) {
                                for (int k = 0; k < weaponIds.length; k++) {
                                    if (this.flags[weaponIds[k]] == 1) {
                                        // Assigns rather than adds, so any attack bonus summed
                                        // from earlier bag items is replaced. The first flag set
                                        // in weaponIds order wins, and because weaponAtks falls
                                        // from 36 to 16, that is the highest value available.
                                        atkBonus = weaponAtks[k];
                                        break;
                                    }
                                }
                            }
                            break;
                        case 15:
                            defBonus += this.gameData.bag[i].getAttrValues()[j];
                            break;
                        case 16:
                            agiBonus += this.gameData.bag[i].getAttrValues()[j];
                    }
                }
            }
        }
        if (this.menuTab == 0) {
            if (this.icon != null) {
                drawTransformed(g, this.icon, GameConfig.portraitX, GameConfig.portraitY, 20, 20);
            }
            g.drawString("等级  " + this.gameData.hero.getLevel() + "", GameConfig.titleX, GameConfig.titleY + 22, 20);
            g.drawString(this.gameData.hero.getName(), GameConfig.titleX, GameConfig.titleY, 20);
            // Health is stored divided by 10 and multiplied back for display.
            g.drawString("体力: " + this.gameData.hero.getHp() * 10 + "/" + this.gameData.hero.getMaxHp() * 10, GameConfig.statsX, GameConfig.statsY, 20);
            g.drawString("攻击: " + this.gameData.hero.getAttack() + "(+" + atkBonus + ")", GameConfig.statsX, GameConfig.statsY + this.lineHeight + 2, 20);
            g.drawString("防御: " + this.gameData.hero.getDefense() + "(+" + defBonus + ")", GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 2, 20);
            g.drawString("敏捷: " + this.gameData.hero.getAgility() + "(+" + agiBonus + ")", GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 3, 20);
            g.drawString("金钱: " + this.gameData.hero.getMoney(), GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 4, 20);
            g.drawString("下一级: " + this.gameData.hero.getNextExp(), GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 5, 20);
            g.drawString("经验: " + this.gameData.hero.getExp(), GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 6, 20);
        } else if (this.menuTab == 3) {
            g.setColor(16777215);
            // Shows the 1-based cursor position over the capacity. The capacity is the full bag
            // array when bagExpanded is set, otherwise GameConfig.bagSize.
            g.drawString((this.bagCursor + 1) + "/" + (this.bagExpanded ? this.gameData.bag.length : GameConfig.bagSize), GameConfig.listX, GameConfig.listY, 20);
            drawInventoryList(g);
            if (this.gameData.bag[this.bagCursor] != null) {
                if (this.subState == 1) {
                    uiSprites[GameConfig.infoFrameIndex][0].draw(-(screenWidth >> 1), 73);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    g.drawString("现在还不能使用", GameConfig.infoX + cellSize, 15, 20);
                } else if (this.gameData.bag[this.bagCursor] != null) {
                    drawItemInfo(g, this.gameData.bag[this.bagCursor].getId(), 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                // 种类2~4为装备，0为可使用道具
                if (this.gameData.bag[this.bagCursor].kind > 1 && this.gameData.bag[this.bagCursor].kind < 5) {
                    g.drawString("装备", 8, screenHeight - 5, 36);
                } else if (this.gameData.bag[this.bagCursor].kind == 0) {
                    g.drawString("使用", 8, screenHeight - 5, 36);
                }
            }
        } else if (this.menuTab == 4) {
            // Vertical offset that centres seven rows of lineHeight + 10 below listY.
            int centerY = (screenHeight - GameConfig.listY - (this.lineHeight + 10) * 7) / 2;
            g.setColor(16777215);
            g.drawString("剧情道具", GameConfig.titleX, GameConfig.titleY, 20);
            for (int i = 0; i < this.gameData.storyItems.length; i++) {
                if (this.gameData.storyItems[i] != null) {
                    // Five names per column, with columns cellSize * 6 apart (108 px when cellSize
                    // is 18).
                    g.drawString(this.gameData.storyItems[i].getName(), GameConfig.listX + (i / 5) * (this.cellSize * 6), GameConfig.listY + (this.lineHeight + 10) * (i % 5) + centerY, 20);
                }
            }
        } else if (this.gameData.partners[this.menuTab] > 0) {
            if (this.icon != null) {
                drawTransformed(g, this.icon, GameConfig.portraitX, GameConfig.portraitY, 20, 20);
            }
            g.drawString(GameConfig.entryNames[this.gameData.partners[this.menuTab] - 41], GameConfig.titleX, GameConfig.titleY, 20);
            // Partner ids index characters at id - 1 but partnerDescriptions at id - 41, so
            // partner ids must be 41 or higher.
            g.drawString(GameConfig.partnerDescriptions[this.gameData.partners[this.menuTab] - 41], GameConfig.titleX, GameConfig.titleY + 22, 20);
            for (int i = 0; i < EventTable.unitSkills[this.gameData.partners[this.menuTab] - 1].length; i++) {
                g.drawString(GameConfig.skillNames[EventTable.unitSkills[this.gameData.partners[this.menuTab] - 1][i]], GameConfig.listX, GameConfig.listY + (this.lineHeight + 2) * (i * 2), 20);
                g.drawString(GameConfig.skillDescriptions[EventTable.unitSkills[this.gameData.partners[this.menuTab] - 1][i]], GameConfig.listX, GameConfig.listY + (this.lineHeight + 2) * (i * 2 + 1), 20);
            }
        } else {
            g.drawString("没有同伴", GameConfig.titleX, GameConfig.titleY, 20);
        }
        g.setColor(16777215);
        g.drawString("->", (screenWidth >> 1) + 5, screenHeight - 4, 36);
        g.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 4, 40);
        g.drawString("返回", screenWidth - 8, screenHeight - 5, 40);
    }

    private void drawInventoryList(Graphics g) {
        int itemStartY = (screenHeight - GameConfig.listY - (this.lineHeight + 10) * 7) / 2;
        if (this.bagCursor < GameConfig.listLastRow + 1) {
            g.setColor(10526880);
            g.fillRect(GameConfig.listX - 2, GameConfig.listY + (this.lineHeight + 2) * (this.bagCursor + 1) + itemStartY, screenWidth - (GameConfig.listX - 2) * 2, this.lineHeight + 2);
            g.setColor(16777215);
            // Reads bag[0..listLastRow] without a length check, so the bag must have more than
            // listLastRow slots.
            for (int i = 0; i < GameConfig.listLastRow + 1; i++) {
                if (this.gameData.bag[i] != null) {
                    if (this.gameData.bag[i].getEquipState() == 1) {
                        g.drawString(this.gameData.bag[i].getName() + "(装)" + "     " + this.gameData.itemCounts[this.gameData.bag[i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
                    } else {
                        g.drawString(this.gameData.bag[i].getName() + "     " + this.gameData.itemCounts[this.gameData.bag[i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
                    }
                }
            }
        } else {
            g.setColor(10526880);
            // The highlight stays on layout row 5 while the list scrolls. Rows are drawn at (i +
            // 1), so this lines up with the cursor row only when listLastRow is 4.
            g.fillRect(GameConfig.listX - 2, GameConfig.listY + (this.lineHeight + 2) * 5 + itemStartY, screenWidth - (GameConfig.listX - 2) * 2, this.lineHeight + 2);
            g.setColor(16777215);
            for (int i = 0; i < GameConfig.listLastRow + 1; i++) {
                // The window starts at bagCursor - listLastRow, which keeps the cursor on the last
                // row. For example, listLastRow 4 and bagCursor 7 show bag[3..7]. The loop stops at
                // the end of the bag array.
                if (this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i >= this.gameData.bag.length) break;

                if (this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i] != null) {
                    if (this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i].getEquipState() == 1) {
                        g.drawString(this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i].getName() + "(装)" + "     " + this.gameData.itemCounts[this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
                    } else {
                        g.drawString(this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i].getName() + "     " + this.gameData.itemCounts[this.gameData.bag[this.bagCursor - (GameConfig.listLastRow + 1) + 1 + i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
                    }
                }
            }
        }
        drawTransformed(g, this.arrowImage, screenWidth >> 1, screenHeight - 5, 33, 20);
        drawTransformed(g, this.arrowImage, screenWidth >> 1, GameConfig.listY + 5, 17, 1);
    }

    // 战斗结果渲染
    private void drawBattleResult(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        if (this.battleStep == GameConfig.battleWon) {
            int startY = (screenHeight - 100) / 2;
            g.drawString("战斗胜利！", screenWidth >> 1, startY, 17);
            // Doubling applies only to the displayed value. battleExp itself is left unchanged
            // here.
            int displayExp = this.battleExp;
            if (this.expBonus) {
                displayExp *= 2;
            }
            g.drawString("战斗经验: +" + displayExp, screenWidth >> 1, startY + 25, 17);
            int displayGold = this.battleGold;
            if (this.flagEight) {
                displayGold *= 2;
            }
            g.drawString("金钱: +" + displayGold, screenWidth >> 1, startY + 50, 17);
            g.drawString("按'5'键继续！", screenWidth >> 1, startY + 75, 17);
        } else if (this.battleStep == GameConfig.battleLost) {
            int startY = (screenHeight - 100) / 2;
            g.drawString("战斗失败，可惜了！", screenWidth >> 1, startY, 17);
            g.drawString("按'5'键继续！", screenWidth >> 1, startY + 50, 17);
        } else {
            int startY = (screenHeight - 125) / 2;
            g.drawString("恭喜，升级了！", screenWidth >> 1, startY, 17);
            // The gain is the difference between the levelTable rows for the current and previous
            // level, so this screen needs level 2 or higher. The health column is multiplied by 10
            // as on the status screen, so rows holding 30 and 25 show "体 + 50".
            g.drawString("体 + " + (Database.levelTable[this.gameData.hero.getLevel() - 1][1] - Database.levelTable[this.gameData.hero.getLevel() - 2][1]) * 10, screenWidth >> 1, startY + 25, 17);
            g.drawString("攻 + " + (Database.levelTable[this.gameData.hero.getLevel() - 1][2] - Database.levelTable[this.gameData.hero.getLevel() - 2][2]), screenWidth >> 1, startY + 50, 17);
            g.drawString("敏 + " + (Database.levelTable[this.gameData.hero.getLevel() - 1][3] - Database.levelTable[this.gameData.hero.getLevel() - 2][3]), screenWidth >> 1, startY + 75, 17);
            g.drawString("按'5'键继续！", screenWidth >> 1, startY + 100, 17);
        }
    }

    // 闪屏效果，否则绘制特效精灵
    private void drawFlash(Graphics g) {
        if (this.hitFlashTimer > 0) {
            // While hitFlashTimer is positive, the screen fills red on every third frame and effect
            // sprites are not drawn at all.
            if (this.frameCounter % 3 == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            for (byte i = 0; i < this.effectSprites.length; i = (byte) (i + 1)) {
                if ((this.effectSprites[i] != null) && (this.effectSprites[i].visible) && (!this.effectSprites[i].finished)) {
                    this.effectSprites[i].draw(0, 0);
                }
            }
        }
    }

    // 渲染屏幕范围内的精灵
    private void drawSprites(Graphics g) {
        // The list is rebuilt every frame and drawn in list order, so the position insertSprite
        // chooses decides which sprite overlaps which.
        Vector spriteList = new Vector();

        if (this.enemyList != null) {
            // The same byte-counter limit of 127 applies to each sprite array.
            for (byte i = 0; i < this.enemyList.length; i = (byte) (i + 1)) {
                // Culling uses per-type half extents from columns 6 and 7 of enemyBounds, and
                // enemy typeIds start at 72. Entries must not be null.
                if ((this.enemyList[i].x - this.cameraX + GameConfig.enemyBounds[this.enemyList[i].type - 72][6] > 0) && (this.enemyList[i].x - this.cameraX - GameConfig.enemyBounds[this.enemyList[i].type - 72][6] < screenWidth) && (this.enemyList[i].y - this.cameraY + GameConfig.enemyBounds[this.enemyList[i].type - 72][7] > 0) && (this.enemyList[i].y - this.cameraY - GameConfig.enemyBounds[this.enemyList[i].type - 72][7] < screenHeight)) {
                    insertSprite(this.enemyList[i], spriteList);
                }
            }
        }
        // NPCs and the hero are added without screen culling.
        for (int i = 0; i < this.gameData.npcSprites.length; i++) {
            if (this.gameData.npcSprites[i] != null) {
                insertSprite(this.gameData.npcSprites[i], spriteList);
            }
        }
        insertSprite(this.gameData.heroSprite, spriteList);
        if (this.monsters != null) {
            for (byte i = 0; i < this.monsters.length; i = (byte) (i + 1)) {
                // Monsters and bosses use fixed margins of 16 px horizontally and 32 px
                // vertically. Monster entries must not be null.
                if ((this.monsters[i].x - this.cameraX + 16 > 0) && (this.monsters[i].x - this.cameraX - 16 < screenWidth) && (this.monsters[i].y - this.cameraY + 32 > 0) && (this.monsters[i].y - this.cameraY - 32 < screenHeight)) {
                    insertSprite(this.monsters[i], spriteList);
                }
            }
        }
        if (this.bossSprites != null) {
            for (byte i = 0; i < this.bossSprites.length; i = (byte) (i + 1)) {
                if ((this.bossSprites[i] != null) && (this.bossSprites[i].visible) && (this.bossSprites[i].x - this.cameraX + 16 > 0) && (this.bossSprites[i].x - this.cameraX - 16 < screenWidth) && (this.bossSprites[i].y - this.cameraY + 32 > 0) && (this.bossSprites[i].y - this.cameraY - 32 < screenHeight)) {
                    insertSprite(this.bossSprites[i], spriteList);
                }
            }
        }
        // The byte counter limits the list to 127 entries. A 128th entry would wrap the index
        // negative and elementAt would throw.
        for (byte i = 0; i < spriteList.size(); i++) {
            Sprite s;
            (s = (Sprite) spriteList.elementAt(i)).draw(this.cameraX, this.cameraY);
        }
    }




    // Inserts the sprite into the draw list at the place where it has to be drawn.
    final void insertSprite(Sprite entity, Vector list) {
        boolean inserted = false;
        if (list.size() == 0) {
            list.insertElementAt(entity, 0);
            inserted = true;
        } else if (entity.type == 79) {
            list.insertElementAt(entity, 0);
            inserted = true;
        } else if (entity.type == 40) {
            inserted = false;
        } else {
            // The sprite goes in just before the first list entry that isClear reports as
            // overlapping it; if no entry does, it is appended at the end.
            for (byte index = 0; index < list.size(); index++) {
                Sprite curSprite = (Sprite) list.elementAt(index);
                int SpriteDprExY2 = 0;
                int SpriteDprExX2 = 0;
                int SpriteDprExX1 = 0;
                int entitiDprX = 0;
                int SpriteDprExY1 = 0;
                int entitiDprExX = 0;
                int entitiDprExY = 0;
                int entitiDprX2 = 0;
                // Types 72 to 108 read their row of spriteOffsets at type - 72, so that table
                // needs 37 rows. Other types use a Y offset of 8 and zero for every other offset.
                if (entity.type > 71 && entity.type < 109) {
                    SpriteDprExY2 = GameConfig.spriteOffsets[entity.type - 72][1];
                    SpriteDprExX2 = GameConfig.spriteOffsets[entity.type - 72][0];
                    entitiDprExY = GameConfig.spriteOffsets[entity.type - 72][3];
                    entitiDprExX = GameConfig.spriteOffsets[entity.type - 72][2];
                    entitiDprX2 = GameConfig.spriteOffsets[entity.type - 72][5];
                    entitiDprX = GameConfig.spriteOffsets[entity.type - 72][4];
                } else {
                    SpriteDprExY2 = 8;
                }
                if (curSprite.type > 71 && curSprite.type < 109) {
                    SpriteDprExY1 = GameConfig.spriteOffsets[curSprite.type - 72][1];
                    SpriteDprExX1 = GameConfig.spriteOffsets[curSprite.type - 72][0];
                } else {
                    SpriteDprExY1 = 8;
                    SpriteDprExX1 = 0;
                }
                // A flipped sprite subtracts its X offsets instead of adding them, so its test
                // points mirror around its x.
                if (curSprite.flipped) {
                    if (entity.flipped) //朝向一样
                    {
                        if (!isClear(entity.x - SpriteDprExX2, entity.y + SpriteDprExY2, entity.x - entitiDprExX, entity.y + entitiDprExY, entity.x - entitiDprX, entity.y + entitiDprX2, curSprite.x - SpriteDprExX1, curSprite.y + SpriteDprExY1)) {
                            list.insertElementAt(entity, index);
                            inserted = true;
                            break;
                        }
                    } else {
                        if (!isClear(entity.x + SpriteDprExX2, entity.y + SpriteDprExY2, entity.x + entitiDprExX, entity.y + entitiDprExY, entity.x + entitiDprX, entity.y + entitiDprX2, curSprite.x - SpriteDprExX1, curSprite.y + SpriteDprExY1)) {
                            list.insertElementAt(entity, index);
                            inserted = true;
                            break;
                        }
                    }
                } else {
                    if (entity.flipped) {
                        if (!isClear(entity.x - SpriteDprExX2, entity.y + SpriteDprExY2, entity.x - entitiDprExX, entity.y + entitiDprExY, entity.x - entitiDprX, entity.y + entitiDprX2, curSprite.x + SpriteDprExX1, curSprite.y + SpriteDprExY1)) {
                            list.insertElementAt(entity, index);
                            inserted = true;
                            break;
                        }
                    } else {
                        if (!isClear(entity.x + SpriteDprExX2, entity.y + SpriteDprExY2, entity.x + entitiDprExX, entity.y + entitiDprExY, entity.x + entitiDprX, entity.y + entitiDprX2, curSprite.x + SpriteDprExX1, curSprite.y + SpriteDprExY1)) {
                            list.insertElementAt(entity, index);
                            inserted = true;
                            break;
                        }
                    }
                }
            }
        }
        // This covers type 40 and the case where the new sprite overlaps no entry.
        if (!inserted)
            list.addElement(entity);
    }

    /**
     * 绘制焦点动画，播放完后不再绘制
     */
    private void paintHint(Graphics g) {
        if (focusSprite != null && !focusSprite.finished)
            focusSprite.paint(0, 0);
    }

    /**
     * 显示伤害效果
     */
    private void paintPopup(Graphics g) {
        drawNumber(g, effectTimer, 1, GameConfig.playerPositions[0][0], GameConfig.playerPositions[0][1] - 10);
    }

    private void paintUnitValues(Graphics g) {
        for (byte i = 0; i < playerSprites.length; i++) {
            // A player slot with a sprite must also have a unit, since only the enemy loop checks
            // the unit for null.
            if (playerSprites[i] != null && playerUnits[i].pendingDamage != 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (playerUnits[i].pendingDamage > 0) {
                    // The single cursorSprite is moved over each unit with a positive value, so it
                    // is painted once per such unit in the same frame.
                    if (hasSave && !cursorSprite.finished) {
                        cursorSprite.setPosition(GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 35);
                        cursorSprite.paint(0, 0);
                    }
                    drawNumber(g, playerUnits[i].pendingDamage, 0, GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 10);
                } else if (playerUnits[i].pendingDamage < 0) {
                    // The value -30000 shows the miss image instead of digits. Other negative
                    // values use digit style 1.
                    if (playerUnits[i].pendingDamage == -30000) {
                        drawTransformed(g, missImage, playerSprites[i].x, playerSprites[i].y - 10, 17, 20);
                    } else {
                        drawNumber(g, playerUnits[i].pendingDamage, 1, GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 10);
                    }
                }
            }
        }
        for (byte i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i] != null && enemyUnits[i] != null && enemyUnits[i].pendingDamage != 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (enemyUnits[i].pendingDamage > 0) {
                    if (hasSave && !cursorSprite.finished) {
                        cursorSprite.setPosition(GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 35);
                        cursorSprite.paint(0, 0);
                    }
                    drawNumber(g, enemyUnits[i].pendingDamage, 0, GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 10);
                } else if (enemyUnits[i].pendingDamage < 0) {
                    if (enemyUnits[i].pendingDamage == -30000) {
                        drawTransformed(g, missImage, enemySprites[i].x, enemySprites[i].y - 10, 17, 20);
                    } else {
                        drawNumber(g, enemyUnits[i].pendingDamage, 1, GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 10);
                    }
                }
            }
        }
    }

    // Draws the number digit by digit out of the digit strip image.
    private void drawNumber(Graphics g, int value, int style, int x, int y) {
        // The number shown is ten times the value, so 25 draws the digits 2, 5 and 0. The sign is
        // dropped, and style picks the digit row.
        value = value * 10;
        String s = new StringBuffer().append(Math.abs(value)).append("").toString();
        int x1 = x - (s.length() * GameConfig.digitWidth) / 2;
        for (int i = 0; i < s.length(); i++) {
            int pi = powerOfTen(s.length() - i);
            // powerOfTen returns 0 for 0, so the last digit needs pin forced to 1. For example,
            // 250 gives (250 % 1000) / 100 = 2, then 5, then 0.
            int pin = powerOfTen(s.length() - 1 - i);
            int k = Math.abs(value);
            if (pin == 0) pin = 1;
            int d = (k % pi) / pin;
            int y1 = y;
            // Digits appear one by one as popupPhase grows. Digit i shows once popupPhase / 2 >=
            // i. On an odd phase the newest digit is raised by 6, and earlier digits are raised by
            // 12. With popupPhase 3, digit 0 sits at y - 12 and digit 1 at y - 6.
            if (popupPhase % 2 == 1 && popupPhase / 2 == i) y1 = y - 6;
            else if (popupPhase / 2 > i) {
                y1 = y - 12;
            }
            // The strip holds digits side by side, each digitWidth wide, with digit d at d *
            // digitWidth. A one-digit clip with the image shifted left by d widths shows only that
            // digit.
            g.setClip(x1 + (i + 1) * GameConfig.digitWidth, y1, GameConfig.digitWidth, GameConfig.digitHeight);
            if (popupPhase / 2 >= i) {
                if (style == 0) {
                    g.drawImage(numberImage, x1 + (i + 1) * GameConfig.digitWidth - d * GameConfig.digitWidth, y1, 20);
                } else {
                    // Style 1 lifts the strip by 13 pixels, so it shows the strip's second row of
                    // digits.
                    g.drawImage(numberImage, x1 + (i + 1) * GameConfig.digitWidth - d * GameConfig.digitWidth, y1 - 13, 20);
                }
            }
        }
    }

    /**
     * Returns 10 to the power a for a > 0, and 0 rather than 1 for a <= 0.
     */
    final int powerOfTen(int a) {
        if (a > 0) {
            int d = 1;
            for (int i = 0; i < a; i++) {
                d = d * 10;
            }
            return d;
        }
        return 0;
    }

    private void paintSelector(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The selector swaps between x and x - 3 every two frames, so it bobs sideways.
        if ((frameCounter % 4) / 2 > 0) {
            drawTransformed(g, backgroundImage, GameConfig.enemyPositions[menuIndex2][0], GameConfig.enemyPositions[menuIndex2][1] - 10, 20, 20);
        } else {
            drawTransformed(g, backgroundImage, GameConfig.enemyPositions[menuIndex2][0] - 3, GameConfig.enemyPositions[menuIndex2][1] - 10, 20, 20);
        }
    }

    private void paintEnemyBars(Graphics g) {
        // idx covers only three slots, so enemySprites must not be longer than 3.
        byte idx[] = {0, 1, 2};
        for (byte i = 0; i < enemySprites.length; i++) {
            if (enemySprites[idx[i]] != null) {
                enemySprites[idx[i]].paint(0, 0);

				drawHealthBarFrame(g, GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1] - 8);
                // The bar fill is clipped to hp * 53 / maxHp pixels, so 30 of 60 hp shows 26 of
                // 53. getMaxHp must not be 0.
                g.setClip(GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1] - 8, enemyUnits[idx[i]].hp * 53 / enemyUnits[idx[i]].getMaxHp(), 6);
                drawTransformed(g, backgroundImage2, GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1] - 8, Graphics.LEFT | Graphics.TOP, 20);
                // Both draws of buttonImage use the same origin at y - 8. The first 8-pixel clip
                // shows the image's top half beside the hp bar, and the second shows its lower
                // half beside the energy bar.
                g.setClip(2, GameConfig.enemyBarPositions[idx[i]][1] - 8, 9, 8);
                drawTransformed(g, buttonImage, 2, GameConfig.enemyBarPositions[idx[i]][1] - 8, Graphics.LEFT | Graphics.TOP, 20);
                g.setClip(2, GameConfig.enemyBarPositions[idx[i]][1], 9, 8);
                drawTransformed(g, buttonImage, 2, GameConfig.enemyBarPositions[idx[i]][1] - 8, Graphics.LEFT | Graphics.TOP, 20);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
				drawHealthBarFrame(g, GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1]);
                // GameConfig.maxEnergy must not be 0.
                g.setClip(GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1], enemyUnits[idx[i]].energy * 53 / GameConfig.maxEnergy, 6);
                drawTransformed(g, hpBarFill, GameConfig.enemyBarPositions[idx[i]][0] + 10, GameConfig.enemyBarPositions[idx[i]][1], Graphics.LEFT | Graphics.TOP, 20);
                // At full energy the outline flashes yellow (0xFFFF00) and white on alternate
                // frames.
                if (enemyUnits[idx[i]].energy == GameConfig.maxEnergy) {
                    if (frameCounter % 2 == 0) {
                        g.setColor(16776960);
                    } else {
                        g.setColor(16777215);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawRect(GameConfig.enemyBarPositions[idx[i]][0] - 1 + 10, GameConfig.enemyBarPositions[idx[i]][1] - 1, 54, 5);
                }
            }
        }
    }

    private void paintPlayerBars(Graphics g) {
        for (byte i = 0; i < playerSprites.length; i++) {
            if (playerSprites[i] != null) {
                playerSprites[i].paint(0, 0);
                // Only the active player shows both the hp bar and the energy bar with its icon.
                // The other players show only the energy bar, drawn at the hp bar's place.
                if (i == GameConfig.activePlayer)
                {
                    drawHealthBarFrame(g, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1]);
                    g.setClip(GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1], playerUnits[i].hp * 53 / playerUnits[i].getMaxHp(), 6);

                    drawTransformed(g, backgroundImage2, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1], Graphics.LEFT | Graphics.TOP, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawTransformed(g, buttonImage, GameConfig.playerBarPositions[i][0] - 2 - buttonImage.getWidth(), GameConfig.playerBarPositions[i][1], Graphics.LEFT | Graphics.TOP, 20);
                    drawHealthBarFrame(g, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1] + 8);
                    g.setClip(GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1] + 8, playerUnits[i].energy * 53 / GameConfig.maxEnergy, 6);
                    drawTransformed(g, hpBarFill, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1] + 8, Graphics.LEFT | Graphics.TOP, 20);
                    if (playerUnits[i].energy == GameConfig.maxEnergy) {
                        if (frameCounter % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.playerBarPositions[i][0] - 1, GameConfig.playerBarPositions[i][1] + 8 - 1, 54, 5);
                    }
                } else {
                    drawHealthBarFrame(g, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1]);
                    g.setClip(GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1], playerUnits[i].energy * 53 / GameConfig.maxEnergy, 6);
                    drawTransformed(g, hpBarFill, GameConfig.playerBarPositions[i][0], GameConfig.playerBarPositions[i][1], Graphics.LEFT | Graphics.TOP, 20);
                    if (playerUnits[i].energy == GameConfig.maxEnergy) {
                        if (frameCounter % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.playerBarPositions[i][0] - 1, GameConfig.playerBarPositions[i][1] - 1, 54, 5);
                    }
                }
            }
        }
    }


    private void drawHealthBarFrame(Graphics g, int x, int y) {
        // The clip is reset first because callers come here straight after a narrowed fill clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The frame is a black 53 by 4 fill with a dark grey outline one pixel larger on each
        // side. This matches the 53-pixel scale the fills use.
        g.fillRect(x, y, 53, 4);
        g.setColor(31, 31, 31);
        g.drawRect(x - 1, y - 1, 54, 5);
    }

    private void paintButtons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTransformed(g, buttonImages[0], screenWidth >> 1, screenHeight - 40, 33, 30);
        drawTransformed(g, buttonImages[1], (((screenWidth - buttonImages[0].getWidth()) - 10) >> 1) - buttonImages[1].getWidth(), screenHeight - 40, 36, 0);
        drawTransformed(g, buttonImages[1], screenWidth - (((screenWidth - buttonImages[0].getWidth()) - 10) >> 1) + buttonImages[1].getWidth(), screenHeight - 40, 40, 20);
    }

    private void paintTitle(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        titleSprite.paint(0, 0);
        // Rewinding after the last frame makes the title animation loop. The focus animation in
        // paintHint is never rewound, so it plays only once.
        if (titleSprite.finished) {
            titleSprite.setFrame(0);
        }
    }

    private void paintMarker(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTransformed(g, tileImages[1], screenWidth >> 1, 65, 17, 20);
    }

    //闪烁文字
    private void paintBlinkingText(Graphics g) {
        // The text is shown during frames 4 to 7 of every 8.
        if ((frameCounter % 8) / 4 > 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("[由tester激活分享]", screenWidth >> 1, screenHeight - 40, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void handleImageCache() {
        // Nothing happens until the cache reports ready.
        if (ImageCache.isReady()) {
            switch (ImageCache.state) {
                case 0:
                    ImageCache.clear();
                    startBattle();
                    break;
                case 1:
                    // State 1 starts one more load and drops to state 0, so the next ready pass
                    // clears the cache and starts the battle.
                    ImageCache.state = 0;
                    ImageCache.request(2, true, 2, 0);
                    break;
            }
        }
    }

  static DataInputStream dataInput = null;
  public static byte spacing = 18;
  // 每帧最短时间（毫秒）
  private static byte frameDelay = 100;
  int[] eventParams;
  Vector pendingEvents;
  int timerValue;
  boolean eventLocked;
  boolean skillReady;
  int shopIndex;
  boolean menuVisible;
  int bagCount;
  int eventStep;
  Image panelImage;
  int[] valueTable;
  int[] limitTable;
  int[] offsetTable;
  int tableSize;
  int[] slotValues;
  int scrollValue;
  int tileOffset;

  public final void run() {
    try {
      while (!paused) {
        frameStartTime = System.currentTimeMillis();
        // frameCounter stays between 0 and 30240 so the modulo timing at 632 never works on an
        // overflowing int.
        if (frameCounter < 30240) {
          frameCounter++;
        } else {
          frameCounter = 0;
        }
        switch (mode) {
          // Loading runs inside the loop thread. Clearing actionIndex2 afterwards drops keys
          // pressed during the load, and mode 22 asks the sound question next.
          case 0:
            startLoading("读取中");
            initGame();
            mode = 22;
            stopLoading();
            actionIndex2 = 0;
            break;
          case 1:
            advanceHeroTimers();
            advanceUnitTimers();
            // Back pauses the battle only outside the listed substates. Substates 4, 5, 7, 18, 19,
            // 21 and 25 use back as cancel instead, so pausing there would swallow their cancel.
            // savedMode records where mode 25 returns to.
            if (actionIndex2 == KEY_BACK
                && subState != 7
                && subState != 16
                && subState != 17
                && subState != 18
                && subState != 19
                && subState != 21
                && subState != 22
                && subState != 23
                && subState != 4
                && subState != 5
                && subState != 25) {
              savedMode = mode;
              mode = 25;
              stopMusic();
              // The key is cleared here, so the substate switch below sees no input in the frame
              // that paused.
              actionIndex2 = 0;
            }
            switch (subState) {
              case 0:
                pickReadyUnit();
                break;
              case 1:
                updateSpriteState();
                break;
              case 2:
                updateBattleAnimation();
                break;
              case 3:
                checkBattleEnd();
                break;
              case 4:
                // The keypad digits 2, 8, 4, 6 and 5 arrive as codes 50, 56, 52, 54 and 53. Every
                // handler accepts either the digit or the matching key constant.
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  moveMenuCursor(0);
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  moveMenuCursor(1);
                } else if (actionIndex2 == 53
                    || actionIndex2 == MODE_MENU
                    || actionIndex2 == KEY_ACTION) { // 选择
                  if (enemyUnits[menuIndex2] != null && enemySprites[menuIndex2] != null) {
                    // The chosen enemy is encoded as 3 plus its index, so enemy 1 gives
                    // battleState 4. A target is accepted only if both its unit and its sprite
                    // still exist.
                    battleState = 3 + menuIndex2;
                    playerUnits[activeSlot].energy = 0;
                    subState = 1;
                  }
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  // Cancel returns to the main battle menu. The cursor goes to entry 0 for slot 0
                  // and entry 1 for any other slot, because entries 0 and 2 act only when
                  // activeSlot is 0.
                  if (activeSlot == 0) menuIndex2 = 0;
                  else menuIndex2 = 1;
                  subState = 18;
                }
                break;
              case 5:
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  moveMenuCursor(0);
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  moveMenuCursor(1);
                } else if (actionIndex2 == 53
                    || actionIndex2 == MODE_MENU
                    || actionIndex2 == KEY_ACTION) { // 选择
                  if (enemyUnits[menuIndex2] != null && enemySprites[menuIndex2] != null) {
                    battleState = 3 + menuIndex2;
                    anchorPos[0] = enemySprites[menuIndex2].x - 25;
                    anchorPos[1] = enemySprites[menuIndex2].y + 10;
                    // This path resets the leader slot's wait time rather than activeSlot's, and
                    // it also records an anchor 25 px left of and 10 px below the target sprite.
                    playerUnits[GameConfig.leaderSlot].energy = 0;
                    subState = 1;
                  }
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  if (activeSlot == 0) menuIndex2 = 0;
                  else menuIndex2 = 1;
                  subState = 18;
                }
                break;
              case 6:
                checkBattleStart();
                break;
              case 7: // 道具
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  if (equipIndex > 0) equipIndex--;
                  itemUnusable = false;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  if (equipIndex < itemIds.length - 1) equipIndex++;
                  itemUnusable = false;
                } else if (actionIndex2 == 53
                    || actionIndex2 == MODE_MENU
                    || actionIndex2 == KEY_ACTION) { // 选择
                  applySelectedItem();
                } else if (actionIndex2 == KEY_BACK || actionIndex2 == 35) { // 取消
                  subState = 0;
                }
                break;
              case 8:
                advanceBattleTurn();
                break;
              case 10:
                enterStoryState();
                break;
              case 11:
                if (hasTimer) {
                  if (flagB) { // 已进入
                    if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION)
                        && dirty) {
                      // Each confirm shows the next text page. On the last page (cursorY equal to
                      // cursorX - 1) the panel ends and dirty drops, so further confirms do
                      // nothing until dirty is set again.
                      if (cursorY < cursorX - 1) cursorY++;
                      else {
                        dirty = false;
                        initNewGame();
                        subState = 0;
                      }
                    }
                  } else { // 第一次进入
                    flagB = true;
                    showTextPanel(GameConfig.timerIntroText, 125);
                  }
                  actionIndex2 = 0;
                } else {
                  if (flagB) { // 已进入
                    if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION)
                        && dirty) {
                      if (cursorY < cursorX - 1) cursorY++;
                      else {
                        dirty = false;
                        initTitle();
                      }
                    }
                  } else { // 第一次进入
                    flagB = true;
                    // A result of 0 shows the default text. Otherwise the text index is firstItem
                    // - 40 and the size index is firstItem - 41. For example, firstItem 41 uses
                    // text 1 and size 0, since text 0 is the default shown with size 126.
                    int firstItem = findFirstItem();
                    if (firstItem == 0)
                      showTextPanel(GameConfig.itemHintTexts[0], 126);
                    else
                      showTextPanel(GameConfig.itemHintTexts[firstItem - 40], GameConfig.itemHintSizes[firstItem - 41]);
                  }
                  actionIndex2 = 0;
                }
                break;
              case 12:
                if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) && dirty) {
                  if (cursorY < cursorX - 1) {
                    cursorY++;
                  } else {
                    dirty = false;
                    initNewGame();
                    subState = 0;
                  }
                }
                break;
              case 13:
                if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION)
                    && dirty) {
                  if (cursorY < cursorX - 1) {
                    cursorY++;
                  } else {
                    dirty = false;
                    commandStep++;
                  }
                  actionIndex2 = 0;
                }
                // Guide script. Even steps show a panel and move to the following odd step. Odd
                // steps wait until the panel's last page is confirmed, which moves to the next
                // step. Steps that point at an element wait for the 5 key or MODE_MENU only.
                switch (commandStep) {
                  case 0:
                    showTextPanel(GameConfig.itemGuideFirst, 122);
                    commandStep++;
                    break;
                  case 2:
                    if (!dialogShown) {
                      // The pointer sits 7 px left of screen centre at y 30. dialogShown makes
                      // sure it is placed only once while waiting.
                      background.setPosition((screenWidth >> 1) - 7, 30);
                      background.setAnimation(GameConfig.arrowAnimation);
                      dialogShown = !dialogShown;
                    }
                    if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                      equipIndex = 0;
                      buildItemList(2);
                      commandStep++;
                      dialogShown = false;
                    }
                    break;
                  case 3:
                    showTextPanel(GameConfig.itemGuideSecond, 122);
                    commandStep++;
                    break;
                  case 5:
                    showTextPanel(GameConfig.itemGuideThird, 126);
                    commandStep++;
                    break;
                  case 7:
                    equipIndex = 0;
                    buildItemList(2);
                    subState = 7;
                    itemUnusable = false;
                    break;
                }
                break;
              case 14:
                if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION)
                    && dirty) {
                  if (cursorY < cursorX - 1) {
                    cursorY++;
                  } else {
                    dirty = false;
                    commandStep++;
                  }
                  actionIndex2 = 0;
                }
                switch (commandStep) {
                  case 0:
                    showTextPanel(GameConfig.battleGuideFirst, 114);
                    commandStep++;
                    break;
                  case 2:
                    showTextPanel(GameConfig.battleGuideSecond, 114);
                    commandStep++;
                    break;
                  case 4:
                    subState = 0;
                    actionPending = true;
                    break;
                  case 5:
                    showTextPanel(GameConfig.battleGuideThird, 114);
                    commandStep++;
                    break;
                  case 7:
                    if (!dialogShown) {
                      background.setPosition((screenWidth >> 1) - 7, 30);
                      background.setAnimation(GameConfig.arrowAnimation);
                      dialogShown = !dialogShown;
                    }
                    if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                      dialogShown = false;
                      menuIndex2 = 0;
                      commandStep++;
                    }
                    break;
                  case 8:
                    showTextPanel(GameConfig.battleGuideFourth, 114);
                    commandStep++;
                    break;
                  case 10:
                    beginTurn();
                    break;
                }
                break;
              case 15:
                if ((actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION)
                    && dirty) {
                  if (cursorY < cursorX - 1) {
                    cursorY++;
                  } else {
                    dirty = false;
                    commandStep++;
                  }
                  actionIndex2 = 0;
                }
                switch (commandStep) {
                  case 0:
                    showTextPanel(GameConfig.teamGuideFirst, 122);
                    commandStep++;
                    break;
                  case 2:
                    showTextPanel(GameConfig.teamGuideSecond, 122);
                    commandStep++;
                    break;
                  case 4:
                    if (!dialogShown) {
                      background.setPosition((screenWidth >> 1) - 7, 30);
                      background.setAnimation(GameConfig.arrowAnimation);
                      dialogShown = !dialogShown;
                    }
                    if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                      dialogShown = false;
                      menuIndex2 = 0;
                      commandStep++;
                      prepareTeamSelection();
                      // subState is set back to 15 after prepareTeamSelection so the guide
                      // continues. Step 7 later hands over to the team list in substate 19.
                      subState = 15;
                    }
                    break;
                  case 5:
                    showTextPanel(GameConfig.teamGuideThird, 122);
                    commandStep++;
                    break;
                  case 7:
                    menuIndex2 = 0;
                    subState = 19;
                    break;
                }
                break;
              case 18: // 主菜单
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  // The battle menu has five entries (0 to 4) and wraps at both ends.
                  if (menuIndex2 > 0) menuIndex2--;
                  else menuIndex2 = 4;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  if (menuIndex2 < 4) menuIndex2++;
                  else menuIndex2 = 0;
                } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                  switch (menuIndex2) {
                    case 0:
                      if (activeSlot == 0) beginTurn();
                      break;
                    case 1:
                      prepareTeamSelection();
                      break;
                    case 2:
                      if (activeSlot == 0) {
                        equipIndex = 0;
                        buildItemList(2);
                        subState = 7;
                        itemUnusable = false;
                      }
                      break;
                    case 3:
                      buildItemList(3);
                      subState = 21;
                      actionCol = 0;
                      actionIndex = 0;
                      break;
                    case 4: // 逃跑
                      if (!escapeBlocked) {
                        // Escape succeeds when randomInt(100) is below agility minus 10. If
                        // randomInt(100) yields 0 to 99, agility 60 escapes on 50 of the 100
                        // values and agility 10 or less never escapes.
                        if (randomInt(100) < gameData.player.getAgility() - 10) {
                          battleResult = 1;
                          battleResultText = "逃跑成功";
                        } else {
                          battleResult = 0;
                          battleResultText = "逃跑失败";
                        }
                        subState = 20;
                      }
                      break;
                  }
                }
                break;
              case 19:
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  // The skill list wraps over the length of damageValues. This needs at least one
                  // entry.
                  if (menuIndex2 > 0) menuIndex2--;
                  else menuIndex2 = damageValues.length - 1;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  if (menuIndex2 < damageValues.length - 1) menuIndex2++;
                  else menuIndex2 = 0;
                } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                  // After a successful choice, slot 0 moves on to target selection. Other slots
                  // act at once when battleState is 0, 6 or 7; otherwise they also pick a target.
                  // The target cursor starts on the enemy returned by findMinHpUnit.
                  if (selectAction(damageValues[menuIndex2], activeSlot, 0)) {
                    anchorPos[0] = playerSprites[activeSlot].x;
                    anchorPos[1] = playerSprites[activeSlot].y;
                    menuIndex2 = 0;
                    if (activeSlot == 0) {
                      actionMode = GameConfig.leaderActionMode;
                    } else {
                      actionMode = GameConfig.memberActionMode;
                      if (battleState == 0 || battleState == 7 || battleState == 6) {
                        subState = 1;
                        playerUnits[activeSlot].energy = 0;
                      }
                    }
                    if (subState != 1) {
                      menuIndex2 = findMinHpUnit(enemyUnits);
                      subState = 4;
                    }
                  }
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  if (activeSlot == 0) menuIndex2 = 0;
                  else menuIndex2 = 1;
                  subState = 18;
                }
                break;
              case 20:
                if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                  // battleResult 0 is a failed escape, which spends the unit's turn and resumes
                  // the battle. A successful escape leaves with zero experience and gold.
                  if (battleResult == 0) {
                    playerUnits[activeSlot].energy = 0;
                    subState = 0;
                  } else {
                    battleExp = 0;
                    battleGold = 0;
                    subState = 24;
                  }
                }
                break;
              case 21:
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  if (actionCol > 0) actionCol--;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  if (itemIds != null && actionCol < itemIds.length - 1) {
                    actionCol++;
                  }
                } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) { // 选择
                  // A null list or a cursor past the end shows the "nothing selected" message
                  // instead of opening the quantity prompt.
                  if (itemIds != null && actionCol < itemIds.length) {
                    subState = 25;
                    itemQuantity = 1;
                  } else {
                    subState = 23;
                    actionLabel = "没有选择商品";
                  }
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  menuIndex2 = 0;
                  subState = 18;
                }
                break;
              case 22: // 购买确认
                if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左 - 选择是
                  actionFlag = true;
                } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右 - 选择否
                  actionFlag = false;
                } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择确认
                  if (actionFlag) {
                    subState = 23;
                    // purchaseItem returns 1 on success and 0 when money is short. Any other value
                    // shows the neutral "继续" label.
                    int ret = purchaseItem(2);
                    if (ret == 1) {
                      actionLabel = "买入成功";
                    } else if (ret == 0) {
                      actionLabel = "金钱不够";
                    } else {
                      actionLabel = "继续";
                    }
                  } else {
                    subState = 21;
                  }
                }
                break;
              case 23:
                if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                  subState = 21;
                  // This is a reference comparison. It matches only while actionLabel is assigned
                  // the identical literal, which Java interns.
                  if (actionLabel == "金钱不够") {
                    sendStateSignal();
                  }
                }
                break;
              case 24:
                exitBattleScene();
                break;
              case 25:
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  if (itemQuantity > 1) itemQuantity--;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  // The quantity stays between 1 and 99.
                  if (itemQuantity < 99) itemQuantity++;
                } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                  subState = 22;
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  subState = 21;
                }
                break;
            }
            actionIndex2 = 0;
            break;
          case 2:
            // Any key leaves this screen for the title menu.
            if (actionIndex2 != 0) {
              mode = 11;
            }
            actionIndex2 = 0;
            break;
          case 3:
            actionIndex2 = 0;
            break;
          case 4: // 地图探索
            tryConfirmEvent();
            if (actionReady) {
              if (dialogShown && background.finished) {
                background.setAnimation(background.animation);
              } else if (!dialogShown) {
                // frameCounter % 200 / 100 is 1 for the second hundred frames of every 200. At 10
                // frames a second the hint switches about every 10 s. For example, frame 150 shows
                // the item hint and frame 250 shows the tip hint. The animation is reset only when
                // it actually changes, so it is not restarted every frame.
                if (frameCounter % 200 / 100 > 0) {
                  if (background.animation != GameConfig.itemHintAnimation) {
                    background.setAnimation(GameConfig.itemHintAnimation);
                    message2 = "道具";
                    background.setPosition((screenWidth >> 1) - 15, screenHeight - 5);
                  }
                } else {
                  if (background.animation != GameConfig.tipHintAnimation) {
                    background.setAnimation(GameConfig.tipHintAnimation);
                    background.setPosition((screenWidth >> 1) - 15, screenHeight - 5);
                    message2 = "提示";
                  }
                }
              }
              // No key and not moving: the hero is shown standing in the current direction while
              // the map data updates.
              if (actionIndex2 == 0 && animFrame == 0) {
                setSpriteDirection(currentIndex, gameData.heroSprite, 0);
                gameData.update();
              } else if (actionIndex2 == KEY_BACK) {
                savedMode = mode;
                mode = 25;
                stopMusic();
                actionIndex2 = 0;
              } else if (actionIndex2 == 42) {
                int i = 0;
                int j = 0;
                // 查找第一组全部标记完成的组
                for (int k = 0; k < GameConfig.flagGroups.length; k++) {
                  int count2 = 0;
                  for (int l = 0; l < GameConfig.flagGroups[k].length; l++) {
                    if (flags[GameConfig.flagGroups[k][l]] != 1) {
                      count2 = 0;
                      break;
                    }
                    count2 = 1;
                  }
                  if (count2 != 0) {
                    i = k;
                    break;
                  }
                }
                showTextPanel(GameConfig.flagGroupTexts[i], 126);
                mode = 13;
                actionIndex2 = 0;
              } else if (actionIndex2 == KEY_ACTION) {
                mode = 18;
                actionIndex2 = 0;
              } else {
                if (animFrame == 0) { // 静止时
                  if (actionIndex2 == 53 || actionIndex2 == MODE_MENU) {
                    handleSelectedAction();
                    actionIndex2 = 0;
                  } else if (actionIndex2 == 50 || actionIndex2 == KEY_UP) {
                    // Map movement is diagonal. Up moves the camera by (+stepX2, -stepY2), that is
                    // (+8, -4) per step, and down, left and right use the other sign pairs.
                    // Direction indices are 0 up, 1 down, 2 left, 3 right. A blocked move only
                    // turns the hero to face that way.
                    if (canMove(cameraX2 + offsetX, cameraY2 - offsetY, 0, true)) {
                      gameData.beginStep(this);
                      gameData.step(this);
                      currentIndex = 0;
                      moveCameraDirection(currentIndex, true);

                      cameraX2 += stepX2;
                      cameraY2 -= stepY2;
                      // A nonzero animFrame means a step is under way. Until it returns to 0, key
                      // presses are ignored and scrollMap advances the step instead.
                      animFrame++;
                    } else {
                      currentIndex = 0;
                    }
                    setSpriteDirection(currentIndex, gameData.heroSprite, 1);
                  } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) {
                    if (canMove(cameraX2 - offsetX, cameraY2 + offsetY, 1, true)) {
                      gameData.beginStep(this);
                      gameData.step(this);
                      currentIndex = 1;
                      moveCameraDirection(currentIndex, true);

                      cameraX2 -= stepX2;
                      cameraY2 += stepY2;
                      animFrame++;
                    } else {
                      currentIndex = 1;
                    }
                    setSpriteDirection(currentIndex, gameData.heroSprite, 1);
                  } else if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) {
                    if (canMove(cameraX2 - offsetX, cameraY2 - offsetY, 2, true)) {
                      gameData.beginStep(this);
                      gameData.step(this);
                      currentIndex = 2;
                      moveCameraDirection(currentIndex, true);

                      cameraX2 -= stepX2;
                      cameraY2 -= stepY2;
                      animFrame++;
                    } else {
                      currentIndex = 2;
                    }
                    setSpriteDirection(currentIndex, gameData.heroSprite, 1);
                  } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) {
                    if (canMove(cameraX2 + offsetX, cameraY2 + offsetY, 3, true)) {
                      gameData.beginStep(this);
                      gameData.step(this);
                      currentIndex = 3;
                      moveCameraDirection(currentIndex, true);

                      cameraX2 += stepX2;
                      cameraY2 += stepY2;
                      animFrame++;
                    } else {
                      currentIndex = 3;
                    }
                    setSpriteDirection(currentIndex, gameData.heroSprite, 1);
                  } else if (actionIndex2 == 35) {
                    menuTab = 3;
                    subState = 0;
                    compactInventory();
                    mode = 7;
                    if (menuTab < 3) loadSelectedImage();
                    actionIndex2 = 0;
                  }
                } else { // 移动中
                  scrollMap(currentIndex);
                  gameData.step(this);
                }
              }
              updateCamera();
              updateMonsters();
              updateEnemies();
              break;
            }
            actionIndex2 = 0;
            break;
          case 5:
            handleImageCache();
            actionIndex2 = 0;
            break;
          case 7:
            handleMenuInput();
            actionIndex2 = 0;
            break;
          case 8:
            String label2;
            // Map ids 88 to 97 are endless-maze floors, labelled with the floor number in
            // cycleLevel. Other ids are 1-based indexes into mapNames.
            if (cursorX3 >= 88 && cursorX3 <= 97) {
              label2 = new StringBuffer().append("无限迷宫 ").append(cycleLevel).append("层").toString();
            } else {
              label2 = GameConfig.mapNames[cursorX3 - 1];
            }
            startLoading(label2);
            loadMap(cursorX3, false);
            centerOnTile(cursorX3);
            battleOver2 = false;
            mode = 4;
            animFrame = 0;
            // Events are started only when actionReady is set. actionCode -1 and dirty false leave
            // no pending action or text on the new map.
            if (actionReady) {
              activateEvents();
              tryConfirmEvent();
            }
            dirty = false;
            actionCode = -1;
            dialogShown = false;
            stopLoading();
            actionIndex2 = 0;
            break;
          case 9:
            if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
              advanceMenuFrame();
            }
            processEvent();
            updateSprites();
            updateMovement();
            actionIndex2 = 0;
            break;
          case 10: // 读取游戏进度
            if (actionIndex2 == 50 || actionIndex2 == KEY_UP) {
              if (phase > 0) {
                phase--;
              }
            } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) {
              // phase is clamped to the number of entries in the save menu.
              if (phase < (GameConfig.menuItemCounts[GameConfig.saveMenu] - 1)) phase++;
            } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择游戏进度
              startLoading("读取中");
              loadSavedState(phase);
              mode = 4;
              activateEvents();
              tryConfirmEvent();
              stopLoading();
            } else if (actionIndex2 == KEY_BACK) {
              mode = 11;
            }
            updateMenuTabs();
            actionIndex2 = 0;
            break;
          case 11:
            if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT || actionIndex2 == 50 || actionIndex2 == KEY_UP) {
              // The title menu has nine entries (0 to 8) and wraps at both ends. Every move
              // reloads the image for the new entry.
              if (loadStep > 0) {
                loadStep--;
                loadMapImage(loadStep);
              } else {
                loadStep = 8;
                loadMapImage(loadStep);
              }
            } else if (actionIndex2 == 54
                || actionIndex2 == KEY_RIGHT
                || actionIndex2 == 56
                || actionIndex2 == KEY_DOWN) {
              if (loadStep < 8) {
                loadStep++;
                loadMapImage(loadStep);
              } else {
                loadStep = 0;
                loadMapImage(loadStep);
              }
            } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择操作
              if (loadStep == 0) {
                startLoading("读取中");
                loadMainResources();
                currentMap = 4;
                initPlayerStart();
                // With hasItemB owned, a new game starts with the extra item slots.
                if (hasItemB) updateItemSlots(8);
                resetMapState();
                mode = 4;
                resetEventList();
                activateEvents();
                tryConfirmEvent();
                stopLoading();
              } else if (loadStep == 1) {
                loadGame();
                phase = 0;
                mode = 10;
              } else if (loadStep == 2) {
                // pendingState keeps the title mode, so back on the help, 28 or sound screens
                // returns here.
                pendingState = mode;
                cursorY2 = 0;
                mode = 30;
              } else if (loadStep == 3) {
                pendingState = mode;
                cursorY2 = 0;
                mode = 28;
              } else if (loadStep == 4) {
                pendingState = mode;
                mode = 23;
              } else if (loadStep == 5) {
                // Any exception from platformRequest is ignored so the title menu keeps running.
                try {
                  GameMIDlet.instance.platformRequest(moreUrl);
                } catch (Exception e) {
                }
              } else if (loadStep == 6) {
                try {
                  GameMIDlet.instance.platformRequest(guideUrl);
                } catch (Exception e) {
                }
              } else if (loadStep == 7) {
                // Setting paused ends the while loop after this frame. The thread then stops the
                // music and calls stopGame.
                paused = true;
              } else if (loadStep == 8) {
                mode = 35;
                loadCoupon();
                // actionTarget 0 starts the cursor on entry 3. Any other value starts it on
                // actionTarget - 1.
                if (actionTarget == 0) {
                  bagCapacity = 3;
                } else {
                  bagCapacity = actionTarget - 1;
                }
              }
            } else if (actionIndex2 == KEY_BACK) {
              initTitle();
            }
            actionIndex2 = 0;
            break;
          case 12:
            this.command.update();
            this.command.handleKey(actionIndex2);
            actionIndex2 = 0;
            break;
          case 13:
            if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
              nextPage();
            }
            actionIndex2 = 0;
            break;
          case 14:
            if (actionIndex2 == KEY_ACTION) {
              hasTimer = true;
              consumeItemCount(actionCount, actionRow);
              mode = pendingState;
            } else if (actionIndex2 == KEY_BACK) {
              hasTimer = false;
              mode = pendingState;
            }
            actionIndex2 = 0;
            break;
          case 16: // 商店
            if (subState == 3) { // 商品数量
              if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                if (itemQuantity > 1) itemQuantity--;
              } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                if (itemQuantity < 99) itemQuantity++;
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 确定
                subState = 1;
              } else if (actionIndex2 == KEY_BACK) { // 取消
                subState = 0;
              }
              actionIndex2 = 0;
            } else if (subState == 1) { // 交易确认
              if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左 - 选择是
                actionFlag = true;
              } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右 - 选择否
                actionFlag = false;
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 购买/出售
                if (actionFlag) {
                  if (actionIndex == 0) {
                    subState = 2;
                    int ret2 = purchaseItem(1); // 购买
                    if (ret2 == 1) {
                      actionLabel = "买入成功";
                    } else if (ret2 == 0) {
                      actionLabel = "金钱不够";
                    } else {
                      actionLabel = "继续";
                    }
                  } else {
                    subState = 2; // 出售
                    if (consumeMatchingItem()) {
                      actionLabel = "卖出成功";
                      buildItemList(actionIndex);
                    } else {
                      actionLabel = "不能卖出";
                    }
                  }
                } else {
                  subState = 0;
                }
              }
              actionIndex2 = 0;
            } else if (subState == 2) { // 交易结果显示
              if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
                subState = 0;
                if (actionLabel == "金钱不够") {
                  sendStateSignal();
                }
              }
              actionIndex2 = 0;
            } else if (subState == 0) { // 物品列表
              if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                if (actionCol > 0) actionCol--;
              } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                if (itemIds != null && actionCol < itemIds.length - 1) {
                  actionCol++;
                }
              } else if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左 - 标签
                if (actionIndex == 1) {
                  actionIndex = 0;
                  actionCol = 0;
                  buildItemList(actionIndex);
                }
              } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右 - 标签
                if (actionIndex == 0) {
                  actionIndex = 1;
                  actionCol = 0;
                  buildItemList(actionIndex);
                }
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                if (itemIds != null && actionCol < itemIds.length) {
                  subState = 3;
                  itemQuantity = 1;
                } else {
                  subState = 2;
                  actionLabel = "没有选择商品";
                }
              } else if (actionIndex2 == KEY_BACK) { // 取消
                mode = 4;
              }
              actionIndex2 = 0;
            } else {
              actionIndex2 = 0;
            }
            break;
          case 17:
            // Waits until countdown reaches 10, then switches to mode 9.
            if (countdown == 10) {
              mode = 9;
            }
            actionIndex2 = 0;
            break;
          case 18: // 游戏菜单
            if (actionIndex2 == 50 || actionIndex2 == KEY_UP) {
              // In this mode bagCapacity serves as the game-menu cursor, clamped to the menu's
              // entry count.
              if (bagCapacity > 0) {
                bagCapacity--;
              }
            } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) {
              if (bagCapacity < (GameConfig.menuItemCounts[GameConfig.gameMenu] - 1)) bagCapacity++;
            } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
              switch (bagCapacity) {
                case 3:
                  enterMixState();
                  break;
                case 0:
                  mode = 4;
                  break;
                case 4:
                  initTitle();
                  break;
                case 1:
                  pendingState = mode;
                  cursorY2 = 0;
                  mode = 30;
                  break;
                case 2:
                  // Saving needs hasItemA and is refused on maps 88 to 97.
                  if (hasItemA && (currentMap < 88 || currentMap > 97)) {
                    loadGame();
                    phase = 0;
                    subState = 0;
                    mode = 20;
                    // This is assigned after mode changes, so pendingState holds 20, the save
                    // menu, rather than the game menu.
                    pendingState = mode;
                  }
                  break;
              }
            } else if (actionIndex2 == KEY_BACK) {
              mode = 4;
            }
            updateOptionTabs();
            actionIndex2 = 0;
            break;
          case 19:
            actionIndex2 = 0;
            break;
          case 20: // 存档菜单
            if (subState == 0) {
              if (actionIndex2 == 50 || actionIndex2 == KEY_UP) {
                if (phase > 0) phase--;
              } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) {
                if (phase < (GameConfig.menuItemCounts[GameConfig.saveMenu] - 1)) phase++;
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 确定
                subState = 1;
              } else if (actionIndex2 == KEY_BACK) { // 返回
                mode = 4;
              }
              updateMenuTabs();
            } else if (subState == 1) {
              if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 确定
                // Save slots are numbered from 1, so the cursor position is shifted by one.
                // loadGame runs afterwards to refresh the slot list.
                saveGame(phase + 1);
                loadGame();
                subState = 0;
              } else if (actionIndex2 == KEY_BACK) { // 取消
                subState = 0;
              }
            }
            actionIndex2 = 0;
            break;
          case 21: // 快速商店
            if (subState == 0) { // 商品选择
              if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                if (actionCol > 0) actionCol--;
              } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                if (itemIds != null && actionCol < itemIds.length - 1) {
                  actionCol++;
                }
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                if (itemIds != null && actionCol < itemIds.length) {
                  boolean allowPurchase = true;
                  // One-time goods are refused when already owned, and item 51 is refused above
                  // agility 125. animationTimer >> 1 becomes the third parameter: 2 gives 1 and 8
                  // gives 4.
                  switch (itemIds[actionCol]) {
                    case 45:
                      animationTimer = 2;
                      subMode = 5;
                      break;
                    case 46:
                      allowPurchase = !hasItemA;
                      animationTimer = 2;
                      subMode = 6;
                      break;
                    case 49:
                      allowPurchase = !expBonus;
                      animationTimer = 2;
                      subMode = 3;
                      break;
                    case 50:
                      allowPurchase = !flagEight;
                      animationTimer = 2;
                      subMode = 4;
                      break;
                    case 51:
                      allowPurchase = (gameData.player.getAgility() <= 125);
                      animationTimer = 2;
                      subMode = 2;
                      break;
                    case 8:
                      allowPurchase = !hasItemB;
                      animationTimer = 8;
                      subMode = 7;
                      break;
                  }
                  if (allowPurchase) {
                    // pendingState records the shop mode so the command flow started here comes
                    // back to it.
                    pendingState = mode;
                    short[] params = new short[3];
                    params[0] = (short) subMode;
                    params[1] = (short) 2;
                    params[2] = (short) (animationTimer >> 1);
                    this.command.begin(mode, params);
                    subState = 1;
                  } else {
                    subState = 2;
                    actionLabel = "不能再次购买";
                  }
                } else {
                  subState = 2;
                  actionLabel = "没有选择商品";
                }
              } else if (actionIndex2 == KEY_BACK) {
                mode = 18;
              }
            } else if (subState == 1) {
              // hasTimer holds the outcome of the command flow begun in substate 0.
              // applyItemEffect returning false means the item went to storage.
              if (hasTimer) {
                if (applyItemEffect()) {
                  actionLabel = "买入成功";
                } else {
                  actionLabel = "送入仓库";
                }
              } else {
                actionLabel = "没有购买";
              }
              subState = 2;
            } else if (subState == 2) {
              if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
                subState = 0;
              }
            }
            actionIndex2 = 0;
            break;
          case 22:
            // Either answer sets volume 2 and goes to the title. KEY_ACTION stores musicEnabled
            // false, and KEY_BACK stores true.
            if (actionIndex2 == KEY_ACTION) {
              musicEnabled = false;
              volumeLevel = 2;
              initTitle();
            } else if (actionIndex2 == KEY_BACK) {
              musicEnabled = true;
              volumeLevel = 2;
              initTitle();
            }
            actionIndex2 = 0;
            break;
          case 23: // 声音设置
            if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
              // audioSelection 0 is the music row and 1 is the volume row. Volume stays between 0
              // and 5.
              if (audioSelection == 1) {
                audioSelection = 0;
              }
            } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
              if (audioSelection == 0) {
                audioSelection = 1;
              }
            } else if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左
              if (audioSelection == 0) {
                musicEnabled = false;
                resumeMusic();
              } else if (volumeLevel > 0) {
                volumeLevel--;
                updateVolume();
              }
            } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右
              if (audioSelection == 0) {
                musicEnabled = true;
                pauseMusic();
              } else if (volumeLevel < 5) {
                volumeLevel++;
                updateVolume();
              }
            } else if (actionIndex2 == KEY_BACK) { // 返回
              mode = pendingState;
            }
            actionIndex2 = 0;
            break;
          case 25: // 暂停
            if (actionIndex2 == KEY_BACK) {
              // Leaves the pause screen back to the mode stored when it was entered.
              mode = savedMode;
              resumeMusic();
            }
            actionIndex2 = 0;
            break;
          case 26:
            if (subState == 0) {
              if (actionIndex2 == KEY_ACTION) {
                hasTimer = true;
                subState = 1;
              } else if (actionIndex2 == KEY_BACK) { // 取消
                hasTimer = false;
                mode = pendingState;
              }
            } else if (subState == 1) {
              if (hasTimer) {
                // Money is capped at 999999. For example, 999500 plus 1000 gives 999999.
                gameData.player.setMoney(Math.min(gameData.player.getMoney() + 1000, 999999)); // 金钱+1000
                saveCoupon(9);
                if (pendingState == 9) {
                  // Only the first empty bag slot receives the reward. A full bag receives no
                  // item, but the money above is still added. The count array is indexed by
                  // template, rewardItemId - 1, and each count is capped at 99. The byte counter
                  // limits this loop to bags of at most 127 slots.
                  for (byte i = 0; i < (bagExpanded ? gameData.items.length : GameConfig.baseBagSize); i++) {
                    if (gameData.items[i] == null) {
                      gameData.items[i] = ItemData.templates[rewardItemId - 1].copy();
                      gameData.itemCounts[rewardItemId - 1] =
                          Math.min(99, gameData.itemCounts[rewardItemId - 1] + rewardItemCount);
                      break;
                    }
                  }
                }
              }
              // Restores both the substate and the mode that were in effect before the
              // confirmation screen.
              subState = confirmChoice;
              mode = pendingState;
            }
            actionIndex2 = 0;
            break;
          case 27:
            if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
              initTitle();
            }
            actionIndex2 = 0;
            break;
          case 28:
            if (actionIndex2 == KEY_BACK) { // 返回
              mode = pendingState;
            }
            actionIndex2 = 0;
            break;
          case 29:
            if (subState == 0) {
              if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) {
                if (cursorY < cursorX - 1) {
                  cursorY++;
                } else {
                  dirty = false;
                  subState = 2;
                }
              }
            } else if (subState == 1) {
              if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                if (actionCol > 0) actionCol--;
              } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                if (itemIds != null && actionCol < itemIds.length - 1) {
                  actionCol++;
                }
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
                removeRecipeItem();
              }
              checkRecipeFilled();
            } else if (subState == 2) {
              if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左 - 选择是
                actionFlag = true;
              } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右 - 选择否
                actionFlag = false;
              } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 确认
                if (actionFlag) {
                  giveItemToSlot(actionCode);
                } else {
                  subState = 3;
                }
              }
            } else if (subState == 3) {
              startLoading("读取中");
              // The map is reloaded and the hero is placed back at the same position, so crafting
              // does not move the hero.
              loadMap(currentMap, true); // 重新加载地图
              mode = 4;
              gameData.setPosition(gameData.heroSprite.x, gameData.heroSprite.y, true, this);
              animFrame = 0;
              dialogShown = false;
              stopLoading();
            }
            actionIndex2 = 0;
            break;
          case 30:
            if (actionIndex2 == 52 || actionIndex2 == KEY_LEFT) { // 左 - 上一个
              // Help pages wrap at both ends.
              if (cursorY2 > 0) cursorY2--;
              else cursorY2 = GameConfig.helpPages.length - 1;
            } else if (actionIndex2 == 54 || actionIndex2 == KEY_RIGHT) { // 右 - 下一个
              if (cursorY2 < GameConfig.helpPages.length - 1) cursorY2++;
              else cursorY2 = 0;
            } else if (actionIndex2 == KEY_BACK) { // 返回
              mode = pendingState;
            }
            actionIndex2 = 0;
            break;
          case 34:
            if (hasTimer) {
              // The reward is given only when the preceding flow set hasTimer. The total is capped
              // at 999999.
              gameData.player.setMoney(Math.min(gameData.player.getMoney() + 10000, 999999));
            }
            mode = pendingState;
            actionIndex2 = 0;
            break;
          case 35:
            if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
              if (bagCapacity > 0) bagCapacity--;
            } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
              if (bagCapacity < (GameConfig.menuItemCounts[GameConfig.gameMenu] - 1)) bagCapacity++;
            } else if (actionIndex2 == 53 || actionIndex2 == MODE_MENU || actionIndex2 == KEY_ACTION) { // 选择
              // Starts the command flow with kind 8 and the 1-based menu entry. For example,
              // cursor 2 sends 3.
              this.command.begin(mode, new short[] {8, (short) (bagCapacity + 1), 1});
            } else if (actionIndex2 == KEY_BACK) { // 返回
              mode = 11;
            }
            actionIndex2 = 0;
            break;
        }
        // serviceRepaints blocks until paint has finished, so the measured frame time includes
        // drawing.
        updateScene();
        repaint();
        serviceRepaints();

        // 保持固定帧率
        frameElapsed = System.currentTimeMillis() - frameStartTime;
        // wait() may only be called while holding this object's monitor, which is why the pause
        // sits inside synchronized (this). With frameDelay at 100 a frame lasts at least 100 ms,
        // so the loop runs at most 10 frames a second. For example, a frame that took 30 ms waits
        // 70 ms, and a frame over 100 ms does not wait at all.
        synchronized (this) {
          if (frameElapsed < frameDelay) {
            this.wait(frameDelay - frameElapsed);
          }
        }
      }
      stopMusic();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("GameCanvas - run() error: ").append(e).toString());
    }
    // Reached both on a normal exit and after an exception ends the loop.
    quit();
  }

    public static int KEY_FIRE = 5;
    int menuIndex;
    /**
     * The current mode is saved in pendingState so it can be restored. mode is switched to 34
     * before sending, so the command receives 34.
     */
    private void sendStateSignal() {
        this.pendingState = this.mode;
        this.mode = 34;
        this.command.begin(this.mode, new short[]{5, 2, 1});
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
        if (ImageCache.images[126] == null) {
            ImageCache.images[126] = loadImage(GameConfig.imageDir + "/126");
        }

        if (ImageCache.images[127] == null) {
            ImageCache.images[127] = loadImage(GameConfig.imageDir + "/127");
        }

        gameData = null;
        gameData = new World();
        gameData.setSlot(126, 126);
        inv = gameData;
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
        if (this.menuTab == 0) {
            this.icon = loadImage(GameConfig.itemImageDir + "/" + 126);
        } else if (this.menuTab < 3 && this.gameData.memberSlots[this.menuTab] > 0) {
            this.icon = loadImage(GameConfig.itemImageDir + "/" + GameConfig.imageNames[this.gameData.memberSlots[this.menuTab] - 41]);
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
        this.eventBattle = false;
        this.eventFlagIndex = 0;
        this.eventWinCondition = 0;
        this.scriptedBattle = false;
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
                    this.gameData.items[i].setEquipped(helpPages[sourceIndex][GameConfig.itemPairStartIndex + i * 2 + 1]);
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
                this.cycleLevel = 10;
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
            case 8: {
                gameData.itemQuantities[40] = Math.min(gameData.itemQuantities[40] + 10, 99);
                updateItemSlots(8);
                saveCoupon(6);
                break;
            }
            case 9: {
                saveCoupon(0);
                break;
            }
            case 45: {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 10000, 999999));
                break;
            }
            case 46: {
                saveCoupon(1);
                break;
            }
            case 49: {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
                saveCoupon(7);
                break;
            }
            case 50: {
                gameData.wallet.setMoney(Math.min(gameData.wallet.getMoney() + 1000, 999999));
                saveCoupon(8);
                break;
            }
            case 51: {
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
            this.itemIds[i] = ((InventoryItem) items.elementAt(i)).getId();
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
                int cellX = this.pixelToCol(this.monsters[this.healAmount].x, this.monsters[this.healAmount].y);
                int cellY = this.pixelToRow(this.monsters[this.healAmount].x, this.monsters[this.healAmount].y);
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
                playerUnits[i].statusTimers = null;
                playerUnits[i].statusTimers = new int[31];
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
        this.command.begin(this.mode, new short[]{1, 2, 1});
    }


    // game action codes, compared against the pressed key
    public static int ACTION_SELECT = 6;
    public static int ACTION_BACK = 7;
    public static int ACTION_FIRE = 5;
    public static int ACTION_UP = 1;
    public static int ACTION_DOWN = 2;
    public static int ACTION_LEFT = 3;
    public static int ACTION_RIGHT = 4;     // sub-state within current mode
    public boolean soundOn = false;
    String moreGamesUrl = new StringBuffer().append("http://portal.example/sms/more.php?id=103139&from=")
            .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
    private Sprite currentFrame;
    public int tileSize = 8;
    World inv;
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
    int choiceCursor;
    int choiceCount;
    boolean shopOpen;
    boolean bossDefeated;
    int shopCursor;
    int shopScroll;
    private Sprite[] mapMonsters;

    private void advanceBattleTurn() {
        popupPhase++;
        // Restarting a finished animation makes it loop.
        if (currentFrame != null && currentFrame.finished) {
            currentFrame.setAnimation(currentFrame.animation);
        }
        // The first call switches the player to the action animation. Once it finishes, the player
        // returns to idle and the turn goes back to subState 0.
        if (playerSprites[GameConfig.PLAYER_SLOT].animation != GameConfig.ANIM_ACTION) {
            playerSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_ACTION);
            return;
        }
        if (playerSprites[GameConfig.PLAYER_SLOT].finished) {
            playerSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_IDLE);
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
        if (itemIds.length > 0) {
            InventoryItem item = EventTable.items[itemIds[equipIndex] - 1];
            effectTimer = 0;
            for (byte t = 0; t < item.getEffectTypes().length; t++) {
                if (item.getEffectTypes()[t] == 17) {
                    if (playerUnits[0].getHp() < playerUnits[0].getMaxHp()) {
                        effectTimer += item.getEffectValues()[t];
                        consumeSelectedItem();
                        // effectTimer holds the healed amount, and the result is capped at max HP.
                        // The status reset runs only when healing happens.
                        playerUnits[GameConfig.PLAYER_SLOT].setHp(Math.min(playerUnits[GameConfig.PLAYER_SLOT].getHp() + effectTimer, playerUnits[GameConfig.PLAYER_SLOT].getMaxHp()));
                        playerUnits[GameConfig.PLAYER_SLOT].setStatus(0);
                        popupPhase = 0;
                        subState = 8;
                        loadBattleScene();
                        return;
                    }
                    itemUnusable = true;
                    return;
                }
                if (item.getEffectTypes()[t] == 43) { // escape from battle
                    if (!escapeBlocked) {
                        consumeSelectedItem();
                        battleResult = 1;
                        battleResultText = "\u9003\u8dd1\u6210\u529f";
                        subState = 20;
                        return;
                    }
                    itemUnusable = true;
                    return;
                }
                if (item.getEffectTypes()[t] == 14) { // clears abnormal states
                    consumeSelectedItem();
                    for (int n = 0; n < playerUnits.length; n++) {
                        if (playerUnits[n] != null) {
                            playerUnits[n].statusTimers[3] = 0;
                            playerUnits[n].statusTimers[4] = 0;
                            playerUnits[n].statusTimers[5] = 0;
                            playerUnits[n].statusTimers[11] = 0;
                            playerUnits[n].statusTimers[12] = 0;
                        }
                    }
                    popupPhase = 0;
                    subState = 8;
                    loadBattleScene();
                    return;
                }
                if (item.getEffectTypes()[t] >= 15 && item.getEffectTypes()[t] <= 19) {
                    consumeSelectedItem();
                    for (int n = 0; n < playerUnits.length; n++) {
                        if (playerUnits[n] != null) {
                            // Maps effect types 15 to 19 onto stats 25 to 29 (type 15 gives 15 -
                            // 15 + 26 - 1 = 25, type 19 gives 29), setting that flag on every hero
                            // present.
                            playerUnits[n].statusTimers[item.getEffectTypes()[t] - 15 + 26 - 1] = 1;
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
            if (inv.slots[i] == null || inv.slots[i].getId() != itemIds[equipIndex]) {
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
                    // The cursor wraps over all slots when bagExpanded is set, and otherwise over
                    // the first BAG_CAPACITY slots.
                    bagCursor = bagExpanded ? inv.slots.length - 1 : GameConfig.BAG_CAPACITY - 1;
                }
            }
            subState = 0;
        } else if (actionIndex2 == '8' || actionIndex2 == ACTION_DOWN) {
            if (menuTab == 3) {
                if (bagCursor < (bagExpanded ? inv.slots.length - 1 : GameConfig.BAG_CAPACITY - 1)) {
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
            if (inv.slots[bagCursor].kind == 0) { // consumable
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
            } else if (inv.slots[bagCursor].kind == 2) { // weapon
                // Unequips every equipped item of the same kind before equipping the selected one,
                // so at most one item per kind is equipped.
                for (int i = 0; i < inv.slots.length; i++) {
                    if (inv.slots[i] != null && inv.slots[i].getKind() == 2 && inv.slots[i].getState() == 1) {
                        inv.slots[i].setState(0);
                    }
                }
                inv.slots[bagCursor].setState(1);
            } else if (inv.slots[bagCursor].kind == 3) { // armour
                for (int i = 0; i < inv.slots.length; i++) {
                    if (inv.slots[i] != null && inv.slots[i].getKind() == 3 && inv.slots[i].getState() == 1) {
                        inv.slots[i].setState(0);
                    }
                }
                inv.slots[bagCursor].setState(1);
            } else if (inv.slots[bagCursor].kind == 4) { // accessory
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
        // cameraX becomes 380 and cameraX2 comes back to 500.
        cameraX = tileToPixelX(tileX, tileY) - (screenWidth >> 1);
        cameraY = tileToPixelY(tileX, tileY) - (screenHeight >> 1);
        cameraX2 = cameraX + (screenWidth >> 1);
        cameraY2 = cameraY + (screenHeight >> 1);
        inv.setCamera(cameraX2, cameraY2, true, this);
        transitionTick = 0;
        clampViewport();
        // Entering a map in the cycle range lowers cycleLevel by one.
        if (mapId >= GameConfig.MAP_RANGES[GameConfig.CYCLE_RANGE_INDEX][0] && mapId <= GameConfig.MAP_RANGES[GameConfig.CYCLE_RANGE_INDEX][1]) {
            cycleLevel--;
        }
        if (actionReady) {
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
        int k2 = this.battleExp;
        if (expBonus) {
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
        inv.hero.setAgility(EventTable.statsTable[level - 1][3]);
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
                if (effectSprites[i2] != null && effectSprites[i2].visible && !effectSprites[i2].finished) {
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
        if (playerSprites[GameConfig.PLAYER_SLOT].finished) {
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
        if (expBonus) {
            battleExp *= 2;
        }
        inv.hero.setExp(inv.hero.getExp() + battleExp);

        if (flagEight) {
            battleGold *= 2;
        }
        // Gold is capped at 999999.
        inv.hero.setMoney(Math.min(inv.hero.getMoney() + battleGold, 999999));

        // After a level-up, loadMapChunk has already set HP to the new maximum, so the battle HP
        // is not copied back. Otherwise it is clamped to the hero's max HP.
        if (battleStep != GameConfig.STEP_LEVEL_UP) {
            if (playerUnits[GameConfig.PLAYER_SLOT].getHp() > inv.hero.getMaxHp()) {
                inv.hero.setHp(inv.hero.getMaxHp());
            } else {
                inv.hero.setHp(playerUnits[GameConfig.PLAYER_SLOT].getHp());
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
            playerSprites[i2] = null;
            playerUnits[i2] = null;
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

        playerSprites = null;
        enemySprites = null;
        playerUnits = null;
        enemyUnits = null;
        effectSprites = null;
        GameManager.images[GameConfig.BATTLE_IMAGE_ID] = null;

        backgroundImage2 = null;
        hpBarFill = null;
        backgroundImages[0] = null;
        backgroundImages[1] = null;
        backgroundImages[2] = null;
        backgroundImages = null;

        missImage = null;
        flagB = false;
        battleActive = false;
        escapeBlocked = false;
        scriptedBattle = false;
        startLoading("\u56de\u5730\u56fe");
        loadMap(mapRow, false);
        if (eventBattle) {
            eventBattle = false;
            // the event flag is set on a win or, for condition 1, on a loss
            if (eventWinCondition == 0 && inv.hero.getHp() > 0) {
                flags[eventFlagIndex] = 1;
            } else if (eventWinCondition == 1 && inv.hero.getHp() <= 0) {
                flags[eventFlagIndex] = 1;
            }
            dialogs.removeAllElements();
            activateEvents();
        }

        background.setAnimation(GameConfig.ANIM_MENU);
        message2 = "\u9053\u5177";
        background.moveTo((screenWidth >> 1) - 15, screenHeight - 5);
        stopLoading();
        mode = 4;
        tryConfirmEvent();
    }

    /** Process battle results and rewards for each hero and enemy */
    private void handleEnemyDefeats() {
        battleFlag = GameConfig.STATE_NORMAL;
        // When the player is dead, enemy defeats are not counted this turn.
        if (playerUnits[GameConfig.PLAYER_SLOT].hp <= 0) {
            playerSprites[GameConfig.PLAYER_SLOT].setAnimation(GameConfig.ANIM_DEAD);
            battleStep = GameConfig.STEP_DEFEAT;
        } else {
            for (byte i = 0; i < enemySprites.length; i++) {
                if (enemySprites[i] != null && enemyUnits[i] != null && enemyUnits[i].hp <= 0) {
                    // Rewards are three quarters of the enemy's value, rounded down but at least
                    // 1. An expValue of 10 gives 7, and an expValue of 1 gives 1.
                    battleExp += Math.max(enemyUnits[i].expValue * 3 / 4, 1);
                    battleGold += Math.max(enemyUnits[i].goldValue * 3 / 4, 1);
                    enemySprites[i] = null;
                    enemyUnits[i] = null;
                    effectSprites[i].visible = true;
                    battleFlag = GameConfig.STATE_SPECIAL;
                }
            }
            if (battleFlag == GameConfig.STATE_SPECIAL) {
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
        if ((k4 = EventTable.mapEvents[findFreeSlot()][currentMap - 1] - 1) >= 0) {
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
            int k5 = randomInt(4) + 1;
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
                    if (randomInt(100) <= k7 * 3 && k7 > 0) {
                        i3++;
                        enemyIds[i2 + i3] = EventTable.enemyTable[k4][k5 * 2 - 1][i2];
                    }
                } else {
                    int k7 = inv.hero.getLevel() - k8;
                    if (randomInt(100) <= k7 * 34 && k7 > 0) {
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
        setSpriteDirection(3, inv.heroSprite, 0);
        currentIndex = 3;
        cameraX2 = cameraX + (screenWidth >> 1);
        cameraY2 = cameraY + (screenHeight >> 1);
        inv.setCamera(cameraX2, cameraY2, true, this);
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
                inv.heroSprite.setAnimation(inv.heroSprite.animation);
            }
            inv.setCamera(cameraX2, cameraY2, false, this);
        }
    }

    /** Update map monster animations: chase, wander or return home */
    private void updateEnemies() {
        if (mapMonsters != null) {
            for (byte i2 = 0; i2 < mapMonsters.length; i2++) {
                if (mapMonsters[i2].visible) {
                    if (mapMonsters[i2].finished) {
                        mapMonsters[i2].setAnimation(mapMonsters[i2].animation);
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
                            mapMonsters[i2].visible = false;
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
                    } else if (!hasLineOfSight(mapMonsters[i2], mapMonsters[i2].x, mapMonsters[i2].y)) {
                        // Inside its home zone (hasLineOfSight is false there) a monster wanders.
                        // Every tenth frame a monster picks a new random move mode. Modes other
                        // than 0 to 3 fall into the default case and leave it standing still.
                        if (frameCounter % 10 == 0) {
                            byte k4 = (byte) randomInt(8);
                            mapMonsters[i2].moveMode = k4;
                            mapMonsters[i2].setAnimation(mapMonsters[i2].animation);
                        } else {
                            switch (mapMonsters[i2].moveMode) {
                                case 0:
                                    if (canMove(mapMonsters[i2].x + offsetX, mapMonsters[i2].y + offsetY, 3, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x + stepX, mapMonsters[i2].y + stepY);
                                    }
                                    break;
                                case 1:
                                    if (canMove(mapMonsters[i2].x + offsetX, mapMonsters[i2].y - offsetY, 0, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x + stepX, mapMonsters[i2].y - stepY);
                                    }
                                    break;
                                case 2:
                                    if (canMove(mapMonsters[i2].x - offsetX, mapMonsters[i2].y + offsetY, 1, false)) {
                                        mapMonsters[i2].moveTo(mapMonsters[i2].x - stepX, mapMonsters[i2].y + stepY);
                                    }
                                    break;
                                case 3:
                                    if (canMove(mapMonsters[i2].x - offsetX, mapMonsters[i2].y - offsetY, 2, false)) {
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
        if (GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x - target.rangeX, target.y, target.x, target.y + target.rangeY) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x + target.rangeX, target.y, target.x, target.y + target.rangeY) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x - target.rangeX, target.y, target.x, target.y - target.rangeY) || GameConfig.segmentsIntersect(viewer.x, viewer.y, target.x, target.y, target.x + target.rangeX, target.y, target.x, target.y - target.rangeY)) {
            return false;
        }
        return true;
    }


    /**
     * Returns false when (x, y) lies in the diamond of four triangles around the origin, reaching
     * halfWidth across and length up and down. Returns true outside it.
     */
    private boolean hasLineOfSight(Sprite sprite, int x, int y) {
        if (GameConfig.inTriangle(x, y, sprite.homeX, sprite.homeY, (sprite.homeX - sprite.rangeX), sprite.homeY, sprite.homeX,
                (sprite.homeY + sprite.rangeY))
                || GameConfig.inTriangle(x, y, sprite.homeX, sprite.homeY, (sprite.homeX + sprite.rangeX), sprite.homeY, sprite.homeX,
                (sprite.homeY + sprite.rangeY))
                || GameConfig.inTriangle(x, y, sprite.homeX, sprite.homeY, (sprite.homeX - sprite.rangeX), sprite.homeY, sprite.homeX,
                (sprite.homeY - sprite.rangeY))
                || GameConfig.inTriangle(x, y, sprite.homeX, sprite.homeY, (sprite.homeX + sprite.rangeX), sprite.homeY, sprite.homeX,
                (sprite.homeY - sprite.rangeY))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only monsters with state 1 and timer above 109 move. Every tenth frame a ready monster rolls
     * a new heading, and between rolls it keeps sliding along action 1 or 3.
     */
    private void updateMonsters() {
        int direction;
        if (monsters != null) {
            for (byte i = 0; i < monsters.length; i++) {
                if (monsters[i].mobile) {
                    if (monsters[i].type > 109) {
                        if (monsters[i].finished && frameCounter % 10 == 0) {
                            int roll = randomInt(8);
                            direction = 0;
                            // Even rolls only turn the monster, and odd rolls step diagonally.
                            // Move codes passed to canMove are 3 right-down, 0 right-up, 1
                            // left-down and 2 left-up.
                            switch (roll) {
                                case 0:
                                    direction = 0;
                                    monsters[i].flipped = false;
                                    break;
                                case 1:
                                    direction = 1;
                                    monsters[i].flipped = false;

                                    // canMove probes offsetX/offsetY ahead, while the move itself
                                    // uses stepX/stepY.
                                    if (canMove(monsters[i].x + offsetX, monsters[i].y + offsetY, 3, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 2:
                                    direction = 2;
                                    monsters[i].flipped = false;

                                    break;
                                case 3:
                                    direction = 3;
                                    monsters[i].flipped = false;

                                    if (canMove(monsters[i].x + offsetX, monsters[i].y - offsetY, 0, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y - stepY);
                                    }

                                    break;
                                case 4:

                                    direction = 0;
                                    monsters[i].flipped = true;

                                    break;
                                case 5:
                                    direction = 1;

                                    monsters[i].flipped = true;

                                    if (canMove(monsters[i].x - offsetX, monsters[i].y + offsetY, 1, false)) {
                                        monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 6:
                                    direction = 2;
                                    monsters[i].flipped = true;

                                    break;
                                case 7:
                                    direction = 3;
                                    monsters[i].flipped = true;

                                    if (canMove(monsters[i].x - offsetX, monsters[i].y - offsetY, 2, false)) {
                                        monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y - stepY);
                                    }

                            }
                            monsters[i].setAction(direction);
                        } else {
                            switch (monsters[i].animation) {
                                case 1:
                                    if (monsters[i].flipped) {
                                        if (canMove(monsters[i].x - offsetX, monsters[i].y + offsetY, 1, false)) {
                                            monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y + stepY);
                                        }
                                    } else if (canMove(monsters[i].x + offsetX, monsters[i].y + offsetY, 3, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 3:
                                    if (monsters[i].flipped) {
                                        if (canMove(monsters[i].x - offsetX, monsters[i].y - offsetY, 2, false)) {
                                            monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y - stepY);
                                        }
                                    } else if (canMove(monsters[i].x + offsetX, monsters[i].y - offsetY, 0, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y - stepY);
                                    }

                                    break;
                            }
                        }
                    }
                } else if (monsters[i].finished) {
                    // Monsters not in state 1 only restart their current action when ready.
                    monsters[i].setAction(monsters[i].animation);
                }
            }

        }
    }

    private void setSpriteDirection(int kind, Sprite target, int direction) {
        int action = 0;

        // Kinds 0 and 2 use actions 2/3, kinds 1 and 3 use actions 0/1, and kinds 1 and 2 face
        // left. Any other kind gives action 0 and keeps the facing.
        switch (kind) {
            case 0:
                if (direction == 0) {
                    action = 2;
                } else {
                    action = 3;
                }

                target.flipped = false;

                break;
            case 1:
                if (direction == 0) {
                    action = 0;
                } else {
                    action = 1;
                }

                target.flipped = true;

                break;
            case 2:
                if (direction == 0) {
                    action = 2;
                } else {
                    action = 3;
                }

                target.flipped = true;

                break;
            case 3:
                if (direction == 0) {
                    action = 0;
                } else {
                    action = 1;
                }

                target.flipped = false;
        }

        // Setting the action only on change keeps a running animation from restarting.
        if (target.animation != action) {
            target.setAction(action);
        }

    }

    private void applyStatusEffects(Unit unit) {
        for (byte i = 0; i < unit.statusTimers.length; i++) {
            // Timer index i is handled as case i + 1. Timers 0-6 each drive a stat and run in
            // index order, so when several that touch one stat are active the later index wins.
            // With 0 (attack up) and 3 (attack down) both running, attack ends lowered, and index
            // 6 overrides all three stats.
            switch (i + 1) {
                case 1:
                    if (unit.statusTimers[i] > 0) {
                        // The timer drops before the stat is set, so the tick that reaches 0 still
                        // applies the bonus and the reset to base comes on the next call. Example:
                        // baseAttack 100 gives 100 + 15 + 5 = 120.
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack + unit.baseAttack * 15 / 100 + 5;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[3] == 0 && unit.statusTimers[5] == 0
                            && unit.statusTimers[6] == 0) {
                        // Resets only when no other attack timer (3, 5, 6) is still running, so
                        // ending one effect does not cancel another.
                        unit.attack = unit.baseAttack;
                    }
                    break;
                case 2:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Example: baseDefence 200 gives 200 + 40 + 50 = 290.
                        unit.defence = unit.baseDefence + unit.baseDefence * 20 / 100 + 50;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[4] == 0 && unit.statusTimers[6] == 0) {
                        unit.defence = unit.baseDefence;
                    }
                    break;
                case 3:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.magic = unit.baseMagic + (unit.baseMagic + unit.magicBonus) * 10 / 100 + 2;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[6] == 0) {
                        unit.magic = unit.baseMagic;
                    }
                    break;
                case 4:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack - (unit.baseAttack * 15 / 100 + 5);
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[5] == 0
                            && unit.statusTimers[6] == 0) {
                        unit.attack = unit.baseAttack;
                    }
                    break;
                case 5:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Example: baseDefence 200 gives 200 - (60 + 50) = 90. baseDefence 30
                        // would go to -29, so the floor of 1 applies.
                        unit.defence = Math.max(unit.baseDefence - (unit.baseDefence * 30 / 100 + 50), 1);
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[1] == 0 && unit.statusTimers[6] == 0) {
                        unit.defence = unit.baseDefence;
                    }
                    break;
                case 6:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Armored units lose twice the amount. baseAttack 100 drops to 88 normally
                        // and to 76 when KIND_ARMORED.
                        if (unit.getKind() == GameConfig.KIND_ARMORED) {
                            unit.attack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2) * 2;
                            break;
                        }
                        unit.attack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2);
                        break;
                    }

                    if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[3] == 0
                            && unit.statusTimers[6] == 0) {
                        unit.attack = unit.baseAttack;
                    }

                    break;
                case 7:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack + unit.baseAttack * 10 / 100;
                        unit.defence = unit.baseDefence + unit.baseDefence * 20 / 100;
                        unit.magic = unit.baseMagic + unit.baseMagic * 10 / 100;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[1] == 0
                            && unit.statusTimers[2] == 0 && unit.statusTimers[3] == 0 && unit.statusTimers[4] == 0
                            && unit.statusTimers[5] == 0) {
                        unit.attack = unit.baseAttack;
                        unit.defence = unit.baseDefence;
                        unit.magic = unit.baseMagic;
                    }
                    break;
                case 12:
                    // Timers 11 and 20 are only tested for non-zero and never counted down here.
                    // applySkill sets them to -1, so their evasion loss lasts until something else
                    // clears them.
                    if (unit.statusTimers[i] != 0) {
                        unit.evasion = 0;
                    }
                    break;
                case 13:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.evasion = 0;
                    }
                    break;
                case 19:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.evasion = 0;
                    }
                    break;
                case 21:

                    if (unit.statusTimers[i] != 0) {
                        unit.evasion = 0;
                    }
            }
        }
    }

    private void applySkill(Unit target, Unit actor) {
        switch (animTick) {
            case 0:
                target.pendingDamage = Math.max(
                        scaleValue(actor.attack + actor.getAttackBonus(), target.defence + target.getDefenseBonus()), 1);
                // Beasts deal three quarters against a target with timer 2 running: 40 becomes 30.
                if (target.statusTimers[2] > 0 && actor.getKind() == GameConfig.KIND_BEAST) {
                    target.pendingDamage = Math.max(target.pendingDamage * 3 / 4, 1);
                }

                // The miss chance is itself rolled, so the odds of a miss change from swing to
                // swing.
                int missChance = randomInt(20);
                if (randomInt(100) < missChance) {
                    // -30000 marks a miss: hp stays untouched
                    target.pendingDamage = -30000;
                }

                if (target.pendingDamage > 0) {
                    cursorSprite.setAction(0);
                    hasSave = true;
                    // Doubling comes before halving, so a hit of 10 with timer 28 on the actor and
                    // timer 29 on the target stays 10.
                    if (actor.statusTimers[28] != 0) {
                        target.pendingDamage *= 2;
                    }

                    if (target.statusTimers[29] != 0) {
                        target.pendingDamage = Math.max(target.pendingDamage / 2, 1);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Skills 1-7 set timer animTick - 1, the same slots applyStatusEffects reads as
                // stat effects 0-6. Skill 7 lasts 400 ticks, the others 300.
                target.statusTimers[animTick - 1] = 300;
                break;
            case 7:
                target.statusTimers[animTick - 1] = 400;
                break;
            case 8:
                // Negative damage heals. maxHp 150 gives 300 / 10 = 30, so pendingDamage is -30.
                target.pendingDamage = -Math.max((target.maxHp << 1) / 10, 1);
                break;
            case 9:
                target.statusTimers[0] = 0;
                target.statusTimers[1] = 0;
                target.statusTimers[2] = 0;
                target.statusTimers[6] = 0;
                break;
            case 10:
                target.statusTimers[3] = 0;
                target.statusTimers[4] = 0;
                target.statusTimers[5] = 0;
                break;
            case 11:
                // Leaves the target at 1 hp. At 0 hp the value is -1, which raises hp to 1.
                target.pendingDamage = target.hp - 1;
                break;
            case 12:
                target.statusTimers[11] = -1;
                break;
            case 13:
                // Example: actor level 30 against target level 20 gives 10 * (5 + 2) = 70.
                target.statusTimers[12] = 10 * (5 + (actor.level - target.level) / 5);
                break;
            case 14:
                // Example: attack 50 gives 200 / 10 = 20, halved to 10 while the target's timer 2
                // runs.
                target.pendingDamage = Math.max((actor.attack << 2) / 10, 1);
                if (target.statusTimers[2] > 0) {
                    target.pendingDamage >>= 1;
                }
                break;
            case 15:
                target.pendingDamage = Math.max(actor.attack * 3 / 10, 1);
                if (target.statusTimers[2] > 0) {
                    target.pendingDamage >>= 1;
                }
                break;
            case 16:
                target.evasion = 0;
                break;
            case 17:
                target.pendingDamage = Math.max((actor.attack << 1) / 10, 1);
                break;
            case 18:
                target.pendingDamage = Math.max(actor.attack * 3 / 10, 1);
                break;
            case 19:
                // target.level must not be 0. Level 10 gives a 20 percent chance and a timer of 50
                // * 3 = 150. Level 80 gives 50, and level 120 gives 0.
                if (randomInt(100) < 10 + 100 / target.level) {
                    target.statusTimers[18] = 50 * (3 - target.level / 40);
                }
                break;
            case 20:
                // Only hits a target with no active status.
                if (target.getStatusCount() == 0) {
                    target.pendingDamage = Math.max(actor.attack * 5 / 100 + 5, 1);
                    target.evasion >>= 1;
                }
                break;
            case 21:
                target.statusTimers[20] = -1;
                break;
            case 22:
                target.pendingDamage = Math.max(actor.attack / 10, 1);
                break;
            case 23:
                target.pendingDamage = -Math.max(target.maxHp * 3 / 10, 1);
                break;
            case 24:
                target.pendingDamage = Math.max(1, target.hp / 3);
                break;
            case 25:
                target.pendingDamage = Math.max(1, target.hp >> 1);
                break;
            case 26:
                target.pendingDamage = Math.max(actor.attack * 12 / 10, 1);
        }

        if (target.pendingDamage == -30000) {
            return;
        }

        // Timer 30 absorbs one positive hit entirely and is then spent. Heals pass through.
        if (target.pendingDamage > 0 && target.statusTimers[30] != 0) {
            target.pendingDamage = 0;
            target.statusTimers[30] = 0;
        }

        // Skills that set no pendingDamage apply whatever value the target still holds, and the
        // battle animation resets it to 0 after each action. The clamp keeps hp in 0..maxHp, so
        // heals cannot overfill.
        target.hp = Math.min(Math.max(target.hp - target.pendingDamage, 0), target.maxHp);
    }

    private void performAttack(Unit target) {
        // Player slots 0-2 all act with the leader's stats, while enemy slots 3-5 act with their
        // own unit. Any other slot, such as the initial -2, does nothing.
        switch (activeSlot) {
            case 0:
            case 1:
            case 2:
                applySkill(target, playerUnits[GameConfig.LEADER_INDEX]);
                break;
            case 3:
            case 4:
            case 5:
                applySkill(target, enemyUnits[activeSlot - 3]);
                break;
            default:
                break;
        }
    }

    private void updateBattleAnimation() {
        // battleState picks who is hit: 0 player 0, 1-2 one other player, 3-5 one enemy, 6 every
        // player, 7 every enemy. popupPhase counts eight frames of shaking, then waits for the
        // effect sprite to finish before clearing damage and checking defeats.
        switch (battleState) {
            case 0:
                // The skill lands only while player 0 still shows the wait pose. Switching to
                // strike or stand right after keeps it from landing twice.
                if (playerSprites[0].animation == GameConfig.ACTION_WAIT) {
                    if (activeSlot < 3) {
                        performAttack(playerUnits[0]);
                        playerSprites[0].setAction(GameConfig.ACTION_STRIKE);
                    } else {
                        performAttack(playerUnits[0]);
                        playerSprites[0].setAction(GameConfig.ACTION_STAND);
                    }

                    loadSkillEffect(GameConfig.HERO_SLOTS[0][0], GameConfig.HERO_SLOTS[0][1]);

                    if (focusSprite != null) {
                        if (focusSprite.finished) {
                            focusSprite.setAction(focusSprite.animation);
                        }
                    }
                } else if (popupPhase < 8) {
                    popupPhase++;
                } else if (playerSprites[0].finished && popupPhase == 8) {
                    if (focusSprite == null || focusSprite.finished) {
                        focusSprite = null;
                        popupPhase = 0;
                        playerSprites[0].setAction(GameConfig.ACTION_WAIT);
                        playerUnits[0].pendingDamage = 0;
                        handleEnemyDefeats();
                    }
                }

                return;
            case 1:
            case 2:
                if (popupPhase < 8) {
                    // Alternating the x offset by 2 on each frame makes the sprite shake through
                    // frames 0-7.
                    if (popupPhase % 2 == 0) {
                        playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    } else {
                        playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0] + 2, GameConfig.HERO_SLOTS[battleState][1]);
                    }

                    // Damage and the effect load happen once, on frame 0.
                    if (popupPhase == 0) {
                        performAttack(playerUnits[battleState]);
                        loadSkillEffect(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    }

                    popupPhase++;
                    if (focusSprite != null) {
                        if (focusSprite.finished && popupPhase == 1) {
                            focusSprite.setAction(focusSprite.animation);
                        }
                    }
                } else if (focusSprite == null || focusSprite.finished) {
                    focusSprite = null;
                    playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    popupPhase = 0;
                    playerUnits[battleState].pendingDamage = 0;
                    handleEnemyDefeats();
                }
                return;
            case 3:
            case 4:
            case 5:
                if (popupPhase < 8) {
                    if (popupPhase % 2 == 0) {
                        enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0],
                                GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    } else {
                        enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0] + 2,
                                GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    }

                    if (popupPhase == 0) {
                        performAttack(enemyUnits[battleState - 3]);
                        loadSkillEffect(GameConfig.ENEMY_SLOTS[battleState - 3][0], GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    }

                    popupPhase++;
                    if (focusSprite != null) {
                        if (focusSprite.finished && popupPhase == 1) {
                            focusSprite.setAction(focusSprite.animation);
                        }
                    }
                } else if (focusSprite == null || focusSprite.finished) {
                    focusSprite = null;
                    enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0],
                            GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    popupPhase = 0;
                    enemyUnits[battleState - 3].pendingDamage = 0;
                    handleEnemyDefeats();
                }
                return;
            case 6:
                if (popupPhase < 8) {
                    for (byte i = 0; i < playerSprites.length; i++) {
                        if (playerSprites[i] != null) {
                            if (popupPhase % 2 == 0) {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0], GameConfig.HERO_SLOTS[i][1]);
                            } else {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0] + 2, GameConfig.HERO_SLOTS[i][1]);
                            }

                            if (popupPhase == 0) {
                                performAttack(playerUnits[i]);
                            }

                            // Only player 0 keeps its pendingDamage during a party-wide hit.
                            if (i != 0) {
                                playerUnits[i].pendingDamage = 0;
                            }
                        }
                    }

                    if (popupPhase == 0) {
                        loadSkillEffect(GameConfig.HERO_SLOTS[0][0], GameConfig.HERO_SLOTS[0][1]);
                    }

                    // Skill 20 also shakes the view by moving creditOffset 4 pixels on even
                    // frames.
                    if (animTick == 20) {
                        if (popupPhase % 2 == 0) {
                            creditOffset = 4;
                        } else {
                            creditOffset = 0;
                        }
                    }

                    popupPhase++;
                } else {
                    creditOffset = 0;

                    if (focusSprite == null || focusSprite.finished) {
                        focusSprite = null;

                        for (byte i = 0; i < playerSprites.length; i++) {
                            if (playerSprites[i] != null) {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0], GameConfig.HERO_SLOTS[i][1]);
                                playerUnits[i].pendingDamage = 0;
                            }
                        }

                        popupPhase = 0;
                        handleEnemyDefeats();
                    }
                }
                return;
            case 7:
                if (popupPhase < 8) {
                    for (byte i = 0; i < enemySprites.length; i++) {
                        if (enemySprites[i] != null && enemyUnits[i] != null) {
                            if (popupPhase % 2 == 0) {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0], GameConfig.ENEMY_SLOTS[i][1]);
                            } else {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0] + 2, GameConfig.ENEMY_SLOTS[i][1]);
                            }

                            if (popupPhase == 0) {
                                performAttack(enemyUnits[i]);
                            }
                        }
                    }

                    if (popupPhase == 0) {
                        loadSkillEffect(GameConfig.ENEMY_SLOTS[0][0], GameConfig.ENEMY_SLOTS[0][1]);
                    }

                    if (animTick == 20) {
                        if (popupPhase % 2 == 0) {
                            creditOffset = 4;
                        } else {
                            creditOffset = 0;
                        }
                    }

                    popupPhase++;
                } else {
                    creditOffset = 0;
                    if (focusSprite == null || focusSprite.finished) {
                        focusSprite = null;

                        for (byte i = 0; i < enemySprites.length; i++) {
                            if (enemySprites[i] != null && enemyUnits[i] != null) {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0], GameConfig.ENEMY_SLOTS[i][1]);
                                enemyUnits[i].pendingDamage = 0;
                            }
                        }

                        popupPhase = 0;
                        handleEnemyDefeats();
                    }
                }
            default:
                break;
        }

    }

    private void loadSkillEffect(int x, int y) {
        // Slots 46-70 hold effect images. They are emptied first so only the current effect stays
        // loaded.
        byte firstSlot = 46;
        focusSprite = null;
        for (byte i = firstSlot; i < firstSlot + 25; i++) {
            ImageCache.images[i] = null;
        }

        // animTick 0 is a plain attack with no effect, and an id of -1 also means none.
        if (animTick > 0) {
            if (GameConfig.SKILL_EFFECT_IDS[animTick - 1] == -1) {
                return;
            }

            // Effect 59 is drawn through sprite type 14, and skill 14 plays its second action.
            if (GameConfig.SKILL_EFFECT_IDS[animTick - 1] == 59) {
                ImageCache.images[GameConfig.SKILL_EFFECT_IDS[animTick - 1]] = loadImage(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                ImageCache.loadSpriteData(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1] + ".dat", GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite = new Sprite(14, GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite.moveTo(x, y);
                if (animTick == 14) {
                    focusSprite.setAction(1);
                } else {
                    focusSprite.setAction(0);
                }
            } else {
                ImageCache.images[GameConfig.SKILL_EFFECT_IDS[animTick - 1]] = loadImage(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                ImageCache.loadSpriteData(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1] + ".dat", GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite = new Sprite(animTick, GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite.setAction(0);
                focusSprite.moveTo(x, y);
            }
        }

    }

    /**
     * The active sprite plays actionMode at anchorPos. Once that animation is ready it returns to
     * its home slot in the wait pose and sets subState to 2.
     */
    private void updateSpriteState() {
        switch (activeSlot) {
            case 0:
            case 1:
            case 2:
                if (playerSprites[activeSlot].animation == GameConfig.ACTION_WAIT) {
                    playerSprites[activeSlot].moveTo(anchorPos[0], anchorPos[1]);
                    playerSprites[activeSlot].setAction(actionMode);
                } else if (playerSprites[activeSlot].finished) {
                    playerSprites[activeSlot].moveTo(GameConfig.HERO_SLOTS[activeSlot][0], GameConfig.HERO_SLOTS[activeSlot][1]);
                    playerSprites[activeSlot].setAction(GameConfig.ACTION_WAIT);
                    subState = 2;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (enemySprites[activeSlot - 3].animation == GameConfig.ACTION_ENEMY_WAIT) {
                    enemySprites[activeSlot - 3].moveTo(anchorPos[0], anchorPos[1]);
                    enemySprites[activeSlot - 3].setAction(actionMode);
                } else if (enemySprites[activeSlot - 3].finished) {
                    enemySprites[activeSlot - 3].moveTo(GameConfig.ENEMY_SLOTS[activeSlot - 3][0], GameConfig.ENEMY_SLOTS[activeSlot - 3][1]);
                    enemySprites[activeSlot - 3].setAction(GameConfig.ACTION_ENEMY_WAIT);
                    subState = 2;
                }
                break;
        }
    }

    private void checkSkillHit(Unit unit, int rowIdx) {
        if (unit.getSkillIds() != null) {

            boolean isSkill = false;
            // Index 0 decides the path. A first skill id above 0 means each skill is rolled
            // against its chance until selectAction accepts one. For rowIdx 3 and up, no accepted
            // skill falls back to a plain attack on player 0 (battleState 0, animTick 0).
            for (int i = 0; i < unit.getSkillIds().length; i++) {
                if (unit.getSkillIds()[0] > 0) {
                    if (randomInt(100) < unit.getSkillChances()[i] && this.selectAction(unit.getSkillIds()[i], rowIdx, unit.getSkillLevels()[i])) {
                        isSkill = true;
                        break;
                    }
                } else if (rowIdx >= 3) {
                    this.battleState = 0;
                    this.animTick = 0;
                    return;
                }
            }

            if (!isSkill && rowIdx >= 3) {
                this.battleState = 0;
                this.animTick = 0;
            }

        } else if (rowIdx >= 3) {
            this.battleState = 0;
            this.animTick = 0;
        }
    }

    private int findIdleUnit(Unit[] units, int rowIdx) {
        byte result = -1;

        for (byte i = 0; i < units.length; i++) {
            // rowIdx must be at least 1. A unit whose timer rowIdx - 1 is 0 counts as idle, and -1
            // is returned when none qualifies.
            if (units[i] != null && units[i].statusTimers[rowIdx - 1] == 0) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Ties keep the first unit. With no live unit, or all at 0 hp, this returns 0, which is also a
     * valid index.
     */
    private int findMaxHpUnit(Unit[] units) {
        byte index = 0;
        int maxHp = 0;

        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].getCurrentHp() > maxHp) {
                maxHp = units[i].getCurrentHp();
                index = i;
            }
        }

        return index;
    }

    private int findMinHpUnit(Unit[] units) {
        byte index = 0;
        int minHp = 0;

        for (byte i = 0; i < units.length; i++) {
            // 0 doubles as "nothing found yet", so after a unit at 0 hp the next non-null unit
            // replaces it.
            if (units[i] != null && (minHp == 0 || units[i].getCurrentHp() < minHp)) {
                minHp = units[i].getCurrentHp();
                index = i;
            }
        }

        return index;
    }

    private boolean canUseSkill(int targetClass, Unit unit) {
        boolean canUse = true;

        switch (targetClass) {
            case 2:
                // Class 2 needs at least one of timers 0-2 active.
                if (unit.statusTimers[0] == 0 && unit.statusTimers[1] == 0 && unit.statusTimers[2] == 0) {
                    return false;
                }
                break;
            case 3:
                // Class 3 is allowed only at a quarter of max hp or below: maxHp 100 allows hp up
                // to 25. Other classes are always allowed.
                if (unit.getCurrentHp() > unit.getMaxHp() >> 2) {
                    return false;
                }
        }

        return canUse;
    }
 
	
	public final int scaleValue(final int from, final int to)
	{
		// Each random term is x * 10 / 100, which is x / 10 rounded down, so draws below ten add
		// nothing to the base of 8.
		final int multiplier = 8 + this.randomInt(11) * 10 / 100 + this.randomInt(11) * 10 / 100;
		int result;
		// halve the difference in tenths and round up any remainder
		final int n = (result = (from - to) * 10 >> 1) % 10 > 0 ? (result + 10) : result;
	    return n / 10 * multiplier / 10;
	}
	  
	static
	{
		GameCanvas.projectMoon = "project_moon";
		GameCanvas.couponStoreName = "project_mooncoupon";
		GameCanvas.flagStoreName = "project_moonspirite";
	}
	
	private void initTitle()
	{
		backBuffer = null;
		loadTitleAssets();
		loadMapImage(loadStep);
		
		if (this.buttonImages[1] == null)
			this.buttonImages[1] = this.loadImage(Constants.uiPath + "/m" + 9);
		
		// Mode 2 is only set after loading; updateScene plays track 0 for it.
		mode = 2;
	}
	
	private void loadTitleAssets() {
		for (byte index = 1; index < 2; ++index) {
			// The null checks keep repeated title entries from reloading images that are already
			// held.
			if (this.tileImages[index] == null) { // check for duplicate load
				this.tileImages[index] = this.loadImage(Constants.uiPath +
						"/t" +
						index);
		    }
		}
		if (Resources.images[170] ==
				null) {
			 Resources.images[170] =
					this.loadImage(Constants.uiPath + "/" + 170);
			}
		if (Resources.images[171] ==
				null) {
			 Resources.images[171] =
					this.loadImage(Constants.uiPath + "/" + 171);
			}
		Resources.loadFrameData(Constants.uiPath + "/title.dat",
				170);
		if (this.titleSprite ==
				null) {
			this.titleSprite = new Sprite(170,
					170);
			this.titleSprite.setPosition(GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1);
		}
	}
	
	private void initGame() {
		this.loadLogo();
		Resources.screenWidth = GameCanvas.screenWidth;
		Resources.screenHeight = GameCanvas.screenHeight;
		GameTables.initMapData();
		GameTables.initItemData();
		GameTables.initEquipmentData();
		GameTables.initSkillData();
		GameTables.initMonsterData();
		GameTables.initShopData();
		GameTables.initEventData();
		GameTables.initTextData();
		// These arrays must exist before loadGameAssets, which writes into them.
		Resources.images = new Image[180];
		ImageCache.spriteData = new SpriteData[180];
		this.loadGameAssets();
		// initPlayers sizes its arrays from dialogTimer, so the track count must be set before
		// this call. With zero tracks, playMusic never plays.
		this.initPlayers();
		this.loadCoupon();
	}
	  
	private void loadGameAssets() {
		try {
			this.frames = null;
			this.frames = new Sprite[Constants.frameSetCount][];
			// uiSprites is the name the battle menus, item list and status screen use for frames.
			this.uiSprites = this.frames;
			Resources.images[0 + Constants.frameImageBase] = null;
			Resources.images[0 + Constants.frameImageBase] = this.loadImage(Constants.gamePath +
					"/" +
					(0 +
							Constants.frameImageBase));
			Resources.images[6 + Constants.frameImageBase] = null;
			Resources.images[6 + Constants.frameImageBase] = this.loadImage(Constants.gamePath +
					"/" +
					(6 +
							Constants.frameImageBase));
			// Frame set f uses image and frame-data slot f + frameImageBase. Any exception in this
			// block skips every asset after the failing one.
			for (byte frame = 0; frame < Constants.frameSetCount; ++frame) { // load animation frame sets
				Resources.loadFrameData(Constants.gamePath + "/frame" + (frame + 1) + ".dat",
						frame +
						Constants.frameImageBase);
				this.frames[frame] = new Sprite[Constants.frameCounts[frame]];
				for (byte index = 0; index < this.frames[frame].length; ++index) {
					this.frames[frame][index] = new Sprite(frame +
							Constants.frameImageBase,
							frame +
							Constants.frameImageBase);
					this.frames[frame][index].setAction(0);
				}
			}
			this.buttonImages = null;
			this.buttonImages = new Image[2];
			this.buttonImages[0] = this.loadImage(Constants.uiPath + "/m" + 0);
			this.buttonImages[1] = this.loadImage(Constants.uiPath + "/m" + 9);
			Resources.images[148] = null;
			Resources.images[148] = this.loadImage(Constants.gamePath + "/" + 148);
			Resources.loadFrameData(Constants.gamePath + "/" + 152 + ".dat",
					152);
			this.background = null;
			this.background = new Sprite(152,
					152);
			this.arrowImage = null;
			this.arrowImage = this.loadImage(Constants.gamePath + "/" + "arr");
		}
		catch (Exception ex) {
		}
	}
	
	private void loadLogo() {
		try {
			this.backgroundImage = this.loadImage("/mm_ha");
		} catch (Exception ex) {
		}
		
	}
	
	public final Image loadImage(final String name) {
		Image image;
		try {
			// Returns null on any failure, so callers must check the result.
			image = loadImage(name, 0);
		} catch (Exception ex) {
			image = null;
			new StringBuffer().append("loadImg pic_").append(name).append(" error").toString();
		}
		return image;
	}
	
	protected final void keyReleased(final int n) {
		this.actionIndex2 = 0;
	}
	
	protected final void keyPressed(final int n) {
		// Only one key is tracked at a time. Codes are stored as absolute values, and a release
		// clears the key to 0.
		this.actionIndex2 = Math.abs(n);
	}
	
	protected final void keyRepeated(final int n) {
		this.keyPressed(Math.abs(n));
	}
	
	final void initPlayers() {
		this.flagList = new boolean[this.dialogTimer];
		players = new Player[this.dialogTimer];
		this.volumeControls = new VolumeControl[this.dialogTimer];
	}
	
	final void playMusic(final int n, final int repeatCount) {
		if (players != null && n < this.dialogTimer) {
			try {
				if (!this.musicEnabled) {
					if (n != this.currentTrack) {
						this.stopMusic();
					}
					// A player is rebuilt only after stopMusic has closed it or when its flagList
					// entry is set. Otherwise the prefetched player is reused.
					if (players[n] == null || this.flagList[n]) {
						players[n] = Manager.createPlayer(this.getClass().getResourceAsStream("music/" +
								n + ".dot"),
								"audio/midi"
								);
						players[n].realize();
						players[n].prefetch();
						this.volumeControls[n] = (VolumeControl) players[n].getControl("VolumeControl");
						// volumeLevel 5 maps to 100, the top of the VolumeControl range.
						this.volumeControls[n].setLevel(this.volumeLevel * 20);
						players[n].addPlayerListener(this);
						this.flagList[n] = false;
					}
					// A negative repeatCount marks endless looping before the check below. A
					// dialogCount of zero means no plays remain, so the track is held stopped
					// instead of started.
					if (repeatCount < 0) {
						this.dialogCount = -1;
					}
					if (this.dialogCount != 0) {
						players[n].prefetch();
						players[n].start();
						if (repeatCount > 0) {
							this.dialogCount = repeatCount - 1;
						}
					} else {
						this.pauseMusic();
					}
				}
				// This is set even while music is off, so resumeMusic later restarts the track the
				// current scene asked for.
				this.currentTrack = n;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final void stopMusic() {
		if (players != null && this.currentTrack >= 0) {
			try {
				if (players[this.currentTrack] != null) {
					players[this.currentTrack].stop();
					// Closing and nulling the player makes the next playMusic for this track build
					// a new one.
					players[this.currentTrack].close();
					players[this.currentTrack] = null;
				}
				this.dialogCount = 0;
			} catch (Exception ex) {
			}
		}
	}
	
	final void updateVolume() {
		if (this.volumeControls != null && this.currentTrack >= 0) {
			try {
				if (this.volumeControls[this.currentTrack] != null) {
					this.volumeControls[this.currentTrack].setLevel(this.volumeLevel * 20);
				}
			} catch (Exception ex) {
			}
		}
	}
	
	final void resumeMusic() {
		if (!this.musicEnabled) {
			this.playMusic(this.currentTrack, -1);
		}
	}
	
	final void pauseMusic() {
		if (players != null && this.currentTrack >= 0) {
			try {
				if (players[this.currentTrack] != null) {
					// The player is kept open, so a later start continues it without reloading.
					players[this.currentTrack].stop();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	private void updateScene() { // picks the background music for the current mode
		switch (this.mode) {
		case 2:
		case 11:
		case 27:
			this.playMusic(0, -1);
			break;
		case 1:
			switch (this.subState) {
			case 6:
				// In subState 6 the music changes only at the boss step. Otherwise the current
				// track keeps playing.
				if (this.battleStep == Constants.bossBattleStep) {
					this.playMusic(3, -1);
					return;
				} 
				return;
			default:
				this.playMusic(2, -1);
			}
			break;
		case 4:
			if (this.currentMap >= Constants.specialMapRanges[Constants.rangeIndex][0] && this.currentMap <= Constants.specialMapRanges[Constants.rangeIndex][1]) {
				this.playMusic(5, -1);
				return;
			} 
			// mapStates is indexed by currentMap - 1 because maps are numbered from 1. A positive
			// state plays track 4 and -2 plays track 1.
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] > 0) {
				this.playMusic(4, -1);
				return;
			} 
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] == -2) {
				this.playMusic(1, -1);
				return;
			} 
			this.playMusic(4, -1);
			break;
		case 9:
			if (this.isBonusStage()) {
				this.playMusic(2, -1);
				return;
			} 
			if (this.coinCount2 == 0) {
				this.playMusic(1, -1);
				return;
			} 
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] > 0) {
				if (this.currentMap >= Constants.specialMapRanges[Constants.rangeIndex][0] && this.currentMap <= Constants.specialMapRanges[Constants.rangeIndex][1]) {
					this.playMusic(5, -1);
					return;
				} 
				this.playMusic(4, -1);
				return;
			} 
			else if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] == -2) {
				this.playMusic(1, -1);
				return;
			} 
			this.playMusic(4, -1);
			break;
		case 25:
			this.stopMusic();
			break;
		}
	}
	
	private boolean isBonusStage() {
		for (int i = 0; i < Constants.bonusStages.length; ++i) {
			// bonusStages entries are one higher than coinCount2: an entry of 3 matches coinCount2
			// == 2.
			if (Constants.bonusStages[i] - 1 == this.coinCount2) {
				return true;
			}
		}
		return false;
	}
	
	public final void playerUpdate(final Player player, final String s, final Object o) {
		try {
			// Replays stop while loading or in mode 25. A positive count is used up one play at a
			// time, and a negative count loops forever.
			if (!this.loading2 && this.mode != 25 && s.equals("endOfMedia")) {
				if (this.dialogCount > 0) {
					player.setMediaTime(0L);
					player.prefetch();
					player.start();
					--this.dialogCount;
				} else if (this.dialogCount < 0) {
					player.setMediaTime(0L);
					player.prefetch();
					player.start();
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public final void saveFlag(final byte index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.flagStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] record = new byte[6];
			// On an empty store an empty record is added first, so record id 1 exists for
			// setRecord below.
			if (open.getNumRecords() == 0) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			} else {
				record = open.getRecord(1);
			}
			record[index] = 1;
			this.abilityLevels = record;
			// Each of the first four bytes adds 25 per unit to cachedCount. For example, bytes 1,
			// 0, 1, 0 add 50. The sum is added to the existing value.
			for (byte i = 0; i < 4; ++i) {
				this.cachedCount += this.abilityLevels[i] * 25;
			}
			open.setRecord(1, record, 0, record.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	public final byte[] loadFlags() {
		byte[] array = new byte[6];
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.flagStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// With no stored record, abilityLevels and the returned array are fresh six-byte zero
			// arrays.
			byte[] array2 = new byte[6];
			if (open.getNumRecords() != 0) {
				array = (array2 = open.getRecord(1));
			}
			this.abilityLevels = array2;
			for (byte i = 0; i < 4; ++i) {
				this.cachedCount += this.abilityLevels[i] * 25;
			}
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
		return array;
	}
	
	public final void applyFlag(final int index, final byte[] array) {
		switch (index) {
		case 0:
			// The value is cast to byte, so bagCapacity + 1 must stay within -128..127. Indexes 6
			// to 9 need an array of at least ten bytes, which saveCoupon provides for a new store.
			array[0] = (byte) (this.bagCapacity + 1);
			this.actionTarget = this.bagCapacity + 1;
			break;
		case 1:
			array[1] = 1;
			this.hasItemA = true;
			break;
		case 2:
			array[2] = 1;
			break;
		case 3:
			array[3] = 1;
			break;
		case 4:
			array[4] = 1;
			break;
		case 5:
			array[5] = 1;
			break;
		case 6:
			array[6] = 1;
			this.hasItemB = true;
			this.bagExpanded = true;
			break;
		case 7:
			array[7] = 1;
			this.expBonus = true;
			break;
		case 8:
			array[8] = 1;
			this.flagEight = true;
			break;
		case 9:
			array[9] = 1;
			this.bagExpanded = true;
			break;
		}
	}
	
	public final void saveCoupon(final int index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.couponStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] record = new byte[10];
			if (open.getNumRecords() == 0) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			} else {
				record = open.getRecord(1);
			}
			this.applyFlag(index, record);
			open.setRecord(1, record, 0, record.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * index is one-based into itemTemplates. The first loop unequips only the first other item
	 * found in the same slot.
	 */
	private void updateItemSlots(final int index) {
		if (this.gameData != null) {
			for (byte i = 0; i < this.gameData.items.length; ++i) {
				if (this.gameData.items[i] != null && GameTables.itemTemplates[index - 1].getKind() == this.gameData.items[i].getKind() && this.gameData.items[i].getEquipped() == 1 && this.gameData.items[i].getId() != GameTables.itemTemplates[index - 1].getId()) {
					this.gameData.items[i].setEquipped(0);
					break;
				}
			}
			boolean notFound = true;
			for (byte j = 0; j < this.gameData.items.length; ++j) {
				if (this.gameData.items[j] != null && this.gameData.items[j].getId() == GameTables.itemTemplates[index - 1].getId()) {
					this.gameData.items[j].setEquipped(1);
					notFound = false;
					break;
				}
			}
			// The template is copied into the first empty slot and marked owned. If no slot is
			// empty, nothing is added.
			if (notFound) {
				for (byte k = 0; k < this.gameData.items.length; ++k) {
					if (this.gameData.items[k] == null) {
						this.gameData.items[k] = GameTables.itemTemplates[index - 1].copy();
						this.gameData.ownedItems[index - 1] = 1;
						this.gameData.items[k].setEquipped(1);
						break;
					}
				}
			}
		}
	}
	
	public final int loadCoupon() {
		byte[] record = null;
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.couponStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (open.getNumRecords() != 0) {
				record = open.getRecord(1);
				// This byte layout mirrors applyFlag. Any stored record sets bagExpanded, whatever
				// byte 6 holds.
				this.actionTarget = record[0];
				if (record[1] == 1) {
					this.hasItemA = true;
				}
				if (record[6] == 1) {
					this.hasItemB = true;
					this.bagExpanded = true;
				}
				if (record[7] == 1) {
					this.expBonus = true;
				}
				if (record[8] == 1) {
					this.flagEight = true;
				}
				this.bagExpanded = true;
			}
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
		return 0;
	}
	
	public final void saveGame(final int index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.projectMoon, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			final byte[] array = new byte[Constants.saveRecordSize];
			// The layout is flags, then map, column, row, level, hp, gold, the two progress bytes,
			// event flags, items, stored items, owned flags and experience. Everything must fit in
			// saveRecordSize, and loadGame reads bytes back in this same order.
			int start = 0;
			for (int i = 0; i < this.flags.length; ++i) {
				array[i] = this.flags[i];
			}
			int n = this.flags.length;
			array[n] = (byte) this.currentMap;
			array[n + 1] = (byte) this.pixelToCol(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
			array[n + 2] = (byte) this.pixelToRow(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
			n += 3;
			array[n] = (byte) this.gameData.stats.level;
			// Numbers are stored as base-100 digit pairs, one per byte: hp 1234 is stored as 12,
			// 34, and gold 1234567 as 1, 23, 45, 67.
			array[n + 1] = (byte) (this.gameData.stats.hp / 100);
			array[n + 2] = (byte) (this.gameData.stats.hp % 100);
			array[n + 3] = (byte) (this.gameData.stats.gold / 1000000);
			array[n + 4] = (byte) (this.gameData.stats.gold % 1000000 / 10000);
			array[n + 5] = (byte) (this.gameData.stats.gold % 10000 / 100);
			array[n + 6] = (byte) (this.gameData.stats.gold % 100);
			n += 7;
			array[n] = this.gameData.progress[1];
			array[n + 1] = this.gameData.progress[2];
			n += 2;
			for (int j = 0; j < this.gameData.eventFlags.length; ++j) {
				array[n + j] = this.gameData.eventFlags[j];
			}
			n += this.gameData.eventFlags.length;
			for (int k = 0; k < this.gameData.items.length; ++k) {
				if (this.gameData.items[k] != null) {
					// Each item takes two bytes, its id and its equipped state. Empty slots stay
					// zero.
					array[n + k * 2] = (byte)this.gameData.items[k].getId();
					array[n + k * 2 + 1] = (byte)this.gameData.items[k].getEquipped();
				}
			}
			n += 2 * this.gameData.items.length;
			for (int l = 0; l < this.gameData.storedItems.length; ++l) {
				if (this.gameData.storedItems[l] != null) {
					array[n + l] = (byte) this.gameData.storedItems[l].getId();
				}
			}
			n += this.gameData.storedItems.length;
			for (int n2 = 0; n2 < this.gameData.ownedItems.length; ++n2) {
				array[n + n2] = (byte)this.gameData.ownedItems[n2];
			}
			n += this.gameData.ownedItems.length;
			array[n] = (byte) (this.gameData.stats.experience / 1000000);
			array[n + 1] = (byte) (this.gameData.stats.experience % 1000000 / 10000);
			array[n + 2] = (byte) (this.gameData.stats.experience % 10000 / 100);
			array[n + 3] = (byte) (this.gameData.stats.experience % 100);
			// Record ids start at 1. Empty records are added until slot index exists, so setRecord
			// can target it even on a new store.
			while (open.getNumRecords() < index) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			}
			open.setRecord(index, array, 0, array.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	public final byte[][] loadGame() {
		Object o = null;
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.projectMoon, true);
			this.helpPages = null;
			this.helpPages = new byte[Constants.saveSlotCount][Constants.saveRecordSize];
			// Slot i is read from record i + 1. Slots with no record stay all zero. A record
			// shorter than saveRecordSize ends reading at that slot and leaves every later slot
			// zero.
			for (int i = 0; i < Constants.saveSlotCount; ++i) {
				if (i < open.getNumRecords()) {
					new StringBuffer().append(i).append("").toString();
					if (open.getRecord(i + 1) != null) {
						ByteArrayInputStream dataInputStream = new ByteArrayInputStream(open.getRecord(i + 1));
						if (dataInputStream.available() > 0) {
							GameCanvas.dataStream = null;
							GameCanvas.dataStream = new DataInputStream(dataInputStream);
							for (int j = 0; j < Constants.saveRecordSize; ++j) {
								this.helpPages[i][j] = GameCanvas.dataStream.readByte();
							}
							GameCanvas.dataStream.close();
						}
						dataInputStream.close();
					}
				}
			}
			open.closeRecordStore();
		} catch (Exception ex) {
		}
		// Always returns null. The loaded slots are only available through helpPages.
		return (byte[][])o;
	}
	
	public final void startLoading(final String loadTarget) {
		// loading2 must be true before the thread starts, because run exits as soon as it reads
		// false.
		this.loading2 = true;
		this.countdown = 0;
		this.loadTarget = loadTarget;
		this.loadThread = null;
		this.loadThread = new LoadingRepainter();
		this.loadThread.startThread();
	}
	
	public final void stopLoading() {
		this.loading2 = false;
		// Clearing loading2 ends the repaint loop after the pass in progress.
		this.loadThread = null;
	}

	// repaints the canvas for as long as the loading screen is active
	private final class LoadingRepainter implements Runnable {
		Thread thread;

		LoadingRepainter() {
			thread = new Thread(this);
		}

		public final void startThread() {
			thread.start();
		}

		public final void run() {
			while (loading2) {
				GameCanvas.this.repaint();
				// serviceRepaints blocks until the paint finishes, so each pass waits for one full
				// frame.
				GameCanvas.this.serviceRepaints();
			}
		}
	}


    /**
     * Loads map mapId and rebuilds its tile, block and object tables. It reloads when the map
     * changes, when force is set, or while the current map is 88 to 97. Ids up to
     * GameConfig.mapCount are field maps; higher ids are battle maps read from "/bat<mapId -
     * mapCount>.dat". gameData.refresh runs on every call that does not fail.
     */
    private void loadMap(int mapId, boolean force) {
        // On the first call only, frees title and button images and then allocates the back
        // buffer, sized canvasWidth by aboutText.
        if (backBuffer == null) {
            buttonImages[0] = null;
            buttonImages[1] = null;
            for (byte idx = 0; idx < 2; idx++) {
                tileImages[idx] = null;
            }
            ImageCache.images[170] = null;
            ImageCache.images[171] = null;
            titleSprite = null;
            backBuffer = Image.createImage(canvasWidth, aboutText);
        }
        try {
            int battleFlag = 0;
            // Modes 8, 9 and 10 count as battle: only then are boss sprites built and bossSprites
            // replaced.
            if (mode == 8 || mode == 10 || mode == 9) {
                battleFlag = 1;
            }
            // currentMap still holds the previous map here, so maps 88 to 97 are reloaded even
            // when re-entered.
            if (currentMap != mapId || force || currentMap >= 88 && currentMap <= 97) {
                icon = null;
                // Only field maps load a tileset; a battle map keeps drawing with the tileset of
                // the map loaded before it.
                if (mapId <= GameConfig.mapCount) {
                    buttonIcon = null;
                    buttonIcon = loadImage(new StringBuffer().append(GameConfig.mapDir).append("/tile").append(GameConfig.mapInfo[mapId - 1][0]).toString());
                }
                if (monsters != null) {
                    for (byte idx = 0; idx < monsters.length; idx++) {
                        monsters[idx] = null;
                    }
                }
                monsters = null;
                if (enemyList != null) {
                    for (byte idx = 0; idx < enemyList.length; idx++) {
                        enemyList[idx] = null;
                    }
                }
                enemyList = null;
                if (battleFlag != 0 && bossSprites != null) {
                    for (byte idx = 0; idx < bossSprites.length; idx++) {
                        bossSprites[idx] = null;
                    }
                }
                // Only cache slots 0 to 124 are cleared; images and sprite data for types 125 and
                // above stay loaded across maps.
                for (byte idx = 0; idx < 125; idx++) {
                    ImageCache.images[idx] = null;
                }
                for (byte idx = 0; idx < 125; idx++) {
                    ImageCache.spriteData[idx] = null;
                }
                dataStream = null;
                System.gc();
                // mapRow keeps the id of the map being left.
                mapRow = currentMap;
                currentMap = mapId;
                if (mapId < GameConfig.mapCount + 1) {
                    dataStream = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append(GameConfig.mapDir).append("/map").append(mapId).append(".dat").toString()));
                } else {
                    dataStream = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append(GameConfig.mapDir).append("/bat").append(mapId - GameConfig.mapCount).append(".dat").toString()));
                }
                // File layout, read strictly in this order: four shorts (tile columns, tile rows,
                // block columns, block rows), one byte per tile, one byte per block, a short
                // object count with an int, int and short per object, then a short event count and
                // one int per event.
                bufferSize = dataStream.readShort();
                mapHeight = dataStream.readShort();
                blockWidth = dataStream.readShort();
                blockHeight = dataStream.readShort();
                // Tile bytes are row-major: the tile at (col, row) is musicData[row * bufferSize +
                // col].
                int cellCount = bufferSize * mapHeight;
                musicData = null;
                musicData = new byte[cellCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    musicData[cell] = dataStream.readByte();
                }
                int blockCount = blockWidth * blockHeight;
                blockData = null;
                blockData = new byte[blockCount];
                for (int blk = 0; blk < blockCount; blk++) {
                    blockData[blk] = dataStream.readByte();
                }
                // A count of 0 leaves empty object arrays and skips the loop.
                short objectCount = dataStream.readShort();
                objectFlags = null;
                objectFlags = new int[objectCount];
                buffValues = null;
                buffValues = new int[objectCount];
                counters = null;
                counters = new int[objectCount];
                if (objectCount > 0) {
                    for (int obj = 0; obj < objectCount; obj++) {
                        objectFlags[obj] = dataStream.readInt();
                        buffValues[obj] = dataStream.readInt();
                        counters[obj] = dataStream.readShort();
                    }
                }
                extraCount = dataStream.readShort();
                eventCodes = new int[extraCount];
                for (int ev = 0; ev < extraCount; ev++) {
                    eventCodes[ev] = dataStream.readInt();
                }
                dataStream.close();
                dataStream = null;
                System.gc();
                needsRedraw2 = true;
                Vector enemyVec = new Vector();
                Vector monsterVec = new Vector();
                Vector bossVec = new Vector();
                // Ensures the guard special case below applies to the first matching sprite only.
                int guardPlaced = 0;
                for (int objIndex = 0; objIndex < objectFlags.length; objIndex++) {
                    // object type is packed as a group (bits 14-15) and an index (bits 0-5)
                    int typeHigh = (objectFlags[objIndex] & 49152) >> 14;
                    int typeLow = objectFlags[objIndex] & 63;
                    int spare = 0;
                    int type;
                    // Groups 0 and 1 give types 72 to 135 and 104 to 167. Index 0 in groups 2 and
                    // 3 gives 136 and 137. Other indices in group 2 give 1 to 63, and in group 3
                    // give 33 to 95. For example, flags 0x4005 means group 1 and index 5, so type
                    // 5 + 72 + 32 = 109.
                    if (typeHigh < 2) {
                        type = typeLow + 72 + (typeHigh << 5);
                    } else if (typeHigh == 2 && typeLow == 0) {
                        type = 136;
                    } else if (typeHigh == 3 && typeLow == 0) {
                        type = 137;
                    } else {
                        type = typeLow + (typeHigh % 2 << 5);
                    }
                    new StringBuffer().append("i=").append(objIndex).append(",type=").append(type).toString();
                    // four flag indices deciding whether the object is shown
                    int idxA = buffValues[objIndex] & 255;
                    int idxB = buffValues[objIndex] >> 8 & 255;
                    int idxC = buffValues[objIndex] >> 16 & 255;
                    int idxD = buffValues[objIndex] >> 24 & 255;
                    int visible = 0;
                    // Index A of 0 always shows the object. A of 101 shows it only if its pickup
                    // type is collected. Otherwise types 133 and 135 use only their own tests. All
                    // other types show when flag A is set and flag B clear, or flag C is set and
                    // flag D clear.
                    if (idxA == 0) {
                        visible = 1;
                    } else if (idxA == 101) {
                        byte found = -1;
                        for (byte typeIdx = 0; typeIdx < GameConfig.pickupTypes.length; typeIdx++) {
                            if (type == GameConfig.pickupTypes[typeIdx]) {
                                found = typeIdx;
                                break;
                            }
                        }
                        if (found != -1 && gameData.collected[found] == 1) {
                            visible = 1;
                        }
                    } else if (type == 133) {
                        if (flags[78] == 0) {
                            for (byte slot = 1; slot < gameData.inventory.length; slot++) {
                                if (gameData.inventory[slot] == 45) {
                                    visible = 1;
                                    break;
                                }
                            }
                        }
                    } else if (type == 135) {
                        // Type 135 shows when any party member has id 10.
                        for (byte slot = 0; slot < gameData.party.length; slot++) {
                            if (gameData.party[slot] != null && gameData.party[slot].getId() == 10) {
                                visible = 1;
                            }
                        }
                    } else if (flags[idxA] == 1 && flags[idxB] == 0 || flags[idxC] == 1 && flags[idxD] == 0) {
                        visible = 1;
                        // Type 137 stays hidden once flags 6 and 8 are set while flag 9 is still
                        // clear.
                        if (type == 137 && flags[6] == 1 && flags[8] == 1 && flags[9] == 0) {
                            visible = 0;
                        }
                    }
                    if (isInStageRange() && type == 79) {
                        visible = 0;
                    }
                    // Type 137 is built only in battle, as a boss sprite; outside battle it is
                    // never created.
                    if (type == 137 && battleFlag != 0 && visible != 0) {
                        ImageCache.loadSpriteData(new StringBuffer().append(GameConfig.mapDir).append("/").append(type).append(".dat").toString(), type);
                        if (ImageCache.images[type] == null) {
                            ImageCache.images[type] = loadImage(new StringBuffer().append(GameConfig.mapDir).append("/").append(type).toString());
                        }
                        Sprite bossSprite = new Sprite(type, type);
                        // Bits 6 to 10 of the object flags hold the starting action, bits 11 to 13
                        // the move type, bits 16 to 23 the tile column and bits 24 to 31 the tile
                        // row.
                        bossSprite.setAction((objectFlags[objIndex] & 1984) >> 6);
                        int tileCol = (objectFlags[objIndex] & 16711680) >> 16;
                        int tileRow = (objectFlags[objIndex] & -16777216) >> 24;
                        bossSprite.attribute = counters[objIndex] & 255;
                        bossSprite.setPosition(tileToPixelX(tileCol, tileRow), tileToPixelY(tileCol, tileRow));
                        int moveType;
                        // Only move type 1 makes the sprite mobile; every other value leaves it
                        // fixed.
                        if ((moveType = (objectFlags[objIndex] & 14336) >> 11) == 1) {
                            bossSprite.mobile = true;
                        }
                        bossSprite.attribute = counters[objIndex] & 255;
                        bossSprite.homeX = tileToPixelX(tileCol, tileRow);
                        bossSprite.homeY = tileToPixelY(tileCol, tileRow);
                        // The high byte of counters is a range in tiles, converted to pixels. For
                        // example, a range of 3 with cursorSize 32 gives rangeX 96.
                        bossSprite.rangeX = ((counters[objIndex] & '\uff00') >> 8) * cursorSize;
                        bossSprite.rangeY = ((counters[objIndex] & '\uff00') >> 8) * cursorStep;
                        bossVec.addElement(bossSprite);
                    } else if (type != 137 && visible != 0) {
                        int isMonster;
                        // Types below 72 and 110 to 127 take their images from the character
                        // directory and always go to monsters; all others use the map directory.
                        if (type > 109 && type < 128 || type < 72) {
                            isMonster = 1;
                            ImageCache.loadSpriteData(new StringBuffer().append(GameConfig.charDir).append("/").append(type).append(".dat").toString(), type);
                            if (ImageCache.images[type] == null) {
                                ImageCache.images[type] = loadImage(new StringBuffer().append(GameConfig.charDir).append("/").append(type).toString());
                            }
                        } else {
                            isMonster = 0;
                            // Of the map-directory types, only these go to monsters, which
                            // checkInteraction tests. The rest go to enemyList.
                            if (type == 100 || type == 102 || type == 133 || type == 93 || type == 79 || type == 135 || type == 137) {
                                isMonster = 1;
                            }
                            ImageCache.loadSpriteData(new StringBuffer().append(GameConfig.mapDir).append("/").append(type).append(".dat").toString(), type);
                            if (ImageCache.images[type] == null) {
                                ImageCache.images[type] = loadImage(new StringBuffer().append(GameConfig.mapDir).append("/").append(type).toString());
                            }
                        }
                        Sprite sprite = new Sprite(type, type);
                        sprite.setAction((objectFlags[objIndex] & 1984) >> 6);
                        int tileCol = (objectFlags[objIndex] & 16711680) >> 16;
                        int tileRow = (objectFlags[objIndex] & -16777216) >> 24;
                        sprite.attribute = counters[objIndex] & 255;
                        if (type == 137) {
                            sprite.homeX = tileCol;
                            sprite.homeY = tileRow;
                            sprite.rangeX = (counters[objIndex] & '\uff00') >> 8;
                            sprite.rangeY = (counters[objIndex] & '\uff00') >> 8;
                        }
                        sprite.setPosition(tileToPixelX(tileCol, tileRow), tileToPixelY(tileCol, tileRow));
                        int moveFlag;
                        if ((moveFlag = (objectFlags[objIndex] & 14336) >> 11) == 1) {
                            sprite.mobile = true;
                        }
                        if (isMonster == 0) {
                            // On map 3, while flags[15] is set and flags[38] clear, the first
                            // type-81 sprite is switched to action 2. Character image 40 is
                            // preloaded for it.
                            if (currentMap == 3 && guardPlaced == 0 && sprite.type == 81 && flags[15] == 1 && flags[38] == 0) {
                                if (ImageCache.images[40] == null) {
                                    ImageCache.images[40] = loadImage(new StringBuffer().append(GameConfig.charDir).append("/").append(40).toString());
                                }
                                sprite.setAction(2);
                                guardPlaced = 1;
                            }
                            enemyVec.addElement(sprite);
                        } else {
                            monsterVec.addElement(sprite);
                        }
                    }
                }
                // Outside battle the previous bossSprites array is left untouched.
                if (battleFlag != 0) {
                    if (bossSprites != null) {
                        for (byte idx = 0; idx < bossSprites.length; idx++) {
                            bossSprites[idx] = null;
                        }
                    }
                    bossSprites = new Sprite[bossVec.size()];
                    mapMonsters = bossSprites;
                    for (byte idx = 0; idx < bossVec.size(); idx++) {
                        bossSprites[idx] = (Sprite) bossVec.elementAt(idx);
                    }
                }
                enemyList = new Sprite[enemyVec.size()];
                monsters = new Sprite[monsterVec.size()];
                for (byte idx = 0; idx < enemyVec.size(); idx++) {
                    enemyList[idx] = (Sprite) enemyVec.elementAt(idx);
                }
                for (byte idx = 0; idx < monsterVec.size(); idx++) {
                    monsters[idx] = (Sprite) monsterVec.elementAt(idx);
                }
                // A fresh map starts with no pending action and the cursor at the origin.
                actionCode = -1;
                cursorX = 0;
                cursorY = 0;
                dirty = false;
                enemyVec.removeAllElements();
                monsterVec.removeAllElements();
                bossVec.removeAllElements();
                System.gc();
            }
            gameData.refresh(this);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Field maps only: centres the camera on tile (cursorY3, eventMapY). cameraX2 and cameraY2
     * hold that centre point.
     */
    private void centerOnTile(int tile) {
        if (tile < GameConfig.mapCount + 1) {
            cameraX = tileToPixelX(cursorY3, eventMapY) - (screenWidth >> 1);
            cameraY = tileToPixelY(cursorY3, eventMapY) - (screenHeight >> 1);
            cameraX2 = cameraX + (screenWidth >> 1);
            cameraY2 = cameraY + (screenHeight >> 1);
            gameData.setPosition(cameraX2, cameraY2, true, this);
            transitionTick = 0;
            moveCameraDirection(currentIndex, false);
        }
    }

    /**
     * Field maps only: centres the camera on the player's pixel position.
     */
    private void centerOnPlayer(int tile) {
        if (tile < GameConfig.mapCount + 1) {
            cameraX = gameData.heroSprite.x - (screenWidth >> 1);
            cameraY = gameData.heroSprite.y - (screenHeight >> 1);
            cameraX2 = cameraX + (screenWidth >> 1);
            cameraY2 = cameraY + (screenHeight >> 1);
            transitionTick = 0;
        }
    }

    final void drawMapLayer(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWorld(graphics, cameraX, cameraY, false);
    }

    /**
     * Draws the map with (camX, camY) at the screen's top-left. Tiles go to the back buffer first,
     * which is reused as a ring buffer. For example, camX 100 with offsetX 16 and screen width 240
     * covers columns 6 to 6 + 15 + 1 = 22.
     */
    final void drawWorld(Graphics graphics, int camX, int camY, boolean fullRedraw) {
        int startCol;
        int endCol = (startCol = camX / offsetX) + screenWidth / offsetX + 1;
        int startRow;
        int endRow = (startRow = camY / offsetY) + screenHeight / offsetY + 1;
        Graphics bufferGraphics = backBuffer.getGraphics();
        // This path copies a fixed back-buffer region to y = creditOffset, without wrap handling.
        if (fullRedraw) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                drawTiles(bufferGraphics, startCol, startRow, startCol + screenWidth / offsetX, startRow + screenHeight / offsetY);
            }
            drawClipped(graphics, 0, creditOffset, screenWidth, screenHeight, 16, 8);
            return;
        }
        if (needsRedraw2) {
            needsRedraw2 = false;
            drawTiles(bufferGraphics, startCol, startRow, endCol, endRow);
            lastLeftCol = startCol;
            lastRightCol = endCol;
            bagSlots = startRow;
            lastBottomRow = endRow;
        }
        // the back buffer wraps around; only newly exposed columns and rows are redrawn
        if (lastLeftCol != startCol) {
            int left;
            int right;
            // Scrolling right redraws from the old right edge + 1 to the new right edge; scrolling
            // left redraws from the new left edge to the old left edge - 1.
            if (lastLeftCol < startCol) {
                left = lastRightCol + 1;
                right = endCol;
            } else {
                left = startCol;
                right = lastLeftCol - 1;
            }
            drawTiles(bufferGraphics, left, startRow, right, endRow);
            lastLeftCol = startCol;
            lastRightCol = endCol;
        }
        if (bagSlots != startRow) {
            int top;
            int bottom;
            if (bagSlots < startRow) {
                top = lastBottomRow + 1;
                bottom = endRow;
            } else {
                top = startRow;
                bottom = bagSlots - 1;
            }
            drawTiles(bufferGraphics, startCol, top, endCol, bottom);
            bagSlots = startRow;
            lastBottomRow = endRow;
        }
        // Source offsets into the ring buffer. For example, with buffer width 256, screen width
        // 240 and camX 100: sx = 100 and ex = 340 % 256 = 84. Because ex is not past sx, the view
        // wraps. A 156-pixel strip comes from x 100 and an 84-pixel strip from x 0.
        int sx = camX % canvasWidth;
        int sy = camY % aboutText;
        int ex = (camX + screenWidth) % canvasWidth;
        int ey = (camY + screenHeight) % aboutText;
        // Each axis either fits in one piece or splits at the wrap point, so the copy takes one,
        // two or four drawClipped calls.
        if (ex > sx) {
            if (ey > sy) {
                drawClipped(graphics, 0, 0, screenWidth, screenHeight, sx, sy);
                return;
            }
            drawClipped(graphics, 0, 0, screenWidth, screenHeight - ey, sx, sy);
            drawClipped(graphics, 0, screenHeight - ey, screenWidth, ey, sx, 0);
            return;
        }
        if (ey > sy) {
            drawClipped(graphics, 0, 0, screenWidth - ex, screenHeight, sx, sy);
            drawClipped(graphics, screenWidth - ex, 0, ex, screenHeight, 0, sy);
            return;
        }
        drawClipped(graphics, 0, 0, screenWidth - ex, screenHeight - ey, sx, sy);
        drawClipped(graphics, 0, screenHeight - ey, screenWidth - ex, ey, sx, 0);
        drawClipped(graphics, screenWidth - ex, 0, ex, screenHeight - ey, 0, sy);
        drawClipped(graphics, screenWidth - ex, screenHeight - ey, ex, ey, 0, 0);
    }

    /**
     * Draws the inclusive tile range into the ring buffer at positions taken modulo its size.
     * Cells outside the map with non-negative indices are filled black. Cells with a negative
     * index are skipped, but the position still advances.
     */
    final void drawTiles(Graphics graphics, int colFrom, int rowFrom, int colTo, int rowTo) {
        int py = rowFrom * offsetY % aboutText;
        for (int row = rowFrom; row <= rowTo; row++) {
            int px = colFrom * offsetX % canvasWidth;
            for (int col = colFrom; col <= colTo; col++) {
                if (col < bufferSize && row < mapHeight && col > -1 && row > -1) {
                    int tile;
                    // Tile 0 draws nothing. Tile t uses tileset cell t - 1, row-major. For
                    // example, a 160-pixel-wide tileset with offsetX 16 has 10 cells per row, so
                    // tile 23 is cell 22: column 2, row 2.
                    if ((tile = musicData[row * bufferSize + col] & 255) > 0) {
                        // The clip limits the drawn tileset to one cell; the image is shifted so
                        // that cell lands at (px, py).
                        graphics.setClip(px, py, offsetX, offsetY);
                        drawTransformed(graphics, buttonIcon, px - (tile - 1) % (buttonIcon.getWidth() / offsetX) * offsetX, py - (tile - 1) / (buttonIcon.getWidth() / offsetX) * offsetY, 20, 20);
                    }
                } else if (col > -1 && row > -1) {
                    graphics.setClip(px, py, offsetX, offsetY);
                    graphics.setColor(0);
                    graphics.fillRect(px, py, offsetX, offsetY);
                }
                if ((px += offsetX) >= canvasWidth) {
                    px -= canvasWidth;
                }
            }
            if ((py += offsetY) >= aboutText) {
                py -= aboutText;
            }
        }
    }

    final void drawClipped(Graphics graphics, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(backBuffer, clipX - srcX, clipY - srcY, 20);
    }

    /**
     * w and h both 20 draw the image unchanged with anchor 20 (TOP | LEFT). Otherwise h selects a
     * transform and w is passed as the anchor.
     */
    public final void drawTransformed(Graphics graphics, Image image, int x, int y, int w, int h) {
        int transform = 0;
        if (w == 20 && h == 20) {
            graphics.drawImage(image, x, y, 20);
            return;
        }
        // h maps to Sprite transforms: 0 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 2 TRANS_ROT180, 3
        // TRANS_ROT270, 4 TRANS_ROT90. Any other h draws untransformed.
        switch (h) {
            case 0:
                transform = 2;
                break;
            case 1:
                transform = 1;
                break;
            case 2:
                transform = 3;
                break;
            case 3:
                transform = 6;
                break;
            case 4:
                transform = 5;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, w);
    }

    // maps a pixel to a column of the staggered (diamond) block grid
    final int pixelToCol(int px, int py) {
        int col = px / offsetX;
        int row = py / offsetY;
        if (col % 2 == 0 && row % 2 == 0) {
            // Compares the pixel's offset with a diamond edge of slope 2:1, scaled by 1000 for
            // integer math. The zero check prevents division by zero.
            if (py - (row + 1) * offsetY != 0 && Math.abs((px - col * offsetX) * 1000 / (py - (row + 1) * offsetY)) < 2000) {
                return (col >> 1) - 1;
            }
            return col >> 1;
        }
        if (col % 2 == 0 && row % 2 == 1) {
            if (py - row * offsetY != 0 && Math.abs((px - col * offsetX) * 1000 / (py - row * offsetY)) < 2000) {
                return (col >> 1) - 1;
            }
            return col >> 1;
        }
        if (col % 2 == 1 && row % 2 == 0) {
            if (py - (row + 1) * offsetY != 0 && Math.abs((px - (col + 1) * offsetX) * 1000 / (py - (row + 1) * offsetY)) <= 2000) {
                return col >> 1;
            }
            return col >> 1;
        }
        if (py - row * offsetY != 0 && Math.abs((px - (col + 1) * offsetX) * 1000 / (py - row * offsetY)) <= 2000) {
            return col >> 1;
        }
        return col >> 1;
    }

    // maps a pixel to a row of the staggered (diamond) block grid
    final int pixelToRow(int px, int py) {
        int col = px / offsetX;
        int row = py / offsetY;
        if (col % 2 == 0 && row % 2 == 0) {
            if (py - (row + 1) * offsetY != 0 && Math.abs((px - col * offsetX) * 1000 / (py - (row + 1) * offsetY)) <= 2000) {
                return row - 1;
            }
            return row;
        }
        if (col % 2 == 0 && row % 2 == 1) {
            if (py - row * offsetY != 0 && Math.abs((px - col * offsetX) * 1000 / (py - row * offsetY)) <= 2000) {
                return row;
            }
            return row - 1;
        }
        if (col % 2 == 1 && row % 2 == 0) {
            if (py - (row + 1) * offsetY != 0 && Math.abs((px - (col + 1) * offsetX) * 1000 / (py - (row + 1) * offsetY)) <= 2000) {
                return row - 1;
            }
            return row;
        }
        if (py - row * offsetY != 0 && Math.abs((px - (col + 1) * offsetX) * 1000 / (py - row * offsetY)) <= 2000) {
            return row;
        }
        return row - 1;
    }

    /**
     * Centre of block (col, row); odd rows shift half a block right. For example, with cursorSize
     * 32 and cursorStep 16, block (2, 3) is at x = 64 + 16 + 16 = 96 and y = 24 + 8 = 32.
     */
    final int tileToPixelX(int col, int row) {
        return col * cursorSize + row % 2 * (cursorSize >> 1) + (cursorSize >> 1);
    }

    final int tileToPixelY(int col, int row) {
        return row * (cursorStep >> 1) + (cursorStep >> 1);
    }

    /**
     * Tells whether (x, y) can be entered; force means the player is stepping there and events may
     * fire. The block is probed one pixel lower. Points outside the block grid are never walkable.
     */
    final boolean canMove(int x, int y, int z, boolean force) {
        int col = pixelToCol(x, y + 1);
        int row = pixelToRow(x, y + 1);
        new StringBuffer().append("xc1+yc1 ").append(col).append("  ").append(row).toString();
        if (col >= 0 && col <= blockWidth - 1 && row >= 0 && row <= blockHeight - 1) {
            // upper bits hold the block kind, low four bits an event number
            int kind = blockData[row * blockWidth + col] >> 6;
            int level = blockData[row * blockWidth + col] & 15;
            // The shift keeps the byte's sign, so kind -2 means the top two bits are 10. Such
            // blocks are passable only when their event fires and handleEvent returns true.
            if (kind == -2) {
                boolean blocked = false;
                // Any nonzero event number fires here, whatever battleOver2 holds.
                if (force && (!battleOver2 && level > 0 || level > 0)) {
                    blocked = handleEvent(level - 1);
                }
                return blocked;
            }
            // A monster or the player occupying the block blocks it.
            if (checkInteraction(x, y, force)) {
                return false;
            }
            // Event blocks are walkable for a plain probe. When force is set, the event decides,
            // unless battleOver2 is set; then the event is skipped and the block is open.
            if (level > 0) {
                if (force) {
                    boolean blocked = true;
                    if (!battleOver2) {
                        blocked = handleEvent(level - 1);
                    }
                    return blocked;
                }
                return true;
            }
            // Entering a block with no event clears battleOver2, so events fire again after that.
            if (force) {
                battleOver2 = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when the block at (x, y) is occupied. With force it looks for the first monster
     * there, records it, and sets up the on-screen prompt. Without force it reports only whether
     * the block is the player's.
     */
    private boolean checkInteraction(int x, int y, boolean force) {
        dialogShown = false;
        if (monsters != null) {
            int col = pixelToCol(x, y);
            int row = pixelToRow(x, y);
            if (force) {
                int found = 0;
                for (byte idx = 0; idx < monsters.length; idx++) {
                    // For type 79 only the type is recorded; index and cell fields keep their
                    // previous values.
                    if (monsters[idx].type != 79) {
                        int col2 = pixelToCol(monsters[idx].x, monsters[idx].y);
                        int row2 = pixelToRow(monsters[idx].x, monsters[idx].y);
                        if (col == col2 && row == row2) {
                            damageDealt = monsters[idx].type;
                            healAmount = idx;
                            expGained = col2;
                            goldGained = row2;
                            found = 1;
                            break;
                        }
                    } else {
                        int col2 = pixelToCol(monsters[idx].x, monsters[idx].y);
                        int row2 = pixelToRow(monsters[idx].x, monsters[idx].y);
                        if (col == col2 && row == row2) {
                            damageDealt = monsters[idx].type;
                            found = 1;
                            break;
                        }
                    }
                }
                // A type 79 object shows the "保存" prompt but returns false, so it does not block
                // movement.
                if (found != 0 && damageDealt == 79) {
                    dialogShown = true;
                    background.setAction(GameConfig.promptAction);
                    background.setPosition((screenWidth >> 1) - 15, screenHeight - 5);
                    message2 = "保存";
                    return false;
                } else if (found != 0) {
                    // Types 110 to 124 get the "对话" prompt and other objects get "调查"; both block
                    // movement.
                    if (damageDealt >= 110 && damageDealt <= 124) {
                        message2 = "对话";
                    } else {
                        message2 = "调查";
                    }
                    dialogShown = true;
                    background.setAction(GameConfig.promptAction);
                    background.setPosition((screenWidth >> 1) - 15, screenHeight - 5);
                    return true;
                } else {
                    // -1 in damageDealt marks that nothing was found.
                    damageDealt = -1;
                    return false;
                }
            }
            int col2 = pixelToCol(gameData.heroSprite.x, gameData.heroSprite.y);
            int row2 = pixelToRow(gameData.heroSprite.x, gameData.heroSprite.y);
            if (col == col2 && row == row2) {
                return true;
            }
        }
        return false;
    }


	Vector effectList;
	int effectIndex;
	boolean effectActive;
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
	String hintText;
	int hintTimer;
	String titleText;
	boolean titleVisible;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	byte[][] saveData;
	int[] rewardValues;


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
                            && this.gameData.units[enemyIdx].getId() == 11) {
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
            pixelToCol(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
            pixelToRow(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
            this.battleOver2 = true;

            if (cursorX3 == 88) {
                this.cycleLevel = 1;
                this.buildEventChain();
                // Map 88 starts a new chain. cycleLevel is reset to 1 and soundIds is rebuilt, and
                // soundIds[1] is always 88, so the destination stays map 88.
                cursorX3 = soundIds[this.cycleLevel];
            } else if (cursorX3 == 89) {
                this.cycleLevel--;
                // Past index 64 the chain wraps onto entries 21..64 with period 44. For example
                // cycleLevel 65 gives index 21, 108 gives 64, and 109 gives 21 again, so the index
                // never exceeds soundIds.length - 1.
                if (this.cycleLevel >= 65) {
                    cursorX3 = soundIds[
                            21 + (cycleLevel - 65) % 44
                    ];
                } else {
                    cursorX3 = soundIds[this.cycleLevel];

                }

                // Chain entries 10 and 20 always hold maps 96 and 97. Stepping back onto them
                // places the hero at x 1, y 34 instead of the encoded position.
                if (this.cycleLevel == 10 || this.cycleLevel == 20) {
                    cursorY3 = 1;
                    eventMapY = 34;
                }
            } else if (cursorX3 == 90) {
                this.cycleLevel++;

                if (this.cycleLevel >= 65) {
                    cursorX3 = soundIds[
                            21 + (cycleLevel - 65) % 44
                    ];
                } else {
                    cursorX3 = soundIds[this.cycleLevel];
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
        eventBattle = false;
        eventFlagIndex = 0;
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
                        elementAt(r_j)).type == 126) {
                    // For example, with a 240x320 screen a sprite at (500, 400) gives a camera at
                    // (380, 240).
                    cameraX = sprite.x - (screenWidth >> 1);
                    cameraY = sprite.y - (screenHeight >> 1);
                    gameData.setPosition(sprite.x, sprite.y, true, this);
                    // Shifting right then left clears the low bit, giving the even animation
                    // number.
                    gameData.heroSprite.setAnimation(gameData.heroSprite.animation >> 1 <<
                                 1);
                    cameraX2 = sprite.x;
                    cameraY2 = sprite.y;

                    gameData.heroSprite.flipped = sprite.flipped;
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
                result = isCycleLevel(eventParams[1]);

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
                setCameraTarget(actionParams[1], actionParams[2], actionParams[3],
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
                setNextState(actionParams[1], actionParams[2], actionParams[3]);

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
     * Advances one frame per call. After the last frame, index cursorX - 1, the menu
     * closes. A count of 0 or 1 closes it on the first call.
     */
    private void advanceMenuFrame() {
        if (menuOpen) {
            if (cursorY < cursorX - 1) {
                cursorY++;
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

                        if (sprite.finished == true) {
                            // Kinds 110..126 show the even (low bit cleared) animation while
                            // standing.
                            if (sprite.type >= 110 &&
                                sprite.type <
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
                        if (sprite.finished == true) {
                            if (sprite.type >= 110 &&
                                sprite.type <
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
                    // The last step stops on the tile, and an axis already there stays.
                    if (sprite.x < newX) {
                        sprite.x = Math.min(sprite.x + this.stepX2 * sprite.speed, newX);
                    } else {
                        sprite.x = Math.max(sprite.x - this.stepX2 * sprite.speed, newX);
                    }

                    if (sprite.y < newY) {
                        sprite.y = Math.min(sprite.y + this.stepY2 * sprite.speed, newY);
                    } else {
                        sprite.y = Math.max(sprite.y - this.stepY2 * sprite.speed, newY);
                    }

                    loading = true;

                    if (sprite.finished == true) {
                        sprite.setAnimation(sprite.animation);
                    }
                }

                // The camera keeps the sprite whose kind and number equal fieldHeight and coins at
                // the screen center.
                if (fieldHeight == sprite.type &&
                    coins ==
                    sprite.id) {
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



    int eventId;

    int[] eventArgs;
    
    private void drawEventSprites(Graphics graphics) {
        Vector vector = new Vector();
       
        if(this.enemyList != null) {
            for(byte i = 0; i < this.enemyList.length; ++i) {
                // Only sprites whose box overlaps the screen are queued. Column 6 of the bounds
                // row is the horizontal half-extent and column 7 the vertical one. The row is
                // spriteType - 72, so every enemy must have spriteType 72 or more: type 75 reads
                // row 3.
                if(this.enemyList[i].x - this.cameraX + Config.spriteBounds[this.enemyList[i].type-72][6] > 0
                        && this.enemyList[i].x - this.cameraX - Config.spriteBounds[this.enemyList[i].type-72][6] < screenWidth
                        && this.enemyList[i].y - this.cameraY + Config.spriteBounds[this.enemyList[i].type-72][7] > 0
                        && this.enemyList[i].y - this.cameraY - Config.spriteBounds[this.enemyList[i].type-72][7] < screenHeight) {
                    this.insertSprite(this.enemyList[i], vector);
                }
            }
        }

        if(this.messages != null) {
            for(byte i = 0; i < this.messages.size(); ++i) {
                final Sprite sprite;
                // Map sprites use a fixed margin of 16 pixels sideways and 32 vertically, so one
                // partly off screen still counts as visible.
                if((sprite = (Sprite)this.messages.elementAt(i)).x - this.cameraX + 16 > 0 && sprite.x - this.cameraX - 16 < screenWidth && sprite.y - this.cameraY + 32 > 0 && sprite.y - this.cameraY - 32 < screenHeight) {
                    this.insertSprite(sprite, vector);
                }
            }
        }

        // Only the sprites queued above get the camera offset. Sprites outside the view keep
        // whatever offset they had before.
        for(byte i = 0; i < vector.size(); ++i) {
            final Sprite sprite;
            (sprite = (Sprite)vector.elementAt(i)).setOffset(this.cameraX, this.cameraY);
        }
    }

    private void drawTalk(final Graphics graphics1) {
        if(this.menuOpen) {
            this.drawTalkBox(graphics1, this.messageIndex);
        }
    }

    private void clearScreen(final Graphics graphics1) {
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        graphics1.setColor(this.bgColor);
        graphics1.fillRect(0, 0, screenWidth, screenHeight);
    }
   

    // 绘制对话框
    private void drawTalkBox(final Graphics graphics1, final int currentIndex) {
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        if(icon != null) {            
            this.drawTransformed(graphics1, this.icon, screenWidth-icon.getWidth(), Config.bottomY-icon.getHeight(), 20, 20);
        }

        this.frames[Config.playerRow][0].setPosition(Config.leftX + (Config.spriteSizes[Config.playerRow][0] >> 1), Config.bottomY);
        this.frames[Config.playerRow][0].setOffset(0, 0);
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        graphics1.setColor(16777215);
        // Indexes 41..45 take names from nameLabels, so 43 reads nameLabels[2]. Indexes from 110
        // up read extraLabels[index - 110]. Everything in between shows the fixed name.
        if(currentIndex < 46) {
            graphics1.drawString(Config.nameLabels[currentIndex-41], Config.leftX + 46, Config.bottomY - Config.spriteSizes[Config.playerRow][1] + 8, 17);
        } else if(currentIndex >= 110) {
            graphics1.drawString(Config.extraLabels[currentIndex-110], Config.leftX + 46, Config.bottomY - Config.spriteSizes[Config.playerRow][1] + 8, 17);
        } else {
            graphics1.drawString("莱布尼尔", Config.leftX + 46, Config.bottomY - Config.spriteSizes[Config.playerRow][1] + 8, 17);
        }

        frames[Config.menuRow][0].setFrame(0);
        this.frames[Config.menuRow][0].setOffset( -(screenWidth >> 1),  -(Config.bottomY - (screenHeight >> 1) + Config.spriteSizes[Config.menuRow][1]));        
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        // One page shows linesPerPage wrapped lines. With 4 lines per page, page 2 shows entries
        // 8..11. Lines past the list end are skipped, so the last page may be short.
        final int pageStart = this.cursorY * Config.linesPerPage;
        int n;
        for(n = pageStart; n < pageStart + Config.linesPerPage; ++n) {
            if(n < this.itemList.size()) {
                // Row y is bottomY + 10 + row * lineHeight. With a lineHeight of 18, row 2 sits 46
                // pixels below bottomY.
                graphics1.drawString(this.itemList.elementAt(n).toString(), Config.leftX + cellSize, 10 + Config.bottomY + (n - pageStart) * lineHeight, 20);
            }
        }
    }
    
    private void setAction(final byte actionId) {
        this.scriptedBattle = true;
        this.actionId = actionId;
    }
    
    private void setWaiting(final byte condA, final byte condB, final byte duration) {
        this.hasTimer = true;
    }
    
    private void setPendingPos(final byte eventFlagIndex, final byte eventWinCondition) {
        this.eventBattle = true;
        this.eventFlagIndex = eventFlagIndex;
        this.eventWinCondition = eventWinCondition;
    }
    
    private void refreshWallet() {
        this.gameData.wallet.setHp(this.gameData.wallet.getMaxHp());
    }
    
    private void setTarget(final byte index, final byte index2) {
        this.fieldHeight = index;
        this.coins = index2;
    }
    
    private void enterBattle(final int n, final int n2, final int n3, final int currentIndex, final int n4, final int n5) {
        this.enemyIds[0] = currentIndex;
        this.enemyIds[1] = n4;
        this.enemyIds[2] = n5;
        // heroIds must not be longer than partyIds.
        for (byte i = 0; i < this.heroIds.length; i++) {
            this.heroIds[i] = this.gameData.partyIds[i];
        }
        this.escapeBlocked = true;
        ImageCache.play(3, false, 2, 0);
        this.mode = 5;
    }
    
    private void addSprite(final int spriteType, final int mapCol, final int mapRow, final int tileX, final int tileY, final int frame,
                                    final int layer, final int direction, final int spriteId) {
            
            int n9 = 1;
            Sprite p = null;
            if (this.messages != null) {
                    // A sprite that already has this type and id is reused, so each (spriteType,
                    // spriteId) pair appears at most once in messages.
                    for (byte b = 0; b < this.messages.size(); b = (byte)(b + 1)) {
                            final Sprite sprite = (Sprite)this.messages.elementAt(b);
                            if (sprite.type == spriteType && sprite.id == spriteId) {
                                    p = (Sprite)this.messages.elementAt(b);
                                    n9 = 0;
                                    break;
                            }
                    }
            }
            if (n9 != 0) {
                    if (spriteType > 40 && spriteType < 72) {
                        // The cached .dat is loaded first. The image file is read only if that
                        // leaves the slot in ImageCache.images empty.
                        ImageCache.loadSpriteData(Config.npcPathPrefix + "/" + spriteType + ".dat", spriteType);
                        if (ImageCache.images[spriteType] == null) {
                                ImageCache.images[spriteType] = loadImage(Config.npcPathPrefix + "/" + spriteType);
                        }
                    } else if (spriteType >= 72 && spriteType < 110) {
                        ImageCache.loadSpriteData(Config.monsterPathPrefix + "/" + spriteType + ".dat", spriteType);
                        if (ImageCache.images[spriteType] == null) {
                                ImageCache.images[spriteType] = loadImage(Config.monsterPathPrefix + "/" + spriteType);
                        }
                    } else {
                        ImageCache.loadSpriteData(Config.itemPathPrefix + "/" + spriteType + ".dat", spriteType);
                        if (ImageCache.images[spriteType] == null) {
                                ImageCache.images[spriteType] = this.loadImage(Config.itemPathPrefix + "/" + spriteType);
                        }
                    }
                    p = new Sprite(spriteType, spriteType);
            }
            p.mapCol = mapCol;
            p.mapRow = mapRow;
            p.tileX = tileX;
            p.tileY = tileY;
            p.speed = layer;
            p.id = spriteId;
            p.waitFrames = -1;
            p.setFrame(frame);
            // The pixel position comes from mapCol/mapRow. tileX/tileY are stored but not used for
            // placement.
            p.setPosition(tileToPixelX(p.mapCol, p.mapRow), tileToPixelY(p.mapCol, p.mapRow));
            if (direction == 1) {
                    p.flipped = true;
            }
            else {
                    p.flipped = false;
            }
            // Only a newly created sprite is appended. A reused one is updated in place.
            if (n9 != 0) {
                    this.messages.addElement(p);
            }
            this.loading = true;
    }
    
    private void startDialog(final int n, final int n2) {
            this.messageIndex = n;
            // The text comes from the current dialog's texts[n2], while n only selects the speaker
            // label.
            this.message = ((EventScript)this.dialogs.elementAt(this.dialogIndex)).texts[n2];
            this.menuOpen = true;
            this.showTextPanel(this.message, this.messageIndex);
            "action_roleTalk eventTalk=".concat(String.valueOf(this.message));
            "action_roleTalk mapTalkContent.size=".concat(String.valueOf(this.itemList.size()));
    }
    
    private void showSysTalk(final String message) {
        this.messageIndex = Config.sysTalkId;
        this.message = message;
        this.menuOpen = true;
        this.icon = null;
        // talkFlags is indexed by messageIndex - 110, so sysTalkId must be 110 or more. The icon
        // is cleared first, so a talk without the flag shows no leftover icon.
        if (Config.talkFlags[this.messageIndex-110] == 1) {
            this.icon = loadImage(Config.talkImagePath + "/" + this.messageIndex);
        }
        "action_sysTalk eventTalk=".concat(String.valueOf(this.message));
        // The wrap width leaves one cell on each side: 240 - 2 * 18 = 204 pixels.
        this.itemList = wrapText(GameCanvas.smallFont, this.message, screenWidth - (GameCanvas.cellSize << 1), "-", "/", GameCanvas.cellSize);
        "action_sysTalk mapTalkContent.size=".concat(String.valueOf(this.itemList.size()));
        // This is a ceiling division. Nine lines at 4 per page give 3 pages, eight give 2 and an
        // empty list gives 0.
        this.cursorX = ((this.itemList.size() % Config.linesPerPage > 0) ? (this.itemList.size() / Config.linesPerPage+1) : (this.itemList.size() / Config.linesPerPage));
        this.cursorY = 0;
    }
    
    private void equipItem(final int n) {
        if (this.gameData != null) {
            for (byte b = 0; b < this.gameData.bagItems.length; ++b) {
                // The count field marks equipped state. The chosen id is set to 1, and any other
                // item of the same type that is currently at 1 drops to 0.
                if (this.gameData.bagItems[b] != null && this.gameData.bagItems[b].getId() == n) {
                    this.gameData.bagItems[b].setCount(1);
                }
                else if (this.gameData.bagItems[b] != null && ItemTable.items[n - 1].getKind() == this.gameData.bagItems[b].getKind() && this.gameData.bagItems[b].getCount() == 1) {
                    this.gameData.bagItems[b].setCount(0);
                }
            }
            this.showSysTalk("装备了" + ItemTable.items[n - 1].getName());
        }
    }
    
    private void loseItem(final int n, final int n2) {
        int n3 = n2;
        if (this.gameData != null) {
            if (ItemTable.items[n - 1].kind != 1) {
                for (byte b = 0; b < this.gameData.bagItems.length; ++b) {
                    // Only the first bag slot holding this id is charged. The slot is cleared only
                    // when the count lands exactly on 0. The message is shown even if no slot
                    // matched.
                    if (this.gameData.bagItems[b] != null && n3 > 0 && this.gameData.bagItems[b].getId() == n) {
                        final int[] itemCounts = this.gameData.itemCounts;
                        final int n4 = this.gameData.bagItems[b].getId() - 1;
                        itemCounts[n4] -= n3;
                        if (this.gameData.itemCounts[this.gameData.bagItems[b].getId() - 1] == 0) {
                            this.gameData.bagItems[b] = null;
                        }
                        break;
                    }
                }
                this.showSysTalk("失去了" + n2 + "个" + ItemTable.items[n - 1].getName());
            }
            else {
                // An equipment item is removed as one whole slot whatever n2 is, and the message
                // appears only when a slot was found.
                for (byte b2 = 0; b2 < this.gameData.equipSlots.length; ++b2) {
                    if (this.gameData.equipSlots[b2] != null && this.gameData.equipSlots[b2].getId() == n) {
                        this.gameData.equipSlots[b2] = null;
                        this.showSysTalk("失去了" + n2 + "个" + ItemTable.items[n - 1].getName());
                        break;
                    }
                }
            }
        }
    }
    
    private void addItemCount(final int n, final int n2) {
        if (this.gameData != null) {
            final int[] itemCounts = this.gameData.itemCounts;
            final int n3 = n - 1;
            // The count is capped at 99. No bag slot is created, so an item with no slot stays out
            // of the bag.
            itemCounts[n3] = Math.min(itemCounts[n3] + n2, 99);
        }
    }
    
    // 物品编号不大于0时表示取得金钱，以100银为单位
    private void gainItem(int n, final int n2) {
        int min = n2;
        if (n > 0) {
            if (this.gameData != null) {
                if (ItemTable.items[n - 1].kind != 1) {
                    // A bag slot is taken only when the count is 0 or less. An item already held
                    // just adds to its count, with the same cap of 99.
                    if (this.gameData.itemCounts[n - 1] <= 0) {
                        // Only the first baseBagSize slots are searched unless the bag is
                        // expanded.
                        for (byte b = 0; b < (this.bagExpanded ? this.gameData.bagItems.length : Config.baseBagSize); ++b) {
                            if (this.gameData.bagItems[b] == null && min > 0) {
                                this.gameData.bagItems[b] = ItemTable.items[n - 1].copy();
                                this.gameData.itemCounts[n - 1] = Math.min(99, this.gameData.itemCounts[n - 1] + min);
                                min = 0;
                                break;
                            }
                        }
                    }
                    else {
                        this.gameData.itemCounts[n - 1] = Math.min(99, this.gameData.itemCounts[n - 1] + min);
                        min = 0;
                    }
                    // If no free slot was found, the item id and amount are kept in rewardItemId
                    // and rewardItemCount before the state is saved and paused. The message still
                    // reports the full amount.
                    if (min > 0) {
                        this.rewardItemId = n;
                        this.rewardItemCount = min;
                        this.saveStateAndPause();
                    }
                    this.showSysTalk("取得了" + n2 + "个" + ItemTable.items[n - 1].getName());
                }
                else {
                    // Equipment goes into the first empty slot as a single copy. If every slot is
                    // full, nothing is added and nothing is shown.
                    for (byte b2 = 0; b2 < this.gameData.equipSlots.length; ++b2) {
                        if (this.gameData.equipSlots[b2] == null) {
                            this.gameData.equipSlots[b2] = ItemTable.items[n - 1].copy();
                            this.showSysTalk("取得了" + n2 + "个" + ItemTable.items[n - 1].getName());
                            break;
                        }
                    }
                }
            }
        }
        else {
            // Money comes in units of 100 and is capped at 999999, so n2 = 5 adds 500.
            this.gameData.wallet.setMoney(Math.min(this.gameData.wallet.getMoney() + n2 * 100, 999999));
            this.showSysTalk("取得了" + n2 * 100 + "银");
        }
    }
    
    private void setFlag(final int n) {
        this.flags[n] = 1;
    }
    
    private void clearFlag(final int n) {
        this.flags[n] = 0;
    }
    
    private void requestReload() {
        this.actionPending = true;
    }
    
    private void resetState() {
        // The game is loaded before the counters and mode are reset, so loading cannot overwrite
        // them.
        this.loadGame();
        this.subState = 0;
        this.phase = 0;
        this.mode = 20;
    }
    
    private void startBattleIntro() {
        // The flag is saved before the mode switches to 27.
        this.saveFlag((byte)3);
        this.mode = 27;
    }
    
    private void joinTeam(final int n, final int n2) {
        // The current members in slots 1 and 2 are set to 1 before being replaced. New members are
        // set to -1, and slot 0 is left alone. Hero ids index partyFlags from heroIdBase.
        if (this.gameData.partyIds[1] != -1) {
            this.gameData.partyFlags[this.gameData.partyIds[1] - Config.heroIdBase] = 1;
        }
        if (this.gameData.partyIds[2] != -1) {
            this.gameData.partyFlags[this.gameData.partyIds[2] - Config.heroIdBase] = 1;
        }
        this.gameData.partyFlags[n - Config.heroIdBase] = -1;
        this.gameData.setPartyMember(1, n, this);
        this.gameData.partyFlags[n2 - Config.heroIdBase] = -1;
        this.gameData.setPartyMember(2, n2, this);
        this.showSysTalk(Config.heroNames[n - Config.heroIdBase] + "和" + Config.heroNames[n2 - Config.heroIdBase] + "加入了" + "队伍");
    }
    
    private void recruit(int n) {
        boolean b = false;
        for (byte b2 = 0; b2 < this.gameData.partyIds.length; ++b2) {
            if (this.gameData.partyIds[b2] == -1) {
                // A positive id also marks the hero as -1 in partyFlags. A negative id takes the
                // first empty slot but leaves partyFlags unchanged.
                if (n > 0) {
                    this.gameData.setPartyMember(b2, n, this);
                    this.gameData.partyFlags[n - Config.heroIdBase] = -1;
                }
                else {
                    n = Math.abs(n);
                    this.gameData.setPartyMember(b2, n, this);
                }
                this.showSysTalk(Config.heroNames[n - Config.heroIdBase] + "加入了" + "队伍");
                b = true;
                break;
            }
        }
        // With a full party the hero is set to 1 and sent back to the spring instead.
        if (!b) {
            this.gameData.partyFlags[n - Config.heroIdBase] = 1;
            this.showSysTalk(Config.heroNames[n - Config.heroIdBase] + "回到了精灵泉");
        }
    }
    
    private void recruitDirect(final int n) {
        this.gameData.partyFlags[n - Config.heroIdBase] = 1;
        this.showSysTalk(Config.heroNames[n - Config.heroIdBase] + "加入了");
    }
    
    private void removeFromTeam(final int n) {
        // Only the first slot holding this id is cleared to -1.
        for (byte b = 0; b < this.gameData.partyIds.length; ++b) {
            if (this.gameData.partyIds[b] == n) {
                this.gameData.partyFlags[n - Config.heroIdBase] = 1;
                this.gameData.setPartyMember(b, -1, this);
                this.showSysTalk(Config.heroNames[n - Config.heroIdBase] + "离开了队伍");
                break;
            }
        }
    }
    
    private void loadMap(final int mapId, final int n2, final int n3) {
        this.startLoading("读取中");
        this.loadMap(mapId, true);
        // This centres the camera on the tile. On a 240-pixel-wide screen, cameraX is the tile's
        // pixel x minus 120.
        this.cameraX = this.tileToPixelX(n2, n3) - (GameCanvas.screenWidth >> 1);
        this.cameraY = this.tileToPixelY(n2, n3) - (GameCanvas.screenHeight >> 1);
        // The old map's sprites are dropped after the new map data loads, so none carry over.
        if (this.messages != null) {
            this.messages.removeAllElements();
        }
        this.stopLoading();
    }
    
    private void reloadMap() {
        this.loadMapNow();
    }
    
    private void leaveMap() {
        this.loadMapNow();
    }
    
    private void setCameraTarget(final int n, final int n2, final int n3, final int n4, final int n5) {
        // A non-zero n5 centres on (n, n2) and stores n3, n4 and n5 for later. Zero centres on
        // (n3, n4) and ignores n and n2. Both cases reset the cursor to -1.
        if (n5 != 0) {
            this.fieldHeight = -1;
            this.coins = -1;
            this.chosenOption = n3;
            this.lastTick = n4;
            this.speed = n5;
            this.bottomEnabled = true;
            this.cameraX = this.tileToPixelX(n, n2) - (GameCanvas.screenWidth >> 1);
            this.cameraY = this.tileToPixelY(n, n2) - (GameCanvas.screenHeight >> 1);
            return;
        }
        this.fieldHeight = -1;
        this.coins = -1;
        this.cameraX = this.tileToPixelX(n3, n4) - (GameCanvas.screenWidth >> 1);
        this.cameraY = this.tileToPixelY(n3, n4) - (GameCanvas.screenHeight >> 1);
    }
    
    private void setBackground(final int n) {
        // 0 fades to white and 1 fades to black, each over 30 ticks. Any other value clears
        // confirmed and keeps the colour.
        if (n == 0) {
            this.bgColor = 16777215;
            this.confirmed = true;
            this.fadeTimer = 30;
            return;
        }
        if (n == 1) {
            this.bgColor = 0;
            this.confirmed = true;
            this.fadeTimer = 30;
            return;
        }
        this.confirmed = false;
    }
    
    private void updateSprite(final int n, final int n2, final int group, final int n3, final int n4) {
        Sprite sprite = null;
        if (this.messages != null) {
            for (byte b = 0; b < this.messages.size(); b = (byte)(b + 1)) {
                final Sprite candidate = (Sprite)this.messages.elementAt(b);
                if (candidate.type == n && candidate.id == n4) {
                    sprite = (Sprite)this.messages.elementAt(b);
                    break;
                }
            }
        }
        // The sprite with this type and id must already be in messages, because nothing here
        // covers the case where no sprite matches.
        sprite.setFrame(n2);
        sprite.waitFrames = group;
        // Only 1 sets the flip. Any other value leaves the current flip unchanged, unlike
        // addSprite, which also clears it.
        if (n3 == 1) {
            sprite.flipped = true;
        }
        this.loading = true;
    }
    
    private void spawnSprite(final int n, final int col, final int row, final int n4, final int n5, final int n6,
                    final int n7, final int n8) {
        // Nothing happens unless the gate is -1 or the event flag at that index is set to 1.
        if (n7 == -1 || this.flags[n7] == 1) {
            int n9 = 1;
            Sprite p = null;
            if (this.messages != null) {
                for (byte b = 0; b < this.messages.size(); b = (byte)(b + 1)) {
                    final Sprite sprite = (Sprite)this.messages.elementAt(b);
                    if (sprite.type == n && sprite.id == n8) {
                        p = (Sprite)this.messages.elementAt(b);
                        n9 = 0;
                        break;
                    }
                }
            }
            if (n9 != 0) {
                // Only types 46..71 use the NPC path here. Types 41..45 load from the item path,
                // unlike addSprite, which starts the NPC range at 41.
                if (n > 45 && n < 72) {
                    ImageCache.loadSpriteData(Config.npcPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.npcPathPrefix + "/" + n);
                    }
                }
                else if (n >= 72 && n < 110) {
                    ImageCache.loadSpriteData(Config.monsterPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.monsterPathPrefix + "/" + n);
                    }
                }
                else {
                    ImageCache.loadSpriteData(Config.itemPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.itemPathPrefix + "/" + n);
                    }
                }
                p = new Sprite(n, n);
            }
            p.speed = 1;
            p.id = n8;
            // A column of -1 puts the sprite where something already stands. Type 126 copies the
            // hero. Any other type first copies a matching monster, then falls back to a free tile
            // near the map sprite of type 126 or 0 with id 0. If there is no such sprite, the
            // search starts from tile (0,0).
            if (col == -1) {
                if (n == 126) {
                    p.tileX = this.pixelToCol(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
                    p.tileY = this.pixelToRow(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
                    // Shifting right and then left by one rounds the direction down to an even
                    // value, so 5 becomes 4.
                    p.setFrame(this.gameData.heroSprite.animation >> 1 << 1);
                    p.setPosition(this.gameData.heroSprite.x, this.gameData.heroSprite.y);
                    p.flipped = this.gameData.heroSprite.flipped;
                }
                else {
                    int tileX = 0;
                    int tileY = 0;
                    int n10 = 0;
                    if (this.monsters != null) {
                        for (byte b2 = 0; b2 < this.monsters.length; ++b2) {
                            final Sprite sprite2;
                            if ((sprite2 = this.monsters[b2]).type == n && sprite2.id == n8) {
                                p.tileX = this.pixelToCol(sprite2.x, sprite2.y);
                                p.tileY = this.pixelToRow(sprite2.x, sprite2.y);
                                n10 = 1;
                                p.setFrame(sprite2.animation >> 1 << 1);
                                p.flipped = sprite2.flipped;
                                break;
                            }
                        }
                    }
                    if (n10 == 0) {
                        for (byte b3 = 0; b3 < this.messages.size(); ++b3) {
                            final Sprite sprite3;
                            if (((sprite3 = (Sprite)this.messages.elementAt(b3)).type == 126 || sprite3.type == 0) && sprite3.id == 0) {
                                tileX = sprite3.tileX;
                                tileY = sprite3.tileY;
                                break;
                            }
                        }
                        final int[] freeTile = this.findFreeNeighbour(tileX, tileY);
                        p.tileX = freeTile[0];
                        p.tileY = freeTile[1];
                        p.setFrame(this.gameData.heroSprite.animation >> 1 << 1);
                        p.flipped = this.gameData.heroSprite.flipped;
                    }
                    new StringBuffer().append(p.tileX).append(" ").append(p.tileY).toString();
                    p.setPosition(this.tileToPixelX(p.tileX, p.tileY), this.tileToPixelY(p.tileX, p.tileY));
                }
            }
            else if (col == -2) {
                for (byte b4 = 0; b4 < this.gameData.heroSprites.length; ++b4) {
                    if (this.gameData.heroSprites[b4] != null && this.gameData.heroSprites[b4].type == n) {
                        p.tileX = this.pixelToCol(this.gameData.heroSprites[b4].x, this.gameData.heroSprites[b4].y);
                        p.tileY = this.pixelToRow(this.gameData.heroSprites[b4].x, this.gameData.heroSprites[b4].y);
                        p.setFrame(this.gameData.heroSprites[b4].animation >> 1 << 1);
                        p.flipped = this.gameData.heroSprites[b4].flipped;
                        p.setPosition(this.gameData.heroSprites[b4].x, this.gameData.heroSprites[b4].y);
                        break;
                    }
                }
            }
            else {
                p.tileX = col;
                p.tileY = row;
                p.setFrame(n4);
                p.setPosition(this.tileToPixelX(col, row), this.tileToPixelY(col, row));
            }
            p.waitFrames = n5;
            // The n6 flip flag applies only to explicit tiles. In the -1 and -2 cases the flip
            // copied from the source sprite is kept.
            if (col > -1) {
                if (n6 == 1) {
                    p.flipped = true;
                }
                else {
                    p.flipped = false;
                }
            }
            if (n9 != 0) {
                this.messages.addElement(p);
            }
            this.loading = true;
        }
    }


    private boolean scrollingMap;

    // Searches growing rings around the given cell for a passable cell that no sprite stands on.
    private int[] findFreeNeighbour(int centerX, int centerY) {
        int[] position = new int[2];
        // The rings grow until they reach every edge of the map. Cells beyond the right and the
        // other edges are skipped one by one by the bounds checks. If no cell qualifies, the array
        // comes back as {0, 0}.
        for (int radius = 1; radius < blockWidth || radius < blockHeight; radius++) {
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
                            if (centerX - radius + offset == sprite.tileX
                                    && (centerY - radius) == sprite.tileY) {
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
                            if (centerX + radius == sprite.tileX
                                    && (centerY - radius + offset) == sprite.tileY) {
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
                            if (centerX + radius - offset == sprite.tileX
                                    && (centerY + radius) == sprite.tileY) {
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
                            if (centerX - radius == sprite.tileX
                                    && (centerY + radius - offset) == sprite.tileY) {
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
     * This records the code in bobCount and turns on autoMode. autoMode then keeps updateFlags from
     * requesting a redraw.
     */
    private void queueAction(int code) {
        bobCount = code;
        autoMode = true;
    }

    /**
     * The state is saved before any branch. For index 1..3 at level 1, only hasTimer is set. Other
     * levels remember the current mode and open the command menu for 6 timer ticks. Indexes
     * outside 1..3 set hasTimer directly.
     */
    private void applyAbility(byte index) {
        loadFlags();
        if (index > 0 && index < 4) {
            if (abilityLevels[index - 1] == 1) {
                hasTimer = true;
                return;
            }
            pendingState = mode;
            animationTimer = 6;
            command.begin(mode, new short[] {0, 2, 3});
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
            startLoading(GameConfig.mapAttacks[currentMap - 1]);
            loadMap(currentMap, true);
            stopLoading();
        }
        countAc = ((EventScript) dialogs.elementAt(dialogIndex)).id + 1;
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

    private boolean isCycleLevel(int level) {
        if (cycleLevel == level) {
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
            int col = pixelToCol(gameData.heroSprite.x,
                    gameData.heroSprite.y);
            int row = pixelToRow(gameData.heroSprite.x,
                    gameData.heroSprite.y);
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

    // Images are stored without the PNG signature and IEND chunk; both are put back here.
    static final Image readPng(DataInputStream in) throws Exception {
        int length;
        byte buffer[];
        buffer = new byte[length = in.readInt()];
        System.arraycopy(PNG_SIGNATURE, 0, buffer, 0, 8);
        in.readFully(buffer, 8, length - 20);
        System.arraycopy(PNG_END_CHUNK, 0, buffer, length - 12, 12);
        return Image.createImage(buffer, 0, buffer.length);
    }

    static final boolean isScrollingMap(GameCanvas canvas) {
        return canvas.scrollingMap;
    }
    boolean bobUp;

    // Builds the battle once startBattle has loaded the battle map: the party from heroIds (slot 0
    // is the hero, from gameData.player), the enemies from enemyIds (EventTable.enemyStats), the hit
    // mark and death effects, the HUD images. Starts at subState 0, or at a guide asked for by an
    // event: action 41 (actionPending) the battle guide 14, action 42 (actionId 13 or 15) that one.
    private void loadStage() {
        playerUnits = new Unit[3];
        playerSprites = new Sprite[3];
        enemyUnits = new Unit[3];
        enemySprites = new Sprite[3];
        effectSprites = new Sprite[3];
        backgroundImages = new Image[3];
        int fx = GameConfig.BATTLE_IMAGE_ID;
        ImageCache.images[fx] = loadImage(GameConfig.RESOURCE_DIR + "/" + fx);
        ImageCache.loadSpriteData(GameConfig.RESOURCE_DIR + "/" + fx + ".dat", fx);
        cursorSprite = new Sprite(fx, fx);
        backgroundImage2 = loadImage(GameConfig.gamePath + "/bhp");
        hpBarFill = loadImage(GameConfig.gamePath + "/ben");
        buttonImage = loadImage(GameConfig.gamePath + "/bicon");
        numberImage = loadImage(GameConfig.gamePath + "/bnum");
        missImage = loadImage(GameConfig.gamePath + "/bmiss");
        for (int i = 0; i < 3; i++) {
            int id = heroIds[i];
            if (i == 0) {
                playerUnits[0] = new Unit(gameData.player);
                applyItemBonuses(0);
                // The hero's skill list, shown by prepareTeamSelection.
                itemCounts = playerUnits[0].getSkillIds();
                battleActive = itemCounts.length > 0;
                backgroundImages[0] = loadImage(GameConfig.itemImageDir + "/126");
            } else if (id > 0) {
                playerUnits[i] = new Unit(id);
                backgroundImages[i] = loadImage(GameConfig.itemImageDir + "/" + GameConfig.imageNames[id - 41]);
            }
            if (playerUnits[i] != null) {
                playerSprites[i] = loadBattleSprite(id, GameConfig.HERO_SLOTS[i], GameConfig.ACTION_WAIT);
            }
            id = enemyIds[i];
            if (id > 0) {
                enemyUnits[i] = new Unit(id);
                enemySprites[i] = loadBattleSprite(id, GameConfig.ENEMY_SLOTS[i], GameConfig.ACTION_ENEMY_WAIT);
                // Death effect, shown by handleEnemyDefeats.
                effectSprites[i] = new Sprite(fx, fx);
                effectSprites[i].setPosition(GameConfig.ENEMY_SLOTS[i][0], GameConfig.ENEMY_SLOTS[i][1]);
                effectSprites[i].setAnimation(1);
                effectSprites[i].visible = false;
            }
        }
        battleExp = 0;
        battleGold = 0;
        battleStep = 0;
        battleState = -2;
        popupPhase = 0;
        animTick = 0;
        hitFlashTimer = 0;
        creditOffset = 0;
        hasSave = false;
        focusSprite = null;
        menuIndex2 = 0;
        commandStep = 0;
        dialogShown = false;
        activeSlot = 0;
        subState = 0;
        if (actionPending) {
            actionPending = false;
            subState = 14;
        } else if (actionId == 13 || actionId == 15) {
            subState = (byte) actionId;
            actionId = 0;
        }
        // The companion guide acts with the companion in slot 1.
        if (subState == 15) {
            activeSlot = 1;
            if (playerUnits[1] == null) {
                subState = 0;
            }
        }
    }

    // Battle sprite of unit id (image and data from charDir into slot id) at pos, playing animation.
    private Sprite loadBattleSprite(int id, int[] pos, int animation) {
        if (ImageCache.images[id] == null) {
            ImageCache.images[id] = loadImage(GameConfig.charDir + "/" + id);
        }
        ImageCache.loadSpriteData(GameConfig.charDir + "/" + id + ".dat", id);
        Sprite s = new Sprite(id, id);
        s.setPosition(pos[0], pos[1]);
        s.setAnimation(animation);
        return s;
    }

    private void advanceHeroTimers() {
        advanceTimers(playerUnits);
    }

    private void advanceUnitTimers() {
        advanceTimers(enemyUnits);
    }

    // Status timers and turn gauges run only in subState 0, so the battle waits while a unit acts
    // or the player chooses. A gauge fills by 3 + agility / 10 a frame, agility with the bonus
    // of equipped items (effect 16), as damage takes attack and defence with theirs.
    private void advanceTimers(Unit[] units) {
        if (subState == 0) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    applyStatusEffects(units[i]);
                    units[i].energy = Math.min(units[i].energy + 3 + (units[i].magic + units[i].magicBonus) / 10, GameConfig.maxEnergy);
                }
            }
        }
    }

    // Battle subState 0: the first party member, else enemy, with a full gauge takes its turn. A
    // party member gets the command menu (its gauge empties when the action is confirmed); an enemy
    // picks a skill or a plain attack and moves at once.
    private void pickReadyUnit() {
        for (int i = 0; i < 3; i++) {
            if (playerUnits[i] != null && playerUnits[i].energy >= GameConfig.maxEnergy) {
                activeSlot = i;
                if (i == 0 && actionPending) {
                    // Battle guide step 4 waits for the hero's turn.
                    actionPending = false;
                    commandStep++;
                    subState = 14;
                    return;
                }
                menuIndex2 = i == 0 ? 0 : 1;
                subState = 18;
                return;
            }
        }
        for (int i = 0; i < 3; i++) {
            Unit unit = enemyUnits[i];
            if (unit != null && unit.energy >= GameConfig.maxEnergy) {
                activeSlot = 3 + i;
                checkSkillHit(unit, activeSlot);
                // A plain attack runs up to the hero, a skill is cast in place.
                if (animTick == 0) {
                    anchorPos[0] = playerSprites[0].x + 25;
                    anchorPos[1] = playerSprites[0].y - 10;
                } else {
                    anchorPos[0] = enemySprites[i].x;
                    anchorPos[1] = enemySprites[i].y;
                }
                actionMode = GameConfig.enemyActionMode;
                unit.energy = 0;
                subState = 1;
                return;
            }
        }
    }

    // Attack command of the leader (menu entry 0, battle guide step 10): a plain attack on the
    // enemy chosen in subState 5, which also moves the leader up to it.
    private void beginTurn() {
        activeSlot = GameConfig.leaderSlot;
        animTick = 0;
        actionMode = GameConfig.leaderActionMode;
        menuIndex2 = findMinHpUnit(enemyUnits);
        subState = 5;
    }

    // Skill for the unit in slot (0-2 party, 3-5 enemies); level is its use condition (see
    // canUseSkill). Sets animTick and battleState (0 hero, 1-2 companion, 3-5 enemy, 6 whole
    // party, 7 all enemies) and returns true, or refuses with false. Only the hero can fall, so
    // party skills for the own side go to the hero and enemies aim at the hero.
    private boolean selectAction(int skill, int slot, int level) {
        boolean party = slot < 3;
        boolean own = true;
        int target;
        switch (skill) {
        case 1:
        case 2:
        case 3:
        case 7:
            // Buff on a unit of the own side that does not have it yet.
            target = party ? (playerUnits[0].statusTimers[skill - 1] == 0 ? 0 : -1) : findIdleUnit(enemyUnits, skill);
            break;
        case 8:
        case 10:
        case 23:
            // Heal or cleanse the weakest.
            target = party ? 0 : findMinHpUnit(enemyUnits);
            break;
        case 17:
        case 18:
        case 20:
        case 22:
            own = false;
            target = 3;
            break;
        case 4:
        case 5:
        case 6:
            // Debuff on a foe that does not have it yet.
            own = false;
            target = party ? findIdleUnit(enemyUnits, skill) : (playerUnits[0].statusTimers[skill - 1] == 0 ? 0 : -1);
            break;
        case 11:
        case 24:
        case 25:
            // Damage by share of hp: the fullest foe.
            own = false;
            target = party ? findMaxHpUnit(enemyUnits) : 0;
            break;
        default:
            own = false;
            target = party ? findMinHpUnit(enemyUnits) : 0;
        }
        boolean onParty = own == party;
        if (target < 0 || target < 3 && !canUseSkill(level, onParty ? playerUnits[target] : enemyUnits[target])) {
            return false;
        }
        animTick = skill;
        if (target == 3) {
            battleState = onParty ? 6 : 7;
        } else {
            battleState = onParty ? target : 3 + target;
        }
        return true;
    }

    // Equipment bonuses of the party unit in slot: the equipped bag items' attack (effect 1),
    // defence (15) and agility (16), summed as drawStatusScreen shows them.
    private void applyItemBonuses(int slot) {
        Unit unit = playerUnits[slot];
        unit.attackBonus = 0;
        unit.defenseBonus = 0;
        unit.magicBonus = 0;
        for (int i = 0; i < gameData.items.length; i++) {
            InventoryItem item = gameData.items[i];
            if (item != null && item.getEquipped() == 1 && item.getEffectValues() != null) {
                for (int j = 0; j < item.getEffectTypes().length; j++) {
                    int value = item.getEffectValues()[j];
                    switch (item.getEffectTypes()[j]) {
                    case 1:
                        unit.attackBonus += value;
                        // Item 6 takes a fixed bonus from the first weapon flag of 98..94 that is set.
                        for (int k = 0; item.getId() == 6 && k < 5; k++) {
                            if (flags[98 - k] == 1) {
                                unit.attackBonus = new int[] {36, 32, 28, 20, 16}[k];
                                break;
                            }
                        }
                        break;
                    case 15:
                        unit.defenseBonus += value;
                        break;
                    case 16:
                        unit.magicBonus += value;
                    }
                }
            }
        }
    }

    /**
     * Event actions 15 and 16: reloads the current map at once, so its objects, tileset and
     * monsters follow the flags the event has just changed. Camera and hero stay where they are.
     */
    private void loadMapNow() {
        startLoading("读取中");
        loadMap(currentMap, true);
        stopLoading();
    }

}
