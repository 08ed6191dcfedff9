/*
 * Implements many kinds of game actor in one Entity subclass. Every overridden hook (init, update,
 * draw, damage, collision, bounds) switches on the inherited type code and hands off to a group of
 * private methods for that kind. Each group runs a small state machine over state, subState and
 * the per-type int array vars, and allocVars fixes the length of vars per type, so init() can only
 * run once vars exists. Kinds cooperate through partner links, Entity.byId lookups and static
 * shared state: the slow-motion alert that one soldier raises and the others answer, the registry
 * filled by addEntity, and the spawn quota checked in spawnProjectile. Projectiles, the boss and
 * scripted vehicles are driven by data (MathUtil.paths command lists and MathUtil.scriptData
 * bytes) that is stepped a little on each tick.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The type codes handled here are 100 (the *Soldier methods), 101 (*Turret), 102 (*Popup), 103
 * (*Operator), 104 (*Spinner), 105 (*Projectile), 106 (*Debris), 107 (*Vehicle), 110 (*Barrier)
 * and 111 (*Boss). Any other code gets either the inherited Entity behaviour or no action from
 * each dispatching method.
 */
public final class GameActor extends Entity {
    /**
     * Weapon state from Entity.createWeapon. Its first entry is the weapon kind that shoot and
     * fireBullet read, and the whole array goes to the canFire, reload and tickWeapon helpers.
     */
    public int[] frames = null;
    /**
     * Entity the soldier or popup aims at. findTarget rewrites it and may leave it null, so
     * callers test it before reading target.pos.
     */
    private Entity target = null;
    /**
     * Corner offsets placed around pos to form a soldier's hit box.
     */
    private static final int[] actorBounds = {-1020, -1020, 1020, 1020};
    /**
     * True from startSlowMotion until tickSlowMotion has counted slowMotionTimer down to zero;
     * operatorWait polls it to open fire.
     */
    private static boolean slowMotionActive;
    /**
     * Ticks left in the current alert; startSlowMotion sets it to 200.
     */
    private static int slowMotionTimer;
    /**
     * Point that raised the alert. Trait 1 soldiers walk to it and the others turn to face it.
     */
    private static int[] slowMotionPos = MathUtil.vec2();
    /**
     * Number of shoot calls that a grenade-throwing soldier (weapon kind 2) skips before each
     * throw. It is shared by all actors, while retryCount is per actor. With 2, the first two
     * calls return false and the third throws.
     */
    public static int retryLimit = 0;
    private int retryCount = 0;
    /**
     * Path buffer from Entity.newPath. moveTo fills it through buildPath and updateWalk consumes
     * it through followPath.
     */
    public int[] shadowPos = null;
    /**
     * Cursor over shadowPos, replaced on each successful moveTo.
     */
    public int[] pathCursor = null;
    /**
     * Extra offset added to every turret seat position in mountPointOffset.
     */
    private static final int[] mountOffset = {0, 0};
    /**
     * Box offsets for a vehicle. They serve both as its bounds and as the free-space probe in
     * handleInput.
     */
    private static final int[] pickupBounds = {-8160, -6120, 8160, 6120};
    /**
     * Pixel offsets of the vehicle machine-gun muzzle for turret directions 0 to 4, as x,y pairs;
     * directions 5 to 7 reuse them mirrored in x.
     */
    private static final int[] gunOffsets = {6, -38, 14, -33, 15, -20, 3, -14, -7, -12};
    /**
     * Entity type codes that aimAtTargets passes to findVehicleTarget; entities of these types
     * never draw machine-gun fire.
     */
    private static final int[] kickOffsets = {107, 111, 9, 36};
    /**
     * Distance from the vehicle centre to the cannon muzzle along the aim line, indexed by the
     * variant params[2].
     */
    private static final int[] gravityStep = {9180, 9180};
    /**
     * Vertical shift of the cannon muzzle and of the forward aim point, indexed by params[2].
     */
    private static final int[] leftOffsets = {-1632, -1632};
    /**
     * Pixel offset from a barrier's screen position to its health bar.
     */
    private static final int[] barOffset = {-14, -60};
    /**
     * Muzzle offset from pos for each barrier kind vars[0], 0 to 2.
     */
    private static final int[][] muzzleOffsets = {{12240, -5712}, {14892, -1836}, {9996, 0}};
    /**
     * Three-dimensional box offsets, three minima then three maxima, used by collisionBox for
     * debris and type 108.
     */
    private static final int[] oOffsets = {-512, -512, -512, 512, 512, 512};
    /**
     * Per-tick acceleration copied into each debris piece's vars[8..10]; only the second axis is
     * non-zero.
     */
    private static final int[] debrisGravity = {0, -5, 0};
    /**
     * Collision box for projectile kinds 0 to 3, 5 and 6.
     */
    private static final int[] qOffsets = {-3840, -2560, -3840, 3840, 2560, 3840};
    /**
     * Collision box for projectile kinds 20 and 21.
     */
    private static final int[] rOffsets = {-2560, -4352, -1280, 2560, 4352, 1280};
    /**
     * Collision box for projectile kinds 30 and 31.
     */
    private static final int[] sOffsets = {-2560, -2560, -2560, 2560, 2560, 2560};
    /**
     * Collision box for projectile kind 40.
     */
    private static final int[] tOffsets = {-11520, 0, 0, 11520, 7680, 7680};
    /**
     * Collision box for projectile kinds 50 and 51.
     */
    private static final int[] uOffsets = {-3840, -2560, -3840, 3840, 2560, 3840};
    /**
     * Point that a kind 30 projectile flies back to in projectileReturn.
     */
    private static final int[] vOffsets = {7680, 0, 0};
    /**
     * Point that a kind 31 projectile flies back to.
     */
    private static final int[] wOffsets = {-7680, 0, 0};
    /**
     * Path id that a kind 0 projectile restarts on after it is killed.
     */
    public static int nCount;
    public static final int[] areaSize = {20480, 20480};
    /**
     * Cumulative thresholds on a 0 to 100 roll for the row in randomDropPos: below 10 gives row 0,
     * below 40 row 1, otherwise row 2.
     */
    private static int[] pickupDropChances = {10, 40, 100};
    /**
     * Spawn offset added to the start point of projectile kinds 20, 21 and 51.
     */
    private static final int[] throwOffset = {0, 0, -256};
    /**
     * Spawn offset added to the start point of projectile kinds 30 and 31.
     */
    private static final int[] swingOffset = {0, -7680, 0};
    /**
     * When true, spawning projectiles of kind oCount is limited. qCount counts those killed,
     * rCount those alive, and spawnProjectile refuses once qCount + rCount reaches pCount.
     */
    public static boolean flag;
    public static int oCount;
    public static int pCount;
    public static int qCount;
    public static int rCount;
    /**
     * Box offsets for the boss's bounds in getBounds.
     */
    protected static final int[] launchOffset = {-14892, -6120, 14892, 0};
    /**
     * Offset of the boss's two straight-shot muzzles; bossShoot uses it as is and mirrored in x.
     */
    private static final int[] sandwichFrag1dir;
    /**
     * Offset of the boss's side muzzles for bossFragShot and bossSpread, mirrored in x for the
     * other side.
     */
    private static final int[] burgerFrag1posOffset;
    /**
     * Offset of the boss's two bomb drop points, used as is and mirrored in x.
     */
    private static final int[] bonusds1dir1;
    /**
     * Added to the boss velocity to give the launch heading of the homing shots in bossSpread.
     */
    private static final int[] bonusds2forward;
    /**
     * Cycles 1, 2, 3, 4, 0 across spawnEffectIn calls; on low difficulty the odd values drop the
     * effect.
     */
    public static int soundTickCount;

    static {
        int[] barExtent = {-20, -100};
        sandwichFrag1dir = new int[]{3060, 3060};
        burgerFrag1posOffset = new int[]{10608, -408};
        bonusds1dir1 = new int[]{10608, 28560};
        bonusds2forward = new int[]{0, 4080};
    }

    public GameActor() {}

    /**
     * Builds an actor from level data. When data[4] is 101 to 103 it becomes the starting
     * animation and is applied at once.
     */
    GameActor(int kind, int id, int layer, int[] data) {
        super(kind, id, layer, data);
        if (data[4] >= 101 && data[4] <= 103) {
            anim = data[4];
            setAnim(anim);
        }
    }

    /**
     * Builds a debris piece for spawnDebris. The third components of position and velocity are
     * copied explicitly before init() runs.
     */
    private GameActor(int actorType, int[] startPos, int[] startVel) {
        super(22, 1, 0, 0, startPos, startVel, null, (byte) actorType);
        pos[2] = startPos[2];
        vel[2] = startVel[2];
        init();
    }

    /**
     * Types 104 and 110 ignore direct damage calls; a barrier loses hp through barrierDamage from
     * onHit instead. Vehicles apply their armour threshold in takeVehicleDamage.
     */
    public final void damage(int amount) {
        switch (type) {
            case 104:
                return;
            case 107:
                takeVehicleDamage(amount);
                return;
            case 110:
                return;
            default:
                super.damage(amount);
                return;
        }
    }

    private int dirToPlayer() {
        return MathUtil.dirBetween(Entity.player.pos, pos);
    }

    /**
     * Returns a new box placed at pos on each call. Soldiers use actorBounds, vehicles
     * pickupBounds, types 101 and 102 their getBounds, and the rest Entity.defaultBox.
     */
    public final int[] hitBox() {
        int[] box = MathUtil.rect();
        switch (type) {
            case 100:
                MathUtil.placeRect(actorBounds, box, pos);
                return box;
            case 101:
                return getBounds();
            case 102:
                return getBounds();
            case 107:
                return vehicleBounds();
            default:
                MathUtil.placeRect(Entity.defaultBox, box, pos);
                return box;
        }
    }

    /**
     * Soldiers stay hittable only while hp is positive; types 101, 106 and 108 never are.
     */
    protected final boolean canBeHit() {
        switch (type) {
            case 100:
                if (hp > 0) {
                    return true;
                }
                return false;
            case 101:
            case 106:
            case 108:
                return false;
            default:
                return true;
        }
    }

    /**
     * A soldier blocks the player except while dying (state 5) or waiting to respawn (state 7).
     * While alive, it also blocks entities of any category other than 0 and 1. A turret blocks
     * everything except its current rider, types 102, 107 and 110 block everything, and all other
     * types block nothing.
     */
    protected final boolean collidesWith(Entity other) {
        switch (type) {
            case 100:
                if (other == Player.current) {
                    if (state != 5 && state != 7) {
                        return true;
                    }
                    return false;
                }
                if (other.category != 1 && other.category != 0) {
                    if (hp > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 101:
                return isNotOperator(other);
            case 102:
            case 110:
                return true;
            case 107:
                return true;
            case 111:
                return false;
            default:
                return false;
        }
    }

    /**
     * Puts e in the first free slot of the 40-entry registry, creating the registry on first use,
     * and marks e active. Returns the slot, or -1 without touching e when every slot is taken.
     */
    public static int addEntity(Entity e) {
        if (Entity.registry == null) {
            Entity.registry = new Entity[40];
        }
        for (int i = 0; i < Entity.registry.length; i++) {
            if (Entity.registry[i] == null) {
                Entity.registry[i] = e;
                e.active = true;
                return i;
            }
        }
        return -1;
    }

    public final void reset() {
        super.reset();
    }

    /**
     * Returns a new box placed at pos: popups use popupBox, vehicles pickupBounds and the boss
     * launchOffset.
     */
    public final int[] getBounds() {
        switch (type) {
            case 102:
                {
                    int[] box = MathUtil.rect();
                    MathUtil.placeRect(Entity.popupBox, box, pos);
                    return box;
                }
            case 107:
                return vehicleBounds();
            case 111:
                {
                    int[] box = MathUtil.rect();
                    MathUtil.placeRect(launchOffset, box, pos);
                    return box;
                }
            default:
                return super.getBounds();
        }
    }

    /**
     * Soldiers report 2560 while in subState 0 of the taunt state (see soldierHeight); shoot()
     * recognises that value and aims in 3D.
     */
    protected final int height() {
        switch (type) {
            case 100:
                return soldierHeight();
            default:
                return super.height();
        }
    }

    /**
     * Soldiers and popups return 63; every other type returns 53.
     */
    protected final int drawPriority() {
        switch (type) {
            case 100:
            case 102:
                return 63;
            case 107:
                return 53;
            default:
                return 53;
        }
    }

    public final void onCollide(int index, int[] push) {
        switch (type) {
            case 107:
                vehicleCollide(index, push);
                return;
            default:
                super.onCollide(index, push);
                return;
        }
    }

    /**
     * A scripted vehicle (vars[14] == 1) ignores delta and calls moveFree; an unscripted one goes
     * through vehicleMove.
     */
    public final void moveBy(int[] delta) {
        switch (type) {
            case 107:
                if (vars[14] == 1) {
                    moveFree();
                    return;
                }
                vehicleMove(delta);
                return;
            default:
                super.moveBy(delta);
                return;
        }
    }

    /**
     * Runs after vars is allocated. Each init* method sets its type's starting state and vars
     * slots.
     */
    public final void init() {
        switch (type) {
            case 100:
                initSoldier();
                return;
            case 101:
                initTurret();
                return;
            case 102:
                initPopup();
                return;
            case 103:
                initOperator();
                return;
            case 104:
                initSpinner();
                return;
            case 105:
                initProjectile();
                return;
            case 106:
                initDebris();
                return;
            case 107:
                initVehicle();
                return;
            case 110:
                initBarrier();
                return;
            case 111:
                initBoss();
                break;
            default:
                break;
        }
    }

    /**
     * Types 102, 103, 104 and unknown codes use the inherited draw.
     */
    public final void draw(Graphics g, int camX, int camY) {
        switch (type) {
            case 100:
                drawSoldier(g, camX, camY);
                return;
            case 101:
                drawTurret(g, camX, camY);
                return;
            case 105:
                drawProjectile(g, camX, camY);
                return;
            case 106:
                drawDebris(g, camX, camY);
                return;
            case 107:
                drawVehicle(g, camX, camY);
                return;
            case 110:
                drawBarrier(g, camX, camY);
                return;
            case 111:
                drawBoss(g, camX, camY);
                return;
            default:
                super.draw(g, camX, camY);
                return;
        }
    }

    /**
     * Skips the actor entirely while it is frozen or while flag bit 536870912 is set;
     * setPopupVisible(false) sets that bit on a popup's partner.
     */
    public final void update() {
        if (isFrozen()) {
            return;
        }
        if (hasFlag(536870912)) {
            return;
        }
        updateByType();
    }

    /**
     * Types 105, 106, 107, 108 and 111 skip the inherited applyVelocity. The update code of 105,
     * 106, 107 and 111 moves those types itself.
     */
    public final void physicsStep() {
        switch (type) {
            case 105:
            case 106:
            case 107:
            case 108:
            case 111:
                return;
            default:
                super.applyVelocity();
                return;
        }
    }

    private void updateByType() {
        switch (type) {
            case 100:
                updateSoldier();
                return;
            case 101:
                updateTurret();
                return;
            case 102:
                updatePopup();
                return;
            case 103:
                updateOperator();
                return;
            case 104:
                updateSpinner();
                return;
            case 105:
                updateProjectile();
                return;
            case 106:
                updateDebris();
                return;
            case 107:
                updateVehicle();
                return;
            case 110:
                updateBarrier();
                return;
            case 111:
                updateBoss();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the length of vars per type. Each group's highest index must stay below it: the vehicle
     * code reaches vars[29] of 35, projectiles vars[25] of 30, soldiers vars[13] of 14. Unknown
     * types get an empty array.
     */
    private static int[] allocVars(int actorType) {
        int unused = 0;
        int size;
        switch (actorType) {
            case 100:
                size = 14;
                break;
            case 101:
                size = 4;
                break;
            case 102:
                size = 2;
                break;
            case 103:
                size = 6;
                break;
            case 104:
                size = 4;
                break;
            case 105:
                size = 30;
                break;
            case 106:
                size = 20;
                break;
            case 107:
                size = 35;
                break;
            case 110:
                size = 5;
                break;
            case 111:
                size = 20;
                break;
            default:
                size = 0;
                break;
        }
        return new int[size];
    }

    /**
     * Must run before init(), which writes into vars and children.
     */
    public final void initVars() {
        vars = allocVars(type);
        initChildren();
    }

    /**
     * Soldiers keep their death-flip body in children[0] and vehicles keep their crosshair there;
     * other types get a zero-length array.
     */
    protected final void initChildren() {
        int unused = 0;
        int count;
        switch (type) {
            case 100:
                count = 1;
                break;
            case 107:
                count = 1;
                break;
            default:
                count = 0;
                break;
        }
        children = new Entity[count];
    }

    /**
     * Raises the shared alert: it copies the point, restarts the 200-tick timer and lets every
     * active soldier react at once through onSlowMotion. It is called when a soldier starts an
     * attack and when the player mounts a turret.
     */
    public static void startSlowMotion(int[] at) {
        slowMotionActive = true;
        slowMotionTimer = 200;
        MathUtil.copy(slowMotionPos, at);
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i] != null && Entity.entities[i].active && Entity.entities[i].type == 100) {
                ((GameActor) Entity.entities[i]).onSlowMotion();
            }
        }
    }

    private static void resetSlowMotion() {
        slowMotionActive = false;
        slowMotionTimer = 0;
    }

    /**
     * Counts the alert down by one per call. After startSlowMotion sets 200, the 200th call ends
     * it.
     */
    public static void tickSlowMotion() {
        if (!slowMotionActive) {
            return;
        }
        slowMotionTimer--;
        if (slowMotionTimer <= 0) {
            resetSlowMotion();
        }
    }

    private void onSlowMotion() {
        switch (type) {
            case 100:
                reactToSlowMotion();
                break;
            default:
                break;
        }
    }

    private int dirTo(int[] point) {
        return MathUtil.dirBetween(point, pos);
    }

    /**
     * Ignores the hit when flag 16384 or draw bit 131072 is set. Soldiers only report whether they
     * are alive. Popups and operators take the damage, while spinners, vehicles, barriers and the
     * boss go through their own handlers. Only a living soldier returns true.
     */
    protected final boolean onHit(int amount) {
        if (hasFlag(16384)) {
            return false;
        }
        if (MathUtil.hasBits(drawFlags, 131072)) {
            return false;
        }
        switch (type) {
            case 100:
                return isAlive();
            case 102:
            case 103:
                damage(amount);
                break;
            case 104:
                onSpinnerHit();
                break;
            case 107:
                vehicleDamage(amount);
                break;
            case 110:
                barrierDamage(amount);
                return false;
            case 111:
                bossDamage(MathUtil.fixMul(amount, 640));
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Applies the inherited hit response, then a soldier starts its airborne death flip; always
     * returns true.
     */
    protected final boolean onHitBy(int amount, int[] from) {
        applyHit(amount, from);
        switch (type) {
            case 100:
                startDeathFlip();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves children[0] onto this actor before the inherited post-update runs.
     */
    protected final void postUpdate() {
        syncChild();
        super.postUpdate();
    }

    /**
     * Ends a soldier's death flip. The soldier lands in the dying state, and its body child is
     * destroyed and its slot cleared.
     */
    public final void release() {
        switch (type) {
            case 100:
                state = 5;
                airborne = false;
                wasHit = false;
                children[0].destroy();
                children[0] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Traits are bits in vars[8], set by parseTraits.
     */
    private final boolean hasTrait(int trait) {
        return MathUtil.hasBits(vars[8], trait);
    }

    private void addTrait(int trait) {
        vars[8] |= trait;
    }

    // Each decimal digit of params[1] enables one behaviour trait.
    private void parseTraits() {
        // The units digit gives trait 4, tens trait 1, hundreds trait 2, thousands trait 8 and
        // ten-thousands trait 16; only a digit of exactly 1 counts. For params[1] = 10101 the
        // soldier gets traits 4, 2 and 16.
        int digits;
        if ((digits = params[1]) % 10 == 1) {
            addTrait(4);
        }
        if ((digits = digits / 10) % 10 == 1) {
            addTrait(1);
        }
        if ((digits = digits / 10) % 10 == 1) {
            addTrait(2);
        }
        if ((digits = digits / 10) % 10 == 1) {
            addTrait(8);
        }
        if ((digits = digits / 10) % 10 == 1) {
            addTrait(16);
        }
    }

    /**
     * Trait 2 makes a patroller. params[2] picks the axis (0 for x, 1 for y), and params[3] and
     * params[4] give the two turning points relative to the start, stored in vars[10] and
     * vars[11]; patrolStep treats vars[11] as the upper one. Trait 8, checked only when trait 2 is
     * absent, sends the soldier to the offset (params[3], params[4]) through the dodge state.
     * Otherwise it starts idle.
     */
    private void initSoldier() {
        parseTraits();
        frames = Entity.createWeapon(params[0]);
        shadowPos = Entity.newPath();
        speed = 8;
        collisionFlags = 3;
        if (hasTrait(2)) {
            int axis;
            if ((axis = params[2]) == 0) {
                vars[10] = pos[0] + MathUtil.toFixed(params[3]);
                vars[11] = pos[0] + MathUtil.toFixed(params[4]);
            } else if (axis == 1) {
                vars[10] = pos[1] + MathUtil.toFixed(params[3]);
                vars[11] = pos[1] + MathUtil.toFixed(params[4]);
            }
            startPatrol();
            return;
        }
        if (hasTrait(8)) {
            vars[1] = pos[0] + MathUtil.toFixed(params[3]);
            vars[2] = pos[1] + MathUtil.toFixed(params[4]);
            startDodge();
            return;
        }
        startIdle();
    }

    private void syncChild() {
        if (children[0] == null) {
            return;
        }
        MathUtil.copy(children[0].pos, pos);
    }

    /**
     * Skips drawing while bit 8388608 is set, as during the respawn wait. On frame 0 of animations
     * 20 to 24, 50 to 54 or 83 to 87 it uses palette 1 for this draw only; palette and overlay are
     * reset afterwards. Weapon kind 4 draws with sprite 35 layered on.
     */
    private void drawSoldier(Graphics g, int camX, int camY) {
        if (hasFlag(8388608)) {
            return;
        }
        if ((anim >= 20 && anim < 25 || anim >= 83 && anim < 88 || anim >= 50 && anim < 55) && frame == 0) {
            palette = 1;
        }
        int x = MathUtil.toInt(pos[0]) - camX;
        int y = MathUtil.toInt(pos[1]) - camY;
        drawShadow(g, x, y);
        if (params[0] == 4) {
            sprite.drawLayered(g, anim, frame, x, y, drawFlags, 0, 0, Entity.spriteById(35));
        } else {
            sprite.draw(g, anim, frame, x, y, drawFlags, 0, 0);
        }
        drawChildren(g, camX, camY);
        palette = 0;
        sprite.clearOverlay(0);
    }

    /**
     * A pending hit replaces the state update for that tick; updateCommon runs either way.
     */
    private void updateSoldier() {
        if (wasHit) {
            wasHit = false;
            onSoldierHit();
        } else {
            updateSoldierState();
        }
        updateCommon();
    }

    /**
     * After params[8] ticks the soldier is rebuilt in place. The respawn count vars[3] is saved
     * before reset() and init() and written back plus one, so the count survives the rebuild. The
     * draw and collision bits that startRespawn changed are restored.
     */
    private void respawnTick() {
        vars[4]++;
        if (vars[4] >= params[8]) {
            int respawns = vars[3];
            reset();
            active = true;
            init();
            vars[3] = respawns + 1;
            vars[4] = 0;
            drawFlags = MathUtil.clearBits(drawFlags, 8388608);
            collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
        }
    }

    /**
     * Sets bit 8388608, which drawSoldier checks, and clears collision bits 3 while respawnTick
     * counts in vars[4]. It also clears the taunt bit (vars[13] bit 1).
     */
    private void startRespawn() {
        state = 7;
        vars[4] = 0;
        drawFlags = MathUtil.setBits(drawFlags, 8388608);
        collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
        vars[13] = MathUtil.clearBits(vars[13], 1);
    }

    /**
     * Only idle, attacking or patrolling living soldiers react. They must not already be alerted
     * (vars[13] bit 2) and must lack trait 16, and each reacts once until the bit clears. Trait 4
     * soldiers head for origin plus 4096 times (params[3], params[4]) unless already taunting.
     * Idle trait 1 soldiers walk to the alert point, or attack the player when moveTo did not
     * start a walk (state 3). The rest face the point and attack a visible target or go idle.
     */
    private void reactToSlowMotion() {
        if (state != 0 && state != 1 && state != 2) {
            return;
        }
        if (hp <= 0) {
            return;
        }
        if (MathUtil.hasBits(vars[13], 2)) {
            return;
        }
        if (hasTrait(16)) {
            return;
        }
        vars[13] = MathUtil.setBits(vars[13], 2);
        if (hasTrait(4)) {
            if (MathUtil.hasBits(vars[13], 1)) {
                return;
            }
            int[] dest;
            (dest = MathUtil.vec2())[0] = origin[0] + 4096 * params[3];
            dest[1] = origin[1] + 4096 * params[4];
            moveTo(dest);
            return;
        }
        if (hasTrait(1) && state == 0) {
            moveTo(slowMotionPos);
            if (state != 3) {
                target = Entity.player;
                startAttack();
            }
            return;
        }
        dir = (byte) dirTo(slowMotionPos);
        target = findTarget(params[5]);
        if (target != null) {
            startAttack();
            return;
        }
        startIdle();
    }

    private void updateSoldierState() {
        switch (state) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateAttack();
                break;
            case 2:
                updatePatrol();
                break;
            case 3:
                updateWalk();
                break;
            case 4:
                updateHurt();
                break;
            case 5:
                updateDying();
                break;
            case 6:
                updateDodge();
                break;
            case 7:
                respawnTick();
                break;
            case 8:
                updateLeap();
                break;
            case 9:
                updateKnockedDown();
                break;
            case 10:
                updateKnockedDownEnd();
                break;
            case 11:
                updateTaunt();
                break;
            case 12:
                updateStunned();
                break;
            default:
                break;
        }
        // Leaving the screen clears the alert bit, so the soldier can be alerted again and
        // findTarget goes back to its view cone.
        if (!isVisible() && MathUtil.hasBits(vars[13], 2)) {
            vars[13] = MathUtil.clearBits(vars[13], 2);
        }
    }

    /**
     * subState 0 waits for the stun animation. The soldier then slides at 816 along an even entry
     * of MathUtil.dirs for up to 40 ticks (vars[12]) or until its velocity is zero. After that it
     * idles with the alert bit already set.
     */
    private void updateStunned() {
        switch (subState) {
            case 0:
                if (animDone()) {
                    subState = 1;
                    playAnim(110);
                    MathUtil.scaleTo(816, MathUtil.dirs[dir * 2], vel);
                    return;
                }
                break;
            case 1:
                vars[12]++;
                if (vars[12] <= 40 && (vel[0] != 0 || vel[1] != 0)) {
                    break;
                }
                stop();
                speed = 8;
                startIdle();
                vars[13] = MathUtil.setBits(vars[13], 2);
                return;
            default:
                break;
        }
    }

    /**
     * Picks a random direction 0 to 3, which updateStunned doubles to index MathUtil.dirs, and
     * drops speed to 4 until the stun ends.
     */
    private void startStun() {
        state = 12;
        subState = 0;
        dir = (byte) MathUtil.rand(0, 3);
        speed = 4;
        playAnim(107);
        vars[12] = 0;
        stop();
    }

    /**
     * Moves in five steps from the leap start (vars[6], vars[7]) to the hit position (vars[1],
     * vars[2]) that onSoldierHit recorded. On the fifth tick it attacks, using the player as
     * target if none is set.
     */
    private void updateLeap() {
        vars[5]++;
        int[] end = MathUtil.vec(vars[1], vars[2]);
        int[] start;
        int[] at = MathUtil.lerp(start = MathUtil.vec(vars[6], vars[7]), end, vars[5], 5);
        MathUtil.copy(pos, at);
        if (vars[5] >= 5) {
            if (target == null) {
                target = Entity.player;
            }
            startAttack();
            return;
        }
    }

    /**
     * Steers toward (vars[1], vars[2]) each tick. If applyVelocity moved nothing, the way is
     * blocked and the soldier idles where it stands. Within 2048 of the goal it idles, facing the
     * target after a tryDodge (bit 8) or facing direction params[2] after the opening dodge of
     * trait 8. Both exits set the alert bit.
     */
    private void updateDodge() {
        int[] dest = MathUtil.vec(vars[1], vars[2]);
        steerToward(pos, vel, dest);
        int[] before = MathUtil.clone2(pos);
        applyVelocity();
        stop();
        if (MathUtil.isZero(MathUtil.diff(pos, before))) {
            stop();
            if (MathUtil.hasBits(vars[13], 8)) {
                if (target != null) {
                    dir = (byte) dirTo(target.pos);
                }
                vars[13] = MathUtil.clearBits(vars[13], 8);
            }
            startIdle();
            vars[13] = MathUtil.setBits(vars[13], 2);
            return;
        }
        if (MathUtil.inRange(pos, dest, 2048)) {
            if (MathUtil.hasBits(vars[13], 8)) {
                if (target != null) {
                    dir = (byte) dirTo(target.pos);
                }
                vars[13] = MathUtil.clearBits(vars[13], 8);
            } else {
                dir = (byte) params[2];
            }
            stop();
            startIdle();
            vars[13] = MathUtil.setBits(vars[13], 2);
            return;
        }
    }

    /**
     * When the hurt animation ends, a taunting soldier resumes taunting and any other leaps back
     * to where it was hit. Velocity is left alone only while frame and frameTime are both 0.
     */
    private void updateHurt() {
        if (animDone()) {
            if (MathUtil.hasBits(vars[13], 1)) {
                startTaunt();
                return;
            }
            startLeap();
            return;
        }
        if (frame > 0 || frameTime > 0) {
            stop();
        }
    }

    /**
     * Calls Entity.player.react on the tick where frame and frameTime are both 0, with 6 for trait
     * 4 soldiers and 2 otherwise. After the animation the soldier respawns if params[7] allows
     * more respawns than vars[3] has used, otherwise it removes itself; params[7] = 2 gives two
     * respawns.
     */
    private void updateDying() {
        if (frame == 0 && frameTime == 0) {
            if (hasTrait(4)) {
                Entity.player.react(6);
            } else {
                Entity.player.react(2);
            }
        }
        if (animDone()) {
            if (params[7] > 0 && vars[3] < params[7]) {
                startRespawn();
                return;
            }
            state = -1;
            destroy();
        }
    }

    /**
     * Moves 204 per tick along the axis. On x, direction 2 increases and 6 decreases; on y,
     * direction 4 increases and 0 decreases. At vars[11] or vars[10] the soldier is clamped,
     * reversed and plays turn animation params[10] or params[9] in subState 1. Any other dir
     * leaves the soldier standing.
     */
    private void patrolStep() {
        int axis;
        if ((axis = params[2]) == 0) {
            if (dir == 2) {
                vel[0] = 204;
                applyVelocity();
                if (pos[0] >= vars[11]) {
                    pos[0] = vars[11];
                    dir = 6;
                    subState = 1;
                    setAnim(params[10]);
                    return;
                }
            } else {
                if (dir != 6) {
                    return;
                }
                vel[0] = -204;
                applyVelocity();
                if (pos[0] <= vars[10]) {
                    pos[0] = vars[10];
                    dir = 2;
                    subState = 1;
                    setAnim(params[9]);
                    return;
                }
            }
        } else if (axis == 1) {
            if (dir == 4) {
                vel[1] = 204;
                applyVelocity();
                if (pos[1] >= vars[11]) {
                    pos[1] = vars[11];
                    dir = 0;
                    subState = 1;
                    setAnim(params[10]);
                    return;
                }
            } else if (dir == 0) {
                vel[1] = -204;
                applyVelocity();
                if (pos[1] <= vars[10]) {
                    pos[1] = vars[10];
                    dir = 4;
                    subState = 1;
                    setAnim(params[9]);
                }
            }
        }
    }

    private void patrolTurn() {
        if (animDone()) {
            subState = 0;
            playAnim(60);
        }
    }

    /**
     * Checks for a target before each patrol step, but only while the soldier is on screen.
     */
    private void updatePatrol() {
        stop();
        if (isVisible() && (target = findTarget(params[5])) != null) {
            startAttack();
            return;
        }
        switch (subState) {
            case 0:
                patrolStep();
                return;
            case 1:
                patrolTurn();
                break;
            default:
                break;
        }
    }

    /**
     * Applies to trait 1 only, with a 30 percent roll. It picks a random point 6144 away and
     * accepts it only if the point is free and still within weapon range (weapon stat 4) of the
     * target. It then dodges there with bit 8 set, so steerToward uses the fast dodge speed.
     */
    private boolean tryDodge() {
        if (!hasTrait(1)) {
            return false;
        }
        if (MathUtil.rand(0, 100) < 30) {
            int[] offset = MathUtil.vec2();
            MathUtil.fromAngle(6144, MathUtil.rand(0, 360), offset);
            int[] spot;
            if (MathUtil.inRange(spot = MathUtil.sum(pos, offset), target.pos, Entity.weaponStat(frames, 4)) && isFree(spot, 0, 0)) {
                vars[1] = spot[0];
                vars[2] = spot[1];
                dir = (byte) dirTo(spot);
                vars[13] = MathUtil.setBits(vars[13], 8);
                startDodge();
                return true;
            }
        }
        return false;
    }

    private void updateAttack() {
        switch (subState) {
            case 0:
                updateFire();
                return;
            case 1:
                updateFireEnd();
                return;
            case 2:
                updateAim();
                break;
            default:
                break;
        }
    }

    private boolean isAlive() {
        if (hp <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Picks the flip animation from MathUtil.heading of the incoming velocity. Headings 6 and 2
     * share 134, with 2 mirrored; others use 133 + heading / 2, so 0 gives 133 and 4 gives 135.
     * The soldier is launched upward, and a body entity goes into children[0]; syncChild keeps it
     * on the soldier until release() destroys it.
     */
    private void startDeathFlip() {
        int heading = MathUtil.heading(vel);
        state = 5;
        if (heading == 6) {
            setAnim(134);
        } else if (heading == 2) {
            setAnim(134);
            setFlag(1);
        } else {
            setAnim(133 + heading / 2);
        }
        wasHit = false;
        airborne = true;
        scale = 256;
        vel[2] = 1632;
        Entity body;
        (body = new Entity(1, 194, pos, 0, 1, (byte) 0)).z = -25600;
        addEntity(body);
        children[0] = body;
        body.partner = this;
    }

    /**
     * Resets the taunt timer vars[12] and faces the player.
     */
    private void startTaunt() {
        vars[12] = 0;
        state = 11;
        subState = 0;
        dir = (byte) dirTo(Entity.player.pos);
        playAnim(35);
    }

    /**
     * Taunting ends and the taunt bit clears once the player leaves the leash distance. subState 0
     * waits, 1 fires through updateFire, and 2 cools down.
     */
    private void updateTaunt() {
        if (!MathUtil.withinLeash(pos, Entity.player.pos)) {
            vars[13] = MathUtil.clearBits(vars[13], 1);
            startIdle();
            return;
        }
        switch (subState) {
            case 0:
                tauntWait();
                return;
            case 1:
                updateFire();
                return;
            case 2:
                tauntCooldown();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the taunt six ticks after the burst, since updateFire set vars[12] to 0.
     */
    private void tauntCooldown() {
        vars[12]++;
        if (vars[12] > 5) {
            startTaunt();
        }
    }

    /**
     * Faces the player on every tick. Once more than 20 ticks have passed, it checks for a target
     * on each tick the soldier is visible. A visible check resets the counter, so with no target
     * it tries again 21 ticks later; with a target it starts the fire animation in subState 1.
     */
    private void tauntWait() {
        dir = (byte) dirTo(Entity.player.pos);
        vars[12]++;
        if (vars[12] > 20) {
            if (!isVisible()) {
                return;
            }
            vars[12] = 0;
            if ((target = findTarget(params[5])) == null) {
                return;
            }
            dir = (byte) dirTo(target.pos);
            subState = 1;
            playSoldierAnim(3);
            return;
        }
    }

    /**
     * Expects target to be set. If the target is lost, a trait 1 soldier walks to where it was
     * last seen and others idle. Otherwise the weapon reloads or ticks, and once it is ready the
     * fire animation starts when the aim animation has ended or the target has moved to another
     * direction.
     */
    private void updateAim() {
        int[] lastSeen = MathUtil.clone2(target.pos);
        if ((target = findTarget(params[5])) == null) {
            if (hasTrait(1)) {
                moveTo(lastSeen);
                return;
            }
            startIdle();
            return;
        }
        int newDir = dirTo(target.pos);
        if (Entity.needsReload(frames)) {
            Entity.reload(frames);
        } else {
            Entity.tickWeapon(frames);
        }
        if (!Entity.weaponReady(frames)) {
            return;
        }
        if (animDone() || newDir != dir) {
            subState = 0;
            playSoldierAnim(3);
        }
    }

    /**
     * Fires when the fire animation ends and counts shots in vars[0]. The burst is 3 shots for
     * weapon kind 0 and 1 for kinds 2, 3 and 4; for any other kind the first success ends it.
     * After a burst a taunting soldier enters the taunt cooldown facing the player, and others try
     * a dodge or else aim again.
     */
    private void updateFire() {
        if (!animDone()) {
            Entity.tickWeapon(frames);
            return;
        }
        if (shoot(target)) {
            vars[0]++;
            int shots = 0;
            if (params[0] == 0) {
                shots = 3;
            } else if (params[0] == 3) {
                shots = 1;
            } else if (params[0] == 2) {
                shots = 1;
            } else if (params[0] == 4) {
                shots = 1;
            }
            if (vars[0] >= shots) {
                dir = (byte) dirTo(target.pos);
                vars[0] = 0;
                if (MathUtil.hasBits(vars[13], 1)) {
                    vars[12] = 0;
                    state = 11;
                    subState = 2;
                    dir = (byte) dirTo(Entity.player.pos);
                    playSoldierAnim(0);
                } else {
                    if (tryDodge()) {
                        return;
                    }
                    startAttack();
                }
                if (Entity.needsReload(frames)) {
                    Entity.reload(frames);
                }
                return;
            }
        } else if (Entity.needsReload(frames)) {
            Entity.reload(frames);
        }
    }

    /**
     * subState 1 of the attack waits for the weapon's fire cycle, then aims again, or idles when
     * off screen.
     */
    private void updateFireEnd() {
        if (Entity.fireDone(frames)) {
            if (!isVisible()) {
                startIdle();
                return;
            }
            startAttack();
            return;
        }
    }

    /**
     * Returns true when a shot or throw happened. Direct-fire weapons aim at the target only when
     * it lies in the soldier's current direction; otherwise the shot goes straight along dir. A
     * target whose height() is 2560, the value soldierHeight gives while taunting, gets a 3D
     * velocity from the muzzle raised to 5632, scaled by weapon stat 8. Weapon kind 2 lobs a
     * grenade after retryLimit skipped calls, using side 2 when the target is to the right and 3
     * otherwise.
     */
    private boolean shoot(Entity aim) {
        int weaponType;
        if ((weaponType = frames[0]) != 2) {
            if (!Entity.canFire(frames)) {
                return false;
            }
            int[] muzzle = muzzlePoint(8);
            Object pending = null;
            int aimDir;
            if ((aimDir = MathUtil.dirBetween(target.pos, pos)) != dir) {
                aim = null;
            }
            int[] heading;
            if (aim == null) {
                heading = MathUtil.dirs[dir];
            } else {
                heading = MathUtil.diff(aim.pos, pos);
            }
            Entity bullet = Entity.fireBullet(frames[0], muzzle, heading, 4, -1);
            if (aim != null) {
                int[] aimPos;
                (aimPos = MathUtil.clone3(aim.pos))[2] = aim.height();
                if (aimPos[2] == 2560) {
                    int[] from;
                    MathUtil.copy(from = MathUtil.vec3(), muzzle);
                    from[2] = 5632;
                    int[] toward;
                    MathUtil.unitVector3(toward = MathUtil.diff3(aimPos, from));
                    MathUtil.scale3(Entity.weaponStat(frames, 8), toward, bullet.vel);
                }
            }
            bullet.palette = 1;
            spawnMuzzleFlash(muzzle);
        } else {
            if (retryCount < retryLimit) {
                retryCount++;
                return false;
            }
            if (!Entity.canFire(frames)) {
                return false;
            }
            retryCount = 0;
            int[] delta;
            int side = (delta = MathUtil.diff(aim.pos, pos))[0] > 0 ? 2 : 3;
            int throwDir = MathUtil.octant(delta) + 6;
            Entity.lobGrenade(pos, aim.pos, 4, 100, side, throwDir, 20, group);
        }
        return true;
    }

    /**
     * Maps a pose to an animation, with separate ids for weapon kind 2. Pose 0 comes from
     * startIdle; pose 1 from moveTo, startDodge, startLeap and updateWalk; pose 2 from
     * startAttack; pose 3 before firing; poses 4 and 5 from onSoldierHit; pose 6 from startPatrol.
     * Pose 4 restarts through startAnim with true, the others use playAnim.
     */
    private void playSoldierAnim(int pose) {
        switch (pose) {
            case 0:
                if (params[0] == 2) {
                    playAnim(5);
                    return;
                }
                playAnim(0);
                return;
            case 1:
                if (params[0] == 2) {
                    playAnim(10);
                    return;
                }
                playAnim(10);
                return;
            case 2:
                if (params[0] == 2) {
                    playAnim(127);
                    return;
                }
                playAnim(65);
                return;
            case 3:
                if (params[0] == 2) {
                    playAnim(25);
                    return;
                }
                if (params[0] == 4) {
                    playAnim(65);
                    return;
                }
                playAnim(70);
                return;
            case 4:
                if (params[0] == 2) {
                    startAnim(141, true);
                    return;
                }
                startAnim(20, true);
                return;
            case 5:
                if (params[0] == 2) {
                    playAnim(146);
                    return;
                }
                playAnim(50);
                return;
            case 6:
                playAnim(60);
                break;
            default:
                break;
        }
    }

    private int soldierHeight() {
        switch (state) {
            case 11:
                if (subState == 0) {
                    return 2560;
                }
                break;
            default:
                break;
        }
        return super.height();
    }

    /**
     * Counts down the path pause (bit 4, with vars[12]) that updateWalk sets. While on screen and
     * holding a target, the soldier attacks when it is in weapon range with line of fire.
     * Otherwise a trait 1 soldier walks toward the target unless paused, and the others replay the
     * idle pose.
     */
    private void updateIdle() {
        if (MathUtil.hasBits(vars[13], 4)) {
            vars[12]--;
            if (vars[12] <= 0) {
                vars[13] = MathUtil.clearBits(vars[13], 4);
            }
        }
        if (!isVisible()) {
            return;
        }
        if ((target = findTarget(params[5])) != null) {
            dir = (byte) dirTo(target.pos);
            if (MathUtil.inRange(pos, target.pos, Entity.weaponStat(frames, 4)) && Entity.hasLineOfFire(muzzlePoint(8), target.pos, frames[0])) {
                startAttack();
                return;
            }
            if (hasTrait(1)) {
                if (!MathUtil.hasBits(vars[13], 4)) {
                    moveTo(target.pos);
                    return;
                }
            } else {
                playSoldierAnim(0);
            }
        }
    }

    /**
     * Scans entities in order and keeps only the first five that qualify: category 0, visible, in
     * the same zone, alive, and for soldiers either already alerted or inside inCone with radius
     * 4096 * range and angle 60 along dir. Candidates are stored as (index, distance) pairs, and
     * the nearest is returned, or null when none qualify.
     */
    private Entity findTarget(int range) {
        int found = 0;
        int[] candidates = new int[10];
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i] != null && Entity.entities[i].active && Entity.entities[i].category == 0 && Entity.entities[i].isVisible() && MathUtil.sameZone(pos, Entity.entities[i].pos)
                    && Entity.entities[i].hp > 0
                    && (type != 100 || MathUtil.hasBits(vars[13], 2) || MathUtil.inCone(pos, Entity.entities[i].pos, MathUtil.dirs[dir], 4096 * range, 60))) {
                candidates[2 * found + 0] = i;
                candidates[2 * found + 1] = MathUtil.dist(pos[0] - Entity.entities[i].pos[0], pos[1] - Entity.entities[i].pos[1]);
                if (++found >= 5) {
                    break;
                }
            }
        }
        if (found == 0) {
            return null;
        }
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < found; i++) {
            if (candidates[2 * i + 1] < best) {
                best = candidates[2 * i + 1];
                bestIndex = candidates[2 * i + 0];
            }
        }
        return Entity.entities[bestIndex];
    }

    /**
     * Velocity points from 'from' toward dest with length params[6] * 2, or 816 during a tryDodge
     * move (bit 8).
     */
    private void steerToward(int[] from, int[] velOut, int[] dest) {
        int[] heading;
        MathUtil.normalize(heading = MathUtil.diff(dest, from));
        int moveSpeed = params[6] * 2;
        if (MathUtil.hasBits(vars[13], 8)) {
            moveSpeed = 816;
        }
        MathUtil.setLength(moveSpeed, heading);
        MathUtil.copy(velOut, heading);
    }

    /**
     * A target on another level is chased by a trait 1 soldier and otherwise ignored. Setting the
     * alert bit before startSlowMotion makes this soldier's own reactToSlowMotion return at once
     * while the others react.
     */
    private void startAttack() {
        stop();
        if (target != null) {
            if (target.level != level) {
                if (hasTrait(1)) {
                    moveTo(target.pos);
                    return;
                }
                startIdle();
                return;
            }
            vars[13] = MathUtil.setBits(vars[13], 2);
            startSlowMotion(target.pos);
        }
        state = 1;
        subState = 2;
        if (target != null) {
            dir = (byte) dirTo(target.pos);
        }
        playSoldierAnim(2);
        vars[0] = 0;
    }

    /**
     * Only idle, attacking, patrolling or taunting soldiers can be stunned.
     */
    public final void stun() {
        if (state == 1 || state == 0 || state == 2 || state == 11) {
            startStun();
        }
    }

    /**
     * Called from vehicleCollide when a vehicle runs the soldier over. It kills outright, mirrors
     * when the vehicle is left of or level with the soldier, and sets z to -10240 in state 9.
     */
    private void knockDown(int[] from) {
        hp = 0;
        if (from[0] <= pos[0]) {
            setFlag(1);
        }
        setAnim(136);
        state = 9;
        wasHit = false;
        z = -10240;
    }

    /**
     * While the animation runs, overlapping any active vehicle switches to the next animation in
     * state 10. Either way the soldier is removed when its animation ends.
     */
    private void updateKnockedDown() {
        if (animDone()) {
            destroy();
            state = -1;
            return;
        }
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i] != null && Entity.entities[i].active && Entity.entities[i].type == 107 && MathUtil.overlaps(getBounds(), Entity.entities[i].getBounds())) {
                state = 10;
                changeAnim(anim + 1);
                return;
            }
        }
    }

    private void updateKnockedDownEnd() {
        if (animDone()) {
            destroy();
            state = -1;
            return;
        }
    }

    /**
     * With hp left, the soldier plays the hurt pose and keeps its position in vars[1] and vars[2]
     * as the leap-back target; a taunting soldier also stops. Without hp it enters the dying state
     * and clears collision bits 3, so it no longer blocks.
     */
    private void onSoldierHit() {
        if (hp > 0) {
            MathUtil.playSound(16);
            state = 4;
            playSoldierAnim(4);
            vars[1] = pos[0];
            vars[2] = pos[1];
            if (MathUtil.hasBits(vars[13], 1)) {
                stop();
                return;
            }
        } else {
            state = 5;
            if (type == 100) {
                MathUtil.playSound(15);
            }
            playSoldierAnim(5);
            stop();
            collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
        }
    }

    /**
     * Records the start point in vars[6] and vars[7] and resets the step count vars[5] for
     * updateLeap.
     */
    private void startLeap() {
        stop();
        int[] dest;
        (dest = MathUtil.vec2())[0] = vars[1];
        dest[1] = vars[2];
        dir = (byte) dirTo(dest);
        playSoldierAnim(1);
        vars[6] = pos[0];
        vars[7] = pos[1];
        state = 8;
        vars[5] = 0;
    }

    /**
     * Also clears the alert bit, so findTarget uses the view cone again.
     */
    private void startIdle() {
        stop();
        state = 0;
        playSoldierAnim(0);
        vars[13] = MathUtil.clearBits(vars[13], 2);
    }

    private void startPatrol() {
        state = 2;
        playSoldierAnim(6);
    }

    private void startDodge() {
        state = 6;
        playSoldierAnim(1);
    }

    /**
     * A findPath result of 1 starts a walk along a path built into shadowPos. A result of 3 puts a
     * trait 4 soldier into taunting, and anything else makes it idle.
     */
    private void moveTo(int[] dest) {
        int result;
        if ((result = Entity.findPath(pos, dest)) == 1) {
            pathCursor = Entity.newPathCursor();
            Entity.buildPath(shadowPos, pos, dest);
            state = 3;
            vars[9] = 0;
            dir = (byte) dirTo(dest);
            playSoldierAnim(1);
            return;
        }
        if (result == 3) {
            if (hasTrait(4)) {
                vars[13] = MathUtil.setBits(vars[13], 1);
                startTaunt();
                return;
            }
            startIdle();
            return;
        }
        startIdle();
    }

    /**
     * A known target in range with line of fire ends the walk in an attack, but never for trait 4.
     * With no target, spotting one switches to idle so updateIdle takes over. followPath returning
     * 1 means the end was reached: trait 4 taunts, others attack or idle. Returning 0 gives the
     * next step; if that step is blocked the soldier idles, and bit 4 with vars[12] = 100 stops it
     * pathing again for 100 idle ticks.
     */
    private void updateWalk() {
        if (target != null) {
            if (!hasTrait(4) && MathUtil.inRange(pos, target.pos, Entity.weaponStat(frames, 4)) && Entity.hasLineOfFire(muzzlePoint(8), target.pos, frames[0])) {
                startAttack();
                return;
            }
        } else if (!hasTrait(4) && findTarget(params[5]) != null) {
            startIdle();
            return;
        }
        vars[9]++;
        int[] step = MathUtil.vec2();
        int result;
        if ((result = Entity.followPath(pathCursor, params[6], shadowPos, step)) == 1) {
            setPos(step);
            if (hasTrait(4)) {
                vars[13] = MathUtil.setBits(vars[13], 1);
                startTaunt();
                return;
            }
            if (target == null) {
                startIdle();
                return;
            }
            startAttack();
            return;
        }
        if (result == 0) {
            if (!canMoveTo(step, 0, 0, 1, true, false)) {
                vars[13] = MathUtil.setBits(vars[13], 4);
                vars[12] = 100;
                startIdle();
                return;
            }
            dir = (byte) dirTo(step);
            playSoldierAnim(1);
            setPos(step);
        }
    }

    /**
     * Starts in state 8 so the first updatePopup can link the partner.
     */
    private void initPopup() {
        frames = Entity.createWeapon(params[0]);
        setPopupState(8);
    }

    /**
     * Every transition restarts the tick counter vars[0]. State 0 waits with collision off; 1
     * rises with collision on and resets the shot count vars[1]; 2 lowers; 3 fires; 4 is hurt; 5
     * dies; 6 and 7 watch, with 6 turning to the player first; 8 is the unlinked start.
     */
    private void setPopupState(int next) {
        switch (next) {
            case 0:
                setAnim(75);
                collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
                setPopupVisible(true);
                break;
            case 1:
                setAnim(76);
                collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
                vars[1] = 0;
                setPopupVisible(false);
                break;
            case 2:
                setAnim(77);
                collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
                break;
            case 3:
                playAnim(78);
                break;
            case 4:
                playAnim(83);
                break;
            case 5:
                changeAnim(94);
                collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
                break;
            case 6:
                dir = (byte) dirToPlayer();
                playAnim(88);
                break;
            case 7:
                playAnim(88);
                break;
            case 8:
                setAnim(75);
                break;
            default:
                break;
        }
        vars[0] = 0;
        state = next;
    }

    /**
     * Swaps bits 536870912 and 8388608 between this popup and its partner. With true the partner's
     * two bits are cleared and this popup gets 8388608. With false the partner gets both bits, and
     * 536870912 makes GameActor.update skip it, while this popup loses 8388608.
     */
    private void setPopupVisible(boolean hidden) {
        if (hidden) {
            partner.clearFlag(536870912);
            partner.clearFlag(8388608);
            setFlag(8388608);
            return;
        }
        partner.setFlag(536870912);
        partner.setFlag(8388608);
        clearFlag(8388608);
    }

    /**
     * The first update, in state 8, links byId[params[5]] as partner, sets its params[0] to 2,
     * moves it here and starts waiting. A hit sends the popup to hurt, or to dying when hp is
     * gone.
     */
    private void updatePopup() {
        if (state == 8) {
            partner = Entity.byId[params[5]];
            partner.partner = this;
            partner.params[0] = 2;
            partner.setPos(pos);
            setPopupState(0);
        }
        if (wasHit) {
            wasHit = false;
            stop();
            if (hp > 0) {
                setPopupState(4);
                return;
            }
            setPopupState(5);
            return;
        }
        switch (state) {
            case 0:
                popupWait();
                return;
            case 1:
                popupRise();
                return;
            case 2:
                popupLower();
                return;
            case 3:
                popupFire();
                return;
            case 4:
                popupHurt();
                return;
            case 5:
                popupDying();
                return;
            case 6:
            case 7:
                popupWatch();
                break;
            default:
                break;
        }
    }

    /**
     * A popup that survives a hit goes straight to firing.
     */
    private void popupHurt() {
        if (animDone()) {
            setPopupState(3);
        }
    }

    /**
     * Restores the partner's flags, kills it with Integer.MAX_VALUE damage, sets its params[0]
     * back to 1 and breaks the link both ways.
     */
    private void popupDying() {
        if (animDone()) {
            state = -1;
            destroy();
            setPopupVisible(true);
            partner.damage(Integer.MAX_VALUE);
            partner.params[0] = 1;
            partner.partner = null;
            partner = null;
        }
    }

    /**
     * Waits more than params[2] ticks before rising.
     */
    private void popupWait() {
        vars[0]++;
        if (vars[0] > params[2]) {
            setPopupState(1);
        }
    }

    private void popupRise() {
        if (animDone()) {
            setPopupState(6);
        }
    }

    private void popupLower() {
        if (animDone()) {
            setPopupState(0);
        }
    }

    /**
     * Each time the animation has finished, it fires one bullet along dir if the weapon allows,
     * otherwise reloads or ticks the weapon. After three shots it watches in state 7.
     */
    private void popupFire() {
        if (animDone()) {
            int[] muzzle = muzzlePoint(8);
            if (Entity.canFire(frames)) {
                Entity bullet;
                (bullet = Entity.fireBullet(frames[0], muzzlePoint(8), MathUtil.dirs[dir], 4, -1)).palette = 1;
                spawnMuzzleFlash(muzzle);
                vars[1]++;
            } else if (Entity.needsReload(frames)) {
                Entity.reload(frames);
            } else {
                Entity.tickWeapon(frames);
            }
            if (vars[1] >= 3) {
                setPopupState(7);
            }
        }
    }

    /**
     * The player leaving radius params[1] * 4096 lowers the popup. Each finished animation aims
     * again at the nearest target. State 6 fires after params[3] ticks and state 7 lowers after
     * params[4].
     */
    private void popupWatch() {
        if (!MathUtil.inRange(pos, Entity.player.pos, params[1] * 4096)) {
            setPopupState(2);
            return;
        }
        vars[0]++;
        if (animDone()) {
            target = findTarget(params[1]);
            if (target != null) {
                dir = (byte) dirTo(target.pos);
                playAnim(88);
            }
        }
        if (state == 6) {
            if (vars[0] > params[3]) {
                setPopupState(3);
                return;
            }
        } else if (state == 7 && vars[0] > params[4]) {
            setPopupState(2);
        }
    }

    /**
     * vars[0] is the firing angle starting at 90, vars[1] the signed step count, and vars[3] the
     * sweep direction (1 increases).
     */
    private void initSpinner() {
        dir = 2;
        speed = 4;
        vars[0] = 90;
        vars[3] = 1;
        frames = Entity.createWeapon(1);
        Entity.reload(frames);
        collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
        state = 0;
        setFlag(16);
    }

    private void updateSpinner() {
        switch (state) {
            case 0:
                spinnerStart();
                return;
            case 1:
                spinnerFire();
                return;
            case 2:
                spinnerDying();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the linked entity byId[params[0]] onto the spinner once, then starts sweeping.
     */
    private void spinnerStart() {
        Entity.byId[params[0]].setPos(pos);
        startSpin();
    }

    /**
     * Sweeps the angle by params[2] per tick. When the step count reaches limit = params[1] /
     * params[2], it undoes that tick's step and reverses, so vars[1] stays within -(limit - 1) to
     * limit - 1. For params[1] = 60 and params[2] = 10, limit is 6 and the angle covers 50 either
     * side of its start. The muzzle sits 7344 out along the angle.
     */
    private void spinnerFire() {
        int step = params[2];
        if (vars[3] == 1) {
            vars[0] += step;
            vars[1]++;
        } else {
            vars[0] -= step;
            vars[1]--;
        }
        int limit = params[1] / params[2];
        if (Math.abs(vars[1]) >= limit) {
            if (vars[3] == 1) {
                vars[1]--;
                vars[0] -= step;
                vars[3] = 0;
            } else {
                vars[1]++;
                vars[0] += step;
                vars[3] = 1;
            }
        }
        int[] heading = MathUtil.vec2();
        MathUtil.fromAngle(256, vars[0], heading);
        int[] muzzle = MathUtil.vec2();
        MathUtil.scaleTo(7344, heading, muzzle);
        MathUtil.add(pos, muzzle, muzzle);
        if (Entity.canFire(frames)) {
            Entity bullet;
            (bullet = Entity.fireBullet(frames[0], muzzle, heading, 4, 0)).palette = 1;
        }
        // Maps the step count onto five frames with (vars[1] + limit) * 5 / (2 * limit). With
        // limit 6, vars[1] = -5 gives 0 (animation 97), 0 gives 2 (animation 99), and 5 gives 4,
        // which mirrors back to animation 97 with flag 1 set.
        int frameIndex;
        if ((frameIndex = (vars[1] + limit) * 5 / (2 * limit)) <= 2) {
            setAnim(97 + frameIndex);
            return;
        }
        setAnim(97 + (4 - frameIndex));
        setFlag(1);
    }

    /**
     * After the explosion animation, the linked entity is set to animation 23.
     */
    private void spinnerDying() {
        if (animDone()) {
            state = -1;
            destroy();
            Entity.byId[params[0]].setAnim(23);
        }
    }

    private void startSpin() {
        state = 1;
        playAnim(97);
        vars[1] = 0;
    }

    private void onSpinnerHit() {
        explode();
    }

    /**
     * Also reached from onHit for type 104. It sets hp to 0, spawns a blast entity and shakes the
     * screen.
     */
    public final void explode() {
        setAnim(100);
        state = 2;
        Entity blast;
        addEntity(blast = new Entity(23, 6, pos[0], pos[1], (byte) 0, (byte) 21));
        blast.setFlag(16);
        hp = 0;
        MathUtil.shake(5);
    }

    private void initTurret() {
        speed = 16;
        vars[0] = 4096 * params[0];
        frames = Entity.createWeapon(1);
        resetTurret();
    }

    /**
     * Converts the 16-step dir to an angle and subtracts 90: dir 4 gives 90 and then 0, while dir
     * 0 gives 270. vars[2] keeps this home angle for the limit in rotate.
     */
    private void resetTurret() {
        int angle = dir * 360 / 16;
        vars[1] = (angle - 90 + 360) % 360;
        vars[2] = vars[1];
        state = 3;
        playAnim(0);
        Entity.reload(frames);
    }

    /**
     * True unless other is the current partner, so a turret never blocks whoever is mounted on it.
     */
    private boolean isNotOperator(Entity other) {
        if (partner == null) {
            return true;
        }
        if (other == partner) {
            return false;
        }
        return true;
    }

    /**
     * State 3 waits for the player to mount, state 1 fires on every tick, and state 0 is idle.
     */
    private void updateTurret() {
        switch (state) {
            case 0:
                return;
            case 1:
                turretFire();
                break;
            case 3:
                checkMount();
                return;
            default:
                break;
        }
    }

    /**
     * While firing, draws the muzzle flash from sprite 3 with animation 54 + dir for dirs 0 to 8,
     * mirrored for the rest (dir 12 uses 58). It alternates between two frames on MathUtil.tick.
     */
    private void drawTurret(Graphics g, int camX, int camY) {
        if (sprite == null) {
            return;
        }
        super.draw(g, camX, camY);
        if (state == 1) {
            int flashFrame = 54 + dir;
            if (dir > 8) {
                flashFrame = 54 + (16 - dir);
            }
            Entity.spriteById(3).draw(g, flashFrame, MathUtil.tick % 2, MathUtil.toInt(pos[0]) - camX, MathUtil.toInt(pos[1]) - camY, drawFlags, 0, 0);
        }
    }

    /**
     * Measures from the centre of the turret box. With the player within 6144, it shows the hint
     * if the player has a required item, and pressing 16416 mounts the player and raises the
     * soldiers' alert at the turret.
     */
    private void checkMount() {
        if (Player.current.canInteract()) {
            int[] center = MathUtil.vec2();
            int[] box = getBounds();
            center[0] = box[0] + (box[2] - box[0]) / 2;
            center[1] = box[1] + (box[3] - box[1]) / 2;
            if (MathUtil.inRange(Player.current.pos, center, 6144)) {
                if (hasRequiredItem()) {
                    Player.current.hintTimer = 15;
                }
                if (MathUtil.pressed(16416)) {
                    mount(Entity.player);
                    startSlowMotion(pos);
                    MathUtil.clearInput();
                }
            }
        }
    }

    /**
     * Only for a player-mounted turret (vars[3] == 1) while the player is busy and holds neither
     * item.
     */
    private boolean shouldShowHint() {
        if (Entity.player.isBusy() && vars[3] == 1) {
            if (hasRequiredItem()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the two item ids params[3] and params[4].
     */
    private boolean hasRequiredItem() {
        for (int i = 0; i < 2; i++) {
            if (Entity.hasItem(params[3 + i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A player-mounted turret fires power 3 shots with no vertical velocity; an operator-held one
     * (vars[3] == 2) fires power 4 with palette 1. The muzzle sits 9792 out along angle vars[1],
     * shifted by -3264 in y.
     */
    private void turretFire() {
        if (shouldShowHint()) {
            Player.current.hintTimer = 15;
        }
        int unused = 0;
        int bulletPalette = 0;
        int power;
        if (vars[3] == 2) {
            power = 4;
            bulletPalette = 1;
        } else {
            power = 3;
        }
        int[] heading = MathUtil.vec2();
        MathUtil.fromAngle(256, vars[1], heading);
        int[] muzzle = MathUtil.vec2();
        MathUtil.scaleTo(9792, heading, muzzle);
        MathUtil.add(pos, muzzle, muzzle);
        muzzle[1] -= 3264;
        if (Entity.canFire(frames)) {
            Entity bullet = Entity.fireBullet(frames[0], muzzle, heading, power, 0);
            if (vars[3] == 1) {
                bullet.vel[2] = 0;
            }
            bullet.palette = bulletPalette;
        }
    }

    /**
     * Links the rider, starts firing and seats the rider at mountPoint. The player is handed this
     * turret through setVehicle and gets draw bit 536870912; on stages up to 3 a rotatable turret
     * also shows message 117. Any other rider marks the turret as operator-held.
     */
    private void mount(Entity rider) {
        this.partner = rider;
        startFiring();
        if (rider == Entity.player) {
            vars[3] = 1;
            Player.current.setVehicle(this);
            rider.drawFlags = MathUtil.setBits(rider.drawFlags, 536870912);
            if (MathUtil.stage <= 3 && params[1] != 0) {
                MathUtil.showMessage(MathUtil.strings[117], false);
            }
        } else {
            vars[3] = 2;
        }
        rider.stop();
        int[] seat = MathUtil.vec2();
        mountPoint(seat);
        rider.setPos(seat);
    }

    /**
     * Returns to the waiting state 3, clears the rider's draw bit and drops the link.
     */
    public final void dismount() {
        state = 3;
        vars[3] = 0;
        partner.drawFlags = MathUtil.clearBits(partner.drawFlags, 536870912);
        state = 3;
        playAnim(0);
        partner = null;
        z = 0;
    }

    /**
     * params[1] = 0 locks the turret, and params[1] = 2 rejects any angle more than params[2] from
     * the home angle vars[2]. An accepted angle sets the 16-way dir and restarts the idle or
     * firing animation. Example: with home 0, params[2] 30, current 20 and delta 10 the result is
     * 30, which is accepted; another 10 is refused.
     */
    public final void rotate(int delta) {
        if (params[1] == 0) {
            return;
        }
        int angle = (vars[1] + delta + 360) % 360;
        if (params[1] == 2 && Math.abs(angle - vars[2]) > params[2]) {
            return;
        }
        vars[1] = angle;
        int[] heading = MathUtil.vec2();
        MathUtil.fromAngle(256, vars[1], heading);
        dir = (byte) MathUtil.toDir16(heading);
        if (state == 0) {
            playAnim(0);
            return;
        }
        playAnim(9);
    }

    public final int mountPoint(int[] out) {
        return mountPointOffset(out, 3264, 0);
    }

    public final int mountPointAt(int[] out, int distance) {
        return mountPointOffset(out, distance, 0);
    }

    /**
     * The seat lies distance behind the turret, at angle vars[1] + 180 + angleOffset, shifted by
     * mountOffset. The return value halves the 16-way dir into an 8-way one for the rider.
     */
    public final int mountPointOffset(int[] out, int distance, int angleOffset) {
        int[] offset = MathUtil.vec2();
        MathUtil.fromAngle(distance, vars[1] + 180 + angleOffset, offset);
        MathUtil.add(offset, mountOffset, offset);
        MathUtil.add(pos, offset, out);
        return dir / 2;
    }

    private void startFiring() {
        state = 1;
        playAnim(9);
    }

    private void stopFiring() {
        state = 0;
        playAnim(0);
    }

    /**
     * Starts in state 4 so the first update mounts the turret.
     */
    private void initOperator() {
        vars[0] = 0;
        vars[1] = 0;
        vars[5] = 0;
        state = 4;
        collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
    }

    /**
     * On death the operator dismounts the turret and drops the link.
     */
    private void updateOperator() {
        if (wasHit) {
            wasHit = false;
            if (hp > 0) {
                stop();
            } else {
                state = 2;
                playAnim(50);
                stop();
                collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
                GameActor turret;
                (turret = (GameActor) this.partner).dismount();
                this.partner = null;
            }
        }
        switch (state) {
            case 0:
                operatorTrack();
                return;
            case 2:
                operatorDying();
                return;
            case 3:
                operatorWait();
                return;
            case 4:
                operatorMount();
                return;
            case 5:
                operatorSweepFire();
                break;
            default:
                break;
        }
    }

    private void operatorDying() {
        if (animDone()) {
            state = -1;
            destroy();
        }
    }

    /**
     * Mounts byId[params[0]], copies its home angle into vars[3] and sits at the seat. A non-zero
     * params[3] starts a sweep; otherwise the operator waits with the turret stopped.
     */
    private void operatorMount() {
        this.partner = Entity.byId[params[0]];
        GameActor turret;
        (turret = (GameActor) this.partner).mount(this);
        vars[3] = turret.vars[2];
        int[] seat = MathUtil.vec2();
        dir = (byte) turret.mountPoint(seat);
        setPos(seat);
        playAnim(30);
        if (params[3] != 0) {
            operatorStartSweep();
            return;
        }
        operatorStop();
    }

    /**
     * Opens fire when the alert is active or a target is found within params[2]; both checks run
     * on every tick.
     */
    private void operatorWait() {
        if (slowMotionActive) {
            operatorStartFire();
        }
        if ((target = findTarget(params[2])) != null) {
            operatorStartFire();
        }
    }

    /**
     * vars[4] counts steps and vars[5] holds the direction. Reaching limit = params[4] / params[5]
     * reverses without rotating on that tick. With params[4] = 90 and params[5] = 10 the limit is
     * 9: the turret turns 10 per tick for eight ticks, skips one, then turns back.
     */
    private void operatorSweep() {
        int unused = 0;
        int step;
        if (vars[5] == 0) {
            step = params[5];
            vars[4]++;
        } else {
            step = -params[5];
            vars[4]--;
        }
        int limit = params[4] / params[5];
        if (Math.abs(vars[4]) >= limit) {
            if (vars[5] == 0) {
                vars[4]--;
                vars[5] = 1;
                return;
            }
            vars[4]++;
            vars[5] = 0;
            return;
        }
        GameActor turret;
        (turret = (GameActor) this.partner).rotate(step);
    }

    /**
     * Also resets the tracking counter vars[0].
     */
    private void operatorStartFire() {
        GameActor turret;
        (turret = (GameActor) this.partner).startFiring();
        state = 0;
        vars[0] = 0;
    }

    private void operatorStartSweep() {
        operatorStartFire();
        state = 5;
    }

    private void operatorStop() {
        GameActor turret;
        (turret = (GameActor) this.partner).stopFiring();
        state = 3;
    }

    /**
     * Keeps the operator seated as the turret turns. A negative params[3] sweeps forever;
     * otherwise the sweep stops after params[3] ticks counted in vars[2].
     */
    private void operatorSweepFire() {
        int[] seat = MathUtil.vec2();
        dir = (byte) ((GameActor) partner).mountPoint(seat);
        setPos(seat);
        playAnim(30);
        operatorSweep();
        if (params[3] < 0) {
            return;
        }
        vars[2]++;
        if (vars[2] > params[3]) {
            operatorStop();
        }
    }

    /**
     * Every params[1] ticks, turns the turret by 10 toward the player, choosing the side by the
     * sign of the cross product of the barrel heading and the player offset, then seats the
     * operator again.
     */
    private void operatorTrack() {
        vars[0]++;
        if (vars[0] >= params[1]) {
            vars[0] = 0;
            int[] toPlayer = MathUtil.diff(Entity.player.pos, pos);
            GameActor turret = (GameActor) this.partner;
            int[] heading = MathUtil.vec2();
            MathUtil.fromAngle(256, turret.vars[1], heading);
            int side;
            if ((side = MathUtil.cross(heading, toPlayer)) > 0) {
                turret.rotate(10);
            } else if (side < 0) {
                turret.rotate(-10);
            }
            int[] seat = MathUtil.vec2();
            dir = (byte) turret.mountPoint(seat);
            setPos(seat);
            playAnim(30);
        }
    }

    private int[] vehicleBounds() {
        int[] box = MathUtil.rect();
        MathUtil.placeRect(pickupBounds, box, pos);
        return box;
    }

    /**
     * The units and tens digits of params[1] give the body and turret directions (42 gives body 2
     * and turret 4). They are stored as octants in vars[3] and vars[4] and as angles in vars[1]
     * and vars[2]. vars[11] is the direction that steering aims for, and vars[10] is the target
     * range params[4] * 4096. The turret is a separate Entity in partner. A params[0] other than
     * -1 loads that script and marks the vehicle scripted with vars[14] = 1; otherwise it waits
     * parked.
     */
    private void initVehicle() {
        frames = Entity.createWeapon(7);
        Entity.reload(frames);
        if (params[2] == 1) {
            collisionFlags = 3;
        } else {
            collisionFlags = 4;
        }
        vars[3] = params[1] % 10;
        vars[4] = params[1] / 10 % 10;
        vars[1] = MathUtil.dirToAngle(vars[3]);
        vars[2] = MathUtil.dirToAngle(vars[4]);
        vars[11] = vars[4];
        vars[23] = 0;
        vars[10] = params[4] * 4096;
        speed = 8;
        palette = params[2];
        vars[7] = params[0];
        partner = new Entity(24, 8, 0, 0, MathUtil.zero, MathUtil.zero, null, (byte) 107);
        partner.palette = params[2];
        setBodyState(2);
        setTurretState(4);
        spawnCrosshair();
        if (params[0] != -1) {
            scriptState = Entity.newScriptState();
            Entity.loadScript(scriptState, params[0]);
            vars[14] = 1;
            setBodyState(0);
            setTurretState(0);
        }
    }

    /**
     * vars[5] holds this tick's commands: 1 forward, 2 reverse, 4 and 8 turn the body by +45 and
     * -45, 16 fires, and 32 and 64 turn the turret by +45 and -45. handleInput clears and refills
     * it.
     */
    private void pressInput(int bits) {
        vars[5] = MathUtil.setBits(vars[5], bits);
    }

    private void releaseInput(int bits) {
        vars[5] = MathUtil.clearBits(vars[5], bits);
    }

    private void clearInputs() {
        vars[5] = 0;
    }

    /**
     * Ignored when dead or in states 7 and 3. A held direction whose box 816 ahead is free drives
     * straight that way and ends handling. Otherwise direction keys are read relative to the body:
     * with body octant 2, key mask 8768 presses forward, 4240 presses reverse, and 1028 sets
     * vars[11] to 0 so steerBody turns toward it.
     */
    public final void handleInput() {
        if (hp <= 0) {
            return;
        }
        clearInputs();
        if (state != 7 && state != 3) {
            if (MathUtil.held(16350)) {
                int moveDir = -1;
                if (MathUtil.held(1028)) {
                    moveDir = 0;
                } else if (MathUtil.held(2304)) {
                    moveDir = 4;
                } else if (MathUtil.held(4112)) {
                    moveDir = 6;
                } else if (MathUtil.held(8256)) {
                    moveDir = 2;
                }
                if (moveDir != -1) {
                    int[] ahead = MathUtil.vec2();
                    MathUtil.scaleTo(816, MathUtil.dirs[moveDir], ahead);
                    MathUtil.add(pos, ahead, ahead);
                    int[] box = MathUtil.rect();
                    MathUtil.placeRect(pickupBounds, box, ahead);
                    if (MathUtil.isAreaFree(box, 8, null)) {
                        MathUtil.scaleTo(816, MathUtil.dirs[moveDir], vel);
                        setBodyState(1);
                        return;
                    }
                }
            }
            if (MathUtil.held(1028)) {
                if (vars[3] == 0) {
                    pressInput(1);
                } else if (vars[3] == 4) {
                    pressInput(2);
                } else {
                    vars[11] = 0;
                }
            } else if (MathUtil.held(8768)) {
                if (vars[3] == 2) {
                    pressInput(1);
                } else if (vars[3] == 6) {
                    pressInput(2);
                } else {
                    vars[11] = 2;
                }
            } else if (MathUtil.held(2304)) {
                if (vars[3] == 4) {
                    pressInput(1);
                } else if (vars[3] == 0) {
                    pressInput(2);
                } else {
                    vars[11] = 4;
                }
            } else if (MathUtil.held(4240)) {
                if (vars[3] == 6) {
                    pressInput(1);
                } else if (vars[3] == 2) {
                    pressInput(2);
                } else {
                    vars[11] = 6;
                }
            }
            // Keys 8 and 2 turn the turret, and 16416 fires while the weapon does not need
            // reloading.
            if (MathUtil.pressed(8)) {
                pressInput(32);
            }
            if (MathUtil.pressed(2)) {
                pressInput(64);
            }
            if (MathUtil.held(16416) && !Entity.needsReload(frames)) {
                pressInput(16);
            }
            // The body steers only when neither forward nor reverse is pressed.
            if (!MathUtil.hasBits(vars[5], 3)) {
                steerBody();
            }
            return;
        }
    }

    /**
     * Presses a turret turn toward vars[11] by the sign of turnDelta. The cooldown vars[13] = 2
     * makes presses land on every other call.
     */
    private void steerTurret() {
        if (vars[13] > 0) {
            vars[13]--;
        }
        if (vars[13] == 0) {
            int turn;
            if ((turn = MathUtil.turnDelta(vars[4], vars[11])) > 0) {
                pressInput(32);
                vars[13] = 2;
                return;
            }
            if (turn < 0) {
                pressInput(64);
                vars[13] = 2;
            }
        }
    }

    /**
     * Same as steerTurret for the body, with vars[12] as the cooldown.
     */
    private void steerBody() {
        if (vars[12] > 0) {
            vars[12]--;
        }
        if (vars[12] == 0) {
            int turn;
            if ((turn = MathUtil.turnDelta(vars[3], vars[11])) > 0) {
                pressInput(4);
                vars[12] = 2;
                return;
            }
            if (turn < 0) {
                pressInput(8);
                vars[12] = 2;
            }
        }
    }

    /**
     * Clamps hp to maxHp and replays the current body and turret states, because playVehicleAnim
     * picks damaged or undamaged animations from hp.
     */
    public final void heal(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
        setBodyState(state);
        setTurretState(subState);
    }

    /**
     * Creates the crosshair entity in children[0], linked back, registered and hidden; drawVehicle
     * shows and moves it.
     */
    private void spawnCrosshair() {
        int unused = 0;
        int crosshairAnim;
        if (params[2] == 1) {
            crosshairAnim = 21;
        } else {
            crosshairAnim = 22;
        }
        Entity crosshair;
        (crosshair = new Entity(16, crosshairAnim, pos[0], pos[1], (byte) 0, (byte) 0)).z = 65536;
        crosshair.setFlag(16);
        Entity.register(crosshair);
        crosshair.partner = this;
        crosshair.setFlag(8388608);
        children[0] = crosshair;
    }

    /**
     * Recreates the crosshair if it was removed. A pending hit takes the whole tick. Otherwise a
     * vehicle with a script id (vars[7] != -1) steps its script before the body and turret
     * updates.
     */
    private void updateVehicle() {
        if (children[0] == null || children[0].removed) {
            spawnCrosshair();
        }
        if (wasHit) {
            wasHit = false;
            onVehicleHit();
            return;
        }
        if (vars[7] != -1) {
            runScript();
        }
        updateVehicleBody();
        updateTurretPart();
    }

    private void vehicleDamage(int amount) {
        takeVehicleDamage(amount);
    }

    /**
     * Like findTarget but with no visibility or range checks: returns the position of the nearest
     * of the first five active category-0 entities.
     */
    private boolean nearestTargetPos(int[] out) {
        int found = 0;
        int[] candidates = new int[10];
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i] != null && Entity.entities[i].active && Entity.entities[i].category == 0) {
                candidates[2 * found + 0] = i;
                candidates[2 * found + 1] = MathUtil.dist(pos[0] - Entity.entities[i].pos[0], pos[1] - Entity.entities[i].pos[1]);
                if (++found >= 5) {
                    break;
                }
            }
        }
        if (found == 0) {
            return false;
        }
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < found; i++) {
            if (candidates[2 * i + 1] < best) {
                best = candidates[2 * i + 1];
                bestIndex = candidates[2 * i + 0];
            }
        }
        MathUtil.copy(out, Entity.entities[bestIndex].pos);
        return true;
    }

    /**
     * Runs only with auto-aim on and outside cutscenes. Manual turret presses are dropped, and the
     * turret steers toward the nearest category-0 entity, or the player when there is none, with
     * that position as the aim point.
     */
    private void autoAim() {
        if (vars[18] == 0) {
            return;
        }
        if (MathUtil.cutscene) {
            return;
        }
        releaseInput(96);
        int[] aim = MathUtil.vec2();
        if (nearestTargetPos(aim)) {
            vars[11] = MathUtil.dirBetween(aim, pos);
            vars[19] = aim[0];
            vars[20] = aim[1];
        } else {
            vars[11] = dirToPlayer();
            vars[19] = Entity.player.pos[0];
            vars[20] = Entity.player.pos[1];
        }
        steerTurret();
    }

    /**
     * Switches the turret straight into auto-fire, subState 3.
     */
    private void enableAutoAim() {
        vars[18] = 1;
        setTurretState(3);
    }

    private void disableAutoAim() {
        vars[18] = 0;
    }

    /**
     * Clears input first. A wreck (state 5) with no hp left is replaced by a wreck entity, and a
     * live vehicle plays the recover states. A dead vehicle with the player aboard and marked by
     * markWrecked explodes: flag 16384, a screen flash, frozen actors and a camera focus, and
     * updateExplosion finishes it. Otherwise it becomes a wreck at once and a player aboard is
     * killed.
     */
    private void onVehicleHit() {
        clearInputs();
        if (state == 5) {
            if (hp <= 0) {
                destroy();
                Entity wreck;
                (wreck = new Entity(23, 17, pos[0], pos[1], (byte) 0, (byte) 21)).z = 65536;
                Entity.register(wreck);
            }
            return;
        }
        if (hp > 0) {
            setBodyState(3);
            setTurretState(5);
            return;
        }
        if (vars[22] == 1 && vars[15] == 1) {
            setBodyState(6);
            setTurretState(9);
            setFlag(16384);
            MathUtil.flashScreen(6, 6);
            MathUtil.freezeActor(this);
            MathUtil.freezePlayer(Player.current);
            if (vars[15] == 1) {
                Entity.focusCamera(Player.viewport, 1, this, 10, 30);
                return;
            }
        } else {
            setBodyState(4);
            setTurretState(6);
            if (vars[15] == 1) {
                Entity.player.clearFlag(16384);
                Entity.player.damage(99999);
            }
        }
    }

    /**
     * After the hit animation, auto-aim resumes auto-fire and an unscripted vehicle without the
     * player parks again. Any other vehicle resumes with the scripted velocity saved in vars[24]
     * and vars[25].
     */
    private void vehicleRecover() {
        if (animDone()) {
            if (vars[18] == 1) {
                setTurretState(3);
                setBodyState(0);
                return;
            }
            if (params[0] == -1 && vars[15] == 0) {
                setBodyState(2);
                setTurretState(4);
                return;
            }
            setBodyState(0);
            setTurretState(0);
            vel[0] = vars[24];
            vel[1] = vars[25];
        }
    }

    /**
     * Moves to the final wreck state with collisionFlags 127. setBodyState(5) may reset hp to
     * params[8], so the wreck itself can still be destroyed.
     */
    private void vehicleWrecked() {
        if (animDone()) {
            setBodyState(5);
            setTurretState(7);
            collisionFlags = 127;
        }
    }

    /**
     * With the player aboard, the crosshair shows except in turret substates 1, 4, 6 and 7.
     * Otherwise it shows only for variant params[2] == 1 in substates 1, 3 and 8.
     */
    private boolean showsCrosshair() {
        if (vars[15] == 1) {
            switch (subState) {
                case 1:
                case 4:
                case 6:
                case 7:
                    return false;
                default:
                    return true;
            }
        }
        if (params[2] == 1) {
            switch (subState) {
                case 1:
                case 3:
                case 8:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * part 0 is the body (this) and part 1 the turret (partner). The id is pose * 5, plus 30 for
     * the body, plus 60 for variant params[2] == 1. At half hp or less, pose 1 swaps in a damaged
     * base before the variant offset is added, and pose 2 an absolute id after it. Examples:
     * turret pose 2 at full hp, variant 0, gives 10; body pose 1 at half hp, variant 1, gives 45 +
     * 60 = 105.
     */
    private void playVehicleAnim(int part, int pose) {
        int animId = -1;
        switch (pose) {
            case 0:
                animId = 0;
                break;
            case 1:
                animId = 5;
                break;
            case 2:
                animId = 10;
                break;
            case 3:
                animId = 15;
                break;
            case 4:
                animId = 20;
                break;
            case 5:
                animId = 25;
                break;
            default:
                break;
        }
        if (part == 0) {
            animId += 30;
        }
        if (pose == 1 && hp <= maxHp / 2) {
            if (part == 0) {
                animId = 45;
            } else {
                animId = 15;
            }
        }
        if (params[2] == 1) {
            animId += 60;
        }
        if (pose == 2 && hp <= maxHp / 2) {
            if (params[2] == 1) {
                if (part == 0) {
                    animId = 105;
                } else {
                    animId = 142;
                }
            } else if (part == 0) {
                animId = 45;
            } else {
                animId = 137;
            }
        }
        if (part == 0) {
            playAnim(animId);
            return;
        }
        partner.playAnim(animId);
    }

    /**
     * During cutscenes the vehicle draws nothing and its crosshair is hidden. Otherwise it draws
     * the body, then the turret, then the crosshair at the aim point (vars[19], vars[20]) when
     * showsCrosshair allows, with animation 34 in turret subState 2.
     */
    private void drawVehicle(Graphics g, int camX, int camY) {
        if (MathUtil.cutscene) {
            children[0].setFlag(8388608);
            return;
        }
        if (children[0] == null) {
            return;
        }
        children[0].clearFlag(8388608);
        super.draw(g, camX, camY);
        partner.draw(g, camX, camY);
        if (showsCrosshair()) {
            int unused = 0;
            int crosshairAnim;
            if (subState == 2) {
                crosshairAnim = 34;
            } else if (params[2] == 1) {
                crosshairAnim = 21;
            } else {
                crosshairAnim = 22;
            }
            children[0].changeAnim(crosshairAnim);
            int[] aimPos = MathUtil.vec(vars[19], vars[20]);
            children[0].setPos(aimPos);
            children[0].clearFlag(8388608);
            return;
        }
        children[0].setFlag(8388608);
    }

    /**
     * applyBodyTurn runs after the state step, so turn presses from handleInput, steerBody or
     * turnBody all take effect in this tick.
     */
    private void updateVehicleBody() {
        switch (state) {
            case 0:
                vehicleIdle();
                break;
            case 1:
                vehicleDrive();
                break;
            case 2:
                checkEnter();
                break;
            case 3:
                vehicleRecover();
                break;
            case 4:
                vehicleWrecked();
                break;
            case 6:
                updateExplosion();
                break;
            case 7:
                turnBody();
                break;
            default:
                break;
        }
        applyBodyTurn();
    }

    /**
     * State 7, set by vehicleMove, turns the body toward vars[11] until the octants match, taking
     * the +45 side when turnDelta is 0.
     */
    private void turnBody() {
        if (vars[3] == vars[11]) {
            setBodyState(0);
            return;
        }
        if (vars[12] > 0) {
            vars[12]--;
        }
        if (vars[12] == 0) {
            int turn;
            if ((turn = MathUtil.turnDelta(vars[3], vars[11])) >= 0) {
                pressInput(4);
                vars[12] = 2;
                return;
            }
            if (turn < 0) {
                pressInput(8);
                vars[12] = 2;
            }
        }
    }

    /**
     * On the 31st tick of the explosion the vehicle becomes a wreck and a player aboard is killed.
     */
    private void updateExplosion() {
        vars[0]++;
        if (vars[0] > 30) {
            setBodyState(4);
            setTurretState(6);
            clearFlag(16384);
            if (vars[15] == 1) {
                Entity.player.clearFlag(16384);
                Entity.player.damage(99999);
            }
        }
    }

    private void vehicleIdle() {
        if (MathUtil.hasBits(vars[5], 3)) {
            setBodyState(1);
        }
    }

    /**
     * While forward or reverse is pressed, accelerate handles movement. Otherwise the vehicle
     * coasts with friction until stopped, then idles. Tracks are laid either way.
     */
    private void vehicleDrive() {
        if (MathUtil.hasBits(vars[5], 3)) {
            if (MathUtil.hasBits(vars[5], 1)) {
                accelerate(0);
            }
            if (MathUtil.hasBits(vars[5], 2)) {
                accelerate(1);
            }
        } else if (MathUtil.length(vel) == 0) {
            setBodyState(0);
        } else {
            applyFriction();
            if (vars[14] == 1) {
                moveFree();
            } else {
                applyVelocity();
            }
        }
        leaveTracks();
    }

    /**
     * Every state faces the body along vars[3]. States 0 and 2 also stop the vehicle, 6 resets the
     * explosion timer and then shares the animation of 3, and 5 can reset hp to params[8].
     */
    private void setBodyState(int next) {
        switch (next) {
            case 0:
                dir = (byte) vars[3];
                playVehicleAnim(0, 1);
                stop();
                break;
            case 1:
                dir = (byte) vars[3];
                playVehicleAnim(0, 1);
                break;
            case 2:
                dir = (byte) vars[3];
                playVehicleAnim(0, 0);
                stop();
                break;
            case 6:
                vars[0] = 0;
                // falls through
            case 3:
                dir = (byte) vars[3];
                playVehicleAnim(0, 3);
                break;
            case 4:
                dir = (byte) vars[3];
                playVehicleAnim(0, 4);
                break;
            case 5:
                dir = (byte) vars[3];
                playVehicleAnim(0, 5);
                if (params[8] != -1) {
                    hp = params[8];
                }
                break;
            case 7:
                dir = (byte) vars[3];
                playVehicleAnim(0, 0);
                break;
            default:
                break;
        }
        state = next;
    }

    private void applyBodyTurn() {
        if (MathUtil.hasBits(vars[5], 4)) {
            turnBodyBy(45);
        }
        if (MathUtil.hasBits(vars[5], 8)) {
            turnBodyBy(-45);
        }
    }

    /**
     * The turret entity copies the body's position first. With the player aboard the aim point
     * follows targets; otherwise it stays straight ahead.
     */
    private void updateTurretPart() {
        MathUtil.copy3(partner.pos, pos);
        switch (subState) {
            case 0:
                turretIdle();
                break;
            case 1:
                turretRecoil();
                break;
            case 2:
                turretFireEnd();
                break;
            case 3:
                turretAutoFire();
                break;
            case 8:
                turretCooldown();
                break;
            default:
                break;
        }
        applyTurretTurn();
        if (vars[15] == 1) {
            aimAtTargets();
        } else {
            aimForward();
        }
        reloadAmmo();
        partner.animate();
        partner.refreshBounds();
        Entity.tickWeapon(frames);
    }

    /**
     * Only with the player aboard: while the weapon needs reloading, one round is added every 51
     * ticks, since vars[23] must exceed 50.
     */
    private void reloadAmmo() {
        if (vars[15] == 0) {
            return;
        }
        if (Entity.needsReload(frames)) {
            vars[23]++;
            if (vars[23] > 50) {
                Entity.addAmmo(frames, 1);
                vars[23] = 0;
            }
        }
    }

    /**
     * A fire press fires the cannon when the player is aboard and starts auto-fire otherwise.
     * While the body is idle or driving, the turret copies the body's frame timing.
     */
    private void turretIdle() {
        if (MathUtil.hasBits(vars[5], 16)) {
            if (vars[15] == 1) {
                setTurretState(1);
            } else {
                setTurretState(3);
            }
        }
        if ((state == 0 || state == 1) && frame != partner.frame) {
            partner.frame = frame;
            partner.frameTime = frameTime;
        }
    }

    /**
     * Waits for the turret firing animation, then sets the body back to idle.
     */
    private void turretRecoil() {
        if (partner.animDone()) {
            setTurretState(2);
            setBodyState(0);
        }
    }

    /**
     * Waits for the weapon's recoil, then returns to auto-fire or idle.
     */
    private void turretFireEnd() {
        if (Entity.recoilDone(frames)) {
            if (vars[18] == 1) {
                setTurretState(3);
            } else {
                setTurretState(0);
            }
            syncTurretFrame();
        }
    }

    /**
     * Sets the turret one frame ahead of the body, wrapping by the body animation's frame count:
     * frame 3 of 4 gives 0.
     */
    private void syncTurretFrame() {
        int count = sprite.getFrameCount(anim);
        partner.frame = (frame + 1) % count;
        partner.frameTime = frameTime;
    }

    /**
     * The cannon fires (subState 1) six ticks after the auto-fire window ends.
     */
    private void turretCooldown() {
        vars[6]++;
        if (vars[6] > 5) {
            setTurretState(1);
        }
    }

    /**
     * Aims for 11 ticks, counted in vars[6], then moves to the cooldown.
     */
    private void turretAutoFire() {
        autoAim();
        vars[6]++;
        if (vars[6] > 10) {
            setTurretState(8);
            if (vars[18] == 1) {
                releaseInput(96);
            }
        }
    }

    /**
     * The aim point follows the nearest target in a 30 cone within range vars[10]. A target in a
     * 45 cone whose type is not in kickOffsets also draws machine-gun fire. With no target the aim
     * goes straight ahead, and substates 6, 7 and 9 change nothing.
     */
    private void aimAtTargets() {
        if (subState != 7 && subState != 9 && subState != 6) {
            Entity nearest;
            if ((nearest = findVehicleTarget(30, vars[10], null)) == null) {
                aimForward();
                return;
            }
            vars[19] = nearest.pos[0];
            vars[20] = nearest.pos[1];
            Entity close;
            if ((close = findVehicleTarget(45, vars[10], kickOffsets)) != null) {
                fireMachineGun(close);
            }
            return;
        }
    }

    /**
     * Places the aim point params[5] * 4096 ahead along the turret octant, shifted by
     * leftOffsets[params[2]].
     */
    private void aimForward() {
        int turretDir = vars[4];
        int[] aim = MathUtil.vec2();
        MathUtil.scaleTo(params[5] * 4096, MathUtil.dirs[turretDir], aim);
        MathUtil.add(pos, aim, aim);
        aim[1] += leftOffsets[params[2]];
        vars[19] = aim[0];
        vars[20] = aim[1];
    }

    /**
     * Type 36 always counts, a type 107 only while alive; for everything else canBeHit decides.
     */
    private static boolean isValidTarget(Entity e) {
        switch (e.type) {
            case 36:
                return true;
            case 107:
                if (e.hp <= 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return e.canBeHit();
    }

    /**
     * Records, by entity slot, the distance of each qualifying entity in the turret's cone. Once a
     * soldier (type 100) has been seen, later non-soldiers are not recorded, though earlier ones
     * stay. A recorded distance of 0 counts as unrecorded. Returns the entity with the smallest
     * distance, or null.
     */
    private Entity findVehicleTarget(int angle, int range, int[] ignoreTypes) {
        int[] distances = new int[Entity.entityCount];
        int[] delta = MathUtil.vec2();
        int found = 0;
        int sawSoldier = 0;
        int excluded = 0;
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i] != null && Entity.entities[i] != this && Entity.entities[i].active && Entity.entities[i] != Entity.player && Entity.entities[i].isHittable()
                    && isValidTarget(Entity.entities[i]) && Entity.entities[i].type != 107) {
                if (ignoreTypes != null) {
                    for (int j = 0; j < ignoreTypes.length; j++) {
                        if (Entity.entities[i].type == ignoreTypes[j]) {
                            excluded = 1;
                            break;
                        }
                    }
                }
                if (excluded != 0) {
                    excluded = 0;
                } else if (MathUtil.inCone(pos, Entity.entities[i].pos, MathUtil.dirs[vars[4]], range, angle)) {
                    if (Entity.entities[i].type == 100) {
                        sawSoldier = 1;
                    }
                    if (sawSoldier == 0 || Entity.entities[i].type == 100) {
                        MathUtil.diffInto(pos, Entity.entities[i].pos, delta);
                        distances[i] = MathUtil.length(delta);
                        found++;
                    }
                }
            }
        }
        if (found == 0) {
            return null;
        }
        int bestIndex = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < Entity.entityCount; i++) {
            if (distances[i] != 0 && distances[i] < best) {
                bestIndex = i;
                best = distances[i];
            }
        }
        if (bestIndex == -1) {
            return null;
        }
        return Entity.entities[bestIndex];
    }

    /**
     * Fires on every other call, as vars[26] skips one. Turret directions up to 4 use their
     * gunOffsets pair directly; higher ones mirror pair 8 - dir, so direction 6 turns (15, -20)
     * into (-15, -20). Power is 4 when collisionFlags is 3 and 3 otherwise.
     */
    private void fireMachineGun(Entity aim) {
        if (vars[26] > 0) {
            vars[26]--;
            return;
        }
        int[] heading = MathUtil.diff(aim.pos, pos);
        int unused = 0;
        int power;
        if (collisionFlags == 3) {
            power = 4;
        } else {
            power = 3;
        }
        vars[26] = 1;
        int[] muzzle = MathUtil.clone2(pos);
        byte turretDir;
        if ((turretDir = partner.dir) <= 4) {
            muzzle[0] += MathUtil.toFixed(gunOffsets[turretDir * 2 + 0]);
            muzzle[1] += MathUtil.toFixed(gunOffsets[turretDir * 2 + 1]);
        } else {
            muzzle[0] -= MathUtil.toFixed(gunOffsets[(8 - turretDir) * 2 + 0]);
            muzzle[1] += MathUtil.toFixed(gunOffsets[(8 - turretDir) * 2 + 1]);
        }
        Entity.fireBullet(9, muzzle, heading, power, 0);
        Entity flash;
        (flash = new Entity(24, 129, pos[0], pos[1], (byte) turretDir, (byte) 21)).z = 4080;
        addEntity(flash);
    }

    /**
     * Substates are 0 idle, 1 cannon fire (fires at once and plays firing on both parts), 2
     * waiting for recoil, 3 auto-fire, 4 parked, 5 and 9 hit, 6 destroyed, 7 wrecked and 8
     * cooldown. Substates 2, 3 and 8 restart the timer vars[6].
     */
    private void setTurretState(int next) {
        switch (next) {
            case 0:
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 1);
                break;
            case 1:
                fireCannon();
                playVehicleAnim(1, 2);
                playVehicleAnim(0, 2);
                break;
            case 2:
                vars[6] = 0;
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 1);
                break;
            case 3:
                vars[6] = 0;
                playVehicleAnim(1, 1);
                break;
            case 4:
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 0);
                break;
            case 5:
            case 9:
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 3);
                break;
            case 6:
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 4);
                break;
            case 7:
                partner.dir = (byte) vars[4];
                playVehicleAnim(1, 5);
                break;
            case 8:
                vars[6] = 0;
                break;
            default:
                break;
        }
        subState = next;
    }

    /**
     * With the player aboard the cannon needs ammo. When vars[17] is 1 (script key 20), an
     * unmanned vehicle aims straight at a visible player and turns the turret to match, and a
     * marker entity appears at a fixed offset from the camera. The shot's range is the distance
     * from the muzzle to the aim point.
     */
    private void fireCannon() {
        if (vars[15] == 1 && !Entity.canFire(frames)) {
            return;
        }
        int turretDir = vars[4];
        int[] heading = MathUtil.clone2(MathUtil.dirs[turretDir]);
        if (vars[17] == 1) {
            if (!Entity.player.isInvisible() && vars[15] == 0) {
                MathUtil.normalize(heading = MathUtil.diff(Entity.player.pos, pos));
                vars[4] = dirToPlayer();
            }
            Entity marker;
            addEntity(marker = new Entity(23, 25, MathUtil.toFixed(MathUtil.camera[0]) + 22528, MathUtil.toFixed(MathUtil.camera[1]) + 26624, (byte) 0, (byte) 21));
        }
        int[] muzzle = MathUtil.vec3();
        muzzlePos(muzzle, heading);
        int unused = 0;
        int power;
        if (collisionFlags == 3) {
            power = 4;
        } else {
            power = 3;
        }
        int[] aimPos;
        (aimPos = MathUtil.vec2())[0] = vars[19];
        aimPos[1] = vars[20];
        int range = MathUtil.length(MathUtil.diff(aimPos, muzzle));
        Entity.fireBulletAt(frames[0], muzzle, heading, power, 0, range);
    }

    /**
     * Places the muzzle gravityStep[params[2]] along the line to the aim point, shifted by
     * leftOffsets[params[2]]. It also returns the normalised heading when headingOut is given.
     */
    private void muzzlePos(int[] out, int[] headingOut) {
        int[] aimPos;
        (aimPos = MathUtil.vec2())[0] = vars[19];
        aimPos[1] = vars[20];
        int[] heading;
        MathUtil.normalize(heading = MathUtil.diff(aimPos, pos));
        if (headingOut != null) {
            MathUtil.copy(headingOut, heading);
        }
        int[] offset = MathUtil.vec2();
        MathUtil.scaleTo(gravityStep[params[2]], heading, offset);
        MathUtil.add(pos, offset, offset);
        offset[1] += leftOffsets[params[2]];
        MathUtil.copy(out, offset);
    }

    private void applyTurretTurn() {
        if (MathUtil.hasBits(vars[5], 32)) {
            turnTurretBy(45);
        }
        if (MathUtil.hasBits(vars[5], 64)) {
            turnTurretBy(-45);
        }
    }

    /**
     * Takes 244 off the speed per call along the current velocity, and stops the vehicle when it
     * is slower than that.
     */
    private void applyFriction() {
        int currentSpeed;
        if ((currentSpeed = MathUtil.length(vel)) < 244) {
            stop();
            return;
        }
        int[] brake = MathUtil.vec2();
        MathUtil.normalizeInto(vel, brake);
        MathUtil.scaleTo(-244, brake, brake);
        MathUtil.add(vel, brake, vel);
    }

    /**
     * Below the top speed params[3], adds 325 along the body octant, negated for reverse. From
     * near standstill (speed under 4) the velocity is set to the kick params[7] instead, and the
     * result is capped at params[3]. Friction then applies before moving, so driving speed settles
     * below the cap. Example: top 2000 and speed 1900 forward give 2225, capped to 2000, then
     * 1756.
     */
    private void accelerate(int direction) {
        int currentSpeed;
        if ((currentSpeed = MathUtil.length(vel)) < params[3]) {
            int bodyDir = vars[3];
            int[] push = MathUtil.vec2();
            int force;
            if (direction == 0) {
                force = 325;
            } else {
                force = -325;
            }
            MathUtil.scaleTo(force, MathUtil.dirs[bodyDir], push);
            MathUtil.add(vel, push, vel);
            if (currentSpeed < 4) {
                int unused = 0;
                int kick;
                if (direction == 0) {
                    kick = params[7];
                } else {
                    kick = -params[7];
                }
                MathUtil.scaleTo(kick, MathUtil.dirs[bodyDir], vel);
            }
            int newSpeed;
            if ((newSpeed = MathUtil.length(vel)) > params[3]) {
                MathUtil.normalize(vel);
                MathUtil.setLength(params[3], vel);
            }
        }
        applyFriction();
        if (vars[14] == 1) {
            moveFree();
            return;
        }
        applyVelocity();
    }

    /**
     * Outside stages 9 and 10, every fifth call spawns a track mark along the 16-way form of the
     * movement heading, unless the vehicle is nearly stopped.
     */
    private void leaveTracks() {
        if (MathUtil.stage != 9 && MathUtil.stage != 10) {
            vars[29]++;
            vars[29] %= 5;
            if (vars[29] == 0) {
                if (MathUtil.length(vel) < 4) {
                    return;
                }
                int heading;
                int trackDir = MathUtil.dir8To16(heading = MathUtil.heading(vel));
                Entity.spawnTrack(pos, trackDir);
            }
            return;
        }
    }

    /**
     * Hits below params[6] are ignored. Damage to a wreck (state 5) flags a hit, so onVehicleHit
     * can remove the wreck once its hp is gone.
     */
    private void takeVehicleDamage(int amount) {
        if (amount < params[6]) {
            return;
        }
        super.damage(amount);
        if (state == 5) {
            wasHit = true;
        }
    }

    /**
     * Applies delta. With both velocity components non-zero it moves with collision. Otherwise it
     * reads direction input: the body's own octant steps 816 ahead when free, laying a track when
     * vars[29] is 0, and any other octant starts a turn toward it in state 7.
     */
    private void vehicleMove(int[] delta) {
        MathUtil.add(pos, delta, pos);
        if (vel[0] != 0 && vel[1] != 0) {
            moveWithCollision();
        } else {
            int inputDir;
            if ((inputDir = readDirInput(6)) == -1) {
                return;
            }
            if (vars[3] == inputDir) {
                int[] ahead = MathUtil.vec2();
                MathUtil.scaleTo(816, MathUtil.dirs[inputDir], ahead);
                MathUtil.add(pos, ahead, ahead);
                if (isFree(ahead, 0, 0)) {
                    MathUtil.copy(pos, ahead);
                    if (vars[29] == 0) {
                        int trackDir = MathUtil.dir8To16(inputDir);
                        Entity.spawnTrack(pos, trackDir);
                    }
                }
            } else {
                setBodyState(7);
                vars[11] = inputDir;
            }
        }
        stop();
        refreshBounds();
    }

    /**
     * A vehicle with params[2] == 0 that hits the player shoves the player away and carries it by
     * the vehicle's velocity. Otherwise the other entity takes 50 damage, unless it is a vehicle
     * not in state 5, and a soldier is also knocked down. The vehicle then passes through when
     * scripted or when the other is type 10, loses 128 of speed and passes through type 9, or
     * resolves the collision normally.
     */
    private void vehicleCollide(int index, int[] push) {
        if (Entity.entities[index] == Entity.player && params[2] == 0) {
            MathUtil.mulInto(-1, vel, Entity.player.vel);
            Entity.player.push(Entity.pushDirection(this), 816);
            Entity.player.stop();
            MathUtil.add3(vel, Entity.player.pos, Entity.player.pos);
            moveFree();
            return;
        }
        if (Entity.entities[index].type != 107) {
            Entity.entities[index].damage(50);
        } else if (Entity.entities[index].state == 5) {
            Entity.entities[index].damage(50);
        }
        if (Entity.entities[index].type == 100) {
            ((GameActor) Entity.entities[index]).knockDown(pos);
        }
        if (vars[14] == 1) {
            moveFree();
            return;
        }
        if (Entity.entities[index].type == 10) {
            moveFree();
            return;
        }
        if (Entity.entities[index].type == 9) {
            int[] slowdown = MathUtil.vec2();
            MathUtil.scaleTo(-128, vel, slowdown);
            MathUtil.add(vel, slowdown, vel);
            moveFree();
            return;
        }
        super.onCollide(index, push);
    }

    /**
     * In the parked state, pressing 16416 while overlapping the player boards the vehicle.
     */
    private void checkEnter() {
        if (MathUtil.pressed(16416) && MathUtil.intersects(bounds, Entity.player.getBounds())) {
            enter();
        }
    }

    /**
     * Marks the player aboard with vars[15] = 1 and sets collisionFlags to 4.
     */
    public final void enter() {
        MathUtil.clearInput();
        setBodyState(0);
        setTurretState(0);
        Entity.player.board(this);
        collisionFlags = 4;
        vars[15] = 1;
    }

    /**
     * Parks again unless exploding, and restores the collisionFlags that initVehicle chose from
     * params[2].
     */
    public final void exit() {
        if (state != 6) {
            setBodyState(2);
            setTurretState(4);
        }
        if (params[2] == 1) {
            collisionFlags = 3;
        } else {
            collisionFlags = 4;
        }
        vars[15] = 0;
    }

    /**
     * vars[22] lets a vehicle killed with the player aboard explode in onVehicleHit instead of
     * wrecking at once.
     */
    public final void markWrecked() {
        vars[22] = 1;
    }

    /**
     * True during that explosion.
     */
    public final boolean isBusy() {
        if (vars[22] == 1 && state == 6) {
            return true;
        }
        return false;
    }

    public final void clearWrecked() {
        vars[22] = 0;
    }

    /**
     * Keeps the angle within 0 to 359 and derives the octant again: 330 + 45 gives 15.
     */
    private void turnBodyBy(int degrees) {
        vars[1] += degrees;
        vars[1] = (vars[1] + 360) % 360;
        int[] heading = MathUtil.vec2();
        MathUtil.fromAngle(256, vars[1], heading);
        vars[3] = MathUtil.octant(heading);
        dir = (byte) vars[3];
        playVehicleAnim(0, 1);
    }

    /**
     * Same as turnBodyBy for the turret, then aligns its frame with the body again.
     */
    private void turnTurretBy(int degrees) {
        vars[2] += degrees;
        vars[2] = (vars[2] + 360) % 360;
        int[] heading = MathUtil.vec2();
        MathUtil.fromAngle(256, vars[2], heading);
        vars[4] = MathUtil.octant(heading);
        partner.dir = (byte) vars[4];
        playVehicleAnim(1, 1);
        syncTurretFrame();
    }

    /**
     * Vehicle script keys: 16 sets the target range to value * 204, 17 stores vars[16] as a byte,
     * 20 sets the cannon-at-player switch vars[17], and 21 turns auto-aim on with 1 and off
     * otherwise. Other keys return false and go to MathUtil.setVar.
     */
    private boolean applyScriptVar(int key, int value) {
        switch (key) {
            case 16:
                vars[10] = value * 204;
                break;
            case 17:
                vars[16] = (byte) value;
                break;
            case 20:
                vars[17] = value;
                break;
            case 21:
                if (value == 1) {
                    enableAutoAim();
                    break;
                }
                disableAutoAim();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Skipped while recovering or wrecked (states 3, 4 and 5). Unless auto-aim is on, a turret
     * animation that has just entered the firing range (10 to 14, or 70 to 74 for variant 1) fires
     * the cannon in direction anim - 10 or anim - 70, mirrored to 8 - d when the turret has flag
     * 1. A change from 6 to 12 fires toward 2, or 6 when mirrored.
     */
    private void runScript() {
        if (state != 3 && state != 4 && state != 5) {
            int prevAnim = partner.anim;
            stepScript(scriptState);
            if (vars[18] == 0) {
                int fire = 0;
                int fireDir = 0;
                if (params[2] == 0) {
                    if ((prevAnim < 10 || prevAnim > 14) && partner.anim >= 10 && partner.anim <= 14) {
                        fire = 1;
                        fireDir = partner.anim - 10;
                    }
                } else if ((prevAnim < 70 || prevAnim > 74) && partner.anim >= 70 && partner.anim <= 74) {
                    fire = 1;
                    fireDir = partner.anim - 70;
                }
                if (fire != 0) {
                    if (partner.hasFlag(1)) {
                        fireDir = -fireDir + 8;
                    }
                    vars[4] = fireDir;
                    aimForward();
                    fireCannon();
                }
            }
            leaveTracks();
            applyVelocity();
            return;
        }
    }

    private void endScript() {
        destroy();
    }

    /**
     * script[1] is the end offset, script[2] the cursor, script[3] the wait counter and script[4]
     * a count of opcodes read. A positive wait counts down, and opcodes run only once it reaches
     * 0, until a wait opcode (42) or the end, which destroys the vehicle. Unknown opcodes take no
     * operands, so the next byte is read as an opcode.
     */
    private void stepScript(int[] script) {
        byte[] data = MathUtil.scriptData;
        int cursor = script[2];
        int end = script[1];
        if (script[3] > 0) {
            script[3]--;
        }
        if (script[3] != 0) {
            return;
        }
        int running = 1;
        while (running != 0) {
            if (cursor >= end) {
                endScript();
                return;
            }
            byte op = data[cursor++];
            script[4]++;
            switch (op) {
                // Sets the camera target from two shorts. Mode 0 snaps the camera there; other
                // modes become the pan speed.
                case 11:
                    {
                        short x = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        short y = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        int mode = data[cursor++] & 0xff;
                        MathUtil.camTargetX = MathUtil.toFixed(x);
                        MathUtil.camTargetY = MathUtil.toFixed(y);
                        MathUtil.camX = MathUtil.toFixed(MathUtil.camera[0]);
                        MathUtil.camY = MathUtil.toFixed(MathUtil.camera[1]);
                        if (mode == 0) {
                            MathUtil.camX = MathUtil.camTargetX;
                            MathUtil.camY = MathUtil.camTargetY;
                        }
                        MathUtil.camSpeed = mode;
                        if (mode == 0) {
                            MathUtil.setCamera(MathUtil.toInt(MathUtil.camX), MathUtil.toInt(MathUtil.camY));
                        }
                        continue;
                    }
                // Target 99 gives the player a scripted move. Any other target reads the same
                // seven operand bytes, and only target 0 moves this vehicle.
                case 21:
                    {
                        int who;
                        if ((who = data[cursor++] & 0xff) == 99) {
                            int moveKind = data[cursor++] & 0xff;
                            int moveDir = data[cursor++] & 0xff;
                            short x = MathUtil.readShort(data, cursor);
                            cursor += 2;
                            short y = MathUtil.readShort(data, cursor);
                            cursor += 2;
                            int duration = data[cursor++] & 0xff;
                            Entity.player.scriptMove(duration, moveKind, moveDir, x, y);
                            continue;
                        }
                        cursor++;
                        cursor++;
                        short x = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        short y = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        cursor++;
                        if (who == 0) {
                            pos[0] = MathUtil.toFixed(x);
                            pos[1] = MathUtil.toFixed(y);
                        }
                        continue;
                    }
                // Sets flags on the body (part 0) or the turret. Setting bit 1 mirrors the
                // direction to 8 - anim % 5, so animation 13 gives 5; the turret case also makes
                // that direction the steering goal.
                case 23:
                    {
                        int part = data[cursor++] & 0xff;
                        int bits = MathUtil.readInt(data, cursor);
                        cursor += 4;
                        if (part == 0) {
                            setFlag(bits);
                            if (MathUtil.hasBits(bits, 1)) {
                                vars[3] = -(anim % 5) + 8;
                            }
                            continue;
                        }
                        partner.setFlag(bits);
                        if (MathUtil.hasBits(bits, 1)) {
                            vars[4] = -(anim % 5) + 8;
                            vars[11] = vars[4];
                        }
                        continue;
                    }
                // Clearing bit 1 restores the unmirrored direction anim % 5.
                case 24:
                    {
                        int part = data[cursor++] & 0xff;
                        int bits = MathUtil.readInt(data, cursor);
                        cursor += 4;
                        if (part == 0) {
                            clearFlag(bits);
                            if (MathUtil.hasBits(bits, 1)) {
                                vars[3] = anim % 5;
                            }
                            continue;
                        }
                        partner.clearFlag(bits);
                        if (MathUtil.hasBits(bits, 1)) {
                            vars[4] = anim % 5;
                            vars[11] = vars[4];
                        }
                        continue;
                    }
                // Changes the body or turret animation and takes its direction from animId % 5.
                case 26:
                    {
                        int part = data[cursor++] & 0xff;
                        int animId = data[cursor++] & 0xff;
                        if (part == 0) {
                            changeAnim(animId);
                            vars[3] = animId % 5;
                            continue;
                        }
                        partner.changeAnim(animId);
                        vars[4] = animId % 5;
                        continue;
                    }
                // Sets the position; part 1 reads the operands but changes nothing.
                case 30:
                    {
                        int part = data[cursor++] & 0xff;
                        short x = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        short y = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        if (part == 1) {
                            continue;
                        }
                        pos[0] = MathUtil.toFixed(x);
                        pos[1] = MathUtil.toFixed(y);
                        continue;
                    }
                // Sets the velocity and saves it in vars[24] and vars[25] for vehicleRecover; part
                // 1 is skipped.
                case 31:
                    {
                        int part = data[cursor++] & 0xff;
                        short x = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        short y = MathUtil.readShort(data, cursor);
                        cursor += 2;
                        if (part == 1) {
                            continue;
                        }
                        vel[0] = MathUtil.toFixed(x);
                        vel[1] = MathUtil.toFixed(y);
                        vars[24] = vel[0];
                        vars[25] = vel[1];
                        continue;
                    }
                // Ends this tick's stepping with a wait. A 0 operand becomes -1, which never
                // counts down, so the script halts there; operand bytes from 128 up read as
                // negative and halt the same way.
                case 42:
                    {
                        byte wait;
                        if ((wait = data[cursor++]) == 0) {
                            wait = -1;
                        }
                        script[3] = wait;
                        running = 0;
                        continue;
                    }
                // Vehicle keys go to applyScriptVar and the rest to MathUtil.setVar.
                case 43:
                    {
                        int key = data[cursor++] & 0xff;
                        int value = data[cursor++] & 0xff;
                        if (!applyScriptVar(key, value)) {
                            MathUtil.setVar(key, value, 0);
                        }
                        continue;
                    }
                case 44:
                    {
                        int event;
                        MathUtil.fireEvent(event = data[cursor++] & 0xff, 0);
                        continue;
                    }
                default:
                    continue;
            }
        }
        script[2] = cursor;
    }

    /**
     * Each barrier kind vars[0] owns two animations, kind * 2 + offset; offset 0 is used while
     * firing and 1 otherwise.
     */
    private void setBarrierAnim(int offset) {
        changeAnim(vars[0] * 2 + offset);
    }

    /**
     * The kind comes from the starting animation (anim / 2), and vars[2] is the start-active
     * switch from params[1].
     */
    private void initBarrier() {
        frames = Entity.createWeapon(params[0]);
        vars[0] = anim / 2;
        vars[2] = params[1];
        if (startsActive()) {
            setBarrierState(2);
        } else {
            setBarrierState(0);
        }
        collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
    }

    private boolean startsActive() {
        if (vars[2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * State 0 waits, 1 fires after a fresh reload, and 2 rests until a linked barrier triggers it.
     * Each transition resets the counter vars[1].
     */
    private void setBarrierState(int next) {
        switch (next) {
            case 0:
                setBarrierAnim(1);
                break;
            case 1:
                setBarrierAnim(0);
                Entity.reload(frames);
                break;
            case 2:
                setBarrierAnim(1);
                break;
            default:
                break;
        }
        vars[1] = 0;
        state = next;
    }

    /**
     * A hit starts a 10-tick blink, with the palette alternating 1 and 0 as vars[3] counts down to
     * 0.
     */
    private void updateBarrier() {
        if (wasHit) {
            wasHit = false;
            vars[3] = 10;
        }
        if (vars[3] > 0) {
            vars[3]--;
            palette = vars[3] % 2;
        }
        switch (state) {
            case 0:
                barrierWait();
                return;
            case 1:
                barrierFire();
                break;
            default:
                break;
        }
    }

    private void drawBarrier(Graphics g, int camX, int camY) {
        super.draw(g, camX, camY);
        int x = MathUtil.toInt(pos[0]) - camX;
        int y = MathUtil.toInt(pos[1]) - camY;
        drawHealthBar(g, x + barOffset[0], y + barOffset[1], 40, 3);
    }

    /**
     * Starts firing after params[2] ticks.
     */
    private void barrierWait() {
        vars[1]++;
        if (vars[1] >= params[2]) {
            setBarrierState(1);
            return;
        }
    }

    /**
     * Takes hp directly, bypassing damage(). On death it explodes and forces the linked barrier
     * params[4] back to waiting with its start-active switch cleared, so that barrier then cycles
     * on its own timer.
     */
    private void barrierDamage(int amount) {
        stop();
        hp -= amount;
        wasHit = true;
        if (hp <= 0) {
            Entity.spawnExplosion(pos, 19, 0, 3);
            int linked;
            if ((linked = params[4]) != -1 && Entity.byId[linked] != null) {
                ((GameActor) Entity.byId[linked]).vars[2] = 0;
                ((GameActor) Entity.byId[linked]).setBarrierState(0);
            }
            destroy();
        }
    }

    /**
     * Fires for params[3] ticks, then returns to resting or waiting and starts the linked barrier
     * params[4] firing, so two linked barriers can take turns. While the weapon cannot fire it
     * reloads and drops back to the rest animation.
     */
    private void barrierFire() {
        vars[1]++;
        if (vars[1] >= params[3]) {
            if (startsActive()) {
                setBarrierState(2);
            } else {
                setBarrierState(0);
            }
            int linked;
            if ((linked = params[4]) != -1 && Entity.byId[linked] != null) {
                ((GameActor) Entity.byId[linked]).setBarrierState(1);
            }
            return;
        }
        if (!Entity.canFire(frames)) {
            if (Entity.needsReload(frames)) {
                Entity.reload(frames);
            }
            if (animDone()) {
                setBarrierAnim(1);
                return;
            }
        } else {
            setBarrierAnim(0);
            int[] heading = null;
            int kind;
            // Kinds 0 and 1 fire along direction entry 2 and kind 2 along entry 3. Kind 0 adds a
            // second bullet 1632 further in y with the same velocity.
            switch (kind = vars[0]) {
                case 0:
                    heading = MathUtil.dirs[2];
                    break;
                case 1:
                    heading = MathUtil.dirs[2];
                    break;
                case 2:
                    heading = MathUtil.dirs[3];
                    break;
                default:
                    break;
            }
            int[] muzzle = MathUtil.sum(pos, muzzleOffsets[kind]);
            Entity bullet;
            (bullet = Entity.fireBullet(frames[0], muzzle, heading, 4, -1)).vel[2] = 0;
            bullet.palette = 1;
            if (kind == 0) {
                muzzle[1] += 1632;
                Entity second;
                (second = Entity.fireBullet(frames[0], muzzle, heading, 4, -1)).vel = MathUtil.clone3(bullet.vel);
                second.palette = 1;
            }
            Entity flash;
            addEntity(flash = new Entity(24, 134 + kind, pos, 0, 1, (byte) 21));
        }
    }

    /**
     * Spawns two pieces at MathUtil.debrisOrigin, offset 5120 along debrisDirs[0] and
     * debrisDirs[1], both moving at 38400 along direction. Only the first collides (collisionFlags
     * 1). debrisSeed picks the starting frame and advances once per call, so consecutive spawns
     * differ.
     */
    public static void spawnDebris(int[] direction) {
        int[] velocity = MathUtil.vec3();
        MathUtil.scale3(38400, direction, velocity);
        int frameCount = MathUtil.sprites[22].getFrameCount(0);
        for (int i = 0; i < 2; i++) {
            int[] start = MathUtil.vec3();
            MathUtil.scale3(5120, MathUtil.debrisDirs[i], start);
            MathUtil.add3(MathUtil.debrisOrigin, start, start);
            Entity piece;
            (piece = new GameActor(106, start, velocity)).vars[8] = debrisGravity[0];
            piece.vars[9] = debrisGravity[1];
            piece.vars[10] = debrisGravity[2];
            piece.airborne = true;
            piece.setFlag(2097152);
            piece.frame = MathUtil.debrisSeed % frameCount;
            if (i == 0) {
                piece.collisionFlags = 1;
            }
            addEntity(piece);
        }
        MathUtil.debrisSeed++;
    }

    private void initDebris() {
        vars[7] = 0;
        state = 0;
    }

    private void updateDebris() {
        switch (state) {
            case 0:
                debrisFly();
                break;
            default:
                break;
        }
    }

    private void drawDebris(Graphics g, int camX, int camY) {
        super.draw(g, camX, camY);
    }

    /**
     * On a swept hit, the target gets the impact point in its vars[0..2], which onProjectileHit
     * uses as the drop position. The damage is 1 + 19 * z / 256000 from the third component of
     * MathUtil.project(pos), so z = 128000 gives 10. Otherwise the piece accelerates by
     * vars[8..10], loses a drag share and moves, storing its old and new positions in
     * vars[11..16]. It disappears after 16 ticks, below ground (leaving a splash) or outside the
     * world bounds.
     */
    private void debrisFly() {
        int[] hit = new int[1];
        if (sweepCollision(hit)) {
            int index = hit[0];
            int power = 1 + 19 * MathUtil.project(pos)[2] / 256000;
            Entity.registry[index].vars[0] = pos[0];
            Entity.registry[index].vars[1] = pos[1];
            Entity.registry[index].vars[2] = pos[2];
            Entity.registry[index].damage(power);
            removeSelf();
            return;
        }
        vel[0] += vars[8];
        vel[1] += vars[9];
        vel[2] += vars[10];
        int[] drag = MathUtil.vec3();
        MathUtil.scale3(-25, vel, drag);
        MathUtil.add3(drag, vel, vel);
        vars[11] = pos[0];
        vars[12] = pos[1];
        vars[13] = pos[2];
        MathUtil.add3(pos, vel, pos);
        vars[14] = pos[0];
        vars[15] = pos[1];
        vars[16] = pos[2];
        vars[7]++;
        if (vars[7] >= 16) {
            removeSelf();
            return;
        }
        if (isBelowGround()) {
            Entity splash;
            (splash = new Entity(28, 1, 0, 5, pos, MathUtil.zero, null, (byte) 21)).airborne = true;
            splash.setFlag(2097152);
            Entity.register(splash);
            removeSelf();
            return;
        }
        if (isOutOfArea()) {
            removeSelf();
        }
    }

    private void removeSelf() {
        state = -1;
        destroy();
    }

    /**
     * True only in state 0 while bit 8388608 is clear.
     */
    public final boolean isReady() {
        if (hasFlag(8388608)) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * 3D boxes exist only for projectiles (shaped by kind vars[17]), debris and type 108; every
     * other type returns null.
     */
    public final int[] collisionBox() {
        int[] shape = null;
        switch (type) {
            case 105:
                switch (vars[17]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        shape = qOffsets;
                        break;
                    case 20:
                    case 21:
                        shape = rOffsets;
                        break;
                    case 30:
                    case 31:
                        shape = sOffsets;
                        break;
                    case 40:
                        shape = tOffsets;
                        break;
                    case 50:
                    case 51:
                        shape = uOffsets;
                        break;
                    default:
                        break;
                }
                break;
            case 106:
                shape = oOffsets;
                break;
            case 108:
                shape = oOffsets;
                break;
            default:
                break;
        }
        if (shape == null) {
            return null;
        }
        int[] box = MathUtil.box();
        MathUtil.placeBox(shape, box, pos);
        return box;
    }

    /**
     * Needs collision bit 1. Collects every other registry entry that overlaps this one and has
     * collision bits 3, then sweeps this box along vel against their boxes. On a hit the piece
     * moves by the returned partial move and hitOut receives the registry index.
     */
    private boolean sweepCollision(int[] hitOut) {
        if (!MathUtil.hasBits(collisionFlags, 1)) {
            return false;
        }
        int length;
        boolean[] hits = new boolean[length = Entity.registry.length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (Entity.registry[i] != this && Entity.registry[i] != null && Entity.registry[i].overlaps(this, 0) && MathUtil.hasBits(Entity.registry[i].collisionFlags, 3)) {
                hits[i] = true;
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        int[][] boxes = new int[count][];
        int[] indices = new int[count];
        int n = 0;
        for (int i = 0; i < length; i++) {
            if (hits[i]) {
                boxes[n] = Entity.registry[i].collisionBox();
                indices[n] = i;
                n++;
            }
        }
        Object pending = null;
        int[] ownBox = collisionBox();
        int[] move = MathUtil.vec3();
        int unused = 0;
        int hitIndex;
        if ((hitIndex = MathUtil.sweep(ownBox, vel, move, boxes, count)) != -1) {
            MathUtil.add3(pos, move, pos);
            if (hitOut != null) {
                hitOut[0] = indices[hitIndex];
            }
            return true;
        }
        return false;
    }

    /**
     * init() resets vars[8] to -1, so the path id and kind are written after it. hp starts at 10
     * until path command 53 changes it.
     */
    private GameActor(int actorType, int spriteSet, int group, int subId, int startAnim, int path, int[] at, int kind) {
        super(spriteSet, group, subId, startAnim, at, MathUtil.zero, null, (byte) actorType);
        hp = 10;
        init();
        pos[2] = at[2];
        vars[8] = path;
        vars[17] = kind;
    }

    /**
     * The animation, drop, event and child-path slots (vars[13] to vars[16], vars[24] and
     * vars[25]) start at -1, meaning none.
     */
    private void initProjectile() {
        vars[7] = 0;
        vars[8] = -1;
        vars[9] = 0;
        state = 0;
        collisionFlags = (byte) MathUtil.setBits(collisionFlags, 3);
        vars[14] = -1;
        vars[16] = -1;
        vars[13] = -1;
        vars[15] = -1;
        vars[25] = -1;
        vars[24] = -1;
    }

    /**
     * A live kind 50 sets Entity.bossAlarm on each tick. Without flag 4 the palette is reset;
     * onProjectileHit clears flag 4 and sets palette 1, so its flash lasts until the next update.
     */
    private void updateProjectile() {
        if (vars[17] == 50 && hp > 0) {
            Entity.bossAlarm = 1;
        }
        if (!hasFlag(4)) {
            palette = 0;
        }
        switch (state) {
            case 0:
                projectileFly();
                return;
            case 1:
                projectileAfterHit();
                return;
            case 2:
                projectileLinger();
                return;
            case 3:
                projectileReturn();
                return;
            case 4:
                projectileBreaking();
                return;
            case 5:
                projectileFall();
                break;
            default:
                break;
        }
    }

    /**
     * Adds -1280 to vel[1] each tick until pos[1] drops below 0, then lands at 0 and goes back to
     * flying. From the 4096 set by path command 42, vel[1] becomes 2816, 1536 and 256 before the
     * fall starts.
     */
    private void projectileFall() {
        if (isBelowGround()) {
            stop();
            pos[1] = 0;
            state = 0;
            return;
        }
        vel[1] -= 1280;
        MathUtil.add3(vel, pos, pos);
    }

    /**
     * When the breaking animation ends, the projectile is killed through onProjectileHit.
     */
    private void projectileBreaking() {
        if (animDone()) {
            hp = 0;
            onProjectileHit();
        }
    }

    /**
     * Moves from origin toward the goal over vars[23] steps. On arrival a kind 30 heals
     * Entity.base by maxHp, capped at 100.
     */
    private void projectileReturn() {
        int[] goal = null;
        if (vars[17] == 30) {
            goal = vOffsets;
        }
        if (vars[17] == 31) {
            goal = wOffsets;
        }
        int[] at = MathUtil.lerp3(origin, goal, vars[7], vars[23]);
        MathUtil.copy3(pos, at);
        vars[7]++;
        if (vars[7] > vars[23]) {
            if (vars[17] == 30) {
                Entity.base.hp += maxHp;
                if (Entity.base.hp > 100) {
                    Entity.base.hp = 100;
                }
            }
            state = -1;
            destroy();
        }
    }

    /**
     * Kind 3 skips the death animation: with an event set it runs it and lingers, otherwise it
     * flies on.
     */
    private void projectileAfterHit() {
        if (vars[17] == 3) {
            if (vars[24] != -1) {
                MathUtil.runEvent(vars[24]);
                state = 2;
                return;
            }
            state = 0;
            return;
        }
        if (animDone()) {
            state = -1;
            destroy();
        }
    }

    /**
     * With an event set, waits for the animation and disappears; otherwise keeps dropping pickups
     * while vars[18] is set.
     */
    private void projectileLinger() {
        if (vars[24] != -1) {
            if (animDone()) {
                destroy();
            }
            return;
        }
        if (vars[18] == 1 && animDone()) {
            spawnDrop();
        }
    }

    /**
     * Used by kind 0 after a kill to restart on path nCount.
     */
    private void restartPath() {
        vars[7] = 0;
        vars[8] = nCount;
        vars[9] = 0;
        state = 0;
    }

    /**
     * For kinds other than 30 and 31, a surviving hit drops vars[15] at the impact point in
     * vars[0..2], switches to the hurt animation vars[13] and flashes kinds 0 to 3 and 40; kind 40
     * below half hp starts breaking. A kill updates the quota counters, spawns a bonus (kind 5) or
     * sparks, adds score vars[19], plays the death animation vars[14] and drops vars[16]. Kind 20
     * is removed, and kind 0 restarts its path with no drop. Kinds 30 and 31 fly back to their
     * goal instead.
     */
    private void onProjectileHit() {
        int unused = 0;
        if (vars[17] != 30 && vars[17] != 31) {
            int[] dropPos = MathUtil.clone3(pos);
            int dropType;
            if (hp > 0) {
                if (vars[17] == 40 && hp < maxHp / 2) {
                    state = 4;
                }
                dropType = vars[15];
                dropPos[0] = vars[0];
                dropPos[1] = vars[1];
                dropPos[2] = vars[2];
                if (vars[13] != -1) {
                    changeAnim(vars[13]);
                }
                if (vars[17] <= 3 || vars[17] == 40) {
                    palette = 1;
                    clearFlag(4);
                }
            } else {
                if (flag && oCount == vars[17]) {
                    qCount++;
                    rCount--;
                    int[] screen;
                    Entity.spawnPopup(screen = MathUtil.screenPos(pos), MathUtil.sprites[46].getFrame(48));
                }
                if (vars[17] == 5) {
                    spawnProjectile(30, pos, MathUtil.bonusType, 0);
                } else {
                    MathUtil.spawnSparks(pos);
                }
                if (vars[17] == 0 || vars[17] == 1 || vars[17] == 2 || vars[17] == 3) {
                    MathUtil.playSound(19);
                }
                Entity.addScore(vars[19]);
                Entity.recordKill(vars[17]);
                MathUtil.onKill(vars[17]);
                state = 1;
                if (vars[14] != -1) {
                    changeAnim(vars[14]);
                }
                collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
                dropType = vars[16];
                if (vars[17] == 20) {
                    state = -1;
                    destroy();
                }
                if (vars[17] == 0) {
                    restartPath();
                    return;
                }
            }
            if (dropType == -1) {
                return;
            }
            Entity drop;
            (drop = new Entity(23, 1, 0, dropType, dropPos, MathUtil.zero, null, (byte) 21)).airborne = true;
            if (pos[2] > 12800) {
                drop.palette = 1;
            }
            drop.setFlag(2097152);
            Entity.register(drop);
            return;
        }
        if (state == 3) {
            return;
        }
        state = 3;
        MathUtil.copy3(origin, pos);
        int[] goal = null;
        if (vars[17] == 30) {
            goal = vOffsets;
        }
        if (vars[17] == 31) {
            goal = wOffsets;
        }
        // The return takes distance / 12800 steps, so a distance of 64000 gives 5.
        int distance = MathUtil.length3(MathUtil.diff3(pos, goal));
        vars[7] = 0;
        vars[23] = distance / 12800;
        if (vars[14] != -1) {
            changeAnim(vars[14]);
        }
        collisionFlags = (byte) MathUtil.clearBits(collisionFlags, 3);
        MathUtil.playSound(13);
    }

    /**
     * Sets Entity.targetOnScreen when the projectile's bounds are on camera.
     */
    private void drawProjectile(Graphics g, int camX, int camY) {
        if (category == 28 && vars[17] == 40) {
            scale = MathUtil.fixMul(320, scale);
        }
        super.draw(g, camX, camY);
        if (Entity.isOnCamera(Entity.viewOrigin[0], Entity.viewOrigin[1], bounds)) {
            Entity.targetOnScreen = true;
        }
    }

    /**
     * Runs the path, then applies the acceleration vars[10..12] and the velocity. An attached
     * partner follows at the same scale until it is removed. A kind 51 below ground is replaced by
     * a kind 50 on the ground using path vars[25]. Leaving the world bounds removes the
     * projectile, releases its quota slot, drops vars[16] for kinds 20 and 50, and damages
     * Entity.base by 10 when z is negative.
     */
    private void projectileMove() {
        runPath();
        vel[0] += vars[10];
        vel[1] += vars[11];
        vel[2] += vars[12];
        MathUtil.add3(pos, vel, pos);
        if (partner != null) {
            if (partner.removed) {
                partner = null;
            } else {
                MathUtil.copy3(partner.pos, pos);
                partner.scale = scale;
            }
        }
        if (vars[17] == 51 && isBelowGround() && vars[25] != -1) {
            int[] ground;
            (ground = MathUtil.clone3(pos))[1] = 0;
            state = -1;
            destroy();
            spawnProjectile(50, ground, vars[25], 0);
            return;
        }
        if (isOutOfArea()) {
            if (flag && oCount == vars[17]) {
                rCount--;
            }
            if (vars[17] == 20 || vars[17] == 50) {
                if (vars[16] != -1) {
                    Entity drop;
                    (drop = new Entity(23, 1, 0, vars[16], pos, MathUtil.zero, null, (byte) 21)).airborne = true;
                    if (pos[2] > 12800) {
                        drop.palette = 1;
                    }
                    drop.setFlag(2097152);
                    Entity.register(drop);
                }
                if (pos[2] < 0) {
                    Entity.base.damage(10);
                }
            }
            state = -1;
            destroy();
        }
    }

    private void projectileFly() {
        if (wasHit) {
            wasHit = false;
            onProjectileHit();
        }
        projectileMove();
        if (vars[18] == 1 && animDone()) {
            spawnDrop();
        }
    }

    /**
     * x is random in 0 to 44800. The row follows pickupDropChances, and y = 53248 - (random 0 to
     * 17493 + row * 17749). Row 2 with a random part of 1000 gives 53248 - 36498 = 16750.
     */
    private static int[] randomDropPos() {
        int[] at;
        (at = MathUtil.vec2())[0] = MathUtil.rand(0, 44800);
        int roll = MathUtil.rand(0, 100);
        int unused = 0;
        int row;
        if (roll < pickupDropChances[0]) {
            row = 0;
        } else if (roll < pickupDropChances[1]) {
            row = 1;
        } else {
            row = 2;
        }
        at[1] = MathUtil.rand(0, 17493);
        at[1] += row * 17749;
        at[1] = 53248 - at[1];
        return at;
    }

    /**
     * Costs Entity.base 2 hp on every call, and adds a pickup only while fewer than 16 exist.
     */
    private void spawnDrop() {
        Entity.base.damage(2);
        int count;
        if ((count = Entity.countOfType(20, 8)) < 16) {
            int[] at = randomDropPos();
            Entity drop;
            (drop = new Entity(20, 8, at[0], at[1], (byte) 0, (byte) 21)).z = 256;
            Entity.register(drop);
        }
    }

    private boolean isOutOfArea() {
        if (!MathUtil.contains(pos, MathUtil.worldBounds)) {
            return true;
        }
        return false;
    }

    private boolean isBelowGround() {
        if (pos[1] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts registry entries of type 105.
     */
    public static int countProjectiles() {
        int length = Entity.registry.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (Entity.registry[i] != null && Entity.registry[i].type == 105) {
                count++;
            }
        }
        return count;
    }

    /**
     * Executes commands from step vars[9] until a wait. Command 6 jumps to step cmd[1] and resets
     * the wait counter vars[7]; command 51 holds until vars[7], counting one per tick, reaches
     * cmd[1]; every other command runs at once. Only command 6 resets the counter, so a second
     * wait measures from the same start. Running past the last step destroys the projectile.
     * Example: [21, ...], [51, 10], [6, 0] sets the velocity on ticks 1, 11, 21 and so on.
     */
    private void runPath() {
        int pathId = vars[8];
        int[][] path = MathUtil.paths[pathId];
        int step = vars[9];
        int unused = 0;
        while (true) {
            int wait;
            switch (path[step][0]) {
                case 6:
                    step = path[step][1];
                    vars[7] = 0;
                    continue;
                case 51:
                    wait = path[step][1];
                    break;
                default:
                    wait = -1;
                    break;
            }
            if (vars[7] < wait) {
                vars[9] = step;
                vars[7]++;
                return;
            }
            pathCommand(path[step]);
            if (++step >= path.length) {
                destroy();
                return;
            }
        }
    }

    /**
     * 7 and 8 end the projectile with an event when it is dead or alive respectively, and 10
     * stores the event for projectileAfterHit. 16 changes animation (the hurt one in state 2). 17,
     * 21 and 25 set position, velocity and acceleration, and 29 to 31 convert local vectors with
     * MathUtil.toWorld. 32 stores a unit direction toward a point in vars[20..22], which 33 and 34
     * scale into velocity or acceleration. 39 to 43 spawn child projectiles, 53 sets hp and maxHp,
     * and the rest store animation, drop and spawn settings.
     */
    private void pathCommand(int[] cmd) {
        switch (cmd[0]) {
            case 7:
                {
                    if (hp > 0) {
                        return;
                    }
                    destroy();
                    MathUtil.runEvent(cmd[1]);
                    return;
                }
            case 8:
                {
                    if (hp <= 0) {
                        return;
                    }
                    destroy();
                    MathUtil.runEvent(cmd[1]);
                    return;
                }
            case 10:
                vars[24] = cmd[1];
                return;
            case 14:
                drawFlags = MathUtil.setBits(drawFlags, cmd[1]);
                return;
            case 15:
                drawFlags = MathUtil.clearBits(drawFlags, cmd[1]);
                return;
            case 16:
                if (state == 2) {
                    changeAnim(vars[13]);
                    return;
                }
                changeAnim(cmd[1]);
                return;
            case 17:
                pos[0] = cmd[1];
                pos[1] = cmd[2];
                pos[2] = cmd[3];
                return;
            case 21:
                vel[0] = cmd[1];
                vel[1] = cmd[2];
                vel[2] = cmd[3];
                return;
            case 25:
                vars[10] = cmd[1];
                vars[11] = cmd[2];
                vars[12] = cmd[3];
                return;
            case 29:
                {
                    int[] local;
                    MathUtil.toWorld(local = MathUtil.vec3Of(cmd[1], cmd[2], cmd[3]), pos);
                    return;
                }
            case 30:
                {
                    int[] local;
                    MathUtil.toWorld(local = MathUtil.vec3Of(cmd[1], cmd[2], cmd[3]), vel);
                    return;
                }
            case 31:
                {
                    int[] local = MathUtil.vec3Of(cmd[1], cmd[2], cmd[3]);
                    int[] world = MathUtil.vec3();
                    MathUtil.toWorld(local, world);
                    vars[10] = world[0];
                    vars[11] = world[1];
                    vars[12] = world[2];
                    return;
                }
            case 32:
                {
                    int[] dest;
                    int[] toward;
                    MathUtil.normalize3(toward = MathUtil.diff3(dest = MathUtil.vec3Of(cmd[1], cmd[2], cmd[3]), pos));
                    vars[20] = toward[0];
                    vars[21] = toward[1];
                    vars[22] = toward[2];
                    return;
                }
            case 33:
                {
                    int[] toward = MathUtil.vec3Of(vars[20], vars[21], vars[22]);
                    int[] velocity = MathUtil.vec3();
                    MathUtil.scale3(cmd[1], toward, velocity);
                    MathUtil.copy3(vel, velocity);
                    return;
                }
            case 34:
                {
                    int[] toward = MathUtil.vec3Of(vars[20], vars[21], vars[22]);
                    int[] accel = MathUtil.vec3();
                    MathUtil.scale3(cmd[1], toward, accel);
                    vars[10] = accel[0];
                    vars[11] = accel[1];
                    vars[12] = accel[2];
                    break;
                }
            case 39:
                {
                    spawnProjectile(20, pos, cmd[1], 0);
                    return;
                }
            case 40:
                {
                    spawnProjectile(21, pos, cmd[1], 0);
                    return;
                }
            case 41:
                {
                    int[] at = MathUtil.clone3(pos);
                    at[0] += cmd[2];
                    at[1] += cmd[3];
                    at[2] += cmd[4];
                    spawnProjectile(51, at, cmd[1], 0);
                    return;
                }
            // Spawns a kind 52 shell in the falling state, heading toward (cmd[5], cmd[6], cmd[7])
            // at length 1536, with vel[1] then fixed at 4096 for the arc in projectileFall.
            case 42:
                {
                    int[] at = MathUtil.clone3(pos);
                    at[0] += cmd[2];
                    at[1] += cmd[3];
                    at[2] += cmd[4];
                    Entity shell;
                    (shell = spawnProjectile(52, at, cmd[1], 0)).state = 5;
                    int[] toward;
                    (toward = MathUtil.vec3())[0] = cmd[5] - at[0];
                    toward[1] = cmd[6] - at[1];
                    toward[2] = cmd[7] - at[2];
                    MathUtil.normalize3(toward);
                    MathUtil.setLength3(1536, toward);
                    toward[1] = 4096;
                    shell.setVelocity(toward);
                    shell.setAnim(1);
                    return;
                }
            case 43:
                {
                    spawnProjectile(30, pos, cmd[1], 0);
                    return;
                }
            case 46:
                vars[25] = cmd[1];
                return;
            case 47:
                vars[18] = 1;
                return;
            case 48:
                vars[18] = 0;
                return;
            case 53:
                hp = cmd[1];
                maxHp = hp;
                return;
            case 54:
                vars[13] = cmd[1];
                return;
            case 55:
                vars[14] = cmd[1];
                return;
            // Attaches a new entity as partner; projectileMove keeps it on this projectile.
            case 56:
                {
                    int[] at = MathUtil.clone3(pos);
                    at[0] += cmd[3];
                    at[1] += cmd[4];
                    at[2] += cmd[5];
                    Entity attached;
                    (attached = new Entity(cmd[1], 1, 0, cmd[2], at, MathUtil.zero, null, (byte) 21)).setFlag(2097152);
                    attached.airborne = true;
                    partner = attached;
                    Entity.register(attached);
                    return;
                }
            case 57:
                vars[15] = cmd[1];
                return;
            case 58:
                vars[16] = cmd[1];
                return;
            default:
                break;
        }
    }

    /**
     * Under the quota (flag set and kind equal to oCount), a spawn is refused once qCount + rCount
     * reaches pCount. Sprite set 21 serves kinds 0 to 6, set 22 kinds 20, 21, 30 and 31, and set
     * 28 the rest. Kinds 20, 21 and 51 start at throwOffset, and 30 and 31 at swingOffset. Kind 52
     * is created as kind 50. Only kinds 50 and 52 return the new entity; every other kind returns
     * null, and unknown kinds spawn nothing.
     */
    public static Entity spawnProjectile(int kind, int[] at, int path, int score) {
        if (flag && oCount == kind) {
            if (qCount + rCount >= pCount) {
                return null;
            }
            rCount++;
        }
        Object pending = null;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                {
                    Entity projectile;
                    (projectile = new GameActor(105, 21, 1, 0, 0, path, at, kind)).vars[19] = score;
                    projectile.setFlag(2097152);
                    projectile.airborne = true;
                    addEntity(projectile);
                    break;
                }
            case 20:
            case 21:
                {
                    int[] start = MathUtil.sum3(at, throwOffset);
                    Entity projectile;
                    (projectile = new GameActor(105, 22, 1, 0, 19, path, start, kind)).setFlag(2097152);
                    projectile.vars[19] = score;
                    if (kind == 20) {
                        projectile.airborne = true;
                    }
                    addEntity(projectile);
                    break;
                }
            case 30:
            case 31:
                {
                    int[] start = MathUtil.sum3(at, swingOffset);
                    Entity projectile;
                    (projectile = new GameActor(105, 22, 1, 0, 0, path, start, kind)).setFlag(2097152);
                    projectile.vars[19] = score;
                    projectile.airborne = true;
                    addEntity(projectile);
                    break;
                }
            case 40:
                {
                    Entity projectile;
                    (projectile = new GameActor(105, 28, 1, 0, 0, path, at, kind)).vars[19] = score;
                    projectile.setFlag(2097152);
                    projectile.airborne = true;
                    addEntity(projectile);
                    break;
                }
            case 50:
            case 52:
                {
                    Entity projectile;
                    (projectile = new GameActor(105, 28, 1, 0, 3, path, at, 50)).vars[19] = score;
                    projectile.setFlag(2097152);
                    projectile.airborne = true;
                    projectile.pos[2] -= 256;
                    addEntity(projectile);
                    return projectile;
                }
            case 51:
                {
                    int[] start = MathUtil.sum3(at, throwOffset);
                    Entity projectile;
                    (projectile = new GameActor(105, 28, 1, 0, 0, path, start, kind)).setFlag(2097152);
                    projectile.vars[19] = score;
                    projectile.airborne = true;
                    addEntity(projectile);
                    break;
                }
            default:
                break;
        }
        return null;
    }

    /**
     * Starts on a stage 0 pattern with weapon 10 at z 51200; params[0] picks base palette 0 or 2.
     * Difficulty 1 or lower cuts hp to 70 percent, so 1000 becomes 700.
     */
    private void initBoss() {
        state = 0;
        setAnim(9);
        collisionFlags = 3;
        airborne = true;
        pickPattern(0);
        frames = Entity.createWeapon(10);
        z = 51200;
        if (params[0] == 0) {
            palette = 0;
        } else {
            palette = 2;
        }
        partner = new Entity(23, 45, pos, 0, 1, (byte) 0);
        if (MathUtil.difficulty <= 1) {
            hp = hp * 70 / 100;
            maxHp = hp;
        }
    }

    private void bossDie() {
        state = 1;
        changeAnim(1);
        stop();
        Entity.spawnExplosion(pos, 19, 0, 3);
    }

    /**
     * Runs pattern params[7] as the death sequence, with flag 16384 making the boss ignore hits;
     * bossDeathStep ends it when the pattern finishes.
     */
    private void bossDeathSequence() {
        state = 2;
        stop();
        setPattern(params[7]);
        setFlag(16384);
    }

    /**
     * On a fatal hit, type 59 entities are removed and the death sequence or immediate death
     * follows. A non-fatal hit only recomputes the damage stage, which takes effect when the
     * pattern next runs command 94. The partner entity always follows and animates.
     */
    private void updateBoss() {
        if (wasHit) {
            wasHit = false;
            if (hp <= 0) {
                removeMinions();
                if (params[7] != -1) {
                    bossDeathSequence();
                    return;
                }
                bossDie();
                return;
            }
            updateDamageStage();
        }
        switch (state) {
            case 0:
                bossActive();
                break;
            case 1:
                bossDying();
                break;
            case 2:
                bossDeathStep();
                break;
            default:
                break;
        }
        MathUtil.copy(partner.pos, pos);
        partner.animate();
    }

    private void bossDeathStep() {
        runPattern();
        bossMove();
        if (MathUtil.hasBits(vars[3], 2)) {
            bossDie();
        }
    }

    private void bossDying() {
        if (animDone()) {
            destroy();
        }
    }

    /**
     * vars[3] bit 8 draws only animation 1 of sprite 15 at the boss position. Bit 4 adds a flash,
     * stage 2 draws the partner over the boss, and the health bar is drawn at screen position 10,
     * 10.
     */
    private void drawBoss(Graphics g, int camX, int camY) {
        if (MathUtil.hasBits(vars[3], 8)) {
            int x = MathUtil.toInt(pos[0]) - camX;
            int y = MathUtil.toInt(pos[1]) - camY;
            MathUtil.sprites[15].draw(g, 1, 0, x, y, 0, 0, 0);
            return;
        }
        if (MathUtil.hasBits(vars[3], 4)) {
            drawFlash(g, 2, 30, 240);
        }
        super.draw(g, camX, camY);
        if (vars[7] == 2) {
            partner.draw(g, camX, camY);
        }
        drawHealthBar(g, 10, 10, 156, 4);
    }

    /**
     * Fires two bullets along direction entry 4 from muzzles at sandwichFrag1dir and its x mirror.
     */
    private void bossShoot() {
        changeAnim(8);
        int[] muzzle;
        MathUtil.add(muzzle = MathUtil.clone2(pos), sandwichFrag1dir, muzzle);
        Entity left;
        (left = Entity.fireBullet(10, muzzle, MathUtil.dirs[4], 4, -1)).palette = 1;
        MathUtil.copy(muzzle, pos);
        muzzle[0] -= sandwichFrag1dir[0];
        muzzle[1] += sandwichFrag1dir[1];
        Entity right;
        (right = Entity.fireBullet(10, muzzle, MathUtil.dirs[4], 4, -1)).palette = 1;
    }

    /**
     * side 0 uses the mirrored offset, side 1 the offset as is, and any other value the boss
     * centre. The shot's range is the distance to aim.
     */
    private void bossFragShot(int side, int[] aim) {
        int[] muzzle = MathUtil.clone2(pos);
        if (side == 0) {
            muzzle[0] -= burgerFrag1posOffset[0];
            muzzle[1] += burgerFrag1posOffset[1];
        } else if (side == 1) {
            MathUtil.add(muzzle, burgerFrag1posOffset, muzzle);
        }
        int[] heading;
        int range = MathUtil.length(heading = MathUtil.diff(aim, muzzle));
        Entity.fireBulletAt(7, muzzle, heading, 4, 0, range);
    }

    private void bossBomb() {
        int[] drop;
        MathUtil.add(drop = MathUtil.clone2(pos), bonusds1dir1, drop);
        Entity.dropBomb(drop, this, Player.current, 1);
        MathUtil.copy(drop, pos);
        drop[0] -= bonusds1dir1[0];
        drop[1] += bonusds1dir1[1];
        Entity.dropBomb(drop, this, Player.current, 0);
    }

    private static void removeMinions() {
        for (int i = 0; i < Entity.registry.length; i++) {
            if (Entity.registry[i] != null && Entity.registry[i].type == 59) {
                Entity.registry[i].destroy();
            }
        }
    }

    /**
     * Fires two homing volleys, passing count to fireHoming, from the mirrored side muzzles along
     * the boss velocity plus bonusds2forward.
     */
    private void bossSpread(int count) {
        int[] muzzle = MathUtil.clone2(pos);
        int[] heading = MathUtil.sum(vel, bonusds2forward);
        MathUtil.add(muzzle, burgerFrag1posOffset, muzzle);
        Entity.fireHoming(muzzle, heading, null, Player.current, 1, count);
        MathUtil.copy(muzzle, pos);
        muzzle[0] -= burgerFrag1posOffset[0];
        muzzle[1] += burgerFrag1posOffset[1];
        Entity.fireHoming(muzzle, heading, null, Player.current, 1, count);
    }

    /**
     * Runs the current pattern and moves. vars[3] bit 1 shoots whenever the weapon allows, and bit
     * 4 pushes the player. Bit 32 is the post-hit window: vars[11] counts down from 10 with
     * palette 1 on even counts and the base palette on odd ones, and the bit clears at 0.
     */
    private void bossActive() {
        runPattern();
        bossMove();
        if (MathUtil.hasBits(vars[3], 1)) {
            if (!Entity.canFire(frames)) {
                if (Entity.needsReload(frames)) {
                    Entity.reload(frames);
                }
            } else {
                bossShoot();
            }
        }
        if (MathUtil.hasBits(vars[3], 4)) {
            pushPlayer();
        }
        if (MathUtil.hasBits(vars[3], 32)) {
            vars[11]--;
            if (vars[11] <= 0) {
                vars[3] = MathUtil.clearBits(vars[3], 32);
                if (params[0] == 0) {
                    palette = 0;
                    return;
                }
                palette = 2;
                return;
            }
            if (vars[11] % 2 == 0) {
                palette = 1;
                return;
            }
            if (params[0] == 0) {
                palette = 0;
                return;
            }
            palette = 2;
        }
    }

    /**
     * Stage 2 is below 40 percent hp, stage 1 below 70 percent, otherwise stage 0. Returns whether
     * vars[7] changed. With maxHp 500, hp 150 gives 2, 300 gives 1 and 400 gives 0.
     */
    private boolean updateDamageStage() {
        int scaled;
        int stage;
        if ((scaled = 100 * hp) < 40 * maxHp) {
            stage = 2;
        } else if (scaled < 70 * maxHp) {
            stage = 1;
        } else {
            stage = 0;
        }
        if (stage == vars[7]) {
            return false;
        }
        vars[7] = stage;
        return true;
    }

    /**
     * Stage s draws a pattern id from params[1 + 2s] to params[2 + 2s], and a range of one value
     * is taken directly. Resets the step and tick counters and the finished bit.
     */
    private void pickPattern(int stage) {
        int pattern;
        if (params[2 + 2 * stage] - params[1 + 2 * stage] == 0) {
            pattern = params[2 + 2 * stage];
        } else {
            // re-roll until the pattern differs from the previous one
            while ((pattern = MathUtil.rand(params[1 + 2 * stage], params[2 + 2 * stage])) == vars[0]) {}
        }
        vars[0] = pattern;
        vars[1] = 0;
        vars[2] = 0;
        vars[7] = stage;
        clearFlag(16384);
        vars[3] = MathUtil.clearBits(vars[3], 2);
    }

    /**
     * Like pickPattern with a fixed id and no stage change.
     */
    private void setPattern(int pattern) {
        vars[0] = pattern;
        vars[1] = 0;
        vars[2] = 0;
        clearFlag(16384);
        vars[3] = MathUtil.clearBits(vars[3], 2);
    }

    /**
     * Steps the pattern like runPath but with no jump command: vars[1] is the step and vars[2] the
     * tick counter, which only setPattern and pickPattern reset. Running past the last step sets
     * bit 2 of vars[3] instead of destroying the boss.
     */
    private void runPattern() {
        int patternId = vars[0];
        int[][] pattern = MathUtil.paths[patternId];
        int step = vars[1];
        int unused = 0;
        int finished = 0;
        while (true) {
            int wait;
            switch (pattern[step][0]) {
                case 51:
                    wait = pattern[step][1];
                    break;
                default:
                    wait = -1;
                    break;
            }
            if (vars[2] < wait) {
                vars[1] = step;
                break;
            }
            patternCommand(pattern[step]);
            step++;
            if (step >= pattern.length) {
                finished = 1;
                break;
            }
        }
        if (finished != 0) {
            vars[3] = MathUtil.setBits(vars[3], 2);
            return;
        }
        vars[2]++;
    }

    /**
     * Wandering refreshes the acceleration vars[4..6]; the velocity then gains it and moves the
     * boss, and scale follows height.
     */
    private void bossMove() {
        if (MathUtil.hasBits(vars[3], 16)) {
            wander();
        }
        vel[0] += vars[4];
        vel[1] += vars[5];
        vel[2] += vars[6];
        MathUtil.add3(vel, pos, pos);
        updateScale();
    }

    /**
     * Scale grows linearly from 256 at z 0 to 512 at z 25600, so z 12800 gives 384.
     */
    private void updateScale() {
        if (pos[2] < 0) {
            scale = 256;
            return;
        }
        if (pos[2] > 25600) {
            scale = 512;
            return;
        }
        scale = 256 + pos[2] * 256 / 25600;
    }

    /**
     * 14 and 15 set and clear draw flags, and 16 sets the visual mode. 17 to 24 set position and
     * velocity, whole or per axis, and 25 to 28 set acceleration. 50 fires an event, and 51 is the
     * wait marker. 83/84 toggle shooting (bit 1), 85/86 the push (bit 4, half-width cmd[1] * 16),
     * 89/90 the alternate draw with collisions off and on, and 91/92 wandering. 93 switches
     * pattern, 94 picks one for the current stage, and 95 spawns an effect in a rectangle.
     */
    private void patternCommand(int[] cmd) {
        switch (cmd[0]) {
            case 14:
                drawFlags = MathUtil.setBits(drawFlags, cmd[1]);
                return;
            case 15:
                drawFlags = MathUtil.clearBits(drawFlags, cmd[1]);
                return;
            case 16:
                setVisualMode(cmd[1]);
                return;
            case 17:
                pos[0] = cmd[1];
                pos[1] = cmd[2];
                pos[2] = cmd[3];
                return;
            case 18:
                pos[0] = cmd[1];
                return;
            case 19:
                pos[1] = cmd[1];
                return;
            case 20:
                pos[2] = cmd[1];
                return;
            case 21:
                vel[0] = cmd[1];
                vel[1] = cmd[2];
                vel[2] = cmd[3];
                return;
            case 22:
                vel[0] = cmd[1];
                return;
            case 23:
                vel[1] = cmd[1];
                return;
            case 24:
                vel[2] = cmd[1];
                return;
            case 25:
                vars[4] = cmd[1];
                vars[5] = cmd[2];
                vars[6] = cmd[3];
                return;
            case 26:
                vars[4] = cmd[1];
                return;
            case 27:
                vars[5] = cmd[1];
                return;
            case 28:
                vars[6] = cmd[1];
                return;
            case 50:
                MathUtil.fireEvent(cmd[1], 0);
                return;
            case 51:
                return;
            case 83:
                vars[3] = MathUtil.setBits(vars[3], 1);
                return;
            case 84:
                vars[3] = MathUtil.clearBits(vars[3], 1);
                return;
            case 85:
                vars[3] = MathUtil.setBits(vars[3], 4);
                vars[8] = cmd[1] * 16;
                vars[9] = cmd[2];
                vars[10] = cmd[3];
                return;
            case 86:
                vars[3] = MathUtil.clearBits(vars[3], 4);
                return;
            case 87:
                bossBomb();
                return;
            case 88:
                bossSpread(cmd[1]);
                return;
            case 89:
                vars[3] = MathUtil.setBits(vars[3], 8);
                collisionFlags = 0;
                return;
            case 90:
                vars[3] = MathUtil.clearBits(vars[3], 8);
                collisionFlags = 3;
                return;
            case 91:
                vars[3] = MathUtil.setBits(vars[3], 16);
                return;
            case 92:
                vars[3] = MathUtil.clearBits(vars[3], 16);
                return;
            case 93:
                setPattern(cmd[1]);
                return;
            case 94:
                pickPattern(vars[7]);
                return;
            case 95:
                spawnEffectInRect(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6]);
                break;
            default:
                break;
        }
    }

    public static void spawnEffectInRect(int left, int top, int right, int bottom, int effect, int variant) {
        int[] rect;
        (rect = MathUtil.rect())[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
        spawnEffectIn(rect, effect, variant);
    }

    /**
     * soundTickCount cycles 1, 2, 3, 4, 0. On difficulty 1 or lower the odd values skip the
     * effect, so two of every five calls spawn nothing.
     */
    private static void spawnEffectIn(int[] rect, int effect, int variant) {
        soundTickCount++;
        if (soundTickCount == 5) {
            soundTickCount = 0;
        }
        if (soundTickCount % 2 == 1 && MathUtil.difficulty <= 1) {
            return;
        }
        int[] at;
        (at = MathUtil.vec2())[0] = MathUtil.rand(rect[0], rect[2]);
        at[1] = MathUtil.rand(rect[1], rect[3]);
        Entity.spawnEffect(at, effect, variant);
    }

    /**
     * source.vars[1] selects the muzzle side, and the shot aims at source's position.
     */
    protected final void onFragmentHit(Entity source) {
        bossFragShot(source.vars[1], source.pos);
    }

    /**
     * Below speed 204, picks a random angle and a push of 40 to 367 as acceleration. At or above
     * it, brakes with 25 to 204 against the velocity, so the boss drifts in bursts.
     */
    private void wander() {
        int currentSpeed = MathUtil.length(vel);
        int[] drift = MathUtil.vec2();
        if (currentSpeed < 204) {
            int angle = MathUtil.rand(0, 360);
            int force;
            MathUtil.fromAngle(force = MathUtil.rand(40, 367), angle, drift);
            vars[4] = drift[0];
            vars[5] = drift[1];
            return;
        }
        int[] brake = MathUtil.clone2(vel);
        int amount = MathUtil.rand(25, 204);
        MathUtil.setLength(-amount, brake);
        vars[4] = brake[0];
        vars[5] = brake[1];
    }

    /**
     * Acts only on a player not in state 20, whose y is not greater than the boss's and whose x is
     * within vars[8] of it. The x push is -vars[9] * dx / vars[8] and the y push is vars[10]; the
     * player moves once by it and is stopped. With vars[8] 1600, vars[9] 200 and dx 800, the x
     * push is -100.
     */
    private void pushPlayer() {
        if (Player.current.state == 20) {
            return;
        }
        if (Player.current.pos[1] > pos[1]) {
            return;
        }
        int dx;
        if (Math.abs(dx = Player.current.pos[0] - pos[0]) > vars[8]) {
            return;
        }
        int[] push;
        (push = MathUtil.vec2())[0] = -vars[9] * dx / vars[8];
        push[1] = vars[10];
        MathUtil.copy(Player.current.vel, push);
        Player.current.applyVelocity();
        Player.current.stop();
    }

    /**
     * Hits are ignored during the 10-tick post-hit window, which each accepted hit starts.
     */
    private void bossDamage(int amount) {
        if (MathUtil.hasBits(vars[3], 32)) {
            return;
        }
        damage(amount);
        vars[3] = MathUtil.setBits(vars[3], 32);
        vars[11] = 10;
    }
}
