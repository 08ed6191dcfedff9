/*
 * Holds one unit's movement, hit and targeting state, plus static tables, lists and scratch arrays
 * shared by every unit. Nearly every behaviour switches on the team field: makeSlots and
 * initSubUnits size the per-unit arrays, tick chooses how a unit moves, and the targeting
 * predicates decide which units findUnit and findBestTarget may pick. Collision and hit code scans
 * the static activeList from index 0 to unitCount - 1, so that list must be filled before tick or
 * hitAll runs. A hit passes from hitAll through checkHit, tryAbility and onCommand, and then sets
 * flag bit 131072, which updatePhysics clears once isLastFrameAfterStep reports true.
 */
import javax.microedition.lcdui.Image;

public class Entity {

    public int value;

    /**
     * Sized by makeSlots from team when initSlots runs, and null until then.
     */
    public int[] state = null;

    /**
     * Sized by initSubUnits, and null until then; clearSubUnits indexes it without a null check.
     */
    public Entity[] links = null;

    public int level = 0;

    /**
     * Read by getFocusPoint as a rect offset from position, for team 44 and for team 10 units of
     * kind 8.
     */
    public static final int[] accelTable = {-3672, -5304, 6324, 6936};
    private static final int[] bounds = {-256, -256, 256, 256};
    private static final int[][] angleTable = {{5916, 0}, {5508, 5304}, {0, 5100}, {-1224, 1224}, {-1632, 0},
            {-3876, -4080}, {0, 11424}, {5712, -5508}, {5916, 0}};
    private static final int[] DEFAULT_OFFSETS = {0, 0, -1280};
    /**
     * Works out to 2560, twice the magnitude of the last DEFAULT_OFFSETS entry.
     */
    private static final int LIMIT = 2 * Math.abs(-1280);
    /**
     * Read by getFocusPoint as the rect offset from position for team 39.
     */
    protected static final int[] stepTable = {-3264, -4080, 3264, 816};
    private static final int[] ANCHOR_OFFSET = {9792, -4896};
    private static long lastSoundTime;
    public static Entity current;
    private static int activeCount;
    private static int lastIndex;
    public static int killCount;
    public static int frameCount;
    public static int coins;
    public static int frame;
    public static int[] scratchA = new int[2];
    public static int[] scratchB = new int[6];
    private static final int[] curveTable = {-3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072,
            8448, -3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072, 8448,
            -3072, 3072, 8448, -3072, 3072, 8448, -3072, 3072, 8448};
    private static final int[] hazardTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16384, 0, -8192, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    static boolean paused;
    static int spawnTimer;
    static int cameraX;
    static int[] bufferA = new int[5];
    static int[] buffer = new int[5];
    static int cursorX;
    static int cursorB;
    static int cursorC;
    static int cursor;
    static int cursorE;
    public static final byte[][] shapeData = new byte[][]{{3, -35, 13, -32, 18, -19, 11, -11, -6, -10, -11, -11, -18, -19, -13, -32}, {-5, -35, 12, -32, 14, -20, 13, -14, -3, -8, -13, -14, -14, -20, -12, -32}, {6, -35, 16, -30, 18, -20, 7, -13, -5, -11, -10, -13, -18, -20, -16, -30}};
    static int[] idTable = new int[2];
    public static Entity[] units;
    /**
     * Upper bound for the activeList scans in hitAll, findUnit and findBestTarget; it must not
     * exceed activeList.length.
     */
    public static int unitCount;
    /**
     * Entries may be null, and every scan skips them; an entry's index here is what findUnit and
     * findBestTarget write to out[0].
     */
    public static Entity[] activeList;
    public static Entity[] enemies;
    public static Player world;
    public static Entity focus;
    public static Entity[] allies;
    public static int activeCount2;
    public static int maxObjects;
    public static Entity[] effects;
    static int[] extendedBounds = new int[4];
    static int[] groundBox = new int[4];
    static int[] lastTargetPos = new int[2];
    public int deathTimer2;
    protected int height;
    protected int attackDelay;
    protected boolean hittable;
    protected byte direction;
    public boolean dead = false;
    /**
     * Together with cooldown2 it picks the sprite frame that getFocusPoint measures.
     */
    public int action = -1;
    public int cooldown2;
    public int deathTimer;
    public byte speed = 8;
    public byte direction2;
    public boolean active;
    /**
     * Derived from height in updateVerticalSpeed: 256 at ground level, rising as position[2]
     * grows.
     */
    public int alpha;
    public int ageTicks;
    public int alpha2 = 255;
    Sprite sprite;
    /**
     * Mirrors position[2] after every updateVerticalSpeed call.
     */
    int timer;
    int kind;
    /**
     * Bit 131072 marks a unit that has just taken a push; checkHit sets it, tryAbility refuses
     * further hits while it is set, and updatePhysics clears it. Bit 8388608 excludes a unit from
     * mode-1 searches.
     */
    int flags;
    /**
     * Returned by getFocusPoint as the array itself, not a copy, when no sprite is set.
     */
    int[] bounds2;
    int pathTicks;
    int aimAngle;
    public int mode;
    public int maxCooldown;
    public int cooldown;
    Entity owner;
    /**
     * Selects behaviour in every switch below, and is also the type passed to makeSlots.
     */
    byte team;
    /**
     * Used as a bit mask: checkHit ignores a hit whose mask shares no bit with it, and a value of
     * 4 limits findBestTarget to units of the same level.
     */
    byte aggression;
    boolean active2;
    boolean visible;
    boolean blocked;
    int[] params;
    /**
     * Index 2 holds height, which updateVerticalSpeed keeps at or above 0.
     */
    public int[] position;
    public int[] prevPosition;
    public int[] velocity;
    static int[] reserved = new int[2];
    public boolean hidden;
    protected boolean hidden2;
    static int[] clipRect = new int[4];
    static int[] clipRectA = new int[4];
    static int[] cachedPath = new int[4];
    static int drawIndex = -1;
    static final int[] emptySlots = new int[]{-1280, -1280, 1280, 1280};
    static final int[] LAYOUT_TABLE = new int[]{-5632, -2560, 5632, 2560};
    public static final int[][] statTable = new int[][]{
            {1, 2, 30, 150, 32768, 1, 12, 0, 6144, 7, 1280, 10, 5, 60, 0, 2, 256, 50, 256},
            {1, 4, -1, -1, 81920, 1, 0, 0, 6144, 10, 1280, 10, 15, 50, 0, 2, 512, 0, 256},
            {2, 10, 9, 9, 32768, 1, 70, 0, 2048, 24, 512, 10, 10, 10, 0, 2, 256, 50, 256},
            {4, 4, 8, 32, 81920, 1, 10, 0, 6144, 8, 512, 10, 10, 10, 0, 2, 128, 20, 128},
            {20, 20, 9, 9, 65536, 1, 10, 1280, 819, 64, 512, 10, 10, 50, 0, 2, 256, 50, 256},
            {0, 1, -1, -1, 12288, 1, 5, 0, 32768, 8, 512, 10, 10, 10, 0, 2, 256, 50, 256},
            {0, 2, -1, -1, 12288, 1, 0, 0, 32768, 8, 512, 10, 10, 10, 0, 2, 256, 50, 256},
            {20, 16, 5, 5, 12288, 1, 10, 0, 12288, 8, 512, 10, 10, 10, 0, 2, 512, 0, 0},
            {1, 2, 30, 150, 32768, 1, 12, 0, 6144, 7, 1280, 10, 3, 20, 0, 2, 512, 0, 256},
            {1, 1, -1, -1, 81920, 1, 0, 0, 6144, 30, 1280, 10, 15, 50, 0, 2, 256, 50, 256},
            {2, 1, -1, -1, 81920, 1, 0, 0, 6144, 10, 1280, 10, 2, 20, 0, 2, 256, 50, 256},
            {0, 20, 1, 9, 65536, 1, 10, 1280, 4096, 64, 512, 10, 0, 0, 0, 2, 256, 50, 256}};
    private static final byte[] animTable = new byte[]{5, -1, 6, -1, 7, -1, 8, -1, -1, -1, -1, 4, 3, 1, -1, -1, -1,
            -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] TYPE_BYTES = new byte[]{28, -1, 30, -1, -1, -1, 8, -1, -1, -1, -1, -1, 27, 29, -1,
            -1, -1, -1, -1, -1, -1, 32, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] byteTable = new byte[]{14, -1, 15, -1, 16, -1, 17, -1, -1, -1, -1, 13, 12, 10, -1,
            -1, -1, -1, -1, -1, -1, 11, -1, -1, -1, -1, 25, 24, -1, -1, -1};
    private static final byte[] amounts = new byte[]{0, -1, 1, 0, 1, -1, 0, -1, -1, -1, -1, 50, 100, 100, -1, -1,
            -1, -1, -1, -1, -1, 5, -2, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] iconIndexes = new byte[]{102, -1, 103, -1, 104, -1, -1, -1, -1, -1, -1, 105, 105,
            106, -1, -1, -1, -1, -1, -1, -1, 107, -1, -1, -1, -1, 108, 109, -1, -1, -1};
    int[] boxCopy;
    private static int frameA, frameB, frameC, frameD, frameE, frameF, frameH;
    private static int closedMark;
    private static byte[] frameData = null;
    private static short[] heap = null;
    private static byte[] marks = null;
    private static short[] heapX = null;
    private static short[] heapY = null;
    private static short[] parentX = null;
    private static short[] parentY = null;
    private static short[] heapCost = null;
    private static short[] gScore = null;
    private static short[] heuristicCost = null;
    private static int[] cachedRows = null;
    private static final int[] hitBoxes = new int[]{-19, -31, 19, -31, -19, -19, 19, -19, -19, -23, 19, -23, -19,
            -14, 19, -14};
    private static final byte[] FACING_RESPONSE = new byte[]{7, 1, 6, 2};
    protected int[] extraBox = null;
    private static Entity dialog;
    public static Image spriteSheet;
    static int[] activeIds = new int[10];
    static final int CAMERA_MIN = MathUtil.toFixed(1000);
    static int[] savedPosition = new int[2];
    static final int CAMERA_MAX = -MathUtil.toFixed(9999);
    static final int MAX_HP;
    static final int DEFAULT_SPEED;

    static {
        // Both finals get their single assignment in this static block.
        MAX_HP = -MathUtil.toFixed(160);
        DEFAULT_SPEED = MathUtil.toFixed(16);
    }

    /**
     * Every vector and rect a unit reads comes from here; position, velocity and bounds2 stay null
     * until it runs.
     */
    private void initVectors() {
        position = MathUtil.newVector();
        prevPosition = MathUtil.newVector();
        velocity = MathUtil.newVector();
        bounds2 = MathUtil.newRect();
    }

    /** Counts the non-null entries of the given team in an array. */
    public static int countType(Entity[] list, int team) {
        int n = list.length;
        int count = 0;
        // Scans the whole array and skips null gaps wherever they fall; an empty array returns 0.
        for (int i = 0; i < n; i++) {
            if (list[i] != null && list[i].team == team) {
                count++;
            }
        }
        return count;
    }

    /** Returns the per-type state array, sized for the given type. */
    public static int[] makeSlots(int type) {
        int count;
        // Unlisted types get a zero-length array, never null. For example, type 30 gets 17 slots
        // and type 49 gets 2.
        switch (type) {
            case 22:
                count = 7;
                break;
            case 25:
                count = 3;
                break;
            case 30:
                count = 17;
                break;
            case 33:
                count = 7;
                break;
            case 37:
                count = 5;
                break;
            case 38:
                count = 5;
                break;
            case 39:
                count = 4;
                break;
            case 40:
                count = 3;
                break;
            case 41:
                count = 4;
                break;
            case 43:
                count = 3;
                break;
            case 44:
                count = 6;
                break;
            case 47:
                count = 6;
                break;
            case 49:
                count = 2;
                break;
            case 51:
                count = 5;
                break;
            case 52:
                count = 4;
                break;
            case 53:
                count = 5;
                break;
            case 57:
                count = 5;
                break;
            case 59:
                count = 2;
                break;
            case 60:
                count = 5;
                break;
            case 62:
                count = 2;
                break;
            case 63:
                count = 3;
                break;
            default:
                count = 0;
                break;
        }
        return new int[count];
    }

    /**
     * Must run after team is set; it also replaces links, dropping any units held there.
     */
    public void initSlots() {
        state = makeSlots(team);
        initSubUnits();
    }

    /**
     * Allocates the links array to the correct size for this type.
     */
    protected void initSubUnits() {
        int count;
        // Team 59 gets two link slots, team 60 gets one, and every other team gets an empty array.
        switch (team) {
            case 59:
                count = 2;
                break;
            case 60:
                count = 1;
                break;
            default:
                count = 0;
                break;
        }
        links = new Entity[count];
    }

    /**
     * Zeros all links[] slots.
     */
    protected final void clearSubUnits() {
        // Keeps the array and its length and only empties the slots.
        int n = links.length;
        for (int i = 0; i < n; i++) {
            links[i] = null;
        }
    }

    public void tick() {
        // Teams 0, 30, 40, 41 and 43 use applyVelocity, the listed teams from 22 to 60 do not
        // move, and all other teams go through moveTowardTarget's collision checks.
        switch (team) {
            case 0:
            case 30:
            case 40:
            case 41:
            case 43:
                applyVelocity();
                break;
            case 22:
            case 24:
            case 44:
            case 47:
            case 51:
            case 52:
            case 53:
            case 59:
            case 60:
                break;
            case 50:
                // Integer division makes this true only for params[1] of 10 or more: 9 gives 0 and
                // moveTowardTarget, 10 gives 1 and applyVelocity. canBeTargetedBy uses the same
                // test in reverse.
                if (params[1] / 10 > 0) {
                    applyVelocity();
                } else {
                    moveTowardTarget();
                }
                break;
            default:
                moveTowardTarget();
                break;
        }
        // Runs on every path, so bounds2 follows position even for teams that did not move.
        updateBounds();
    }

    public void applyInput(int cmd, int[] input) {
        // Teams 38 and 60 take over the input entirely; for the others, cmd is ignored and input
        // acts as a plain displacement.
        if (tryApplyInput(cmd, input)) {
            return;
        }
        MathUtil.add(position, input, position);
        stopMoving();
        updateBounds();
    }

    /**
     * Returns true only when this unit's team handled the input itself.
     */
    public final boolean tryApplyInput(int cmd, int[] input) {
        switch (team) {
            case 38:
                applyTypedInput(cmd, input);
                return true;
            case 60:
                applyLinkedInput(cmd, input);
                return true;
            default:
                return false;
        }
    }

    /**
     * The same displacement as the default applyInput path, but without the team dispatch.
     */
    public void applyForce(int[] force) {
        MathUtil.add(position, force, position);
        stopMoving();
        updateBounds();
    }

    /** Moves by the current velocity, resolving a hit against another unit or the terrain, whichever is nearer. */
    public final void moveTowardTarget() {
        // With zero velocity there is no scan and no sweep, and bounds2 is not refreshed.
        if (velocity[0] == 0 && velocity[1] == 0) {
            return;
        }
        int[] pathA = MathUtil.tempVector();
        int[] pathB = MathUtil.tempVector();
        // One-element out parameter that receives the activeList index of the unit that was hit.
        int[] found = new int[1];
        boolean hitA = false;
        // Team 38 units that are steering skip the unit search.
        if (!hasPathMode()) {
            hitA = findBestTarget(found, pathB, false, 0, 0, 0, 1);
        }
        boolean hitB = false;
        // canAttack being true skips the terrain sweep: always for team 60, and on a
        // MathUtil.chance(8) roll for team 1.
        if (!canAttack()) {
            hitB = MathUtil.sweep(buildHitBox(), velocity, pathA, 0, 8, null);
        }
        // When both report a hit, the nearer contact wins. For example, a terrain path of
        // magnitude 300 and a unit path of 500 applies the terrain path; equal lengths go to the
        // unit.
        if (hitA && hitB) {
            int distA = MathUtil.magnitude(pathA);
            int distB;
            if ((distB = MathUtil.magnitude(pathB)) > distA) {
                applyForce(pathA);
            } else {
                applyInput(found[0], pathB);
            }
        } else if (hitA) {
            applyInput(found[0], pathB);
        } else if (hitB) {
            applyForce(pathA);
        } else {
            // With nothing in the way, the whole velocity step is applied.
            MathUtil.add(position, velocity, position);
            updateBounds();
        }
    }

    public static void hitAll(int[] area, int x, int y, int dx, int dy, boolean all) {
        // A unit is hit only if it lacks flag 16384 and has a non-negative cooldown. Without all,
        // teams 1 and 30, and teams of 100 or more other than 100 and 104, are hit only when their
        // position lies inside area. The four ints reach checkHit as range, force, cmd and mask,
        // in that order.
        for (int i = 0; i < unitCount; i++) {
            if (activeList[i] != null && !activeList[i].hasFlag(16384) && ((Entity) activeList[i]).cooldown >= 0
                    && (all || activeList[i].team == 104
                    || activeList[i].team == 100
                    || (activeList[i].team < 100 && activeList[i].team != 30 && activeList[i].team != 1 || MathUtil.contains(area, activeList[i].position, 2)))) {
                activeList[i].checkHit(area, x, y, dx, dy);
            }
        }
    }

    private int gapTo(int target) {
        // Converts the difference between axis 1 and height with fromFixed, then subtracts target.
        return MathUtil.fromFixed(position[1] - position[2]) - target;
    }

    private void updateVerticalSpeed() {
        // Gravity of 204 per call, capped at -1632: a fall speed of -1500 becomes -1704 and is
        // clamped to -1632.
        velocity[2] -= 204;
        if (velocity[2] < -1632) {
            velocity[2] = -1632;
        }
        position[2] += velocity[2];
        // On touching ground, height is pinned at 0 and the bounce is built from the speed's
        // magnitude, so the sign of the fall does not carry over.
        if (position[2] <= 0) {
            position[2] = 0;
            velocity[2] = MathUtil.mul(Math.abs(velocity[2]), 76);
        }
        // Multiplying before dividing keeps the fraction from truncating to zero: a height of
        // 10200 gives 204 + 256 = 460.
        alpha = position[2] * 204 / 10200 + 256;
        timer = position[2];
    }

    protected void updatePhysics() {
        int[] tmp = MathUtil.tempVector();
        // Adds velocity scaled by -76 back onto itself, which damps the velocity each call.
        MathUtil.scale(-76, velocity, tmp);
        MathUtil.add(velocity, tmp, velocity);
        MathUtil.magnitude(velocity);
        updateVerticalSpeed();
        int landed = 0;
        if (isLastFrameAfterStep()) {
            landed = 1;
        }
        // Landing clears the hit bit set in checkHit before afterStep runs, so the unit can be hit
        // again.
        if (landed != 0) {
            stopMoving();
            flags = MathUtil.clearBits(flags, 131072);
            afterStep();
        }
    }

    protected boolean tryAbility(int cmd) {
        // Rejects the hit if flag 16384 is set, if a previous push is still active, or if cooldown
        // is zero or below.
        if (hasFlag(16384)) {
            return false;
        }
        if (MathUtil.hasBits(flags, 131072)) {
            return false;
        }
        if (cooldown <= 0) {
            return false;
        }
        // Only team 30 can return true here, through checkReach. Every other team applies its
        // effect and returns false, so checkHit stops before any push is applied.
        switch (team) {
            case 30:
                return checkReach(cmd);
            case 36:
                endChase();
                break;
            case 39:
                takeDamage(cmd);
                break;
            default:
                damage(cmd);
                break;
        }
        return false;
    }

    /**
     * Always returns true, so checkHit goes on to set the hit bit; subclasses may override this.
     */
    protected boolean onCommand(int cmd, int[] args) {
        dispatchCommand(cmd, args);
        return true;
    }

    private void dispatchCommand(int cmd, int[] args) {
        // Team 30 handles the push in handleCommand; all others apply it through applyMove and
        // then stopMoving.
        switch (team) {
            case 30:
                handleCommand(cmd, args);
                return;
            default:
                executeCommand(cmd, args);
                return;
        }
    }

    private void executeCommand(int cmd, int[] args) {
        applyMove(cmd, args);
        stopMoving();
    }

    /**
     * The facing is taken from the negated push. Since checkHit builds the push pointing away from
     * the target, direction2 ends up facing back toward where the hit came from.
     */
    protected final void applyMove(int cmd, int[] args) {
        damage(cmd);
        MathUtil.copy(velocity, args);
        int[] dir = MathUtil.tempVector();
        MathUtil.multiply(-1, args, dir);
        direction2 = (byte) MathUtil.toDirection(dir);
    }

    /**
     * Runs after landing in updatePhysics and leads to updateState through runUpdate.
     */
    protected void afterStep() {
        runUpdate();
    }

    private void runUpdate() {
        updateState();
    }

    /** Applies a hit of the given force to this unit when it lies within range of the target point. */
    private void checkHit(int[] target, int range, int force, int cmd, int mask) {
        // A hit whose mask shares no bit with this unit's aggression is ignored.
        if (!MathUtil.hasBits(aggression, mask)) {
            return;
        }
        int[] pos;
        // pos is the vector from target to this unit; it is later normalized to give the push
        // direction.
        int dist = MathUtil.magnitude(pos = MathUtil.subtract(position, target));
        // When checkBlocked(this) is false, the test is box overlap: range 200 around a target at
        // (1000, 1000) gives the box 800..1200 on both axes, checked against bounds2. When it is
        // true, the test is plain distance against range.
        if (!checkBlocked(this)) {
            int[] box;
            (box = MathUtil.newRect())[0] = target[0] - range;
            box[2] = target[0] + range;
            box[1] = target[1] - range;
            box[3] = target[1] + range;
            if (!overlaps(bounds2, box)) {
                return;
            }
        } else if (dist > range) {
            return;
        }
        if (!tryAbility(cmd)) {
            return;
        }
        int[] box = MathUtil.tempVector();
        // At zero distance there is no direction, so the whole force goes along axis 1 and
        // direction2 resets to 0.
        if (dist == 0) {
            box[1] = force;
            direction2 = 0;
        } else {
            MathUtil.normalize(pos);
            MathUtil.scale(force, pos, box);
        }
        if (!onCommand(cmd, box)) {
            return;
        }
        // Marks the push as active until updatePhysics sees the landing step.
        flags = MathUtil.setBits(flags, 131072);
    }

    /**
     * Returns at the first activeList entry, in index order, whose shape intersects this unit's
     * shape. range is passed to canTargetWithMode as its mode.
     */
    public final boolean findUnit(int[] out, boolean check, int mask, int side, int mode, int range) {
        int[] fromPos = null;
        int[] toPos = null;
        // side picks this unit's shape: 1 for the screen rect, 0 for the frames, and the focus
        // point only when side is neither and mode is 2. In any other case fromPos stays null.
        if (side == 1) {
            fromPos = buildScreenRect();
        } else if (side == 0) {
            fromPos = buildHitBox();
        } else if (mode == 2) {
            fromPos = getFocusPoint();
        }
        for (int i = 0; i < unitCount; i++) {
            if (activeList[i] != this && activeList[i] != null && !activeList[i].hasFlag(8388608) && activeList[i].canTargetWithMode(this, range) && (!check || MathUtil.hasBits(activeList[i].aggression, mask)) && (mode != 1 || !MathUtil.hasBits(activeList[i].flags, 8388608))) {
                if (mode == 1) {
                    toPos = activeList[i].buildScreenRect();
                } else if (mode == 0) {
                    toPos = activeList[i].buildHitBox();
                } else if (mode == 2) {
                    toPos = activeList[i].getFocusPoint();
                }
                if (MathUtil.intersects(fromPos, toPos)) {
                    if (out != null) {
                        out[0] = i;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasHeadroom(int limit) {
        // True while the next height step stays below the limit: height 7000 with vertical speed
        // 500 against 7680 gives 7500, so true.
        if (position[2] + velocity[2] >= limit) {
            return false;
        }
        return true;
    }

    public final boolean findBestTarget(int[] out, int[] pos, boolean check, int mask, int side, int mode, int range) {
        // First pass marks candidates, second pass packs their shapes into dense arrays, and
        // firstHit then picks among them along velocity. indexes maps a packed slot back to its
        // activeList index.
        boolean[] candidates = new boolean[unitCount];
        int candidateCount = 0;
        for (int i = 0; i < unitCount; i++) {
            // Because && binds tighter than ||, a non-zero range skips both the headroom check
            // against the candidate's getSightRange and the same-level check for aggression 4.
            if (activeList[i] != this && activeList[i] != null && !activeList[i].hasFlag(8388608) && activeList[i].canTargetWithMode(this, range) && (!check || MathUtil.hasBits(activeList[i].aggression, mask)) && (mode != 1 || !MathUtil.hasBits(activeList[i].flags, 8388608)) && (range != 0 || hasHeadroom(activeList[i].getSightRange()) && (aggression != 4 || level == activeList[i].level))) {
                candidates[i] = true;
                candidateCount++;
            }
        }
        if (candidateCount == 0) {
            return false;
        }
        int[][] boxes = new int[candidateCount][];
        int[] indexes = new int[candidateCount];
        int slot = 0;
        for (int i = 0; i < unitCount; i++) {
            if (candidates[i]) {
                if (mode == 1) {
                    boxes[slot] = activeList[i].buildScreenRect();
                } else if (mode == 0) {
                    boxes[slot] = activeList[i].buildHitBox();
                } else if (mode == 2) {
                    boxes[slot] = activeList[i].getFocusPoint();
                }
                indexes[slot] = i;
                slot++;
            }
        }
        int[] from = null;
        if (side == 1) {
            from = buildScreenRect();
        } else if (side == 0) {
            from = buildHitBox();
        } else if (mode == 2) {
            from = getFocusPoint();
        }
        // pos is handed through to firstHit; moveTowardTarget then reads it as the displacement to
        // the contact.
        int best = MathUtil.firstHit(from, velocity, pos, boxes, candidateCount);
        if (best != -1) {
            if (out != null) {
                out[0] = indexes[best];
            }
            return true;
        }
        return false;
    }

    protected final boolean canAttack() {
        // moveTowardTarget skips its terrain sweep whenever this returns true.
        switch (team) {
            case 1:
                if (MathUtil.chance(8)) {
                    return true;
                }
                break;
            case 38:
                return canFire();
            case 60:
                return true;
            default:
                break;
        }
        return false;
    }

    protected final boolean hasPathMode() {
        switch (team) {
            case 38:
                return isSteering();
            default:
                return false;
        }
    }

    protected final boolean canTargetWithMode(Entity other, int mode) {
        // Mode 0 asks isValidTarget, mode 1 asks canBeTargetedBy, mode 2 accepts either, and any
        // other mode rejects.
        switch (mode) {
            case 0:
                return isValidTarget();
            case 1:
                return canBeTargetedBy(other);
            case 2:
                if (!isValidTarget() && !canBeTargetedBy(other)) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    protected int getSightRange() {
        // Team 22 reports its own current height; every other team reports 7680. findBestTarget
        // uses the value as the hasHeadroom limit.
        switch (team) {
            case 22:
                return position[2];
            default:
                return 7680;
        }
    }

    protected boolean isValidTarget() {
        switch (team) {
            case 9:
                return isDelayed();
            case 10:
                // Team 10 needs a non-zero cooldown and a mode other than -3, -8 and -9.
                if (cooldown != 0 && mode != -3 && mode != -8 && mode != -9) {
                    return true;
                }
                return false;
            case 15:
                return false;
            case 30:
                // Kind 1 needs a positive cooldown, while other kinds accept any non-zero
                // cooldown, negative ones included.
                if (kind == 1) {
                    if (cooldown > 0) {
                        return true;
                    }
                    break;
                }
                if (cooldown != 0) {
                    return true;
                }
                break;
            case 31:
                if (cooldown != 0) {
                    return true;
                }
                return false;
            case 39:
                return canAct();
            case 44:
                return true;
            case 50:
                return true;
            case 63:
                if (cooldown > 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    protected boolean canBeTargetedBy(Entity other) {
        // Cases that break here, team 30 with a cooldown of zero or below and team 31, fall
        // through to the final non-zero cooldown check, so a negative cooldown makes them
        // targetable.
        switch (team) {
            case 9:
                return isDelayed();
            case 10:
                if (cooldown != 0 && mode != -3) {
                    return true;
                }
                return false;
            case 15:
                if (cooldown != 0) {
                    return true;
                }
                return false;
            case 30:
                if (cooldown > 0) {
                    // A team 30 unit with a positive cooldown is never targetable by a unit of
                    // kind 0.
                    if (other.kind == 0) {
                        return false;
                    }
                    return true;
                }
                break;
            case 31:
                break;
            case 33:
                return true;
            case 39:
                return canAttack2();
            case 44:
                return true;
            case 46:
                if (params[0] == 1) {
                    return true;
                }
                return false;
            case 50:
                // The reverse of tick's test: targetable only while params[1] / 10 is not
                // positive, that is, params[1] below 10.
                if (params[1] / 10 > 0) {
                    return false;
                }
                return true;
            default:
                return false;
        }
        if (cooldown != 0) {
            return true;
        }
        return false;
    }

    public int[] getAnchor() {
        // Always null for every unit shown, so callers must handle null.
        return null;
    }

    public int[] getFocusPoint() {
        // Teams 39 and 44, and team 10 units of kind 8, get a freshly built rect. All others get
        // the sprite frame's corners moved to position, buildScreenRect when there are no corners,
        // or bounds2 itself when there is no sprite.
        if (team == 39) {
            int[] point = MathUtil.newRect();
            MathUtil.offsetRect(stepTable, point, position);
            return point;
        }
        if (team != 44 && (kind != 8 || team != 10)) {
            if (sprite == null) {
                return bounds2;
            }
            int[] frameBox;
            if ((frameBox = sprite.computeCorners(sprite.getEntryFrame(action, cooldown2), flags)) == null) {
                return buildScreenRect();
            }
            // The corner array is moved to position in place before it is returned.
            MathUtil.translateRect(frameBox, position);
            return frameBox;
        }
        int[] point = MathUtil.newRect();
        MathUtil.offsetRect(accelTable, point, position);
        return point;
    }

    public static Entity spawn(int kind, int[] pos, int[] vel, int a, int b) {
        // Passes -1 as the extra last argument to the six-argument overload.
        return spawn(kind, pos, vel, a, b, -1);
    }
}
