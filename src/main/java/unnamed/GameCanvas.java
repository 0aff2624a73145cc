package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas, game thread and media listener in one class. paint() draws by mode, and for some modes
 * by subState as well.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static DataInputStream dataStream = null;
    public static int KEY_ACTION = 6;
    public static int KEY_BACK = 7;
    public static int MODE_MENU = 5;
    public static int KEY_UP = 1;
    public static int KEY_DOWN = 2;
    public static int KEY_LEFT = 3;
    public static int KEY_RIGHT = 4;
    private int frameCounter;
    private Thread gameThread;
    private long frameStartTime;
    private long frameElapsed;
    private Random random = new Random();
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static byte cellSize = 18;
    public static byte lineHeight = 18;
    private static byte fontSize = 100;
    public byte mode;
    private byte pendingState;
    private byte subState;
    public boolean paused = false;
    public static Graphics graphics;
    private byte savedMode;
    private int loadStep = 0;
    private int actionIndex2;
    Dialog dialog;
    private Image[] tileImages = new Image[4];
    private Image backgroundImage;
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
    private LoadingThread loadThread;
    private Sprite[] playerSprites;
    private Sprite[] enemySprites;
    private Unit[] playerUnits;
    private Unit[] enemyUnits;
    private Sprite[] effectSprites;
    private Sprite cursorSprite;
    private Sprite background;
    private String message2;
    private boolean hasSave;
    private boolean dialogShown;
    private int battleExp;
    private int battleGold;
    private int battleStep;
    private int battleFlag;
    private int cooldown;
    private Image backgroundImage2;
    private Image hpBarFill;
    private Image buttonImage;
    private Image numberImage;
    private int menuIndex2 = 0;
    private int actionMode = 0;
    private int activeSlot = -2;
    private int battleState = -2;
    private int animTick = 0;
    private int[] anchorPos = new int[2];
    private int popupPhase = 0;
    private int[] itemCounts;
    private int[] itemPrices;
    private boolean battleActive;
    private int[] damageValues;
    private Sprite focusSprite;
    private int attackTimer;
    private int equipIndex;
    private int effectTimer;
    private int animFrame;
    private int animFrameCount = 2;
    private int stepX = 2;
    private int stepY = 1;
    private int cameraX2;
    private int cameraY2;
    private Image[] buttonImages;
    private int cachedCount;
    private byte[] abilityLevels;
    private boolean hasItemA;
    private int encounterTicks;
    private boolean hasItemB;
    private boolean expBonus;
    private boolean flagEight;
    private int battleResult;
    private String battleResultText;
    private boolean escapeBlocked;
    private Image arrowImage;
    private Image missImage;
    private boolean exitConfirm;
    private Sprite[] bossSprites;
    private boolean bagExpanded;
    private int itemQuantity;
    private byte confirmChoice;
    private Sprite titleSprite;
    private int animationTimer;
    private byte subMode;
    CommandMenu command;
    boolean paused2;
    boolean flagB;
    public int currentIndex;
    public int stepX2 = 8;
    public int stepY2 = 4;
    int[] heroIds;
    int[] dropItemIds;
    World gameData;
    int menuIndex;
    Image icon;
    Image[] backgroundImages;
    Vector itemList;
    int cursorX;
    int cursorY;
    int actionCode;
    boolean dirty;
    byte[] flags;
    int fieldHeight;
    int coins;
    Vector messages;
    int messageIndex;
    String message;
    boolean menuOpen;
    int chosenOption;
    int lastTick;
    int selectedRow;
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
    boolean battleOver;
    int choiceIndex;
    int delayCounter;
    boolean canBuy;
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
    int actionTarget;
    String actionName;
    boolean actionFlag;
    int bagCapacity;
    int bagUsed;
    int cursorX2;
    int cursorY2;
    byte[][] helpPages;
    int creditIndex;
    int creditTimer;
    String[] creditLines;
    int creditOffset;
    boolean branchTaken;
    int currentTrack;
    int dialogCount;
    int dialogTimer;
    boolean[] flagList;
    static Player[] players;
    VolumeControl[] volumeControls;
    boolean musicEnabled;
    int audioSelection;
    int volumeLevel;
    byte[] musicData;
    byte[] blockData;
    int currentMap;
    int dataLength;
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
        dropItemIds = new int[] {
            30, 26, 26
        };
        menuIndex = 3;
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
                drawField(g);
                drawFieldActors(g);
                drawFieldEffects(g);
                // These substates cover the field with their own screens, so the toolbar is left
                // off.
                if (subState != 7 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 15 && subState != 14 && subState != 13 && subState != 25) {
                    drawToolbar(g);
                }
            }
            // The status bar is hidden for a wider set of substates than the toolbar, including 4
            // and 5, which show party status.
            if (subState != 7 && subState != 16 && subState != 17 && subState != 18 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 24 && subState != 4 && subState != 5 && subState != 25) {
                drawStatusBar(g);
            }
            switch (subState) {
            case 2: // '\002'
                drawDialogBox(g);
                drawDialogText(g);
                drawSoftKeys(g);
                break;

            case 3: // '\003'
                drawFieldMenu(g);
                break;

            case 4: // '\004'
                drawPartyStatus(g);
                break;

            case 5: // '\005'
                drawPartyStatus(g);
                break;

            case 6: // '\006'
                drawBackdrop(g);
                drawShopScreen(g);
                break;

            case 7: // '\007'
                drawEventScene(g);
                break;

            case 8: // '\b'
                drawDialogBox(g);
                drawDialogChoices(g);
                break;

            case 11: // '\013'
                if (dirty) {
                    drawMessage(g, actionCode);
                }
                break;

            case 12: // '\f'
                if (dirty) {
                    drawMessage(g, actionCode);
                }
                break;

            case 13: // '\r'
                // The event scene is drawn only after step 2. Steps 0 to 2 show guide page 0
                // instead.
                if (commandStep > 2) {
                    drawEventScene(g);
                }
                if (dialogShown) {
                    if (background.animated) {
                        background.setFrame(background.frame);
                    }
                    background.draw(0, 0);
                }
                if (commandStep >= 0 && commandStep <= 2) {
                    // menuIndex2 is assigned right before each drawGuide call in cases 13, 14 and
                    // 15, with a value picked by commandStep.
                    menuIndex2 = 2;
                    drawGuide(g, 0);
                }
                if (dirty) {
                    drawMessage(g, actionCode);
                }
                break;

            case 14: // '\016'
                if (dialogShown) {
                    if (background.animated) {
                        background.setFrame(background.frame);
                    }
                    background.draw(0, 0);
                }
                if (dirty) {
                    drawMessage(g, actionCode);
                }
                // Steps above 7 draw party status and step 7 draws the guide. Steps 1 and 3 blink
                // a frame around the upper or lower bar.
                if (commandStep > 7) {
                    drawPartyStatus(g);
                }
                if (commandStep == 7) {
                    menuIndex2 = 0;
                    drawGuide(g, 0);
                }
                if (commandStep == 1) {
                    drawBarHighlight(g, GameConfig.upperBar);
                } else if (commandStep == 3) {
                    drawBarHighlight(g, GameConfig.lowerBar);
                }
                break;

            case 15: // '\017'
                if (dialogShown) {
                    if (background.animated) {
                        background.setFrame(background.frame);
                    }
                    background.draw(0, 0);
                }
                // Steps 0 to 4 use guide 0 with menuIndex2 1. Later steps switch to guide 1 with
                // menuIndex2 0.
                if (commandStep >= 0 && commandStep <= 4) {
                    menuIndex2 = 1;
                    drawGuide(g, 0);
                }
                if (commandStep > 4) {
                    menuIndex2 = 0;
                    drawGuide(g, 1);
                }
                if (dirty) {
                    drawMessage(g, actionCode);
                }
                break;

            case 18: // '\022'
                drawGuide(g, 0);
                drawSoftKeys(g);
                break;

            case 19: // '\023'
                drawGuide(g, 1);
                drawSoftKeys(g);
                break;

            case 20: // '\024'
                drawSoftKeys(g);
                break;

            case 21: // '\025'
                drawInfoPanel(g, 0, actionIndex);
                drawOptionList(g, true, 2);
                break;

            case 22: // '\026'
                drawInfoPanel(g, 0, actionIndex);
                drawOptionList(g, false, 2);
                drawConfirmBox(g);
                break;

            case 23: // '\027'
                drawInfoPanel(g, 0, actionIndex);
                drawInputBox(g, 0);
                break;

            case 25: // '\031'
                drawInfoPanel(g, 0, actionIndex);
                drawOptionList(g, true, 2);
                drawQuantity(g);
                break;
            }
            break;

        case 2: // '\002'
            drawBattleBackground(g);
            drawBattleUnits(g);
            drawBattleCommands(g);
            break;

        case 3: // '\003'
            dialog.paint(g);
            break;

        case 4: // '\004'
            if (actionReady) {
                drawMapLayer(g);
                drawMapSprites(g);
                drawStatusBar(g);
                drawMapCursor(g);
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
            drawIntro(g);
            break;

        case 9: // '\t'
            // While dirty3 is set, mode 9 draws nothing. The confirm screen takes priority over
            // the slot list.
            if (dirty3) {
                break;
            }
            if (confirmed) {
                drawSaveConfirm(g);
            } else if (dirty2) {
                drawMapLayer(g);
                drawSaveSlots(g);
                drawSaveDetails(g);
            }
            break;

        case 10: // '\n'
            drawMainMenu(g);
            break;

        case 11: // '\013'
            drawBattleBackground(g);
            drawBattleUnits(g);
            drawBattleResult(g);
            break;

        case 12: // '\f'
            command.paint(g);
            break;

        case 13: // '\r'
            drawMapLayer(g);
            drawMapSprites(g);
            drawMessage(g, actionCode);
            break;

        case 14: // '\016'
            drawUseItemPrompt(g);
            break;

        case 16: // '\020'
            drawMapLayer(g);
            drawMapSprites(g);
            drawInfoPanel(g, 0, actionIndex);
            switch (subState) {
            case 0: // '\0'
                drawOptionList(g, true, 1);
                break;

            case 1: // '\001'
                drawOptionList(g, false, 1);
                drawConfirmBox(g);
                break;

            case 2: // '\002'
                drawInputBox(g, 0);
                break;

            case 3: // '\003'
                drawOptionList(g, true, 1);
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
                drawMapSprites(g);
                drawStatusScreen(g, 0);
            }
            break;

        case 20: // '\024'
            switch (subState) {
            case 0: // '\0'
                drawMainMenu(g);
                break;

            case 1: // '\001'
                drawSubMenu(g);
                break;
            }
            break;

        case 21: // '\025'
            drawMapLayer(g);
            drawMapSprites(g);
            drawPartyList(g);
            switch (subState) {
            case 0: // '\0'
                drawPartyDetails(g);
                break;

            case 1: // '\001'
                drawPartyDetails(g);
                break;

            case 2: // '\002'
                drawInputBox(g, 0);
                break;
            }
            break;

        case 22: // '\026'
            drawMusicPrompt(g);
            break;

        case 23: // '\027'
            drawBackdrop(g);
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
            drawBackdrop(g);
            drawHelpText(g, false);
            break;

        case 29: // '\035'
            drawMapLayer(g);
            drawMapSprites(g);
            switch (subState) {
            case 0: // '\0'
                drawMessage(g, actionCode);
                break;

            case 1: // '\001'
                drawDismissScreen(g);
                break;

            case 2: // '\002'
                drawConfirmBox(g);
                break;
            }
            break;

        case 30: // '\036'
            drawBackdrop(g);
            drawHelpText(g, true);
            break;

        case 35: // '#'
            drawBattleBackground(g);
            drawStatusScreen(g, 1);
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
        drawPartyList(g);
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

}
