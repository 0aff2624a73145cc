package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that loads map files, keeps a wrapping back buffer of map tiles, and converts between
 * pixels and the staggered block grid used for walking and object placement.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static DataInputStream dataStream = null;
    public static int KEY_BACK = 7;
    public static int MODE_MENU = 5;
    public static int KEY_UP = 1;
    public static int KEY_DOWN = 2;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public byte mode;
    private Image[] frameImages = new Image[4];
    private Sprite background;
    private String message2;
    private boolean dialogShown;
    private int attackTimer;
    public int currentIndex;
    public int stepX2 = 8;
    public int stepY2 = 4;
    private int cameraX2;
    private int cameraY2;
    World gameData;
    Image icon;
    int cursorX;
    int cursorY;
    int actionCode;
    boolean dirty;
    byte[] flags;
    int lastTick;
    int cursorY3;
    int eventMapY;
    boolean battleOver2;
    int damageDealt;
    int healAmount;
    int expGained;
    int goldGained;
    int creditOffset;
    private Image[] buttonImages;
    private Sprite[] bossSprites;
    private Sprite titleSprite;
    byte[] musicData;
    byte[] blockData;
    int currentMap;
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
                frameImages[idx] = null;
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
            gameData.moveTo(cameraX2, cameraY2, true, this);
            attackTimer = 0;
            moveCameraDirection(currentIndex, false);
        }
    }

    /**
     * Field maps only: centres the camera on the player's pixel position.
     */
    private void centerOnPlayer(int tile) {
        if (tile < GameConfig.mapCount + 1) {
            cameraX = gameData.player.x - (screenWidth >> 1);
            cameraY = gameData.player.y - (screenHeight >> 1);
            cameraX2 = cameraX + (screenWidth >> 1);
            cameraY2 = cameraY + (screenHeight >> 1);
            attackTimer = 0;
        }
    }

    final void paint2(Graphics graphics) {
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
            int col2 = pixelToCol(gameData.player.x, gameData.player.y);
            int row2 = pixelToRow(gameData.player.x, gameData.player.y);
            if (col == col2 && row == row2) {
                return true;
            }
        }
        return false;
    }
}
