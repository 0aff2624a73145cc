package unnamed;

/** The name some parts of GameCanvas use for GameConfig. */
class Constants extends GameConfig {
}
