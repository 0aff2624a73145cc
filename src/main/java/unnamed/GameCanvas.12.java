package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
   implements Runnable, PlayerListener
{
    public static int KEY_BACK = 7;
    
    public static int MODE_MENU = 5;
    
    public static int KEY_UP = 1;

    public static int KEY_DOWN = 2;

    public int currentIndex;

    public byte mode;

    private byte phase;

    /**
     * These are the default screen size, used for clipping, culling and centring the camera.
     */
    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public boolean paused = false;

    int[] heroIds;

    // 战斗参数
    int[] dropItemIds;

    World gameData;

    int menuIndex;

    int cursorX;

    int cursorY;

    // 文字变量
    public static byte cellSize = 18;

    public static byte lineHeight = 18;

    Image icon;

    Image[] backgroundImages;

    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Vector itemList;

    int pageCount;

    int pageIndex;

    int bgColor;

    /**
     * One byte per event flag: 1 means set and 0 means clear. spawnSprite reads these as gates.
     */
    byte[] flags;

    int messageIndex;

    int chosenOption;

    int fadeTimer;

    int lastTick;

    String message;

    int pendingCount;

    /**
     * Holds the map Sprite objects. Each (spriteType, spriteId) pair appears once.
     */
    Vector messages;

    Vector dialogs;

    boolean menuOpen;

    int dialogIndex;

    boolean bottomEnabled;

    boolean confirmed;

    boolean actionPending;

    boolean loading;

    boolean battleOver;

    int currentPageId;

    int depositAmount;

    boolean actionQueued;

    int actionId;

    int actionIndex;

    Sprite[][] frames;

    boolean hasTimer;

    int eventId;

    int[] eventArgs;

    String actionLabel;

    int actionTarget;

    String actionName;

    boolean actionFlag;

    int creditIndex;

    int creditTimer;

    private boolean escapeBlocked;

    private boolean bagExpanded;

    Sprite[] enemyList;

    Sprite[] monsters;

    int cameraX;

    int cameraY;
    
    private void drawSprites2(Graphics graphics) {
        Vector vector = new Vector();
       
        if(this.enemyList != null) {
            for(byte i = 0; i < this.enemyList.length; ++i) {
                // Only sprites whose box overlaps the screen are queued. Column 6 of the bounds
                // row is the horizontal half-extent and column 7 the vertical one. The row is
                // spriteType - 72, so every enemy must have spriteType 72 or more: type 75 reads
                // row 3.
                if(this.enemyList[i].pixelX - this.cameraX + Config.spriteBounds[this.enemyList[i].spriteType-72][6] > 0
                        && this.enemyList[i].pixelX - this.cameraX - Config.spriteBounds[this.enemyList[i].spriteType-72][6] < screenWidth
                        && this.enemyList[i].pixelY - this.cameraY + Config.spriteBounds[this.enemyList[i].spriteType-72][7] > 0
                        && this.enemyList[i].pixelY - this.cameraY - Config.spriteBounds[this.enemyList[i].spriteType-72][7] < screenHeight) {
                    this.insertSprite(this.enemyList[i], vector);
                }
            }
        }

        if(this.messages != null) {
            for(byte i = 0; i < this.messages.size(); ++i) {
                final Sprite sprite;
                // Map sprites use a fixed margin of 16 pixels sideways and 32 vertically, so one
                // partly off screen still counts as visible.
                if((sprite = (Sprite)this.messages.elementAt(i)).pixelX - this.cameraX + 16 > 0 && sprite.pixelX - this.cameraX - 16 < screenWidth && sprite.pixelY - this.cameraY + 32 > 0 && sprite.pixelY - this.cameraY - 32 < screenHeight) {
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
        final int pageStart = this.pageIndex * Config.linesPerPage;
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
        this.actionQueued = true;
        this.actionId = actionId;
    }
    
    private void setWaiting(final byte condA, final byte condB, final byte duration) {
        this.hasTimer = true;
    }
    
    private void setPendingPos(final byte currentPageId, final byte pendingPageId) {
        this.battleOver = true;
        this.currentPageId = currentPageId;
        this.depositAmount = pendingPageId;
    }
    
    private void refreshWallet() {
        this.gameData.wallet.setAmount(this.gameData.wallet.getMaxAmount());
    }
    
    private void setTarget(final byte index, final byte index2) {
        this.cursorX = index;
        this.cursorY = index2;
    }
    
    private void enterBattle(final int n, final int n2, final int n3, final int currentIndex, final int n4, final int n5) {
        this.dropItemIds[0] = currentIndex;
        this.dropItemIds[1] = n4;
        this.dropItemIds[2] = n5;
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
                            if (sprite.spriteType == spriteType && sprite.spriteId == spriteId) {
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
                        ImageCache.cache(Config.npcPathPrefix + "/" + spriteType + ".dat", spriteType);
                        if (ImageCache.images[spriteType] == null) {
                                ImageCache.images[spriteType] = loadImage(Config.npcPathPrefix + "/" + spriteType);
                        }
                    } else if (spriteType >= 72 && spriteType < 110) {
                        ImageCache.cache(Config.monsterPathPrefix + "/" + spriteType + ".dat", spriteType);
                        if (ImageCache.images[spriteType] == null) {
                                ImageCache.images[spriteType] = loadImage(Config.monsterPathPrefix + "/" + spriteType);
                        }
                    } else {
                        ImageCache.cache(Config.itemPathPrefix + "/" + spriteType + ".dat", spriteType);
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
            p.layer = layer;
            p.spriteId = spriteId;
            p.group = -1;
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
        this.itemList = buildItemList(GameCanvas.smallFont, this.message, screenWidth - (GameCanvas.cellSize << 1), "-", "/", GameCanvas.cellSize);
        "action_sysTalk mapTalkContent.size=".concat(String.valueOf(this.itemList.size()));
        // This is a ceiling division. Nine lines at 4 per page give 3 pages, eight give 2 and an
        // empty list gives 0.
        this.pageCount = ((this.itemList.size() % Config.linesPerPage > 0) ? (this.itemList.size() / Config.linesPerPage+1) : (this.itemList.size() / Config.linesPerPage));
        this.pageIndex = 0;
    }
    
    private void equipItem(final int n) {
        if (this.gameData != null) {
            for (byte b = 0; b < this.gameData.bagItems.length; ++b) {
                // The count field marks equipped state. The chosen id is set to 1, and any other
                // item of the same type that is currently at 1 drops to 0.
                if (this.gameData.bagItems[b] != null && this.gameData.bagItems[b].getId() == n) {
                    this.gameData.bagItems[b].setCount(1);
                }
                else if (this.gameData.bagItems[b] != null && ItemTable.items[n - 1].getType() == this.gameData.bagItems[b].getType() && this.gameData.bagItems[b].getCount() == 1) {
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
                    // If no free slot was found, the item id and amount are kept in creditIndex
                    // and creditTimer before the state is saved and paused. The message still
                    // reports the full amount.
                    if (min > 0) {
                        this.creditIndex = n;
                        this.creditTimer = min;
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
        this.actionIndex = 0;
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
        this.loadMapData(mapId, true);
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
            this.cursorX = -1;
            this.cursorY = -1;
            this.chosenOption = n3;
            this.lastTick = n4;
            this.pendingCount = n5;
            this.bottomEnabled = true;
            this.cameraX = this.tileToPixelX(n, n2) - (GameCanvas.screenWidth >> 1);
            this.cameraY = this.tileToPixelY(n, n2) - (GameCanvas.screenHeight >> 1);
            return;
        }
        this.cursorX = -1;
        this.cursorY = -1;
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
                if (candidate.spriteType == n && candidate.spriteId == n4) {
                    sprite = (Sprite)this.messages.elementAt(b);
                    break;
                }
            }
        }
        // The sprite with this type and id must already be in messages, because nothing here
        // covers the case where no sprite matches.
        sprite.setFrame(n2);
        sprite.group = group;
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
                    if (sprite.spriteType == n && sprite.spriteId == n8) {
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
                    ImageCache.cache(Config.npcPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.npcPathPrefix + "/" + n);
                    }
                }
                else if (n >= 72 && n < 110) {
                    ImageCache.cache(Config.monsterPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.monsterPathPrefix + "/" + n);
                    }
                }
                else {
                    ImageCache.cache(Config.itemPathPrefix + "/" + n + ".dat", n);
                    if (ImageCache.images[n] == null) {
                        ImageCache.images[n] = this.loadImage(Config.itemPathPrefix + "/" + n);
                    }
                }
                p = new Sprite(n, n);
            }
            p.layer = 1;
            p.spriteId = n8;
            // A column of -1 puts the sprite where something already stands. Type 126 copies the
            // hero. Any other type first copies a matching monster, then falls back to a free tile
            // near the map sprite of type 126 or 0 with id 0. If there is no such sprite, the
            // search starts from tile (0,0).
            if (col == -1) {
                if (n == 126) {
                    p.tileX = this.pixelToCol(this.gameData.heroSprite.pixelX, this.gameData.heroSprite.pixelY);
                    p.tileY = this.pixelToRow(this.gameData.heroSprite.pixelX, this.gameData.heroSprite.pixelY);
                    // Shifting right and then left by one rounds the direction down to an even
                    // value, so 5 becomes 4.
                    p.setFrame(this.gameData.heroSprite.direction >> 1 << 1);
                    p.setPosition(this.gameData.heroSprite.pixelX, this.gameData.heroSprite.pixelY);
                    p.flipped = this.gameData.heroSprite.flipped;
                }
                else {
                    int tileX = 0;
                    int tileY = 0;
                    int n10 = 0;
                    if (this.monsters != null) {
                        for (byte b2 = 0; b2 < this.monsters.length; ++b2) {
                            final Sprite sprite2;
                            if ((sprite2 = this.monsters[b2]).spriteType == n && sprite2.spriteId == n8) {
                                p.tileX = this.pixelToCol(sprite2.pixelX, sprite2.pixelY);
                                p.tileY = this.pixelToRow(sprite2.pixelX, sprite2.pixelY);
                                n10 = 1;
                                p.setFrame(sprite2.direction >> 1 << 1);
                                p.flipped = sprite2.flipped;
                                break;
                            }
                        }
                    }
                    if (n10 == 0) {
                        for (byte b3 = 0; b3 < this.messages.size(); ++b3) {
                            final Sprite sprite3;
                            if (((sprite3 = (Sprite)this.messages.elementAt(b3)).spriteType == 126 || sprite3.spriteType == 0) && sprite3.spriteId == 0) {
                                tileX = sprite3.tileX;
                                tileY = sprite3.tileY;
                                break;
                            }
                        }
                        final int[] freeTile = this.findFreeTile(tileX, tileY);
                        p.tileX = freeTile[0];
                        p.tileY = freeTile[1];
                        p.setFrame(this.gameData.heroSprite.direction >> 1 << 1);
                        p.flipped = this.gameData.heroSprite.flipped;
                    }
                    new StringBuffer().append(p.tileX).append(" ").append(p.tileY).toString();
                    p.setPosition(this.tileToPixelX(p.tileX, p.tileY), this.tileToPixelY(p.tileX, p.tileY));
                }
            }
            else if (col == -2) {
                for (byte b4 = 0; b4 < this.gameData.heroSprites.length; ++b4) {
                    if (this.gameData.heroSprites[b4] != null && this.gameData.heroSprites[b4].spriteType == n) {
                        p.tileX = this.pixelToCol(this.gameData.heroSprites[b4].pixelX, this.gameData.heroSprites[b4].pixelY);
                        p.tileY = this.pixelToRow(this.gameData.heroSprites[b4].pixelX, this.gameData.heroSprites[b4].pixelY);
                        p.setFrame(this.gameData.heroSprites[b4].direction >> 1 << 1);
                        p.flipped = this.gameData.heroSprites[b4].flipped;
                        p.setPosition(this.gameData.heroSprites[b4].pixelX, this.gameData.heroSprites[b4].pixelY);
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
            p.group = n5;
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
}
