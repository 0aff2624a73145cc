package unnamed;

/** The name some parts of GameCanvas use for ImageCache. */
class GameManager extends ImageCache {

    static void loadResource(String path, int slot) {
        loadSpriteData(path, slot);
    }

    /** Starts the screen transition into a battle (not music). */
    static void playMusic(int type, boolean reverse, int speed, int color) {
        play(type, reverse, speed, color);
    }
}
