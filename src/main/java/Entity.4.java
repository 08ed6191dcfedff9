/*
 * Keeps the game's live objects and runs their per-frame cycle. refreshLists rebuilds activeList
 * from the level slots (units) and the runtime registry (enemies) and calls update2 on each.
 * drawVisible then gathers what overlaps the view into allies, depth-sorts it and renders it.
 * drawClipped redraws one entity clipped to the area of entities drawn before it. The static
 * arrays and counters are shared scratch state for all instances. Each constructor snapshots its
 * finished state with saveState, which restoreState2 uses to respawn an entity when deactivate
 * finds flag 8 set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Entity {
    /**
     * Cap on units copied into activeList in one refreshLists pass; the units scan stops once
     * unitCount reaches it.
     */
    private static final int MAX_ENTITIES = 200;
    /**
     * Number of slots in the enemies registry, allocated on first use by addToSlots.
     */
    private static final int MAX_REGISTRY = 40;

    /**
     * Pixel margin added on every side of the view to build extendedBounds.
     */
    private static final int RENDER_PADDING = 80;

    // Render flags (bit 2: clipped drawing, bit 4: clip applied this frame)
    public int kind2;
    /**
     * The position+velocity constructor copies its state argument into this array, so it must
     * already exist and be at least that long by then.
     */
    public int[] state = null;
    /**
     * Set to 1 by the fifth decimal digit of the packed level flags; on tiles flagged 32,
     * drawVisible draws an entity with level above zero in both worlds.
     */
    public int level = 0;
    private static final int[] layoutTable = {0, 0, -1280};
    private static int sharedValue;
    public static int activeCount2;
    public static int globalCounter;
    static int flag;
    static int[] bufferA = new int[5];
    static int[] buffer = new int[5];
    static int stepValue;
    static int modeValue;
    static int[] workBuffer;
    /**
     * Level-placed objects indexed by slot id (refId); refreshLists frees a slot when its object
     * is hidden and its cooldown is 0.
     */
    public static Entity[] units;
    public static int unitCount;
    // Entities updated this frame
    public static Entity[] activeList;
    /**
     * Runtime registry filled by addToSlots; each entry's deathTimer holds the negated slot index.
     */
    public static Entity[] enemies;
    /**
     * The player; a change in its position since the last refreshLists triggers onPositionChanged,
     * and its overlay is painted after all entities.
     */
    public static Player world;
    // Entities drawn this frame
    public static Entity[] allies;
    /**
     * Number of filled entries at the front of allies during drawVisible.
     */
    public static int activeCount;
    public static Entity[] effects;
    static int[] extendedBounds;
    /**
     * View rectangle in fixed-point units, rebuilt each frame and used by drawVisible as the
     * culling box.
     */
    static int[] groundBox;
    /**
     * Player position seen by the previous refreshLists, used to detect movement.
     */
    static int[] lastTargetPos;
    /**
     * Registry entries hold minus their slot index; drawVisible treats negative values as a
     * separate case, and sortByY uses it to break depth ties.
     */
    public int deathTimer;
    /**
     * prevX, height, hidden and direction are the snapshot written by saveState (animation,
     * cooldown, visible, direction2) and read back by restoreState2.
     */
    protected int prevX;
    protected int height;
    protected boolean hidden;
    protected byte direction;
    public boolean dead = false;
    public int action = -1;
    public int cooldown2;
    public int ammo;
    public byte speed = 8;
    public byte direction2;
    public boolean active;
    public int ageTicks;
    Sprite sprite;
    int elevation;
    int kind;
    int flags;
    int[] bounds2;
    public int hp;
    /**
     * 0 marks the object as removed, so refreshLists may free its slot. Constructors start it at
     * -1.
     */
    public int cooldown;
    Entity owner;
    byte team;
    byte aggression;
    /**
     * When true, refreshLists always queues the object for update, whether or not needsUpdate
     * reports it in range.
     */
    boolean active2;
    boolean visible;
    int[] params;
    public int[] position;
    public int[] prevPosition;
    public int[] velocity;
    static int[] reserved;
    protected boolean hittable;
    static int[] clipRect;
    static int[] clipRectA;
    static int[] cachedPath;
    /**
     * Position in allies of the entity being rendered; drawClipped reads it, so it is only
     * meaningful inside drawVisible's render loop.
     */
    static int drawIndex;
    static final int[] valueTable;
    private static final byte[] TYPE_BYTES;
    int[] boxCopy;
    private static int frameA;
    private static int frameB;
    private static int closedMark;
    private static short[] heap;
    private static short[] gScore;
    protected int[] extraBox = null;
    public static Image spriteSheet;
    static final int CAMERA_MIN;
    static int[] lookupTable;
    static final int BASE_VALUE;

    static {
        // Each final gets its single assignment here; TYPE_BYTES and CAMERA_MIN as in Entity.java.
        valueTable = new int[0];
        TYPE_BYTES = new byte[]{28, -1, 30, -1, -1, -1, 8, -1, -1, -1, -1, -1, 27, 29, -1,
                -1, -1, -1, -1, -1, -1, 32, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        CAMERA_MIN = Game.toFixed(1000);
        BASE_VALUE = 0;
    }

    /**
     * Culls, sorts and renders all candidate entities with x, y as the view offset. It reads
     * activeList as built by refreshLists, fills allies, then empties it again, so it expects
     * refreshLists to have run first in the frame.
     */
    public static void drawVisible(Graphics g, int x, int y) {
        activeCount = 0;
        int[] screen;
        (screen = groundBox)[0] = Game.toFixed(Game.camera[0]);
        screen[1] = Game.toFixed(Game.camera[1]);
        screen[2] = Game.toFixed(Game.camera[0] + 176);
        screen[3] = Game.toFixed(Game.camera[1] + 189);
        if (Game.squadsEnabled) {
            for (int team = 0; team < 3; team++) {
                if (Game.squads[team] == null) {
                    continue;
                }
                // Bounds are refreshed before the overlap test because bounds2 may be stale or was
                // left clipped by last frame's drawClipped.
                for (int i = 99; i >= 0; i--) {
                    if (Game.squads[team][i] == null) {
                        continue;
                    }
                    Game.squads[team][i].updateBounds();
                    if (overlaps(Game.squads[team][i].bounds2, screen)) {
                        allies[activeCount++] = Game.squads[team][i];
                    }
                }
            }
        }

        // Registry entries are added only if visible, without the overlap test against the view.
        if (Game.usesEnemySlots()) {
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].visible) {
                        allies[activeCount++] = enemies[i];
                    }
                }
            }
        } else {
            for (int i = 0; i < activeList.length; i++) {
                if (activeList[i] != null && activeList[i].visible && overlaps(activeList[i].bounds2, screen)) {
                    allies[activeCount++] = activeList[i];
                }
            }
        }

        // Modes 1 and 3 order by elevation alone; every other mode orders by ground position plus
        // elevation.
        switch (Game.sortModes[Game.stageIndex]) {
            case 1:
                sortByZ();
                break;
            case 3:
                sortByZ();
                break;
            default:
                sortByY(allies, activeCount);
                break;
        }
        for (int i = 0; i < activeCount; i++) {
            drawIndex = i;
            // Entities with flag 4096 are drawn with fading switched off; it is switched back on
            // after the draw below.
            if (Game.fadeLevel > 0 && allies[i].hasFlag(4096)) {
                Game.fadeEnabled = false;
            }
            // Overlay mode draws every gathered entity, ignoring the world and layer rules below.
            if (Game.isOverlayMode()) {
                allies[i].render(g, x, y);
            // Team 9 with params[4] == 1 is drawn regardless of layer
            } else if (allies[i].team == 9 && allies[i].params[4] == 1) {
                allies[i].render(g, x, y);
            // Registry entries (negative deathTimer) with flag 16 appear only in the normal world;
            // others appear when altWorld matches render flag 32. The slot-0 entry stores 0 and so
            // falls to the later branches.
            } else if (allies[i].deathTimer < 0) {
                if (allies[i].hasFlag(16)) {
                    if (!Game.altWorld) {
                        allies[i].render(g, x, y);
                    }
                } else if (Game.altWorld != allies[i].hasRenderFlag(32)) {
                } else {
                    allies[i].render(g, x, y);
                }
            } else if (allies[i].hasFlag(16)) {
                if (!Game.altWorld) {
                    allies[i].render(g, x, y);
                }
            } else if (Game.isTileFlagged(Game.toPixel(allies[i].position[0]), Game.toPixel(allies[i].position[1]), 32)) {
                if (allies[i].level > 0 || Game.altWorld) {
                    allies[i].render(g, x, y);
                }
            } else {
                try {
                    if (!Game.altWorld) {
                        allies[i].render(g, x, y);
                    }
                } catch (Exception e) {
                    if (!Game.altWorld) {
                        allies[i].render(g, x, y);
                    }
                }
            }
            if (Game.fadeLevel > 0) {
                Game.fadeEnabled = true;
            }
        }

        drawIndex = -1;
        for (int i = 0; i < activeCount; i++) {
            // drawClipped replaced bounds2 with the clipped area and set bit 4; clearing the bit
            // and recomputing the bounds restores the full box for next frame.
            if ((allies[i].kind2 & 2) != 0 && (allies[i].kind2 & 4) != 0) {
                allies[i].kind2 = Game.clearBits(allies[i].kind2, 4);
                allies[i].updateBounds();
            }
            // Clearing the slot keeps allies from holding references between frames.
            allies[i] = null;
        }

        if (world != null) {
            world.paintOverlay(g, x, y);
        }
    }

    /**
     * Exchange sort into ascending depth key, so lower keys are drawn first and end up behind. The
     * key is y plus elevation, raised by twice CAMERA_MIN for entities touching the ceiling.
     * Example: keys 100 and 80 swap so the 80 entity is drawn first. Equal keys put the smaller
     * deathTimer first, so a registry entry with deathTimer -3 precedes one with -1.
     */
    private static void sortByY(Entity list[], int size) {
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                int ti = list[i].position[1] + list[i].elevation;
                if (list[i].isTouchingCeiling()) {
                    ti += CAMERA_MIN * 2;
                }
                int tj = list[j].position[1] + list[j].elevation;
                if (list[j].isTouchingCeiling()) {
                    tj += CAMERA_MIN * 2;
                }
                if (ti > tj) {
                    //Swap.
                    Entity temp = list[i];
                    list[i] = list[j];
                    list[j] = temp;
                } else if (ti == tj && list[i].deathTimer > list[j].deathTimer) {
                    //Swap.
                    Entity temp = list[i];
                    list[i] = list[j];
                    list[j] = temp;
                }
            }

        }
    }

    /**
     * Exchange sort of the first activeCount entries of allies by ascending elevation. Equal
     * elevations are never swapped.
     */
    private static void sortByZ() {
        for (int i = 0; i < activeCount - 1; i++) {
            for (int j = i + 1; j < activeCount; j++) {
                if (allies[i].elevation > allies[j].elevation) {
                    //Swap.
                    Entity temp = allies[i];
                    allies[i] = allies[j];
                    allies[j] = temp;
                }
            }

        }
    }

    /**
     * Rebuilds activeList for this frame and runs update2 on every visible entry. It also
     * recomputes groundBox and extendedBounds from the camera and frees slots of objects that were
     * hidden and removed.
     */
    public static void refreshLists() {
        if (world != null) {
            if (lastTargetPos[0] != world.position[0]
                || lastTargetPos[1] != world.position[1]) {
                ((Entity) world).onPositionChanged();
            }
            lastTargetPos[0] = world.position[0];
            lastTargetPos[1] = world.position[1];
        }
        // activeList is cleared in full because this pass may fill fewer entries than the last.
        for (int i = 0; i < activeList.length; i++) {
            activeList[i] = null;
        }
        groundBox[0] = Game.toFixed(Game.camera[0]);
        groundBox[1] = Game.toFixed(Game.camera[1]);
        groundBox[2] = Game.toFixed(Game.camera[0] + 176);
        groundBox[3] = Game.toFixed(Game.camera[1] + 189);

        extendedBounds[0] = Game.toFixed(Game.camera[0] - RENDER_PADDING);
        extendedBounds[1] = Game.toFixed(Game.camera[1] - RENDER_PADDING);
        extendedBounds[2] = Game.toFixed(Game.camera[0] + 176 + RENDER_PADDING);
        extendedBounds[3] = Game.toFixed(Game.camera[1] + 189 + RENDER_PADDING);

        unitCount = 0;
        boolean inRange = false;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    if (units[i].visible) {
                        // Flag-16 objects are neither updated nor freed while the alternate world
                        // is active.
                        if (units[i].hasFlag(16) && Game.altWorld) {
                            continue;
                        }
                        units[i].updateBounds();
                        inRange = units[i].needsUpdate();

                        if ((units[i].active2) || inRange) {
                            activeList[unitCount++] = units[i];
                            if (unitCount >= MAX_ENTITIES) {
                                break;
                            }
                        }
                    } else if (units[i].cooldown == 0) {
                        units[i] = null;
                    }
                }
            }
        }

        // Registry entries are queued without range checks or the MAX_ENTITIES cap. Hidden ones
        // are dropped from the registry.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    if (enemies[i].visible) {
                        activeList[unitCount++] = enemies[i];
                    } else {
                        enemies[i] = null;
                    }
                }
            }
        }
        // The bound is read on every pass, so entities added by addToSlots during these updates
        // are updated in the same frame. visible is checked at call time, so an entity hidden
        // earlier in this loop is skipped.
        for (int i = 0; i < unitCount; i++) {
            if (activeList[i] != null && activeList[i].visible) {
                activeList[i].update2();
            }
        }
    }

    // Registers an entity in the first free enemy slot; returns the slot or -1
    public static int addToSlots(Entity entity) {
        if (enemies == null) {
            enemies = new Entity[MAX_REGISTRY];
        }
        for (int i = 0; i < MAX_REGISTRY; i++) {
            if (enemies[i] == null) {
                enemies[i] = entity;
                entity.deathTimer = -i;
                entity.visible = true;
                entity.initByType();
                activeList[unitCount++] = entity;
                return i;
            }
        }
        return -1;
    }


    // ============================================
    // State queries
    // ============================================

    public final void setFlag(int flag) {
        // Flag bits seen here: 8 respawns on deactivate, 16 limits to the normal world, 128 is set
        // from level data, 4096 suspends fading and 8388608 is set for kind 100.
        this.flags = Game.setBits(this.flags, flag);
    }

    public final void clearFlag(int flag) {
        this.flags = Game.clearBits(this.flags, flag);
    }

    public final boolean hasFlag(int flag) {
        return Game.hasBits(this.flags, flag);
    }


    /**
     * True while the slot holds an object not yet removed (cooldown not 0), whether shown or
     * hidden. A negative refId is never live.
     */
    static boolean isAlive(int refId) {
        if (refId < 0) {
            return false;
        }
        if (units[refId] != null && units[refId].cooldown != 0) {
            return true;
        }
        return false;
    }

    static boolean isSlotActive(int refId) {
        if (refId < 0) {
            return false;
        }
        if (units[refId] != null && units[refId].visible) {
            return true;
        }
        return false;
    }

    /**
     * Only shows an object that exists, is not removed and is currently hidden. initByType then
     * runs its team setup, so calling it twice does not run the setup twice.
     */
    static void activateSlot(int refId) {
        if (refId < 0 || units[refId] == null || units[refId].cooldown == 0
            || units[refId].visible) {
            return;
        }
        units[refId].visible = true;
        units[refId].initByType();
    }

    static void updateSlot(int refId) {
        if (refId < 0 || units[refId] == null) {
            return;
        }
        units[refId].deactivate();
    }

    static void setSlotParam(int refId, int value) {
        if (refId < 0 || units[refId] == null) {
            return;
        }
        units[refId].applySlotParam(value);
    }

    static void triggerSlot(int refId, int dx, int dy, Entity projectile) {
        if (refId < 0 || units[refId] == null) {
            return;
        }
        units[refId].triggerOnHit(dx, dy, projectile);
    }

    /**
     * A negative id yields no sprite.
     */
    static Sprite getTemplate(int id) {
        if (id < 0) {
            return null;
        }
        return Game.sprites[id];
    }

    // ============================================
    // Constructors
    // ============================================

    Entity() {
    }

    /**
     * Respawns the object from the saveState snapshot: position, cooldown, visibility, direction
     * and animation. It stops motion and reinitialises slots, and reruns the team setup only if
     * the saved state was visible.
     */
    public void restoreState2() {
        Game.copyVector(this.position, this.prevPosition);
        stopMoving();
        this.initSlots();
        this.cooldown = this.height;
        this.visible = this.hidden;
        this.direction2 = this.direction;
        this.playDirectional(this.prevX);
        if (this.visible) {
            this.initByType();
        }
    }

    /**
     * Called last in every constructor, so the snapshot holds the fully built state. The animation
     * index is stored in prevX.
     */
    protected final void saveState(int direction) {
        Game.copyVector(this.prevPosition, this.position);
        this.height = this.cooldown;
        this.hidden = this.visible;
        this.direction = this.direction2;
        this.prevX = direction;
    }

    // Level data constructor: params = [team, packed flags, cooldown, direction, animation, extra...]
    Entity(int entityType, int x, int y, int[] params) {
        this.initVectors();
        Game.setVector(this.position, x, y);
        this.params = params;
        this.kind = entityType;
        if (entityType == 101) {
            this.team = -1;
            this.visible = false;
            return;
        }
        this.sprite = Game.loadSprite(entityType);
        this.bounds2 = new int[4];
        this.team = (byte) params[0];
        this.cooldown = params[2];
        if (this.cooldown == 0) {
            this.cooldown = -1;
        }
        this.direction2 = (byte) params[3];
        // params[1] packs decimal digits: visibility/elevation, active, flag 8, flag 128, level
        switch (params[1] % 10) {
            case 2:
                this.elevation = -Game.toFixed(208);
                // falls through
            case 0:
                this.visible = false;
                break;
            case 3:
                this.elevation = -Game.toFixed(208);
                // falls through
            case 1:
                this.visible = true;
                break;
            default:
                break;
        }
        params[1] /= 10;
        if (params[1] % 10 == 0) {
            this.active2 = false;
        } else {
            this.active2 = true;
        }
        params[1] /= 10;
        if (params[1] % 10 != 0) {
            this.setFlag(8);
        }
        params[1] /= 10;
        if (params[1] % 10 != 0) {
            this.setFlag(128);
        }
        params[1] /= 10;
        if (params[1] % 10 != 0) {
            this.level = 1;
        }
        // Entries past the fifth become this entity's params. With five or fewer, params stays the
        // caller's array, including the reduced params[1].
        if (params.length > 5) {
            this.params = new int[params.length - 5];
            for (int i = 0; i < params.length - 5; i++) {
                this.params[i] = params[i + 5];
            }
        }
        this.playDirectional(params[4]);
        this.initSlots();
        this.saveState(params[4]);
    }

    // Coordinate + depth constructor
    Entity(int entityType, int x, int y, int depth) {
        this.initVectors();
        Game.setVector(this.position, x, y);
        this.kind = entityType;
        this.sprite = getTemplate(entityType);
        this.bounds2 = new int[4];
        this.flags = 32;
        this.cooldown = -1;
        this.elevation = Game.toFixed(depth - 127);
        this.initSlots();
        this.saveState(0);
    }

    // Coordinate + team constructor
    Entity(int entityType, int animation, int x, int y, byte direction2, byte team) {
        this.initVectors();
        Game.setVector(this.position, x, y);
        this.kind = entityType;
        this.sprite = getTemplate(entityType);
        this.bounds2 = new int[4];
        this.direction2 = direction2;
        this.team = team;
        this.playDirectional(animation);
        this.cooldown = -1;
        this.visible = true;
        this.initSlots();
        this.saveState(animation);
    }

    // Coordinate + direction constructor
    Entity(int entityType, int animation, int[] position2, int direction, int speed, byte team) {
        this.initVectors();
        Game.setVector(this.position, position2[0], position2[1]);
        this.kind = entityType;
        this.sprite = getTemplate(entityType);
        this.bounds2 = new int[4];
        this.direction2 = (byte) direction;
        this.speed = (byte) speed;
        this.team = team;
        this.playDirectional(animation);
        this.cooldown = -1;
        this.visible = true;
        this.initSlots();
        this.saveState(animation);
    }

    // Position + velocity constructor
    Entity(int entityType, int speed, int facingDir, int animation, int[] position2, int[] velocity2, int[] state, byte team) {
        this.initVectors();
        Game.loadVector(this.position, position2);
        Game.loadVector(this.velocity, velocity2);
        this.kind = entityType;
        this.sprite = getTemplate(entityType);
        this.bounds2 = Game.newRect();
        this.team = team;
        this.speed = (byte) speed;
        this.direction2 = (byte) facingDir;
        this.playDirectional(animation);
        this.cooldown = -1;
        this.visible = true;
        this.initSlots();
        updateScreenBounds();
        if (state != null) {
            System.arraycopy(state, 0, this.state, 0, state.length);
        }
        this.saveState(animation);
    }

    /**
     * Teams 33, 30 and 58 react to the hit. In every case the projectile is deactivated.
     */
    public void triggerOnHit(int pivotX, int pivotY, Entity projectile) {
        if (this.team == 33) {
            this.finishMove();
        } else if (this.team == 30) {
            this.incrementCounter();
        } else if (this.team == 58) {
            this.releaseHold();
        }
        projectile.deactivate();
    }

    // Type-specific initialization on activation
    public void initByType() {
        // Teams 10, 9, 15 and 27 with no aggression set get 127 before their team setup runs.
        if ((this.team == 10 || this.team == 9 || this.team == 15 || this.team == 27) && this.aggression == 0) {
            this.aggression = 127;
        }
        if (this.kind == 100) {
            this.setFlag(8388608);
        }
        if (this.kind == 40) {
            this.elevation = Game.toFixed(256);
        }
        // Each team runs at most one setup routine; listed teams without a call, and unlisted
        // teams, do nothing more. Case 46 breaks rather than returns, with the same effect since
        // nothing follows.
        switch (this.team) {
            case 8:
                this.applyDamage();
                return;
            case 9:
                this.applyCommand();
                return;
            case 10:
                this.startFall();
                return;
            case 15:
                this.resetState2();
                return;
            case 24:
                this.applyFaction();
                return;
            case 26:
                this.buildShape();
                return;
            case 27:
                return;
            case 30:
                this.initAnimation();
                return;
            case 31:
                this.prepareSequence();
                return;
            case 33:
                this.resetState();
                return;
            case 36:
                this.updateRecharge();
                return;
            case 37:
                return;
            case 38:
                return;
            case 39:
                this.resetMode();
                return;
            case 40:
                this.startCharge();
                return;
            case 41:
                return;
            case 42:
                return;
            case 43:
                this.initGroup();
                return;
            case 44:
                this.beginPath();
                return;
            case 45:
                this.syncZ();
                return;
            case 46:
                this.syncTimer();
                break;
            case 47:
                this.createSpawner();
                return;
            case 48:
                return;
            case 49:
                this.spawnChild();
                return;
            case 50:
                this.startDescent();
                return;
            case 51:
                this.activate();
                return;
            case 52:
                this.becomeLeader();
                return;
            case 53:
                this.setActive();
                return;
            case 56:
                this.initBounds();
                return;
            case 57:
                return;
            case 58:
                this.initWalk();
                return;
            case 59:
                return;
            case 60:
                return;
            case 62:
                this.initRise();
                return;
            default:
                break;
        }
    }

    // can interact
    final boolean isInteractive() {
        // Teams 100 and up always qualify. Teams 10 to 99 qualify when cooldown is below 500 (the
        // -1 default counts) and isFinished agrees. Lower teams never do.
        if (this.team >= 100) {
            return true;
        }
        if (this.team >= 10 && this.cooldown < 500) {
            return this.isFinished();
        }
        return false;
    }

    // ============================================
    // Core methods
    // ============================================

    final void deactivate() {
        this.dead = true;
        this.clearSubUnits();
        if (this.team == 8) {
            this.applyDamageArea();
        } else if (this.team != 27) {
            if (this.team == 9) {
                this.markScreenTiles(false);
            } else if (this.team == 44) {
                if (this.owner != null) {
                    this.owner.deactivate();
                    this.owner = null;
                }
            } else if (this.team == 103) {
                EffectActor linked;
                if ((linked = (EffectActor) this.owner) != null) {
                    linked.releaseLink();
                }
                this.owner = null;
            }
        }
        // Adds a team-based amount to stats[1]: 1 for team 100, 2 for 102, 103 and 105, 3 for 107,
        // 5 for 110 and 8 for 111.
        switch (this.team) {
            case 102: 
            case 103: 
            case 105: {
                Game.stats[1] += 2;
                break;
            }
            case 107: {
                Game.stats[1] += 3;
                break;
            }
            case 110: {
                Game.stats[1] += 5;
                break;
            }
            case 111: {
                Game.stats[1] += 8;
                break;
            }
            case 100: {
                Game.stats[1] += 1;
            }
        }
        // Flag 8 respawns from the snapshot; otherwise cooldown 0 marks the object removed, so its
        // slot can be freed. Either way it ends hidden, so a respawned object stays hidden until
        // activateSlot shows it.
        if (this.hasFlag(8)) {
            this.restoreState2();
        } else {
            this.cooldown = 0;
        }
        this.visible = false;
    }

    // ============================================
    // Rendering
    // ============================================

    // draw self
    public final void drawSelf() {
        this.render(Game.graphics, Game.camera[0], Game.camera[1]);
    }

    // get screen pos
    public final int[] getScreenPos() {
        // Returns the shared reserved array, which the next call overwrites, so callers needing
        // two results must copy the first.
        int[] arr;
        (arr = reserved)[0] = Game.toPixel(this.position[0]) - Game.camera[0];
        arr[1] = Game.toPixel(this.position[1]) - Game.camera[1];
        return arr;
    }

    // draw sprite
    public final void drawSprite(Graphics g, int x, int y) {
        int rx = Game.toPixel(this.position[0]) - x;
        int ry = Game.toPixel(this.position[1]) - y;
        // Drawing precedence: ammo at or above zero draws entry action/cooldown2; otherwise a
        // non-negative action draws an image; otherwise a non-negative cooldown2 draws a frame;
        // with all three negative nothing is drawn.
        if (this.ammo >= 0) {
            this.sprite.drawEntry(g, this.action, this.cooldown2, rx, ry, this.flags, 0, 0);
        } else if (this.action >= 0) {
            this.sprite.drawImage(g, this.action, rx, ry, this.flags);
        } else if (this.cooldown2 >= 0) {
            this.sprite.drawFrame(g, this.cooldown2, rx, ry, this.flags, 0, 0);
        }
    }

    public final void updateState5() {
        // Only kind 1, and kind 0 while ageTicks is 0, are evaluated. Being covered resets
        // ageTicks to 0; otherwise a non-hittable object gets 2.
        switch (this.kind) {
            case 0:
                if (this.ageTicks == 0) {
                    break;
                }
                return;
            case 1:
                break;
            default:
                return;
        }
        if (!Game.checkEnabled()) {
            return;
        }
        if (Game.isCovered(this.position)) {
            this.ageTicks = 0;
            return;
        }
        if (!this.hittable) {
            this.ageTicks = 2;
        }
    }

    // Redraws the current entity clipped to the area covered by entities drawn before it
    public static void drawClipped(Graphics g, int x, int y, int w, int h) {
        // x and y are the draw position; w and h are an offset that is shifted 8 bits to match the
        // fixed-point bounds.
        Entity target = allies[drawIndex];
        int ox = w << 8;
        int oy = h << 8;

        // Copy current entity bounds
        System.arraycopy(target.bounds2, 0, clipRectA, 0, 4);
        clipRectA[0] -= ox;
        clipRectA[1] -= oy;
        clipRectA[2] -= ox;
        clipRectA[3] -= oy;
        // Starts inverted (min 999, max -1) so the first overlapping area replaces it entirely.
        clipRect[0] = 999;
        clipRect[1] = 999;
        clipRect[2] = -1;
        clipRect[3] = -1;
        boolean hasOverlap = false;

        // Only entities drawn earlier this frame are checked. Entities with kind2 bit 2 count only
        // if already clipped this frame (bit 4), and other entities using sprite 3 never count.
        for (int j = drawIndex - 1; j >= 0; --j) {
            Entity enemy = allies[j];
            if (enemy == null || enemy.sprite == null) {
                continue;
            }
            if ((enemy.kind2 & 2) != 0) {
                if ((enemy.kind2 & 4) == 0) {
                    continue;
                }
            } else if (enemy.sprite == Game.sprites[3]) {
                continue;
            }
            System.arraycopy(enemy.bounds2, 0, cachedPath, 0, 4);
            cachedPath[0] -= ox;
            cachedPath[1] -= oy;
            cachedPath[2] -= ox;
            cachedPath[3] -= oy;
            // A team-1 entity's box is widened to include the current player's bounds.
            if (enemy.team == 1) {
                cachedPath[0] = cachedPath[0] < Player.current.bounds2[0] - ox ? cachedPath[0] : Player.current.bounds2[0] - ox;
                cachedPath[1] = cachedPath[1] < Player.current.bounds2[1] - oy ? cachedPath[1] : Player.current.bounds2[1] - oy;
                cachedPath[2] = cachedPath[2] > Player.current.bounds2[2] - ox ? cachedPath[2] : Player.current.bounds2[2] - ox;
                cachedPath[3] = cachedPath[3] > Player.current.bounds2[3] - oy ? cachedPath[3] : Player.current.bounds2[3] - oy;
            }
            if (!overlaps(clipRectA, cachedPath)) {
                continue;
            }

            // Calculate intersection in pixels
            cachedPath[0] = (clipRectA[0] > cachedPath[0] ? clipRectA[0] : cachedPath[0]) >> 8;
            cachedPath[1] = (clipRectA[1] > cachedPath[1] ? clipRectA[1] : cachedPath[1]) >> 8;
            cachedPath[2] = (clipRectA[2] < cachedPath[2] ? clipRectA[2] : cachedPath[2]) >> 8;
            cachedPath[3] = (clipRectA[3] < cachedPath[3] ? clipRectA[3] : cachedPath[3]) >> 8;

            if (cachedPath[2] == cachedPath[0] || cachedPath[3] == cachedPath[1]) {
                continue;
            }

            clipRect[0] = clipRect[0] < cachedPath[0] ? clipRect[0] : cachedPath[0];
            clipRect[1] = clipRect[1] < cachedPath[1] ? clipRect[1] : cachedPath[1];
            clipRect[2] = clipRect[2] > cachedPath[2] ? clipRect[2] : cachedPath[2];
            clipRect[3] = clipRect[3] > cachedPath[3] ? clipRect[3] : cachedPath[3];
            hasOverlap = true;
        }

        if (!hasOverlap) {
            return;
        }

        // The union is clamped to the 176-by-189 view and turned into width and height. Example: x
        // 10 to 50 and y 20 to 200 give a clip of x 10, width 40, y 20, height 169.
        clipRect[0] = clipRect[0] > 0 ? clipRect[0] : 0;
        clipRect[1] = clipRect[1] > 0 ? clipRect[1] : 0;
        clipRect[2] = (clipRect[2] < 176 ? clipRect[2] : 176) - clipRect[0];
        clipRect[3] = (clipRect[3] < 189 ? clipRect[3] : 189) - clipRect[1];

        // Bit 4 and the shrunken bounds2 make later entities see only the clipped area.
        // drawVisible undoes both after the frame.
        target.kind2 = Game.setBits(target.kind2, 4);

        target.bounds2[0] = (clipRect[0] << 8) + ox;
        target.bounds2[1] = (clipRect[1] << 8) + oy;
        target.bounds2[2] = (clipRect[2] << 8) + target.bounds2[0];
        target.bounds2[3] = (clipRect[3] << 8) + target.bounds2[1];

        // The caller's clip is saved and restored so later drawing is not confined to this area.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cwidth = g.getClipWidth();
        int cheight = g.getClipHeight();
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        target.sprite.drawEntry(g, target.action, target.cooldown2, x, y, target.flags, 0, 0);
        g.setClip(cx, cy, cwidth, cheight);
    }
}
