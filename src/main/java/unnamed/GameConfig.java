package unnamed;

/**
 * Fixed game settings: resource directories, save-record layout, UI frame sets, screen layout,
 * battle positions and the texts the screens show. Several names share one value: the canvas
 * code reads the same setting under each of them.
 */
class GameConfig {

    // Resource directories (paths start with "/", files under src/main/resources)
    static final String mapDir = "/map", charDir = "/role", imageDir = charDir, itemImageDir = "/face",
            mapImageDir = "/ui", gamePath = "/ui", RESOURCE_DIR = "/magic", dataPath = "/event";

    // Maps: ids 1..mapCount are field maps, higher ids battle maps ("/bat" + (id - mapCount))
    static final int mapCount = 6, MAP_ID_OFFSET = mapCount;
    /** [map-1] = {tileset number, battle map number}; only maps 4, 5 and 6 exist */
    static final int[][] mapInfo = {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {3, 1}}, STAGE_CONFIG = mapInfo;
    static final String[] mapNames = {"", "", "", "晨风村", "东郊野外", "精灵泉"}, itemNames = mapNames, mapAttacks = mapNames;
    /** Endless maze 88..97: rows {first map, last map, escape map, tile x, tile y} */
    static final int[][] MAP_RANGES = {{88, 97, 4, 0, 0}};
    static final int CYCLE_RANGE_INDEX = 0, RANGE_START = 88, RANGE_END = 97;
    /** Story flags whose first 0 picks the row of EventTable.mapAccess */
    static final int[] progressFlags = {11};
    /** Map object types that show only once collected (parallel to World.collected) */
    static final int[] pickupTypes = {};
    /** Per object type (row type - 72): depth-sort offsets in 0..5, culling half extents in 6, 7 */
    static final int[][] spriteOffsets = new int[96][], enemyBounds = spriteOffsets;

    static {
        int[] row = {0, 8, 0, 8, 0, 8, 32, 48};
        for (int i = 0; i < spriteOffsets.length; i++) {
            spriteOffsets[i] = row;
        }
    }

    // Story flags and save record: flags, map, col, row, level, hp(2), gold(4), 2 members,
    // 5 spirit flags, 44 bag pairs, 10 story items, 44 counts, exp(4)
    static final int flagCount = 100, stateSize = flagCount;
    static final int mapIdIndex = 100, colItemId = mapIdIndex, posXIndex = 101, posYIndex = 102,
            colLevel = 103, facingIndex = colLevel, moneyIndex = 104, colHp = moneyIndex, coinsIndex = 106,
            member1Index = 110, member2Index = 111, flagStartIndex = 112, itemPairStartIndex = 117,
            itemIdStartIndex = 205, quantityStartIndex = 215, bonusIndex = 259, saveRecordSize = 263, saveSlotCount = 3;

    // Bag and party
    static final int BAG_CAPACITY = 20, bagSize = BAG_CAPACITY, baseBagSize = BAG_CAPACITY, maxBag = BAG_CAPACITY;
    static final int itemTypeCount = 44, firstItemId = 41;
    static final int PLAYER_SLOT = 0, heroSlot = PLAYER_SLOT, leaderSlot = PLAYER_SLOT, LEADER_INDEX = PLAYER_SLOT,
            activePlayer = PLAYER_SLOT;
    /** [shop category] = maps whose shop sells it */
    static final int[][] itemAllowedMaps = {null, {4}};

    // UI frame sets: frame<n+1>.dat in gamePath, image/data slot n + frameImageBase
    static final int frameSetCount = 10, frameImageBase = 142;
    static final int listRow = 0, groupIndexB = listRow, saveMenu = listRow, panelRow = 1, listBoxIndex = panelRow,
            tradeRow = 2, countBoxIndex = tradeRow, counterRow = 3, infoFrameIndex = 4, textRow = infoFrameIndex,
            toolbarIndex = infoFrameIndex, logoRow = 5, buttonRow = 6, titleRow = 7, mainMenuRow = 8,
            groupIndexA = mainMenuRow, gameMenu = mainMenuRow, menuFrameIndex = 9;
    /** Sprites per frame set */
    static final int[] menuItemCounts = {saveSlotCount, 1, 3, 1, 1, 1, 2, 1, 5, 1}, groupSizes = menuItemCounts;
    /** {width, height} per frame set */
    static final int[][] spriteSize = {{200, 40}, {184, 120}, {184, 24}, {92, 24}, {240, 67}, {200, 100},
            {20, 20}, {240, 40}, {160, 30}, {160, 120}}, panelSizes = spriteSize, frameSizes = spriteSize;

    // Screen layout
    static final int infoX = 0, textBaseX = infoX, infoY = 236, textBaseY = infoY, layoutBottom = infoY;
    static final int visibleRows = 4, listLastRow = 4, linesPerPage = 4, volumeSteps = 10;
    static final int listX = 24, listY = 110, portraitX = 8, portraitY = 40, titleX = 90, titleY = 48,
            statsX = 24, statsY = 110, digitWidth = 9, digitHeight = 13, upperBar = 0, lowerBar = 1;
    static final String lineBreakChars = " /", noBreakChars = " ，。？！、,.?!";

    // Actions of the prompt sprite (slot 152) and of battle sprites
    static final int itemHintAnimation = 0, ANIM_MENU = itemHintAnimation, tipHintAnimation = 1, arrowAnimation = 2,
            promptAction = 3;
    static final int ACTION_WAIT = 0, ANIM_IDLE = ACTION_WAIT, heroSprite = ACTION_WAIT, ANIM_ACTION = 1,
            leaderActionMode = 1, memberActionMode = 1, ACTION_STAND = 2, ACTION_STRIKE = 3, ANIM_DEAD = 4,
            ACTION_ENEMY_WAIT = 0, enemyActionMode = 1;

    // Battle
    static final int STEP_VICTORY = 1, battleWon = STEP_VICTORY, STEP_DEFEAT = 2,
            battleLost = STEP_DEFEAT, STEP_LEVEL_UP = 3, STATE_NORMAL = 0, STATE_SPECIAL = 1;
    static final int KIND_BEAST = 1, KIND_ARMORED = 2, maxEnergy = 100, TRANSITION_DIVISOR = 24, BATTLE_IMAGE_ID = 153;
    static final int[][] HERO_SLOTS = {{70, 200}, {40, 160}, {100, 240}}, START_POS = HERO_SLOTS,
            playerPositions = HERO_SLOTS, ENEMY_SLOTS = {{170, 150}, {200, 190}, {140, 110}}, enemyPositions = ENEMY_SLOTS,
            playerBarPositions = {{180, 10}, {180, 30}, {180, 40}}, enemyBarPositions = {{2, 12}, {2, 32}, {2, 52}},
            barPositions = enemyBarPositions;
    /** Effect sprite id per skill (index skill - 1): skills 1..14 use 46..59, 15 also 59, 16..26 use 60..70 */
    static final int[] SKILL_EFFECT_IDS = new int[26], RESOURCE_IDS = SKILL_EFFECT_IDS;

    static {
        for (int i = 0; i < 26; i++) {
            SKILL_EFFECT_IDS[i] = i < 14 ? 46 + i : 45 + i;
        }
    }

    /** Event scripts (id + 1) that play battle music */
    static final int[] bonusStages = {4};

    // Companions 41..45 (index id - 41) and talk ids 110..127 (index id - 110)
    static final String[] entryNames = {"水精灵", "火精灵", "风精灵", "土精灵", "光精灵"};
    static final String[] partnerDescriptions = {"擅长治疗的水之精灵", "喷吐火焰的火之精灵", "迅捷的风之精灵",
            "坚固的土之精灵", "驱散黑暗的光之精灵"};
    /** Portrait ids of the companions = their spring NPC ids; also the speaker of their hint */
    static final int[] imageNames = {114, 115, 119, 122, 123}, itemHintSizes = imageNames;
    /** [npc id - 110] = companion the spring spirit NPC on map 6 stands for */
    static final int[] slotItemIds = {0, 0, 0, 0, 41, 42, 0, 0, 0, 43, 0, 0, 44, 45};
    static final String[] extraLabels = {"村民", "商人", "守卫", "卫兵", "水精灵", "火精灵", "老人", "小孩", "旅人",
            "风精灵", "猎人", "铁匠", "土精灵", "光精灵", "神秘人", "精灵之声", "阿雷克", "提示"};
    /** 1 = talk id has a portrait itemImageDir/id */
    static final byte[] hasImage = {0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0};
    static final int sysTalkId = 127;

    // Menus and lists
    static final String[] mainMenuLabels = {"继续游戏", "帮助", "保存", "商店", "返回标题"};
    static final String[] commandNames = {"攻击", "技能", "道具", "购买", "逃跑"};
    /** Shop-only entries 45..51 */
    static final String[] specialNames = {"一万银", "存档功能", "", "", "双倍经验", "双倍金钱", "升两级"};
    /** Label per item effect type (index type - 1) */
    static final String[] itemTypeNames = {"攻击+", "", "", "", "", "", "", "", "", "", "", "", "", "解除异常",
            "防御+", "敏捷+", "体力+", "攻击加倍", "伤害减半", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "逃跑"};
    /** Index skill id, 0 = plain attack */
    static final String[] skillNames = {"攻击", "攻击提升", "防御提升", "敏捷提升", "攻击降低", "防御降低", "虚弱",
            "全能提升", "治疗", "驱散", "净化", "致命一击", "定身", "束缚", "火球", "冰刺", "破绽", "风刃", "雷击", "昏睡",
            "偷袭", "封印", "毒刺", "大治疗", "重力", "裂地", "圣光"}, animLabels = skillNames;
    static final String[] skillDescriptions = {"普通攻击", "一段时间内攻击上升", "一段时间内防御上升",
            "一段时间内敏捷上升", "一段时间内敌人攻击下降", "一段时间内敌人防御下降", "敌人攻击小幅下降", "全部能力上升",
            "恢复少量体力", "消除敌人的增益", "消除自身的异常", "使敌人只剩一点体力", "使敌人无法闪避", "束缚敌人",
            "火焰攻击", "冰霜攻击", "使敌人露出破绽", "风之攻击", "雷电攻击", "使敌人昏睡", "偷袭无状态的敌人",
            "封印敌人", "毒之攻击", "恢复大量体力", "削减敌人三成体力", "削减敌人一半体力", "强力的光之攻击"};

    // Texts
    static final String[][] helpPages = {{"操作说明", "方向键：移动", "5键：对话、调查", "左软键：菜单", "右软键：暂停"},
            {"战斗说明", "能量满时可以行动", "选择攻击、技能或道具", "打倒所有敌人就胜利"},
            {"其他", "*键：查看提示", "在存档点可以保存进度"}};
    static final String[] aboutLines = {"版本 1.0", "感谢游玩"};
    static final String aboutText = "我是精灵泉的精灵。/要让我加入你的队伍吗？";
    static final String timerIntroText = "你被打倒了……/要借助精灵之力复活吗？";
    /** [0] default hint after a defeat, [id - 40] hint from the first companion */
    static final String[] itemHintTexts = {"下次多带些回复药吧。", "受伤了就用治疗吧。", "火球对付魔物很有效。",
            "风刃可以连续攻击。", "防御提升能减少伤害。", "圣光能打倒强大的敌人。"};
    /** Hint for the first group (by '*') whose flags are all set; the first text if none */
    static final int[][] flagGroups = {{13}, {12}, {11}, {10}};
    static final String[] flagGroupTexts = {"带上精灵同伴，/去和精灵泉的神秘人谈谈吧。", "带着精灵之石，/去东郊野外东边的精灵泉吧。",
            "守卫已被打倒。/去寻找精灵吧。", "东郊野外有守卫拦路，/去打倒他吧！"};
    static final String battleGuideFirst = "这是战斗的教学。/能量槽满了就可以行动。",
            battleGuideSecond = "选择“攻击”来攻击敌人。", battleGuideThird = "用方向键选择目标，按5键确定。",
            battleGuideFourth = "打倒所有敌人就胜利了！", itemGuideFirst = "来学习使用道具吧。",
            itemGuideSecond = "选择“道具”，再选择回复药。", itemGuideThird = "体力恢复了！",
            teamGuideFirst = "同伴也可以参加战斗。", teamGuideSecond = "轮到同伴时可以选择技能。",
            teamGuideThird = "好好利用同伴的技能吧！";

    // Names the canvas code reads through Config and Constants (thin subclasses of this class)
    static final String[] heroNames = entryNames, nameLabels = entryNames;
    static final String talkImagePath = itemImageDir, uiPath = mapImageDir, npcPathPrefix = charDir,
            itemPathPrefix = charDir, monsterPathPrefix = mapDir;
    static final byte[] talkFlags = hasImage;
    static final int[][] spriteBounds = spriteOffsets, spriteSizes = spriteSize, specialMapRanges = MAP_RANGES;
    static final int[] frameCounts = menuItemCounts;
    static final int heroIdBase = firstItemId, leftX = infoX, bottomY = infoY, playerRow = counterRow,
            menuRow = infoFrameIndex, rangeIndex = CYCLE_RANGE_INDEX, bossBattleStep = STEP_VICTORY;

    /** True if segment P1P2 and segment P3P4 share a point (orientation test). */
    static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int d1 = side(x3, y3, x4, y4, x1, y1), d2 = side(x3, y3, x4, y4, x2, y2);
        int d3 = side(x1, y1, x2, y2, x3, y3), d4 = side(x1, y1, x2, y2, x4, y4);
        if (d1 * d2 < 0 && d3 * d4 < 0) {
            return true;
        }
        // collinear cases: an end point lying on the other segment
        return d1 == 0 && inBox(x3, y3, x4, y4, x1, y1) || d2 == 0 && inBox(x3, y3, x4, y4, x2, y2)
                || d3 == 0 && inBox(x1, y1, x2, y2, x3, y3) || d4 == 0 && inBox(x1, y1, x2, y2, x4, y4);
    }

    /** True if P lies inside triangle ABC or on its edge. */
    static boolean inTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        int d1 = side(ax, ay, bx, by, px, py), d2 = side(bx, by, cx, cy, px, py), d3 = side(cx, cy, ax, ay, px, py);
        return !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0));
    }

    /** Sign of the turn A -> B -> P: 1 left, -1 right, 0 collinear. */
    private static int side(int ax, int ay, int bx, int by, int px, int py) {
        long c = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    private static boolean inBox(int ax, int ay, int bx, int by, int px, int py) {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx) && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }
}
