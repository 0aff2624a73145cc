package unnamed;

/** The name some parts of GameCanvas use for GameConfig. */
class Config extends GameConfig {
}
