/*
 * Runs every enemy kind: per-tick movement and attacks, damage, drawing, and a ring buffer of
 * enemy shots shared by all enemies. The action lives in state[0] and the kind in state[1];
 * setAction maps that pair to a body animation and, for dying and wreck actions, restarts the
 * explosion sprite. updateEnemy advances timers and the explosion, dispatches to movement helpers
 * by action and kind, and ends finished explosions as wreck or dead. hit lowers hit points and
 * starts the dying action that updateEnemy then plays out. fire appends shots at projectileHead
 * and drawProjectiles draws from projectileTail.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slots of the inherited state array used throughout: state[0] action, state[1] kind, state[2] hit
 * points (hit subtracts damage and treats zero or less as a kill), state[3] score value (added to
 * the score and shown as "+value"), and state[5] speed in world units per tick for most movers.
 * Slots 6, 8, 9, 10 and 14 are reused per kind as timers, headings, turn directions or lengths, so
 * check every kind that reads a slot before giving it a new meaning.
 */
final class Enemy extends Actor {
    // circular buffer of enemy projectiles (70 slots): head is the next slot to write, tail the oldest
    static short projectileHead;
    static short projectileTail;

    /**
     * Parallel arrays indexed by ring slot 0 to 69, so each needs at least 70 elements before fire
     * or drawProjectiles runs. Slots from projectileTail up to, but not including, projectileHead
     * are in use; fire refuses to write when advancing the head would meet the tail, so at most 69
     * shots are queued at once.
     */
    static boolean[] projectileActive;
    /**
     * World coordinates in the same fixed-point units as posX and posY, 1024 per screen pixel, as
     * drawProjectiles shows by shifting (x - cameraX) right by 10.
     */
    static int[] projectileX;
    static int[] projectileY;
    /**
     * Per-tick velocity in world units; fire gives each shot a speed of about 3 pixels (3072) per
     * tick.
     */
    static int[] projectileVelX;
    static int[] projectileVelY;
    /**
     * Copied from isLargeType of the firing enemy when the shot is queued.
     */
    static boolean[] projectileHitsWalls;

    /**
     * Cleared at the start of every updateEnemy call and set again only by the branches that want
     * the explosion sprite visible; paintEnemy draws sprite as its final step only while this is
     * true.
     */
    boolean showExplosion = false;
    /**
     * Set on every tick a kind 29 enemy spends in its wreck action 34; kind 19 stops following
     * waypoints and stops updating its child once it is set.
     */
    static boolean bossDefeated;
    /**
     * Set when a kind 29 enemy rises to within 40 pixels (40960) of the camera top; a kind 19 with
     * a negative first waypoint y waits for it before moving.
     */
    static boolean bossAppeared;

    /**
     * Second explosion animation, created in setAction(1) for kinds 4, 5, 16 and 17. A non-null
     * limb makes a finished explosion lead to the wreck action 34 instead of dead, and paintEnemy
     * draws it before the body.
     */
    private Limb limb = null;
    /**
     * Attached animation used by kinds 12, 21, 22, 24 and 28. It starts null and this class only
     * clears it, so whatever creates those kinds has to set it; several update and paint paths
     * dereference it without a null check. Dying kinds 22 and 24 drop it.
     */
    Limb bodyLimb = null;

    static boolean smallEnemyAhead;

    /**
     * Decoy actor spawned by dodgeThreats for kinds 22 and 24 when an actor targeting this enemy
     * comes within 96 pixels (98304); dodgeThreats forgets it once its own state[0] becomes 1,
     * which allows a new one to spawn.
     */
    Actor shadow = null;

    /**
     * Uses size 50 and layer -1 for the Actor base; the six-argument form hands its values
     * straight to Actor.
     */
    Enemy(int x, int y, int frameSetId, int frame) {
        this(50, x, y, frameSetId, frame, -1);
    }

    Enemy(int size, int x, int y, int frameSetId, int frame, int layer) {
        super(size, x, y, frameSetId, frame, layer);
    }

    /**
     * Records the new action in state[0] and picks the body animation for this kind; dying action
     * 1 also swaps the explosion sprite's frame set, restarts it and may create limb, and wreck
     * action 34 restarts the explosion for some kinds. Setting the current action again returns at
     * once, so nothing restarts, and a caller that needs to replay an action must change state[0]
     * first. Actions with no case, such as 2, 9 and 35, only store the number.
     */
    final void setAction(int action) {
        if (action == state[0]) {
            return;
        }
        state[0] = action;
        switch (action) {
            case 0:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(0);
                    return;
                }
                if (state[1] == 15) {
                    setAnimation(0);
                    return;
                }
                setAnimation(0);
                return;
            case 1:
                // Dying: the body animation, the explosion frame set (sprites[35] or sprites[36])
                // and the explosion animation all depend on the kind. sprite.restart makes
                // sprite.isFinished, which updateEnemy uses to end the death, refer to this new
                // explosion.
                switch (state[1]) {
                    case 4:
                        setAnimation(17);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 2);
                        sprite.restart();
                        // Each tileset owns a pair of limb animations: the even one, 2 *
                        // tilesetId, plays first and updateEnemy switches to the odd one, 1 + 2 *
                        // tilesetId, when it ends; tilesetId 3 gives 6 and then 7.
                        limb = new Limb(GameCanvas.sprites[31]);
                        limb.setAnimation((short) (2 * Stage.tilesetId));
                        limb.restart();
                        break;
                    case 5:
                        setAnimation(17);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 2);
                        sprite.restart();
                        limb = new Limb(GameCanvas.sprites[31]);
                        limb.setAnimation((short) (2 * Stage.tilesetId));
                        limb.restart();
                        break;
                    case 8:
                        // The death animation follows the current facing: frame 3 gives animation
                        // 5 + 6 = 11.
                        setAnimation(5 + (frame << 1));
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 3);
                        sprite.restart();
                        break;
                    case 9:
                        setAnimation(8);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 5);
                        sprite.restart();
                        break;
                    case 15:
                    case 23:
                        setAnimation(8);
                        sprite.frameSet = GameCanvas.sprites[36];
                        sprite.setAnimation((short) 7);
                        sprite.restart();
                        break;
                    case 16:
                    case 17:
                        setAnimation(16);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 2);
                        sprite.restart();
                        limb = new Limb(GameCanvas.sprites[31]);
                        limb.setAnimation((short) (2 * Stage.tilesetId));
                        limb.restart();
                        break;
                    case 19:
                        // Moves the enemy down by half its current frame height before the death
                        // animation replaces that frame; a 40 pixel frame moves it (40 << 10) / 2
                        // = 20480, which is 20 pixels.
                        posY += (GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) << 10) / 2;
                        setAnimation(17);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 2);
                        sprite.restart();
                        break;
                    case 20: {
                        // The explosion animation number is read from column 4 of the first hit
                        // box of the current frame.
                        int[][] boxes = buildHitBoxes();
                        sprite.frameSet = GameCanvas.sprites[36];
                        sprite.setAnimation((short) boxes[0][4]);
                        sprite.restart();
                        setAnimation(4);
                        break;
                    }
                    case 22:
                    case 24:
                        setAnimation(18);
                        sprite.frameSet = GameCanvas.sprites[36];
                        sprite.setAnimation((short) 3);
                        sprite.restart();
                        // Dropping bodyLimb stops paintEnemy, which null-checks it for these
                        // kinds, from drawing the attached part after death.
                        bodyLimb = null;
                        break;
                    case 25:
                        setAnimation(18);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 3);
                        sprite.restart();
                        break;
                    case 26:
                    case 27:
                        setAnimation(17);
                        sprite.frameSet = GameCanvas.sprites[36];
                        sprite.setAnimation((short) 3);
                        sprite.restart();
                        break;
                    case 28:
                        setAnimation(8);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 4);
                        sprite.restart();
                        break;
                    case 29:
                        // Kind 29 goes straight to the wreck action; the nested call stores 34 and
                        // starts explosion animation 6, and frameIndex is still reset below once
                        // it returns.
                        setAction(34);
                        break;
                    default: {
                        if (state[1] == 6 && state[8] != 0) {
                            int[][] boxes = buildHitBoxes();
                            sprite.frameSet = GameCanvas.sprites[36];
                            sprite.setAnimation((short) boxes[0][4]);
                            sprite.restart();
                            setAnimation(8);
                            break;
                        }
                        int[][] boxes = buildHitBoxes();
                        setAnimation(8);
                        sprite.frameSet = GameCanvas.sprites[36];
                        sprite.setAnimation((short) boxes[0][4]);
                        sprite.restart();
                        setAnimation(8);
                        break;
                    }
                }
                // Every dying branch, kind 29's nested call included, ends here with the body
                // animation starting from its first frame.
                frameIndex = 0;
                return;
            case 3:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(2);
                    return;
                }
                setAnimation(2);
                return;
            case 4:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(3);
                    return;
                }
                setAnimation(3);
                return;
            case 5:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(6);
                    return;
                }
                setAnimation(6);
                return;
            case 6:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(7);
                    return;
                }
                setAnimation(7);
                return;
            case 7:
                if (state[1] == 6 && state[8] != 0) {
                    break;
                }
                setAnimation(4);
                return;
            case 8:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(5);
                    return;
                }
                setAnimation(5);
                return;
            // Picks one of two animations by the half of the world the enemy is in: left of
            // worldWidth / 2 gives 7, otherwise 6.
            case 11:
                if (posX < Stage.worldWidth / 2) {
                    setAnimation(7);
                    return;
                }
                setAnimation(6);
                return;
            // Only a kind 6 with nonzero state[8] gets animation 10 here; others keep their
            // current animation. updateEnemy's action 12 launches missiles halfway through it and
            // returns to action 0 when it ends.
            case 12:
                if (state[1] == 6 && state[8] != 0) {
                    setAnimation(10);
                    return;
                }
                return;
            case 13:
            case 16:
                setAnimation(10);
                return;
            case 14:
                setAnimation(9);
                return;
            case 15:
                setAnimation(1);
                return;
            case 17:
                setAnimation(2);
                return;
            case 18:
                setAnimation(4);
                return;
            case 19:
                setAnimation(3);
                return;
            case 20:
                setAnimation(5);
                return;
            case 21:
                setAnimation(6);
                return;
            case 22:
                setAnimation(7);
                return;
            case 23:
                setAnimation(0);
                return;
            case 24:
                setAnimation(2);
                return;
            case 25:
                setAnimation(1);
                return;
            case 26:
                setAnimation(3);
                return;
            case 27:
                setAnimation(16);
                sprite.frameSet = GameCanvas.sprites[35];
                sprite.setAnimation((short) 0);
                sprite.restart();
                return;
            case 30:
                break;
            // Action 33 follows a finished death animation: kinds 4 and 5 show animation 18, kinds
            // 16 and 17 animation 17, and the rest keep their last frame, which paintEnemy hides
            // for every kind but 16 and 17.
            case 33:
                switch (state[1]) {
                    case 4:
                    case 5:
                        setAnimation(18);
                        return;
                    case 16:
                    case 17:
                        setAnimation(17);
                        break;
                    default:
                        break;
                }
                return;
            // Wreck action: kind 25 gets body animation 20 with explosion animation 7, kind 29
            // keeps its body and gets explosion animation 6, and kinds 8 and 19 keep their death
            // animation, which updateEnemy waits out before setting dead.
            case 34:
                switch (state[1]) {
                    case 4:
                    case 5:
                        setAnimation(18);
                        return;
                    case 8:
                        return;
                    case 16:
                    case 17:
                        setAnimation(17);
                        return;
                    case 19:
                        return;
                    case 25:
                        setAnimation(20);
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 7);
                        sprite.restart();
                        break;
                    case 29:
                        sprite.frameSet = GameCanvas.sprites[35];
                        sprite.setAnimation((short) 6);
                        sprite.restart();
                        return;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
        // Reached only from action 30 and from action 7 of a kind 6 with nonzero state[8]; every
        // other case returns before this line.
        setAnimation(4);
    }

    // true for the large enemy types; turrets attached to a parent defer to it
    final boolean isLargeType() {
        // Walks up the owner chain: a kind 16 or 17 with an owner takes its owner's answer, so
        // that owner must be an Enemy for the cast to hold. A turret on a kind 29 counts as large,
        // one on a kind 0 does not, and an unowned 16 or 17 counts as large by itself.
        Actor actor = this;
        while (true) {
            switch (actor.state[1]) {
                case 4:
                case 5:
                case 8:
                case 13:
                case 19:
                case 25:
                case 29:
                    return true;
                case 16:
                case 17:
                    if (actor.owner != null) {
                        actor = (Enemy) actor.owner;
                        continue;
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Runs once per tick for each enemy, and the order matters: the hit timer and side indicator
     * first, then the explosion sprite is placed before anything can change the action, then the
     * marker test, then the action switch. Living actions mostly return from that switch; actions
     * 1 and 2 fall into the dying switch and action 33 skips it, and all three end in the final
     * check that turns a finished explosion into the wreck action or dead.
     */
    final void updateEnemy() {
        // state[11] is a two-sided timer. hit sets it to 15 and positive values count down to
        // zero. Negative values count up toward zero, except that values below -40 hold until the
        // enemy is fully in view, then jump to -30 and set state[13] to -1 when the enemy is right
        // of the screen centre or 1 otherwise.
        if (state[11] > 0) {
            state[11]--;
        } else if (state[11] < 0) {
            if (state[11] < -40) {
                if (isFullyInView()) {
                    state[11] = -30;
                    state[13] = posX > Stage.cameraX + (GameCanvas.screenWidth << 10) / 2 ? -1 : 1;
                }
            } else {
                state[11]++;
            }
        }
        // Flips state[13] only once posX is more than 32 pixels past the screen centre, so it does
        // not flicker near the middle; on a 240 pixel screen it turns to 1 left of 88 pixels and
        // to -1 right of 152 pixels, both measured from cameraX.
        if (state[13] < 0 && posX < Stage.cameraX + (GameCanvas.screenWidth / 2 - 32 << 10)) {
            state[13] = 1;
        } else if (state[13] > 0 && posX > Stage.cameraX + (GameCanvas.screenWidth / 2 + 32 << 10)) {
            state[13] = -1;
        }

        // Only unowned enemies place and advance their explosion sprite in this block; owned
        // enemies skip it entirely.
        showExplosion = false;
        if (owner == null) {
            if (state[1] != 16 && state[1] != 17) {
                if (state[0] != 1 && state[0] != 33) {
                    if (34 == state[0]) {
                        if (25 == state[1]) {
                            showExplosion = true;
                            sprite.setPosition(posX - Stage.cameraX >> 10,
                                    (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(0) / 2);
                            sprite.update();
                        }
                        if (29 == state[1]) {
                            showExplosion = true;
                            sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
                            sprite.update();
                        }
                    } else {
                        // While alive the sprite stays on animation 1 and moves with the body,
                        // half a frame below posY except for kind 14; showExplosion stays false,
                        // so it is advanced but not drawn.
                        sprite.setAnimation((short) 1);
                        if (14 == state[1]) {
                            sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
                        } else {
                            sprite.setPosition(posX - Stage.cameraX >> 10,
                                    (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(0) / 2);
                        }
                        sprite.update();
                    }
                } else if (8 == state[1]) {
                    showExplosion = true;
                    sprite.setPosition(posX - Stage.cameraX >> 10,
                            (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) / 2);
                    sprite.update();
                } else {
                    showExplosion = true;
                    sprite.setPosition(posX - Stage.cameraX >> 10,
                            (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(0) / 2);
                    sprite.update();
                }
            } else if (state[0] == 27) {
                if (sprite != null) {
                    showExplosion = true;
                    sprite.setPosition(posX - Stage.cameraX >> 10,
                            (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(0) / 2);
                    sprite.update();
                }
            } else {
                // In any other action an unowned kind 16 or 17 keeps its sprite on the body and
                // shows it only while dying, in actions 1 and 33.
                sprite.setPosition(posX - Stage.cameraX >> 10,
                        (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].frameHeight(0) / 2);
                sprite.update();
                if (state[0] == 1 || state[0] == 33) {
                    showExplosion = true;
                }
            }
        }

        // In modes 0 and 5 the player's marker touching a large live enemy marks the stage, unless
        // the player is facing right or retreating.
        if (Stage.stageIndex != 9 && !Stage.markerTouched && isLargeType() && state[0] != 34 && owner == null
                && 13 != state[1] && (Stage.gameMode == 0 || Stage.gameMode == 5)
                && !PlayerShip.facingRight && !PlayerShip.retreating
                && Actor.boxesOverlap(Actor.player.markerBounds(), 1, buildHitBoxes(), getPointCount())) {
            // Set once per stage; because of the short-circuit order, buildHitBoxes runs only
            // after every cheaper test has passed. paintEnemy repeats this overlap test to flash
            // the corner markers.
            Stage.markerTouched = true;
        }

        // Only actions 1 and 2 break out of the switch into the dying code below; action 33 leaves
        // the labelled block so only the final explosion check runs, and every other action
        // returns from inside the switch.
        handled: {
            switch (state[0]) {
                case 1:
                    break;
                case 2:
                    if (isAnimFinished()) {
                        // Kind 18 dies through action 2; when its animation ends, the first
                        // spareObjects slot holding this enemy, searched from 9 down to 0, is
                        // cleared.
                        for (int i = 9; i >= 0; i--) {
                            if (this == Stage.spareObjects[i]) {
                                Stage.spareObjects[i] = null;
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    if (state[1] == 6 && state[8] != 0) {
                        // A kind 6 with nonzero state[8] rises one pixel per tick during its
                        // attack action.
                        posY -= 1024;
                    }
                    if (isAnimFinished()) {
                        setAction(0);
                        return;
                    }
                    // Fires at the middle of the attack animation: with 8 frames, launchMissiles
                    // runs when frameIndex is 4. The finished test comes first, so the last tick
                    // returns to action 0 instead of firing.
                    if (state[1] == 6 && state[8] != 0
                            && GameCanvas.sprites[spriteSet].frameCountOf(frame) / 2 == frameIndex) {
                        launchMissiles();
                        return;
                    }
                    return;
                case 27:
                    // When the explosion ends, the sprite is dropped and the body shows animation
                    // 17; later ticks still return from this case, so the final check never
                    // touches the null sprite.
                    if (sprite != null && sprite.isFinished()) {
                        setAnimation(17);
                        sprite = null;
                        showExplosion = false;
                        return;
                    }
                    return;
                case 33:
                    break handled;
                case 34:
                    // Wreck action: kinds 8 and 19 become dead when their animation ends, and the
                    // explosions of kinds 25 and 29 move on to follow-up animations 11 and 10.
                    switch (state[1]) {
                        case 8:
                        case 19:
                            if (isAnimFinished()) {
                                dead = true;
                            }
                            break;
                        case 25:
                            if (sprite.isFinished()) {
                                sprite.setAnimation((short) 11);
                            }
                            break;
                        case 29:
                            bossDefeated = true;
                            if (sprite.isFinished()) {
                                sprite.setAnimation((short) 10);
                            }
                            // The menu opens only once the wreck has dropped below the bottom of
                            // the screen and no transition or pause is running; it is set again on
                            // each such tick.
                            if (posY > Stage.cameraY + (GameCanvas.screenHeight << 10) && !Stage.transitionActive
                                    && Stage.pauseTimer <= 0) {
                                Stage.menuVisible = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (limb != null) {
                        limb.update();
                        return;
                    }
                    return;
                default:
                    // Kinds 4, 5, 8, 12, 13, 16, 19, 21, 22, 28 and 29 never launch missiles from
                    // here, and kind 25 only while the player is not retreating; launching also
                    // needs game mode 0, 5 or 6.
                    if (state[1] != 4 && state[1] != 12 && state[1] != 13 && state[1] != 28
                            && (state[1] != 25 || !PlayerShip.retreating) && state[1] != 5 && state[1] != 8
                            && state[1] != 29 && state[1] != 19 && state[1] != 21 && state[1] != 22
                            && state[1] != 16 && (Stage.gameMode == 0 || 5 == Stage.gameMode || 6 == Stage.gameMode)) {
                        // state[6] counts down every tick and launchMissiles sets it back to 60. A
                        // launch also needs the enemy inside the world horizontally, fewer than 4
                        // missiles on the stage and the player less than a screen height below it;
                        // while state[6] stays at or below zero the test repeats each tick.
                        state[6]--;
                        if (state[6] <= 0 && posX > 0 && posX < Stage.worldMaxX && Stage.missileCount < 4
                                && Actor.player.posY - posY >> 10 < GameCanvas.screenHeight) {
                            if (state[1] == 6 && state[8] != 0) {
                                // A kind 6 with nonzero state[8] does not fire here: once it is a
                                // third of its frame height below the camera top it starts action
                                // 12, whose animation launches the missiles.
                                if (Stage.cameraY + (GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) << 10) / 3 <= posY) {
                                    setAction(12);
                                }
                            } else {
                                launchMissiles();
                            }
                        }
                    }
                    switch (state[1]) {
                        case 0:
                            // Kind 0 flies straight along the angle in state[8] at speed state[5];
                            // the table values are scaled by 1000, hence the division.
                            posY += GameCanvas.cosDeg(state[8]) * state[5] / 1000;
                            posX += GameCanvas.sinDeg(state[8]) * state[5] / 1000;
                            return;
                        case 1:
                        case 18:
                            // Kinds 1 and 18 fall at speed state[5] while moveAlongPath steers
                            // them sideways toward each waypoint's x.
                            posY += state[5];
                            moveAlongPath();
                            advanceSideStep();
                            return;
                        case 2:
                            posY += state[5];
                            // Kind 2 dodges only while its y lies inside the view; once below it,
                            // action 9 is set, which setAction stores without changing the
                            // animation.
                            if (posY > Stage.cameraY && posY < Stage.cameraY + Stage.viewHeight) {
                                dodgeThreats();
                            } else if (posY > Stage.cameraY + Stage.viewHeight) {
                                setAction(9);
                            }
                            advanceSideStep();
                            return;
                        case 4: {
                            // Child 0 sits on the last hit box whose flag column is 1, since the
                            // loop keeps overwriting; with no such box the child goes to world
                            // origin (0, 0).
                            int[][] boxes = buildHitBoxes();
                            int anchorX = 0;
                            int anchorY = 0;
                            for (int i = 0; i < pointCount; i++) {
                                if (boxes[i][4] == 1) {
                                    anchorX = boxes[i][0];
                                    anchorY = boxes[i][1];
                                }
                            }
                            children[0].posX = anchorX;
                            children[0].posY = anchorY;
                            children[0].update();
                            return;
                        }
                        case 5: {
                            // state[4] equal to 2 freezes waypoint movement while the child keeps
                            // tracking the boxes.
                            if (2 != state[4]) {
                                followWaypoints();
                            }
                            int[][] boxes = buildHitBoxes();
                            int anchorX = 0;
                            int anchorY = 0;
                            for (int i = 0; i < pointCount; i++) {
                                if (boxes[i][4] == 1) {
                                    anchorX = boxes[i][0];
                                    anchorY = boxes[i][1];
                                }
                            }
                            children[0].posX = anchorX;
                            children[0].posY = anchorY;
                            children[0].update();
                            return;
                        }
                        case 6:
                            descendIntoView();
                            dodgeThreats();
                            advanceSideStep();
                            return;
                        case 8:
                        case 29: {
                            if (2 != state[4]) {
                                if (29 == state[1]) {
                                    // Kind 29 starts its music once, guarded by inputUpActive, is
                                    // held at the horizontal centre, and rises one pixel per tick
                                    // while more than 40 pixels (40960) below the camera top.
                                    if (isInView() && !Stage.inputUpActive) {
                                        Stage.stopMusicAndEffect();
                                        Sound.queueSound(32768, -1);
                                        Stage.inputUpActive = true;
                                    }
                                    posX = Stage.worldWidth / 2;
                                    if (posY > Stage.cameraY + 40960) {
                                        bossAppeared = true;
                                        posY -= 1024;
                                    }
                                } else {
                                    updateChase();
                                }
                            }
                            // Child i sits on box size - 1 - i: with 5 boxes and 3 children they
                            // use boxes 4, 3 and 2. A child whose kind has become 21 is handed to
                            // the stage object list and removed from children.
                            int[][] boxes = buildHitBoxes();
                            int size = getPointCount();
                            // children follow the boxes in reverse order
                            for (int i = 0; i < children.length; i++) {
                                if (children[i] != null) {
                                    if (children[i].state[1] == 21) {
                                        Stage.addObject(children[i]);
                                        children[i] = null;
                                    } else {
                                        children[i].posX = boxes[size - 1 - i][0];
                                        children[i].posY = boxes[size - 1 - i][1];
                                        children[i].update();
                                    }
                                }
                            }
                            return;
                        }
                        case 9:
                            if (isInView() && !Stage.inputUpActive) {
                                Stage.stopMusicAndEffect();
                                Sound.queueSound(32768, -1);
                                Stage.inputUpActive = true;
                            }
                            descendIntoView();
                            dodgeThreats();
                            advanceSideStep();
                            // Each child sits on the sprite part with its own index in the current
                            // frame, placed with this enemy's flags XORed with the frame's flip
                            // flags and offset from the body position in world units.
                            if (children != null) {
                                for (int i = 0; i < children.length; i++) {
                                    if (children[i] != null) {
                                        int segmentIndex = i;
                                        short spriteId = GameCanvas.sprites[spriteSet].frameIndices[frame][frameIndex];
                                        int flags = this.flags ^ GameCanvas.sprites[spriteSet].flipFlags[frame][frameIndex];
                                        short partId = GameCanvas.sprites[spriteSet].partLists[spriteId][segmentIndex];
                                        int partX = GameCanvas.sprites[spriteSet].getPartX(partId, spriteId, segmentIndex, flags);
                                        int partY = GameCanvas.sprites[spriteSet].getPartY(partId, spriteId, segmentIndex, 0, flags);
                                        children[i].posX = posX + (partX << 10);
                                        children[i].posY = posY + (partY << 10);
                                        children[i].update();
                                    }
                                }
                                return;
                            }
                            return;
                        case 12: {
                            // Kind 12 hangs bodyLimb on a box flagged 1; the loop runs from the
                            // last box down, so the lowest such index wins. The limb takes screen
                            // coordinates, hence the camera offset.
                            updateHover();
                            int[][] boxes = buildHitBoxes();
                            int size = getPointCount();
                            int anchorX = 0;
                            int anchorY = 0;
                            for (int i = size - 1; i >= 0; i--) {
                                if (1 == boxes[i][4]) {
                                    anchorX = boxes[i][0];
                                    anchorY = boxes[i][1];
                                }
                            }
                            bodyLimb.setPosition(anchorX - Stage.cameraX >> 10, anchorY - Stage.cameraY >> 10);
                            bodyLimb.update();
                            return;
                        }
                        case 13:
                            updateBeamEmitter();
                            return;
                        case 14:
                            steerAlongPath();
                            return;
                        case 15:
                            updateLaunch();
                            return;
                        case 16:
                        case 17:
                            // Turrets turn only while vertically inside the view, outside mode 4,
                            // and not while retreating with startLevel 4; only kind 16 fires,
                            // under the same rules and also not in mode 1.
                            if (posY > Stage.cameraY && posY < Stage.cameraY + Stage.viewHeight && 4 != Stage.gameMode
                                    && (!PlayerShip.retreating || 4 != PlayerShip.startLevel)) {
                                updateAim();
                            }
                            if (state[1] == 16 && readyToFire() && 1 != Stage.gameMode && 4 != Stage.gameMode
                                    && (!PlayerShip.retreating || 4 != PlayerShip.startLevel)) {
                                fire();
                                return;
                            }
                            return;
                        case 19:
                            if (2 != state[4]) {
                                // A negative first waypoint y marks a kind 19 that waits for the
                                // boss: it moves only between bossAppeared and bossDefeated, and
                                // its child 0, placed on the third box from the end, stops
                                // updating after the defeat.
                                if (pathY != null && pathY[0] < 0) {
                                    if (bossAppeared && !bossDefeated) {
                                        followWaypoints();
                                    }
                                    int[][] boxes = buildHitBoxes();
                                    int size = getPointCount();
                                    children[0].posX = boxes[size - 3][0];
                                    children[0].posY = boxes[size - 3][1];
                                    if (!bossDefeated) {
                                        children[0].update();
                                    }
                                    return;
                                }
                                followWaypoints();
                                int[][] boxes = buildHitBoxes();
                                int size = getPointCount();
                                children[0].posX = boxes[size - 3][0];
                                children[0].posY = boxes[size - 3][1];
                                children[0].update();
                                return;
                            }
                            return;
                        case 20:
                            updateSwooper();
                            return;
                        case 21:
                            updateBodyLimb();
                            return;
                        case 22:
                        case 24:
                            // Action 35 flees at twice the speed toward the nearer side and
                            // becomes dead 32 pixels (32768) past either world edge.
                            if (35 == state[0]) {
                                // fleeing: leave through the nearer side
                                if (posX < Stage.worldWidth / 2) {
                                    posX -= state[5] << 1;
                                } else {
                                    posX += state[5] << 1;
                                }
                                if (posX < -32768 || posX > Stage.worldWidth + 32768) {
                                    dead = true;
                                }
                            } else {
                                descendIntoView();
                                dodgeThreats();
                                advanceSideStep();
                            }
                            facePlayer();
                            // state[9] is a hit meter shared with hit and dodgeThreats. Once at 10
                            // it holds there until hit lowers it; below 10 it runs down one per
                            // tick to -10, then returns to 10 when the enemy is in action 0. After
                            // one hit it goes 9, 8, ... 0, -1 ... -10, and dodgeThreats reacts to
                            // player shots only while it is at or below 0.
                            if (state[9] <= 0) {
                                if (state[9] > -10) {
                                    state[9]--;
                                }
                                if (state[0] == 0 && state[9] <= -10) {
                                    state[9] = 10;
                                }
                            } else if (state[9] < 10) {
                                state[9]--;
                            }
                            if (22 == state[1]) {
                                // Kind 22 carries a gun child on its own position and fires it
                                // through the child's burst timer; kind 24 has no gun step here.
                                children[0].posX = posX;
                                children[0].posY = posY;
                                if (((Enemy) children[0]).readyToFire() && 1 != Stage.gameMode && 4 != Stage.gameMode
                                        && (!PlayerShip.retreating || 4 != PlayerShip.startLevel)) {
                                    ((Enemy) children[0]).fire();
                                    return;
                                }
                            }
                            return;
                        case 23:
                            updateLaunch();
                            return;
                        case 25:
                            // In mode 6 on screen 90, kind 25 starts its music once, guarded by
                            // inputDownActive.
                            if (6 == Stage.gameMode && 90 == GameCanvas.currentScreen && !Stage.inputDownActive) {
                                Stage.stopMusicAndEffect();
                                Sound.queueSound(32775, -1);
                                Stage.inputDownActive = true;
                            }
                            updateRotatingBeam();
                            return;
                        case 26:
                        case 27:
                            updateLunger();
                            return;
                        case 28:
                            // Kind 28 starts its music once, when its frame bottom less 48 pixels
                            // passes below the camera top.
                            if (posY + (GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) - 48 << 10) > Stage.cameraY
                                    && !Stage.inputUpActive) {
                                Stage.stopMusicAndEffect();
                                Sound.queueSound(32768, -1);
                                Stage.inputUpActive = true;
                            }
                            updateGrabber();
                            return;
                        default:
                            return;
                    }
            }

            // dying (states 1 and 2)
            switch (state[1]) {
                case 9:
                case 28:
                    // shake while sinking out of the view
                    if (Stage.frameCounter % 2 == 0) {
                        posX -= 1024;
                    } else {
                        posX += 1024;
                    }
                    // From frame 8 of the death animation the wreck also drifts 3 pixels per tick
                    // along angle 22, on top of the one-pixel shake.
                    if (frameIndex >= 8) {
                        posX += GameCanvas.sinDeg(22) * 3072 / 1000;
                        posY += GameCanvas.cosDeg(22) * 3072 / 1000;
                    }
                    // Going 48 pixels past the world's right edge or below the screen ends the
                    // stage: a 45 tick fade starts, sounds stop and the enemy is dead.
                    if (posX > Stage.worldMaxX + 49152 || posY > Stage.cameraY + (GameCanvas.screenHeight << 10)) {
                        Stage.fadeTimer = 45;
                        Sound.stopPlayingSounds();
                        Stage.fadeOut = true;
                        dead = true;
                    }
                    // The explosion moves to a follow-up animation once the first finishes: 8 for
                    // kind 28, 9 for kind 9.
                    if (sprite.isFinished()) {
                        if (28 == state[1]) {
                            sprite.setAnimation((short) 8);
                        } else if (9 == state[1]) {
                            sprite.setAnimation((short) 9);
                        }
                    }
                    sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
                    break;
                default:
                    // After the first limb animation ends, the odd animation of the tileset pair
                    // plays.
                    if (limb != null && limb.isFinished()) {
                        limb.setAnimation((short) (1 + 2 * Stage.tilesetId));
                        limb.restart();
                    }
                    if (limb != null) {
                        limb.update();
                    }
                    // For type 25 the score text is drawn only while no floating text is shown
                    // (GameCanvas.spriteCount is 0).
                    if ((isAnimFinished() || sprite.isFinished()) && !Stage.bossStage
                            && (25 != state[1] || GameCanvas.spriteCount == 0)) {
                        // floating score text
                        short[] text = Sound.encodeText("+" + state[3]);
                        // The text sits two thirds of the frame height below posY: a 30 pixel
                        // frame gives 60 / 3 = 20 pixels, 20480 in world units.
                        int offsetY = (GameCanvas.sprites[spriteSet].frameHeight(frameIndex) << 1) / 3 << 10;
                        GameCanvas.addSprite(text, posX >> 10, posY + offsetY >> 10);
                    }
                    // Kind 25 goes to the wreck action and opens the menu; every other kind rests
                    // in action 33 until its explosion ends.
                    if (isAnimFinished()) {
                        if (25 != state[1]) {
                            setAction(33);
                            break;
                        }
                        setAction(34);
                        Stage.menuVisible = true;
                    }
                    break;
            }
        }

        // Kinds 9 and 28 are finished by the fade above and skip this. For the rest a finished
        // explosion ends the enemy: with no limb, and unless it is kind 8 or 19, it is dead,
        // otherwise it becomes a wreck. Kind 25 is excluded here, so of the four kinds listed
        // below only 29 reaches the menu step.
        switch (state[1]) {
            case 9:
            case 28:
                return;
            default:
                if (limb != null) {
                    limb.update();
                }
                if (sprite.isFinished() && 25 != state[1]) {
                    if (limb == null && 19 != state[1] && 8 != state[1]) {
                        dead = true;
                    } else {
                        setAction(34);
                    }
                    if (state[1] != 9 && state[1] != 25 && 28 != state[1] && 29 != state[1]) {
                        break;
                    }
                    Stage.menuVisible = true;
                    return;
                }
                break;
        }
    }

    // grabber: moves between waypoints and reaches its arm towards the player or a wingman
    private void updateGrabber() {
        // Runs only while alive. pathX[0] and pathY[0] hold a single goal, with pathY measured
        // from the camera top, and state[6] is the wait timer, zero while travelling.
        if (1 != state[0] && 33 != state[0]) {
            int playerHeight = GameCanvas.sprites[Actor.player.spriteSet]
                    .frameHeight(Actor.player.frame, Actor.player.frameIndex);
            FrameSet frames = bodyLimb.frameSet;
            short spriteId = frames.frameIndices[bodyLimb.anim][bodyLimb.animFrame];
            short anchorX = 0;
            short anchorY = 0;
            // Vertical leg, taken once lined up on the goal x at rest: it descends 1 pixel per
            // tick or climbs 2, and on arrival waits 8 to 32 ticks after a descent or 45 to 100
            // after a climb, since (nextInt & 0x7fffffff) % 25 gives 0 to 24 and % 56 gives 0 to
            // 55.
            if (0 == state[6]) {
                if (0 == state[0] && posX == pathX[0]) {
                    if (posY < Stage.cameraY + pathY[0]) {
                        posY += 1024;
                        if (posY >= Stage.cameraY + pathY[0]) {
                            posY = Stage.cameraY + pathY[0];
                            state[6] = 8 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25;
                        }
                    } else if (posY > Stage.cameraY + pathY[0]) {
                        posY -= 2048;
                        if (posY <= Stage.cameraY + pathY[0]) {
                            posY = Stage.cameraY + pathY[0];
                            state[6] = 45 + (GameCanvas.random.nextInt() & 0x7fffffff) % 56;
                        }
                    }
                } else {
                    // Horizontal leg: the side step moves the body, an overshoot is clamped onto
                    // pathX[0], and the body rises one world pixel per tick meanwhile.
                    posY -= 1024;
                    if (posX > pathX[0]) {
                        moveHorizontal(-1);
                        advanceSideStep();
                        if (posX < pathX[0]) {
                            posX = pathX[0];
                        }
                    } else if (posX < pathX[0]) {
                        moveHorizontal(1);
                        advanceSideStep();
                        if (posX > pathX[0]) {
                            posX = pathX[0];
                        }
                    } else {
                        moveHorizontal(0);
                        advanceSideStep();
                        posX = pathX[0];
                    }
                    // Arriving at the world centre waits 45 to 100 ticks, anywhere else 8 to 32.
                    if (posX == pathX[0] && 0 == state[0]) {
                        if (Stage.worldWidth / 2 == pathX[0]) {
                            state[6] = 45 + (GameCanvas.random.nextInt() & 0x7fffffff) % 56;
                        } else {
                            state[6] = 8 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25;
                        }
                    }
                }
            } else {
                // When the wait ends a new goal is picked: back to the centre if elsewhere; from
                // the centre, first a climb to 64 pixels above the camera top (pathY -65536); once
                // that high, four times in five a side 64 to 96 pixels from the left or right edge
                // with equal odds, otherwise a new depth 32 to 64 pixels below the camera top.
                posY -= 1024;
                state[6]--;
                if (0 == state[6]) {
                    if (Stage.worldWidth / 2 != pathX[0]) {
                        pathX[0] = Stage.worldWidth / 2;
                    } else if (posY > Stage.cameraY - 65536) {
                        pathY[0] = -65536;
                    } else if ((GameCanvas.random.nextInt() & 0x7fffffff) % 5 > 0) {
                        if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                            pathX[0] = 64 + (GameCanvas.random.nextInt() & 0x7fffffff) % 33 << 10;
                        } else {
                            pathX[0] = Stage.worldMaxX - (64 + (GameCanvas.random.nextInt() & 0x7fffffff) % 33 << 10);
                        }
                    } else {
                        pathY[0] = 32768 + (GameCanvas.random.nextInt() & 0x7fffffff) % 32769;
                    }
                }
            }
            bodyLimb.update();
            bodyLimb.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
            // The arm base is the last limb point flagged 3 in the current limb frame, in pixels
            // relative to the body.
            for (int i = 0; i < frames.pointCounts[spriteId]; i++) {
                if (3 == frames.pointFlags[spriteId][i]) {
                    anchorX = frames.pointX[spriteId][i];
                    anchorY = frames.pointY[spriteId][i];
                }
            }
            // bodyLimb.anim selects the arm phase: 0 reaches, 1 holds the grab, and 2 retracts.
            if (0 == bodyLimb.anim) {
                // Wingmen take priority over the player: the primary one when its state[0] is none
                // of 1, 8, 9, 10 and 11, otherwise the secondary under the same test. A target
                // chosen earlier stays in target across ticks and is dropped once it enters state
                // 1, 8 or 11.
                if (Actor.primaryShip != null && 11 != Actor.primaryShip.state[0] && 8 != Actor.primaryShip.state[0]
                        && 1 != Actor.primaryShip.state[0] && 9 != Actor.primaryShip.state[0]
                        && 10 != Actor.primaryShip.state[0]) {
                    target = Actor.primaryShip;
                } else if (Actor.secondaryShip != null && 11 != Actor.secondaryShip.state[0]
                        && 8 != Actor.secondaryShip.state[0] && 1 != Actor.secondaryShip.state[0]
                        && 9 != Actor.secondaryShip.state[0] && 10 != Actor.secondaryShip.state[0]) {
                    target = Actor.secondaryShip;
                }
                if (target != null) {
                    if (11 != target.state[0] && 8 != target.state[0] && 1 != target.state[0]) {
                        aimAt(target, anchorX, anchorY, playerHeight);
                    } else {
                        target = null;
                    }
                } else {
                    // With no wingman target, grabCooldown counts down only while the player sits
                    // wholly below the grabber and overlaps it horizontally; anywhere else it is
                    // reset to 50, so the arm reaches for the player only after 50 such ticks in a
                    // row. Bounds arrays are left, top, right, bottom.
                    int[] bounds = getBounds();
                    int[] playerBounds = Actor.player.getBounds();
                    if (playerBounds[1] > bounds[3] && playerBounds[0] < bounds[2] && playerBounds[2] > bounds[0]) {
                        if (Actor.grabCooldown > 0) {
                            Actor.grabCooldown--;
                        }
                    } else {
                        Actor.grabCooldown = 50;
                    }
                    if (Actor.grabCooldown > 0) {
                        // idle sway of the arm
                        int armAngle = (state[10] + (state[14] << 1) + 360) % 360;
                        int armLength = state[9] + (state[8] << 1);
                        if ((GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                            state[14] = -state[14];
                        }
                        if ((GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                            state[8] = -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
                        }
                        int tipX = (posX - Stage.cameraX >> 10) + anchorX + armLength * GameCanvas.sinDeg(armAngle) / 1000;
                        int tipY = (posY - Stage.cameraY >> 10) + anchorY + armLength * GameCanvas.cosDeg(armAngle) / 1000;
                        // A tip off the screen makes the arm shrink.
                        if (tipX < 0 || tipX > GameCanvas.screenWidth || tipY < 0 || tipY > GameCanvas.screenHeight) {
                            state[8] = -1;
                        }
                        // Keeps the sway between 45 and 135 degrees: at 140 the swing turns to -1,
                        // and at 30 or 300 it turns to +1, wrapping through 360 back into range.
                        if (armAngle > 135 || armAngle < 45) {
                            if (armAngle <= 270 && armAngle >= 45) {
                                state[14] = -1;
                            } else {
                                state[14] = 1;
                            }
                        }
                        // Below 96 pixels the arm is made to grow again.
                        if (armLength < 96) {
                            state[8] = 1;
                        }
                        state[10] = armAngle;
                        state[9] = armLength;
                        int[] targetBounds = Actor.player.getBounds();
                        int worldTipX = Stage.cameraX + (tipX << 10);
                        int worldTipY = Stage.cameraY + (tipY << 10);
                        // 11468 world units is about 11.2 pixels of slack around the player's box;
                        // a tip inside it starts the hold animation.
                        if (worldTipX - 11468 <= targetBounds[2] && worldTipX + 11468 >= targetBounds[0]
                                && worldTipY - 11468 <= targetBounds[3] && worldTipY + 11468 >= targetBounds[1]) {
                            bodyLimb.setAnimation((short) 1);
                        }
                    } else {
                        aimAt(Actor.player, anchorX, anchorY, playerHeight);
                    }
                }
            } else if (1 == bodyLimb.anim) {
                // While holding, the arm locks onto the target's centre every tick; when the hold
                // animation ends it retracts and the wingman takes damage equal to this enemy's
                // hit points plus one.
                if (target != null) {
                    if (11 != target.state[0] && 8 != target.state[0] && 1 != target.state[0]) {
                        state[10] = GameCanvas.angleOf(-(posX >> 10) - anchorX + (target.posX >> 10),
                                -(posY >> 10) - anchorY + (target.posY >> 10) + playerHeight / 2);
                        // The length is the pixel distance from arm base to target centre, taken
                        // as the integer part of the square root of the summed squares.
                        state[9] = (int) Math.sqrt(((posX >> 10) + anchorX - (target.posX >> 10))
                                * ((posX >> 10) + anchorX - (target.posX >> 10))
                                + ((posY >> 10) + anchorY - (target.posY >> 10) - playerHeight / 2)
                                * ((posY >> 10) + anchorY - (target.posY >> 10) - playerHeight / 2));
                        if (bodyLimb.isFinished()) {
                            bodyLimb.setAnimation((short) 2);
                            ((PlayerShip) target).damageWingman(state[2] + 1);
                        }
                    } else {
                        target = null;
                        bodyLimb.setAnimation((short) 0);
                    }
                } else {
                    // Holding the player: at the end of the hold the player takes 25 damage and
                    // grabCooldown restarts at 50.
                    if (bodyLimb.isFinished()) {
                        bodyLimb.setAnimation((short) 2);
                        PlayerShip.takeDamage(25);
                        Actor.grabCooldown = 50;
                    }
                    // Angle and length are recomputed from the player every tick of the hold, so
                    // the arm follows the player as it moves.
                    state[10] = GameCanvas.angleOf((Actor.player.posX - posX >> 10) - anchorX,
                            (Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2);
                    state[9] = (int) Math.sqrt(((Actor.player.posX - posX >> 10) - anchorX)
                            * ((Actor.player.posX - posX >> 10) - anchorX)
                            + ((Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2)
                            * ((Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2));
                }
            } else if (2 == bodyLimb.anim) {
                // When retraction finishes the arm resets to 90 degrees and 96 pixels and forgets
                // its target; until then it stays aimed at the player when there is no wingman
                // target.
                if (bodyLimb.isFinished()) {
                    bodyLimb.setAnimation((short) 0);
                    state[10] = 90;
                    state[9] = 96;
                    target = null;
                } else if (target == null) {
                    state[10] = GameCanvas.angleOf((Actor.player.posX - posX >> 10) - anchorX,
                            (Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2);
                    state[9] = (int) Math.sqrt(((Actor.player.posX - posX >> 10) - anchorX)
                            * ((Actor.player.posX - posX >> 10) - anchorX)
                            + ((Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2)
                            * ((Actor.player.posY - posY >> 10) - anchorY + playerHeight / 2));
                }
            }
            // Reach box: the body bounds grown by 48 pixels (49152) on every side.
            int[] reach = getBounds();
            reach[0] -= 49152;
            reach[1] -= 49152;
            reach[2] += 49152;
            reach[3] += 49152;
            // 16 pixels below the bottom of the current frame.
            int grabLine = posY + (GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) + 16 << 10);
            for (int i = 0; i < Stage.objectCount; i++) {
                Actor actor = Stage.objects[i];
                // Actors that chose this grabber as their target are handled here. One in state 0
                // with state[6] equal to 2, more than 3 in state[3] and inside the reach box is
                // switched to state 1 on sprite set 35 and released. One in another state with
                // state[6] still 0 gets 2 when above grabLine, otherwise 2 or 1 at even odds.
                if (actor != null && this == actor.target) {
                    if (0 == actor.state[0]) {
                        if (3 < actor.state[3] && 2 == actor.state[6] && reach[3] > actor.posY && reach[1] < actor.posY
                                && reach[2] > actor.posX && reach[0] < actor.posX) {
                            // The actor's state, sprite set and animation fields are written
                            // directly, and advanceFrame shows its first frame at once.
                            actor.state[0] = 1;
                            actor.spriteSet = 35;
                            actor.setAnimation(1);
                            actor.frameIndex = 0;
                            actor.frameIndex = 0;
                            actor.frameTick = 0;
                            actor.animDone = false;
                            actor.advanceFrame();
                            actor.target = null;
                        }
                    } else if (0 == actor.state[6]) {
                        if (grabLine > actor.posY) {
                            actor.state[6] = 2;
                        } else if ((GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 50) {
                            actor.state[6] = 2;
                        } else {
                            actor.state[6] = 1;
                        }
                    }
                }
            }
        }
    }

    // turns and stretches the arm a little towards the target and starts the grab when the tip touches it
    private void aimAt(Actor aimTarget, int anchorX, int anchorY, int targetHeight) {
        // Direction from the arm base (body plus anchor, in pixels) to the target's centre, its
        // position plus half its height.
        int direction = GameCanvas.angleOf(-(posX >> 10) - anchorX + (aimTarget.posX >> 10),
                -(posY >> 10) - anchorY + (aimTarget.posY >> 10) + targetHeight / 2);
        // The arm turns at most 2 degrees per call and snaps when within 2: from 80 toward 90 it
        // goes 82, 84, 86, 88, 90. The length below approaches the distance the same way.
        if (state[10] < direction - 2) {
            state[10] += 2;
        } else if (state[10] > direction + 2) {
            state[10] -= 2;
        } else {
            state[10] = direction;
        }
        int distance = (int) Math.sqrt(((posX >> 10) + anchorX - (aimTarget.posX >> 10))
                * ((posX >> 10) + anchorX - (aimTarget.posX >> 10))
                + ((posY >> 10) + anchorY - (aimTarget.posY >> 10) - targetHeight / 2)
                * ((posY >> 10) + anchorY - (aimTarget.posY >> 10) - targetHeight / 2));
        if (state[9] < distance - 2) {
            state[9] += 2;
        } else if (state[9] > distance + 2) {
            state[9] -= 2;
        } else {
            state[9] = distance;
        }
        // The tip uses the updated angle and length, so the grab starts on the first call where
        // the tip comes within the 11468 margin of the target box.
        int tipX = (posX - Stage.cameraX >> 10) + anchorX + state[9] * GameCanvas.sinDeg(state[10]) / 1000;
        int tipY = (posY - Stage.cameraY >> 10) + anchorY + state[9] * GameCanvas.cosDeg(state[10]) / 1000;
        int[] bounds = aimTarget.getBounds();
        int worldTipX = Stage.cameraX + (tipX << 10);
        int worldTipY = Stage.cameraY + (tipY << 10);
        if (worldTipX - 11468 <= bounds[2] && worldTipX + 11468 >= bounds[0] && worldTipY - 11468 <= bounds[3]
                && worldTipY + 11468 >= bounds[1]) {
            bodyLimb.setAnimation((short) 1);
        }
    }

    // lunges at the nearest actor targeting it, otherwise turns towards the player
    private void updateLunger() {
        // state[5] is a lunge counter here, not a speed, and state[10] and state[9] hold the home
        // x and y.
        Actor nearest = null;
        int nearestDistance = 0;
        // A lunge runs on a counter of six: the tick that starts it and the next three push out
        // along state[8], the two after pull back, and at zero the position is reset to home and
        // the counter becomes -1. Each push is 32768 / 6 world units scaled by the table value,
        // about 5 pixels at full scale.
        if (state[5] > 0) {
            state[5]--;
            if (0 == state[5]) {
                posX = state[10];
                posY = state[9];
                state[5] = -1;
            }
            if (state[5] >= 3) {
                posY += 32768 * GameCanvas.cosDeg(state[8] + 90) / 1000 / 6;
                posX += 32768 * GameCanvas.sinDeg(state[8] + 90) / 1000 / 6;
                return;
            }
            posY -= 32768 * GameCanvas.cosDeg(state[8] + 90) / 1000 / 6;
            posX -= 32768 * GameCanvas.sinDeg(state[8] + 90) / 1000 / 6;
            return;
        }
        // Targets are searched only while the counter is exactly 0; after the first lunge it is
        // -1, so from then on only the player-facing branch below runs.
        if (0 == state[5]) {
            for (int i = 0; i < Stage.objectCount; i++) {
                Actor actor = Stage.objects[i];
                if (actor != null && this == actor.target && 1 != actor.state[0]) {
                    int distance = Math.abs(actor.posX - posX) + Math.abs(actor.posY - posY);
                    if (nearest == null || nearestDistance > distance) {
                        nearestDistance = distance;
                        nearest = actor;
                    }
                }
            }
        }
        if (nearest != null) {
            // A targeting actor within 64 pixels (65536, Manhattan distance) starts a lunge and
            // loses this enemy as its target.
            if (nearestDistance < 65536) {
                state[5] = 6;
                int direction = GameCanvas.angleOf(nearest.posX - posX >> 10, nearest.posY - posY >> 10);
                state[8] = direction;
                // Animations 1 to 16 cover 22.5 degree sectors: 100 degrees gives 1000 / 225 = 4,
                // so animation 5.
                setAnimation(direction * 10 / 225 + 1);
                posY += 32768 * GameCanvas.sinDeg(direction) / 1000 / 6;
                posX += 32768 * GameCanvas.cosDeg(direction) / 1000 / 6;
                nearest.target = null;
                return;
            }
            int direction = GameCanvas.angleOf(nearest.posX - posX >> 10, nearest.posY - posY >> 10);
            int sector = direction * 10 / 225;
            state[8] = direction;
            setAnimation(sector + 1);
            return;
        }
        // Turns toward the player at most 10 degrees per tick, unwrapping across 0: heading 20
        // with the player at 350 makes the direction -10, so the heading drops to 10 instead of
        // swinging the long way round.
        int direction = GameCanvas.angleOf(Actor.player.posX - posX >> 10, Actor.player.posY - posY >> 10);
        if (state[8] < 90 && direction > 270) {
            direction -= 360;
        } else if (state[8] > 270 && direction < 90) {
            direction += 360;
        }
        int heading;
        if (Math.abs(state[8] - direction) > 10) {
            if (state[8] > direction) {
                heading = state[8] = (state[8] - 10 + 360) % 360;
            } else {
                heading = state[8] = (state[8] + 10 + 360) % 360;
            }
        } else {
            heading = (direction + 360) % 360;
            state[8] = heading;
        }
        setAnimation(heading * 10 / 225 + 1);
        if (26 == state[1]) {
            children[0].posX = posX;
            children[0].posY = posY;
            if (((Enemy) children[0]).readyToFire() && 1 != Stage.gameMode && 4 != Stage.gameMode
                    && (!PlayerShip.retreating || 4 != PlayerShip.startLevel)) {
                ((Enemy) children[0]).fire();
            }
        }
        // Every ninth frame it steps one pixel toward its home y in state[9], or, once there,
        // jitters by -1, 0 or 1 pixel.
        if (Stage.frameCounter % 9 == 0) {
            if (posY > state[9]) {
                posY -= 1024;
                return;
            }
            if (posY < state[9]) {
                posY += 1024;
                return;
            }
            posY += -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3 << 10;
        }
    }

    // faces the player and keeps the attached animation on the first sprite part
    private void facePlayer() {
        // Writes the flee action straight into state[0], bypassing setAction, which has no case
        // for 35 anyway.
        if (Actor.fleeing && 1 != state[0] && 33 != state[0]) {
            state[0] = 35;
        }
        // There is no frame offset here, unlike updateLunger, so frame 0 faces 0 degrees.
        setAnimation(GameCanvas.angleOf(Actor.player.posX - posX >> 10, Actor.player.posY - posY >> 10) * 10 / 225);
        // bodyLimb is pinned to part 0 of the current frame, placed with this enemy's flags XORed
        // with the frame's flip flags, then advanced.
        short spriteId = GameCanvas.sprites[spriteSet].frameIndices[frame][frameIndex];
        int flags = this.flags ^ GameCanvas.sprites[spriteSet].flipFlags[frame][frameIndex];
        short partId = GameCanvas.sprites[spriteSet].partLists[spriteId][0];
        int partX = GameCanvas.sprites[spriteSet].getPartX(partId, spriteId, 0, flags);
        int partY = GameCanvas.sprites[spriteSet].getPartY(partId, spriteId, 0, 0, flags);
        bodyLimb.setPosition(posX + (partX << 10) - Stage.cameraX >> 10, posY + (partY << 10) - Stage.cameraY >> 10);
        bodyLimb.update();
    }

    // launches homing missiles at the closest of the player and the wingmen
    private void launchMissiles() {
        // On boss stages missiles launch only while bit 0x10 of Stage.cooldown is set; the enemy
        // must also be inside the stage horizontally.
        if (Stage.bossStage && (Stage.cooldown & 0x10) == 0) {
            return;
        }
        if (!Stage.isInside(posX)) {
            return;
        }
        // Kind 15 launches three missiles spread 16 pixels (16384) apart, kind 25 two, every other
        // kind one.
        int count = 1;
        int spread = 0;
        if (state[1] == 15) {
            count = 3;
            spread = 16384;
        } else if (25 == state[1]) {
            count = 2;
        }
        for (int n = 0; n < count; n++) {
            // Re-armed for each missile, so the next launch waits 60 ticks from the last one here.
            state[6] = 60;
            int offsetX = 0;
            // Kind 25 launches from both sides, a third of frame 17's width in sprite set 16 to
            // the left and right. Other kinds alternate: n 1 gives -16384 and n 2 gives +16384, so
            // three missiles sit at centre, left and right.
            if (25 == state[1]) {
                offsetX = (GameCanvas.sprites[16].frameWidth(17, 0) << 10) / 3;
                if (1 == n) {
                    offsetX = -offsetX;
                }
            } else if (n > 0) {
                offsetX = (n + 1) / 2 * spread * (n % 2 == 1 ? -1 : 1);
            }
            int offsetY;
            if (25 == state[1]) {
                offsetY = 0;
            } else {
                // Other kinds launch two thirds of the way down heights[frameIndex].
                offsetY = (GameCanvas.sprites[spriteSet].heights[frameIndex] << 1) / 3 << 10;
            }
            // A new actor on sprite set 8 per missile; owner links it back here, and state[2] and
            // state[4] start at 4096 and 90, with state[4] overwritten by the snapped heading
            // below.
            Actor missile = new Actor(70, posX + offsetX, posY + offsetY, 8, 11, 4);
            missile.owner = this;
            missile.setAnimation(6);
            missile.variant = 6;
            missile.state[2] = 4096;
            missile.state[4] = 90;
            // Ten trail points, all seeded at part 2 of the missile's first frame plus its step
            // offset, so the trail starts collapsed on the missile.
            missile.trailX = new int[1][];
            missile.trailY = new int[1][];
            missile.trailX[0] = new int[10];
            missile.trailY[0] = new int[10];
            short spriteId = GameCanvas.sprites[8].frameIndices[missile.frame][missile.frameIndex];
            int flags = missile.flags ^ GameCanvas.sprites[8].flipFlags[missile.frame][missile.frameIndex];
            short partId = GameCanvas.sprites[8].partLists[spriteId][2];
            int partX = GameCanvas.sprites[8].getPartX(partId, spriteId, 2, flags);
            int partY = GameCanvas.sprites[8].getPartY(partId, spriteId, 2, 0, flags);
            for (int k = 0; k <= 9; k++) {
                missile.trailX[0][k] = (missile.posX >> 10) + partX + GameCanvas.sprites[8].stepX[missile.frame][missile.frameIndex];
                missile.trailY[0][k] = (missile.posY >> 10) + partY + GameCanvas.sprites[8].stepY[missile.frame][missile.frameIndex];
            }
            // Aims at the nearest by Manhattan distance among the player and any wingman whose
            // state[0] is not 1, 8 or 11; the player wins ties.
            int closest = Math.abs(posX - Actor.player.posX) + Math.abs(posY - Actor.player.posY);
            Actor aim = Actor.player;
            if (1 != Actor.primaryShip.state[0] && 11 != Actor.primaryShip.state[0] && 8 != Actor.primaryShip.state[0]) {
                int distance = Math.abs(posX - Actor.primaryShip.posX) + Math.abs(posY - Actor.primaryShip.posY);
                if (distance < closest) {
                    closest = distance;
                    aim = Actor.primaryShip;
                }
            }
            if (1 != Actor.secondaryShip.state[0] && 11 != Actor.secondaryShip.state[0] && 8 != Actor.secondaryShip.state[0]
                    && Math.abs(posX - Actor.secondaryShip.posX) + Math.abs(posY - Actor.secondaryShip.posY) < closest) {
                aim = Actor.secondaryShip;
            }
            missile.target = aim;
            if (aim != null) {
                int[] bounds = aim.getBounds();
                int heading = GameCanvas.angleOf((bounds[0] + bounds[2]) / 2 - missile.posX >> 10,
                        (bounds[1] + bounds[3]) / 2 - missile.posY >> 10);
                // round to the nearest 15 degree step
                if (heading % 15 > 7) {
                    heading = (heading + 15) % 360;
                }
                // Headings snap to 15 degree steps, one animation per step: 52 degrees (remainder
                // 7) stays, giving step 3 and 45 degrees; 53 becomes 68, giving step 4 and 60
                // degrees.
                int step = heading / 15;
                missile.setAnimation(step);
                missile.state[4] = step * 15;
            }
            Stage.addObject(missile);
            // One launch sound per missile.
            Sound.queueSound(8210, 1);
        }
    }

    // flyer passing across the screen, swooping at each waypoint
    private void updateSwooper() {
        // Actions 23 and 24 cross right and left at twice the speed; passing the current
        // waypoint's x starts a swoop and advances pathIndex, which becomes -1 after the last
        // waypoint so no more swoops follow. The flyer is dead 48 pixels past either edge.
        switch (state[0]) {
            case 23:
                posX += 2 * state[5];
                if (pathIndex >= 0 && posX > pathX[pathIndex]) {
                    setAction(25);
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    }
                }
                if (posX > Stage.worldMaxX + 49152) {
                    dead = true;
                    return;
                }
                break;
            case 24:
                posX -= 2 * state[5];
                if (pathIndex >= 0 && posX < pathX[pathIndex]) {
                    setAction(26);
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    }
                }
                if (posX < -49152) {
                    dead = true;
                    return;
                }
                break;
            // Swoop 25 sweeps its direction with the animation, 360 - frameIndex * 22.5 degrees
            // (frame 4 gives 270), at five times the speed, then heads left as action 24; swoop 26
            // mirrors it from 180 degrees and then heads right.
            case 25: {
                if (isAnimFinished()) {
                    setAction(24);
                    return;
                }
                int direction = 360 - frameIndex * 225 / 10;
                posX += 5 * state[5] * GameCanvas.sinDeg(direction) / 1000;
                posY += 5 * state[5] * GameCanvas.cosDeg(direction) / 1000;
                return;
            }
            case 26: {
                if (isAnimFinished()) {
                    setAction(23);
                    return;
                }
                int direction = 180 + frameIndex * 225 / 10;
                posX += 5 * state[5] * GameCanvas.sinDeg(direction) / 1000;
                posY += 5 * state[5] * GameCanvas.cosDeg(direction) / 1000;
                break;
            }
            default:
                break;
        }
    }

    // moves along its heading and turns in 15 degree steps towards the current waypoint
    private void steerAlongPath() {
        // Moves every tick along state[8]. state[9] delays turns by three ticks, and state[10]
        // keeps the direction to the waypoint from when it was chosen.
        posX += state[5] * GameCanvas.sinDeg(state[8]) / 1000;
        posY += state[5] * GameCanvas.cosDeg(state[8]) / 1000;
        if (pathIndex >= 0) {
            if (0 == state[9]) {
                // The waypoint direction is snapped down to 15 degrees, so 37 becomes 30. When it
                // differs from state[10] by more than 90 and less than 270 degrees the waypoint
                // counts as passed and the next one is used.
                int heading = GameCanvas.angleOf(pathX[pathIndex] - posX >> 10, pathY[pathIndex] - posY >> 10) % 360 / 15 * 15 % 360;
                if (Math.abs(heading - state[10]) > 90 && Math.abs(heading - state[10]) < 270) {
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    } else {
                        state[10] = GameCanvas.angleOf(pathX[pathIndex] - posX, pathY[pathIndex] - posY) / 15 * 15 % 360;
                    }
                }
                // Turns 15 degrees the short way round; animations 10 to 33 follow the heading, so
                // 45 degrees shows animation 13.
                if (heading != state[8]) {
                    if (Math.abs(heading - state[8]) < 180) {
                        if (heading > state[8]) {
                            state[8] = state[8] + 15;
                        } else {
                            state[8] = state[8] - 15;
                        }
                    } else if (heading < state[8]) {
                        state[8] = (state[8] + 15) % 360;
                    } else {
                        state[8] = (state[8] - 15 + 360) % 360;
                    }
                    setAnimation(10 + state[8] / 15);
                    state[9] = 3;
                }
                return;
            }
            state[9]--;
        }
    }

    // rotating beam that hurts the player when it sweeps across the player's heading
    private void updateRotatingBeam() {
        // previous keeps the angle from before sweepBeam turns it, so this tick's swept arc can be
        // tested. The beam works only in mode 6, held at the horizontal centre, and stops in the
        // wreck action.
        int previous = state[8];
        if (34 == state[0]) {
            return;
        }
        posX = Stage.worldWidth / 2;
        if (6 != Stage.gameMode) {
            return;
        }
        if ((GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 6) {
            state[5] = -state[5];
        }
        // state[10] is the body's turning angle, which paintEnemy shows; it changes by twice
        // state[5] per tick, and the sign of state[5] flips with a 6 in 1001 chance.
        state[10] = (360 + state[10] + 2 * state[5]) % 360;
        sweepBeam();
        // Unwraps previous against the new angle, then the angle against the player's heading, so
        // a move from 358 to 2 counts as 4 degrees.
        if (state[8] < 90 && previous > 270) {
            previous -= 360;
        }
        if (state[8] > 270 && previous < 90) {
            previous += 360;
        }
        int delta = state[8] - previous;
        int current = state[8];
        if (PlayerShip.heading < 90 && state[8] > 270) {
            current = state[8] - 360;
        }
        if (PlayerShip.heading > 270 && state[8] < 90) {
            current = state[8] + 360;
        }
        int before = current - delta;
        int low = current;
        int high = current;
        if (state[8] > before) {
            low = before;
        } else {
            high = before;
        }
        // Damage needs a beam longer than 128 pixels and combo at 0. It hits when the player's
        // heading is within 4 degrees of either end of this tick's arc or inside it: previous 358
        // and current 2 become -2 and 2, so heading 1 is hit. combo then blocks further hits for
        // 10 ticks.
        if ((current - 4 <= PlayerShip.heading && current + 4 >= PlayerShip.heading
                || before - 4 <= PlayerShip.heading && before + 4 >= PlayerShip.heading
                || low <= PlayerShip.heading && high >= PlayerShip.heading)
                && state[14] > 128 && PlayerShip.combo == 0) {
            PlayerShip.combo = 10;
            PlayerShip.takeDamage(25);
        }
        if (PlayerShip.combo > 0) {
            PlayerShip.combo--;
        }
    }

    /**
     * Mode 4 is the emitter's active mode. In other modes it is parked while the player retreats,
     * or, while Stage.scrollPending is set, shifted sideways by the change in posY since the last
     * tick; state[6] holds that last posY.
     */
    private void updateBeamEmitter() {
        if (4 != Stage.gameMode) {
            if (PlayerShip.retreating) {
                // Parked two screen heights below the camera top once the player is within 288
                // pixels (294912) of the world bottom, or pulled back to one screen height plus
                // frame 17's height of sprite set 16 below the camera top if it drifts more than a
                // screen and a half down.
                if (Actor.player.posY > Stage.worldHeight - 294912) {
                    posY = Stage.cameraY + 2 * (GameCanvas.screenHeight << 10);
                } else if (posY > Stage.cameraY + 3 * (GameCanvas.screenHeight << 10) / 2) {
                    posY = Stage.cameraY + (GameCanvas.screenHeight << 10) + (GameCanvas.sprites[16].frameHeight(17, 0) << 10);
                }
            } else if (Stage.scrollPending) {
                posX -= state[6] - posY;
            }
            state[6] = posY;
            return;
        }
        state[6] = posY;
        // In mode 4, retreating returns the stage to mode 0 once the emitter leaves the screen,
        // and the emitter is dead.
        if (PlayerShip.retreating) {
            if (!isOnScreen()) {
                Stage.gameMode = 0;
                PlayerShip.retreating = false;
                dead = true;
            }
            return;
        }
        sweepBeam();
    }

    // turns the beam and measures its length up to the first solid tile or the screen edge
    private void sweepBeam() {
        // state[9] is the turn direction and the turn per tick is state[9] times the factor: -4 in
        // mode 4 when distanceToTarget is under 48, 3 in mode 6, -2 otherwise, with flip chances
        // per tick of 16, 5 or 2 in 1001.
        int turnFactor;
        if (4 == Stage.gameMode && PlayerShip.distanceToTarget() < 48) {
            if ((GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 16) {
                state[9] = -state[9];
            }
            turnFactor = -4;
        } else {
            if ((GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < (6 == Stage.gameMode ? 5 : 2)) {
                state[9] = -state[9];
            }
            turnFactor = 6 == Stage.gameMode ? 3 : -2;
        }
        state[8] = (state[8] + state[9] * turnFactor + 360) % 360;
        // Marches the beam out in 16 pixel steps from the frame's step point and stops at the
        // first tile of type 1 or where it leaves the screen; state[14] keeps the length in pixels
        // for drawBeam and the damage test.
        int length = 16;
        while (true) {
            int beamX = posX + (GameCanvas.sprites[spriteSet].stepX[frame][frameIndex] << 10)
                    + (length << 10) * GameCanvas.sinDeg(state[8]) / 1000;
            int beamY = posY + (GameCanvas.sprites[spriteSet].stepY[frame][frameIndex] << 10)
                    + (length << 10) * GameCanvas.cosDeg(state[8]) / 1000;
            // The probe is clamped into the world before tileAt, so a beam pointing outside the
            // world reads the edge tile.
            if (1 == Stage.tileAt(Math.min(Stage.worldMaxX - 1, Math.max(0, beamX)) >> 10,
                    Math.min((Stage.worldHeight >> 10) - 1, Math.max(0, beamY >> 10)))) {
                state[14] = length;
                return;
            }
            // The top and bottom exits count only when the emitter itself is on the screen side of
            // that edge, so an emitter above the view can still shine down into it.
            if (beamX < Stage.cameraX || beamX > Stage.cameraX + (GameCanvas.screenWidth << 10)
                    || beamY < Stage.cameraY && posY > Stage.cameraY
                    || beamY > Stage.cameraY + (GameCanvas.screenHeight << 10) && posY < Stage.cameraY + (GameCanvas.screenHeight << 10)
                    || length > GameCanvas.screenWidth + GameCanvas.screenHeight << 10) {
                state[14] = length;
                return;
            }
            length += 16;
        }
    }

    /**
     * Converts the world-unit offset from a to b into pixels before angleOf.
     */
    static int getAngleBetween(int ax, int ay, int bx, int by) {
        return GameCanvas.angleOf(bx - ax >> 10, by - ay >> 10);
    }

    // hovering enemy drifting randomly inside the view
    private void updateHover() {
        // Action 35 climbs at five times the speed and is dead a screen height above the camera.
        if (35 == state[0]) {
            posY -= 5 * state[5];
            if (posY < Stage.cameraY - (GameCanvas.screenHeight << 10)) {
                dead = true;
            }
            return;
        }
        // Outside mode 3 it is parked at the horizontal centre and does nothing else.
        if (3 != Stage.gameMode) {
            posX = Stage.worldWidth / 2;
            return;
        }
        // Retreating: it climbs, stops side stepping, and once off the screen returns the stage to
        // mode 0 and flees.
        if (PlayerShip.retreating) {
            posY -= 5 * state[5];
            moveHorizontal(0);
            advanceSideStep();
            if (!isOnScreen()) {
                Stage.gameMode = 0;
                PlayerShip.retreating = false;
                state[0] = 35;
            }
            return;
        }
        // Every 5 to 30 ticks a vertical intention is rolled: about 10 percent up (-1), 10 percent
        // down (1), otherwise none.
        if (state[10] > 0) {
            state[10]--;
        } else {
            state[10] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
            int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
            if (roll < 10) {
                state[6] = -1;
            } else if (roll > 90) {
                state[6] = 1;
            } else {
                state[6] = 0;
            }
        }
        // A vertical step of 2 pixels times state[6], less one pixel, is taken only if it keeps
        // the enemy between 16 pixels below the camera top and 48 pixels above where its frame
        // would touch the screen bottom; otherwise it rises one pixel.
        if (0 != state[6] << 11 && posY - 1024 + (state[6] << 11) > Stage.cameraY + 16384
                && posY - 1024 + (state[6] << 11) < Stage.cameraY
                        + (GameCanvas.screenHeight - GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) << 10) - 49152) {
            posY += (state[6] << 11) - 1024;
        } else {
            posY -= 1024;
        }
        // Every 5 to 30 ticks the horizontal intention is rolled, about 20 percent each way, and
        // turned around when within 64 pixels of an edge, using frame 0's width in sprite set 14.
        if (state[9] > 0) {
            state[9]--;
        } else {
            state[9] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
            int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
            if (roll < 20) {
                state[8] = -1;
                if (posX - (GameCanvas.sprites[14].widths[0] / 2 << 10) < 65536) {
                    state[8] = 1;
                }
            } else if (roll > 80) {
                state[8] = 1;
                if (posX + (GameCanvas.sprites[14].widths[0] / 2 << 10) > Stage.worldMaxX - 65536) {
                    state[8] = -1;
                }
            } else {
                state[8] = 0;
            }
        }
        moveHorizontal(state[8]);
        advanceSideStep();
    }

    // turret: points one of 16 directions at the parent's waypoint or the player
    private void updateAim() {
        // A kind 16 with nonzero state[14] keeps its facing, and fire then shoots along that
        // facing.
        if (16 == state[1] && 0 != state[14]) {
            return;
        }
        int direction;
        // In mode 1 the turret follows its owner's current waypoint and stays put without an owner
        // or waypoint; otherwise it tracks the player.
        if (Stage.gameMode == 1) {
            if (owner == null || owner.pathIndex == -1) {
                return;
            }
            direction = GameCanvas.angleOf(owner.pathX[owner.pathIndex] - posX >> 10,
                    owner.pathY[owner.pathIndex] - posY >> 10) % 360;
        } else {
            direction = GameCanvas.angleOf(Actor.player.posX - posX >> 10, Actor.player.posY - posY >> 10) % 360;
        }
        int roundUp;
        // Rounds to one of 16 directions 22 degrees apart: 100 degrees gives 4 with remainder 12,
        // rounded up to 5; 350 rounds to 16, wrapped to 0 unless dying.
        if (direction % 22 > 11) {
            roundUp = 1;
        } else {
            roundUp = 0;
        }
        int sector = direction / 22 + roundUp;
        if (sector == 16 && state[0] != 1) {
            sector = 0;
        }
        setAnimation(sector);
    }

    private void updateLaunch() {
        // Launch sequence for kinds 15 and 23. Action 0 rises one pixel per tick while state[8]
        // counts down, and at zero starts action 15 with the offset state[9] one pixel below the
        // speed. A kind 15 with fewer than 25 ticks left first veers left (17, then 21) or right
        // (19, then 22) at 2 pixels per tick.
        switch (state[0]) {
            case 0:
                posY -= 1024;
                state[8]--;
                if (state[8] <= 0) {
                    setAction(15);
                    state[9] = state[5] - 1024;
                    return;
                }
                if (state[8] < 25 && 15 == state[1]) {
                    if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) {
                        setAction(17);
                        return;
                    }
                    setAction(19);
                    return;
                }
                break;
            // Action 13 climbs at full speed until posY - cameraY reaches state[10]; action 14
            // then brakes, growing state[9] by a pixel per tick until it passes the speed, so the
            // climb slows into a slight fall until the animation ends and action 0 takes over.
            case 13:
                posY -= state[5];
                if (posY - Stage.cameraY <= state[10]) {
                    setAction(14);
                    return;
                }
                break;
            case 14:
                if (state[9] <= state[5]) {
                    state[9] += 1024;
                }
                posY -= state[5] - state[9];
                if (isAnimFinished()) {
                    setAction(0);
                    return;
                }
                break;
            case 15:
                if (isAnimFinished()) {
                    setAction(16);
                    return;
                }
                break;
            // Action 16 accelerates upward: the offset drops 2 pixels per tick until under one
            // pixel. With speed 4096 and offset 3072 the climb goes 1, 3, then 5 pixels per tick
            // and stays there. The enemy is dead once 192 pixels plus frame 0's height in sprite
            // set 19 above the camera top.
            case 16:
                posY -= state[5] - state[9];
                if (state[9] >> 10 > 0) {
                    state[9] -= 2048;
                }
                if (posY + (GameCanvas.sprites[19].heights[0] + 192 << 10) < Stage.cameraY) {
                    dead = true;
                    return;
                }
                break;
            case 17:
                posY -= 1024;
                posX -= 2048;
                state[8]--;
                if (isAnimFinished()) {
                    setAction(21);
                    return;
                }
                break;
            case 18:
                return;
            case 19:
                posY -= 1024;
                posX += 2048;
                state[8]--;
                if (isAnimFinished()) {
                    setAction(22);
                    return;
                }
                break;
            case 20:
                return;
            case 21:
                posY -= 1024;
                posX -= 2048;
                state[8]--;
                if (state[8] <= 0) {
                    setAction(15);
                    state[9] = state[5] - 1024;
                    return;
                }
                break;
            case 22:
                posX += 2048;
                posY -= 1024;
                state[8]--;
                if (state[8] <= 0) {
                    setAction(15);
                    state[9] = state[5] - 1024;
                }
                break;
            default:
                break;
        }
    }

    // ends turn and stop animations once they have played
    private void advanceSideStep() {
        // A turn into a side step (3 left, 4 right) becomes the move (5, 6) when its animation
        // ends, and a stop (7, 8) becomes rest (0).
        if (state[0] == 3 && isAnimFinished()) {
            setAction(5);
        }
        if (state[0] == 4 && isAnimFinished()) {
            setAction(6);
        }
        if ((state[0] == 7 || state[0] == 8) && isAnimFinished()) {
            setAction(0);
        }
    }

    // moves straight to the current waypoint in four directions
    private void updateChase() {
        // Moves only while more than 16 pixels from the waypoint on some axis, facing one of four
        // directions: 100 degrees rounds to 1 and 140 to 2. Within 16 pixels on both axes
        // pathIndex becomes -1, so this mover stops at the first waypoint it reaches.
        if (pathIndex != -1 && (Math.abs(pathX[pathIndex] - posX >> 10) > 16 || Math.abs(pathY[pathIndex] - posY >> 10) > 16)) {
            int direction = GameCanvas.angleOf(pathX[pathIndex] - posX >> 10, pathY[pathIndex] - posY >> 10) % 360;
            int roundUp;
            if (direction % 90 > 45) {
                roundUp = 1;
            } else {
                roundUp = 0;
            }
            setAnimation((direction / 90 + roundUp) % 4);
            int stepX = GameCanvas.sinDeg(direction) * state[5] / 1000;
            int stepY = GameCanvas.cosDeg(direction) * state[5] / 1000;
            posX += stepX;
            posY += stepY;
        }
        if (pathIndex == -1 || Math.abs(pathX[pathIndex] - posX >> 10) <= 16 && Math.abs(pathY[pathIndex] - posY >> 10) <= 16) {
            pathIndex = -1;
        }
    }

    // moves in eight directions along the waypoints, turning on the spot before moving
    private void followWaypoints() {
        // Frames face 16 directions; the eight used here are 0 right, 2 down right, 4 down, 6 down
        // left, 8 left, 10 up left, 12 up, 14 up right. It moves only when facing the needed one
        // and turns otherwise; diagonals go 7/10 of state[5] on each axis.
        if (pathIndex != -1) {
            int targetX = pathX[pathIndex];
            int targetY = pathY[pathIndex];
            int stepX = 0;
            int stepY = 0;
            int oldX = posX;
            int oldY = posY;
            if (posX > targetX) {
                if (posY > targetY) {
                    if (10 == frame) {
                        stepX = -state[5] * 7 / 10;
                        stepY = -state[5] * 7 / 10;
                    } else {
                        turnToward(10);
                    }
                } else if (posY < targetY) {
                    if (6 == frame) {
                        stepX = -state[5] * 7 / 10;
                        stepY = state[5] * 7 / 10;
                    } else {
                        turnToward(6);
                    }
                } else if (8 == frame) {
                    stepX = -state[5];
                } else {
                    turnToward(8);
                }
            } else if (posX < targetX) {
                if (posY > targetY) {
                    if (14 == frame) {
                        stepX = state[5] * 7 / 10;
                        stepY = -state[5] * 7 / 10;
                    } else {
                        turnToward(14);
                    }
                } else if (posY < targetY) {
                    if (2 == frame) {
                        stepX = state[5] * 7 / 10;
                        stepY = state[5] * 7 / 10;
                    } else {
                        turnToward(2);
                    }
                } else if (frame == 0) {
                    stepX = state[5];
                } else {
                    turnToward(0);
                }
            } else if (posY > targetY) {
                if (12 == frame) {
                    stepY = -state[5];
                } else {
                    turnToward(12);
                }
            } else if (posY < targetY) {
                if (4 == frame) {
                    stepY = state[5];
                } else {
                    turnToward(4);
                }
            } else if (0 == state[9]) {
                // A waypoint is reached only on exact equality, which the overshoot clamps below
                // make possible; with state[9] at 0 the path is walked once and ends with
                // pathIndex -1.
                pathIndex++;
                if (pathIndex >= pathX.length) {
                    pathIndex = -1;
                }
            } else {
                // ping-pong along the path
                pathIndex += state[9];
                // With 4 waypoints, index 3 and state[9] 1, the step to 4 bounces back to index 2
                // with state[9] -1; stepping below 0 bounces to index 1 going forward.
                if (pathIndex >= pathX.length) {
                    state[9] = -1;
                    pathIndex = pathX.length - 2;
                } else if (pathIndex < 0) {
                    state[9] = 1;
                    pathIndex = 1;
                }
            }
            posX += stepX;
            posY += stepY;
            // Snaps to the target when a step crosses it on an axis, so speeds that do not divide
            // the distance still land exactly.
            if (oldX < targetX && targetX < posX || posX < targetX && targetX < oldX) {
                posX = targetX;
            }
            if (oldY < targetY && targetY < posY || posY < targetY && targetY < oldY) {
                posY = targetY;
            }
        }
    }

    // turns one of 16 directions closer to the given one every few calls
    private void turnToward(int direction) {
        // state[8] is a turn delay, so a one-frame turn happens on every sixth call. The shorter
        // way round is taken: from frame 2 toward 12 the backward gap is 6 and the forward one 10,
        // so it steps to 1.
        if (state[8] == 0) {
            state[8] = 5;
            if ((frame + 16 - direction) % 16 > (direction + 16 - frame) % 16) {
                setAnimation((frame + 1) % 16);
                return;
            }
            setAnimation((16 + frame - 1) % 16);
            return;
        }
        state[8]--;
    }

    private void moveAlongPath() {
        // For kinds 1 and 18 the next waypoint is taken once below the current one's y, while
        // another exists. Horizontally it moves state[5] per tick toward pathX with a dead zone of
        // state[5] each side, starting a turn (4 right, 3 left) from rest or from the opposite
        // move; inside the dead zone a side move becomes its stop action.
        if (pathIndex < pathX.length) {
            if (posY > pathY[pathIndex] && (state[1] == 1 || state[1] == 18) && pathIndex + 1 < pathX.length) {
                pathIndex++;
            }
            if (posX < pathX[pathIndex] - state[5] && posX < pathX[pathIndex] + state[5]) {
                if (state[0] == 0 || state[0] == 5) {
                    setAction(4);
                }
                posX += state[5];
                return;
            }
            if (posX > pathX[pathIndex] - state[5] && posX > pathX[pathIndex] + state[5]) {
                if (state[0] == 0 || state[0] == 6) {
                    setAction(3);
                }
                posX -= state[5];
                return;
            }
            if (state[0] == 5) {
                setAction(7);
            }
            if (state[0] == 6) {
                setAction(8);
            }
        }
    }

    private void descendIntoView() {
        // A kind 6 with nonzero state[8] sinks until a third of its frame height below the camera
        // top and then hovers around that line by rising a pixel. Others sink to 48 pixels (49152)
        // below the camera top and are held there, kinds 22 and 24 jittering by -1, 0 or 1 pixel.
        if (state[1] == 6 && state[8] != 0) {
            if (Stage.cameraY + (GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) << 10) / 3 > posY) {
                posY += state[5];
                return;
            }
            posY -= 1024;
            return;
        }
        if (Stage.cameraY + 49152 > posY) {
            posY += state[5];
            return;
        }
        if (22 != state[1] && 24 != state[1]) {
            posY = Stage.cameraY + 49152;
            return;
        }
        posY = Stage.cameraY + 49152 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 3 - 1 << 10);
    }

    private boolean readyToFire() {
        // state[9] is the shot cooldown and state[8] the number of shots in the current burst.
        // Each call counts the cooldown down by one; a call that finds it at 0 with a burst count
        // of 5 starts a new burst.
        if (state[9] > 0) {
            state[9]--;
            return false;
        }
        if (state[8] == 5) {
            state[8] = 0;
        }
        return true;
    }

    // shoots a projectile at the player into the shared projectile buffer
    private void fire() {
        // No shot is queued on boss stages, when the ring is full, when the player is at distance
        // 0, or when the enemy is outside the stage horizontally.
        if (Stage.bossStage) {
            return;
        }
        // Full when advancing the head would meet the tail, leaving 69 of the 70 slots usable.
        short next = (short) ((projectileHead + 1) % 70);
        if (next != projectileTail) {
            int dx = Actor.player.posX - posX;
            int dy = Actor.player.posY - posY;
            // Distance in whole pixels, shifted back to world units; zero is rejected because it
            // is the divisor below.
            int distance = (int) Math.sqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) << 10;
            if (distance > 0 && Stage.isInside(posX)) {
                // short bursts followed by a longer pause
                state[8]++;
                // With a cooldown of 2, readyToFire lets a shot through every third call, so a
                // burst is five shots 3 ticks apart; the fifth sets 40 and the next burst starts
                // 41 calls later.
                if (state[8] < 5) {
                    state[9] = 2;
                } else {
                    state[9] = 40;
                }
                projectileX[projectileHead] = posX;
                projectileY[projectileHead] = posY;
                // Fixed-facing turrets shoot along frame * 22.5 degrees; above 360 the shot is
                // dropped before the head moves, so the position already written is overwritten by
                // the next shot.
                if (16 == state[1] && 0 != state[14]) {
                    int direction = frame * 225 / 10;
                    if (direction > 360) {
                        return;
                    }
                    // The velocity is 3 pixels per tick (3072) along the turret's facing.
                    // sinDeg (the cosine) and cosDeg (the sine) return the value times 1000, which
                    // is why the product is divided by 1000.
                    projectileVelX[projectileHead] = 3072 * GameCanvas.sinDeg(direction) / 1000;
                    projectileVelY[projectileHead] = 3072 * GameCanvas.cosDeg(direction) / 1000;
                } else {
                    // Aimed shots travel 3 pixels per tick toward the player: dx 30 and dy 40
                    // pixels give distance 50, velX (90 << 10) / 50 = 1843 and velY (120 << 10) /
                    // 50 = 2457.
                    projectileVelX[projectileHead] = ((dx >> 10) * 3 << 10) / (distance >> 10);
                    projectileVelY[projectileHead] = ((dy >> 10) * 3 << 10) / (distance >> 10);
                }
                // Shots from large enemies carry the wall flag.
                if (isLargeType()) {
                    projectileHitsWalls[projectileHead] = true;
                } else {
                    projectileHitsWalls[projectileHead] = false;
                }
                projectileActive[projectileHead] = true;
                // The slot becomes visible to drawProjectiles only when the head moves past it,
                // after all its fields are written.
                projectileHead = next;
                Sound.queueSound(8202, 1);
            }
        }
    }

    // sidesteps actors that target this enemy and the player's shots
    private void dodgeThreats() {
        // Size comes from the body frame, or for kinds 22 and 24 from bodyLimb's current frame.
        int width;
        int height;
        if (state[1] != 22 && 24 != state[1]) {
            width = GameCanvas.sprites[spriteSet].frameWidth(frame, frameIndex) << 10;
            height = GameCanvas.sprites[spriteSet].frameHeight(frame, frameIndex) << 10;
        } else {
            width = bodyLimb.frameSet.frameWidth(bodyLimb.anim, bodyLimb.animFrame) << 10;
            height = bodyLimb.frameSet.frameHeight(bodyLimb.anim, bodyLimb.animFrame) << 10;
        }
        int direction = 0;
        short shot = 0;
        int shotFound = 0;
        Actor nearest = null;
        int nearestDistance = 0;
        // The decoy is forgotten once its state[0] becomes 1.
        if (shadow != null && 1 == shadow.state[0]) {
            shadow = null;
        }
        // The nearest actor targeting this enemy within 160 pixels (163840, Manhattan) is the main
        // threat; for kinds 22 and 24 one within 96 pixels also spawns a decoy and a sound when
        // none is out.
        for (int i = 0; i < Stage.objectCount; i++) {
            Actor actor = Stage.objects[i];
            if (actor != null && this == actor.target && 1 != actor.state[0]) {
                int distance = Math.abs(actor.posX - posX) + Math.abs(actor.posY - posY);
                if (distance < 163840 && (nearest == null || nearestDistance > distance)) {
                    if ((22 == state[1] || 24 == state[1]) && distance < 98304 && shadow == null) {
                        shadow = new Actor(16, posX, posY, 38, variant - 1);
                        shadow.setAnimation(0);
                        shadow.state[0] = 0;
                        Stage.addObject(shadow);
                        Sound.queueSound(8207, 1);
                    }
                    nearestDistance = distance;
                    nearest = actor;
                }
            }
        }
        // Without such an actor, the player's shots in PlayerShip's 54-slot trail ring are
        // checked; kinds 22 and 24 look at them only while their hit meter state[9] is at or below
        // zero.
        if (nearest == null && (22 != state[1] && 24 != state[1] || state[9] <= 0) && PlayerShip.trailTail != PlayerShip.trailHead) {
            short index;
            // skip shots that are inactive or already above this enemy's bottom
            for (index = PlayerShip.trailTail; index != PlayerShip.trailHead
                    && (!PlayerShip.trailActive[index] || PlayerShip.trailY[index] < posY + height); index = (short) ((index + 1) % 54)) {
            }
            // A shot is in line when its x is within 4/7 of the width of posX and its y above posY
            // plus twice the height; a 28 pixel width allows 16 pixels. If the first active shot
            // at or below the body's bottom is not in line, later shots are scanned until one is,
            // the head is reached, or an active shot lies below that band.
            if (index != PlayerShip.trailHead) {
                if (Math.abs(posX - PlayerShip.trailX[index]) > (width << 2) / 7 || PlayerShip.trailY[index] >= posY + (height << 1)) {
                    while (true) {
                        if (index == PlayerShip.trailHead || PlayerShip.trailActive[index] && PlayerShip.trailY[index] >= posY + (height << 1)) {
                            break;
                        }
                        if (Math.abs(posX - PlayerShip.trailX[index]) <= (width << 2) / 7 && PlayerShip.trailY[index] < posY + (height << 1)) {
                            shotFound = 1;
                            shot = index;
                            break;
                        }
                        index = (short) ((index + 1) % 54);
                    }
                } else {
                    shotFound = 1;
                    shot = index;
                }
            }
        }
        if (nearest == null && shotFound == 0) {
            direction = 0;
        } else if (nearest != null) {
            // An actor threat makes it step away: an actor to the left sends it right (1). Within
            // half a width it steps toward the world's middle instead, right from the left half
            // and left from the right half.
            if (Math.abs(nearest.posX - posX) >= width / 2) {
                if (nearest.posX < posX) {
                    direction = 1;
                } else {
                    direction = -1;
                }
            } else if (posX <= Stage.worldWidth >> 1) {
                direction = 1;
            } else {
                direction = -1;
            }
        } else if (shotFound != 0) {
            // From rest it steps right when near the left edge (within three quarters of a width)
            // and left when near the right edge; otherwise it weighs older in-line shots or steps
            // off the side of the shot it found.
            if (state[0] == 0) {
                if (posX < width * 3 / 4) {
                    direction = 1;
                } else if (posX <= Stage.worldMaxX - width * 3 / 4) {
                    if (shot != PlayerShip.trailTail) {
                        // look back for the closest older shot in line with this enemy
                        short best = -1;
                        int bestDistance = 0;
                        short scan = (short) ((shot + 54 - 1) % 54);
                        while (true) {
                            int gap = Math.abs(posX - PlayerShip.trailX[scan]);
                            if (PlayerShip.trailActive[scan] && gap < (width << 2) / 7) {
                                if (-1 == best) {
                                    best = scan;
                                    bestDistance = gap;
                                } else if (bestDistance > gap) {
                                    bestDistance = gap;
                                    best = scan;
                                }
                            }
                            if (scan == PlayerShip.trailTail || PlayerShip.trailY[scan] < posY) {
                                break;
                            }
                            scan = (short) ((scan + 54 - 1) % 54);
                        }
                        // With an older in-line shot below the enemy, it steps right when that
                        // shot is to its left; otherwise it steps right when right of the found
                        // shot within a width, or, with no overlap, when it sits in the left half
                        // of the world.
                        if (-1 != best && PlayerShip.trailActive[best] && posY < PlayerShip.trailY[best]
                                ? PlayerShip.trailX[best] < posX
                                : (Math.abs(posX - PlayerShip.trailX[shot]) < width ? posX > PlayerShip.trailX[shot] : posX <= Stage.worldWidth >> 1)) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                    } else if (Math.abs(posX - PlayerShip.trailX[shot]) < width) {
                        if (posX > PlayerShip.trailX[shot]) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                    } else if (posX <= Stage.worldWidth >> 1) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                } else {
                    direction = -1;
                }
            } else {
                // Already side stepping, it keeps its side: 4, 6 and 8 continue right, 3, 5 and 7
                // continue left.
                if (state[0] == 6 || state[0] == 4 || state[0] == 8) {
                    direction = 1;
                }
                if (state[0] == 5 || state[0] == 3 || state[0] == 7) {
                    direction = -1;
                }
            }
        }
        moveHorizontal(direction);
    }

    // starts or stops the side-step animations and keeps the enemy inside the world
    private void moveHorizontal(int direction) {
        // Width comes from the same source as in dodgeThreats and is used only for the edge clamp.
        int width;
        if (state[1] != 22 && 24 != state[1]) {
            width = GameCanvas.sprites[spriteSet].frameWidth(frame, frameIndex) << 10;
        } else {
            width = bodyLimb.frameSet.frameWidth(bodyLimb.anim, bodyLimb.animFrame) << 10;
        }
        // Zero stops a side move; positive starts a right turn from rest or stops a left move or
        // left turn; negative does the mirror. Actions outside 0 and 3 to 8 are left unchanged.
        if (direction == 0) {
            if (state[0] == 5) {
                setAction(7);
            } else if (state[0] == 6) {
                setAction(8);
            }
        } else if (direction > 0) {
            if (state[0] == 0) {
                setAction(4);
            } else if (state[0] == 5 || state[0] == 3) {
                setAction(7);
            }
        } else if (state[0] == 0) {
            setAction(3);
        } else if (state[0] == 6 || state[0] == 4) {
            setAction(8);
        }
        // Movement is twice state[5] per tick: left in actions 3, 5 and 7, right in 4, 6 and 8,
        // none otherwise.
        if (state[0] != 5 && state[0] != 7 && state[0] != 3) {
            if (state[0] == 6 || state[0] == 8 || state[0] == 4) {
                posX += state[5] << 1;
            }
        } else {
            posX -= state[5] << 1;
        }
        // Kind 12 keeps 32 pixels clear at the left and 16 at the right beyond half its width, and
        // turns its wander direction state[8] away from the edge it touched; other kinds clamp at
        // half a width from the world edges.
        if (12 == state[1]) {
            if (posX < width / 2 + 32768) {
                posX = width / 2 + 32768;
                state[8] = 1;
                return;
            }
            if (posX > Stage.worldMaxX - width / 2 - 16384) {
                posX = Stage.worldMaxX - width / 2 - 16384;
                state[8] = -1;
                return;
            }
        } else {
            if (posX < width / 2) {
                posX = width / 2;
                return;
            }
            if (posX > Stage.worldMaxX - width / 2) {
                posX = Stage.worldMaxX - width / 2;
            }
        }
    }

    /**
     * Applies damage from a weapon id. Counters, sounds and score are applied only on the hit that
     * takes hit points from positive to zero or below; later positive hits on an enemy whose hit
     * points are 0 only lower the 22/24 hit meter. For example, 3 hit points and damage 3 give 0,
     * which is a kill.
     */
    final void hit(int damage, int weapon) {
        switch (state[1]) {
            case 22:
            case 24:
                if (state[9] > 0) {
                    state[9]--;
                }
                break;
            default:
                break;
        }
        // A surviving hit starts the 15 tick hit timer unless a negative countdown is running, and
        // resets the stage's bonus flags when no wingman is alive (missing or in state 8).
        if (state[2] - damage > 0) {
            if (state[11] >= 0) {
                if ((Actor.primaryShip == null || 8 == Actor.primaryShip.state[0])
                        && (Actor.secondaryShip == null || 8 == Actor.secondaryShip.state[0])) {
                    Stage.resetBonusFlags();
                }
                state[11] = 15;
            }
            state[2] = state[2] - damage;
            return;
        }
        if (0 != state[2]) {
            // Kind groups feed separate kill counters; kinds 16 and 17 count only when unowned.
            if (state[1] == 0 || state[1] == 1 || state[1] == 2 || state[1] == 6 || state[1] == 14 || state[1] == 20
                    || state[1] == 23 || state[1] == 15 || 27 == state[1] || 26 == state[1]) {
                GameCanvas.smallKills++;
                Sound.queueSound(8204, 1);
            }
            if (state[1] == 21 || state[1] == 22 || state[1] == 24) {
                GameCanvas.droneKills++;
                Sound.queueSound(8204, 1);
            }
            if (state[1] == 4 || state[1] == 5) {
                GameCanvas.turretKills++;
                Sound.queueSound(8217, 1);
            }
            if ((16 == state[1] || 17 == state[1]) && owner == null) {
                GameCanvas.gunKills++;
                Sound.queueSound(8217, 1);
            }
            if (state[1] == 8 || state[1] == 19 || state[1] == 29) {
                GameCanvas.bossKills++;
                Sound.queueSound(8218, 1);
            }
            // Weapon ids 0, 1, 2 and 4 have counters; any other id counts toward none.
            switch (weapon) {
                case 0:
                    GameCanvas.cannonKills++;
                    break;
                case 1:
                    GameCanvas.missileKills++;
                    break;
                case 2:
                    GameCanvas.laserKills++;
                    break;
                case 4:
                    GameCanvas.bombKills++;
                    break;
                default:
                    break;
            }
            PlayerShip.counter++;
            PlayerShip.beamAvailable--;
            // Outside boss stages the score grows by state[3]; on boss stages the remaining target
            // count drops instead, with a bonus tally while the bonus is intact.
            if (!Stage.bossStage) {
                PlayerShip.score += state[3];
            } else {
                Stage.remainingTargets--;
                if (!Stage.bonusLost) {
                    Stage.cameraTimerRight++;
                }
            }
            state[2] = 0;
            // Kind 18 dies through action 2 rather than 1; an enemy already dying keeps its
            // action.
            if (1 != state[0] && 33 != state[0]) {
                if (18 != state[1]) {
                    setAction(1);
                    return;
                }
                setAction(2);
            }
        }
    }

    private void updateBodyLimb() {
        // Only kind 21 in action 30 moves its limb, pinned to part 0 of the current frame as
        // facePlayer does.
        switch (state[0]) {
            case 30: {
                short spriteId = GameCanvas.sprites[spriteSet].frameIndices[frame][frameIndex];
                int flags = this.flags ^ GameCanvas.sprites[spriteSet].flipFlags[frame][frameIndex];
                short partId = GameCanvas.sprites[spriteSet].partLists[spriteId][0];
                int partX = GameCanvas.sprites[spriteSet].getPartX(partId, spriteId, 0, flags);
                int partY = GameCanvas.sprites[spriteSet].getPartY(partId, spriteId, 0, 0, flags);
                bodyLimb.setPosition(posX + (partX << 10) - Stage.cameraX >> 10, posY + (partY << 10) - Stage.cameraY >> 10);
                bodyLimb.update();
                break;
            }
            default:
                break;
        }
    }

    final void paintEnemy(Graphics graphics) {
        // Palette indexes live on shared sprite sets, so each kind sets the one it needs right
        // before drawing; turrets on a kind 29 copy the owner's state[7].
        switch (state[1]) {
            case 8:
                GameCanvas.sprites[spriteSet].paletteIndex = 0;
                break;
            case 12:
                GameCanvas.sprites[14].paletteIndex = 0;
                break;
            case 16:
            case 17:
                if (owner != null && 29 == owner.state[1]) {
                    GameCanvas.sprites[spriteSet].paletteIndex = owner.state[7];
                    break;
                }
                GameCanvas.sprites[spriteSet].paletteIndex = 0;
                break;
            case 26:
            case 27:
                GameCanvas.sprites[40].paletteIndex = 2;
                break;
            case 29:
                GameCanvas.sprites[spriteSet].paletteIndex = state[7];
                break;
            default:
                break;
        }
        // The limb is drawn before the body; kinds 4 and 5 move it half of frame 18's height in
        // sprite set 20 below posY, kinds 16 and 17 onto posY, and others leave it where updates
        // put it.
        if (limb != null) {
            if (16 != state[1] && 17 != state[1]) {
                if (4 == state[1] || 5 == state[1]) {
                    limb.setPosition(posX - Stage.cameraX >> 10,
                            (posY - Stage.cameraY >> 10) + GameCanvas.sprites[20].frameHeight(18, 0) / 2);
                }
            } else {
                limb.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
            }
            limb.paint(graphics);
        }
        // The body is hidden in action 33 except for kinds 16 and 17.
        if (state[0] != 33 || 16 == state[1] || 17 == state[1]) {
            render(graphics);
        }
        // Large, living, unowned enemies other than kind 13 get corner marks at the box flagged
        // 10, or at their bounds without one. The second set flashes two of every four frames
        // while the player's marker overlaps, under the same mode and player tests as
        // updateEnemy's marker check.
        if (isLargeType() && state[0] != 34 && owner == null && 13 != state[1]) {
            // corner markers around the target box
            int[][] boxes = buildHitBoxes();
            int[] marker = getBounds();
            for (int i = 0; i < getPointCount(); i++) {
                if (boxes[i][4] == 10) {
                    marker = boxes[i];
                    break;
                }
            }
            GameCanvas.sprites[33].drawFrame(graphics, 6, marker[0] - Stage.cameraX >> 10, marker[1] - Stage.cameraY >> 10, 0);
            GameCanvas.sprites[33].drawFrame(graphics, 7, marker[2] - Stage.cameraX >> 10, marker[1] - Stage.cameraY >> 10, 0);
            GameCanvas.sprites[33].drawFrame(graphics, 9, marker[0] - Stage.cameraX >> 10, marker[3] - Stage.cameraY >> 10, 0);
            GameCanvas.sprites[33].drawFrame(graphics, 8, marker[2] - Stage.cameraX >> 10, marker[3] - Stage.cameraY >> 10, 0);
            if (Stage.stageIndex != 9) {
                int[][] playerRects = Actor.player.markerBounds();
                int[][] ownBoxes = buildHitBoxes();
                int size = getPointCount();
                if ((Stage.gameMode == 0 || Stage.gameMode == 5) && !PlayerShip.facingRight && !PlayerShip.retreating
                        && GameCanvas.frameCounter % 4 < 2 && Actor.boxesOverlap(playerRects, 1, ownBoxes, size)) {
                    GameCanvas.sprites[33].drawFrame(graphics, 10, marker[0] - Stage.cameraX >> 10, marker[1] - Stage.cameraY >> 10, 0);
                    GameCanvas.sprites[33].drawFrame(graphics, 11, marker[2] - Stage.cameraX >> 10, marker[1] - Stage.cameraY >> 10, 0);
                    GameCanvas.sprites[33].drawFrame(graphics, 13, marker[0] - Stage.cameraX >> 10, marker[3] - Stage.cameraY >> 10, 0);
                    GameCanvas.sprites[33].drawFrame(graphics, 12, marker[2] - Stage.cameraX >> 10, marker[3] - Stage.cameraY >> 10, 0);
                }
            }
        }
        switch (state[1]) {
            // The same anchor search as updateEnemy's kind 12 branch, lowest box flagged 1 wins,
            // recomputed here so the limb matches the body drawn this frame.
            case 12: {
                int[][] boxes = buildHitBoxes();
                int size = getPointCount();
                int anchorX = 0;
                int anchorY = 0;
                size--;
                for (; size >= 0; size--) {
                    if (1 == boxes[size][4]) {
                        anchorX = boxes[size][0];
                        anchorY = boxes[size][1];
                    }
                }
                bodyLimb.setPosition(anchorX - Stage.cameraX >> 10, anchorY - Stage.cameraY >> 10);
                bodyLimb.paint(graphics);
                break;
            }
            case 13:
                // The beam shows only in mode 4 on screen 90 while the player is not retreating.
                if (4 == Stage.gameMode && !PlayerShip.retreating && 90 == GameCanvas.currentScreen) {
                    drawBeam(graphics);
                }
                break;
            case 21:
            case 22:
            case 24:
                if (bodyLimb != null) {
                    bodyLimb.paint(graphics);
                }
                break;
            case 25:
                // Kind 25's facing is set from its angle state[10] while painting, in 22.5 degree
                // steps.
                sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
                if (6 == Stage.gameMode && 34 != state[0] && 1 != state[0] && 33 != state[0]) {
                    setAnimation(state[10] * 10 / 225);
                    if (90 == GameCanvas.currentScreen) {
                        drawBeam(graphics);
                    }
                }
                break;
            case 28:
                // The arm tip is the last point flagged 3 plus the arm vector, the same base
                // updateGrabber uses. Points flagged 2 draw lines to 16 pixels either side of the
                // tip unless retracting; points flagged 3 draw a thick line while retracting and a
                // line to each actor being pulled in (state 0, state[6] 2). A circle of radius 16
                // marks the tip.
                if (1 != state[0] && 33 != state[0]) {
                    bodyLimb.paint(graphics);
                    int tipX = 0;
                    int tipY = 0;
                    FrameSet frames = bodyLimb.frameSet;
                    short spriteId = frames.frameIndices[bodyLimb.anim][bodyLimb.animFrame];
                    for (int i = frames.pointCounts[spriteId] - 1; i >= 0; i--) {
                        if (3 == frames.pointFlags[spriteId][i]) {
                            tipX = (posX - Stage.cameraX >> 10) + frames.pointX[spriteId][i] + state[9] * GameCanvas.sinDeg(state[10]) / 1000;
                            tipY = (posY - Stage.cameraY >> 10) + frames.pointY[spriteId][i] + state[9] * GameCanvas.cosDeg(state[10]) / 1000;
                            break;
                        }
                    }
                    int screenX = posX - Stage.cameraX >> 10;
                    int screenY = posY - Stage.cameraY >> 10;
                    for (int i = frames.pointCounts[spriteId] - 1; i >= 0; i--) {
                        switch (frames.pointFlags[spriteId][i]) {
                            case 2:
                                if (2 != bodyLimb.anim) {
                                    int startX = screenX + frames.pointX[spriteId][i];
                                    int startY = screenY + frames.pointY[spriteId][i];
                                    graphics.setColor(11206827);
                                    if (frames.pointX[spriteId][i] < 0) {
                                        graphics.drawLine(startX, startY, tipX - 16, tipY);
                                        break;
                                    }
                                    graphics.drawLine(startX, startY, tipX + 16, tipY);
                                }
                                break;
                            case 3: {
                                int startX = screenX + frames.pointX[spriteId][i];
                                int startY = screenY + frames.pointY[spriteId][i];
                                if (2 == bodyLimb.anim) {
                                    graphics.setColor(7329279);
                                    graphics.drawLine(startX, startY, tipX, tipY);
                                    graphics.drawLine(startX, startY, tipX, tipY);
                                    graphics.drawLine(startX, startY - 2, tipX, tipY - 2);
                                    graphics.drawLine(startX, startY + 2, tipX, tipY + 2);
                                    graphics.drawLine(startX - 2, startY, tipX - 2, tipY);
                                    graphics.drawLine(startX + 2, startY, tipX + 2, tipY);
                                    graphics.setColor(11862015);
                                    graphics.drawLine(startX, startY + 1, tipX, tipY + 1);
                                    graphics.drawLine(startX, startY - 1, tipX, tipY - 1);
                                    graphics.drawLine(startX + 1, startY, tipX + 1, tipY);
                                    graphics.drawLine(startX - 1, startY, tipX - 1, tipY);
                                    graphics.setColor(16777215);
                                    graphics.drawLine(startX, startY, tipX, tipY);
                                }
                                // lines to the grabbed actors
                                for (int k = 0; k < Stage.objectCount; k++) {
                                    Actor actor = Stage.objects[k];
                                    if (actor != null && this == actor.target && 0 == actor.state[0] && 2 == actor.state[6]) {
                                        int actorX = actor.posX - Stage.cameraX >> 10;
                                        int actorY = actor.posY - Stage.cameraY >> 10;
                                        graphics.setColor(7329279);
                                        graphics.drawLine(startX, startY, actorX, actorY);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    graphics.setColor(16711680);
                    graphics.drawArc(tipX - 16, tipY - 16, 32, 32, 0, 360);
                }
                break;
            default:
                break;
        }
        // The explosion is drawn last so it covers the body.
        if (showExplosion) {
            sprite.paint(graphics);
        }
    }

    /**
     * Draws the beam from the frame's step point along state[8] for state[14] pixels in three
     * colour passes: offsets of 2, then 1, then the centre line.
     */
    private void drawBeam(Graphics graphics) {
        int startX = (posX - Stage.cameraX >> 10) + GameCanvas.sprites[spriteSet].stepX[frame][frameIndex];
        int startY = (posY - Stage.cameraY >> 10) + GameCanvas.sprites[spriteSet].stepY[frame][frameIndex];
        int endX = startX + state[14] * GameCanvas.sinDeg(state[8]) / 1000;
        int endY = startY + state[14] * GameCanvas.cosDeg(state[8]) / 1000;
        graphics.setColor(13369344);
        graphics.drawLine(startX + 2, startY, endX + 2, endY);
        graphics.drawLine(startX, startY + 2, endX, endY + 2);
        graphics.drawLine(startX - 2, startY, endX - 2, endY);
        graphics.drawLine(startX, startY - 2, endX, endY - 2);
        graphics.setColor(13386820);
        graphics.drawLine(startX + 1, startY, endX + 1, endY);
        graphics.drawLine(startX, startY - 1, endX, endY - 1);
        graphics.drawLine(startX - 1, startY, endX - 1, endY);
        graphics.drawLine(startX, startY + 1, endX, endY + 1);
        graphics.setColor(13408665);
        graphics.drawLine(startX, startY, endX, endY);
    }

    /**
     * Draws each active slot from tail to head with a four-step flicker: frame 62 on phase 0, 63
     * on phases 1 and 3, 64 on phase 2. It only draws; it neither moves shots nor advances
     * projectileTail.
     */
    static void drawProjectiles(Graphics graphics) {
        if (projectileHead != projectileTail) {
            for (short slot = projectileTail; slot != projectileHead; slot = (short) ((slot + 1) % 70)) {
                if (projectileActive[slot]) {
                    int screenX = projectileX[slot] - Stage.cameraX >> 10;
                    int screenY = projectileY[slot] - Stage.cameraY >> 10;
                    int phase = Stage.frameCounter % 4;
                    if (phase == 0) {
                        GameCanvas.sprites[8].drawFrame(graphics, 62, screenX, screenY, 0);
                    } else if (phase != 1 && phase != 3) {
                        GameCanvas.sprites[8].drawFrame(graphics, 64, screenX, screenY, 0);
                    } else {
                        GameCanvas.sprites[8].drawFrame(graphics, 63, screenX, screenY, 0);
                    }
                }
            }
        }
    }
}
