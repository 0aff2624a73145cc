package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static byte cellSize = (byte) (18);
    public static int KEY_RIGHT = 4;
    public static int KEY_BACK = 7;
    public static int MODE_MENU = 5;
    private byte subState;
    private Sprite[] playerSprites;
    private Unit[] playerUnits;
    /**
     * -2 matches no battle state, so nothing animates until one is set.
     */
    private int battleState = -2;
    private int animTick = 0;
    private int popupPhase = 0;
    private Sprite focusSprite;
    /**
     * Monsters step two pixels across for each pixel up or down.
     */
    private int stepX = 2;
    private int stepY = 1;
    private int frameCounter;
    private Sprite[] enemySprites;
    Sprite[] monsters;
    private Unit[] enemyUnits;
    private Sprite cursorSprite;
    private boolean hasSave;
    private int actionMode = 0;
    /**
     * -2 matches no slot in performAttack or updateSpriteState.
     */
    private int activeSlot = -2;
    private int[] anchorPos = new int[2];
    int offsetX;
    int offsetY;
    boolean confirmed;
    int coinCount2;
    int countAc;
    boolean dirty2;
    int creditOffset;

    /**
     * Returns false when (x, y) lies in the diamond of four triangles around the origin, reaching
     * halfWidth across and length up and down. Returns true outside it.
     */
    private boolean hasLineOfSight(Sprite sprite, int x, int y) {
        if (GameConfig.inTriangle(x, y, sprite.originX, sprite.originY, (sprite.originX - sprite.halfWidth), sprite.originY, sprite.originX,
                (sprite.originY + sprite.length))
                || GameConfig.inTriangle(x, y, sprite.originX, sprite.originY, (sprite.originX + sprite.halfWidth), sprite.originY, sprite.originX,
                (sprite.originY + sprite.length))
                || GameConfig.inTriangle(x, y, sprite.originX, sprite.originY, (sprite.originX - sprite.halfWidth), sprite.originY, sprite.originX,
                (sprite.originY - sprite.length))
                || GameConfig.inTriangle(x, y, sprite.originX, sprite.originY, (sprite.originX + sprite.halfWidth), sprite.originY, sprite.originX,
                (sprite.originY - sprite.length))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only monsters with state 1 and timer above 109 move. Every tenth frame a ready monster rolls
     * a new heading, and between rolls it keeps sliding along action 1 or 3.
     */
    private void updateMonsters() {
        int direction;
        if (monsters != null) {
            for (byte i = 0; i < monsters.length; i++) {
                if (monsters[i].state == 1) {
                    if (monsters[i].timer > 109) {
                        if (monsters[i].ready && frameCounter % 10 == 0) {
                            int roll = randomInt(8);
                            direction = 0;
                            // Even rolls only turn the monster, and odd rolls step diagonally.
                            // Move codes passed to canMove are 3 right-down, 0 right-up, 1
                            // left-down and 2 left-up.
                            switch (roll) {
                                case 0:
                                    direction = 0;
                                    monsters[i].facingLeft = false;
                                    break;
                                case 1:
                                    direction = 1;
                                    monsters[i].facingLeft = false;

                                    // canMove probes offsetX/offsetY ahead, while the move itself
                                    // uses stepX/stepY.
                                    if (canMove(monsters[i].x + offsetX, monsters[i].y + offsetY, 3, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 2:
                                    direction = 2;
                                    monsters[i].facingLeft = false;

                                    break;
                                case 3:
                                    direction = 3;
                                    monsters[i].facingLeft = false;

                                    if (canMove(monsters[i].x + offsetX, monsters[i].y - offsetY, 0, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y - stepY);
                                    }

                                    break;
                                case 4:

                                    direction = 0;
                                    monsters[i].facingLeft = true;

                                    break;
                                case 5:
                                    direction = 1;

                                    monsters[i].facingLeft = true;

                                    if (canMove(monsters[i].x - offsetX, monsters[i].y + offsetY, 1, false)) {
                                        monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 6:
                                    direction = 2;
                                    monsters[i].facingLeft = true;

                                    break;
                                case 7:
                                    direction = 3;
                                    monsters[i].facingLeft = true;

                                    if (canMove(monsters[i].x - offsetX, monsters[i].y - offsetY, 2, false)) {
                                        monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y - stepY);
                                    }

                            }
                            monsters[i].setAction(direction);
                        } else {
                            switch (monsters[i].action) {
                                case 1:
                                    if (monsters[i].facingLeft) {
                                        if (canMove(monsters[i].x - offsetX, monsters[i].y + offsetY, 1, false)) {
                                            monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y + stepY);
                                        }
                                    } else if (canMove(monsters[i].x + offsetX, monsters[i].y + offsetY, 3, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y + stepY);
                                    }

                                    break;
                                case 3:
                                    if (monsters[i].facingLeft) {
                                        if (canMove(monsters[i].x - offsetX, monsters[i].y - offsetY, 2, false)) {
                                            monsters[i].moveTo(monsters[i].x - stepX, monsters[i].y - stepY);
                                        }
                                    } else if (canMove(monsters[i].x + offsetX, monsters[i].y - offsetY, 0, false)) {
                                        monsters[i].moveTo(monsters[i].x + stepX, monsters[i].y - stepY);
                                    }

                                    break;
                            }
                        }
                    }
                } else if (monsters[i].ready) {
                    // Monsters not in state 1 only restart their current action when ready.
                    monsters[i].setAction(monsters[i].action);
                }
            }

        }
    }

    private void setSpriteDirection(int kind, Sprite target, int direction) {
        int action = 0;

        // Kinds 0 and 2 use actions 2/3, kinds 1 and 3 use actions 0/1, and kinds 1 and 2 face
        // left. Any other kind gives action 0 and keeps the facing.
        switch (kind) {
            case 0:
                if (direction == 0) {
                    action = 2;
                } else {
                    action = 3;
                }

                target.facingLeft = false;

                break;
            case 1:
                if (direction == 0) {
                    action = 0;
                } else {
                    action = 1;
                }

                target.facingLeft = true;

                break;
            case 2:
                if (direction == 0) {
                    action = 2;
                } else {
                    action = 3;
                }

                target.facingLeft = true;

                break;
            case 3:
                if (direction == 0) {
                    action = 0;
                } else {
                    action = 1;
                }

                target.facingLeft = false;
        }

        // Setting the action only on change keeps a running animation from restarting.
        if (target.action != action) {
            target.setAction(action);
        }

    }

    private void applyStatusEffects(Unit unit) {
        for (byte i = 0; i < unit.statusTimers.length; i++) {
            // Timer index i is handled as case i + 1. Timers 0-6 each drive a stat and run in
            // index order, so when several that touch one stat are active the later index wins.
            // With 0 (attack up) and 3 (attack down) both running, attack ends lowered, and index
            // 6 overrides all three stats.
            switch (i + 1) {
                case 1:
                    if (unit.statusTimers[i] > 0) {
                        // The timer drops before the stat is set, so the tick that reaches 0 still
                        // applies the bonus and the reset to base comes on the next call. Example:
                        // baseAttack 100 gives 100 + 15 + 5 = 120.
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack + unit.baseAttack * 15 / 100 + 5;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[3] == 0 && unit.statusTimers[5] == 0
                            && unit.statusTimers[6] == 0) {
                        // Resets only when no other attack timer (3, 5, 6) is still running, so
                        // ending one effect does not cancel another.
                        unit.attack = unit.baseAttack;
                    }
                    break;
                case 2:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Example: baseDefence 200 gives 200 + 40 + 50 = 290.
                        unit.defence = unit.baseDefence + unit.baseDefence * 20 / 100 + 50;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[4] == 0 && unit.statusTimers[6] == 0) {
                        unit.defence = unit.baseDefence;
                    }
                    break;
                case 3:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.magic = unit.baseMagic + (unit.baseMagic + unit.magicBonus) * 10 / 100 + 2;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[6] == 0) {
                        unit.magic = unit.baseMagic;
                    }
                    break;
                case 4:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack - (unit.baseAttack * 15 / 100 + 5);
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[5] == 0
                            && unit.statusTimers[6] == 0) {
                        unit.attack = unit.baseAttack;
                    }
                    break;
                case 5:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Example: baseDefence 200 gives 200 - (60 + 50) = 90. baseDefence 30
                        // would go to -29, so the floor of 1 applies.
                        unit.defence = Math.max(unit.baseDefence - (unit.baseDefence * 30 / 100 + 50), 1);
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[1] == 0 && unit.statusTimers[6] == 0) {
                        unit.defence = unit.baseDefence;
                    }
                    break;
                case 6:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        // Armored units lose twice the amount. baseAttack 100 drops to 88 normally
                        // and to 76 when KIND_ARMORED.
                        if (unit.getKind() == GameConfig.KIND_ARMORED) {
                            unit.attack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2) * 2;
                            break;
                        }
                        unit.attack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2);
                        break;
                    }

                    if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[3] == 0
                            && unit.statusTimers[6] == 0) {
                        unit.attack = unit.baseAttack;
                    }

                    break;
                case 7:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.attack = unit.baseAttack + unit.baseAttack * 10 / 100;
                        unit.defence = unit.baseDefence + unit.baseDefence * 20 / 100;
                        unit.magic = unit.baseMagic + unit.baseMagic * 10 / 100;
                    } else if (unit.statusTimers[i] == 0 && unit.statusTimers[0] == 0 && unit.statusTimers[1] == 0
                            && unit.statusTimers[2] == 0 && unit.statusTimers[3] == 0 && unit.statusTimers[4] == 0
                            && unit.statusTimers[5] == 0) {
                        unit.attack = unit.baseAttack;
                        unit.defence = unit.baseDefence;
                        unit.magic = unit.baseMagic;
                    }
                    break;
                case 12:
                    // Timers 11 and 20 are only tested for non-zero and never counted down here.
                    // applySkill sets them to -1, so their evasion loss lasts until something else
                    // clears them.
                    if (unit.statusTimers[i] != 0) {
                        unit.evasion = 0;
                    }
                    break;
                case 13:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.evasion = 0;
                    }
                    break;
                case 19:
                    if (unit.statusTimers[i] > 0) {
                        unit.statusTimers[i]--;
                        unit.evasion = 0;
                    }
                    break;
                case 21:

                    if (unit.statusTimers[i] != 0) {
                        unit.evasion = 0;
                    }
            }
        }
    }

    private void applySkill(Unit target, Unit actor) {
        switch (animTick) {
            case 0:
                target.pendingDamage = Math.max(
                        computeDamage(actor.getBaseAttack() + actor.getAttackBonus(), target.getBaseDefense() + target.getDefenseBonus()), 1);
                // Beasts deal three quarters against a target with timer 2 running: 40 becomes 30.
                if (target.statusTimers[2] > 0 && actor.getKind() == GameConfig.KIND_BEAST) {
                    target.pendingDamage = Math.max(target.pendingDamage * 3 / 4, 1);
                }

                // The miss chance is itself rolled, so the odds of a miss change from swing to
                // swing.
                int missChance = randomInt(20);
                if (randomInt(100) < missChance) {
                    // -30000 marks a miss: hp stays untouched
                    target.pendingDamage = -30000;
                }

                if (target.pendingDamage > 0) {
                    cursorSprite.setAction(0);
                    hasSave = true;
                    // Doubling comes before halving, so a hit of 10 with timer 28 on the actor and
                    // timer 29 on the target stays 10.
                    if (actor.statusTimers[28] != 0) {
                        target.pendingDamage *= 2;
                    }

                    if (target.statusTimers[29] != 0) {
                        target.pendingDamage = Math.max(target.pendingDamage / 2, 1);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Skills 1-7 set timer animTick - 1, the same slots applyStatusEffects reads as
                // stat effects 0-6. Skill 7 lasts 400 ticks, the others 300.
                target.statusTimers[animTick - 1] = 300;
                break;
            case 7:
                target.statusTimers[animTick - 1] = 400;
                break;
            case 8:
                // Negative damage heals. maxHp 150 gives 300 / 10 = 30, so pendingDamage is -30.
                target.pendingDamage = -Math.max((target.maxHp << 1) / 10, 1);
                break;
            case 9:
                target.statusTimers[0] = 0;
                target.statusTimers[1] = 0;
                target.statusTimers[2] = 0;
                target.statusTimers[6] = 0;
                break;
            case 10:
                target.statusTimers[3] = 0;
                target.statusTimers[4] = 0;
                target.statusTimers[5] = 0;
                break;
            case 11:
                // Leaves the target at 1 hp. At 0 hp the value is -1, which raises hp to 1.
                target.pendingDamage = target.hp - 1;
                break;
            case 12:
                target.statusTimers[11] = -1;
                break;
            case 13:
                // Example: actor level 30 against target level 20 gives 10 * (5 + 2) = 70.
                target.statusTimers[12] = 10 * (5 + (actor.level - target.level) / 5);
                break;
            case 14:
                // Example: attack 50 gives 200 / 10 = 20, halved to 10 while the target's timer 2
                // runs.
                target.pendingDamage = Math.max((actor.attack << 2) / 10, 1);
                if (target.statusTimers[2] > 0) {
                    target.pendingDamage >>= 1;
                }
                break;
            case 15:
                target.pendingDamage = Math.max(actor.attack * 3 / 10, 1);
                if (target.statusTimers[2] > 0) {
                    target.pendingDamage >>= 1;
                }
                break;
            case 16:
                target.evasion = 0;
                break;
            case 17:
                target.pendingDamage = Math.max((actor.attack << 1) / 10, 1);
                break;
            case 18:
                target.pendingDamage = Math.max(actor.attack * 3 / 10, 1);
                break;
            case 19:
                // target.level must not be 0. Level 10 gives a 20 percent chance and a timer of 50
                // * 3 = 150. Level 80 gives 50, and level 120 gives 0.
                if (randomInt(100) < 10 + 100 / target.level) {
                    target.statusTimers[18] = 50 * (3 - target.level / 40);
                }
                break;
            case 20:
                // Only hits a target with no active status.
                if (target.getStatusCount() == 0) {
                    target.pendingDamage = Math.max(actor.attack * 5 / 100 + 5, 1);
                    target.evasion >>= 1;
                }
                break;
            case 21:
                target.statusTimers[20] = -1;
                break;
            case 22:
                target.pendingDamage = Math.max(actor.attack / 10, 1);
                break;
            case 23:
                target.pendingDamage = -Math.max(target.maxHp * 3 / 10, 1);
                break;
            case 24:
                target.pendingDamage = Math.max(1, target.hp / 3);
                break;
            case 25:
                target.pendingDamage = Math.max(1, target.hp >> 1);
                break;
            case 26:
                target.pendingDamage = Math.max(actor.attack * 12 / 10, 1);
        }

        if (target.pendingDamage == -30000) {
            return;
        }

        // Timer 30 absorbs one positive hit entirely and is then spent. Heals pass through.
        if (target.pendingDamage > 0 && target.statusTimers[30] != 0) {
            target.pendingDamage = 0;
            target.statusTimers[30] = 0;
        }

        // Skills that set no pendingDamage apply whatever value the target still holds, and the
        // battle animation resets it to 0 after each action. The clamp keeps hp in 0..maxHp, so
        // heals cannot overfill.
        target.hp = Math.min(Math.max(target.hp - target.pendingDamage, 0), target.maxHp);
    }

    private void performAttack(Unit target) {
        // Player slots 0-2 all act with the leader's stats, while enemy slots 3-5 act with their
        // own unit. Any other slot, such as the initial -2, does nothing.
        switch (activeSlot) {
            case 0:
            case 1:
            case 2:
                applySkill(target, playerUnits[GameConfig.LEADER_INDEX]);
                break;
            case 3:
            case 4:
            case 5:
                applySkill(target, enemyUnits[activeSlot - 3]);
                break;
            default:
                break;
        }
    }

    private void updateBattleAnimation() {
        // battleState picks who is hit: 0 player 0, 1-2 one other player, 3-5 one enemy, 6 every
        // player, 7 every enemy. popupPhase counts eight frames of shaking, then waits for the
        // effect sprite to finish before clearing damage and checking defeats.
        switch (battleState) {
            case 0:
                // The skill lands only while player 0 still shows the wait pose. Switching to
                // strike or stand right after keeps it from landing twice.
                if (playerSprites[0].action == GameConfig.ACTION_WAIT) {
                    if (activeSlot < 3) {
                        performAttack(playerUnits[0]);
                        playerSprites[0].setAction(GameConfig.ACTION_STRIKE);
                    } else {
                        performAttack(playerUnits[0]);
                        playerSprites[0].setAction(GameConfig.ACTION_STAND);
                    }

                    loadSkillEffect(GameConfig.HERO_SLOTS[0][0], GameConfig.HERO_SLOTS[0][1]);

                    if (focusSprite != null) {
                        if (focusSprite.ready) {
                            focusSprite.setAction(focusSprite.action);
                        }
                    }
                } else if (popupPhase < 8) {
                    popupPhase++;
                } else if (playerSprites[0].ready && popupPhase == 8) {
                    if (focusSprite == null || focusSprite.ready) {
                        focusSprite = null;
                        popupPhase = 0;
                        playerSprites[0].setAction(GameConfig.ACTION_WAIT);
                        playerUnits[0].pendingDamage = 0;
                        handleEnemyDefeats();
                    }
                }

                return;
            case 1:
            case 2:
                if (popupPhase < 8) {
                    // Alternating the x offset by 2 on each frame makes the sprite shake through
                    // frames 0-7.
                    if (popupPhase % 2 == 0) {
                        playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    } else {
                        playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0] + 2, GameConfig.HERO_SLOTS[battleState][1]);
                    }

                    // Damage and the effect load happen once, on frame 0.
                    if (popupPhase == 0) {
                        performAttack(playerUnits[battleState]);
                        loadSkillEffect(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    }

                    popupPhase++;
                    if (focusSprite != null) {
                        if (focusSprite.ready && popupPhase == 1) {
                            focusSprite.setAction(focusSprite.action);
                        }
                    }
                } else if (focusSprite == null || focusSprite.ready) {
                    focusSprite = null;
                    playerSprites[battleState].moveTo(GameConfig.HERO_SLOTS[battleState][0], GameConfig.HERO_SLOTS[battleState][1]);
                    popupPhase = 0;
                    playerUnits[battleState].pendingDamage = 0;
                    handleEnemyDefeats();
                }
                return;
            case 3:
            case 4:
            case 5:
                if (popupPhase < 8) {
                    if (popupPhase % 2 == 0) {
                        enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0],
                                GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    } else {
                        enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0] + 2,
                                GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    }

                    if (popupPhase == 0) {
                        performAttack(enemyUnits[battleState - 3]);
                        loadSkillEffect(GameConfig.ENEMY_SLOTS[battleState - 3][0], GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    }

                    popupPhase++;
                    if (focusSprite != null) {
                        if (focusSprite.ready && popupPhase == 1) {
                            focusSprite.setAction(focusSprite.action);
                        }
                    }
                } else if (focusSprite == null || focusSprite.ready) {
                    focusSprite = null;
                    enemySprites[battleState - 3].moveTo(GameConfig.ENEMY_SLOTS[battleState - 3][0],
                            GameConfig.ENEMY_SLOTS[battleState - 3][1]);
                    popupPhase = 0;
                    enemyUnits[battleState - 3].pendingDamage = 0;
                    handleEnemyDefeats();
                }
                return;
            case 6:
                if (popupPhase < 8) {
                    for (byte i = 0; i < playerSprites.length; i++) {
                        if (playerSprites[i] != null) {
                            if (popupPhase % 2 == 0) {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0], GameConfig.HERO_SLOTS[i][1]);
                            } else {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0] + 2, GameConfig.HERO_SLOTS[i][1]);
                            }

                            if (popupPhase == 0) {
                                performAttack(playerUnits[i]);
                            }

                            // Only player 0 keeps its pendingDamage during a party-wide hit.
                            if (i != 0) {
                                playerUnits[i].pendingDamage = 0;
                            }
                        }
                    }

                    if (popupPhase == 0) {
                        loadSkillEffect(GameConfig.HERO_SLOTS[0][0], GameConfig.HERO_SLOTS[0][1]);
                    }

                    // Skill 20 also shakes the view by moving creditOffset 4 pixels on even
                    // frames.
                    if (animTick == 20) {
                        if (popupPhase % 2 == 0) {
                            creditOffset = 4;
                        } else {
                            creditOffset = 0;
                        }
                    }

                    popupPhase++;
                } else {
                    creditOffset = 0;

                    if (focusSprite == null || focusSprite.ready) {
                        focusSprite = null;

                        for (byte i = 0; i < playerSprites.length; i++) {
                            if (playerSprites[i] != null) {
                                playerSprites[i].moveTo(GameConfig.HERO_SLOTS[i][0], GameConfig.HERO_SLOTS[i][1]);
                                playerUnits[i].pendingDamage = 0;
                            }
                        }

                        popupPhase = 0;
                        handleEnemyDefeats();
                    }
                }
                return;
            case 7:
                if (popupPhase < 8) {
                    for (byte i = 0; i < enemySprites.length; i++) {
                        if (enemySprites[i] != null && enemyUnits[i] != null) {
                            if (popupPhase % 2 == 0) {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0], GameConfig.ENEMY_SLOTS[i][1]);
                            } else {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0] + 2, GameConfig.ENEMY_SLOTS[i][1]);
                            }

                            if (popupPhase == 0) {
                                performAttack(enemyUnits[i]);
                            }
                        }
                    }

                    if (popupPhase == 0) {
                        loadSkillEffect(GameConfig.ENEMY_SLOTS[0][0], GameConfig.ENEMY_SLOTS[0][1]);
                    }

                    if (animTick == 20) {
                        if (popupPhase % 2 == 0) {
                            creditOffset = 4;
                        } else {
                            creditOffset = 0;
                        }
                    }

                    popupPhase++;
                } else {
                    creditOffset = 0;
                    if (focusSprite == null || focusSprite.ready) {
                        focusSprite = null;

                        for (byte i = 0; i < enemySprites.length; i++) {
                            if (enemySprites[i] != null && enemyUnits[i] != null) {
                                enemySprites[i].moveTo(GameConfig.ENEMY_SLOTS[i][0], GameConfig.ENEMY_SLOTS[i][1]);
                                enemyUnits[i].pendingDamage = 0;
                            }
                        }

                        popupPhase = 0;
                        handleEnemyDefeats();
                    }
                }
            default:
                break;
        }

    }

    private void loadSkillEffect(int x, int y) {
        // Slots 46-70 hold effect images. They are emptied first so only the current effect stays
        // loaded.
        byte firstSlot = 46;
        focusSprite = null;
        for (byte i = firstSlot; i < firstSlot + 25; i++) {
            ImageCache.images[i] = null;
        }

        // animTick 0 is a plain attack with no effect, and an id of -1 also means none.
        if (animTick > 0) {
            if (GameConfig.SKILL_EFFECT_IDS[animTick - 1] == -1) {
                return;
            }

            // Effect 59 is drawn through sprite type 14, and skill 14 plays its second action.
            if (GameConfig.SKILL_EFFECT_IDS[animTick - 1] == 59) {
                ImageCache.images[GameConfig.SKILL_EFFECT_IDS[animTick - 1]] = loadImage(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                ImageCache.loadData(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1] + ".dat", GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite = new Sprite(14, GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite.moveTo(x, y);
                if (animTick == 14) {
                    focusSprite.setAction(1);
                } else {
                    focusSprite.setAction(0);
                }
            } else {
                ImageCache.images[GameConfig.SKILL_EFFECT_IDS[animTick - 1]] = loadImage(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                ImageCache.loadData(GameConfig.RESOURCE_DIR + "/" + GameConfig.SKILL_EFFECT_IDS[animTick - 1] + ".dat", GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite = new Sprite(animTick, GameConfig.SKILL_EFFECT_IDS[animTick - 1]);
                focusSprite.setAction(0);
                focusSprite.moveTo(x, y);
            }
        }

    }

    /**
     * The active sprite plays actionMode at anchorPos. Once that animation is ready it returns to
     * its home slot in the wait pose and sets subState to 2.
     */
    private void updateSpriteState() {
        switch (activeSlot) {
            case 0:
            case 1:
            case 2:
                if (playerSprites[activeSlot].action == GameConfig.ACTION_WAIT) {
                    playerSprites[activeSlot].moveTo(anchorPos[0], anchorPos[1]);
                    playerSprites[activeSlot].setAction(actionMode);
                } else if (playerSprites[activeSlot].ready) {
                    playerSprites[activeSlot].moveTo(GameConfig.HERO_SLOTS[activeSlot][0], GameConfig.HERO_SLOTS[activeSlot][1]);
                    playerSprites[activeSlot].setAction(GameConfig.ACTION_WAIT);
                    subState = 2;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (enemySprites[activeSlot - 3].action == GameConfig.ACTION_ENEMY_WAIT) {
                    enemySprites[activeSlot - 3].moveTo(anchorPos[0], anchorPos[1]);
                    enemySprites[activeSlot - 3].setAction(actionMode);
                } else if (enemySprites[activeSlot - 3].ready) {
                    enemySprites[activeSlot - 3].moveTo(GameConfig.ENEMY_SLOTS[activeSlot - 3][0], GameConfig.ENEMY_SLOTS[activeSlot - 3][1]);
                    enemySprites[activeSlot - 3].setAction(GameConfig.ACTION_ENEMY_WAIT);
                    subState = 2;
                }
                break;
        }
    }

    private void checkSkillHit(Unit unit, int rowIdx) {
        if (unit.getSkillIds() != null) {

            boolean isSkill = false;
            // Index 0 decides the path. A first skill id above 0 means each skill is rolled
            // against its chance until selectAction accepts one. For rowIdx 3 and up, no accepted
            // skill falls back to a plain attack on player 0 (battleState 0, animTick 0).
            for (int i = 0; i < unit.getSkillIds().length; i++) {
                if (unit.getSkillIds()[0] > 0) {
                    if (randomInt(100) < unit.getSkillChances()[i] && this.selectAction(unit.getSkillIds()[i], rowIdx, unit.getSkillLevels()[i])) {
                        isSkill = true;
                        break;
                    }
                } else if (rowIdx >= 3) {
                    this.battleState = 0;
                    this.animTick = 0;
                    return;
                }
            }

            if (!isSkill && rowIdx >= 3) {
                this.battleState = 0;
                this.animTick = 0;
            }

        } else if (rowIdx >= 3) {
            this.battleState = 0;
            this.animTick = 0;
        }
    }

    private int findIdleUnit(Unit[] units, int rowIdx) {
        byte result = -1;

        for (byte i = 0; i < units.length; i++) {
            // rowIdx must be at least 1. A unit whose timer rowIdx - 1 is 0 counts as idle, and -1
            // is returned when none qualifies.
            if (units[i] != null && units[i].statusTimers[rowIdx - 1] == 0) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Ties keep the first unit. With no live unit, or all at 0 hp, this returns 0, which is also a
     * valid index.
     */
    private int findMaxHpUnit(Unit[] units) {
        byte index = 0;
        int maxHp = 0;

        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].getCurrentHp() > maxHp) {
                maxHp = units[i].getCurrentHp();
                index = i;
            }
        }

        return index;
    }

    private int findMinHpUnit(Unit[] units) {
        byte index = 0;
        int minHp = 0;

        for (byte i = 0; i < units.length; i++) {
            // 0 doubles as "nothing found yet", so after a unit at 0 hp the next non-null unit
            // replaces it.
            if (units[i] != null && (minHp == 0 || units[i].getCurrentHp() < minHp)) {
                minHp = units[i].getCurrentHp();
                index = i;
            }
        }

        return index;
    }

    private boolean canUseSkill(int targetClass, Unit unit) {
        boolean canUse = true;

        switch (targetClass) {
            case 2:
                // Class 2 needs at least one of timers 0-2 active.
                if (unit.statusTimers[0] == 0 && unit.statusTimers[1] == 0 && unit.statusTimers[2] == 0) {
                    return false;
                }
                break;
            case 3:
                // Class 3 is allowed only at a quarter of max hp or below: maxHp 100 allows hp up
                // to 25. Other classes are always allowed.
                if (unit.getCurrentHp() > unit.getMaxHp() >> 2) {
                    return false;
                }
        }

        return canUse;
    }
}
