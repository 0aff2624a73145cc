package unnamed;

/**
 * One fighter of a battle: a party member (battle slots 0-2) or an enemy (slots 3-5). Hp values are
 * stored divided by 10, as the hero's.
 */
public class Unit {
    // The hero's skills {id, level learnt}, by level. Single-enemy skills only: the hero always
    // goes on to choose an enemy (run() subState 19).
    static final int[][] HERO_SKILLS = {{14, 1}, {26, 10}, {24, 20}};

    String name;
    int kind;
    int level;
    int hp;
    int maxHp;
    // Effective values are recomputed from the base ones by applyStatusEffects while buffs run.
    int attack;
    int baseAttack;
    int attackBonus;
    int defence;
    int baseDefence;
    int defenseBonus;
    // Agility: fills the turn gauge, buffed by status 2.
    int magic;
    int baseMagic;
    int magicBonus;
    int evasion;
    // Turn gauge, full (may act) at GameConfig.maxEnergy.
    int energy;
    // Damage of the current action: below 0 heals, -30000 is a miss.
    int pendingDamage;
    // Status timers: 0-6 buffs/debuffs, 11, 12, 18, 20 evasion loss, 25-29 item buffs, 30 absorbs a hit.
    int[] statusTimers = new int[31];
    int expValue;
    int goldValue;
    int[] skillIds;
    // Per skill: chance in percent of an enemy trying it each turn.
    int[] skillChances;
    // Per skill: use condition for canUseSkill (0 none, 2 target buffed, 3 target at 1/4 hp or less).
    int[] skillLevels;

    // Enemy (ids 1..40) or companion (41..45) from EventTable.enemyStats, unitSkills and skillChances.
    Unit(int id) {
        int[] row = EventTable.enemyStats[id - 1];
        name = id > 40 ? GameConfig.entryNames[id - 41] : null;
        hp = maxHp = row[0];
        setAtk(row[1]);
        setDef(row[2]);
        setMp(row[3]);
        setMaxMp(row[3]);
        evasion = row[4];
        setLevel(row[5]);
        kind = row[6];
        expValue = row[7];
        goldValue = row[8];
        skillIds = EventTable.unitSkills[id - 1];
        skillChances = EventTable.skillChances[id - 1];
        if (skillIds != null) {
            // Enemies dispel (9) only a buffed target and heal (8, 23) only a badly hurt one.
            skillLevels = new int[skillIds.length];
            for (int i = 0; i < skillIds.length; i++) {
                skillLevels[i] = skillIds[i] == 9 ? 2 : skillIds[i] == 8 || skillIds[i] == 23 ? 3 : 0;
            }
        }
    }

    // The hero, from the stats record, with the HERO_SKILLS rows its level has reached.
    Unit(Player p) {
        name = p.getName();
        setLevel(p.getLevel());
        hp = p.getHp();
        maxHp = p.getMaxHp();
        setAtk(p.getAttack());
        setDef(p.getDefense());
        setMp(p.getAgility());
        setMaxMp(p.getAgility());
        int n = 0;
        while (n < HERO_SKILLS.length && HERO_SKILLS[n][1] <= level) {
            n++;
        }
        skillIds = new int[n];
        for (int i = 0; i < n; i++) {
            skillIds[i] = HERO_SKILLS[i][0];
        }
    }

    String getName() {
        return name;
    }

    int getKind() {
        return kind;
    }

    int getHp() {
        return hp;
    }

    // The name the battle code uses for getHp.
    int getCurrentHp() {
        return hp;
    }

    void setHp(int v) {
        hp = v;
    }

    int getMaxHp() {
        return maxHp;
    }

    void setMaxHp(int v) {
        maxHp = v;
    }

    void setAtk(int v) {
        attack = baseAttack = v;
    }

    void setDef(int v) {
        defence = baseDefence = v;
    }

    void setMp(int v) {
        magic = v;
    }

    void setMaxMp(int v) {
        baseMagic = v;
    }

    // Skill 19 divides by the target's level, so it stays at least 1.
    void setLevel(int v) {
        level = Math.max(v, 1);
    }

    int getAttackBonus() {
        return attackBonus;
    }

    int getDefenseBonus() {
        return defenseBonus;
    }

    int[] getSkillIds() {
        return skillIds;
    }

    // The name prepareTeamSelection uses for getSkillIds.
    int[] getStats() {
        return skillIds;
    }

    int[] getSkillChances() {
        return skillChances;
    }

    int[] getSkillLevels() {
        return skillLevels;
    }

    // Number of running status timers.
    int getStatusCount() {
        int n = 0;
        for (int i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i] != 0) {
                n++;
            }
        }
        return n;
    }

    // Sets every status timer to v (0 clears all statuses).
    void setStatus(int v) {
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = v;
        }
    }
}
