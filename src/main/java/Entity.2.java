/*
 * Runs the game's short-lived objects: aimed shots, their trails and impacts, arcing thrown
 * bullets with a companion shadow, timed links, flashes that wander or home in, and damageable
 * stationary objects. All of them share the static slot arrays (units, enemies, activeList), are
 * registered through addToSlots, and end with deactivate. Each behaviour keeps its progress in
 * mode and in the integer slots of state, so one index means different things in different
 * behaviours. The spawn helpers fill those slots right after construction, and the matching update
 * routine then advances its own small mode machine every tick.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
    public int kind2;
    /**
     * Per-behaviour scratch slots. For shots: [0] type, [1] step count, [3] step limit, [4]
     * distance travelled, [5] range or -1. For thrown bullets: [0] tick, [1] flight duration, [2]
     * linger ticks, [4] effect. For links and flashes: [0] follow or move mode, [1] tick, [2]
     * lifetime.
     */
    public int[] state = null;
    public int level = 0;
    public static Entity current;
    /**
     * Indexed by params[3] in updateLifecycle, which pairs that entry with this entity as mutual
     * owners.
     */
    public static Entity[] activeList;
    public static int unitCount;
    /**
     * Scanned by applyTurn at the index reported by createLinkCheck, by notifyAllies up to
     * unitCount, by spawnRing over its full length, and by tryCapture.
     */
    public static Entity[] units;
    /**
     * avoidNeighbors only looks at the first 40 entries.
     */
    public static Entity[] enemies;
    public static Player player;
    public static Entity focus;
    public static int activeCount2;
    protected boolean hidden;
    public boolean marked = false;
    /**
     * Animation index; spawnProjectile reads it to size the random starting frame.
     */
    public int animation = -1;
    public int frame;
    public int lastMove;
    public byte speed = 8;
    public byte direction2;
    public boolean active;
    public int scale;
    /**
     * paintTrail lowers this for each ghost copy and restores 255 afterwards.
     */
    public int alpha2 = 255;
    Sprite sprite;
    /**
     * updatePathing and updateApproach overwrite this with position[2] every step. avoidNeighbors
     * treats timer + position[1] as one combined value when comparing entities.
     */
    int timer;
    int kind;
    public int mode;
    public int attackDelay;
    /**
     * In the damageable behaviour this acts as remaining hit points, reduced by takeDamage.
     * updateChase and endChase pass it to spawnBlast as a value.
     */
    public int cooldown;
    /**
     * Partner entity: the shadow made by createSpawner, the target a link follows, or the pair set
     * up from activeList.
     */
    Entity owner;
    byte team;
    /**
     * Side of a shot or bullet. It is passed to createLinkCheck and mapped to a strength in
     * finishAttack and updateAnimation2.
     */
    byte aggression;
    boolean visible;
    boolean damaged;
    /**
     * [0] selects a range or mode, [1] is a spawnBlast strength, [3] is an activeList index or -1.
     */
    int[] params;
    public int[] position;
    public int[] velocity;

    /**
     * Sound is played only when the origin is on screen, with the sound chosen by type. The
     * direction may then be rotated randomly, is normalized and scaled by stat 8, and gets a
     * vertical component. The shot starts at a fixed height above origin's x and y. The returned
     * entity is already registered.
     */
    public static Entity spawnProjectile(int type, int[] origin, int[] direction, int side, int spread, int range) {
        if (type == 4) {
            if (isOnScreen(origin)) {
                MathUtil.playSound(7);
            }
        } else if (type == 8) {
            if (isOnScreen(origin)) {
                MathUtil.playSound(5);
            }
        } else if (type == 1) {
            if (isOnScreen(origin)) {
                MathUtil.queueSound(6, 1, true, 0);
            }
        } else if (type == 0 && isOnScreen(origin)) {
            if (side == 3) {
                MathUtil.queueSound(24, 1, true, 1);
            } else {
                MathUtil.playSound(8);
            }
        }
        int[] heading = MathUtil.copy(direction);
        int spreadChance = getStat(type, 13);
        int chance;
        // spread -1 takes both the chance and the angle from the weapon stats, each passed through
        // toFixed, mul by 512 and toInt. A positive spread always rotates. Zero never rotates.
        if (spread == -1) {
            chance = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(spreadChance), 512));
        } else if (spread > 0) {
            chance = 100;
        } else {
            chance = 0;
        }
        // randomly rotate the shot direction within the weapon's spread angle
        if (MathUtil.random(0, 100) < chance) {
            int maxAngle = getStat(type, 12);
            if (spread == -1) {
                maxAngle = MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(maxAngle), 512));
            } else if (spread > 0) {
                // A positive spread is a percentage of the stat angle. For example, spread 50 with
                // a stat-12 angle of 20 gives a rotation between -10 and 10.
                maxAngle = spread * maxAngle / 100;
            }
            int angle = MathUtil.random(-maxAngle, maxAngle);
            int[] rotation;
            MathUtil.setRotation(rotation = MathUtil.newMatrix(), angle);
            int[] rotated = MathUtil.newVector();
            MathUtil.transform(direction, rotation, rotated);
            MathUtil.set(heading, rotated);
        }
        MathUtil.normalize(heading);
        MathUtil.scale(getStat(type, 8), heading);
        // The vertical speed starts at minus stat 16. With a chance of stat 17 percent it is
        // jittered by up to stat 18 either way.
        int lift = -getStat(type, 16);
        int liftChance = getStat(type, 17);
        if (MathUtil.random(0, 100) < liftChance) {
            int liftSpread = getStat(type, 18);
            lift += MathUtil.random(-liftSpread, liftSpread);
        }
        int[] shotVelocity = MathUtil.vec3(heading[0], heading[1], lift);
        int[] shotState;
        (shotState = createArray(22))[0] = type;
        shotState[1] = 0;
        shotState[2] = 0;
        shotState[5] = range;
        shotState[3] = getStat(type, 9);
        int[] start = MathUtil.vec3(origin[0], origin[1], 5632);
        Entity entity;
        // Types 4 and 11 use 8 directions and sprite 13, type 7 uses 8 directions and sprite 21,
        // types 1 and 3 use 16 directions and sprite 43, and every other type uses 16 directions
        // and sprite 71.
        if (type != 4 && type != 11) {
            if (type == 7) {
                int dir = MathUtil.direction8(direction);
                entity = new Entity(3, 8, dir, 21, start, shotVelocity, shotState, (byte) 22);
            } else if (type != 1 && type != 3) {
                if (type == 8) {
                    int dir = MathUtil.direction16(direction);
                    entity = new Entity(3, 16, dir, 71, start, shotVelocity, shotState, (byte) 22);
                } else {
                    int dir = MathUtil.direction16(direction);
                    entity = new Entity(3, 16, dir, 71, start, shotVelocity, shotState, (byte) 22);
                }
            } else {
                int dir = MathUtil.direction16(direction);
                entity = new Entity(3, 16, dir, 43, start, shotVelocity, shotState, (byte) 22);
            }
        } else {
            int dir = MathUtil.direction8(direction);
            entity = new Entity(3, 8, dir, 13, start, shotVelocity, shotState, (byte) 22);
        }
        // The starting frame is random within the frame count of the chosen animation.
        entity.frame = MathUtil.random(0, entity.sprite.getFrameCount(entity.animation) - 1);
        entity.timer = 5120;
        entity.aggression = (byte) side;
        addToSlots(entity);
        // The increase is applied after registration, so addToSlots sees a timer of 5120 and the
        // entity holds 11264 afterwards.
        entity.timer += 6144;
        return entity;
    }

    /**
     * Places an effect entity at pos that copies this entity's direction and level. Level 1 also
     * gets flag 16. The timer is raised after registration, as in spawnProjectile.
     */
    public final void spawnTrail(int[] pos) {
        Entity entity;
        (entity = new Entity(3, 1, pos[0], pos[1], this.direction2, (byte) 21)).level = this.level;

        addToSlots(entity);
        entity.timer += 6144;
        if (this.level == 1) {
            entity.setFlag(16);
        }
    }

    /**
     * In flight (mode 0) the shot is drawn only after its first step, when state[1] is above 0.
     * The impact (mode 1) is always drawn. Other modes draw nothing.
     */
    private void paintShot(Graphics graphics, int x, int y) {
        if (this.mode == 0 && this.state[1] > 0) {
            drawActor(graphics, x, y);

        } else if (this.mode == 1) {
            drawActor(graphics, x, y);
        }
    }

    // draws fading copies of the actor behind it along its velocity
    protected final void paintTrail(Graphics graphics, int steps, int endAlpha, int startAlpha) {
        int i;
        int _y;
        int _x;
        int _alpha;
        for (i = 1; i <= steps; i++) {
            // Alpha falls linearly from startAlpha toward endAlpha. With steps 4, start 200 and
            // end 0, the copies get 150, 100 and 50, and the fourth reaches 0 and is skipped.
            _alpha = startAlpha - (i * (startAlpha - endAlpha) / steps);
            if (_alpha != 0) {
                this.alpha2 = _alpha;
                // Copy i sits i/steps of the last velocity behind the current position. The camera
                // offset turns that into screen coordinates.
                _x = this.position[0] - ((i * this.velocity[0]) / steps);
                _y = this.position[1] - ((i * this.velocity[1]) / steps);
                drawActor(graphics, MathUtil.toInt(_x) - MathUtil.camera[0], MathUtil.toInt(_y) - MathUtil.camera[1]);
            }
        }
        // Restoring full opacity keeps later draws of this actor from inheriting the last trail
        // alpha.
        this.alpha2 = 255;
    }

    /**
     * Box of ±256 on x and y, offset around the current position before each collision test.
     */
    private static final int bounds[] = new int[]{-256, -256, 256, 256};

    /**
     * Shot tick: mode 0 moves the shot, and mode 1 waits for the impact animation to finish. The
     * bounds are refreshed in every mode.
     */
    private void updateState() {
        switch (this.mode) {
            case 0:
                updateSpawn();
                break;

            case 1:
                updateMove();
                break;

            default:
                break;
        }

        updateBounds();
    }

    /**
     * A shot that is no longer touching the ceiling is removed at once. Otherwise it takes one
     * path step.
     */
    private void updateSpawn() {
        if (isTouchingCeiling()) {
            int[] originalPosition = MathUtil.copy(this.position);
            int animIndex = this.state[0];

            updatePathing();

            if (animIndex == 4) {
                // Type 4 leaves pieces evenly along the step just taken, one per 4096 of speed
                // plus one. A magnitude of 10000 gives 3 pieces, at fractions 0/3, 1/3 and 2/3 of
                // the way.
                int count = (MathUtil.magnitude(this.velocity) / 4096) + 1;
                Entity actor;
                for (int i = 0; i < count; i++) {
                    int[] position = MathUtil.lerp(originalPosition, this.position, i, count);
                    actor = new Entity(3, 11, position[0], position[1], (byte) 0, (byte) 21);
                    addToSlots(actor);

                }
            }
        } else {
            deactivate();
        }
    }

    /**
     * Chooses the impact animation a shot plays on this target. Kind 1 gives 63 unless its team is
     * 39, and every other case gives 53.
     */
    protected int getAnimIndex() {
        switch (this.kind) {
            case 1:
                if (team != 39) {
                    return 63;
                }
                break;
            case 8:
                return 53;
            case 24:
                return 53;
            default:
                break;
        }
        return 53;
    }

    /**
     * A shot outside the map goes straight to impact. Otherwise the shot accelerates along its
     * heading by stat 7, tests ground and entity collisions, and resolves the nearer one. With no
     * collision it moves freely and ends once it exceeds its step limit or reaches its range.
     */
    private void updatePathing() {
        int animIndex = this.state[0];
        if (MathUtil.isOutside(this.position)) {
            setIdle();
        } else {
            int[] originalPosition = MathUtil.copy(this.position);
            int[] z = MathUtil.newVector();
            int[] translatedVelocity = MathUtil.newVector();
            MathUtil.normalizeInto(this.velocity, z);
            MathUtil.scaleInto(getStat(animIndex, 7), z, translatedVelocity);
            MathUtil.add(translatedVelocity, this.velocity, this.velocity);
            this.timer = this.position[2];
            boolean translated = false;
            // clip the step so the total travelled distance stays within the range
            if (this.state[5] != -1) {
                // If this step would pass the range, it is cut to the remaining distance. For
                // example, range 10000 with 8000 travelled and a step of 3000 would reach 11000,
                // so the velocity becomes 2000 along heading z.
                int oldDist = this.state[4] + MathUtil.length(this.velocity);
                if (this.state[5] - oldDist < 0) {
                    MathUtil.scaleInto(this.state[5] - this.state[4], z, this.velocity);
                    translated = true;
                }
            }
            int[] intersection = MathUtil.newVector3();
            int[] info = new int[5];
            int[] prev = MathUtil.newBounds();
            MathUtil.offsetBounds(bounds, prev, this.position);
            boolean collidedWithGround = MathUtil.collide(this.position, this.velocity, intersection, info);
            int[] oppVelocity = new int[1];
            int[] oppPosition = MathUtil.newVector();
            boolean collidedWithEntity =
                    createLinkCheck(oppVelocity, oppPosition, true, this.aggression, 1, 2, 0);
            // When both collide, the smaller offset is the nearer hit and wins. Equal lengths go
            // to the entity.
            if (collidedWithEntity && collidedWithGround) {
                if (MathUtil.length(oppPosition) > MathUtil.length(intersection)) {
                    collidedWithGround = true;
                    collidedWithEntity = false;
                } else {
                    collidedWithEntity = true;
                    collidedWithGround = false;
                }
            }
            if (collidedWithGround) {
                MathUtil.add(this.position, intersection, this.position);
                applyAngle(info);
            } else if (collidedWithEntity) {
                MathUtil.add(this.position, oppPosition, this.position);
                // oppVelocity[0] carries the index into units of the entity that was hit.
                applyTurn(oppVelocity[0]);
            } else {
                MathUtil.add3(this.position, this.velocity, this.position);
                this.state[1] = this.state[1] + 1;
                if (this.state[1] > this.state[3]) {
                    applyAngle(info);
                } else if (this.state[5] != -1) {
                    // Distance is added only on free moves, measured as the actual displacement. A
                    // step that was clipped ends the shot here because the range has been reached.
                    int[] moved = MathUtil.sub(this.position, originalPosition);
                    this.state[4] = this.state[4] + MathUtil.length(moved);
                    if (translated) {
                        applyAngle(info);
                    }
                }
            }
        }
    }

    /**
     * Types 4 and 7 deal no direct hit because their damage comes from updateAnimation2's area
     * call. Other types apply stat 1 to the target, then take the target's impact animation. For
     * kind-8 targets the shot is repositioned around the target, and a rejected angle gives -1,
     * which removes it.
     */
    private void applyTurn(int animIndex) {
       int kind=this.state[0];

        switch(kind) {
            case 4:
                break;
            case 7:
                break;

            default:
                units[animIndex].applyHit(this.getStat(kind,1),kind,this.velocity);
                break;
        }

        int animIndexNew = units[animIndex].getAnimIndex();

        if (units[animIndex].kind == 8 && computeTurn(this.position, units[animIndex].position, this.position) == -1) {
            animIndexNew = -1;
        }
        setAnim(animIndexNew);
    }

    /**
     * Offsets at 45-degree steps used for interpolation. The ninth row repeats the first, so that
     * index div2 + 1 stays valid for angles up to 359.
     */
    private static final int[][]  angletable=   {
            {5916,0},
            {5508,5304},
            {0,5100},
            {-1224,1224},
            {-1632,0},
            {-3876,-4080},
            {0,11424},
            {5712,-5508},
            {5916,0}
    };

    /**
     * Returns the angle from p2 to p1 and writes p2 plus an interpolated table offset into dest.
     * Angles from 226 to 314 return -1 and leave dest unchanged. For example, angle 100 blends
     * rows 2 and 3 with weight 10/45 toward row 3.
     */
    private static int computeTurn(int[] p1, int[] p2, int[] dest) {
        int[] temp = MathUtil.sub(p1, p2);
        int angle1 = MathUtil.angleOf(temp);
        if ((angle1 <= 225) || (angle1 >= 315)) {
            // interpolate the offset between the two nearest table entries
            int div2 = angle1 / 45;
            int div2R = angle1 % 45;
            int[] align = MathUtil.newVector();
            int X = angletable[div2 + 1][0] - angletable[div2][0];
            int Y = angletable[div2 + 1][1] - angletable[div2][1];
            align[0] = angletable[div2][0] + ((div2R * X) / 45);
            align[1] = angletable[div2][1] + ((div2R * Y) / 45);
            MathUtil.add(p2, align, dest);
            return angle1;
        } else {
            return -1;
        }
    }

    private void applyAngle(int[] info) {
        // The top two bits of info[0] select the surface class, which surfaceEffect turns into the
        // impact animation.
        int loc = info[0] & 0xc0;
        int axis = MathUtil.surfaceEffect(loc);
        int locAxis = info[1];
        // When info[4] is 0, the direction taken from info[1] is replaced by 4.
        if (info[4] == 0) {
            locAxis = 4;
        }
        setAnim(axis);
        if ((loc == 64)||(loc==128)) {
            // Classes 64 and 128 turn the actor to half the collision direction, so direction 6
            // becomes 3, and slow it to 4. Class 128 also spawns a kind-160 entity at the impact
            // point.
            this.direction2 = (byte) (locAxis / 2);
            this.speed = 4;
            setDirectionalAnimation(axis, true);
        }
        if (loc == 128) {
            Entity e = new Entity(1, 160, this.position, 0, 1, (byte) 21);

            addToSlots(e);

        }
    }

    /**
     * Area damage for shot types 4 and 7: spawnBlast at the position with damage stat 1. The
     * strength comes from the side: 0 gives 3, 1 or 3 gives 1, 4 gives 0, and anything else gives
     * 2.
     */
    private void updateAnimation2() {
        int kind = this.state[0];
        int strength;
        switch (this.aggression){
            case 0:strength=3;break;
            case 1:
            case 3:strength=1;break;
            case 4:strength = 0; break;
            case 127:strength = 2; break;

            default:strength=2;
        }

        int range=this.getStat(kind,1);

        spawnBlast(this.position, 24, range, strength);


    }

    /**
     * -1 removes the shot without any animation. Otherwise the shot takes the top timer value,
     * 65536. Among visible team-22 entities in mode 1, the first nine are kept and any later ones
     * are deactivated, so the count of impacts shown at once stays limited.
     */
    private void avoidNeighbors(int anim) {
        if (anim == -1) {
            deactivate();
            return;
        }

        playAnimation(anim);
        this.timer = 65536;
        int index = 0;
        for (int i = 0; i < 40; i = i + 1) {
            if (enemies[i] != null) {
                if (enemies[i].visible) {
                    if (enemies[i].team == 22) {
                        if (enemies[i].mode == 1) {
                            if (index > 8) {
                                enemies[i].deactivate();
                            } else {
                                index = index + 1;
                                // Pulls a neighbour's timer down so that its timer + y relative to
                                // this shot stays at or below 65535. For example, a timer of 70000
                                // at the same y becomes 65535.
                                int z = (enemies[i].timer + enemies[i].position[1]) - this.position[1];
                                int r = (z - 65536);
                                if (r >= 0) {
                                    enemies[i].timer = enemies[i].timer - (r + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to impact animation 53. Like every setAnim call, this also switches the shot to
     * mode 1.
     */
    private void setIdle() {
        setAnim(53);
    }

    /**
     * Types 7 and 4 burst in an area and ignore anim. Other types play anim, where -1 removes the
     * shot. Mode 1 is set in every case.
     */
    private void setAnim(int anim) {
        switch (this.state[0]) {
            case 7:
            case 4:
                updateAnimation2();
                break;

            default:
                avoidNeighbors(anim);
                break;
        }

        this.mode = 1;
    }

    /**
     * The impact animation plays once, and the entity is removed on its last frame.
     */
    private void updateMove() {

        if (isAtLastFrame()) {
            deactivate();
        }
    }

    /**
     * Creates the companion entity that follows a thrown bullet. updateApproach copies its
     * position and scale each step, and finishAttack removes it. Mode 0 starts the flight.
     */
    private void createSpawner() {
        Entity entity = new Entity(6, 4, this.position, 0, 1, (byte) 0);
        entity.timer = -25600;
        entity.active = true;
        addToSlots(entity);
        this.owner = entity;
        this.mode = 0;
    }

    /**
     * Thrown bullet tick: mode 0 is the flight and mode 1 the linger.
     */
    private void updateAttack() {

        switch (this.mode) {
            case 0:
                updateApproach();
                return;

            case 1:
                updateCharge();
                break;

            default:
                break;
        }
    }

    /**
     * With no linger time the bullet bursts at once. Otherwise it goes passive, resets the tick
     * counter for updateCharge, applies the effect in state[4], and tells nearby team-100 units to
     * retreat.
     */
    private void startRetreat() {
        if (this.state[2] == 0) {
            finishAttack();
            return;
        }
        this.active = false;
        this.mode = 1;
        this.state[0] = 0;
        applyEffect(this.state[4]);
        notifyAllies();

    }

    /**
     * While lingering the velocity decays. With a linger of 3, the burst happens on the fourth
     * call.
     */
    private void updateCharge() {

        MathUtil.decay(this.velocity);
        this.state[0] = this.state[0] + 1;
        if (this.state[0] > this.state[2]) {
            finishAttack();
        }
    }

    private void notifyAllies() {
        int i;
        for (i = 0; i < unitCount; i++) {
            if (((units[i] != null) && (units[i].team == 100)) && (MathUtil.isNear(this.position, units[i].position, 4096))) {
                ((GameActor) units[i]).retreat();
            }
        }
    }

    /**
     * Added to the velocity every free-flight step, pulling it down on the z axis. LIMIT is twice
     * that pull, 2560, and is the vertical speed below which a floor bounce ends the flight.
     */
    private static final int DEFAULT_OFFSETS[] = new int[]{0, 0, -1280};
    private static final int LIMIT = 2 * Math.abs(-1280);

    private void paintIcon(Graphics graphics, int x, int y) {
        // Lifts the sprite by the entity's height, converted through mul by 256 and toInt.
        drawActor(graphics, x, y - MathUtil.toInt(MathUtil.mul(256, this.position[2])));
    }

    /**
     * A bullet outside the map bursts. After a collision the bullet bounces. Otherwise gravity is
     * added and 25 percent of the velocity is removed, so an x speed of 1000 becomes 750. The
     * flight ends after state[1] ticks.
     */
    private void updateApproach() {
        if (MathUtil.isOutside(this.position)) {
            finishAttack();
            return;
        }
        int[] intersection = MathUtil.newVector3();
        int[] projectedPosition = new int[]{0, 0, 0, 0, 0};
        int[] prev = MathUtil.newBounds();
        MathUtil.offsetBounds(bounds, prev, this.position);
        boolean reacton = MathUtil.collide(this.position, this.velocity, intersection, projectedPosition);
        if (reacton) {
            bounce(projectedPosition, intersection);
            // the bounce may have ended the flight: burst (owner cleared) or linger (mode 1)
            if (this.owner == null || this.mode != 0) {
                return;
            }
        } else {
            // gravity plus air drag
            MathUtil.add3(DEFAULT_OFFSETS, this.velocity, this.velocity);
            int[] k = MathUtil.newVector3();
            MathUtil.scalePercent(-25, this.velocity, k);
            MathUtil.add3(k, this.velocity, this.velocity);
            MathUtil.add3(this.position, this.velocity, this.position);
        }
        this.state[0] = this.state[0] + 1;
        if (this.state[0] > this.state[1]) {
            startRetreat();

            return;
        }
        this.timer = this.position[2];
        // Draw scale grows with height: 128 at ground level, 256 at 7680 and 384 at 15360.
        this.scale = 128 + ((this.position[2] * 256) / 15360);
        if (this.owner != null) {
            MathUtil.set(this.owner.position, this.position);
            this.owner.scale = this.scale;
        }

    }

    /**
     * Bursts through spawnBlast using stat 1 of type 2 and a strength chosen by side; unlike
     * updateAnimation2, side 4 maps to 2 here. owner must be set, as createSpawner does, because
     * it is deactivated without a check.
     */
    private void finishAttack() {
        int strength;
        switch (this.aggression){
            case 0:strength=3;break;
            case 1:
            case 3:strength=1;break;
            case 4:strength = 2; break;
            case 127:strength = 2; break;

            default: strength=2;
        }
        spawnBlast(this.position, -1, getStat(2, 1), strength);
        this.owner.deactivate();
        this.owner = null;
        deactivate();
    }

    /**
     * info is the collision info and position the offset to the contact point. The velocity is
     * blended toward the gravity vector through MathUtil.blend, weighted by the contact distance
     * and the speed, and the bullet moves to the contact.
     */
    private void bounce(int[] info, int[] position) {


        int speed = MathUtil.magnitude(this.velocity);
        int distance = MathUtil.magnitude(position);
        int[] result = MathUtil.blend(this.velocity, DEFAULT_OFFSETS, distance, speed);
        MathUtil.add3(position, this.position, this.position);
        MathUtil.setAll(this.velocity, result);
        if (MathUtil.isOutside(this.position)) {
            finishAttack();

            return;
        }
        int k = info[1];
        // On a wall hit (info[4] is 1), directions 0 and 4 reverse and damp y, 2 and 6 do the same
        // for x, and diagonal directions keep the velocity.
        if (info[4] == 1) {

            switch (k) {
                case 0:
                case 4:
                    this.velocity[1] = -MathUtil.mul(128, this.velocity[1]);

                    break;

                case 2:
                case 6:
                    this.velocity[0] = -MathUtil.mul(128, this.velocity[0]);

                    break;

                default:
                    break;
            }
        } else if (Math.abs(this.velocity[2]) < LIMIT) {
            startRetreat();

        } else {
            // On a floor hit with enough vertical speed, the bullet snaps to the ground, all
            // components are damped through mul by 128, and the vertical speed is forced upward.
            this.position[2] = MathUtil.groundHeight(this.position);

            this.velocity[0] = MathUtil.mul(128, this.velocity[0]);
            this.velocity[1] = MathUtil.mul(128, this.velocity[1]);
            this.velocity[2] = Math.abs(MathUtil.mul(128, this.velocity[2]));
        }
    }

    /**
     * Registers a kind-6 entity and then fills its state slots. The velocity splits power by
     * angle: cos for the horizontal part along the normalized direction, and sin for the vertical
     * part. The start height is always 4096.
     */
    public static void launchBullet(int[] position, int[] direction, int angle, int power, int aggression, int duration, int type, int effect, int lingerTime, int limit) {


        Entity entity = new Entity(6, type, position, 0, 1, (byte) 47);
        addToSlots(entity);
        entity.aggression = (byte) aggression;
        entity.state[1] = duration;
        entity.state[2] = lingerTime;
        entity.state[4] = effect;
        entity.state[5] = limit;
        int[] V = MathUtil.newVector3();
        MathUtil.normalizeInto(direction, V);
        int[] V2 = MathUtil.newVector3();
        MathUtil.scaleInto(MathUtil.mul(MathUtil.cos(angle), power), V, V2);
        V2[2] = MathUtil.mul(MathUtil.sin(angle), power);
        MathUtil.setAll(entity.velocity, V2);
        int[] P2 = MathUtil.copy3(position);
        P2[2] = 4096;
        MathUtil.setAll(entity.position, P2);
        entity.active = true;


    }

    /**
     * Beyond a distance d of 63240 the throw uses a fixed angle of 30 and power of 12800. Closer
     * targets scale linearly: d 0 gives 90 and 7680, and d 31620 gives 60 and 10240. With d capped
     * here, d × 5120 stays within int range.
     */
    public static void launchBulletAim(int[] position, int[] target, int aggression, int duration, int type, int effect, int lingerTime, int limit) {
        int[] direction = MathUtil.sub(target, position);
        int aimType = MathUtil.length(direction);
        int offset2;
        int disp;
        // farther targets get a flatter, faster throw
        if (aimType > 63240) {
            offset2 = 30;
            disp = 12800;
        } else {
            offset2 = 90 - ((aimType * 60) / 63240);
            disp = 7680 + ((aimType * 5120) / 63240);
        }
        launchBullet(position, direction, offset2, disp, aggression, duration, type, effect, lingerTime, limit);
    }

    private void updateRecharge() {
        this.timer = -1;
        // Flips the side value through MathUtil.flip with 1 and sets the timer to -1.
        this.aggression = (byte) MathUtil.flip(this.aggression, 1);
        playAnimation(6);
    }

    /**
     * Plays animation 7 within params[0] × 4096 of the player and 6 otherwise. The entity fires
     * its spawnBlast and is removed when it overlaps the player's view bounds or tryMove fails.
     */
    private void updateChase() {
        if (MathUtil.isNear(this.position, player.position, this.params[0] * 4096)) {
            playAnimation(7);
        } else {
            playAnimation(6);
        }
        int[] view = player.getViewBounds();
        if (MathUtil.intersects(getBounds(), view) || !tryMove(this.position, 1, 0, 2, false, false)) {
            spawnBlast(this.position, 15, this.cooldown, this.params[1]);
            deactivate();
        }
    }

    private void endChase() {
        spawnBlast(this.position, 15, this.cooldown, this.params[1]);
        deactivate();
    }

    /**
     * Mode 1 pins the entity to its owner plus the x and y offset stored by spawnLink. Every mode
     * ends after state[2] + 1 ticks.
     */
    private void updateFollow() {
        switch (this.state[0]) {
            case 1:
                MathUtil.set(this.position, this.owner.position);
                this.position[0] += this.state[3];
                this.position[1] += this.state[4];
                break;
            default:
                break;
        }
        this.state[1] = this.state[1] + 1;
        if (this.state[1] > this.state[2]) {
            deactivate();
        }
    }

    /**
     * Mode o 0 places the link at position. Mode 1 follows owner and treats position's x and y as
     * the offset. frame is the lifetime in ticks, and the returned value is the slot from
     * addToSlots.
     */
    public static int spawnLink(int[] position, int o, Entity owner, int stroke, int frame) {
        Entity entity = new Entity(16, stroke, position, 0, 1, (byte) 37);
        int slot = addToSlots(entity);
        switch (o) {
            case 0:
                MathUtil.set(entity.position, position);
                break;
            case 1:
                entity.owner = owner;
                entity.state[3] = position[0];
                entity.state[4] = position[1];
                break;
            default:
                break;
        }
        entity.timer = 25600;
        entity.state[0] = o;
        entity.state[2] = frame;
        return slot;
    }

    private static boolean canFire() {
        return false;
    }

    private boolean isSteering() {
        if (this.state[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * A team-100 unit of kind 1 is removed and replaced by a flash of 6 to 18 frames. Touching a
     * kind-0 unit spawns a kind-28 effect and removes this entity. In every case the entity is
     * pushed out by delta and its velocity reversed.
     */
    private void tryCapture(int i, int[] delta) {
        if ((units[i].kind == 1) && (units[i].team == 100)) {
            units[i].deactivate();
            int direction = MathUtil.directionTo(units[i].position, this.position);
            spawnFlash(units[i].position, 12 + MathUtil.random(-6, 6), direction, 0);
        }
        if (units[i].kind == 0) {
            Entity entity = new Entity(23, 28, this.position, 0, 1, (byte) 21);
            addToSlots(entity);
            deactivate();
        }
        MathUtil.add(this.position, delta, this.position);
        MathUtil.scaleBy(-1, this.velocity);
        updateBounds();
    }

    private void paintSelf(Graphics graphics, int x, int y) {
        drawActor(graphics, x, y);
    }

    /**
     * Mode 0 drifts: a random push of length 612 is added, then the speed is renormalized to 612.
     * Mode 1 heads straight for the player at 612. onContact fires on every tick the bounds
     * overlap.
     */
    private void updateWander() {
        if (this.state[0] == 0) {
            int angle = MathUtil.random(0, 360);
            int[] yaw = MathUtil.newVector();
            MathUtil.fromPolar(612, angle, yaw);
            MathUtil.add(this.velocity, yaw, this.velocity);
            MathUtil.normalize(this.velocity);
            MathUtil.scale(612, this.velocity);
        } else if (this.state[0] == 1) {
            int[] dif;
            MathUtil.normalize(dif = MathUtil.sub(player.position, this.position));
            MathUtil.scale(612, dif);
            MathUtil.set(this.velocity, dif);
        }
        if (MathUtil.intersects(getBounds(), Player.instance.getRenderBounds())) {
            Player.instance.onContact();
        }
        // Headings 0 and 4 use animation 95, and 2 and 6 use 140, with 6 also setting flag 1.
        switch (MathUtil.heading(this.velocity)) {
            case 0:
            case 4:
                this.playAnimation(95);
                break;

            case 2:
                this.playAnimation(140);
                break;

            case 6:
                this.playAnimation(140);
                this.setFlag(1);
                break;

            default:
                break;
        }

        // After state[2] ticks it leaves a kind-28 effect and is removed. Team 1 also plays a
        // sound.
        this.state[1] = this.state[1] + 1;
        if (this.state[1] > this.state[2]) {
            if(team==1){
                MathUtil.playSound(15);
            }
            Entity entity = new Entity(23, 28, this.position, 0, 1, (byte) 21);
            addToSlots(entity);
            deactivate();
        }
    }

    /**
     * frames becomes the lifetime and momentum the updateWander mode. The direction picks the same
     * animation and flag as updateWander's heading switch.
     */
    public static void spawnFlash(int[] position, int frames, int direction, int momentum) {


        Entity entity = new Entity(1, 95, position, 0, 1, (byte) 38);
        addToSlots(entity);
        entity.state[2] = frames;
        entity.state[0] = momentum;
        switch (direction) {
            case 0:
            case 4:
                entity.playAnimation(95);
                return;

            case 6:
                entity.playAnimation(140);
                entity.setFlag(1);
                return;

            case 2:
               entity.playAnimation(140);
                break;

            default:
                break;
        }
    }

    public static void spawnRing(int[] position, int r) {
        Entity entity = new Entity(23, 17, position, 0, 1, (byte) 21);

        addToSlots(entity);
        // r is multiplied by 4096 before the distance test. Every kind-1 unit not on team 38
        // within that range is replaced by a flash with zero momentum.
        int range = r * 4096;
        for (int i = 0; i < units.length; i++) {
            if ((units[i] != null) && (units[i].team != 38) && (units[i].kind == 1) && MathUtil.isNear(position, units[i].position, range)) {
                units[i].deactivate();
                int direction = MathUtil.directionTo(units[i].position, position);
                spawnFlash(units[i].position, 12 + MathUtil.random(-6, 6), direction, 0);
            }
        }
    }

    /**
     * params[0] 0 makes cooldown effectively infinite. params[0] 2 selects mode 4, so the next
     * updateLifecycle pairs this entity through activeList.
     */
    private void resetMode() {
        this.aggression = 127;
        if (this.params[0] == 0) {
            this.cooldown = Integer.MAX_VALUE;
        }
        if (this.params[0] == 2) {
            this.mode = 4;
        } else {
            this.mode = 0;
        }
    }

    /**
     * A pending hit is handled first and uses up the whole tick. Mode 4 pairs this entity both
     * ways with activeList[params[3]] once, unless params[3] is -1, and then becomes mode 0.
     */
    private void updateLifecycle() {
        if (this.damaged) {
            this.damaged = false;

            updateDeath();
            return;
        }
        if (this.mode == 4) {
            if (this.params[3] != -1) {
                this.owner = activeList[this.params[3]];
                activeList[this.params[3]].owner = this;
            }
            this.mode = 0;
        }
        switch (this.mode) {
            case 0:
                return;

            case 1:
                updateDying();
                return;

            case 2:
                updateDead();
                break;

            default:
                break;
        }
    }

    /**
     * Only records the hit. For example, cooldown 10 with weight 4 leaves 6, and updateLifecycle
     * reacts on its next tick.
     */
    private void takeDamage(int weight) {
        this.damaged = true;
        this.cooldown -= weight;
    }

    /**
     * Hits are ignored in modes 2 and 3. An entity with nonzero params[0] whose cooldown reaches 0
     * or below dies, playing 158 and removing its partner. Otherwise it plays hit reaction 157,
     * and an entity with params[0] 0 has its cooldown refilled.
     */
    private void updateDeath() {
        stopMoving();
        if ((this.mode != 3) && (this.mode != 2)) {
            if ((this.params[0] != 0) && (this.cooldown <= 0)) {
                this.mode = 2;
                playAnimation(158);
                if (this.owner != null) {
                    this.owner.deactivate();
                    this.owner = null;
                }
            } else {
                this.mode = 1;
                setAnimation(157, true);
                if (this.params[0] == 0) {
                    this.cooldown = Integer.MAX_VALUE;
                }
            }
        }
    }

    /**
     * When the hit reaction ends, it returns to mode 0 with animation 156.
     */
    private void updateDying() {
        if (isAtLastFrame()) {
            this.mode = 0;
            this.playAnimation(156);
        }
    }

    public static int spawnRate;
    public static int spawnLimit;
    public static int spawnTimer;
    static int spawnMax;
    static int spawnCount;
    public static int spawnIndex;
}
