package unnamed;

/**
 * The player's side of the game state: the hero's stats record, the hero's map sprite and the
 * party followers that trail it, the party, the bag and the story items.
 */
public class World {
    Player player = new Player();
    Sprite heroSprite;
    // Follower sprites by party slot; slot 0 (the hero) stays null.
    Sprite[] heroSprites = new Sprite[3];
    // [0] the hero (126), [1] and [2] companion ids 41..45 or -1.
    byte[] partyIds = {-1, -1, -1};
    // Per companion, index id - 41: 1 waiting at the spring, -1 in the party, 0 not met.
    byte[] partyFlags = new byte[5];
    // The bag, one item per slot.
    InventoryItem[] items = new InventoryItem[44];
    // Stack size per item id, index id - 1.
    int[] itemCounts = new int[44];
    // Story items (kind 1), one copy each.
    InventoryItem[] storyItems = new InventoryItem[10];
    // 1 once the pickup type at the same index of GameConfig.pickupTypes is collected.
    byte[] collected = new byte[GameConfig.pickupTypes.length];

    // Other names the canvas code uses for the same objects; none is ever reassigned.
    Player hero = player, wallet = player, stats = player;
    InventoryItem[] bag = items, slots = items, bagItems = items, enemies = items;
    int[] itemQuantities = itemCounts, counts = itemCounts, unitCounts = itemCounts, ownedItems = itemCounts;
    byte[] memberSlots = partyIds, progress = partyIds, inventory = partyIds, owned = partyIds, partners = partyIds;
    byte[] memberFlags = partyFlags, eventFlags = partyFlags, unlocked = partyFlags;
    InventoryItem[] equipSlots = storyItems, equips = storyItems, storedItems = storyItems, units = storyItems, party = storyItems;
    Sprite[] npcSprites = heroSprites;

    // Where each follower is walking to: the spot the one ahead of it stood on when the step began.
    private int[] targetX = new int[3];
    private int[] targetY = new int[3];

    /** Puts the hero (sprite type id, frame data slot) in party slot 0 and creates its map sprite. */
    void setSlot(int id, int dataSlot) {
        partyIds[0] = (byte) id;
        heroSprite = new Sprite(id, dataSlot);
    }

    /** Puts companion id (41..45, -1 = nobody) in party slot 1 or 2, with a follower sprite at the hero. */
    void setPartyMember(int slot, int id, GameCanvas c) {
        partyIds[slot] = (byte) id;
        heroSprites[slot] = null;
        if (id > 0) {
            load(id, c);
            Sprite s = new Sprite(id, id);
            s.setPosition(heroSprite.x, heroSprite.y);
            targetX[slot] = heroSprite.x;
            targetY[slot] = heroSprite.y;
            heroSprites[slot] = s;
        }
    }

    /** Places the hero sprite; with snap the followers jump there too and forget their trail. */
    void setPosition(int x, int y, boolean snap, GameCanvas c) {
        heroSprite.setPosition(x, y);
        if (snap) {
            for (int i = 1; i < 3; i++) {
                targetX[i] = x;
                targetY[i] = y;
                if (heroSprites[i] != null) {
                    heroSprites[i].setPosition(x, y);
                }
            }
        }
    }

    // Other names some parts of the canvas use for setPartyMember and setPosition.
    void setMember(int slot, int id, GameCanvas c) { setPartyMember(slot, id, c); }
    void setCamera(int x, int y, boolean snap, GameCanvas c) { setPosition(x, y, snap, c); }

    /** A hero step begins: follower 1 heads for the hero's spot, follower 2 for follower 1's. */
    void beginStep(GameCanvas c) {
        targetX[2] = targetX[1];
        targetY[2] = targetY[1];
        targetX[1] = heroSprite.x;
        targetY[1] = heroSprite.y;
    }

    /** One frame of a step: each follower moves at most one hero sub-step toward its target. */
    void step(GameCanvas c) {
        for (int i = 1; i < 3; i++) {
            Sprite s = heroSprites[i];
            if (s != null) {
                int dx = Math.max(-c.stepX2, Math.min(c.stepX2, targetX[i] - s.x));
                int dy = Math.max(-c.stepY2, Math.min(c.stepY2, targetY[i] - s.y));
                s.setPosition(s.x + dx, s.y + dy);
                animate(s, dx, dy);
            }
        }
    }

    /** The hero stands still: followers stand too. */
    void update() {
        for (int i = 1; i < 3; i++) {
            if (heroSprites[i] != null) {
                animate(heroSprites[i], 0, 0);
            }
        }
    }

    /** After a map load (image and data slots 0..124 wiped) reloads what the party sprites draw. */
    void refresh(GameCanvas c) {
        for (int i = 0; i < 3; i++) {
            if (partyIds[i] > 0) {
                load(partyIds[i], c);
            }
        }
    }

    private static void load(int id, GameCanvas c) {
        ImageCache.loadSpriteData(GameConfig.charDir + "/" + id + ".dat", id);
        if (ImageCache.images[id] == null) {
            ImageCache.images[id] = c.loadImage(GameConfig.charDir + "/" + id);
        }
    }

    // Odd animations walk, even ones stand; 2/3 face up the screen, 0/1 down, mirrored when
    // heading left (as setSpriteDirection does for the hero). A finished animation restarts.
    private static void animate(Sprite s, int dx, int dy) {
        int a = s.animation & ~1;
        if (dx != 0 || dy != 0) {
            a = dy < 0 ? 3 : 1;
            s.flipped = dx < 0;
        }
        if (a != s.animation || s.finished) {
            s.setAnimation(a);
        }
    }
}
