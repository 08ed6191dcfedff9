/*
 * Actor keeps each unit's state, plus static tables shared by every unit, and steps units each
 * frame through small state machines selected by mode. Scripted units find a length-prefixed block
 * in MathUtil.scriptData through initAnimation or initWaypoints. runScript2 runs opcodes from that
 * block until a wait, and updateState4 counts the wait down and handles being struck down and
 * respawning. A second group of modes (updateMode, switchMode, openSlot, closeSlot, clampCamera,
 * paintScene) moves a cursor held in state[2..3] inside the screen, and bit flags in state[5]
 * choose what paintScene draws. Movement uses advanceAlongPath and spawnEffect, and spawnEffect
 * creates helper actors that carry source and target coordinates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are units, and the static fields are shared by all of them: the units table indexed by
 * descriptor, the world Player, the dialog actor and the panel image. Every method therefore reads
 * and writes one common game state.
 */
public class Actor {
    public int id;
    /**
     * The slots mean different things for each group of modes. For scripted units, 0 is the wait
     * counter, 1 and 2 the script pc and end, 3 to 11 the saveState snapshot, 12 the respawn
     * count, 13 the starting cooldown, 14 a resume pc, 15 the previous mode and 16 the queued
     * wake-ups. Cursor units use 2 and 3 for the cursor, 4 and 6 for countdowns and 5 for bit
     * flags.
     */
    public int[] state = null;
    public static final int[] LIMITS = {-3672, -5304, 6324, 6936};
    private static final int[] NULL_VEC = {0, 0, -1280};
    private static int counter;
    public static int globalCounter;
    public static int globalMode;
    static int tick;
    static int[] buffer = new int[5];
    static int stepIndex;
    static int stepCount;
    static int levelIndex;
    public static Actor[] units;
    public static int unitCount;
    public static Player world;
    public static Actor[] allies;
    public static int frameCount;
    public int ammo2;
    protected int width;
    protected int height;
    /**
     * Holds the current animation sequence and starts at -1. Attack checks and relativeDirection
     * compare it against sequence ranges.
     */
    public int action = -1;
    public int cooldown2;
    public int ammo;
    public byte speed = 8;
    public byte direction2;
    public int ageTicks;
    SpriteSet sprite;
    int timer;
    int kind;
    int flags;
    int[] bounds;
    public int mode;
    public int cooldown;
    byte team;
    byte aggression;
    boolean active2;
    boolean visible;
    boolean blocked;
    /**
     * The meaning depends on the mode group. Scripted units use slot 0 as the script block index,
     * 1 as the respawn limit, 2 as a two-digit trigger and effect code, and an optional 3 as a
     * timer preset. Interaction units use 0 and 1 as distance bounds, 2 and 3 as linked unit
     * descriptors, 4 as a delay, 5 as an enable sign, 6 as a command, and 7 and 8 as offsets.
     */
    int[] params;
    public int[] position;
    public int[] velocity;
    private static final byte[] primaryData;
    private static final byte[] secondaryData;
    private static int lastIndex;
    private static short[] heapX;
    private static final int[] ATTACK_OFFSETS;
    private static final byte[] facingTable;
    /**
     * updateMode advances this shared animated actor in mode 6, and paintScene sets it to null
     * once its last frame is showing.
     */
    private static Actor dialog;
    public static Image spriteSheet;
    static int[] sharedArray;

    /**
     * Moves a point a given distance along a chain of tile cells and writes the new point to out.
     * path holds path.length/2 cells, read through getPathX and getPathY. state[0] is the segment
     * index, and -1 means the segment starts at the free point in state[3..4]. state[1] is the
     * distance already covered on that segment, state[5..6] is the final point and state[2] counts
     * calls. Returns -1 for a null path or a finished index, 1 when the end is passed, and 0
     * otherwise.
     */
    public static int advanceAlongPath(int[] path, int start, int[] state, int[] out) {
        if (path == null) {
            return -1;
        }

        int count = path.length / 2;
        int index = state[0];
        int distance = state[1];
        if (index >= count) {
            return -1;
        }

        int remaining = start;

        int[] current = MathUtil.allocVector();
        int[] next = MathUtil.allocVector();
        int[] segment = MathUtil.allocVector();
        int[] scaled = MathUtil.allocVector();

        state[2]++;

        int segmentLength;
        while (true) {
            if (index == -1) {
                current[0] = state[3];
                current[1] = state[4];
            } else {
                // The cell index is scaled by 4096 and offset by half a cell, so cell 3 becomes
                // 3*4096+2048 = 14336.
                current[0] = (getPathX(path, index) * 4096) + 2048;
                current[1] = (getPathY(path, index) * 4096) + 2048;
            }

            if (index == count - 1) {
                next[0] = state[5];
                next[1] = state[6];
            } else {
                next[0] = (getPathX(path, index + 1) * 4096) + 2048;
                next[1] = (getPathY(path, index + 1) * 4096) + 2048;
            }

            MathUtil.subtractVec(next, current, segment);
            segmentLength = MathUtil.vecLength(segment);

            // Stop on the segment that contains the target distance; otherwise carry the overshoot
            // into the next segment. For example, with segment length 10000, 6000 already covered
            // and a step of 5000, the total 11000 exceeds 10000. The next segment then starts with
            // remaining = 5000-10000+6000 = 1000 and covered = 0.
            if ((remaining + distance) <= segmentLength) {
                break;
            }

            index++;
            // Running past the last segment snaps out to the final point. state[0] and state[1]
            // are left unchanged on this path.
            if (index == count) {
                out[0] = state[5];
                out[1] = state[6];
                return 1;
            }

            remaining = (remaining - segmentLength) + distance;
            distance = 0;
        }

        // Scales the segment vector to the total covered distance. For example, segment (8192, 0)
        // with 6144 covered gives (6144, 0). Its length is stored back as the covered distance for
        // the next call.
        scaled[0] = (segment[0] * (remaining + distance)) / segmentLength;
        scaled[1] = (segment[1] * (remaining + distance)) / segmentLength;

        state[1] = MathUtil.vecLength(scaled);
        state[0] = index;

        MathUtil.lerpVec(current, scaled, out);
        return 0;
    }

    /**
     * Builds a unit at position whose params has three slots: the third argument, then 0 and 0.
     * The last constructor argument is 30, the same value wakeUnit checks team against.
     */
    public static Actor createUnit(int type, int[] position, int diameter) {
        int[] unitParams = new int[3];
        unitParams[0] = diameter;
        unitParams[1] = 0;
        unitParams[2] = 0;
        Actor unit = new Actor(type, 0, position[0], position[1], (byte) 0, (byte) 30);
        unit.params = unitParams;
        return unit;
    }

    /**
     * Prepares a scripted unit. An optional params[3] of 1 or 2 presets the timer to -53248 or
     * 53248. The block chosen by params[0] is then located, its bounds are stored in state[1] and
     * state[2], and the wait counter is cleared. state must have at least 15 slots.
     */
    private void initAnimation() {
        if (params.length > 3) {
            switch (params[3]) {
                case 1:
                    timer = -53248;
                    break;
                case 2:
                    timer = 53248;
                    break;
                default:
                    break;
            }
        }

        // Blocks start at byte 1, each a two-byte length followed by that many bytes. For example,
        // with lengths 10 then 6 and params[0] = 1, offset becomes 1+2+10 = 13 and len becomes 6,
        // so the block runs from 15 to 21.
        byte[] script = MathUtil.scriptData;
        int count = params[0];
        int entryIdx = 0;
        int offset = 1;
        short len = MathUtil.readShort(script, 1);

        // skip length-prefixed entries until the requested one
        while (entryIdx < count) {
            entryIdx++;
            offset += 2 + len;
            len = MathUtil.readShort(script, offset);
        }

        offset += 2;
        int end = len + offset;
        state[1] = offset;
        state[2] = end;
        state[0] = 0;
        // updateState4 compares state[13] / 4 with the current cooldown. state[14] = -1 means no
        // resume pc is stored.
        state[13] = cooldown;
        state[14] = -1;

        if (kind == 0) {
            aggression = 4;
        } else if (kind == 1) {
            aggression = 1;
        }

        mode = 0;
    }

    /**
     * For kind 0 this succeeds only when cooldown is at most i and height is below 49; otherwise
     * it calls damage(i) and fails. Any other kind always succeeds.
     */
    private boolean checkReach(int i) {
        if (this.kind == 0) {
            if (cooldown <= i && height < 49) {
                return true;
            } else {
                damage(i);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Per-frame update of a scripted unit. It records the incoming mode in state[15] and counts
     * the script wait down. It then enters the defeat or blocked mode when needed, and either
     * plays out mode -2 or -1 or runs or waits on the script. Finally it checks the params[2]
     * trigger.
     */
    private void updateState4() {
        this.updateWater();
        state[15] = this.mode;
        if (this.mode != -2) {
            // A positive state[0] is a frame delay. A negative value waits until a queued wake in
            // state[16] or a resume pc in state[14] releases it.
            if (state[0] > 0) {
                state[0]--;
            } else if (state[0] < 0) {
                // Each wakeUnit call adds one to state[16]. One wake is used here, and state[14] =
                // -2 makes the branch below only clear the wait, which discards any stored resume
                // pc.
                if (state[16] > 0) {
                    state[16]--;
                    state[0] = 0;
                    state[14] = -2;
                }

                // A resume pc stored by opcode 43 stat 34 releases the wait on its own, with no
                // wake needed, and execution jumps back to it.
                if (state[14] >= 0) {
                    state[1] = state[14];
                    state[0] = 0;
                } else if (state[14] == -2) {
                    state[0] = 0;
                    state[14] = -1;
                }
            }
        }

        // While the cooldown is at or below a quarter of its starting value, kind 0 units set
        // ageTicks to frameTick % 2. For example, a start of 40 means this applies from 10 down to
        // 1.
        if (this.cooldown > 0 && state[13] / 4 >= this.cooldown && this.kind == 0) {
            this.ageTicks = MathUtil.frameTick % 2;
        }

        // A cooldown of 0 means defeat. On the first such frame, mode becomes -1, a closing
        // animation is picked by kind, team and action, and movement stops. Later frames skip this
        // block because mode is already -1.
        if (this.cooldown == 0) {
            if (this.kind == 0) {
                this.ageTicks = 0;
            }

            if (this.mode != -1) {
                this.mode = -1;
                if (this.kind == 0) {
                    playAnimation(106);
                } else {
                    if (this.team == 1) {
                        MathUtil.playSound(15);
                    }

                    if (this.action != 122 && this.action != 116) {
                        // action / 5 * 5 rounds down to the start of a group of five sequences.
                        // For example, action 23 gives base 20 and direction 3, or 5 if flag 1 is
                        // set.
                        this.direction2 = relativeDirection(this.action / 5 * 5);
                        playDirectional(50);
                    } else {
                        this.direction2 = 0;
                        playDirectional(119);
                    }
                }

                this.stopMoving();
            }
        } else if (this.blocked && this.mode != -2) {
            this.blocked = false;
            saveState();
            this.mode = -2;
            this.direction2 = relativeDirection(this.action / 5 * 5);
            playDirectional(20);
        }

        switch (this.mode) {
            case -2: {
                if (this.kind == 0) {
                    this.ageTicks = MathUtil.frameTick % 2;
                }
                this.stopMoving();
                if (this.isAtLastFrame()) {
                    restoreState();
                    this.mode = 0;
                    this.ageTicks = 0;
                }
                break;
            }
            case -1: {
                if (this.isAtLastFrame()) {
                    // state[12] counts respawns against the limit in params[1]. Once the limit is
                    // reached, mode becomes 255 and the unit is deactivated.
                    if (state[12] < this.params[1]) {
                        restoreState2();
                        if (!this.visible) {
                            this.visible = true;
                            initByType();
                        }
                        state[12] += 1;
                    } else {
                        this.mode = 255;
                        this.deactivate();
                    }
                }
                break;
            }
            default: {
                // Other modes run the script only when no wait is pending; while waiting, each
                // frame checks for an attack frame.
                if (state[0] == 0) {
                    runScript2();
                } else {
                    tryAttack();
                }
                break;
            }
        }

        // params[2]: tens digit is the trigger, ones digit the effect
        if (this.params[2] != 0) {
            int trigger = this.params[2] / 10;
            int effect = this.params[2] % 10;
            boolean fired = false;
            switch (trigger) {
                case 1: {
                    // Trigger 1 fires only on the frame the unit goes from -1, as recorded in
                    // state[15] before this update, to 255. For example, params[2] = 11 means
                    // trigger 1 with effect 1.
                    if (state[15] == -1 && this.mode == 255) {
                        fired = true;
                    }
                    break;
                }
                default:
                    break;
            }
            if (fired) {
                // Effect 0 adds nothing; effect 1 calls MathUtil.refreshAim.
                switch (effect) {
                    case 0: {
                        return;
                    }
                    case 1: {
                        MathUtil.refreshAim();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies the fields restoreState needs into state[3..11]. Slots 12 and above are not touched,
     * so the respawn count and resume pc survive.
     */
    private void saveState() {
        this.state[11] = this.direction2;
        this.state[3] = this.action;
        this.state[4] = this.cooldown2;
        this.state[5] = this.ammo;
        this.state[6] = this.position[0];
        this.state[7] = this.position[1];

        this.state[10] = this.flags;
        this.state[6] = this.position[0];
        this.state[7] = this.position[1];
        this.state[8] = this.velocity[0];
        this.state[9] = this.velocity[1];
    }

    /**
     * Reverses saveState. playAnimation runs first, so the snapshot values overwrite anything it
     * sets in the fields restored after it.
     */
    private void restoreState() {
        this.direction2 = (byte) state[11];
        playAnimation(state[3]);
        this.flags = state[10];
        this.cooldown2 = state[4];
        this.ammo = state[5];
        this.position[0] = state[6];
        this.position[1] = state[7];
        this.velocity[0] = state[8];
        this.velocity[1] = state[9];
    }

    /**
     * Applies applyMove and then reacts to the resulting cooldown. A positive cooldown enters mode
     * -2 once, saving state first. Zero or below enters mode -1. A team-1 kind-0 unit is cast to
     * Player here, so it must be one. Any other kind halves direction2 and drops speed to 4.
     */
    private void handleEvent(int event, int[] args) {
        applyMove(event, args);

        if (this.cooldown > 0) {
            // If the unit is already in -2, the first snapshot is kept instead of being replaced
            // by a state from the middle of the animation.
            if (this.mode != -2) {
                this.mode = -2;
                saveState();
                this.direction2 = relativeDirection(this.action / 5 * 5);
                if (this.kind == 0) {
                    playDirectional(66);
                } else {
                    playDirectional(20);
                }
            }
        } else {
            this.mode = -1;
            if (this.kind == 0) {
                if (this.team == 1) {
                    ((Player) this).onDefeated();
                } else {
                    stopMoving();
                    playAnimation(106);
                }
            } else {
                this.direction2 /= 2;
                this.speed = 4;
                playDirectional(133);
            }
        }
    }

    // Runs script bytecode until a wait opcode or the end of the block.
    private void runScript2() {
        byte[] script = MathUtil.scriptData;
        // pc is written back to state[1] on exit, so the next call resumes just after the wait
        // opcode.
        int pc = this.state[1];
        int end = this.state[2];
        int running = 1;
        while (running != 0) {
            if (pc < end) {
                byte op = script[pc++];
                switch (op) {
                    // Opcode 11 reads x and y shorts and a scroll-mode byte. Mode 0 points drag
                    // and the view target straight at x, y. Other modes leave drag at the current
                    // screen offset and only record dragMode.
                    case 11: {
                        short x = MathUtil.readShort(script, pc);
                        pc += 2;
                        short y = MathUtil.readShort(script, pc);
                        pc += 2;
                        int scrollMode = script[pc++] & 0xFF;
                        MathUtil.touchX = MathUtil.fixed(x);
                        MathUtil.touchY = MathUtil.fixed(y);
                        MathUtil.dragX = MathUtil.fixed(MathUtil.screenOffset[0]);
                        MathUtil.dragY = MathUtil.fixed(MathUtil.screenOffset[1]);
                        if (scrollMode == 0) {
                            MathUtil.dragX = MathUtil.touchX;
                            MathUtil.dragY = MathUtil.touchY;
                        }
                        MathUtil.dragMode = scrollMode;
                        if (scrollMode == 0) {
                            MathUtil.setTarget(MathUtil.toPixel(MathUtil.dragX), MathUtil.toPixel(MathUtil.dragY));
                        }
                        continue;
                    }
                    // Opcode 21 takes a sub-opcode and seven more bytes. Only sub 99 uses them
                    // (column, row, two shorts, layer) to set a world tile; any other sub skips
                    // the seven bytes unread.
                    case 21: {
                        int sub = script[pc++] & 0xFF;
                        if (sub == 99) {
                            int col = script[pc++] & 0xFF;
                            int row = script[pc++] & 0xFF;
                            short first = MathUtil.readShort(script, pc);
                            pc += 2;
                            short second = MathUtil.readShort(script, pc);
                            pc += 2;
                            int layer = script[pc++] & 0xFF;
                            world.setTile(layer, col, row, first, second);
                            continue;
                        }
                        pc += 7;
                        continue;
                    }
                    // Opcodes 23 and 24 skip one byte, then OR a four-byte mask into flags or
                    // clear it from them.
                    case 23: {
                        pc++;
                        int bits = MathUtil.readInt(script, pc);
                        pc += 4;
                        this.flags |= bits;
                        continue;
                    }
                    case 24: {
                        pc++;
                        int bits = MathUtil.readInt(script, pc);
                        pc += 4;
                        this.flags &= ~bits;
                        continue;
                    }
                    // Opcodes 26, 30 and 31 also skip one byte before their operands.
                    case 26: {
                        pc++;
                        setAnimationIfChanged(script[pc++] & 0xFF);
                        continue;
                    }
                    case 30: {
                        pc++;
                        short x = MathUtil.readShort(script, pc);
                        pc += 2;
                        short y = MathUtil.readShort(script, pc);
                        pc += 2;
                        this.position[0] = MathUtil.fixed(x);
                        this.position[1] = MathUtil.fixed(y);
                        continue;
                    }
                    case 31: {
                        pc++;
                        short x = MathUtil.readShort(script, pc);
                        pc += 2;
                        short y = MathUtil.readShort(script, pc);
                        pc += 2;
                        this.velocity[0] = MathUtil.fixed(x);
                        this.velocity[1] = MathUtil.fixed(y);
                        continue;
                    }
                    // Opcode 42 suspends the script. A delay of n waits n frames in updateState4,
                    // and 0 becomes -1, which waits for a wake or a resume pc.
                    case 42: {
                        int delay = script[pc++] & 0xFF;
                        if (delay == 0) {
                            delay = -1;
                        }
                        this.state[0] = delay;
                        running = 0;
                        continue;
                    }
                    // Opcode 43 reads two bytes. Stat 15 switches flag 16384, stat 34 records the
                    // pc just after it as the resume point, and any other stat goes to
                    // applyStatDelta.
                    case 43: {
                        int stat = script[pc++] & 0xFF;
                        int value = script[pc++] & 0xFF;
                        if (stat == 15) {
                            if (value == 0) {
                                clearFlag(16384);
                                continue;
                            }
                            setFlag(16384);
                            continue;
                        }
                        if (stat == 34) {
                            this.state[14] = pc;
                            continue;
                        }
                        MathUtil.applyStatDelta(stat, value, 3);
                        continue;
                    }
                    case 44: {
                        MathUtil.sendCommand(script[pc++] & 0xFF, 0);
                        continue;
                    }
                    default:
                        continue;
                }
            }
            // Reaching the block end deactivates the unit; pc is still saved below.
            this.deactivate();
            break;
        }
        this.state[1] = pc;
    }

    /**
     * Returns a copy of position shifted by the i-th pair in ATTACK_OFFSETS, each value converted
     * with MathUtil.fixed. i must be below half the table length.
     */
    private int[] offsetPosition(int i) {
        int[] targetPos = MathUtil.copyVector(this.position);
        targetPos[0] += MathUtil.fixed(ATTACK_OFFSETS[i * 2]);
        targetPos[1] += MathUtil.fixed(ATTACK_OFFSETS[(i * 2) + 1]);
        return targetPos;
    }

    /**
     * Spawns on the last frame of an attack sequence. Kind 0 uses actions 10..14, 83..86 and
     * 95..98, and kind 1 uses 15..19 and 70..74.
     */
    private void tryAttack() {
        boolean isBehind;

        if (this.kind == 0) {
            if ((this.action >= 10 && this.action < 15) || (this.action >= 83 && this.action <= 86) || (this.action >= 95 && this.action <= 98)) {
                if (isAtLastFrame()) {
                    int offset;
                    int arrayIndex;

                    // Actions 83..86 map to offsets 0..3 and 95..98 to 4..7. For example, action
                    // 97 gives 4+2 = 6, and the facing comes from facingTable[6 % 4], which is
                    // facingTable[2].
                    if (this.action >= 83) {
                        if (this.action >= 95) {
                            offset = 4 + this.action - 95;
                        } else {
                            offset = this.action - 83;
                        }
                        arrayIndex = offset;

                        int[] targetPos = offsetPosition(arrayIndex);

                        this.direction2 = facingTable[arrayIndex % 4];
                        spawnUnit(0, targetPos, MathUtil.spriteIds[this.direction2], 3, -1);

                    } else {
                        this.direction2 = relativeDirection(10);
                        spawnUnit(0, makeTarget(8), MathUtil.spriteIds[this.direction2], 3, -1);
                    }
                    spawnChild(makeTarget(8));
                }
            }
        } else if (this.kind == 1) {
            if (this.action >= 15 && this.action < 20) {
                if (isAtLastFrame()) {
                    this.direction2 = relativeDirection(15);
                    spawnUnit(0, makeTarget(8), MathUtil.spriteIds[this.direction2], 4, -1);
                    spawnChild(makeTarget(8));
                }
            } else {
                // These steps reduce to spawning only when 70 <= action < 75 and the last frame is
                // showing.
                boolean isFar = this.action >= 70;
                if (isFar) {
                    isBehind = this.action < 75;
                } else
                    isBehind = false;
                isFar = isBehind;
                if (isFar) {
                    isFar = isAtLastFrame();
                } else
                    isFar = false;

                if (isFar) {
                    this.direction2 = relativeDirection(70);
                    spawnUnit(0, makeTarget(8), MathUtil.spriteIds[this.direction2], 4, -1);
                }
            }
        }
    }

    /**
     * Returns action minus the group base i. With flag bit 1, the value is mirrored as 8 - d and 8
     * folds back to 0, so d 0 stays 0 and d 3 becomes 5.
     */
    private byte relativeDirection(int i) {
        int direction = this.action - i;
        // mirrored sprites count directions the other way round
        if ((this.flags & 1) != 0) {
            direction = 8 - direction;
            if (direction >= 8) {
                direction = 0;
            }
        }
        return (byte) direction;
    }

    /**
     * Ignores negative descriptors, empty slots and units whose team is not 30; otherwise queues
     * one wake in state[16]. A descriptor past the table end is not checked.
     */
    public static void wakeUnit(int desc) {
        if (desc >= 0 && units[desc] != null && units[desc].team == 30) {
            units[desc].incrementCounter();
        }
    }

    public final void incrementCounter() {
        state[16] += 1;
    }

    public static int[] allocState() {
        return new int[10];
    }

    /**
     * Uses the same block search as initAnimation, but stores the block start and end in state[0]
     * and state[1]. The ten slots from allocState are enough.
     */
    public static void initWaypoints(int[] state, int pathIdx) {
        int index = 0;
        int pos = 1;
        short length = MathUtil.readShort(MathUtil.scriptData, 1);
        while (index < pathIdx) {
            index += 1;
            pos += 2 + length;
            length = MathUtil.readShort(MathUtil.scriptData, pos);
        }
        int startPos = pos + 2;
        pos = startPos + length;
        int endPos = pos;
        state[0] = startPos;
        state[1] = endPos;
        resetWaypoints(state);
    }

    /**
     * Resets the read position in state[2] to the block start and clears state[3] and state[4].
     */
    public static void resetWaypoints(int[] state) {
        state[3] = 0;
        state[2] = state[0];
        state[4] = 0;
    }

    /**
     * Loads the delay from params[4]. A negative params[2] starts the unit in mode 2 instead of 0.
     */
    final void resetState() {
        this.mode = 0;
        state[4] = params[4];

        int timer = params[2];
        if (timer < 0) {
            this.mode = 2;
        }
    }

    /**
     * Runs the entry actions for newMode, then stores it. Modes 5 to 9 each affect world; any
     * other value is only stored.
     */
    final void switchMode(int newMode) {
        switch (newMode) {
            case 5:
                world.resetPose();
                playDirectional(action + 1);
                break;
            case 6:
                state[4] = 15;
                Player.showMessage(MathUtil.shortTable[110], 100);
                world.playDirectional(20);
                break;
            case 7:
                timer = 76800;
                world.setFlag(536870912);
                setStage(5);
                MathUtil.setLayer(1);
                world.direction2 = 4;
                world.resetPose();
                active2 = true;
                // Loads a 50 by 50 image whose corner is 33 pixels above and left of the unit. For
                // example, a unit at (200, 100) gives a corner at (167, 67). paintScene draws the
                // image at (123, 3), so the unit falls at (156, 36), where it is drawn.
                spriteSheet = MathUtil.loadImage(MathUtil.toPixel(position[0]) - 156 + 123, MathUtil.toPixel(position[1]) - 36 + 3, 50, 50, false);
                break;
            case 8: {
                world.playAnimation(122);
                // Copies the cursor from state[2..3] into state[0..1] and walks there. The helper
                // built by createScripted starts at that same point.
                state[0] = state[2];
                state[1] = state[3];
                state[6] = 25;
                walkWithMode(state, (byte) 3);

                Actor waypointUnit = createScripted(16, 28, -1, state[0], state[1], 0, 0, state[6], 0);
                waypointUnit.clearFlag(64);
                waypointUnit.timer = MathUtil.fixed(1000);
                break;
            }
            case 9:
                world.resetPose();
                state[5] = MathUtil.clearBits(state[5], 2);
                state[5] = MathUtil.clearBits(state[5], 4);
                break;
            default: {
                break;
            }
        }

        this.mode = newMode;
    }

    // Moves the cursor with the direction keys and keeps it inside the visible area.
    final void clampCamera() {
        // Only one key mask is honoured per frame, in the order shown, and each press moves the
        // cursor by 2048.
        if (MathUtil.isKeyDown(4112)) {
            state[2] -= 2048;
        } else if (MathUtil.isKeyDown(8256)) {
            state[2] += 2048;
        } else if (MathUtil.isKeyDown(1028)) {
            state[3] -= 2048;
        } else if (MathUtil.isKeyDown(2304)) {
            state[3] += 2048;
        }

        // The area is 176 by 208 from the screen offset. Its bottom limit is pulled in by
        // fixed(20), which the check below applies.
        int[] area = MathUtil.newRect();
        area[0] = MathUtil.fixed(MathUtil.screenOffset[0]);
        area[2] = area[0] + MathUtil.fixed(176);
        area[1] = MathUtil.fixed(MathUtil.screenOffset[1]);
        area[3] = area[1] + MathUtil.fixed(208);

        if (state[2] < area[0]) {
            state[2] = area[0];
        } else if (state[2] > area[2]) {
            state[2] = area[2];
        }

        if (state[3] < area[1]) {
            state[3] = area[1];
            return;
        }

        if (state[3] > area[3] + -MathUtil.fixed(20)) {
            state[3] = area[3] + -MathUtil.fixed(20);
        }
    }

    /**
     * Per-frame driver for the interaction modes. Mode 10 does nothing. Mode 0 tracks distance to
     * world, 1, 3 and 5 wait for their animation, and 2 offers the interaction. Mode 4 waits for a
     * key or bit 4, 6 counts state[4] down, 7 holds, 8 waits for world's animation, and 9 leaves
     * layer 1 and ends in 2.
     */
    final void updateMode() {
        if (this.mode == 10) {
            return;
        }

        if (state[4] > 0) {
            state[4] -= 1;
        }

        if (MathUtil.testBit(state[5], 2)) {
            clampCamera();
            if (state[6] > 0) {
                state[6] -= 1;
            }
        }

        if (this.mode == 9) {
            Actor.world.clearFlag(536870912);
            MathUtil.setLayer(0);
        } else {
            if (this.mode == 7) {
                return;
            }

            if (this.mode == 8) {
                if (Actor.world.isAtLastFrame()) {
                    switchMode(5);
                }
                return;
            }

            if (this.mode == 4) {
                if (params[5] >= 0 && MathUtil.isKeyHeld(16416)) {
                    switchMode(8);
                }

                if (MathUtil.testBit(state[5], 4)) {
                    switchMode(9);
                }
                return;
            }

            if (this.mode == 6) {
                if (dialog != null) {
                    dialog.advanceAnimation();
                }

                if (state[4] == 0) {
                    switchMode(4);
                    Actor.world.resetPose();
                }
                return;
            }

            // Without Player.slowMotion, mode 2 falls through every check below and returns, so
            // nothing happens.
            if (this.mode == 2 && Player.slowMotion) {
                int d = MathUtil.distance(Actor.world.position[0] - this.position[0], Actor.world.position[1] - this.position[1]);

                if (d < MathUtil.fixed(16) && params[5] >= 0) {
                    // With the key held and no flag owner, the unit enters mode 7 and sends
                    // params[6]. Otherwise it only shows icon 15, sets bit 1 and queues an event.
                    if (MathUtil.isKeyHeld(16416) && Actor.world.flagOwner == -1) {
                        switchMode(7);
                        MathUtil.sendCommand(params[6], 0);
                        return;
                    }
                    Actor.world.iconFrame = 15;
                    state[5] = MathUtil.setBits(state[5], 1);
                    Actor.world.queueEvent(2, 15, (Actor) null);
                }
                return;
            }

            if (this.mode == 0) {
                int d = MathUtil.distance(Actor.world.position[0] - this.position[0], Actor.world.position[1] - this.position[1]);
                int targetId = params[2];

                // If params[2] is not positive or the linked unit is gone, mode 0 drops to 2.
                if (targetId > 0 && isAlive(targetId)) {
                    units[targetId].setFlag(64);
                    if (state[4] == units[targetId].sprite.getSequenceCount(125)) {
                        units[targetId].playAnimation(125);
                    }

                    // Triggers when the delay has run out and the distance lies between
                    // fixed(params[1]*16) and fixed(params[0]*16). The delay is then re-armed, and
                    // doubled while world.mode is not 13 and actCount is at most 1. For example,
                    // params[4] = 30 gives 60.
                    if (state[4] <= 0 && d < MathUtil.fixed(params[0] * 16) && d > MathUtil.fixed(params[1] * 16)) {
                        moveStep();

                        state[4] = params[4];
                        if (Actor.world.mode != 13 && MathUtil.actCount <= 1) {
                            state[4] *= 2;
                        }
                    }
                    return;
                }
                this.mode = 2;
                return;
            }

            // Modes 1, 3 and 5 move on only when their animation ends. Each steps back one
            // sequence, then 1 returns to 0, 5 enters 6, and 3 becomes 2.
            if (this.mode != 1 && this.mode != 3 && this.mode != 5 || !isAtLastFrame()) {
                return;
            }

            playDirectional(action - 1);

            if (this.mode == 1) {
                this.mode = 0;
                return;
            }

            if (this.mode == 5) {
                switchMode(6);
                return;
            }
        }

        this.mode = 2;
    }

    /**
     * Sends a helper toward world's position offset by params[7] and params[8], enters mode 1 and
     * advances one sequence. updateMode steps back when that animation ends.
     */
    final void moveStep() {
        int[] targetPos = MathUtil.copyVector(world.position);
        targetPos[0] += MathUtil.fixed(params[7]);
        targetPos[1] += MathUtil.fixed(params[8]);

        walkTo(targetPos);
        this.mode = 1;
        playDirectional(action + 1);
    }

    /**
     * Clears the linked unit's flag 64 that updateMode set, and wakes the units in params[2] and
     * params[3]. It then moves mode 0 to 2 and mode 1 to 3, so the step-back in updateMode still
     * runs.
     */
    final void finishMove() {
        int targetId = params[2];
        if (targetId > 0 && isAlive(targetId)) {
            units[targetId].clearFlag(64);
        }

        wakeUnit(targetId);
        int spawnIndex = params[3];
        wakeUnit(spawnIndex);
        if (this.mode == 0) {
            this.mode = 2;
        } else if (this.mode == 1) {
            this.mode = 3;
        }
    }

    /**
     * Collapses bounds to the screen-offset point; bounds needs four slots.
     */
    final void captureWorldPos() {
        bounds[0] = MathUtil.fixed(MathUtil.screenOffset[0]);
        bounds[2] = bounds[0];
        bounds[1] = MathUtil.fixed(MathUtil.screenOffset[1]);
        bounds[3] = bounds[1];
    }

    /**
     * When bit 2 of state[5] is set, this draws a panel at fixed screen spots: a frame, the saved
     * image, this unit at (156, 36), world at (138, 38) and the cursor. Otherwise it draws only
     * the sprite at x, y.
     */
    final void paintScene(Graphics g, int x, int y) {
        if (MathUtil.testBit(state[5], 2)) {
            g.setColor(0);

            g.drawRect(123 - 1, 3 - 1, 51, 51);
            g.drawImage(spriteSheet, 123, 3, 0);

            int objX = 156;
            int objY = 36;
            sprite.drawEntry(g, action, cooldown2, objX, objY, flags, 0, 0);

            world.sprite.setPalette(0);
            world.sprite.drawEntry(g, world.action, ((Actor) world).cooldown2, 138, 38, world.flags, 0, 0);

            int targetX = MathUtil.toPixel(state[2]) - MathUtil.screenOffset[0];
            int targetY = MathUtil.toPixel(state[3]) - MathUtil.screenOffset[1];

            // This local shadows the action field used above. Bit 8 switches the cursor to
            // sequence 28 for one frame and is cleared here.
            int action = 27;
            if (MathUtil.testBit(state[5], 8)) {
                action = 28;
                state[5] = MathUtil.clearBits(state[5], 8);
            }

            drawSprite(16, g, action, targetX, targetY, flags);

            // dialog is drawn with offset (-138, -38) and dropped once its last frame is showing.
            if (dialog != null) {
                if (dialog.isAtLastFrame()) {
                    dialog = null;
                } else {
                    dialog.render(g, -138, -38);
                }
            }

            if (MathUtil.testBit(state[5], 4)) {
                drawSprite(16, g, 10, 138, 3, 0);
            }
        } else {
            sprite.drawEntry(g, action, cooldown2, x, y, flags, 0, 0);
        }
    }

    /**
     * Starts the interaction for units[desc]. It runs the mode 4 entry, sets bit 2, and places the
     * cursor at the touch point plus fixed(88) and fixed(94). desc must be in range; an empty slot
     * is ignored.
     */
    public static void openSlot(int desc) {
        Actor unit = units[desc];
        if (unit != null) {
            unit.switchMode(4);
            unit.state[5] = MathUtil.setBits(unit.state[5], 2);
            unit.state[2] = MathUtil.touchX;
            unit.state[3] = MathUtil.touchY;
            unit.state[2] += MathUtil.fixed(88);
            unit.state[3] += MathUtil.fixed(94);
        }
    }

    /**
     * Acts only while bit 2 is set. It clears every state[5] bit and parks the unit in mode 10,
     * which updateMode ignores.
     */
    public static void closeSlot(int desc) {
        Actor unit = units[desc];
        if (unit != null && MathUtil.testBit(unit.state[5], 2)) {
            world.clearFlag(536870912);
            MathUtil.setLayer(0);
            unit.state[5] = 0;
            unit.mode = 10;
        }
    }

    final void walkTo(int[] target) {
        walkWithMode(target, (byte) 0);
    }

    final void walkWithMode(int[] target, byte desc) {
        spawnEffect(position, target, 0, desc);
    }

    /**
     * Creates a helper at this unit's position. Its state holds the source point, the target
     * point, desc and 0, all copied as values at call time. The speed byte goes in its aggression
     * field, and the helper is registered with addToSlots.
     */
    final void spawnEffect(int[] source, int[] target, int desc, byte speed) {
        int[] effectState = new int[]{source[0], source[1], target[0], target[1], desc, 0};
        Actor fxObj = new Actor(18, 4, position[0], position[1], (byte) 0, (byte) 34);
        fxObj.state = effectState;
        fxObj.aggression = speed;
        addToSlots(fxObj);
    }
}
