package unnamed;

/** The name some parts of GameCanvas use for EventTable. */
class ItemData extends EventTable {
}
