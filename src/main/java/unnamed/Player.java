package unnamed;

/**
 * The hero's stats record (gameData.player). HP is kept in tens; screens show it multiplied by 10.
 * The save code reads level, hp, gold and experience directly.
 */
public class Player {
    String name;
    int level;
    int hp;
    int maxHp;
    int attack;
    int defense;
    int agility;
    int gold;
    int experience;
    // Experience total at which the next level starts (level table column 0).
    int nextExp;

    public String getName() { return name; }
    public void setName(String s) { name = s; }
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getHp() { return hp; }
    public void setHp(int v) { hp = v; }
    public int getMaxHp() { return maxHp; }
    public void setMaxHp(int v) { maxHp = v; }
    public int getAttack() { return attack; }
    public void setAttack(int v) { attack = v; }
    public int getDefense() { return defense; }
    public void setDefense(int v) { defense = v; }
    public int getAgility() { return agility; }
    public void setAgility(int v) { agility = v; }
    public int getMoney() { return gold; }
    public void setMoney(int v) { gold = v; }
    public int getExp() { return experience; }
    public void setExp(int v) { experience = v; }
    public int getNextExp() { return nextExp; }
    public void setNextExp(int v) { nextExp = v; }

    // Other names loadSavedState and applyItemEffect use: the save holds hp (2 bytes) and
    // experience (4 bytes); getStageIndex is the level, getCount/setCount the exp to the next one.
    public void setPoints(int v) { hp = v; }
    public int getBonus() { return experience; }
    public void setBonus(int v) { experience = v; }
    public int getStageIndex() { return level; }
    public int getCount() { return nextExp; }
    public void setCount(int v) { nextExp = v; }
}
