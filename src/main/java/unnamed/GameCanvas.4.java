package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Many paint helpers here leave a narrowed clip behind, so each drawing step resets the clip to
 * the full screen before it draws.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int KEY_BACK = 7;
    private int frameCounter;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private Image[] tileImages = new Image[4];
    private Image backgroundImage;
    private Sprite[] playerSprites; //存玩家sprite
    private Sprite[] enemySprites;
    private Unit[] playerUnits; //存玩家自己单位
    private Unit[] enemyUnits;
    private Sprite cursorSprite;
    private boolean hasSave;
    private Image backgroundImage2;
    private Image hpBarFill;
    private Image buttonImage;
    private Image numberImage;
    private int menuIndex2 = 0;
    private int popupPhase = 0;
    private Sprite focusSprite;
    private int effectTimer;
    Image[] backgroundImages;
    Vector itemList;
    int cursorX, cursorY;
    int actionCode;
    boolean dirty;
    byte[] flags;
    int fieldHeight, coins;
    Vector messages;
    boolean autoMode;
    private Image[] buttonImages;
    private Image missImage;
    private Sprite titleSprite;
    int[] counters;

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
            if (playerSprites[i] != null && playerUnits[i].popupValue != 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (playerUnits[i].popupValue > 0) {
                    // The single cursorSprite is moved over each unit with a positive value, so it
                    // is painted once per such unit in the same frame.
                    if (hasSave && !cursorSprite.finished) {
                        cursorSprite.setPosition(GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 35);
                        cursorSprite.paint(0, 0);
                    }
                    drawNumber(g, playerUnits[i].popupValue, 0, GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 10);
                } else if (playerUnits[i].popupValue < 0) {
                    // The value -30000 shows the miss image instead of digits. Other negative
                    // values use digit style 1.
                    if (playerUnits[i].popupValue == -30000) {
                        drawTransformed(g, missImage, playerSprites[i].x, playerSprites[i].y - 10, 17, 20);
                    } else {
                        drawNumber(g, playerUnits[i].popupValue, 1, GameConfig.playerPositions[i][0], GameConfig.playerPositions[i][1] - 10);
                    }
                }
            }
        }
        for (byte i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i] != null && enemyUnits[i] != null && enemyUnits[i].popupValue != 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (enemyUnits[i].popupValue > 0) {
                    if (hasSave && !cursorSprite.finished) {
                        cursorSprite.setPosition(GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 35);
                        cursorSprite.paint(0, 0);
                    }
                    drawNumber(g, enemyUnits[i].popupValue, 0, GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 10);
                } else if (enemyUnits[i].popupValue < 0) {
                    if (enemyUnits[i].popupValue == -30000) {
                        drawTransformed(g, missImage, enemySprites[i].x, enemySprites[i].y - 10, 17, 20);
                    } else {
                        drawNumber(g, enemyUnits[i].popupValue, 1, GameConfig.enemyPositions[i][0], GameConfig.enemyPositions[i][1] - 10);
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
}
