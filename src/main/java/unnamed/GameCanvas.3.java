package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int columnCount = 7;
    public static int rowCount = 5;

    //渲染计数
    private int frameCounter;

    // ==================== 屏幕尺寸 ====================
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public static byte cellSize = 18;
    public static byte lineHeight = 18;

    private byte subState;
    private Sprite[] effectSprites;

    //战斗获得的经验与金钱
    private int battleExp;
    private int battleGold;
    private int battleStep;

    //大于0时显示红色闪屏
    private int cooldown;

    private int menuIndex2 = 0;
    //战斗相关(命令菜单)
    private int activeSlot = -2;
    private boolean battleActive;
    private int[] damageValues;
    private int equipIndex;
    boolean paused;
    public int stepY2 = 4;
    int[] x;
    int[] y;
    World gameData;
    int itemId;

    //装备、状态界面
    Image icon;
    byte[] flags;
    Sprite[][] uiSprites;
    int[] itemIds;
    int bagUsed;
    int cursorX2;

    //双倍经验
    private boolean expBonus;
    //双倍钱
    private boolean flagEight;
    private boolean escapeBlocked;
    private Image arrowImage;
    //体力已满，药品不能使用
    private boolean equipIsFull;
    private Sprite[] bossSprites;
    private boolean bagExpanded;
    Sprite[] enemyList;
    Sprite[] monsters;

    //地图镜头的偏移值
    int cameraX;
    int cameraY;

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
                if(equipIsFull){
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
                if(equipIsFull){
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
        if (this.cursorX2 == 0) {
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
            g.drawString("下一级: " + this.gameData.hero.getNextLevelExp(), GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 5, 20);
            g.drawString("经验: " + this.gameData.hero.getExp(), GameConfig.statsX, GameConfig.statsY + (this.lineHeight + 2) * 6, 20);
        } else if (this.cursorX2 == 3) {
            g.setColor(16777215);
            // Shows the 1-based cursor position over the capacity. The capacity is the full bag
            // array when bagExpanded is set, otherwise GameConfig.bagSize.
            g.drawString((this.bagUsed + 1) + "/" + (this.bagExpanded ? this.gameData.bag.length : GameConfig.bagSize), GameConfig.listX, GameConfig.listY, 20);
            drawInventoryList(g);
            if (this.gameData.bag[this.bagUsed] != null) {
                if (this.subState == 1) {
                    uiSprites[GameConfig.infoFrameIndex][0].draw(-(screenWidth >> 1), 73);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    g.drawString("现在还不能使用", GameConfig.infoX + cellSize, 15, 20);
                } else if (this.gameData.bag[this.bagUsed] != null) {
                    drawItemInfo(g, this.gameData.bag[this.bagUsed].getId(), 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                // 种类2~4为装备，0为可使用道具
                if (this.gameData.bag[this.bagUsed].kind > 1 && this.gameData.bag[this.bagUsed].kind < 5) {
                    g.drawString("装备", 8, screenHeight - 5, 36);
                } else if (this.gameData.bag[this.bagUsed].kind == 0) {
                    g.drawString("使用", 8, screenHeight - 5, 36);
                }
            }
        } else if (this.cursorX2 == 4) {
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
        } else if (this.gameData.partners[this.cursorX2] > 0) {
            if (this.icon != null) {
                drawTransformed(g, this.icon, GameConfig.portraitX, GameConfig.portraitY, 20, 20);
            }
            g.drawString(Database.characters[this.gameData.partners[this.cursorX2] - 1].getName(), GameConfig.titleX, GameConfig.titleY, 20);
            // Partner ids index characters at id - 1 but partnerDescriptions at id - 41, so
            // partner ids must be 41 or higher.
            g.drawString(GameConfig.partnerDescriptions[this.gameData.partners[this.cursorX2] - 41], GameConfig.titleX, GameConfig.titleY + 22, 20);
            for (int i = 0; i < Database.characters[this.gameData.partners[this.cursorX2] - 1].getSkills().length; i++) {
                g.drawString(GameConfig.skillNames[Database.characters[this.gameData.partners[this.cursorX2] - 1].getSkills()[i]], GameConfig.listX, GameConfig.listY + (this.lineHeight + 2) * (i * 2), 20);
                g.drawString(GameConfig.skillDescriptions[Database.characters[this.gameData.partners[this.cursorX2] - 1].getSkills()[i]], GameConfig.listX, GameConfig.listY + (this.lineHeight + 2) * (i * 2 + 1), 20);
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
        if (this.bagUsed < GameConfig.listLastRow + 1) {
            g.setColor(10526880);
            g.fillRect(GameConfig.listX - 2, GameConfig.listY + (this.lineHeight + 2) * (this.bagUsed + 1) + itemStartY, screenWidth - (GameConfig.listX - 2) * 2, this.lineHeight + 2);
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
                // The window starts at bagUsed - listLastRow, which keeps the cursor on the last
                // row. For example, listLastRow 4 and bagUsed 7 show bag[3..7]. The loop stops at
                // the end of the bag array.
                if (this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i >= this.gameData.bag.length) break;

                if (this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i] != null) {
                    if (this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i].getEquipState() == 1) {
                        g.drawString(this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i].getName() + "(装)" + "     " + this.gameData.itemCounts[this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
                    } else {
                        g.drawString(this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i].getName() + "     " + this.gameData.itemCounts[this.gameData.bag[this.bagUsed - (GameConfig.listLastRow + 1) + 1 + i].getId() - 1] + "个", screenWidth >> 1, GameConfig.listY + (this.lineHeight + 2) * (i + 1) + itemStartY, 17);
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
        if (this.cooldown > 0) {
            // While cooldown is positive, the screen fills red on every third frame and effect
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
        Vector<Sprite> spriteList = new Vector();

        if (this.enemyList != null) {
            // The same byte-counter limit of 127 applies to each sprite array.
            for (byte i = 0; i < this.enemyList.length; i = (byte) (i + 1)) {
                // Culling uses per-type half extents from columns 6 and 7 of enemyBounds, and
                // enemy typeIds start at 72. Entries must not be null.
                if ((this.enemyList[i].x - this.cameraX + GameConfig.enemyBounds[this.enemyList[i].typeId - 72][6] > 0) && (this.enemyList[i].x - this.cameraX - GameConfig.enemyBounds[this.enemyList[i].typeId - 72][6] < screenWidth) && (this.enemyList[i].y - this.cameraY + GameConfig.enemyBounds[this.enemyList[i].typeId - 72][7] > 0) && (this.enemyList[i].y - this.cameraY - GameConfig.enemyBounds[this.enemyList[i].typeId - 72][7] < screenHeight)) {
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


}
