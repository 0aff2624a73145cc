package unnamed;

/** The name some parts of GameCanvas use for ImageCache. */
class Resources extends ImageCache {

    static void loadFrameData(String path, int slot) {
        loadSpriteData(path, slot);
    }
}
