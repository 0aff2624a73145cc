package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Runs the game loop on its own thread. Each frame handles the pending key in actionIndex2 for the
 * current mode, then draws. Nearly every path resets actionIndex2 to 0, so a single press acts in
 * only one frame.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  static DataInputStream dataInput = null;

  // 按键代码
  public static int KEY_ACTION = 6;
  /**
   * These small codes (1 to 7) never collide with the MIDP keypad codes that also arrive in
   * actionIndex2 (35 for #, 42 for *, 48 to 57 for the digits). That lets one int carry either
   * kind of key. MODE_MENU is treated as a select key everywhere it is tested.
   */
  public static int KEY_BACK = 7;
  public static int MODE_MENU = 5;
  public static int KEY_UP = 1;
  public static int KEY_DOWN = 2;
  public static int KEY_LEFT = 3;
  public static int KEY_RIGHT = 4;

  private int frameCounter; // 帧计数器
  private Thread gameThread;
  private long frameStartTime; // 当前帧开始时间
  private long frameElapsed; // 当前帧已过时间

  // 随机数生成器
  private Random random = new Random();

  // 屏幕尺寸
  public static int screenWidth = 240, screenHeight = 320;
  public static byte spacing = 18;
  // 每帧最短时间（毫秒）
  private static byte frameDelay = 100;

  public byte mode;
  private byte pendingState; // 待处理状态
  private byte subState;
  public boolean paused = false;
  public static Graphics graphics;
  private byte savedMode; // 保存的模式
  private int loadStep = 0;
  private int actionIndex2;
  Dialog dialog;
  /**
   * Built when the canvas is created, so GameMIDlet.instance must already exist. If the property
   * is absent, StringBuffer.append writes "null".
   */
  String guideUrl = new StringBuffer().append("http://mbox.sina.com.cn/sms/guide.php?id=APP_ID&from=")
      .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
  String moreUrl = new StringBuffer().append("http://mbox.sina.com.cn/sms/more.php?id=APP_ID&from=")
      .append(GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST")).toString();
  private int countdown;
  private Sprite[] playerSprites; // 玩家精灵
  private Sprite[] enemySprites; // 怪物精灵
  private Unit[] playerUnits; // 玩家单位
  private Unit[] enemyUnits; // 怪物单位
  private Sprite background;
  private String message2;
  private boolean dialogShown;
  private int battleExp;
  private int battleGold;
  private int menuIndex2 = 0;
  private int actionMode = 0;
  /**
   * Both start at -2, outside any slot or battle state used below.
   */
  private int activeSlot = -2;
  private int battleState = -2;
  private int[] anchorPos = new int[2];
  private int[] damageValues;
  private int equipIndex;
  boolean menuOpen;
  boolean flagB;
  private int animFrame; // 动画帧
  public int currentIndex;
  public int stepX2 = 8;
  public int stepY2 = 4;
  private int cameraX2;
  private int cameraY2;
  int[] eventCodes;
  int[] eventParams;
  GameData gameData;
  Image icon;
  Vector dialogs;
  int cursorX;
  int cursorY;
  int actionCode;
  boolean dirty;
  byte[] flags;
  int bgColor;
  int delayCounter;
  boolean loading;
  int fadeTimer;
  int messageIndex;
  int extraCount;
  int actionTarget;
  Vector pendingEvents;
  int mapRow;
  int dialogIndex;
  int bagSlots;
  int timerValue;
  boolean needsRedraw;
  boolean actionReady;
  boolean canBuy;
  boolean eventLocked;
  boolean skillReady;
  int shopIndex;
  boolean menuVisible;
  boolean actionPending;
  int commandStep;
  int cursorX3;
  boolean battleOver2;
  int bagCount;
  int eventStep;
  int phase;
  boolean hasTimer;
  int actionCount;
  int actionRow;
  int actionCol;
  int actionIndex;
  int[] itemIds;
  String actionLabel;
  int creditIndex;
  boolean actionFlag;
  int bagCapacity;
  int cursorX2;
  int cursorY2;
  int rewardItemId;
  int creditTimer;
  private boolean hasItemA;
  private boolean hasItemB;
  private boolean expBonus;
  private boolean flagEight;
  private int battleResult; // 战斗结果
  private String battleResultText; // 战斗结果文本
  private boolean escapeBlocked; // 是否阻止逃跑
  private boolean descShown;
  private boolean bagExpanded;
  private int itemQuantity; // 物品数量
  private byte confirmChoice;
  private int animationTimer;
  CommandHandler command;
  private byte subMode;
  boolean musicEnabled;
  int audioSelection;
  int volumeLevel; // 音量 (0-5)
  int currentMap;
  int dataLength;
  int[] counters;
  int expGained;
  int goldGained;
  int coinCount;
  Image panelImage;
  Sprite[] monsters;
  Sprite[] effectSprites;
  int[] valueTable;
  int[] limitTable;
  int[] offsetTable;
  int tableSize;
  int[] slotValues;
  int scrollValue;
  int offsetX;
  int offsetY;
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
                    playerUnits[activeSlot].waitTime = 0;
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
                    playerUnits[GameConfig.leaderSlot].waitTime = 0;
                    subState = 1;
                  }
                } else if (actionIndex2 == KEY_BACK) { // 取消
                  if (activeSlot == 0) menuIndex2 = 0;
                  else menuIndex2 = 1;
                  subState = 18;
                }
                break;
              case 6:
                handleShopInput();
                break;
              case 7: // 道具
                if (actionIndex2 == 50 || actionIndex2 == KEY_UP) { // 上
                  if (equipIndex > 0) equipIndex--;
                  descShown = false;
                } else if (actionIndex2 == 56 || actionIndex2 == KEY_DOWN) { // 下
                  if (equipIndex < itemIds.length - 1) equipIndex++;
                  descShown = false;
                } else if (actionIndex2 == 53
                    || actionIndex2 == MODE_MENU
                    || actionIndex2 == KEY_ACTION) { // 选择
                  applySelectedItem();
                } else if (actionIndex2 == KEY_BACK || actionIndex2 == 35) { // 取消
                  subState = 0;
                }
                break;
              case 8:
                handleBattleInput();
                break;
              case 10:
                handleStoreInput();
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
                    descShown = false;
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
                        descShown = false;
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
                        playerUnits[activeSlot].waitTime = 0;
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
                    playerUnits[activeSlot].waitTime = 0;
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
                setSpriteDirection(currentIndex, gameData.hero, 0);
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
                    setSpriteDirection(currentIndex, gameData.hero, 1);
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
                    setSpriteDirection(currentIndex, gameData.hero, 1);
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
                    setSpriteDirection(currentIndex, gameData.hero, 1);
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
                    setSpriteDirection(currentIndex, gameData.hero, 1);
                  } else if (actionIndex2 == 35) {
                    cursorX2 = 3;
                    subState = 0;
                    compactInventory();
                    mode = 7;
                    if (cursorX2 < 3) loadSelectedImage();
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
            updateMenuState();
            actionIndex2 = 0;
            break;
          case 7:
            handleMenuInput();
            actionIndex2 = 0;
            break;
          case 8:
            String label2;
            // Map ids 88 to 97 are endless-maze floors, labelled with the floor number in
            // dataLength. Other ids are 1-based indexes into mapNames.
            if (cursorX3 >= 88 && cursorX3 <= 97) {
              label2 = new StringBuffer().append("无限迷宫 ").append(dataLength).append("层").toString();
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
              advanceTextPage();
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
                // creditIndex 0 starts the cursor on entry 3. Any other value starts it on
                // creditIndex - 1.
                if (creditIndex == 0) {
                  bagCapacity = 3;
                } else {
                  bagCapacity = creditIndex - 1;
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
            updateTabButtons();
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
                          Math.min(99, gameData.itemCounts[rewardItemId - 1] + creditTimer);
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
              gameData.placeAt(gameData.hero.x, gameData.hero.y, true, this);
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
      new StringBuffer().append("GameCanvas - run() error: ").append(e).toString();
    }
    // Reached both on a normal exit and after an exception ends the loop.
    stopGame();
  }
}
