package unnamed;

/**
 * An item: a template in the static item table (index id - 1), or a copy of one held in the
 * bag, where it also carries the equipped flag.
 */
public class InventoryItem {
    // 0 usable, 1 story item, 2 weapon, 3 armour, 4 accessory.
    int kind;
    private int id;
    private String name;
    private int price;
    // Index into GameConfig.itemAllowedMaps: which maps' shops sell it.
    private int category;
    // Effect codes (1-based into GameConfig.itemTypeNames) and their amounts.
    private byte[] effectTypes;
    private int[] effectValues;
    // 1 while equipped.
    private int equipped;

    public InventoryItem(int id, String name, int price, int kind, int category, byte[] effectTypes, int[] effectValues) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.kind = kind;
        this.category = category;
        this.effectTypes = effectTypes;
        this.effectValues = effectValues;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public int getPrice() { return price; }
    public int getKind() { return kind; }
    public int getCategory() { return category; }
    public byte[] getEffectTypes() { return effectTypes; }
    public int[] getEffectValues() { return effectValues; }
    public int getEquipped() { return equipped; }
    public void setEquipped(int v) { equipped = v; }
    // Other names some parts of the canvas use for the price and the effects.
    public int getValue() { return price; }
    public byte[] getAttrTypes() { return effectTypes; }
    public int[] getAttrValues() { return effectValues; }
    // Other names for the equipped flag.
    public int getEquipState() { return equipped; }
    public int getState() { return equipped; }
    public void setState(int v) { equipped = v; }
    public int getCount() { return equipped; }
    public void setCount(int v) { equipped = v; }

    /** A fresh, unequipped copy of this template. */
    public InventoryItem copy() {
        return new InventoryItem(id, name, price, kind, category, effectTypes, effectValues);
    }
}
