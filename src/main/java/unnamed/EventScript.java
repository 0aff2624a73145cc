package unnamed;

/**
 * One event script, read from dataPath + "/event" + id + ".dat" by GameCanvas.loadEventFile.
 * Each step has triggers (all must pass) and actions; byte 0 of each is its type.
 */
final class EventScript {
    /** [step][trigger][params] */
    byte[][][] triggers;
    /** [step][action][params] */
    byte[][][] actions;
    /** lines shown by action 2 (startDialog) */
    String[] texts;
    /** event number = index into EventTable.rules */
    int id;

    final byte[][][] getTriggers() {
        return triggers;
    }

    final byte[][][] getActions() {
        return actions;
    }
}
