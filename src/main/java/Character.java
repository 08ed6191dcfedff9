/**
 * Models every game unit in one class: the aim point, the player, the vehicle and its turret,
 * enemies, shots, impacts, explosions, blocks and script triggers are told apart by kind.
 * Positions are fixed point with 256 units per pixel, so worldX >> 8 is a pixel and worldX >> 11
 * an 8-pixel map cell. GameCanvas keeps units in actors and drawList. update() runs one tick by
 * kind: it steers with moveToward and avoidObstacles, picks targets with findTarget and fires
 * through spawn, while attack applies damage and setAnimation and playAnimation choose the
 * animation from facing. draw() paints a unit and advances its animation, updateCamera eases the
 * shared view toward a point between player and goal, and static fields such as player, goal,
 * partner, tempUnit, the camera and the random seed are shared by all units.
 */
public final class Character {

    public int waitTicks;
    /**
     * Chooses the behaviour in update() and the image bank, and selects this unit's rows in
     * levelRanges, shapeTable and boxTable.
     */
    public int kind;
    /**
     * The animation id last requested. playAnimation stores it here even when animIndex holds a
     * substituted id, and setAnimation and faceToward compare it with levelRanges.
     */
    public int state;
    /**
     * Animation id in the image bank.
     */
    private int animIndex;
    /**
     * Current frame of animIndex. A value of -1 makes updateAnimation skip the unit.
     */
    public int frame;
    /**
     * Ticks spent in the current frame; the frame advances when this reaches frameLength. A value
     * of -1, set by bit 2 of playAnimation's flag, freezes the animation, and update and
     * handleDefeat read that as "aiming".
     */
    public int frameTimer;
    /**
     * How many ticks the current frame lasts, read from the sprite sheet's sub-frame value 1 each
     * time the frame changes.
     */
    public int frameLength;
    /**
     * Set from bit 1 of playAnimation's flag. When it is set, updateAnimation holds the last frame
     * at the end instead of wrapping to frame 0.
     */
    private boolean looping;

    /**
     * Raised by updateAnimation when the animation runs past its last frame. update uses it to
     * hide finished shots, impacts and explosions, and handleDefeat uses it to fire.
     */
    public boolean frameFinished;
    /**
     * Reported as bit 4 by encodeFlags.
     */
    public boolean pathBlocked;

    /**
     * Visibility state.
     */
    public boolean visible;
    /**
     * Makes chasePlayer count chaseTicks and take the short reload.
     */
    public boolean aggressive;
    /**
     * Set by alertNearby so that a unit is alerted once. draw also needs it on a shot's parent,
     * unless that parent is kind 1, to paint the firing line.
     */
    public boolean hasMoved;
    /**
     * Bit 1 in encodeFlags. A dead kind 2 or 3 unit with it set hides itself when its death
     * animation ends.
     */
    public boolean selected;
    public boolean paused;
    /**
     * Bit 32 in encodeFlags.
     */
    public boolean disabled;
    /**
     * Rotation angle.
     */
    private int rotation;
    /**
     * Raw level record of this unit. Byte 0 names a trigger's script, the short at offset 4 is
     * compared with cooldownTimer, the shorts at 12 and 14 size a trigger's box, and other bytes
     * serve as object keys.
     */
    public byte[] recordData;
    /**
     * Armour: attack subtracts it from each hit and ignores any hit no larger than it. Example: a
     * shot of 3 against a value of 3 does nothing.
     */
    public int boundsHeight;
    /**
     * Sub-type. For kind 2, the value 10 swaps animations and the reach box. The value 3 changes
     * the chase range. A nonzero value on a kind 1 unit blocks damage, and a kind 7 shot stores
     * its flight ticks here.
     */
    public int slotBase;
    public int cooldown;
    /**
     * Hit points, -1 from the constructor. attack stops them at 0, and units at 0 or below are
     * skipped as targets.
     */
    public int health;

    int offsetX;
    /**
     * offsetY (x) and pivotY (y) are the screen start of the line that draw() paints for a firing
     * shot. The line ends at lineEndX/lineEndY, and draw moves both y values 15 pixels down.
     */
    int offsetY;
    int pivotY;
    /**
     * End point of the interpolated line drawn for this unit.
     */
    long lineEndX;
    long lineEndY;
    /**
     * Index in GameCanvas.actors, or -1 when the unit was not placed there. remove() and draw's
     * mask refresh rely on it.
     */
    int slotIndex;
    /**
     * Position in 1/256 pixel: >> 8 gives pixels, and >> 11 gives the map cell passed to
     * getTileType.
     */
    int worldX;
    int worldY;
    int depth;
    /**
     * Movement direction.
     */
    byte moveDirection;
    /**
     * Direction 0..7, clockwise from up, as faceToward assigns them (0 up, 2 right, 4 down, 6
     * left). It is -1 until setAnimation derives one from state.
     */
    byte facing;
    byte spinDir;
    /**
     * Longest step per tick in world units; moveToward scales stepX/stepY to it.
     */
    public int moveSpeed;
    /**
     * This tick's displacement from moveToward. Callers add it to worldX/worldY, and
     * avoidObstacles reads it to find the main axis of motion.
     */
    int stepX;
    int stepY;
    /**
     * Walk destination for moveToward. avoidObstacles and stopMoving set it to the current
     * position to stop the unit.
     */
    int targetX;
    int targetY;
    /**
     * Shared counter. adjustFacing counts ticks with it, chasePlayer loads it with a fire delay of
     * 5..10 that update counts down, and a kind 11 unit receives it from spawn.
     */
    int idleTicks;
    /**
     * Aim point: spawned shots head for it, and findTarget, stepToward and moveTowardTarget set or
     * alter it.
     */
    int goalX;
    int goalY;
    /**
     * chasePlayer takes its reload path only while this is above 0; the aggressive reload sets it
     * to 10.
     */
    public int wait;
    /**
     * Shots left in the current phase. handleDefeat subtracts one for each unforced shot and calls
     * reset when it reaches 0.
     */
    public static int remaining;
    public static int spawnDelay;
    /**
     * update calls handleDefeat with forceReset true while this is 0, and reset() sets it back to
     * 0.
     */
    public static byte phase;
    public int pendingHits;
    /**
     * Set while the player's shot sequence runs; update ignores movement keys during that time.
     */
    public boolean retreating;
    /**
     * True while the player rides the vehicle. The aim point then follows the keys, attack ignores
     * damage to the player, and enemy shots and explosions check partner instead of player.
     */
    public static boolean followingLeader;
    /**
     * Set by playAnimation when it swaps in the player's alternate animations; stepToward reads
     * it.
     */
    public static boolean playerVisible;
    /**
     * Copied to spawned units. findTarget skips units with the value 1, and draw picks the firing
     * line's colour from it.
     */
    public int variant;

    /**
     * The player, the aim point (kind 0), the unit last spawned or scanned, and the vehicle while
     * it is ridden.
     */
    public static Character player;
    public static Character goal;
    public static Character tempUnit;
    public static Character partner;

    /**
     * The unit that spawned this one. When a vehicle dies, attack hides its parent unless slotBase
     * is 3.
     */
    public Character parent;
    /**
     * For a shooter, the unit that findTarget aimed at. Spawned shots copy it, so update can check
     * that unit for a hit first.
     */
    public Character owner;
    /**
     * A unit carried at this unit's position. draw paints it first, so this unit is drawn over it,
     * and update keeps its facing in step.
     */
    public Character rider;
    public PngSpriteSheet animation;
    /**
     * Layer flag: draw and findTarget use a unit only when this equals GameCanvas.underwaterView.
     */
    public boolean inView;

    /**
     * Range that update passes to isOnScreenNear; chasePlayer sets it to 16384 or 20480.
     */
    public int chaseRadius;
    /**
     * When it is 2, chasePlayer doubles one fire delay and moves it to 3.
     */
    public int phaseCounter;
    /**
     * Counts down in chasePlayer. A value below 0, or one equal to the record's short at offset 4,
     * triggers the reload.
     */
    public int cooldownTimer;
    /**
     * Script mode. The value 1 makes handleDefeat retarget and fire again instead of stopping.
     */
    public static byte mode;
    /**
     * Cleared by handleDefeat and resetState.
     */
    public static boolean bossAlert;
    /**
     * Left/right flip when drawn.
     */
    public boolean mirrored;
    /**
     * When true, and GameCanvas.running holds, spawned shots fly to the goal; otherwise they fly
     * to a point 64 pixels along the facing.
     */
    public boolean useDirectPath = true;
    public static boolean vertical;
    public boolean recalcPath;
    public int pathStartX;
    public int pathStartY;

    public static final int[] speedTable;

    /**
     * x,y offset pairs per facing that place the aim point ahead of a player on foot; update reads
     * them at facing << 1.
     */
    public static final int[] arcTable;
    /**
     * updateCamera resets its ramp whenever the followed unit faces any other direction.
     */
    public static byte startDirection = 0;
    public static int nextId;
    public static int activeSlot = -1;
    static int lastSlot = -1;
    static int tempSlotA = -1;
    static int tempSlotB = -1;
    /**
     * How many more times moveTowardTarget may pull a far goal back toward the unit; it counts
     * down from 3 to 0.
     */
    private byte retries = 3;
    /**
     * Shot spawn offsets in pixels. Indices 0..47 hold groups of 8 x,y pairs by facing for
     * baseDefense 0, 1 and 2 (3 and 4 reuse group 0). From index 48 on, the bytes give the
     * animation id for each baseDefense.
     */
    private static final byte[] spawnOffsets = {
            4, -12, 9, -12, 8, -7, 6, -3, -3, -4, -6, -3, -8, -7, -9, -12, 4, -18,
            10, -12, 12, -2, 6, 4, -4, 6, -6, 4, -12, -2, -10, -12, 0, -26, 15,
            -21, 20, -6, 15, 9, 0, 14, -15, 9, -20, -6, -15, -21, 1, 1, 5, 5,
            4, 2, 1
    };
    /**
     * x,y pixel pairs by facing giving where a kind 7 shot starts, relative to its spawner.
     */
    private static final byte[] shotOffsets = {
            3, -21, 3, -21, 5, -20, 5, -20, -5, -20, -5, -20, -5, -20, -5, -20
    };
    short[] clipBox;
    private short[] hitBox;
    /**
     * hitBox sources for kinds 2, 3 and 4, at row kind - 2: left, top, right and bottom in pixels.
     * The second four values are used for odd facings of kinds 2 and 3.
     */
    private static short[][] shapeTable = {
            {-38, -125, 38, 0, -8, -100, 100, 0},
            {-150, -300, 150, 150, -120, -220, 220, 120},
            {-30, -18, 30, 64}
    };
    /**
     * clipBox per shape: four bytes (left, top, right, bottom) in pixels at index shape << 2.
     * updateHitBox maps kinds to shapes.
     */
    private static byte[] boxTable = {
            -12, -12, 13, 13, -7, -9, 9, 8, -7, -9, 9, 8, -15, -10, 15, 10,
            -12, -44, 12, 0, -2, -2, 2, 2, -6, -6, 5, 8, 0, 0, 0, 0, -8, -8, 8, 8, 0, 0, 0, 0, -10, -20,
            14, 5, -7, -5, 7, 5, -10, -10, 10, 10, -22, -1, 22, 1, -1, -22, 1, 22, -12, -12, 12, 12,
            -24, -16, 24, 16, -6, -3, 6, 3, -2, -2, 2, 2
    };
    /**
     * Position at the last draw, so draw refreshes actorMask only after a move.
     */
    private int lastDrawX;
    private int lastDrawY;

    /**
     * Two state limits per kind, at index kind << 1: the last state of a first range and the last
     * state of a second range, with -1 meaning none. setAnimation and faceToward use them to tell
     * directional animations apart.
     */
    private static byte[] levelRanges = {
            -1, -1, 19, 25, 24, 33, 9, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1
    };
    /**
     * Seed of randomBetween. It is shared by all units, so results depend on the order of calls.
     */
    private static long randomSeed;
    static {
        speedTable = new int[]{0, -13440, 9503, -9503, 13440, 0, 9503, 9503};
        arcTable = new int[]{
                0, -13824, 9412, -9924, 13312, -512, 9412, 8900,
                0, 12800, -9412, 8900, -13312, -512, -9412, -9924
        };
    }

    /**
     * Set by stepToward when a spawned shot's path crosses a cell of type 3 while playerVisible is
     * set.
     */
    public boolean sawEnemy = false;

    /**
     * Top-left corner of the 176 x 170 pixel view in world units. updateCamera sets it, and
     * isOnScreenNear, findTarget and the aim point use it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Left, top, right and bottom camera limits in world units, where 0 means no limit. While
     * GameCanvas.running holds, updateCamera replaces the array after use, so each limit lasts for
     * one call.
     */
    public static int[] cameraLimits = new int[4];
    /**
     * Whether the last updateCamera hit a limit on that axis; cameraStep then keeps moving even
     * when the player stands still.
     */
    private static boolean clampedX = false;
    private static boolean clampedY = false;
    /**
     * Ramp step of cameraStep for each axis: a far target moves 256 << accel per call, rising to
     * 2048 and then 2560.
     */
    static int accelX = 0;
    static int accelY = 0;

    /**
     * Per facing, the negated direction as x,y: 2 on the one axis for straight facings, 1 on each
     * axis for diagonals. Shots aim at the position minus offset << 13, which is 64 pixels ahead
     * on a straight facing.
     */
    static final byte[] dirOffsets = {
            0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1, 2, 0, 1, 1
    };
    /**
     * attack ignores damage while this is above 0, and sets it after a hit: 24 for the player, 3
     * for kind 2.
     */
    public byte rushTimer;
    /**
     * Shooting rounds of an aggressive unit. From 5 on, avoidObstacles lets a kind 2 unit drop its
     * target at a wall at any distance.
     */
    public int chaseTicks;
    public static final byte[] jumpTable = {
            -15, -8, 15, 18, -12, -8, 12, 22
    };
    public static int speedScale;
    static int scratchA,scratchB,scratchC,scratchD,scratchE,scratchF,scratchG,scratchH;
    /**
     * Two pending x,y points for updateTouch, the first at indices 0..1 and the second at 2..3. -1
     * marks an empty slot, and -2 or less a blocked first slot.
     */
    int[] pendingTaps = new int[4];
    int tapCount;
    boolean tapHeld;
    boolean tapMoved;
    /**
     * Per facing, two corner codes for findTarget on the target's clipBox: 0 left-top, 1
     * right-top, 2 right-bottom, 3 left-bottom.
     */
    private static final byte[] steerTable = {0, 1, 0, 2, 1, 2, 1, 3, 3, 2, 0, 2, 0, 3, 1, 3};
    /**
     * For kind 19, draw shows effects that depend on rank in level indices 2 and 4.
     */
    public int rank = -1;
    int id;
    int baseKind;
    int maxEnergy;
    int ticks;
    long timer;
    int ammo;
    /**
     * For a trigger, the script it started while the player stays inside, or -1 once the player
     * has left.
     */
    int linkedSlot;
    int lockState;
    boolean active = true;
    boolean invulnerable;
    boolean locked;
    static int bonusTimer;
    static int vehicleAmmo;
    static int hitCount;
    static int checkpointX = -1;
    static int checkpointY = -1;
    static int checkpointFlag;
    /**
     * Set to 4 on an explosion's second frame.
     */
    static int shakeFrames;
    static int dashTimer;
    static int[] cameraTarget = new int[2];
    /** Damage of a shot and of an explosion, before boundsHeight is taken off. */
    static final int SHOT_DAMAGE = 3;
    static final int EXPLOSION_DAMAGE = 25;

    /**
     * Default unit that is not in actors (slotIndex -1), visible, with no direction and health -1.
     */
    public Character() {
        slotIndex = -1;
        visible = true;
        moveDirection = -1;
        health = -1;
        inView = false;
    }

    /**
     * Unit of the given kind with its image bank. facing -1 lets the first setAnimation derive the
     * facing from state.
     */
    public Character(int type) {
        this();
        facing = -1;
        kind = type;
        animation = GameCanvas.imageBanks[type];
        inView = false;
    }

    /**
     * Compares the cell type under the unit with tile; >> 11 turns world units into 8-pixel cells.
     */
    final boolean isOnRoad(int tile) {
        return tile == GameCanvas.getTileType(worldX >> 11, worldY >> 11);

    }

    /**
     * Level unit placed at pixel col, row. Its layer flag is set when it stands on a cell of type
     * 5 or 6, and a kind 3 unit gets depth 2816.
     */
    public Character(int t, int col, int row) {
        this();
        facing = -1;
        kind = t;
        animation = GameCanvas.imageBanks[t];
        visible = true;
        worldX = col << 8;
        worldY = row << 8;
        useDirectPath = false;
        inView = isOnRoad(5) || isOnRoad(6);
        if (kind == 3) {
            depth = 2816;
        }
    }

    /**
     * Clears this unit's actors entry. slotIndex keeps its value, so a second call clears the same
     * slot again.
     */
    public final void remove() {
        if (slotIndex >= 0) {
            GameCanvas.actors[slotIndex] = null;
        }
    }

    /**
     * ORs the unit's booleans into flags: selected 1, mirrored 2, pathBlocked 4, visible 8,
     * disabled 32, hasMoved 64, aggressive 128. mirrored is cleared as it is read. Example: a
     * visible, aggressive unit with flags 0 gives 136.
     */
    final int encodeFlags(int flags) {
        if (mirrored) {
            flags |= 2;
            mirrored = false;
        }
        if (pathBlocked) {
            flags |= 4;
        }
        if (visible) {
            flags |= 8;
        }
        if (hasMoved) {
            flags |= 64;
        }
        if (aggressive) {
            flags |= 128;
        }
        if (selected) {
            flags |= 1;
        }
        if (disabled) {
            flags |= 32;
        }
        return flags;
    }

    /**
     * Pushes the unit off walls after a step. For a mostly horizontal step, or when stepY is 0, it
     * tests the cells 3 pixels above and below; otherwise it tests 3 pixels right and left. If
     * both sides are blocked, the main-axis step is undone and, on straight facings, the unit
     * shifts half a speed sideways. If one side is blocked, the cross axis snaps 3 pixels clear of
     * that wall's 8-pixel cell.
     */
    public final void avoidObstacles() {
        int x0 = worldX >> 8;
        int y0 = worldY >> 8;

        int signX = stepX > 0 ? 1 : -1;
        int signY = stepY > 0 ? 1 : -1;

        // Integer division: stepX / stepY lies strictly between -1 and 1 only when |stepX| <
        // |stepY|, so the flag is false just for mostly vertical steps. Example: stepX 300 and
        // stepY 900 give 0, so the flag is false.
        final boolean vertical = !(stepY != 0 && stepX / stepY < 1 && stepX / stepY > -1);
        this.recalcPath = false;
        boolean blockedPlus = false;
        boolean blockedMinus = false;

        if (vertical) {
            // a wall above or below
            blockedPlus = !GameCanvas.isWalkable(x0, y0 + 3, false);
            blockedMinus = !GameCanvas.isWalkable(x0, y0 - 3, false);
            // Wedged between walls: the x step is undone, and a straight-facing unit slides by
            // signX * moveSpeed / 2. Its new y also becomes the path start and the target.
            if (blockedPlus && blockedMinus) {
                this.worldX -= stepX;
                if (facing % 2 == 0) {
                    worldY -= signX * moveSpeed / 2;
                    targetY = pathStartY = this.worldY;
                }
            }
            // With one side blocked, y snaps to keep 3 pixels of clearance. Example below: y0 21
            // with the cell at 24 blocked gives 24 - 1 - 3 = 20. Example above: y0 13 with the
            // cell at 10 blocked gives 16 + 3 = 19.
            if (blockedPlus != blockedMinus) {
                if (blockedPlus) {
                    // moved clear of the wall below
                    worldY = (y0 + 3 >> 3 << 3) - 1 - 3 << 8;
                } else {
                    // moved clear of the wall above
                    worldY = (((y0 - 3) >> 3) + 1 << 3) + 3 << 8;
                }
            }
        } else {
            blockedPlus = !GameCanvas.isWalkable(x0 + 3, y0, false);
            blockedMinus = !GameCanvas.isWalkable(x0 - 3, y0, false);
            // The same wedged case on the other axis: the y step is undone, and a straight-facing
            // unit slides by signY * moveSpeed / 2.
            if (blockedPlus && blockedMinus) {
                worldY -= stepY;
                if (facing % 2 == 0) {
                    worldX += signY * moveSpeed / 2;
                    pathStartX = targetX = worldX;
                }
            }

            // Snaps x as in the y case: x0 21 with a wall to the right at 24 ends at pixel 20, and
            // x0 13 with a wall at 10 ends at 19.
            if (blockedPlus != blockedMinus) {
                if (blockedPlus) {
                    // moved clear of the wall to the right
                    worldX = (x0 + 3 >> 3 << 3) - 1 - 3 << 8;
                } else {
                    // moved clear of the wall to the left
                    worldX = (((x0 - 3) >> 3) + 1 << 3) + 3 << 8;
                }
            }
        }

        // Near the target (within 2048, or 8 pixels), or for a kind 2 unit after 5 chase rounds, a
        // wall also drops one axis of the target, so the unit stops pushing into it.
        if ((blockedPlus || blockedMinus) && (distanceTo(this.targetX, this.targetY) <= 2048 || kind == 2 && this.chaseTicks >= 5)) {
            // With one side blocked, the cross axis of the motion is dropped; with both sides
            // blocked, the main axis is dropped.
            if ((blockedPlus == blockedMinus) != vertical) {
                targetY = pathStartY = worldY;
            } else {
                targetX = pathStartX = worldX;
            }
        }
    }

    /**
     * recordData bytes are unsigned object keys. A loaded object is shown directly. An unloaded one
     * gets bit 8 set in the flags at offset 11 of its levelData record, with the result passed
     * to writeShort.
     */
    void showByKey(int keyIndex) {
        // Both the index and the stored key are masked to 0..255. A -1 from findActorSlot means no
        // object has that key, and nothing changes.
        int objectIndex = GameCanvas.findActorSlot(recordData[keyIndex & 0xFF] & 0xFF);
        if (objectIndex != -1) {
            if (GameCanvas.actors[objectIndex] != null) {
                GameCanvas.actors[objectIndex].visible = true;
            } else {
                // The flags short sits 11 bytes into the object's levelData record, so the change
                // is kept while the object is not loaded.
                short flags = GameCanvas.readShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11);
                int newFlags = flags | 8;
                GameCanvas.writeShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11, (short) newFlags);
            }
        }
    }

    /**
     * Tests the object named by recordData[key], by its kind. Kind 6 not in state 19 answers state
     * 12; kind 4 answers state 0; kind 19 answers its record flag 64. Any other loaded object
     * answers visible, and an unloaded one answers record flag 8. A key byte of -1 gives false.
     */
    boolean isKeyBlocked(int key) {
        int keyIndex = key & 0xFF;
        int objectIndex = GameCanvas.findActorSlot(recordData[keyIndex] & 0xFF);
        if (recordData[keyIndex] != -1 && -1 != objectIndex) {
            if (GameCanvas.actors[objectIndex] != null && GameCanvas.actors[objectIndex].kind == 6 && GameCanvas.actors[objectIndex].state != 19) {
                return GameCanvas.actors[objectIndex].state == 12;
            }
            if (GameCanvas.actors[objectIndex] != null && GameCanvas.actors[objectIndex].kind == 4) {
                return GameCanvas.actors[objectIndex].state == 0;
            }
            if (GameCanvas.actors[objectIndex] != null && GameCanvas.actors[objectIndex].kind == 19) {
                short flags = GameCanvas.readShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11);
                return ((flags & 64) != 0);
            }
            if (GameCanvas.actors[objectIndex] != null) {
                return GameCanvas.actors[objectIndex].visible;
            }
            short flags = GameCanvas.readShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11);
            return ((flags & 8) != 0);
        }
        return false;
    }

    /**
     * Scatters goalX/goalY around the current goal. For a unit other than the player, outside
     * states 28..30, a goal 2048 or more away is first pulled back toward the unit with a spread
     * of 1024: by half with 3 retries left, a third with 2 and a sixth with 1. Otherwise the
     * spread is speed capped at the distance, or, beyond 16384, speed plus half the excess.
     * Example: speed 512 at distance 20000 gives 2320.
     */
    public final void moveTowardTarget(int speed) {
        int newSpeed;
        if (player != this && (this.state < 28 || this.state > 30)) {
            int dist = distanceTo(this.goalX, this.goalY);
            if (dist >= 2048 && retries > 0) {
                this.goalX += (this.worldX - this.goalX) * retries / 3 >> 1;
                this.goalY += (this.worldY - this.goalY) * retries / 3 >> 1;
                retries--;
                newSpeed = 1024;
            } else {
                if (dist >= 16384) {
                    newSpeed = speed + (dist - 16384 >> 1);
                } else newSpeed = speed > dist ? dist : speed;
            }
        } else newSpeed = speed;
        // Each axis moves by a random amount from -spread to spread, inclusive.
        goalX += randomBetween(-newSpeed, newSpeed);
        goalY += randomBetween(-newSpeed, newSpeed);
    }

    /**
     * Places a new unit in the first free actors slot from actorCount to actorCount + 14,
     * and returns null when all 15 are taken. The result is also left in the static tempUnit.
     */
    public final Character spawn(int type, int animId, int baseDefense) {
        tempUnit = null;
        // The loop ends at the first free slot, because tempUnit becomes non-null there.
        for (int i = GameCanvas.actorCount; i < GameCanvas.actorCount + 15 && tempUnit == null; ++i) {
            if (GameCanvas.actors[i] == null) {
                tempUnit = new Character();
                tempUnit.slotIndex = i;
                GameCanvas.actors[i] = tempUnit;
            }
        }
        if (tempUnit == null) {
            return null;
        }

        // The new unit copies this unit's facing, variant and position, with this unit as its
        // parent.
        tempUnit.animation = GameCanvas.imageBanks[type];
        tempUnit.kind = type;
        tempUnit.facing = facing;
        tempUnit.variant = variant;
        tempUnit.worldX = worldX;
        tempUnit.worldY = worldY;
        tempUnit.parent = this;
        boolean looping = true;
        // Shots (type 8) get speed 3840, a random offset of up to one pixel each way, and a muzzle
        // offset when baseDefense is below 5.
        if (type == 8) {
            tempUnit.moveSpeed = 3840;
            tempUnit.depth += 5120;
            tempUnit.worldX += randomBetween(-256, 256);
            tempUnit.worldY += randomBetween(-256, 256);
            // A player facing up with mirrored set and no owner fires from 8 pixels further left.
            if (this == player && player.facing == 0 && mirrored && player.owner == null) {
                tempUnit.worldX -= 2048;
            }
            if (baseDefense < 5) {
                // Picks a pair in spawnOffsets: the group for baseDefense (0 for 3 and 4) plus the
                // pair for the facing. Example: baseDefense 1 and facing 3 give 16 + 6 = 22, so
                // the shot starts 6 pixels right and 4 down.
                int offset = 16 * (baseDefense < 3 ? baseDefense : 0) + (facing % 8 << 1);
                tempUnit.worldX += spawnOffsets[offset] << 8;
                tempUnit.worldY += spawnOffsets[offset + 1] << 8;
            }
            // The animation comes from spawnOffsets by baseDefense and overrides animId;
            // baseDefense 3 gives 5.
            animId = spawnOffsets[48 + baseDefense];
            // A vehicle's shell keeps the exact goal. Other shots stop at the first blocking cell
            // that stepToward finds, and stepToward also sets sawEnemy.
            if (this.kind == 3 && animId == 5) {
                tempUnit.goalX = this.goalX;
                tempUnit.goalY = this.goalY;
            } else {
                if (player == this && (player.facing == 2 || player.facing == 6)) {
                    tempUnit.stepToward(this.goalX, this.goalY, animId, true);
                } else {
                    tempUnit.stepToward(this.goalX, this.goalY, animId, false);
                }
            }
            // Animation 5 is the shell. Its id gains facing % 8 for a directional sprite, it moves
            // at 3840 from a vehicle or 1920 otherwise, and it plays without holding its last
            // frame.
            if (animId == 5) {
                animId += facing % 8;
                tempUnit.moveSpeed = this.kind == 3 ? 3840 : 1920;
                looping = false;
                tempUnit.depth += 5120;
            }

            tempUnit.depth += 25600;
            tempUnit.owner = owner;
            // Direct flight needs both the spawner's flag and GameCanvas.running. Otherwise the
            // shot flies 64 pixels along the facing, or 32 on each axis for diagonals.
            tempUnit.useDirectPath = useDirectPath && GameCanvas.running;
            if (tempUnit.useDirectPath) {
                tempUnit.targetX = tempUnit.goalX;
                tempUnit.targetY = tempUnit.goalY;
            } else {
                tempUnit.targetX = tempUnit.worldX - (dirOffsets[facing << 1] << 13);
                tempUnit.targetY = tempUnit.worldY - (dirOffsets[(facing << 1) + 1] << 13);
            }
            // Enemy shots with animations 5..12 aim at the player's current position instead.
            if (kind == 2 && animId >= 5 && animId <= 12) {
                tempUnit.targetX = player.worldX;
                tempUnit.targetY = player.worldY;
            }
        } else if (type == 9) {
            tempUnit.worldX = targetX;
            tempUnit.worldY = targetY;
            tempUnit.depth = 256000;
        } else if (type == 7) {
            looping = false;
            tempUnit.targetX = this.goalX;
            tempUnit.targetY = this.goalY;
            tempUnit.worldX = this.worldX + (shotOffsets[facing << 1] << 8);
            tempUnit.pathStartX = tempUnit.worldY = this.worldY + (shotOffsets[(facing << 1) + 1] << 8);
            tempUnit.moveSpeed = 2048;
            tempUnit.slotBase = tempUnit.distanceTo(tempUnit.targetX, tempUnit.targetY) / tempUnit.moveSpeed + 1;
            tempUnit.owner = owner;
        } else if (type == 10) {
            tempUnit.depth = 256000;
            GameCanvas.playMusic(4);
            if (baseDefense != -2) {
                tempUnit.variant = baseDefense;
            }
            if (this.kind == 3) {
                tempUnit.worldX = this.goalX;
                tempUnit.worldY = this.goalY;
            } else if (this.kind == 8) {
                tempUnit.worldX = targetX;
                tempUnit.worldY = targetY;
            }
        } else if (type == 11) {
            looping = false;
            tempUnit.worldX += 512;
            tempUnit.worldY -= 4096;
            tempUnit.depth = 256000;
            tempUnit.facing = 2;
            tempUnit.idleTicks = baseDefense;
        }
        // A pending nextSpawnOffsetX/nextSpawnOffsetY applies to this one unit only and is then
        // cleared.
        if (GameCanvas.nextSpawnOffsetX != 0 || GameCanvas.nextSpawnOffsetY != 0) {
            tempUnit.worldX += GameCanvas.nextSpawnOffsetX;
            tempUnit.worldY += GameCanvas.nextSpawnOffsetY;
            GameCanvas.nextSpawnOffsetX = 0;
            GameCanvas.nextSpawnOffsetY = 0;
        }
        // When looping is false, 0 is passed, so the animation wraps to frame 0 and raises
        // frameFinished at its end.
        tempUnit.setAnimation(animId, (byte) (looping ? 1 : 0));
        // Units are drawn only while inView equals GameCanvas.underwaterView. inView comes from the
        // cell type (5 or 6) at the spawn point, or from the current layer for the player's own
        // units.
        if (this != player && parent != player) {
            if (5 != GameCanvas.getTileType(tempUnit.worldX >> 11, tempUnit.worldY >> 11)
                    && 6 != GameCanvas.getTileType(tempUnit.worldX >> 11, tempUnit.worldY >> 11)) {
                tempUnit.inView = false;
            } else {
                tempUnit.inView = true;
            }
        } else {
            tempUnit.inView = GameCanvas.underwaterView;
        }
        return tempUnit;
    }

    /**
     * Rebuilds hitBox and clipBox. Kinds 2..4 copy a fresh hitBox from shapeTable (odd facings of
     * kinds 2 and 3 use the second box) and then turn it by quarter turns of rotation. clipBox
     * comes from boxTable for kinds up to 13 and for 17, 19 and 20, using shapes 12..18 for the
     * special kinds and the kind itself otherwise.
     */
    void updateHitBox() {
        // kind >= 2 && kind <= 4
        int shape = kind - 2;
        boolean doub = kind >= 2 && kind <= 4;
        if (doub) {
            hitBox = new short[4];
            System.arraycopy(shapeTable[shape], (kind == 4 || facing % 2 != 1) ? 0 : 4, hitBox, 0, 4);
        }
        if (kind <= 13 || kind == 17 || kind == 19 || kind == 20 || kind == 5) {
            // A trigger uses shape 13 in states 11 and 13 and shape 12 otherwise; playAnimation
            // then overwrites its box from recordData.
            if (kind == 13) {
                if (state == 13 || state == 11) {
                    shape = 13;
                } else {
                    if (state == 13 || state == 11) {
                        shape = 14;
                    } else {
                        shape = 12;
                    }
                }
            } else if (kind == 17) {
                shape = 15;
            } else if (kind == 19) {
                shape = 16;
            } else if (kind == 20) {
                shape = 17;
            } else if (kind == 5) {
                shape = 18;
            } else {
                shape = kind;
            }
            clipBox = new short[4];

            for (int k = 0; k < 4; ++k) {
                clipBox[k] = boxTable[(shape << 2) + k];
            }
        }
        if (hitBox != null) {
            // Each quarter turn maps left, top, right, bottom to top, -right, bottom, -left.
            // Example: {-38, -125, 38, 0} turned once becomes {-125, -38, 0, 38}.
            int quarters = rotation / 90;
            while (quarters > 0) {
                int temp = -hitBox[0];
                hitBox[0] = hitBox[1];
                hitBox[1] = (short) -hitBox[2];
                hitBox[2] = hitBox[3];
                hitBox[3] = (short) temp;
                --quarters;
            }
        }
    }

    /**
     * True when target's clipBox, placed at target's position, overlaps this unit's clipBox. A
     * target without a box never overlaps.
     */
    public final boolean overlapsUnit(Character target) {
        return overlapsBox(target.worldX, target.worldY, target.clipBox);
    }

    /**
     * Moves box from point fx, fy into this unit's pixel frame and tests it against clipBox, edges
     * included. A null box, or one of zero width or height, gives false; this unit's clipBox must
     * be set.
     */
    private boolean overlapsBox(int fx, int fy, short[] box) {
        if (box == null || box[0] == box[2] || box[1] == box[3]) {
            return false;
        }
        int left = (fx - this.worldX >> 8) + box[0];
        int top = (fy - this.worldY >> 8) + box[1];
        int right = (fx - this.worldX >> 8) + box[2];
        int bottom = (fy - this.worldY >> 8) + box[3];
        return left <= clipBox[2] && top <= clipBox[3] && right >= clipBox[0] && bottom >= clipBox[1];
    }

    /**
     * True when the point lies inside this unit's clipBox, edges included; false when there is no
     * box.
     */
    public final boolean containsPoint(int worldXPos, int worldYPos) {
        int left = (worldXPos - this.worldX >> 8);
        int top = (worldYPos - this.worldY >> 8);
        if (clipBox != null && left <= clipBox[2] && top <= clipBox[3]
                && left >= clipBox[0] && top >= clipBox[1]) {
            return true;
        }
        return false;
    }

    /**
     * Draws this unit at its pixel position minus worldXPos, worldYPos, then advances its
     * animation. Triggers (kind 13) are not drawn. Units other than player and goal are drawn only
     * when their layer matches GameCanvas.underwaterView.
     */
    public final void draw(int worldXPos, int worldYPos) {
        if (this.kind == 13) {
            return;
        }
        if (this != player && this != goal && GameCanvas.underwaterView != inView) {
            return;
        }
        if (this.kind <= 3 && (this.lastDrawX != this.worldX || this.lastDrawY != this.worldY)) {
            // A moved unit refreshes its actorMask entry only when frameCount % 10 equals
            // slotIndex % 10, spreading the work over 10 frames.
            if (this.slotIndex < GameCanvas.actorCount && GameCanvas.frameCount % 10L == this.slotIndex % 10) {
                // A selected unit at worldX -10000 keeps its old mask entry.
                if (this.worldX != -10000 || !this.selected) {
                    GameCanvas.actorMask[this.slotIndex] = GameCanvas.getActorCellMask(this.slotIndex);
                }
            }
        }
        // A vehicle's rider is drawn first, so the vehicle appears over it.
        if (this.rider != null && this.kind == 3) {
            this.rider.draw(worldXPos, worldYPos);
        }
        // The play area starts 15 pixels down and is 176 x 170 pixels, as GameCanvas draws the map.
        int x = (this.worldX >> 8) - worldXPos;
        int y = (this.worldY >> 8) - worldYPos + 15;
        GameCanvas.gfx.setClip(0, 15, 176, 170);
        // A player's shot fired while facing up is drawn 8 pixels higher.
        if (this.kind == 8 && this.parent == player && player.facing == 0) {
            GameCanvas.drawSpriteAnchored(this.kind, this.animIndex, this.frame, x, y - 8, this.mirrored, GameCanvas.gfx);
        } else {
            GameCanvas.drawSpriteAnchored(this.kind, this.animIndex, this.frame, x, y, this.mirrored, GameCanvas.gfx);
        }
        // The animation advances after drawing, so each frame is shown at least once; it does not
        // advance while GameCanvas.frozen is set.
        if (!GameCanvas.frozen) {
            updateAnimation(this);
        }
        GameCanvas.gfx.setClip(0, 15, 176, 170);
        // In level index 2, a kind 19 unit with rank above 0 gets an effect sized 18 per rank. In
        // level index 4, above rank 14, it gets an extra sprite and an effect sized by rank - 10.
        if (this.kind == 19) {
            if (GameCanvas.levelIndex == 2 && this.rank > 0) {
                GameCanvas.drawHitEffect(this.worldX, this.worldY, 0, 0, 0, 18 * this.rank, 65280);
            }
            if (GameCanvas.levelIndex == 4 && this.rank > 14) {
                GameCanvas.drawSpriteById(11, 19, x, y, false, GameCanvas.gfx);
                GameCanvas.drawHitEffect(this.worldX, this.worldY, 0, 0, 0, 18 * (this.rank - 10), 16711680);
            }
        }
        // A shot in state 1 draws its firing line on frame 1 while its parent has moved or is kind
        // 1. The colour alternates each frame for variant 1 and is chosen at random otherwise.
        if (this.kind == 8 && this.state == 1) {
            if (!GameCanvas.frozen && (this.parent.hasMoved || this.parent.kind == 1) && this.frame == 1) {
                GameCanvas.gfx.setColor(this.variant == 1 ? ((GameCanvas.frameCount % 2 == 0) ? 16752910 : 16770691) : ((randomBetween(0, 2) == 0) ? 16721960 : 16732240));
                GameCanvas.gfx.drawLine(this.offsetY, this.pivotY + 15, (int) this.lineEndX, (int) this.lineEndY + 15);
            }
        }
        // Records the position, so the next draw can tell whether the unit moved.
        this.lastDrawX = this.worldX;
        this.lastDrawY = this.worldY;
    }


    /**
     * One animation tick: frameTimer counts up to frameLength, then the next frame starts. For
     * example, a frame length of 3 changes the frame on every third call. Past the last frame, the
     * animation holds that frame when looping is set or wraps to 0 otherwise, and frameFinished is
     * raised. No bank, a frozen timer (-1) or frame -1 stops it.
     */
    private static final void updateAnimation(Character target) {
        if (target.kind == -1 || GameCanvas.imageBanks[target.kind] == null || target.frameTimer < 0 || target.frame == -1) {
            return;
        }
        // frame timer
        ++target.frameTimer;
        if (target.frameTimer >= target.frameLength) {
            target.frameFinished = false;
            ++target.frame;
            if (target.frame >= GameCanvas.getFrameCount(target.kind, target.animIndex)) {
                if (target.looping) {
                    --target.frame;
                } else {
                    target.frame = 0;
                }
                target.frameFinished = true;
            }
            // The length is read after the frame index is settled. A held last frame therefore
            // repeats its own length and raises frameFinished again each time.
            target.frameLength = target.animation.getSubFrameValue(target.animIndex, target.frame, 1);
            target.frameTimer = 0;
        }
    }

    /**
     * Plays animId after fitting it to the facing; negative ids are ignored. With the facing
     * unknown (-1), it first derives the facing from the current state through levelRanges. With a
     * facing known, kinds 1..3 and 17 add a direction offset to ids in levelRanges' two ranges and
     * set mirrored for facings to the left. rotation is then set to 360 minus 90 for each two
     * facing steps.
     */
    public final void setAnimation(int animId, byte looping) {
        if (animId < 0) {
            return;
        }
        // In the first range, the direction is state % 5. In the second range, it is ((state -
        // first limit - 1) % 3) * 2. mirrored turns direction d into 8 - d; for example, state 2
        // with mirrored set gives facing 6.
        if (facing == -1 && state <= levelRanges[(kind << 1) + 1]) {
            byte direction;
            if (state <= levelRanges[kind << 1]) {
                direction = (byte) (state % 5);
            } else {
                direction = (byte) ((state - levelRanges[kind << 1] - 1) % 3 << 1);
            }
            if (direction != 0) {
                moveDirection = facing = (byte) (mirrored ? 8 - direction : direction);
            } else {
                moveDirection = facing = 0;
            }
        } else if (facing >= 0) {
            int facingBits = facing & 7;
            if (kind == 17 || kind > 0 && kind <= 3) {
                // First range: five directional sprites, 0..4 from up to down, with facings 5..7
                // mirrored onto 3..1. Example: facing 6 with animId 0 gives id 2, mirrored.
                if (animId <= levelRanges[kind << 1] && facingBits != 0) {
                    animId += facingBits >= 5 ? 8 - facingBits : facingBits;
                    mirrored = facing > 4;
                } else if (animId <= levelRanges[(kind << 1) + 1] && facingBits != 0) {
                    if (facing == 4 || facing == 5) {
                        animId += 2;
                    } else if (facing == 2 || facing == 3 || facing == 6 || facing == 7) {
                        animId += 1;
                    }
                    mirrored = facing > 5;
                }
            }
        }
        // Example: facing 2 gives 270, facing 6 gives 90, and facing 0 or -1 gives 0. updateHitBox
        // turns hitBox by rotation / 90 quarters.
        rotation = (360 + 1 - facing / 2 * 90 - 1) % 360;

        playAnimation(animId, looping);
    }

    /**
     * Restarts animId from frame 0 with looping off. It skips the facing logic, the player
     * substitutions and the hitBox update.
     */
    public final void resetAnimation(int animId, byte looping) {
        if (animId < 0) {
            return;
        }
        frameTimer = 0;
        this.looping = false;
        frameFinished = false;
        state = animId;
        animIndex = animId;
        frame = 0;
        frameLength = animation.getSubFrameValue(this.animIndex, this.frame, 1);
    }

    /**
     * Starts animId with flag bits: 1 holds the last frame at the end, 2 freezes the timer at -1,
     * and 4 starts on the last frame. state keeps animId while animIndex may be substituted. When
     * GameCanvas.canMoveTo holds at its cell and facing, the player uses 31..35 for 0..4 and
     * 28..30 for 20..22; a kind 2 unit under the same test with facing -1 uses 34 for 0..4.
     */
    public final void playAnimation(int animId, byte looping) {
        // Kind 13 only refreshes its boxes. Its clipBox spans from 0,0 to sizes read from recordData
        // at bytes 12 and 14.
        if (this.kind == 13) {
            this.updateHitBox();
            if (this.kind == 13) {
                this.clipBox[0] = 0;
                this.clipBox[1] = 0;
                this.clipBox[2] = GameCanvas.readShort(this.recordData, 12);
                this.clipBox[3] = GameCanvas.readShort(this.recordData, 14);
            }
            return;
        } else {
            frameTimer = (looping & 2) != 0 ? -1 : 0;
            this.looping = (looping & 1) != 0;
            frameFinished = false;
            state = animId;
            this.animIndex = animId;
            // playerVisible is cleared first and raised again only when a player substitution
            // applies.
            if (player == this) {
                playerVisible = false;
            }
            if (player == this && GameCanvas.canMoveTo(player.worldX >> 8, player.worldY >> 8, player.facing)) {
                if (animId >= 0 && animId <= 4) {
                    this.animIndex = animId + 31;
                    playerVisible = true;
                }
                if (animId >= 20 && animId <= 22) {
                    this.animIndex = animId + 8;
                    playerVisible = true;
                }
            } else if (kind == 2 && GameCanvas.canMoveTo(worldX >> 8, worldY >> 8, -1) && animId >= 0 && animId <= 4) {
                animIndex = 34;
            }

            frame = 0;
            if ((looping & 4) != 0) {
                frame = animation.getFrameCount(this.animIndex) - 1;
            }
            this.frameLength = animation.getSubFrameValue(this.animIndex, this.frame, 1);
            // hitBox and clipBox are rebuilt after every start, using the facing and rotation that
            // setAnimation set.
            updateHitBox();
        }
    }

    /**
     * Random integer from min to max, inclusive, from a linear congruential step on the shared
     * seed. If max is below min it returns min. Example: -256..256 gives one of 513 values.
     */
    public static int randomBetween(int min, int max) {
        if (++max > min) {
            // The seed stays in 0..14348906, so the remainder is never negative.
            return (int) (randomSeed = (randomSeed * 59050L + 177148L) % 14348907L) % (max - min) + min;
        }
        return min;
    }

    /**
     * Approximate distance without a square root: the larger axis difference plus the smaller one
     * squared, times 110/256, divided by the larger. Example: dx 3000 and dy 4000 give 4000 + 966
     * = 4966, against an exact 5000.
     */
    public final int distanceTo(int tx, int ty) {
        int dx, dy;

        if ((dx = tx - this.worldX) < 0) {
            dx = -dx;
        }
        if ((dy = ty - this.worldY) < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            return (dy == 0) ? 0 : (dy + (dx * dx * 110 / dy >> 8));
        }
        return (dx == 0) ? 0 : (dx + (dy * dy * 110 / dx >> 8));
    }

    /**
     * Sets moveDirection, not facing, to one of eight directions toward the point; nothing changes
     * when the point is this unit's position. Slopes steeper than 309/128 (about 2.4) count as
     * straight up or down, slopes flatter than 128/309 as straight sideways, and the rest as
     * diagonals. Example: dx 100 and dy 300 give a ratio of 384, so 4; dx 200 and dy 300 give 3.
     */
    public final void faceToward(int tx, int ty) {
        int dx = tx - this.worldX;
        int dy = ty - this.worldY;
        if (dx == 0 && dy == 0) {
            return;
        }
        int ratioX = (dx == 0) ? 0 : (dy << 7) / dx;
        int ratioY = (dy == 0) ? 0 : (dx << 7) / dy;
        // Kinds 1..3 in their second state range, read from levelRanges row kind - 1, use only
        // four directions, split at 45 degrees.
        if (this.kind <= 0 || this.kind > 3 || this.state > levelRanges[(this.kind - 1 << 1) + 1] || this.state <= levelRanges[this.kind - 1 << 1]) {
            if (dx == 0 || ratioX > 309 || ratioX < -309) {
                moveDirection = (byte) ((dy > 0) ? 4 : 0);
                return;
            }
            if (dy == 0 || ratioY > 309 || ratioY < -309) {
                moveDirection = (byte) ((dx > 0) ? 2 : 6);
                return;
            }
            if (dx > 0) {
                moveDirection = (byte) ((dy > 0) ? 3 : 1);
                return;
            }
            moveDirection = (byte) ((dy > 0) ? 5 : 7);
            return;
        } else {
            if (dx == 0 || ratioX > 128 || ratioX < -128) {
                moveDirection = (byte) ((dy > 0) ? 4 : 0);
                return;
            }
            moveDirection = (byte) ((dx > 0) ? 2 : 6);
        }
    }

    /**
     * On calls where idleTicks is odd, turns facing one step toward moveDirection, the shorter way
     * round; an opposite direction (difference 4) flips at once. Example: facing 0 with
     * moveDirection 6 gives a difference of 6, so facing becomes 7.
     */
    public final void adjustFacing() {
        int diff = (moveDirection + 8 - facing) % 8;
        if (diff != 0 && idleTicks % 2 == 1) {
            facing = (byte) ((facing + 8 + ((diff == 4) ? 4 : ((diff < 4) ? 1 : -1))) % 8);
        }
        ++idleTicks;
    }

    /**
     * Sets stepX/stepY for one tick toward the point without moving the unit, and updates
     * moveDirection. Returns true when this step reaches the point, or the point is already
     * reached; the step is then the whole remaining offset. Example: moveSpeed 1024 with an offset
     * of 3000, 4000 gives distance 4966 and a step of 618, 824.
     */
    public final boolean moveToward(int tx, int ty) {
        int dy = ty - this.worldY;
        int dx = tx - this.worldX;
        int distance = this.distanceTo(tx, ty);
        boolean success = false;
        if (distance == 0) {
            stepY = 0;
            this.stepX = 0;
            return true;
        }
        this.faceToward(tx, ty);
        if (distance <= this.moveSpeed) {
            this.stepX = dx;
            this.stepY = dy;
            success = true;
        } else {
            this.stepX = dx * this.moveSpeed / distance;
            this.stepY = dy * this.moveSpeed / distance;
        }
        return success;
    }

    /**
     * Walks from the unit toward dest in steps of about 1024 units (4 pixels), reading cell types.
     * At the first cell of type 4 or above other than 5, it sets the goal one step beyond that
     * sample and returns true. Otherwise the goal becomes dest and it returns false.
     */
    private boolean stepToward(int destX, int destY, int dir, boolean blicks) {
        int ox = this.worldX;
        int oy = this.worldY;
        int zoneType = GameCanvas.getTileType(ox >> 11, oy >> 11);
        // blicks applies only when the start cell is of type 4 or 6. Then, for a player facing 2
        // or 6, sampling starts 8 pixels lower, and an early stop moves the goal back up by the
        // same amount.
        if (zoneType != 4) {
            if (zoneType != 6) {
                blicks = false;
            }
        }
        if (blicks && player.facing == 2) {
            oy = this.worldY + 2048;
        } else if (blicks && player.facing == 6) {
            oy = this.worldY + 2048;
        }
        int distance = this.distanceTo(destX, destY);
        int stepX = (destX - this.worldX << 10) / distance;
        int stepY = (destY - this.worldY << 10) / distance;
        this.sawEnemy = false;
        // The step length uses the approximate distance, so distance / 1024 samples cover the
        // path; a path shorter than 1024 takes no samples.
        for (int i = 0; i < distance / 1024; ++i) {
            ox += stepX;
            oy += stepY;
            int cellType;
            if ((cellType = GameCanvas.getTileType(ox >> 11, oy >> 11)) == 3 && this.playerVisible && this != player) {
                this.sawEnemy = true;
            }
            if (cellType < 4 || cellType == 5 || (dir == 1 && cellType == 5)) {
                continue;
            }
            this.goalX = ox + stepX;
            this.goalY = oy + stepY;

            if (blicks && player.facing == 2) {
                this.goalY -= 2048;
            } else if (blicks && player.facing == 6) {
                this.goalY -= 2048;
            }
            return true;
        }
        this.goalX = destX;
        this.goalY = destY;
        return false;
    }

    /**
     * True when the straight path to the player crosses a cell of type 4 or 6, sampled about every
     * 4 pixels as in stepToward; false at zero distance.
     */
    public final boolean isPathBlocked() {
        int ox = this.worldX;
        int oy = this.worldY;
        int distance = this.distanceTo(player.worldX, player.worldY);
        if (0 == distance) {
            return false;
        }
        int stepX = (player.worldX - this.worldX << 10) / distance;
        int stepY = (player.worldY - this.worldY << 10) / distance;
        for (int i = 0; i < distance / 1024; ++i) {
            ox += stepX;
            oy += stepY;
            int cellType = GameCanvas.getTileType(ox >> 11, oy >> 11);
            if (cellType == 4) {
                return true;
            }
            if (cellType != 6) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Centres the 45056 x 43520 view on a point a quarter of the way from the player to goal,
     * lifted 1792 (7 pixels). When vert is set the camera jumps there; otherwise cameraStep eases
     * each axis.
     */
    public static void updateCamera(boolean vert) {
        // Example: a player at x 100000 and a goal at 140000 give a target of 110000 and a desired
        // left edge of 87472.
        int targetX = player.worldX + (goal.worldX - player.worldX >> 2);
        int targetY = player.worldY - 1792 + (goal.worldY - player.worldY >> 2);
        int desiredX = targetX - 22528;
        int desiredY = targetY - 21760;
        if (GameCanvas.running) {
            clampedX = false;
            clampedY = false;
            // A limit of 0 is ignored. A clamp is recorded, so cameraStep keeps moving.
            if (cameraLimits[0] > 0 && desiredX < cameraLimits[0]) {
                desiredX = cameraLimits[0];
                clampedX = true;
            } else if (cameraLimits[2] > 0 && desiredX + 45056 > cameraLimits[2]) {
                desiredX = cameraLimits[2] - 45056;
                clampedX = true;
            }
            if (cameraLimits[1] > 0 && desiredY < cameraLimits[1]) {
                desiredY = cameraLimits[1];
                clampedY = true;
            } else if (cameraLimits[3] > 0 && desiredY + 43520 > cameraLimits[3]) {
                desiredY = cameraLimits[3] - 43520;
                clampedY = true;
            }
            // The limits are replaced with fresh zeros after each running call, so a limit must be
            // set again before the next one.
            cameraLimits = new int[4];
        }
        if (vert) {
            cameraX = desiredX;
            cameraY = desiredY;
            GameCanvas.mapDirty = true;
        } else {
            // When the followed unit (partner while riding, else player) faces any direction other
            // than startDirection, the ramp restarts.
            if ((partner == null ? player.facing : partner.facing) != startDirection) {
                accelX = accelY = 0;
            }
            if (partner == null ? player.facing == (4 + startDirection) % 8 : partner.facing == (4 + startDirection) % 8) {
                accelX = -accelX;
                accelY = -accelY;
            }
            cameraX += cameraStep(desiredX - cameraX, player.stepX, true);
            cameraY += cameraStep(desiredY - cameraY, player.stepY, false);
        }
        // clamp takes a span, so the view stays inside the map, whose width is mapWidth cells of
        // 2048 units.
        cameraX = clamp(cameraX, 0, (GameCanvas.mapWidth << 11) - 45056);
        cameraY = clamp(cameraY, 0, (GameCanvas.mapHeight << 11) - 43520);
    }

    /**
     * Amount to move one camera axis toward targetPos, after taking off the player's own step
     * stepVal. Offsets of 5120 or more ramp through 256, 512, 1024 and 2048 over successive calls,
     * then stay at 2560. Offsets of 768..5119 move 256 plus half the offset, offsets of 256..767
     * move 256, and smaller offsets move the whole offset. Example: an offset of 3000 with no step
     * moves 1756.
     */
    private static int cameraStep(int targetPos, int stepVal, boolean isHorizontal) {
        if (partner == null) {
            // Without a partner, each call reruns player.findTarget, so an easing updateCamera
            // refreshes the player's owner and goal twice. With no step, no owner and no clamp on
            // this axis, the camera holds still.
            player.findTarget(false);
            if (stepVal == 0 && player.owner == null && (!clampedX || !isHorizontal) && (!clampedY || isHorizontal)) {
                return 0;
            }
        }
        int dir = (targetPos - stepVal) > 0 ? 1 : -1;
        int distance = dir * (targetPos - stepVal);
        if (distance >= 5120) {
            if (isHorizontal) {
                if (accelX < 4 && partner == null) {
                    distance = 256 << accelX;
                    ++accelX;
                } else if (accelX < 0 && partner == null) {
                    distance = 256 << -accelX;
                    ++accelX;
                } else {
                    distance = 2560;
                }
            } else if (accelY < 4 && partner == null) {
                distance = 256 << accelY;
                ++accelY;
            } else if (accelY < 0 && partner == null) {
                distance = 256 << -accelY;
                ++accelY;
            } else {
                distance = 2560;
            }
        } else if (distance >= 768) {
            distance = 256 + distance * 2560 / 5120;
        } else if (distance >= 256) {
            distance = 256;
        }
        return dir * distance;
    }

    /**
     * Applies damage from the attacking unit target, less boundsHeight, and starts a hurt or death
     * animation. Nothing happens under cheat bit 0x100 for kind 1 or the vehicle, or for a kind 1
     * unit with nonzero slotBase. Unless the attacker is kind 20, nothing happens to the player
     * while riding, during rushTimer, from hits no larger than boundsHeight, or once already dead.
     * Example: an explosion of 25 against boundsHeight 5 takes 20 health.
     */
    public final void attack(Character target, int damage) {
        if ((GameCanvas.cheatState & 0x100) != 0 && (kind == 1 || this == partner)) {
            return;
        }
        if (kind == 1 && slotBase != 0) {
            return;
        }
        if (target.kind != 20 && (this == player && followingLeader || rushTimer > 0 || damage <= boundsHeight || health <= 0)) {
            return;
        }
        int animId = -1;
        if (this == player || this == partner) {
            // GameCanvas.ready is set when the player or the vehicle is hit.
            GameCanvas.ready = true;
        }
        stepX = stepY = 0;
        health -= damage - boundsHeight;
        // On death, health stops at 0. The player plays 26; a kind 2 unit faces its attacker and
        // plays 31 or 38; a vehicle takes its rider's facing and plays 13 frozen (flag 2). Kind 6
        // steps to its next state and explodes from state 14, and kind 5 hides and explodes.
        if (health <= 0) {
            health = 0;
            if (kind == 1 || kind == 2) {
                if (kind == 1) {
                    GameCanvas.playMusic(6);
                    animId = 26;
                    this.depth = -51200;
                } else {
                    GameCanvas.playMusic(6);
                    if (slotBase == 10) {
                        animId = 38;
                    } else {
                        animId = 31;
                    }
                    faceToward(target.worldX, target.worldY);
                    facing = moveDirection;
                }
            } else if (kind == 3) {
                // Unless slotBase is 3, the vehicle's parent is hidden and unlinked. rider must be
                // set, since its facing is read.
                if (slotBase != 3 && parent != null) {
                    parent.visible = false;
                    parent = null;
                }
                facing = rider.facing;
                animId = 13;
            } else if (kind == 6) {
                animId = state + 1;
                if (state == 14) {
                    spawn(10, 0, -1);
                }
            } else if (kind == 5) {
                animId = 0;
                visible = false;
                spawn(10, 0, -2);
            }
            setAnimation(animId, kind == 3 ? (byte) 2 : 1);
            return;
        }
        // A surviving kind 1 unit in states 15..19 keeps its animation. Otherwise it turns toward
        // a kind 10 attacker, plays 15 only from states 0..4, and gets 24 ticks of rushTimer.
        if (kind == 1) {
            if (state >= 15 && state <= 19) {
                return;
            }
            if (target.kind == 10) {
                faceToward(target.worldX, target.worldY);
                facing = moveDirection;
            }
            // state / 5 * 5 == 0 holds only for states 0..4. The -1 makes setAnimation do nothing.
            animId = state / 5 * 5 == 0 ? 15 : -1;
            rushTimer = 24;
        } else if (kind == 2) {
            // A kind 2 unit gets 3 ticks of rushTimer and plays 15 (slotBase 10) or 20.
            rushTimer = 3;
            if (slotBase == 10) {
                animId = 15;
            } else {
                animId = 20;
            }
        }
        setAnimation(animId, (byte) 0);
    }

    /**
     * Turns every live, not yet hasMoved unit in drawList[layerStart[2]..layerStart[3])
     * toward the player (kind 2 caller) or toward this unit. Leaves tempUnit on the last one
     * checked.
     */
    public final void alertNearby() {
        for (int i = GameCanvas.layerStart[2]; i < GameCanvas.layerStart[3]; ++i) {
            if (!(tempUnit = GameCanvas.drawList[i]).hasMoved && tempUnit.health > 0) {
                tempUnit.hasMoved = true;
                if (kind == 2) {
                    tempUnit.faceToward(player.worldX, player.worldY);
                } else {
                    tempUnit.faceToward(worldX, worldY);
                }
                tempUnit.facing = tempUnit.moveDirection;
                // Units with slotBase 10 wake with animation 36, others with 0, and hold the last
                // frame.
                int animId = 0;
                if (tempUnit.kind == 2 && tempUnit.slotBase == 10) {
                    animId = 36;
                }
                tempUnit.setAnimation(animId, (byte) 1);
            }
        }
    }

    /**
     * Limits value to min..min + max, where max is a span; a negative span counts back from min.
     * Example: clamp(5, 10, -4) limits to 6..10 and gives 6.
     */
    public static int clamp(int value, int min, int max) {
        if (max < 0) {
            min += max;
            max = -max;
        }
        if (value < min) {
            value = min;
        } else if (value > min + max) {
            value = min + max;
        }
        return value;
    }

    /**
     * Called for an enemy that can reach the player. It wakes the nearby units, faces the player
     * and aims at its position. It then either reloads or starts the aiming animation frozen (flag
     * 2) with a random fire delay in idleTicks, which update counts down before spawning the shot.
     */
    public final void chasePlayer() {
        alertNearby();
        faceToward(player.worldX, player.worldY);
        facing = moveDirection;
        goalX = player.worldX;
        goalY = player.worldY;

        // When cooldownTimer is below 0, or when an aggressive unit's cooldownTimer equals the
        // value at recordData byte 4 (slotBase not 3), it plays 28 and waits instead of chasing.
        boolean reloadingLockedEnemy = wait > 0 && (cooldownTimer < 0 || (aggressive && cooldownTimer == GameCanvas.readShort(recordData, 4) && slotBase != 3));
        if (reloadingLockedEnemy) {
            setAnimation(28, (byte) 0);
            if (aggressive) {
                // Aggressive units reload with cooldownTimer 3 and wait 10; others with
                // cooldownTimer 6 and chaseRadius 16384.
                cooldownTimer = 3;
                wait = 10;
                return;
            }
            cooldownTimer = 6;
            chaseRadius = 16384;
            return;
        }
        --cooldownTimer;
        // slotBase 3 widens chaseRadius to 20480 once cooldownTimer drops below 0, and does not
        // aim while the player is more than 16384 away.
        if (slotBase == 3) {
            chaseRadius = (cooldownTimer < 0) ? 20480 : 16384;
            if (player.distanceTo(worldX, worldY) > 16384) {
                return;
            }
        }
        // Example: a delay of 7 becomes 14 when phaseCounter is 2, which then moves to 3, so the
        // doubling happens once.
        idleTicks = randomBetween(5, 10);
        if (phaseCounter == 2) {
            idleTicks <<= 1;
            phaseCounter = 3;
        }
        if (slotBase == 10) {
            setAnimation(10, (byte) 2);
        } else {
            setAnimation(5, (byte) 2);
        }
        if (aggressive) {
            ++chaseTicks;
        }
    }

    /**
     * Places target ahead of the player in its facing direction, since negating dirOffsets gives
     * the facing direction. The distance is 1024 units per offset step, two steps on straight
     * facings and one on each axis for diagonals; for example, facing 2 gives x + 2048. While
     * riding (using the vehicle rider's facing), or when the player's state is 20..24, up to 1024
     * more is added at random per step.
     */
    public static void placeBehindPlayer(Character target) {
        byte playerFacing = followingLeader ? partner.rider.facing : player.facing;

        boolean far = followingLeader ? true : (player.state / 5 * 5 == 20);
        target.worldX = player.worldX + -dirOffsets[playerFacing << 1] * (1024 + (far ? randomBetween(0, 1024) : 0));
        target.worldY = player.worldY + -dirOffsets[(playerFacing << 1) + 1] * (1024 + (far ? randomBetween(0, 1024) : 0));
    }

    /**
     * True when the live player overlaps this unit's hitBox and isPathBlocked is false; slotBase
     * 10 uses a fixed box of about 122 pixels each way instead. On failure, units with slotBase 0,
     * 2 or 3 stop by taking their own position as target. A unit without a hitBox never reaches
     * the player.
     */
    public final boolean canReachPlayer() {
        boolean reachable = false;
        if (slotBase == 10) {
            short[] box = {-121, -122, 123, 124};
            reachable = player.health > 0 && player.overlapsBox(this.worldX, this.worldY, box) && !isPathBlocked();
        } else {
            reachable = player.health > 0 && player.overlapsBox(this.worldX, this.worldY, this.hitBox) && !isPathBlocked();
        }
        if (!reachable && (slotBase == 0 || slotBase == 2 || slotBase == 3)) {
            targetX = worldX;
            targetY = worldY;
            stepX = stepY = 0;
        }
        return reachable;
    }

    /**
     * True when the unit is inside the camera view, widened by 3 pixels each way for kind 3, and
     * within range of the player by distanceTo.
     */
    public final boolean isOnScreenNear(int range) {
        int offset = (kind == 3) ? 768 : 0;
        boolean onScreen = this.worldX + offset > cameraX && this.worldX - offset < cameraX + 45056
                && this.worldY + offset > cameraY && this.worldY - offset < cameraY + 43520;
        return onScreen && player.distanceTo(this.worldX, this.worldY) <= range;
    }

    /**
     * Two-slot point tracker. op 0 stores the point in the first slot if it is empty (returning
     * false), else in the second (returning true). op 5 empties a slot holding the point and
     * returns true when either slot is empty, false when the first holds -2. op 4 pushes the point
     * in front and returns false if a point moved into the second slot. op 2 moves the second
     * point to the first. op 3, or any other op with the first slot at -2 or less, clears the
     * first. Ops other than 0 and 5 that reach the end clear the second slot and return true.
     */
    boolean updateTouch(int op, int worldXPos, int worldYPos) {
        if (op == 0) {
            if (pendingTaps[0] == -1) {
                pendingTaps[0] = worldXPos;
                pendingTaps[1] = worldYPos;
                return false;
            }
            pendingTaps[2] = worldXPos;
            pendingTaps[3] = worldYPos;
            return true;
        } else if (op == 5) {
            if (pendingTaps[0] == -2) {
                return false;
            }
            if (pendingTaps[0] == worldXPos && pendingTaps[1] == worldYPos) {
                pendingTaps[0] = -1;
            }
            if (pendingTaps[0] == -1) {
                return true;
            }
            if (pendingTaps[2] == worldXPos && pendingTaps[3] == worldYPos) {
                pendingTaps[2] = -1;
            }
            if (pendingTaps[2] == -1) {
                return true;
            }
            return false;
        } else if (op == 4) {
            pendingTaps[2] = pendingTaps[0];
            pendingTaps[3] = pendingTaps[1];
            pendingTaps[0] = worldXPos;
            pendingTaps[1] = worldYPos;
            if (pendingTaps[2] > -1) {
                return false;
            }
        } else if (op == 2) {
            pendingTaps[0] = pendingTaps[2];
            pendingTaps[1] = pendingTaps[3];
        } else if (op == 3 || pendingTaps[0] <= -2) {
            pendingTaps[0] = -1;
            pendingTaps[1] = -1;
        }
        pendingTaps[2] = -1;
        pendingTaps[3] = -1;
        return true;
    }

    /**
     * The player's shot sequence, called each tick while retreating. Once the current animation
     * finishes, it scatters the goal (256 when forced, 512 otherwise), spawns a shot, plays a
     * sound, alerts units and counts the shot, then replays animation 5 frozen. On the next call,
     * the frozen timer ends the sequence: the unit faces goal and either stops or, in mode 1,
     * retargets and fires again.
     */
    void handleDefeat(boolean forceReset) {
        if (frameTimer == -1) {
            faceToward(goal.worldX, goal.worldY);
            if (mode == 1) {
                findTarget(false);
                setAnimation(5, (byte) 0);
                return;
            }
            // stopMoving plays animation 0, which replaces the frozen timer, so the next press
            // starts a new sequence.
            stopMoving();
            if (!forceReset) {
                bossAlert = false;
            }
            retreating = false;
            return;
        }
        if (!forceReset) {
            GameCanvas.busy = true;
        }
        retreating = true;
        if (frameFinished) {
            int speed = forceReset ? 256 : 512;
            moveTowardTarget(speed);
            // baseDefense 4 takes the muzzle offset from group 0 and the animation from
            // spawnOffsets[52].
            spawn(8, forceReset ? 0 : 3, 4);
            if (forceReset) {
                GameCanvas.playMusic(3);
            } else {
                GameCanvas.playMusic(5);
            }
            alertNearby();
            if (forceReset) {
                owner = null;
            } else {
                --remaining;
            }
            // The last unforced shot ends the phase through reset() instead of replaying animation
            // 5.
            if (remaining == 0 && !forceReset) {
                reset();
                return;
            }
            setAnimation(5, (byte) 2);
        }
    }

    /**
     * Ends the phase; with phase 0, later shot sequences run forced.
     */
    void reset() {
        phase = 0;
        resetState();
    }

    /**
     * Clears bossAlert and retreating and stops the unit. A dead unit is not stopped, because
     * stopMoving returns early for it.
     */
    final void resetState() {
        bossAlert = false;
        retreating = false;
        stopMoving();
    }

    /**
     * Chooses owner and the goal point. It starts from a point displayDist/13440 of the way toward
     * goal: 32768 normally, 15360 when precise, 23040 with a partner. It then scans
     * drawList[layerStart[2]..layerStart[5]) for candidates no more than two facing steps off
     * the current facing. A candidate that overlaps this unit wins at once.
     */
    public final void findTarget(boolean precise) {
        owner = null;
        long displayDist = partner != null ? 23040L : (precise ? 15360L : 32768L);
        byte savedDirection = this.moveDirection;
        // Example: a goal 10000 units to the right gives a start point 24380 to the right with the
        // normal 32768.
        goalX = worldX + (goal.worldX - worldX) * (int) displayDist / 13440;
        goalY = worldY + (goal.worldY - worldY) * (int) displayDist / 13440;
        int bestIndex = 0;
        int[] lineX = new int[3];
        int[] lineY = new int[3];
        int[] lineDist = new int[3];
        int dirToOther;
        for (int i = GameCanvas.layerStart[2]; i < GameCanvas.layerStart[5]; ++i) {
            // Skipped: vehicles with slotBase 2, units on the other layer, variant 1, dead units,
            // and, when precise, anything nearer than 5120.
            if (((tempUnit = GameCanvas.drawList[i]).kind == 3 && tempUnit.slotBase == 2) ||
                    tempUnit.inView != GameCanvas.underwaterView
                    || tempUnit.variant == 1
                    || tempUnit.health <= 0
                    || (distanceTo(tempUnit.worldX, tempUnit.worldY) < 5120 && precise)) {
                continue;
            }
            // Kept: kind 2 always, kind 3 unless not precise while riding, kind 6 in state 12 or
            // 14, and kind 5 only when precise.
            if (tempUnit.kind != 2 && (tempUnit.kind != 3 || !precise && partner != null) && (tempUnit.kind != 6 || tempUnit.state != 12 && tempUnit.state != 14)) {
                if (!precise || tempUnit.kind != 5) {
                    continue;
                }
            }
            // Centre of the clipBox: (left + right) << 7 is half the pixel sum in world units.
            // Example: a box from -12 to 13 gives 128, half a pixel right.
            int cx = tempUnit.worldX + (tempUnit.clipBox[0] + tempUnit.clipBox[2] << 7);
            int cy = tempUnit.worldY + (tempUnit.clipBox[1] + tempUnit.clipBox[3] << 7);
            // faceToward overwrites moveDirection for the angle test; the saved value is put back
            // at the end.
            faceToward(cx, cy);
            if (!overlapsUnit(tempUnit)) {
                dirToOther = (moveDirection + 8 - facing) % 8;
                // Candidates up to two facing steps (90 degrees) either side of the current
                // facing.
                if (dirToOther <= 2 || dirToOther >= 6) {
                    long angleDist = distanceTo(cx, cy);
                    // The candidate must lie within displayDist, which shrinks to each accepted
                    // candidate's distance, or, for a vehicle while riding, within 32768.
                    if (angleDist <= displayDist || (partner != null && tempUnit.kind == 3 && angleDist <= 32768L)) {
                        if (!precise || angleDist >= 2048L) {
                            if (partner == null || tempUnit.kind != 3 || GameCanvas.drawList[bestIndex].kind != 3 || angleDist <= displayDist) {
                                // distances of the target's near corners and their midpoint to the line toward the goal
                                for (int j = 0; j < 3; ++j) {
                                    if (j < 2) {
                                        lineX[j] = tempUnit.worldX + (((steerTable[(facing << 1) + j] == 0 || steerTable[(facing << 1) + j] == 3) ? tempUnit.clipBox[0] : tempUnit.clipBox[2]) << 8);
                                        lineY[j] = tempUnit.worldY + (((steerTable[(facing << 1) + j] == 0 || steerTable[(facing << 1) + j] == 1) ? tempUnit.clipBox[1] : tempUnit.clipBox[3]) << 8);
                                    } else {
                                        lineX[2] = lineX[0] + lineX[1] >> 1;
                                        lineY[2] = lineY[0] + lineY[1] >> 1;
                                    }
                                    int distToLine;
                                    int x1 = lineX[j];
                                    int y1 = lineY[j];
                                    int x2 = goal.worldX;
                                    int y2 = goal.worldY;
                                    int lineA = worldY - y2;
                                    int lineB = x2 - worldX;
                                    int lineC = worldX * y2 - x2 * worldY;
                                    // The normal (lineA, lineB) of the line from this unit to goal
                                    // has about the length that distanceTo gives for that offset.
                                    // Dividing the line equation by it yields the corner's
                                    // perpendicular distance.
                                    if ((distToLine = distanceTo(lineA + worldX, lineB + worldY)) == 0) {
                                        distToLine = 0;
                                    } else {
                                        distToLine = Math.abs(lineA * x1 + lineB * y1 + lineC) / distToLine;
                                    }
                                    lineDist[j] = distToLine;
                                }
                                // Keeps the smallest of the three perpendicular distances.
                                dirToOther = (dirToOther = lineDist[0] < lineDist[1] ? lineDist[0] : lineDist[1]) < lineDist[2] ? dirToOther : lineDist[2];
                                // Accepted when that offset is under 0.7 of the distance, or under
                                // 5120/13440 (about 0.38) while riding. Example without a partner:
                                // at 12000 away, a corner 6000 off the line is accepted (60000 <
                                // 84000).
                                if (partner != null && dirToOther * 13440 < 5120L * angleDist || partner == null && dirToOther * 10 < 7L * angleDist) {
                                    displayDist = angleDist;
                                    bestIndex = i;
                                }
                            }
                        }
                    }
                }
            } else {
                // A candidate this unit already overlaps wins at once.
                bestIndex = i;
                break;
            }
        }
        // bestIndex 0 stands for no choice. Otherwise the goal moves to the centre of the chosen
        // unit's box.
        if (bestIndex != 0) {
            owner = GameCanvas.drawList[bestIndex];
            goalX = owner.worldX + (owner.clipBox[0] + owner.clipBox[2] << 7);
            goalY = owner.worldY + (owner.clipBox[1] + owner.clipBox[3] << 7);
        }
        tempUnit = null;
        this.moveDirection = savedDirection;
        // clamp takes a span, not an upper bound, so the goal stays within the 45056 x 43520 view
        // that starts at the camera.
        goalX = clamp(goalX, cameraX, 45056);
        goalY = clamp(goalY, cameraY, 43520);
    }

    /**
     * A script's player mode: mode 1 makes handleDefeat retarget and fire again.
     */
    static void setPlayerMode(int newMode) {
        mode = (byte) newMode;
    }

    /**
     * One tick of this unit's behaviour, called by GameCanvas after the script step: the goal
     * keeps the aim point, the player walks and fires by the held keys, the vehicle aims its
     * turret and fires, enemies and tanks chase and fire at the player, shots fly and hit,
     * impacts and explosions end with their animation, and a trigger starts its script when the
     * player stands in its box.
     */
    public final void update() {
        if (kind == 0) {
            if (followingLeader) {
                // In the vehicle the held keys move the aim point, kept in view.
                worldX = clamp(worldX + heldAxis(0x12408, 0x4904) * moveSpeed, cameraX, 45056);
                worldY = clamp(worldY + heldAxis(0x1c002, 0x701) * moveSpeed, cameraY, 43520);
            } else if (player.facing >= 0) {
                // On foot it sits arcTable's offset ahead of the player's facing.
                worldX = player.worldX + arcTable[player.facing << 1];
                worldY = player.worldY + arcTable[(player.facing << 1) + 1];
            }
        } else if (kind == 1) {
            if (health <= 0) {
                // attack() plays the death animation, holding its last frame.
                if (frameFinished) {
                    GameCanvas.exiting = true;
                }
                return;
            }
            // Arrows and keypad: 2 4 6 8 straight, 1 3 7 9 diagonal.
            int dx = heldAxis(0x12408, 0x4904);
            int dy = heldAxis(0x1c002, 0x701);
            // Movement is ignored during a shot sequence. Otherwise the player steps toward a
            // point ahead on the held axes and is pushed off walls.
            if ((dx != 0 || dy != 0) && !retreating) {
                // The target lies 64 pixels ahead on each moving axis.
                targetX = worldX + (dx << 14);
                targetY = worldY + (dy << 14);
                moveToward(targetX, targetY);
                // A facing change restarts animation 0, which setAnimation turns into the sprite
                // for the new facing.
                if (facing != moveDirection) {
                    facing = moveDirection;
                    setAnimation(0, (byte) 0);
                }
                worldX += stepX;
                worldY += stepY;
                avoidObstacles();
            }
            // These pressed keys start a shot: animation 5 plays and handleDefeat runs, forced
            // while phase is 0, then continues each tick while retreating.
            if ((GameCanvas.pressedKeys & 0x1010) != 0 && !retreating) {
                setAnimation(5, (byte) 0);
                handleDefeat(phase == 0);
            } else if (retreating) {
                handleDefeat(phase == 0);
            }
        } else if (kind == 3 && this == partner) {
            if (health <= 0) {
                GameCanvas.exiting = true;
                return;
            }
            // The player rides along, so the camera follows the vehicle; the turret faces the goal.
            player.worldX = worldX;
            player.worldY = worldY;
            rider.worldX = worldX;
            rider.worldY = worldY;
            rider.faceToward(goal.worldX, goal.worldY);
            if (rider.facing != rider.moveDirection) {
                rider.facing = rider.moveDirection;
                rider.setAnimation(0, (byte) 0);
            }
            // The vehicle retargets every tick. A press fires a shell: spawn with baseDefense 3
            // gives animation 5 plus the facing at speed 3840.
            findTarget(false);
            if ((GameCanvas.pressedKeys & 0x1010) != 0) {
                facing = rider.facing;
                spawn(8, 0, 3);
                GameCanvas.playMusic(3);
            }
        } else if (kind == 2 || kind == 3) {
            // The rider follows the body's position.
            if (rider != null) {
                rider.worldX = worldX;
                rider.worldY = worldY;
            }
            if (health <= 0) {
                // A dead oneShot unit leaves, and GameCanvas writes it back to respawn.
                if (selected && frameFinished) {
                    visible = false;
                }
                return;
            }
            if (frameTimer == -1) {
                // chasePlayer froze the aiming animation: fire when idleTicks run out.
                if (--idleTicks <= 0) {
                    spawn(8, 0, kind == 3 ? 3 : 4);
                    stopMoving();
                }
            } else if (isOnScreenNear(chaseRadius) && canReachPlayer()) {
                chasePlayer();
            } else {
                moveToward(targetX, targetY);
                worldX += stepX;
                worldY += stepY;
                avoidObstacles();
                adjustFacing();
            }
            // The rider's facing follows the body's, and its animation restarts so its sprite
            // matches.
            if (rider != null && rider.facing != facing) {
                rider.facing = facing;
                rider.setAnimation(0, (byte) 0);
            }
        } else if (kind == 4) {
            // A broken block leaves state 0, so it no longer blocks.
            if (health == 0 && state == 0) {
                setAnimation(1, (byte) 1);
            }
        } else if (kind == 8) {
            // moveToward returns true when this tick reaches the target.
            boolean arrived = moveToward(targetX, targetY);
            worldX += stepX;
            worldY += stepY;
            Character hit = null;
            // Shots from the player or the vehicle hit level units; other shots hit only the
            // player, or the vehicle while riding.
            if (parent == player || parent == partner) {
                // The unit the shot was aimed at comes first, then any other it overlaps.
                if (owner != null && owner.health > 0 && overlapsUnit(owner)) {
                    hit = owner;
                }
                // The loop stops at the first hit.
                for (int i = GameCanvas.layerStart[2]; i < GameCanvas.layerStart[5] && hit == null; ++i) {
                    if (touches(GameCanvas.drawList[i])) {
                        hit = GameCanvas.drawList[i];
                    }
                }
            } else {
                Character unit = followingLeader ? partner : player;
                if (overlapsUnit(unit)) {
                    hit = unit;
                }
            }
            if (hit != null) {
                // A shot hurts at most one unit; the impact or explosion is then spawned at this
                // shot's target.
                hit.attack(this, SHOT_DAMAGE);
            }
            if (hit != null || arrived) {
                // Shells end in an explosion, other shots in an impact, both at the target.
                spawn(parent.kind == 3 ? 10 : 9, 0, 0);
                visible = false;
            }
        } else if (kind == 10) {
            if (frame == 0 && frameTimer == 0) {
                // The first tick hurts every live unit the explosion overlaps.
                Character unit = followingLeader ? partner : player;
                if (overlapsUnit(unit)) {
                    unit.attack(this, EXPLOSION_DAMAGE);
                }
                for (int i = GameCanvas.layerStart[2]; i < GameCanvas.layerStart[5]; ++i) {
                    if (touches(GameCanvas.drawList[i])) {
                        GameCanvas.drawList[i].attack(this, EXPLOSION_DAMAGE);
                    }
                }
            }
            if (frame == 1) {
                shakeFrames = 4;
            }
            // Explosions spawn holding their last frame, so frameFinished marks the end and the
            // unit is hidden.
            if (frameFinished) {
                visible = false;
            }
        } else if (kind == 9 || kind == 11) {
            // Impacts and type 11 units hide when their animation ends.
            if (frameFinished) {
                visible = false;
            }
        } else if (kind == 13) {
            // recordData byte 0 is the script to start; linkedSlot keeps it while the player stays in.
            if (containsPoint(player.worldX, player.worldY)) {
                // linkedSlot -1 means the player has just entered, so the script starts once per
                // entry.
                if (linkedSlot == -1) {
                    linkedSlot = recordData[0];
                    GameCanvas.startScript(recordData[0]);
                }
            } else {
                linkedSlot = -1;
            }
        }
    }

    /**
     * True for a live level unit, other than the vehicle, that this unit's box overlaps.
     */
    private boolean touches(Character unit) {
        return unit != partner && unit.health > 0 && unit.clipBox != null && overlapsUnit(unit);
    }

    /**
     * 1, -1 or 0 along one axis, from the held keys that move toward plus or toward minus.
     */
    private static int heldAxis(int plusKeys, int minusKeys) {
        return ((GameCanvas.heldKeys & plusKeys) != 0 ? 1 : 0) - ((GameCanvas.heldKeys & minusKeys) != 0 ? 1 : 0);
    }

    /**
     * Halts a live unit: no step, and a target at its own position so moveToward reports arrival
     * at once. It also plays animation 0, which replaces a frozen aiming timer. Dead units keep
     * their death animation.
     */
    public final void stopMoving() {
        if (health <= 0) {
            return;
        }
        stepX = stepY = 0;
        targetY = worldY;
        targetX = worldX;
        setAnimation(0, (byte) 0);
    }

    /**
     * Restarts the current state from frame 0 only when the state changes; animIndex and
     * frameLength are not updated.
     */
    public final void setState(int newState) {
        if (newState != state) {
            state = newState;
            frameTimer = 0;
            frameFinished = false;
            frame = 0;
        }
    }

    /**
     * Opposite of showByKey for an object key: a loaded object is hidden, and record flag 8 at
     * offset 11 is cleared whether or not the object is loaded. 0xFFFFFFF7 keeps every bit except
     * 8.
     */
    static void releaseKey(int key) {
        int objectIndex = GameCanvas.findActorSlot(key);
        if (objectIndex != -1) {
            if (GameCanvas.actors[objectIndex] != null) {
                GameCanvas.actors[objectIndex].visible = false;
            }
            short flags = GameCanvas.readShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11);
            int newFlags = flags & 0xFFFFFFF7;
            GameCanvas.writeShort(GameCanvas.levelData, GameCanvas.actorOffsets[objectIndex] + 11, (short) newFlags);
        }
    }

    /**
     * Reads the key at recordData[keyIndex], with both the index and the key masked to 0..255, and
     * releases that object.
     */
    void releaseByIndex(int keyIndex) {
        releaseKey(recordData[keyIndex & 0xFF] & 0xFF);
    }
}
