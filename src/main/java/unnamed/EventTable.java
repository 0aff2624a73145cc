package unnamed;

/**
 * Game data compiled into the jar: item templates, level table, units and encounters, per-map
 * stage tables, NPC texts and the rules that start event scripts.
 */
class EventTable {

    /** Item templates, index id - 1 (ids 1..44) */
    static final InventoryItem[] items = new InventoryItem[44], goods = items, entries = items;

    /** Level table, index level - 1: {exp for next level, max hp, attack, defence} */
    static final int[][] statsTable = new int[128][], levelStats = statsTable, heroStats = statsTable;

    /**
     * Units, index id - 1 (1..39 enemies, 41..45 companions): {hp, attack, defence, agility,
     * evasion, level, kind, exp, gold}
     */
    static final int[][] enemyStats = new int[45][];
    /** Skill ids per unit (index id - 1, null = plain attack only) and the chance of each in % */
    static final int[][] unitSkills = new int[45][], skillChances = new int[45][];

    static {
        // id, price, kind (0 usable, 1 story, 2 weapon, 3 armour, 4 accessory), shop category,
        // effect type (0 none), effect value
        String[] names = {"回复草", "回复药", "高级回复药", "解毒草", "中回复药", "木剑", "铁剑", "精灵护符", "皮甲",
                "古老钥匙", "精灵之石", "铁甲", "隐身斗篷", "疾风靴", "钢剑", "逃脱绳", "银剑", "勇者之剑", "锁子甲", "银甲",
                "勇者之铠", "力量戒指", "守护戒指", "敏捷戒指", "长枪", "战斧", "布衣", "木盾", "特效药", "万能药", "村长的信",
                "地图碎片", "精灵之泪", "旧日记", "金钥匙", "月光石", "勇者徽章", "回复药水", "解毒药", "烟雾弹", "大回复药水",
                "神秘羽毛", "月之剑", "月之铠"};
        int[][] data = {{10, 0, 1, 17, 3}, {30, 0, 1, 17, 8}, {80, 0, 1, 17, 20}, {15, 0, 1, 14, 0}, {50, 0, 1, 17, 12},
                {20, 2, 1, 1, 2}, {120, 2, 1, 1, 6}, {500, 4, 0, 15, 5}, {80, 3, 1, 15, 3}, {0, 1, 0, 0, 0},
                {0, 1, 0, 0, 0}, {200, 3, 1, 15, 8}, {300, 4, 0, 16, 2}, {250, 4, 0, 16, 5}, {400, 2, 0, 1, 12},
                {40, 0, 0, 18, 0}, {700, 2, 0, 1, 18}, {1200, 2, 0, 1, 25}, {450, 3, 0, 15, 12}, {800, 3, 0, 15, 16},
                {1300, 3, 0, 15, 22}, {300, 4, 0, 1, 3}, {300, 4, 0, 15, 3}, {300, 4, 0, 16, 3}, {250, 2, 1, 1, 9},
                {550, 2, 0, 1, 15}, {20, 3, 1, 15, 1}, {150, 3, 1, 15, 5}, {200, 0, 1, 17, 40}, {500, 0, 0, 17, 99},
                {0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 0, 0, 0},
                {0, 1, 0, 0, 0}, {20, 0, 1, 17, 5}, {20, 0, 1, 14, 0}, {30, 0, 1, 43, 0}, {60, 0, 1, 17, 20},
                {600, 4, 0, 16, 8}, {2000, 2, 0, 1, 32}, {2000, 3, 0, 15, 30}};
        for (int i = 0; i < 44; i++) {
            int[] d = data[i];
            items[i] = d[3] == 0 ? new InventoryItem(i + 1, names[i], d[0], d[1], d[2], new byte[0], new int[0])
                    : new InventoryItem(i + 1, names[i], d[0], d[1], d[2], new byte[]{(byte) d[3]}, new int[]{d[4]});
        }
        for (int i = 0; i < 128; i++) {
            statsTable[i] = new int[]{10 * (i + 1) * (i + 1), 20 + 4 * i, 10 + 2 * i, 15 + 2 * i};
        }
        for (int n = 1; n <= 45; n++) {
            enemyStats[n - 1] = new int[]{10 + 3 * n, 9 + n, n / 2, 5 + n, 5, n, n % 3, 4 * n, 5 * n};
            if (n % 3 == 0 && n < 41) {
                unitSkills[n - 1] = new int[]{14};
                skillChances[n - 1] = new int[]{30};
            }
        }
        // Enemy 8 is the guard of the story battle on map 5 (event3): a new hero at level 3 must
        // be able to beat it, so it is weaker than the row formula would make it.
        enemyStats[7] = new int[]{6, 13, 3, 6, 5, 3, 2, 30, 50};
        int[][] partner = {{8, 23}, {14, 1}, {17, 16}, {2, 25}, {10, 26}};
        for (int i = 0; i < 5; i++) {
            unitSkills[40 + i] = partner[i];
            skillChances[40 + i] = new int[]{50, 50};
        }
    }

    /**
     * Encounter groups: rows 1, 3, 5, 7 enemy ids of formation 1..4, rows 2, 4, 6, 8 a level per
     * enemy stored -128 (the hero level above it lets a second one join; 127 never)
     */
    static final byte[][][] enemyTable = {
            {null, {1}, {-126}, {2}, {-125}, {1, 2}, {127, 127}, {3}, {-124}}};

    /**
     * [stage][map - 1], stage = first unset progress flag: -1 closed, -2 town, 0 no encounters,
     * n > 0 encounter group n - 1
     */
    static final int[][] mapAccess = {{0, 0, 0, -2, 1, 0}}, mapEvents = mapAccess;

    /** Rows 9..12 per map: min camera row, max row, min and max column pair; -1 no limit */
    static final int[][] stageBounds = {null, null, null, null, null, null, null, null, null,
            {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};

    /**
     * NPC texts per map: rows {object type, flag, value, flag, value ...}; the first pair whose
     * flag is 0 decides: -2/-3 shop, -1/-4/-5 nothing, else an index into messages
     */
    static final int[][][] eventTable = {{}, {}, {}, {{111, 0, -2}}, {}, {}};
    static final String[] messages = {};

    /**
     * Event rule r loads event r: {{map}, condition, condition}; a condition is {3} always,
     * {0, flag, 1 set / 2 clear}, {1, flag, want ...} any or {2, flag, want ...} all
     */
    static final byte[][][] rules = {
            {{4}, {0, 10, 2}, {3}},
            {{4}, {3}, {3}},
            {{4}, {3}, {3}},
            {{5}, {0, 11, 2}, {3}},
            {{5}, {0, 11, 1}, {0, 12, 2}},
            {{6}, {0, 12, 1}, {0, 13, 2}},
            {{6}, {0, 13, 1}, {0, 14, 2}},
            {{6}, {0, 14, 1}, {3}}};

    // Names the canvas code reads through Database, ItemTable, ItemData and GameTables (thin subclasses)
    static final InventoryItem[] templates = items, itemTemplates = items;
    static final int[][] levelTable = statsTable, mapStates = mapAccess;

    // Called once by initGame; the tables above are static initialisers.
    static void initMapData() {
    }

    static void initItemData() {
    }

    static void initEquipmentData() {
    }

    static void initSkillData() {
    }

    static void initMonsterData() {
    }

    static void initShopData() {
    }

    static void initEventData() {
    }

    static void initTextData() {
    }
}
