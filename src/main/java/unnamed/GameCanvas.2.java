package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/*
 * Main canvas of the game, used to draw the screens and menus
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static public int KEY_BACK = 7;
    /**
     * This small system font is the one used to measure wrapped item text.
     */
    static private Font smallFont;
    static { smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); }

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static byte cellSize = 18;
    public static byte lineHeight = 18; //line height

    public byte mode;
    private byte subState;
    public boolean paused = false;
    public static Graphics graphics;

    Dialog dialog;
    /**
     * The channel value comes from the application property. If it is absent, string concatenation
     * appends the text null.
     */
    String guideUrl = "http://mbox.sina.com.cn/sms/guide.php?id=APP_ID&from=" + GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST");
    String moreUrl = "http://mbox.sina.com.cn/sms/more.php?id=APP_ID&from=" + GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST");

    private Unit[] playerUnits;
    private int activeSlot = -2;
    private int animTick = 0;
    boolean paused2;
    boolean flagB;
    
    public int currentIndex;
    public int stepX2 = 8;

    World gameData;
    
    byte[] blockData;
    
    Sprite[][] frames;
    
    int phase;
    int actionCol;
    int actionIndex;
    int[] itemIds;
    String actionLabel;
    String actionName;
    boolean actionFlag;
    int bagCapacity;
    
    byte[][] helpPages;
    
    private boolean hasItemA;
    private String battleResultText;
    
    private Image arrowImage;
    
    int currentMap;
    int[] counters;
    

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
            graphics.drawString(gameData.wallet.getCoins() + "银", 46, 5, Graphics.TOP | Graphics.HCENTER);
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
            byte[] typeIds = EventTable.items[itemId - 1].getTypes();
            int[] values = EventTable.items[itemId - 1].getValues();
            if (itemId == 6) {
                // item 6 shows the bonus of the first set flag in this list
                int[] flagIndices = new int[]{0x62, 0x61, 0x60, 0x5F, 0x5E};
                int[] flagLabels = new int[]{0x24, 0x20, 0x1C, 0x14, 0x10};
                // This default stands when none of the listed flags in blockData equals 1.
                displayText = "攻击上升2";
                for (int i = 0; i < flagIndices.length; i++) {
                    if (blockData[flagIndices[i]] == 1) {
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
                    } else {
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

}
