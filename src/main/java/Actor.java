/*
 * Game-object logic in which one Actor class drives many kinds of objects, such as falling drops,
 * homing links, projectiles, carriers that release units and fading effects. Each kind keeps its
 * own small state machine in `mode`, with scratch counters in `state[]` and settings in
 * `params[]`. The static spawn helpers build an Actor, fill its `state` slots and register it
 * through `addToSlots`. The per-tick update methods then read those same slots and switch `mode`
 * when a counter or a distance test fires. Static fields such as `activeList`, `units`, `player`
 * and `current` are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    public int id;
    /**
     * Scratch slots whose meaning depends on the kind. `state[0]` is usually a tick counter that
     * the update methods advance, and the spawners fill the higher slots.
     */
    public int[] state = null;
    /**
     * `linked[0]` holds the source or followed actor and `linked[1]` the target. The link and
     * child spawners write these, and `updateLinked`, `updateDelayedTrigger` and `updateAim` read
     * them.
     */
    public Actor[] linked = null;
    private static final int[] UNIT_BOX = {-256, -256, 256, 256};
    private static final int[] LIFT_OFFSET = {0, 0, -1280};
    /**
     * Added to the carrier's position in `updateCharge2` to get the point where the first released
     * unit is placed.
     */
    private static final int[] DROP_OFFSET = {9792, -4896};
    /**
     * Shared by all instances: the absolute time before which `finishSpawn` will not play its
     * sound again.
     */
    private static long lastSoundTime;
    /**
     * Set by `becomeLeader`. `updateChase2` damages this actor when a rising object overlaps its
     * `bounds2`.
     */
    public static Actor current;
    public static int cameraX;
    public static int cameraY;
    static int killCount;
    static int[] buffer = new int[5];
    static int coins;
    static int level;
    static int round;
    /**
     * Indexed by slot numbers held in `params[0]` and `params[8..]`. `updateCharge2` positions and
     * activates these entries.
     */
    public static Actor[] units;
    public static int unitCount;
    /**
     * Entries may be null, so every loop here checks for null first. Some loops stop at
     * `unitCount` and others at the array length.
     */
    public static Actor[] activeList;
    public static Actor[] enemies;
    public static Player player;
    static int[] cachedPath;
    public int score;
    protected int strength;
    protected int height;
    protected boolean blocked;
    protected byte subType;
    public boolean deathFade = false;
    /**
     * Current animation id. It starts at -1, before any animation has been set.
     */
    public int action = -1;
    public int cooldown2;
    public int ammo;
    /**
     * Last heading from `Game.directionOf`. `updateAim` compares against it so the directional
     * animation only restarts when the heading really changes.
     */
    public byte direction2;
    public boolean active;
    public int scale;
    public int ageTicks;
    /**
     * 255 is fully opaque. The fade methods lower it from there.
     */
    public int alpha2 = 255;
    Sprite sprite;
    /**
     * The falling and rising updates copy `position[2]` into this every tick, and the spawners set
     * it to fixed constants.
     */
    int timer;
    int[] bounds2;
    public int mode;
    public int attackDelay;
    public int cooldown;
    Actor attached;
    boolean visible;
    /**
     * Per-kind settings read by index, such as speeds, tick limits and unit slot numbers.
     */
    int[] params;
    /**
     * Fixed-point x, y and z. z (`position[2]`) is the height the fall and rise updates work on.
     */
    public int[] position;
    public int[] prevPosition;
    public int[] velocity;
    static int[] tempVector;
    public static Image spriteSheet;

    private void updateCollisions() {
        // The strike below compares `cooldown2` against half of the current sequence's frame
        // count. For example, with 8 frames it fires when `cooldown2` is 4.
        int frameCount = this.sprite.getSequenceCount(this.action);
        // Strike happens once, on the middle frame of the animation
        if (this.cooldown2 == frameCount / 2 && this.ammo == 0) {
            // `params[0]` equal to 2 adds a flash whose size is 12 plus a random value from -6 to
            // 6, so 6 to 18.
            if (this.params[0] == 2) {
                Actor.spawnFlash(this.position, 12 + Game.randomRange(-6, 6), this.params[2], 1);
            }
            // Kills outright, with damage `Integer.MAX_VALUE`, every listed actor with `team` 39,
            // a nonzero `params[0]` and a mode other than 2, lying within `4096 * params[1]` of
            // this actor.
            for (int index = 0; index < Actor.unitCount; index++) {
                if (activeList[index] != null && activeList[index].team == 39 && activeList[index].params[0] != 0
                        && activeList[index].mode != 2
                        && Game.withinDistance(this.position, activeList[index].position, 4096 * this.params[1])) {
                    activeList[index].damage(Integer.MAX_VALUE);
                }
            }
        }
        // After the last frame, the actor moves to mode 3 with animation 159, so it leaves this
        // update path.
        if (this.isAtLastFrame()) {
            this.mode = 3;
            this.playAnimation(159);
            this.timer = -65536;
        }
    }

    /**
     * False while flag 536870912 is set or while the actor is in mode 2 or 3.
     */
    private boolean canAct() {
        if (this.hasFlag(536870912)) {
            return false;
        }
        if (this.mode == 3 || this.mode == 2) {
            return false;
        }
        return true;
    }

    /**
     * Unlike `canAct`, this still returns true in mode 2. Only the flag or mode 3 block it.
     */
    private boolean canAttack2() {
        if (this.hasFlag(536870912)) {
            return false;
        }
        if (this.mode == 3) {
            return false;
        }
        return true;
    }

    private void updateState3() {
        switch (this.mode) {
            case 0: {
                this.updateWalk2();
                break;
            }
        }
    }

    private void updateWalk2() {
        // Spreads about `state[1]` spawn attempts over ticks 6 to 29. `state[2]` counts the
        // attempts made so far. For example, with `state[1]` = 10 at tick 10, `due` = 5*10/25 + 1
        // = 3, so if `state[2]` is 2 one more attempt runs. At most one attempt runs per tick.
        if (this.state[0] > 5 && this.state[0] < 30) {
            int due = (this.state[0] - 5) * this.state[1] / 25;
            due++;
            if (due > this.state[2]) {
                Actor.spawnNear(this.position);
                // Counts the attempt even when `spawnNear` returned without spawning, so failed
                // spots are not retried.
                this.state[2]++;
            }
        }
        this.state[0]++;
        // The whole effect lives for 200 ticks, whatever the spawn count.
        if (this.state[0] >= 200) {
            this.deactivate();
        }
    }

    private static void spawnNear(int[] origin) {
        int[] area = Game.newRect();
        int[] spot = Game.newVector();
        // Picks a random spot within ±16384 in x and ±4096 in y of `origin`.
        spot[0] = origin[0] + Game.randomRange(-16384, 16384);
        spot[1] = origin[1] + Game.randomRange(-4096, 4096);
        // Tiles carrying flag 0x20 reject the spot outright.
        if ((Game.tileFlagsAt(spot) & 0x20) != 0) {
            return;
        }
        // Also rejects the spot when it falls inside a 32768-wide square centred on any kind 0 or
        // kind 1 actor, so nothing spawns on top of them.
        for (int index = 0; index < activeList.length; index++) {
            if (activeList[index] != null && (activeList[index].kind == 0 || activeList[index].kind == 1)) {
                area[0] = activeList[index].position[0] - 16384;
                area[1] = activeList[index].position[1] - 16384;
                area[2] = activeList[index].position[0] + 16384;
                area[3] = activeList[index].position[1] + 16384;
                if (Game.pointInRect(spot, area)) {
                    return;
                }
            }
        }
        Actor.spawnAt(spot, Game.randomRange(0, 0));
    }

    public static void spawnEnemy(int value) {
        int count;
        // At most two type-41 actors may be in `enemies` at a time. A third call does nothing.
        if ((count = Actor.countType(enemies, 41)) >= 2) {
            return;
        }
        int[] origin = Game.newVector();
        // The camera origin is converted to fixed point, then offset 11264 to 33792 sideways and
        // 53248 down.
        origin[0] = Game.toFixed(Game.cameraOrigin[0]) + Game.randomRange(11264, 33792);
        origin[1] = Game.toFixed(Game.cameraOrigin[1]) + 53248;
        int[] step = Game.newVector();
        // Gives the enemy a constant speed of 1632 along `Game.directions[0]`.
        Game.scaledDirection(1632, Game.directions[0], step);
        Actor enemy = new Actor(15, 1, origin, 0, 1, (byte) 41);
        enemy.timer = 76800;
        Game.copy(enemy.velocity, step);
        enemy.state[1] = value;
        Actor.addToSlots(enemy);
    }

    private void startCharge() {
        this.active = true;
        // Starting height 32640. `updateFalling`'s scale formula maps this to 204 + 308 = 512, and
        // ground level to 204.
        this.position[2] = 32640;
        // The helper actor and this one point at each other through `attached`. `updateFalling`
        // deactivates the helper on landing.
        this.attached = Actor.createTimed(18, 4, this.position[0], this.position[1], true);
        this.attached.timer = -8192;
        this.attached.attached = this;
        // The sound is only played when this actor is in bounds.
        if (this.isInBounds()) {
            Game.playSound(22, 1, true, 0);
        }
    }

    private void drawShadow2(Graphics graphics, int x, int y) {
        if (this.mode == 0) {
            return;
        }
        // Draws the sprite raised by the height, converted to pixels. Mode 0 draws nothing.
        this.drawActor(graphics, x, y - Game.toPixels(this.position[2]));
    }

    private void updateByState() {
        // During a reset the actor removes itself instead of updating.
        if (Game.resetting) {
            this.deactivate();
            return;
        }
        switch (this.mode) {
            case 0: {
                this.updateSpawning();
                return;
            }
            case 1: {
                this.updateFalling();
                return;
            }
            case 2: {
                this.updateIdle();
                break;
            }
        }
    }

    private void updateSpawning() {
        this.state[0]++;
        // Waits `state[1]` ticks. Because the counter is increased first, the switch to falling
        // happens on tick `state[1]` + 1.
        if (this.state[0] > this.state[1]) {
            this.mode = 1;
        }
    }

    private void updateFalling() {
        boolean landed = false;
        // Drops 3060 per tick. From 32640 the fall takes 11 ticks, since 32640/3060 is about 10.7.
        this.position[2] -= 3060;
        if (this.position[2] <= 0) {
            this.position[2] = 0;
            landed = true;
            this.active = false;
        } else {
            this.scale = 204 + this.position[2] * 308 / 32640;
        }
        this.timer = this.position[2];
        if (landed) {
            // Landing assumes `attached` was set, as `startCharge` does, and removes it.
            this.attached.deactivate();
            // `state[2]` selects the landing outcome. Outcomes 0 and 2 fire `spawnBlast` with
            // different arguments plus an explosion and end the actor. Outcome 1 turns it into a
            // grounded mode-2 actor with sprite 23 and a separate effect actor.
            if (this.state[2] == 0) {
                Actor.spawnBlast(this.position, 15, 20, 0);
                Game.onExplosion();
                this.deactivate();
                return;
            }
            if (this.state[2] == 2) {
                Actor.spawnBlast(this.position, 19, 200, 0);
                Game.onExplosion();
                this.deactivate();
                return;
            }
            if (this.state[2] == 1) {
                this.mode = 2;
                this.state[0] = 0;
                this.sprite = Game.loadSprite(23);
                this.setAnimationIfChanged(39);
                Actor.addToSlots(new Actor(23, 38, this.position, 0, 1, (byte) 21));
            }
        }
    }

    public static void spawnAt(int[] origin, int value) {
        Actor.spawnWithMode(origin, value, 0);
    }

    public static void spawnWithMode(int[] origin, int value, int spawnMode) {
        Actor spawned = new Actor(18, 10, origin, 0, 1, (byte) 40);
        // `state[1]` is the spawn delay and `state[2]` the landing outcome selector. Only mode 1
        // also sets `ageTicks` to 1.
        spawned.state[1] = value;
        spawned.state[2] = spawnMode;
        if (spawnMode == 1) {
            spawned.ageTicks = 1;
        }
        Actor.addToSlots(spawned);
    }

    private void updateIdle() {
        this.state[0]++;
        // The grounded phase lasts 160 ticks. Until then, contacts are handled every tick.
        if (this.state[0] > 160) {
            this.deactivate();
            return;
        }
        this.handleContacts();
    }

    private void resetState3() {
        this.mode = 0;
    }

    private void updateTimedEvents() {
        this.state[0]++;
        switch (this.mode) {
            case 0: {
                // Mode 0 waits `state[1]` + 1 ticks, then stops, swaps to template sprite 6 and
                // restarts the counter. Mode 1 waits the same span again before `spawnBlast` and
                // removal, so the whole run takes about twice `state[1]`.
                if (this.state[0] > this.state[1]) {
                    this.mode = 1;
                    this.stopMoving();
                    this.sprite = Actor.getTemplate(6);
                    this.setAnimation(7, true);
                    this.state[0] = 0;
                    return;
                }
                break;
            }
            case 1: {
                if (this.state[0] > this.state[1]) {
                    Actor.spawnBlast(this.position, 15, 50, 0);
                    this.deactivate();
                }
                break;
            }
        }
    }

    public static void spawnFromCoords(int[] coords) {
        // `coords[0..1]` are converted to a fixed-point origin, `coords[2]` is passed through as
        // the value and `coords[3]` is converted to a fixed-point speed.
        int[] target = Game.vector2(Game.toFixed(coords[0]), Game.toFixed(coords[1]));
        Actor.spawnProjectile(target, coords[2], Game.toFixed(coords[3]));
    }

    public static void spawnProjectile(int[] origin, int value, int speed) {
        Actor projectile = new Actor(1, 166, origin, 0, 1, (byte) 43);
        Actor.addToSlots(projectile);
        // Aims at where the player is now. The velocity is never re-aimed here.
        int[] offset = Game.difference(player.position, origin);
        int[] step = Game.newVector();
        Game.normalize(offset, step);
        Game.scale(speed, step);
        Game.copy(projectile.velocity, step);
        // Number of ticks needed to reach the player
        projectile.state[1] = Game.length(offset) / speed;
        projectile.state[2] = value;
    }

    public final int[] getStats() {
        // Returns the actor's own `params` array, so callers that write into it change this actor.
        return this.params;
    }

    private void beginPath() {
        this.mode = 0;
        this.playAnimation(23);
        int[] step = Game.newVector();
        // Walking speed is `params[1]*204` along `Game.directions[4]`.
        Game.scaledDirection(this.params[1] * 204, Game.directions[4], step);
        Game.copy(this.velocity, step);
        // `state[1..4]` form the detection rectangle relative to the position, which
        // `walkToTarget` uses. With `params[5]` = 10 it spans x from -1020 to 1020, and y from 0
        // to `params[6]*204`.
        this.state[1] = -this.params[5] * 204 / 2;
        this.state[2] = 0;
        this.state[3] = this.params[5] * 204 / 2;
        this.state[4] = this.params[6] * 204;
        // Charge length in ticks for `updateCharge2`. The divisor `toFixed(params[3])` must be
        // nonzero.
        this.state[5] = this.params[1] / Game.toFixed(this.params[3]);
        Actor companion = new Actor(27, 6, this.position[0], this.position[1], (byte) 0, (byte) 0);
        companion.timer = 25600;
        Actor.addToSlots(companion);
        // The companion then follows this actor's position every tick in `updateAnimated`.
        this.attached = companion;
    }

    private void updateAnimated() {
        switch (this.mode) {
            case 0: {
                // Only the walk and charge modes hurt the player on touch. Mode 2 only moves, and
                // mode 3 retreats without contact.
                this.walkToTarget();
                this.refreshWorld();
                break;
            }
            case 1: {
                this.updateCharge2();
                this.refreshWorld();
                break;
            }
            case 3: {
                this.updateRetreat();
                break;
            }
        }
        this.applyVelocity();
        // The attached companion is moved after velocity is applied, so it matches this tick's
        // position.
        if (this.attached != null) {
            this.attached.setPosition(this.position);
        }
    }

    private void refreshWorld() {
        if (Game.intersects(this.getFocusPoint(), player.getBounds())) {
            player.onTouched();
        }
    }

    private void walkToTarget() {
        int[] area = Game.newRect();
        area[0] = this.state[1];
        area[1] = this.state[2];
        area[2] = this.state[3];
        area[3] = this.state[4];
        // The rectangle kept in `state[1..4]` is moved to the current position before the player
        // test.
        Game.offsetRect(area, this.position);
        if (Game.intersects(player.getBounds(), area)) {
            this.mode = 1;
            // `attackDelay` is reused as the charge sub-phase, which `updateCharge2` starts at 0.
            this.attackDelay = 0;
            this.setAnimationIfChanged(13);
            return;
        }
        this.state[0]++;
        // After `params[2]` ticks without seeing the player, the actor retreats. Flag 8388608 is
        // set on both actors and cleared again in `updateRetreat`.
        if (this.state[0] >= this.params[2]) {
            this.mode = 3;
            this.state[0] = 0;
            this.setFlag(8388608);
            this.attached.setFlag(8388608);
        }
    }

    private void updateCharge2() {
        this.state[0]++;
        // Phase 0 waits half of `state[5]`, then starts the charge animations on this actor and
        // the companion. Phase 1 waits the full `state[5]`, then releases the units.
        switch (this.attackDelay) {
            case 0: {
                if (this.state[0] >= this.state[5] / 2) {
                    this.playAnimation(13);
                    this.attached.playAnimation(5);
                    this.attackDelay = 1;
                }
                break;
            }
            case 1: {
                if (this.state[0] >= this.state[5]) {
                    this.mode = 2;
                    this.state[0] = 0;
                    int[] dropPoint = Game.sum(this.position, DROP_OFFSET);
                    // Places `params[7]` units from slots `params[8..]`, each 6120 further up in
                    // y. With `DROP_OFFSET` y = -4896, the first lands at y - 11016 and the second
                    // at y - 17136.
                    for (int index = 0; index < this.params[7]; index++) {
                        Actor.activateSlot(this.params[8 + index]);
                        dropPoint[1] -= 6120;
                        Actor.units[this.params[8 + index]].setPosition(dropPoint);
                        Actor.units[this.params[8 + index]].initByType();
                    }
                    // Finally moves the unit in slot `params[0]` to this actor's spot, activates
                    // it and removes the carrier.
                    Actor.units[this.params[0]].setPosition(this.position);
                    Actor.activateSlot(this.params[0]);
                    this.deactivate();
                    return;
                }
                break;
            }
        }
        int[] step = Game.newVector();
        // While charging, each tick adds a vector of size `-params[3]*204` along
        // `Game.directions[0]` to the velocity.
        Game.scaledDirection(-this.params[3] * 204, Game.directions[0], step);
        Game.add(this.velocity, step, this.velocity);
    }

    private void updateRetreat() {
        this.state[0]++;
        // `state[0]` is not reset here, so when the walk resumes it keeps counting from
        // `params[4]` toward `params[2]`.
        if (this.state[0] >= this.params[4]) {
            this.clearFlag(8388608);
            this.attached.clearFlag(8388608);
            this.mode = 0;
            this.playAnimation(23);
            // Jumps back to `prevPosition` and restores the walking velocity.
            this.setPosition(this.prevPosition);
            int[] step = Game.newVector();
            Game.scaledDirection(this.params[1] * 204, Game.directions[4], step);
            Game.copy(this.velocity, step);
        }
    }

    private void syncZ() {
        this.timer = this.params[1];
    }

    private void markVisibleTargets() {
        // Only visible kind 0 and kind 1 actors are touched. Each is marked hittable when it
        // overlaps the focus point, and those hit also get `ageTicks` = `params[0]`.
        for (int index = 0; index < Actor.unitCount; index++) {
            if (activeList[index] != null && activeList[index].visible
                    && (activeList[index].kind == 0 || activeList[index].kind == 1)) {
                if (Game.intersects(this.getFocusPoint(), activeList[index].getBounds())) {
                    activeList[index].hittable = true;
                    activeList[index].ageTicks = this.params[0];
                } else {
                    activeList[index].hittable = false;
                }
            }
        }
    }

    private void updatePhases() {
        // `state[0]` picks the fade style and `state[1]` counts ticks. The actor lasts `state[2]`
        // + 1 updates.
        switch (this.state[0]) {
            case 0: {
                this.fadeIn();
                break;
            }
            case 1: {
                this.fadeOut();
                break;
            }
            case 2: {
                this.fadeLerp();
                break;
            }
        }
        this.state[1]++;
        if (this.state[1] > this.state[2]) {
            this.deactivate();
        }
    }

    public static Actor spawnIcon(int[] origin, int direction) {
        // Returns null in low-detail mode, so callers must check the result.
        if (Game.lowDetail()) {
            return null;
        }
        int animation;
        boolean alternate;
        if (alternate = Game.altMode()) {
            animation = 3;
        } else {
            animation = 0;
        }
        Actor icon = new Actor(36, animation, origin, direction, 4, (byte) 57);
        if (alternate) {
            icon.ageTicks = 1;
        }
        icon.state[0] = 0;
        // Lifetime of 40 ticks, used with `fadeIn` (`state[0]` = 0).
        icon.state[2] = 40;
        Actor.addToSlots(icon);
        icon.timer = -53248;
        return icon;
    }

    private void fadeIn() {
        // Stays opaque for 20 ticks, then fades in a straight line to 0 at tick 40. For example,
        // at tick 30 alpha is 255 - 2550/20 = 128.
        if (this.state[1] < 20) {
            this.alpha2 = 255;
            return;
        }
        this.alpha2 = 255 - 255 * (this.state[1] - 20) / 20;
    }

    public static Actor createBeam(int[] origin, int duration) {
        Actor beam = new Actor(46, 48, origin, 0, 1, (byte) 57);
        // Style 1 selects `fadeOut`, and `duration` becomes the lifetime in `state[2]`.
        beam.state[0] = 1;
        beam.state[2] = duration;
        Actor.addToSlots(beam);
        return beam;
    }

    private void fadeOut() {
        // Goes in a straight line from 255 to 0 over `state[2]` ticks. For example, tick 10 of 40
        // gives 255 - 63 = 192. `state[2]` must be nonzero.
        this.alpha2 = 255 - 255 * this.state[1] / this.state[2];
    }

    public final void fadeLerp() {
        this.alpha2 = 255 - 255 * this.state[1] / this.state[2];
        // Same ramp but capped at half strength. `cooldown2`, which `spawnMoving` seeds with a
        // frame index, is pinned to `state[3]`.
        this.alpha2 /= 2;
        this.cooldown2 = this.state[3];
    }

    private void updateSimple() {
        switch (this.mode) {
            case 0: {
                this.updateLinked();
                return;
            }
            case 1: {
                this.updateDelayedTrigger();
                break;
            }
        }
    }

    public static Actor createLink(int[] origin, Actor source, Actor target, int value) {
        Actor link = new Actor(16, 22, origin, 0, 1, (byte) 59);
        // `linked[0]` is the actor notified on arrival and `linked[1]` the actor steered toward.
        link.timer = 53248;
        link.linked[0] = source;
        link.linked[1] = target;
        link.state[1] = value;
        Actor.addToSlots(link);
        return link;
    }

    private void updateLinked() {
        Actor target;
        if ((target = this.linked[1]) == null) {
            this.deactivate();
            return;
        }
        int[] offset = Game.difference(target.position, this.position);
        int distance = Game.length(offset);
        // Arrival is anything within 1632, the same value as the steering speed. The actor then
        // switches to the delayed trigger.
        if (distance <= 1632) {
            this.mode = 1;
            this.state[0] = 0;
            this.setAnimationIfChanged(21);
            return;
        }
        // Steers the velocity toward the target with speed 1632 and turn limit 256 each tick.
        int[] steered = Game.steer(this.position, this.velocity, target.position, 1632, 256);
        Game.copy(this.velocity, steered);
        this.applyVelocity();
    }

    private void updateDelayedTrigger() {
        this.state[0]++;
        // Fires on the 11th tick. The source is notified only if it exists and is not fading, but
        // the link is removed either way.
        if (this.state[0] > 10) {
            Actor source;
            if ((source = this.linked[0]) != null && !source.deathFade) {
                source.onChildDone(this);
            }
            this.deactivate();
        }
    }

    /**
     * Hook for arriving links. It does nothing in Actor itself.
     */
    protected void onChildDone(Actor child) {
    }

    public static void spawnChild(int[] origin, int[] direction, int[] target, Actor targetActor, int targetMode, int turnRate) {
        int heading = Game.directionOf(direction);
        Actor child = new Actor(3, 13, origin, heading, 8, (byte) 60);
        Game.copy(child.velocity, direction);
        child.timer = 53248;
        child.state[3] = targetMode;
        // Mode 0 flies to a fixed point held in `state[1..2]`. Mode 1 follows `targetActor`
        // through `linked[0]`, which `updateAim` reads each tick.
        if (targetMode == 0) {
            child.state[1] = target[0];
            child.state[2] = target[1];
            child.linked[0] = null;
        } else if (targetMode == 1) {
            child.linked[0] = targetActor;
        }
        child.state[3] = targetMode;
        child.state[4] = turnRate;
        Actor.addToSlots(child);
    }

    private void updateCommand() {
        switch (this.mode) {
            case 0: {
                this.updateAim();
                break;
            }
        }
    }

    private void handleCommand(int index, int[] offset) {
        // Only an actor with `team` 107 triggers the hit. It moves this actor by `offset` and ends
        // it.
        if (Actor.activeList[index].team == 107) {
            Game.add(this.position, offset, this.position);
            this.finishAction();
            return;
        }
    }

    private void drawWithHud(Graphics graphics, int x, int y) {
        // A nonzero `state[0]` draws the clipped overlay first, underneath the actor.
        if (this.state[0] != 0) {
            this.drawClipped(graphics, 3, 30, 240);
        }
        this.drawActor(graphics, x, y);
    }

    private void finishAction() {
        Actor.spawnBlast(this.position, 15, 10, 2);
        this.deactivate();
    }

    private void updateAim() {
        this.state[0]++;
        // The actor lives at most 50 ticks, after which it ends where it is.
        if (this.state[0] > 50) {
            this.finishAction();
            return;
        }
        int[] target = Game.newVector();
        Actor followed;
        // In follow mode the target point tracks the linked actor
        if (this.state[3] == 1 && !(followed = this.linked[0]).deathFade) {
            this.state[1] = followed.position[0];
            this.state[2] = followed.position[1];
        }
        target[0] = this.state[1];
        target[1] = this.state[2];
        int[] offset;
        int distance;
        // Arrival is within 8192 of the target point.
        if ((distance = Game.length(offset = Game.difference(target, this.position))) <= 8192) {
            this.finishAction();
            return;
        }
        // Steers at speed 2040, with a random jitter from -128 to 384 and turn rate `state[4]`.
        int[] steered = Game.steerWithJitter(this.position, this.velocity, target, 2040, Game.randomRange(-128, 384), this.state[4]);
        Game.copy(this.velocity, steered);
        this.moveTowardTarget();
        int heading;
        if ((heading = Game.directionOf(this.velocity)) != this.direction2) {
            this.direction2 = (byte) heading;
            this.setDirectionalAnimation(13, true);
        }
    }

    protected final void attackTarget(int index, int speed) {
        int[] position = this.position;
        int[] velocity = this.velocity;
        Actor.activeList[index].getBounds();
        int direction;
        // -1 means no usable direction, and the actor stays put.
        if ((direction = Game.directionTo(position, velocity, Actor.activeList[index].position)) == -1) {
            return;
        }
        int[] next = Game.newVector();
        Game.scaledDirection(speed, Game.directions[direction], next);
        Game.add(this.position, next, next);
        // Moves one step of `speed` only if the new spot is free. Otherwise the position is
        // unchanged.
        if (this.canMove(next, 0, 0)) {
            Game.copy(this.position, next);
        }
    }

    protected final void clampPosition() {
        int[] horizontal = Game.vector2(this.velocity[0], 0);
        int[] vertical = Game.vector2(0, this.velocity[1]);
        // Slide: if only the x part of the velocity fits, y is dropped and the actor moves.
        // Otherwise the y part alone is tried. If neither fits, nothing moves and the velocity is
        // left as it was.
        if (this.canMove(Game.sum(this.position, horizontal), 0, 0)) {
            this.velocity[1] = 0;
            this.applyVelocity();
            return;
        }
        if (this.canMove(Game.sum(this.position, vertical), 0, 0)) {
            this.velocity[0] = 0;
            this.applyVelocity();
            return;
        }
    }

    protected final int findBlockedDirection(int mask) {
        int[] bounds = this.getBounds();
        // Converts the bounds to tile coordinates by dividing by 4096.
        int left = bounds[0] / 4096;
        int right = bounds[2] / 4096;
        int top = bounds[1] / 4096;
        int bottom = bounds[3] / 4096;
        int axis = -1;
        // Look at the tile row or column just ahead of the movement
        if (this.velocity[0] > 0) {
            right++;
            left = right;
            axis = 1;
        } else if (this.velocity[0] < 0) {
            left--;
            right = left;
            axis = 1;
        }
        // The y test runs after the x test, so vertical movement wins the axis when both
        // components are nonzero. In that case the earlier x narrowing leaves a single column to
        // scan.
        if (this.velocity[1] > 0) {
            bottom++;
            top = bottom;
            axis = 0;
        } else if (this.velocity[1] < 0) {
            top--;
            bottom = top;
            axis = 0;
        }
        int direction = -1;
        if (axis == 0) {
            // Slope tiles (flag 8) in the row ahead vote for 2 or 6, and the majority wins. A tie
            // or no slopes gives 2.
            int balance = 0;
            for (int column = left; column <= right; column++) {
                if (Game.tileHasFlag(column, top, 8)) {
                    int slope;
                    if ((slope = Game.slopeDirection(column, top, axis, mask)) == 2) {
                        balance++;
                    } else if (slope == 6) {
                        balance--;
                    }
                }
            }
            if (balance > 0) {
                direction = 2;
            } else if (balance < 0) {
                direction = 6;
            } else {
                direction = 2;
            }
        } else if (axis == 1) {
            // In the column ahead the votes are for 4 or 0, and a tie gives 4. Zero velocity
            // leaves the axis at -1, so the method returns -1.
            int balance = 0;
            for (int row = top; row <= bottom; row++) {
                if (Game.tileHasFlag(left, row, 8)) {
                    int slope;
                    if ((slope = Game.slopeDirection(left, row, axis, mask)) == 4) {
                        balance++;
                    } else if (slope == 0) {
                        balance--;
                    }
                }
            }
            if (balance > 0) {
                direction = 4;
            } else if (balance < 0) {
                direction = 0;
            } else {
                direction = 4;
            }
        }
        return direction;
    }

    protected final void moveBy(int speed, int mask) {
        int direction;
        if ((direction = this.findBlockedDirection(mask)) == -1) {
            return;
        }
        int[] next = Game.newVector();
        Game.scaledDirection(speed, Game.directions[direction], next);
        Game.add(this.position, next, next);
        // Nudges the actor by `speed` along the direction, but only if the target spot is free.
        if (this.canMove(next, 0, 0)) {
            Game.copy(this.position, next);
        }
    }

    private void setActive() {
        this.active = true;
    }

    public static void spawnWithFlags(int type, int frame, int[] origin, int[] extra, int flags, int delay) {
        // Uses the other constructor. Flags come from the caller, and `state[1]` holds the delay.
        Actor spawned = new Actor(type, 1, 0, frame, origin, extra, null, (byte) 53);
        spawned.setFlag(flags);
        spawned.state[1] = delay;
        spawned.active = true;
        Actor.addToSlots(spawned);
    }

    private void activate() {
        this.active = true;
    }

    private void updateMoving() {
        switch (this.mode) {
            case 0: {
                this.updateChase2();
                break;
            }
            case 1: {
                this.updateTimedMove();
                break;
            }
        }
        // The screen bounds are refreshed every tick, in either mode.
        this.updateScreenBounds();
    }

    private void updateTimedMove() {
        this.state[0]++;
        // The flag is held during the wait, which lasts `state[1]` + 1 ticks, and is cleared when
        // motion starts.
        this.setFlag(8388608);
        if (this.state[0] > this.state[1]) {
            this.mode = 0;
            this.state[0] = 0;
            this.clearFlag(8388608);
            return;
        }
    }

    private void finishSpawn() {
        // Throttle the sound to once every 1500 ms
        if (Game.soundOverride != 0 || Actor.lastSoundTime <= Game.currentTime) {
            Game.playSound(19, 1, true, 1);
            Actor.lastSoundTime = Game.currentTime + 1500L;
        }
        Actor effect = new Actor(23, 6, this.position, 0, 1, (byte) 21);
        int[] view = Game.viewRect();
        // The screen only shakes when the object's `bounds2` overlaps the view.
        if (Game.intersects(this.bounds2, view)) {
            Game.shake(10, 1);
        }
        Actor.addToSlots(effect);
        this.deactivate();
    }

    private void updateChase2() {
        Game.add3(this.position, this.velocity, this.position);
        this.timer = this.position[2];
        // `state[2..4]` is a constant per-tick acceleration added to the velocity.
        this.velocity[0] += this.state[2];
        this.velocity[1] += this.state[3];
        this.velocity[2] += this.state[4];
        // Ends the object on reaching height 256000.
        if (this.position[2] >= 256000) {
            this.finishSpawn();
            return;
        }
        // An object can only hit `current` at height 179200 or more with overlapping `bounds2`.
        // Otherwise it keeps flying, with a 10000-tick limit, and its scale follows depth.
        if (this.position[2] < 179200 || Actor.current == null || !Game.intersects(this.bounds2, Actor.current.bounds2)) {
            this.state[0]++;
            if (this.state[0] >= 10000) {
                this.finishSpawn();
            }
            this.scale = Game.depthScale(this.position);
            return;
        }
        // A hit deals 8 damage and ends the object.
        Actor.current.damage(8);
        this.finishSpawn();
    }

    public static void spawnMoving(int[] origin, int[] startVelocity, int[] acceleration, int delay) {
        Actor moving = new Actor(22, 0, origin, 0, 1, (byte) 51);
        Actor.addToSlots(moving);
        moving.state[1] = delay;
        Game.copy3(moving.velocity, startVelocity);
        // Starts in the waiting mode 1, so `delay` ticks pass before it moves.
        moving.mode = 1;
        moving.state[2] = acceleration[0];
        moving.state[3] = acceleration[1];
        moving.state[4] = acceleration[2];
        // A random start frame keeps objects spawned together from animating in step.
        moving.cooldown2 = Game.randomRange(0, moving.sprite.getSequenceCount(moving.action) - 1);
    }

    public static void spawnMovingRow(int[] origin, int[] startVelocity, int[] acceleration, int count, int delayStep) {
        for (int index = 0; index < count; index++) {
            // All objects share `origin` and differ only in delay. For example, `count` 3 with
            // `delayStep` 5 gives delays 0, 5 and 10.
            Actor.spawnMoving(origin, startVelocity, acceleration, index * delayStep);
        }
    }

    private void becomeLeader() {
        Actor.current = this;
        this.cooldown = 300;
        this.height = this.cooldown;
        Actor marker = new Actor(16, 26, Actor.current.position, 0, 1, (byte) 21);
        this.mode = 0;
        this.attackDelay = 6;
        // `state[1]` keeps the slot number `addToSlots` returned for the marker.
        this.state[1] = Actor.addToSlots(marker);
    }
}
