/*
 * Runs the per-frame logic for the player craft and the fixed turret, together with the turret
 * HUD, score and combo tracking, and the static entity lists. updatePlayer first handles a pending
 * hit, then dispatches on state: 0 is control, 1 is recover plus control, 2 is falling and 3 is
 * leaving. Afterwards it copies its position onto the attached effect and onto the unit whose
 * index is in vars[1]. updateTurret turns aim keys into the shared aimIndex and toggles firing
 * through fire(), while drawTurret and drawHud draw the crosshair, turret, health bar, smoke and
 * messages from the same static fields. registerKill, addScore and drawMessages share the combo
 * counters and bannerTimer. initLists must run before the lists are used, and clearLists drops
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game object. Also holds the shared entity lists, the score/combo state and the
// player and turret logic.
public class Entity {
    public int flags;
    /**
     * Per-entity scratch slots for the player. [0] is the frame counter for recover, leaving and
     * falling, [1] is a units index or -1, [2] records whether the fire key was held, and a
     * nonzero [3] blocks movement input.
     */
    public int[] vars = null;
    private static final int[] SPAWN_OFFSET = {0, 0, -1280};
    private static final int[] OFFSET_PAIR = {9792, -4896};
    public static Entity player;
    /**
     * Calls left before fire() shoots again. fire() reloads it with its delay, and updateTurret
     * zeroes it when firing is switched on, so the first shot comes at once.
     */
    private static int fireCooldown;
    /**
     * Turret aim from 0 to 11, matching the 12 x/y pairs in AIM_OFFSETS. Values 0–4 and 5–11 form
     * two separate arcs that updateAim and drawTurret treat differently.
     */
    private static int aimIndex;
    /**
     * Frames left of the HUD border flash. drawHud counts it down and alternates red and white on
     * even and odd values.
     */
    public static int flashTimer;
    /**
     * Frames during which drawTurret draws the turret shifted by shakeOffset. It is counted down
     * while drawing.
     */
    public static int shakeTimer;
    public static int shakeOffset;
    /**
     * While positive, drawHud blinks texts[116] and calls drawMessages with visible false, so
     * combo text is hidden but its timers keep running.
     */
    public static int messageTimer;
    public static int[] aimPos = new int[2];
    /**
     * Two smoke slots of three ints each, addressed as slot * 3 + field.
     */
    public static int[] smokeSlots = new int[6];
    // x/y offset of the aim point for each aim index
    private static final int[] AIM_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16384, 0, -8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One-shot flag: drawTurret draws the crosshair with palette 1 once and then clears it.
     */
    static boolean aimHighlight;
    static int score;
    /**
     * Amount held back by addScore until the next addScore call adds it to score.
     */
    static int pendingScore;
    /**
     * The five most recent kill types (-1 means an empty slot), with the oldest at index 0.
     * killRemaining holds the matching counters.
     */
    static int[] killTypes = new int[5];
    static int[] killRemaining = new int[5];
    /**
     * -1 when no banner is showing. Otherwise drawMessages counts it from 0 to 17 and then sets it
     * back to -1.
     */
    static int bannerTimer;
    static int bannerText;
    static int comboPoints;
    /**
     * Number of kills made within 18 frames of each other, capped at 5. drawMessages clears it
     * once the chain lapses.
     */
    static int comboCount;
    static int lastKillFrame;
    /**
     * Shared buffer returned by getMuzzlePos. Each call overwrites what the previous caller
     * received.
     */
    static int[] tempVec;
    public static Entity[] entities;
    public static int activeCount;
    public static Entity[] activeList;
    public static Entity[] units;
    public static Stage currentStage;
    public static Entity selected;
    public static Entity[] pending;
    public static int counter;
    public static int deadCount;
    public static Entity[] deadList;
    static int[] scratchVec;
    public int value;
    public boolean marked = false;
    public int offsetU;
    public int offsetV;
    public byte layer = 8;
    public byte facing;
    public boolean passive;
    public int depth;
    public int damageLook;
    Sprite sprite;
    int drawZ;
    int type;
    int[] bounds;
    public int state;
    public int fireState;
    public int health;
    Entity attachedEntity;
    byte kind;
    boolean wasHit;
    public int[] position;
    public int[] velocity;
    public static final int[][] OFFSET_TABLE;
    private static final byte[] DATA_BYTES;
    private static final byte[] EXTRA_BYTES;
    private static short[] dataShorts;
    private static short[] extraShorts;
    public static Image spriteSheet;

    private void updatePlayer() {
        // A hit is only taken in state 0. During the 11 recovery frames of state 1, wasHit stays
        // set and the hit is applied once state returns to 0. Example: health 250 drops to 240,
        // 240*100/300 = 80, which is not above 80, so damageLook becomes 3.
        if (wasHit && state == 0) {
            Game.playSound(14);
            wasHit = false;
            health -= 10;
            int percent;
            if ((percent = health * 100 / 300) > 99) {
                damageLook = 0;
            } else if (percent > 80) {
                damageLook = 2;
            } else if (percent > 60) {
                damageLook = 3;
            } else if (percent > 40) {
                damageLook = 4;
            } else {
                damageLook = 5;
            }
            // Death needs health below zero, so a hit that leaves exactly 0 keeps the player
            // alive.
            if (health < 0) {
                state = 2;
                Game.stopMusic();
                passive = true;
                setMode(12);
                Game.beginGameOver();
                // The effect is kept in attachedEntity so updateFalling can drag it along with the
                // player.
                Entity effect = new Entity(23, 35, player.position, 0, 1, (byte) 0);
                effect.passive = true;
                attachedEntity = effect;
                addEntity(effect);
            } else {
                state = 1;
            }
        }
        // The boss look is applied after the damage branch, so it overrides any damageLook set by
        // a hit in the same frame.
        if (Game.bossActive && type == 9 && Game.bossStage == 2) {
            damageLook = 6;
        }
        switch (state) {
            case 0:
                updateControl();
                break;
            case 1:
                updateRecover();
                updateControl();
                break;
            case 2:
                updateFalling();
                break;
            case 3:
                updateLeaving();
                break;
            default:
                break;
        }
        // depth and drawZ are refreshed every frame before being passed on, so followers are drawn
        // 256 in front of the player at the same position.
        drawZ = position[2];
        depth = Game.depthOf(position);
        if (attachedEntity != null) {
            attachedEntity.depth = depth;
            attachedEntity.drawZ = drawZ + 256;
            Game.copyVec(attachedEntity.position, position);
        }
        if (vars[1] != -1) {
            // If the referenced unit slot has been emptied, the link is dropped and the method
            // returns early, which skips refresh() for that frame.
            if (units[vars[1]] == null) {
                vars[1] = -1;
                return;
            }
            units[vars[1]].depth = depth;
            units[vars[1]].drawZ = drawZ + 256;
            Game.copyVec(units[vars[1]].position, position);
        }
        refresh();
    }

    private void updateRecover() {
        // Recovery lasts 11 calls: vars[0] climbs to 11, then it is cleared and control returns to
        // state 0.
        vars[0]++;
        if (vars[0] > 10) {
            vars[0] = 0;
            state = 0;
            return;
        }
    }

    private void updateLeaving() {
        // position[2] moves by -2560 per frame. After vars[0] exceeds 70, the stage is flagged as
        // cleared and the player is removed.
        position[2] -= 2560;
        vars[0]++;
        if (vars[0] > 70) {
            Game.stageCleared = true;
            remove();
            attachedEntity = null;
            return;
        }
    }

    private void updateFalling() {
        // Moves twice as fast as leaving and ends after 21 frames by switching the game to state
        // 3. attachedEntity is used without a check because updatePlayer sets it when it enters
        // state 2.
        position[2] -= 5120;
        vars[0]++;
        if (vars[0] > 20) {
            remove();
            attachedEntity = null;
            Game.setGameState(3);
            return;
        }
        attachedEntity.depth = depth;
        attachedEntity.drawZ = drawZ;
        Game.copyVec(attachedEntity.position, position);
    }

    public static void startLeaving() {
        // A falling player cannot switch to leaving.
        if (player.state == 2) {
            return;
        }
        player.setFlags(16384);
        player.state = 3;
        player.passive = true;
        player.setMode(12);
        Entity effect = new Entity(23, 35, player.position, 0, 1, (byte) 0);
        effect.passive = true;
        addEntity(effect);
        player.attachedEntity = effect;
        spawnEffect(player.position[0], player.position[1] - Game.toFixed(10), 53);
    }

    public static void spawnPlayer(int[] pos) {
        // pos is filled in place and then used as the entity's own position array, so the caller's
        // array and the player stay the same object.
        pos[0] = Game.toFixed(Game.screenWidth / 2);
        pos[1] = Game.toFixed(Game.screenHeight - 104 + 30);
        Game.viewX = Game.toFixed((Game.screenWidth - 176) / 2);
        Game.viewY = Game.toFixed(Game.screenHeight - 208);
        Game.scroll[0] = Game.toInt(pos[0] - 22528);
        Game.scroll[1] = Game.screenHeight - 208;
        Entity spawned = new Entity(9, 0, pos, 0, 1, (byte) 52);
        spawned.position = pos;
        spawned.passive = false;
        addEntity(spawned);
    }

    private void handleMovement() {
        int dir = -1;
        // Later key tests override earlier ones: the dir 0/4 keys beat dir 6/2, and the diagonal
        // keys 7/1/5/3 beat both. The codes follow the layout used by stepX and stepY, where 0 is
        // -y, 2 is +x, 4 is +y and 6 is -x.
        if (vars[3] == 0) {
            if (Game.keyDown(4112)) {
                dir = 6;
            } else if (Game.keyDown(8256)) {
                dir = 2;
            }
            if (Game.keyDown(1028)) {
                dir = 0;
            } else if (Game.keyDown(2304)) {
                dir = 4;
            }
            if (Game.keyDown(2)) {
                dir = 7;
            } else if (Game.keyDown(8)) {
                dir = 1;
            } else if (Game.keyDown(128)) {
                dir = 5;
            } else if (Game.keyDown(512)) {
                dir = 3;
            }
            if (dir != -1) {
                int speed = Game.vecLength(velocity);
                // From near rest, the velocity is first replaced by a kick of 40 along the
                // direction, so the 204 push always starts from a known value.
                if (speed < 4) {
                    Game.scale(40, Game.directions[dir], velocity);
                }
                int[] push = Game.tempVector();
                Game.scale(204, Game.directions[dir], push);
                Game.add(velocity, push, velocity);
                // Each axis is clamped on its own to ±1224, so a diagonal can reach 1224 on both
                // axes at once.
                if (velocity[0] > 1224) {
                    velocity[0] = 1224;
                } else if (velocity[0] < -1224) {
                    velocity[0] = -1224;
                }
                if (velocity[1] > 1224) {
                    velocity[1] = 1224;
                } else if (velocity[1] < -1224) {
                    velocity[1] = -1224;
                }
            }
        }
        if (Game.vecLength(velocity) < 4) {
            stopMoving();
        } else {
            // apply drag; stop once it would reverse the motion
            int[] drag = Game.tempVector();
            int[] unit = Game.tempVector();
            Game.normalize(velocity, unit);
            int[] before = Game.copyOf(velocity);
            Game.scale(-81, unit, drag);
            Game.add(velocity, drag, velocity);
            // A negative dot product means drag of 81 overshot and flipped the direction, so the
            // motion is stopped instead of reversed. Drag still applies when vars[3] blocks input.
            if (Game.dot(velocity, before) < 0) {
                stopMoving();
            }
        }
        Game.add(velocity, position, position);
        // Keeps x 5632 inside both level edges and y between viewY+6656 and viewY+53248-6656.
        if (position[0] < Game.levelLeft + 5632) {
            position[0] = Game.levelLeft + 5632;
        }
        if (position[0] > Game.levelRight - 5632) {
            position[0] = Game.levelRight - 5632;
        }
        if (position[1] < Game.viewY + 6656) {
            position[1] = Game.viewY + 6656;
        }
        if (position[1] > Game.viewY + 53248 - 6656) {
            position[1] = Game.viewY + 53248 - 6656;
        }
    }

    private void updateControl() {
        handleMovement();
        // Fire state machine with 6 as idle. Pressing the 8776 keys goes to state 0 (anim 14),
        // then to 1 (anim 15) if they are still held when that animation ends, then to 2 (anim 16)
        // on release, and back to 6. The 4242 keys drive states 3, 4 and 5 the same way with anims
        // 17–19.
        switch (fireState) {
            case 0:
                if (!Game.keyHeld(8776)) {
                    vars[2] = 0;
                } else {
                    vars[2] = 1;
                }
                if (isAnimationDone()) {
                    if (vars[2] == 1) {
                        fireState = 1;
                        setAnimation(15);
                        break;
                    }
                    fireState = 6;
                    setAnimation(0);
                }
                break;
            case 1:
                if (!Game.keyHeld(8776)) {
                    fireState = 2;
                    setAnimation(16);
                }
                break;
            case 2:
            case 5:
                if (isAnimationDone()) {
                    fireState = 6;
                    setAnimation(0);
                }
                break;
            case 3:
                if (!Game.keyHeld(4242)) {
                    vars[2] = 0;
                } else {
                    vars[2] = 1;
                }
                if (isAnimationDone()) {
                    if (vars[2] == 1) {
                        fireState = 4;
                        setAnimation(18);
                        break;
                    }
                    fireState = 6;
                    setAnimation(0);
                }
                break;
            case 4:
                if (!Game.keyHeld(4242)) {
                    fireState = 5;
                    setAnimation(19);
                }
                break;
            case 6:
                // The 4242 keys are tested first, so they win when both groups are pressed in the
                // same frame.
                if (Game.keyPressed(4242)) {
                    fireState = 3;
                    setAnimation(17);
                    break;
                }
                if (Game.keyPressed(8776)) {
                    fireState = 0;
                    setAnimation(14);
                }
                break;
            default:
                break;
        }
        // Constant drift applied after handleMovement's clamp, so y can end up 61 past the top
        // limit until the next frame clamps it again.
        position[1] -= 61;
        // scroll the view horizontally to follow the player
        int margin = Game.toFixed(Game.screenWidth / 4);
        if (position[0] < margin) {
            Game.scroll[0] = 0;
        } else if (position[0] > Game.levelRight - margin) {
            Game.scroll[0] = Game.toInt(Game.levelRight - 45056);
        } else {
            // Maps x linearly from margin through levelRight-margin onto the range 0 to
            // levelRight-45056. At x = margin the result is 0, and at x = levelRight-margin it is
            // exactly levelRight-45056, so it joins the two clamped branches without a jump.
            Game.scroll[0] = (position[0] - margin) * (Game.levelRight - 45056) / (Game.levelRight - 2 * margin);
            Game.scroll[0] = Game.toInt(Game.scroll[0]);
        }
        Game.viewX = Game.toFixed(Game.scroll[0]);
        Game.setCamera(getView());
    }

    /**
     * Resets the shared HUD, smoke, combo and score state along with this entity's health and
     * drawZ.
     */
    private void resetPlayer() {
        drawZ = Game.toFixed(10000);
        health = 100;
        flashTimer = 0;
        messageTimer = 0;
        clearSmoke();
        resetCombo();
        shakeTimer = 0;
        aimHighlight = false;
        score = 0;
    }

    private static void updateAim() {
        // The 4114 keys move down the 0–4 arc to 0, and the 8264 keys move up it to 4. Coming from
        // the other arc, both first jump to the middle value 2.
        if (Game.keyHeld(4114)) {
            if (aimIndex >= 5) {
                aimIndex = 2;
            }
            if (aimIndex > 0) {
                aimIndex--;
                return;
            }
        } else if (Game.keyHeld(8264)) {
            if (aimIndex >= 5) {
                aimIndex = 2;
            }
            if (aimIndex < 4) {
                aimIndex++;
                return;
            }
        } else if (Game.keyHeld(1028)) {
            if (aimIndex < 5) {
                aimIndex = 9;
            }
            if (aimIndex > 5) {
                aimIndex--;
            }
            if (Game.keyCodes[1] != Game.keyMap[Game.keyIndex] && aimIndex < 7) {
                aimIndex = 7;
                return;
            }
        } else if (Game.keyHeld(2944)) {
            if (aimIndex < 5) {
                aimIndex = 9;
            }
            if (aimIndex < 11) {
                aimIndex++;
                return;
            }
        } else if (aimIndex < 5) {
            if (aimIndex > 2) {
                aimIndex--;
            }
            if (aimIndex < 2) {
                aimIndex++;
                return;
            }
        } else {
            if (aimIndex > 9) {
                aimIndex--;
            }
            if (aimIndex < 9) {
                aimIndex++;
            }
        }
    }

    /**
     * Only aimIndex 5 and 6 get their own frames, 2 and 1. Every other index uses frame 0.
     */
    public static int getAimFrame() {
        if (aimIndex == 5) {
            return 2;
        }
        if (aimIndex == 6) {
            return 1;
        }
        return 0;
    }

    private void updateTurret() {
        updateAim();
        // Zero health ends the game before aim, firing or position are handled, even though the
        // aim update above has already run.
        if (health <= 0) {
            Game.endGame();
            return;
        }
        if (wasHit) {
            wasHit = false;
            Game.playSound(11);
        }
        // The 16416 keys toggle between state -6 (firing) and 0. Starting to fire clears
        // fireCooldown.
        if (Game.keyPressed(16416)) {
            if (state == -6) {
                state = 0;
            } else {
                state = -6;
                fireCooldown = 0;
            }
        }
        // The turret is pinned at camera offset (88, 104) every frame, which matches the screen x
        // of 88 used by drawTurret and drawSmoke.
        position[0] = Game.toFixed(Game.camera[0] + 88);
        position[1] = Game.toFixed(Game.camera[1] + 104);
        if (Game.isCheatOn(2)) {
            health = 100;
        }
        if (state == -6) {
            if (3 == Game.weaponMode) {
                state = 0;
                return;
            }
            // With delay 1, shots alternate with idle frames: after a shot the cooldown is 1, the
            // next call only decrements it to 0, and the call after that fires.
            fire(1);
        }
    }

    public static void clearSmoke() {
        // Only slots 0 and 1 are cleared, which matches the two slots that spawnSmoke and
        // drawSmoke use. Setting field 1 (frames left) to 0 frees a slot.
        for (int slot = 0; slot < 2; slot++) {
            setSmoke(slot, 1, 0);
        }
    }

    // each smoke slot holds: animation, frames left, y offset
    public static void setSmoke(int slot, int field, int value) {
        smokeSlots[slot * 3 + field] = value;
    }

    public static void decSmoke(int slot, int field) {
        smokeSlots[slot * 3 + field]--;
    }

    public static int getSmoke(int slot, int field) {
        return smokeSlots[slot * 3 + field];
    }

    public static void spawnSmoke() {
        if (Game.frame % 1 != 0) {
            return;
        }
        Sprite smoke = getSprite(22);
        // Fills the first free slot with animation 4 or 5, a full frame count and a random y
        // jitter of -8 to 8. Nothing is added when both slots are busy.
        for (int slot = 0; slot < 2; slot++) {
            if (getSmoke(slot, 1) <= 0) {
                int anim = 4 + Game.random(0, 1);
                setSmoke(slot, 0, anim);
                setSmoke(slot, 1, smoke.frameCount(anim));
                setSmoke(slot, 2, Game.random(-8, 8));
                return;
            }
        }
    }

    public static void drawSmoke() {
        Sprite smoke = getSprite(22);
        for (int slot = 0; slot < 2; slot++) {
            // The frame shown is the total minus frames left, so the animation plays forward as
            // field 1 counts down to 0, which frees the slot.
            if (getSmoke(slot, 1) > 0) {
                int anim = getSmoke(slot, 0);
                smoke.draw(Game.graphics, anim, smoke.frameCount(anim) - getSmoke(slot, 1), 88, 104 + getSmoke(slot, 2), 0, 0, 0);
                decSmoke(slot, 1);
            }
        }
    }

    private void fire(int delay) {
        if (fireCooldown > 0) {
            fireCooldown--;
            return;
        }
        Game.playEffect(6, 1, true, 0);
        spawnSmoke();
        int aim = aimIndex;
        int[] target = Game.tempVector();
        target[0] = AIM_VECTORS[0 + aim * 3];
        target[1] = AIM_VECTORS[2 + aim * 3];
        target[0] += AIM_OFFSETS[0 + aim * 2];
        target[1] += AIM_OFFSETS[1 + aim * 2];
        Game.add(target, position, target);
        int[] origin = Game.copyOf(position);
        // origin and muzzle name the same copied array, so both offsets land on one point:
        // position plus the aim offset, moved by -toFixed(10) on y.
        int[] muzzle = origin;
        origin[0] += AIM_OFFSETS[0 + aim * 2];
        muzzle[1] += AIM_OFFSETS[1 + aim * 2];
        muzzle[1] -= Game.toFixed(10);
        Shots.spawn(Game.shotType);
        target[0] = AIM_VECTORS[1 + aim * 3];
        target[1] = AIM_VECTORS[2 + aim * 3];
        target[0] += AIM_OFFSETS[0 + aim * 2];
        target[1] += AIM_OFFSETS[1 + aim * 2];
        Game.add(target, position, target);
        fireCooldown = delay;
    }

    private void drawTurret(Graphics graphics) {
        int anim;
        int frame;
        // Maps aimIndex to an animation and frame. For example, 0 gives anim 2 frame 2, 4 gives
        // anim 3 frame 2, 7 gives anim 0 frame 2, and 11 gives anim 1 frame 2.
        if (aimIndex < 3) {
            anim = 2;
            frame = 2 - aimIndex;
        } else if (aimIndex < 5) {
            anim = 3;
            frame = aimIndex - 2;
        } else if (aimIndex < 10) {
            anim = 0;
            frame = 9 - aimIndex;
        } else {
            anim = 1;
            frame = aimIndex - 9;
        }
        Sprite crosshair = getSprite(39);
        int aim = aimIndex;
        aimPos[0] = position[0] + AIM_OFFSETS[0 + aim * 2];
        aimPos[1] = position[1] + AIM_OFFSETS[1 + aim * 2];
        if (isAimHighlighted()) {
            crosshair.setPalette(1);
            aimHighlight = false;
        }
        crosshair.setTint(-128);
        // aimPos is in world units, so it is converted with toInt and then made screen-relative by
        // subtracting the camera.
        crosshair.draw(graphics, 0, 0, Game.toInt(aimPos[0]) - Game.camera[0], Game.toInt(aimPos[1]) - Game.camera[1], 0, 0, 0);
        // Palette 1 is set back to 0 right after, so the highlight only affects this one crosshair
        // draw.
        crosshair.setPalette(0);
        // fireCooldown is 1 only on the frame after a shot, so the firing animation (anim + 4)
        // shows on that frame.
        if (state == -6 && fireCooldown == 1) {
            anim += 4;
        }
        int x = 88;
        if (shakeTimer > 0) {
            shakeTimer--;
            x = 88 + shakeOffset;
        }
        sprite.draw(graphics, anim, frame, x, 208, 0, 0, 0);
        drawHud(graphics);
    }

    final void drawHud(Graphics graphics) {
        drawSmoke();
        int[] colors = {-3795683, -1292979, -2399744, -22690, -10634416, -14680320};
        Sprite hud = getSprite(38);
        int barY = 193;
        int percent;
        int barColor;
        int tipColor;
        // percent works out to health itself, so health below 30 uses the first color pair, below
        // 60 the second, and anything else the third.
        if ((percent = 100 * health / 100) < 30) {
            barColor = colors[0];
            tipColor = colors[1];
        } else if (percent < 60) {
            barColor = colors[2];
            tipColor = colors[3];
        } else {
            barColor = colors[4];
            tipColor = colors[5];
        }
        int segments;
        // Nine segments at full health of 100. Example: health 50 gives 4 segments at y 190, 187,
        // 184 and 181, with the top one in tipColor. Health 5 gives 0, which is raised to 1 so a
        // living turret always shows one segment.
        if ((segments = health * 9 / 100) <= 0 && health > 0) {
            segments = 1;
        }
        for (int segment = 0; segment < segments; segment++) {
            if (segment == segments - 1) {
                graphics.setColor(tipColor);
            } else {
                graphics.setColor(barColor);
            }
            barY -= 3;
            graphics.fillRect(155, barY, 6, 3);
        }
        // Variant 1 marks the firing state. variant is set back to 0 before the next HUD part is
        // drawn.
        if (state == -6) {
            hud.variant = 1;
            hud.draw(graphics, 3, 0, 96, 208, 0, 0, 0);
        } else {
            hud.variant = 0;
            hud.draw(graphics, 3, 0, 96, 208, 0, 0, 0);
        }
        hud.variant = 0;
        hud.draw(graphics, 1, 0, 82, 208, 0, 0, 0);
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer % 2 == 0) {
                graphics.setColor(16711680);
                graphics.drawRect(0, 0, 175, 207);
            } else {
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 175, 207);
            }
        }
        if (messageTimer > 0) {
            messageTimer--;
            if (Game.frame % 2 == 0) {
                Game.font.setPalette(2);
            } else {
                Game.font.setPalette(0);
            }
            Game.font.drawString(graphics, Game.texts[116], 10, 30, 20);
            drawMessages(graphics, false);
            return;
        }
        drawMessages(graphics, true);
    }

    static void onPlayerDamaged(int amount) {
        // Hits of 10 or more shake the turret for 5 frames and spawn a full-screen effect with no
        // border flash. Smaller hits flash the border (without restarting a flash already running)
        // and shake for 3 frames.
        if (amount >= 10) {
            shakeTimer = 5;
            int[] pos = Game.vec(22528, 26624, 0);
            Entity effect = new Entity(23, 1, 0, 12, pos, Game.defaultSpeed, null, (byte) 21);
            effect.drawZ = 256;
            effect.setFlags(8388608);
            addEntity(effect);
            return;
        }
        if (flashTimer <= 0) {
            flashTimer = 5;
        }
        shakeTimer = 3;
    }

    public boolean isShielded() {
        return false;
    }

    static boolean isAimHighlighted() {
        return aimHighlight;
    }

    static void addBonus(int index) {
        int[] bonuses = {200, 500, 1000, 10000};
        // Indexes 0–3 give 200, 500, 1000 and 10000. Any other index is ignored. The bonus goes
        // into both comboPoints and the score pipeline.
        if (index >= 0 && index < bonuses.length) {
            int bonus = bonuses[index];
            comboPoints += bonus;
            addScore(bonus);
            return;
        }
    }

    // commits the previous pending amount to the score and keeps the new one pending
    static void addScore(int amount) {
        // Example: with score 0 and pending 0, addScore(200) leaves score 0 and pending 200, and
        // then addScore(500) makes score 200 and pending 500.
        score += Entity.pendingScore;
        Entity.pendingScore = amount;
    }

    static void resetCombo() {
        for (int slot = 0; slot < 5; slot++) {
            killTypes[slot] = -1;
        }
        comboCount = 0;
        Entity.bannerTimer = -1;
    }

    static void registerKill(int killedType) {
        // A kill within 18 frames of the previous one extends the chain (capped at 5). Otherwise
        // the chain restarts at 1 and comboPoints is cleared.
        if (Game.frame - lastKillFrame < 18) {
            if (comboCount < 5) {
                comboCount++;
            }
        } else {
            if (comboCount >= 2) {
                addScore(comboPoints * comboCount);
            }
            comboCount = 1;
            comboPoints = 0;
        }
        lastKillFrame = Game.frame;
        int slot = -1;
        for (int index = 0; index < 5; index++) {
            if (killTypes[index] == killedType) {
                slot = index;
                break;
            }
        }
        // For a type not yet tracked, the oldest entry at index 0 is dropped, the rest shift down,
        // and the new type goes into slot 4 with its counter taken from Game.countOfType.
        if (slot == -1) {
            for (int index = 0; index < 4; index++) {
                killTypes[index] = killTypes[index + 1];
                killRemaining[index] = killRemaining[index + 1];
            }
            slot = 4;
            killTypes[4] = killedType;
            killRemaining[4] = Game.countOfType(killedType);
        }
        killRemaining[slot]--;
        // When the counter for a type reaches 0, a banner starts: texts[115] if Game.countOfType
        // for that type exceeds 5, texts[114] if it is 2 to 5, and no banner for a single one.
        if (killRemaining[slot] == 0) {
            Entity.bannerTimer = 0;
            if (Game.countOfType(killedType) > 5) {
                Entity.bannerTimer = 0;
                bannerText = 115;
                return;
            }
            if (Game.countOfType(killedType) >= 2) {
                Entity.bannerTimer = 0;
                bannerText = 114;
                return;
            }
            Entity.bannerTimer = -1;
        }
    }

    static void drawMessages(Graphics graphics, boolean visible) {
        try {
            if (comboCount >= 2) {
                // The combo text only shows while no banner is running. With bannerTimer below 0,
                // the bannerTimer > 6 test never holds, so it blinks on even frames.
                if (visible && bannerTimer < 0 && (Game.frame % 2 == 0 || bannerTimer > 6)) {
                    Game.font.setPalette(0);
                    Game.font.drawString(graphics, new StringBuffer().append(Game.texts[113]).append(comboCount).toString(), 10, 10, 20);
                }
                // The chain is cleared here, in drawing, once 18 frames pass without a kill. This
                // only happens while comboCount is at least 2.
                if (Game.frame - lastKillFrame >= 18) {
                    comboCount = 0;
                }
            }
            if (bannerTimer >= 0) {
                // The banner blinks for its first 7 ticks (0–6), then stays steady until it is
                // cleared after 18 calls. It counts even when visible is false.
                if (visible && (Game.frame % 2 == 0 || bannerTimer > 6)) {
                    Game.font.setPalette(0);
                    Game.font.drawString(graphics, Game.texts[bannerText], 10, 30, 20);
                }
                bannerTimer++;
                if (bannerTimer >= 18) {
                    bannerTimer = -1;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    final boolean touchesTile(int tile) {
        // The fixed-point position is converted with toInt before the tile lookup.
        return Game.tileAt(Game.toInt(position[0]), Game.toInt(position[1]), tile);
    }

    final boolean touchesSolid(int tile) {
        return Game.solidAt(Game.toInt(position[0]), Game.toInt(position[1]), tile);
    }

    public final int[] getMuzzlePos(int frame) {
        int[] pos;
        (pos = Entity.tempVec)[0] = position[0];
        pos[1] = position[1];
        int row;
        // Row 2 is used for kind 1 on frame 4, row 1 for type 1, and row 0 otherwise. facing picks
        // the x/y column pair within the row.
        if (kind == 1) {
            if (frame == 4) {
                row = 2;
            } else {
                row = 0;
            }
        } else if (type == 1) {
            row = 1;
        } else {
            row = 0;
        }
        pos[0] += Game.toFixed(MUZZLE_OFFSETS[row][facing * 2]);
        pos[1] += Game.toFixed(MUZZLE_OFFSETS[row][facing * 2 + 1]);
        return pos;
    }

    static int stepX(int value, byte dir, int amount) {
        // Diagonals 1/3 and 5/7 move 7/10 of amount on x, 2 and 6 move the full amount, and 0 and
        // 4 leave x unchanged. Example: amount 5 on dir 3 gives 35/10 = 3 after integer division.
        if (dir != 1 && dir != 3) {
            if (dir == 2) {
                value += amount;
            } else if (dir != 7 && dir != 5) {
                if (dir == 6) {
                    value -= amount;
                }
            } else {
                value -= amount * 7 / 10;
            }
        } else {
            value += amount * 7 / 10;
        }
        return value;
    }

    static int stepY(int value, byte dir, int amount) {
        // Same scheme on y: 0 is -amount and 4 is +amount, diagonals 7/1 move -7/10 and 3/5 move
        // +7/10, and 2 and 6 leave y unchanged.
        if (dir != 7 && dir != 1) {
            if (dir == 0) {
                value -= amount;
            } else if (dir != 3 && dir != 5) {
                if (dir == 4) {
                    value += amount;
                }
            } else {
                value += amount * 7 / 10;
            }
        } else {
            value -= amount * 7 / 10;
        }
        return value;
    }

    public static boolean isSmall(Entity entity) {
        // bounds is read as x0, y0, x1, y1. Both width and height must be under 12800, so an
        // entity exactly 12800 across is not small.
        if (entity.bounds[2] - entity.bounds[0] < 12800 && entity.bounds[3] - entity.bounds[1] < 12800) {
            return true;
        }
        return false;
    }

    public static int indexOfActive(Entity entity) {
        int length = activeList.length;
        for (int index = 0; index < length; index++) {
            // Matches by reference, not by equality, and returns -1 when the entity is absent.
            // activeList must already exist (see initLists).
            if (activeList[index] != null && entity == activeList[index]) {
                return index;
            }
        }
        return -1;
    }

    public static int countUnits(int unitType, int unitSubtype) {
        int length = units.length;
        int count = 0;
        for (int index = 0; index < length; index++) {
            if (units[index] != null && units[index].type == unitType && units[index].subtype == unitSubtype) {
                count++;
            }
        }
        return count;
    }

    public static void collectDead() {
        // Two passes: the first counts entities of kind 9 with health below zero so deadList can
        // be sized exactly, and the second fills it, sets flag bit 2 on each, and sorts by depth.
        // When entities is null, deadCount becomes 0 but deadList keeps its previous array.
        deadCount = 0;
        if (entities == null) {
            return;
        }
        int count = 0;
        for (int index = 0; index < entities.length; index++) {
            if (entities[index] != null && entities[index].health < 0 && entities[index].kind == 9) {
                count++;
            }
        }
        deadList = new Entity[count];
        for (int index = 0; index < entities.length; index++) {
            if (entities[index] != null && entities[index].health < 0 && entities[index].kind == 9) {
                deadList[deadCount++] = entities[index];
                entities[index].flags = Game.setBit(entities[index].flags, 2);
            }
        }
        sortByDepth(deadList, deadCount);
    }

    static void initLists() {
        // Fixed capacities of 200 active and 100 pending slots. activeCount starts at 0.
        activeList = new Entity[200];
        pending = new Entity[100];
        activeCount = 0;
    }

    static void clearLists() {
        // Stage state is reset and every list reference dropped before Game.freeResources runs.
        // initLists must be called again before the lists are used.
        Stage.reset();
        activeList = null;
        pending = null;
        units = null;
        entities = null;
        Stage.active = null;
        currentStage = null;
        deadList = null;
        deadCount = 0;
        Game.freeResources();
    }
}
