/*
 * Entity holds one game object's mutable state and the per-kind update routines that drive it each
 * tick: position arrays, a params array whose meaning depends on the routine reading it, mode and
 * cooldown counters, and flag bits. Static factories build entities and register them with
 * addToSlots. tryMove probes collisions by writing a target into position, building a box and then
 * restoring the old position. A second group of static helpers manages int[10] stat arrays: slot 0
 * is a row of statTable, and the other slots hold two values, their depletion flags, a countdown,
 * a wait counter and a 0–100 gauge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game entity.
 */
public class Entity {

  public int kind2;
  private static final int LIMIT = 2 * Math.abs(-1280);
  /**
   * Allocated by startFall as int[3]: [0] keeps the action to replay later, [1] is fall progress
   * and [2] is fall height, both read while mode is -3.
   */
  public int[] state = null;
  private static final int[] ANCHOR_OFFSET = { 9792, -4896 };

  public int action = -1;

  public int cooldown2;

  public int ammo;

  public byte direction2;

  public int ageTicks;

  /**
   * 255 when the entity is drawn opaque; updateAlpha drops it to 127 while the entity's bounds
   * overlap the world player's.
   */
  public int alpha2 = 255;

  Sprite sprite;

  int timer;

  int kind;

  int flags;

  int[] bounds2;

  public int mode;

  public int attackDelay;

  public int cooldown;

  Entity owner;

  byte team;

  byte aggression;

  boolean active2;

  boolean visible;

  boolean blocked;

  /**
   * Per-kind parameters; each update routine reads its own layout, and several choose a variant
   * from the array length or from decimal digits of an entry.
   */
  int[] params;

  public int[] position;

  /**
   * Base point that updateAnimation offsets every tick, so position is recomputed from it rather
   * than accumulated.
   */
  public int[] prevPosition;

  public int[] velocity;

  static int[] reserved;

  private static int activeCount;

  private static int lastIndex;

  public boolean dead2;

  static int[] screenPointBuffer;

  static int cameraX;

  static int[] bufferA = new int[5];

  static int[] buffer = new int[5];

  static int cursorX;

  static int cursorC;

  static int cursor;

  public static Entity[] units;

  public static int unitCount;

  public static Entity[] enemies;

  public static Player world;

  public static Entity[] allies;

  public static int activeCount2;

  static int[] clipRect;

  static int drawIndex;

  /**
   * Used as the layout passed to MathUtil.applyLayout in buildHitBox for kinds 0 and 1.
   */
  static final int[] emptySlots;

  /**
   * Used as the layout passed to MathUtil.applyLayout in buildHitBox when team is 50.
   */
  static final int[] LAYOUT_TABLE;

  /**
   * Indexed [type][column]; column 0 reloads the countdown, column 2 caps stats[1], column 3 caps
   * stats[2], column 5 is the cost per applyStatus, and column 6 is the wait length in revive.
   */
  public static final int[][] statTable;

  private static final byte[] byteTable;

  private static int frameA;

  private static int frameB;

  private static int frameC;

  private static int frameD;

  private static byte[] frameData;

  private static byte[] marks;

  private static short[] heapY;

  static final int CAMERA_MIN;

  static final int CAMERA_MAX;

  static final int MAX_HP;

  static final int DEFAULT_SPEED;

  /**
   * Builds the collision box for the entity's type.
   */
  int[] buildHitBox() {
    // Team 50 is tested before kind, so a team-50 entity always gets the LAYOUT_TABLE box whatever
    // its kind.
    if (this.team == 50) {
      int[] rect = MathUtil.allocInts();
      MathUtil.applyLayout(LAYOUT_TABLE, rect, this.position);
      return rect;

    } else {
      switch (this.kind) {
      case 0:
      case 1:
        // A kind 0 or 1 entity on team 39 leaves the switch and falls through to getFocusPoint,
        // like every other kind.
        if (this.team == 39)
          break;
        int[] rect = MathUtil.allocInts();
        MathUtil.applyLayout(emptySlots, rect, this.position);
        return rect;
      }
    }

    return getFocusPoint();
  }

  /**
   * Whether the entity can move to the given position.
   */
  public final boolean canMove(int[] target, int boxType, int filter) {
    // Shorthand that checks both tiles and units, with a unit limit of 1.
    return this.tryMove(target, boxType, filter, 1, false, false);
  }

  /**
   * Whether the entity placed at the given position collides with nothing (the position is restored afterwards).
   */
  public final boolean tryMove(int[] target, int boxType, int filter, int limit, boolean ignoreTiles,
      boolean ignoreUnits) {
    // Any boxType outside 0–2 leaves this local null, and it is then handed to MathUtil.collides
    // as is.
    int[] box = null;
    if (MathUtil.isInvalid(target))
      return false;
    // The box builders read this.position, so the target is written into the live array and the
    // saved copy is put back on every exit path, so the probe never moves the entity.
    int[] saved = MathUtil.copyOf(this.position);
    MathUtil.assign(this.position, target);
    switch (boxType) {
    case 0:
      box = this.buildHitBox();
      break;
    case 1:
      box = this.buildScreenRect();
      break;
    case 2:
      box = this.getFocusPoint();
      break;
    default:
    }

    // Tiles are checked before units, so a tile hit returns without running the unit search.
    if (!ignoreTiles && MathUtil.collides(box, 8, null)) {
      MathUtil.assign(this.position, saved);
      return false;
    }
    // findUnit gets a fresh one-element array as its output slot, and that array is dropped
    // afterwards.
    if (!ignoreUnits && findUnit(new int[1], false, 0, boxType, filter, limit)) {
      MathUtil.assign(this.position, saved);
      return false;
    }
    MathUtil.assign(this.position, saved);
    return true;
  }

  /**
   * Rectangle overlap test.
   */
  static boolean overlaps(int[] rect, int[] other) {
    // Rectangles are [left, top, right, bottom] with inclusive edges, so [0,0,10,10] and
    // [10,5,20,20] count as overlapping because they share x = 10.
    if (rect[0] > other[2])
      return false;
    if (rect[2] < other[0])
      return false;
    if (rect[1] > other[3])
      return false;
    if (rect[3] < other[1])
      return false;
    return true;
  }

  /**
   * Point-in-area test.
   */
  static boolean containsPoint(int[] point, int[] rect) {
    return pointInside(point[0], point[1], rect);
  }

  /**
   * Point coordinate range test.
   */
  static boolean pointInside(int px, int py, int[] rect) {
    // All four bounds are inclusive, so a point lying on the edge is inside.
    if (px < rect[0])
      return false;
    if (px > rect[2])
      return false;
    if (py < rect[1])
      return false;
    if (py > rect[3])
      return false;
    return true;
  }

  /**
   * Drawn half-transparent while overlapping the player.
   */
  final void updateAlpha() {
    // Both this entity and world must have bounds2 allocated before this call.
    if (Entity.overlaps(this.bounds2, world.bounds2))
      this.alpha2 = 127;
    else
      this.alpha2 = 255;
  }

  /**
   * Creates an entity with a lifetime.
   */
  public static Entity createAt(int type, int anim, int px, int py, int life) {
    Entity entity = new Entity(type, anim, px, py, (byte) 0, (byte) 64);
    // A positive mode acts as the tick countdown in updateAnimation.
    entity.mode = life;
    entity.timer = MathUtil.rand(9999);
    entity.active2 = true;
    // Flag 64 is what runScript checks to end a param-less entity at its last frame.
    entity.setFlag(64);
    Entity.addToSlots(entity);
    return entity;
  }

  /**
   * Moves by the offset; ends when the timer runs out or the animation finishes.
   */
  final void updateAnimation() {
    // Each tick rebuilds position from the fixed prevPosition plus MathUtil.gravity, passed
    // through MathUtil.rand.
    this.position[0] = MathUtil.rand(this.prevPosition[0] + MathUtil.gravity[0]);
    this.position[1] = MathUtil.rand(this.prevPosition[1] + MathUtil.gravity[1]);

    // While mode is positive it counts down and the animation end is ignored: a mode of 3
    // deactivates on the third call. At mode 0 or below, only the last frame ends the entity.
    if (this.mode > 0) {
      --this.mode;
      if (this.mode == 0)
        this.deactivate();
      return;
    }
    if (this.isAtLastFrame()) {
      this.deactivate();
    }
  }

  /**
   * Creates an entity; a non-persistent one ends when its animation finishes.
   */
  public static Entity createTimed(int type, int anim, int px, int py, boolean persistent) {
    Entity entity = new Entity(type, anim, px, py, (byte) 0, (byte) 0);
    // Persistent entities keep flag 64 clear, so runScript does not end them when the animation
    // finishes.
    if (!persistent)
      entity.setFlag(64);
    Entity.addToSlots(entity);
    return entity;
  }

  /**
   * Spawns an effect that can switch to the next animation when it finishes.
   */
  static void spawnEffect(int type, int anim, int nextAnim, int px, int py, int ageTicks) {
    Entity effect = new Entity(type, anim, px, py, (byte) 0, (byte) 0);
    effect.ageTicks = ageTicks;
    effect.setFlag(64);

    // A params of {1, nextAnim} makes runScript switch to nextAnim at the last frame and then drop
    // params; a negative nextAnim leaves params null, so flag 64 ends the effect instead.
    if (nextAnim >= 0) {
      effect.params = new int[2];
      effect.params[0] = 1;
      effect.params[1] = nextAnim;
    }

    effect.timer = MathUtil.rand(100);
    Entity.addToSlots(effect);
  }

  /**
   * Spawns an effect with a velocity and a lifetime.
   */
  static Entity createScripted(int type, int anim, int startFrame, int px, int py, int vx, int vy, int lifetime,
      int ageTicks) {
    Entity effect = new Entity(type, anim, px, py, (byte) 0, (byte) 0);
    effect.velocity[0] = vx;
    effect.velocity[1] = vy;
    effect.ageTicks = ageTicks;
    // A negative startFrame selects the last sequence index (a count of 5 gives 4). Flag 64 is set
    // for any nonzero start, and a start of 0 leaves it clear.
    if (startFrame < 0) {
      effect.cooldown2 = effect.sprite.getSequenceCount(anim) - 1;
      effect.setFlag(64);
    } else {
      effect.cooldown2 = startFrame;
      if (startFrame > 0)
        effect.setFlag(64);
    }

    // A params of {0, lifetime} makes runScript count down once per call, so a lifetime of 40 ends
    // the effect on the 40th call.
    if (lifetime > 0) {
      effect.params = new int[2];
      effect.params[0] = 0;
      effect.params[1] = lifetime;
    }

    if (!MathUtil.lowDetail)
      effect.setFlag(16);
    Entity.addToSlots(effect);
    return effect;
  }

  /**
   * Updates the effect's state from its parameters.
   */
  final void runScript() {
    // A dead owner deactivates this entity, but the rest of the method still runs.
    if (this.owner != null && this.owner.dead)
      this.deactivate();
    if (this.params == null) {
      if (this.hasFlag(64) && this.isAtLastFrame()) {
        this.deactivate();
      }
      return;
    }
    // For one-element params, a ones digit of 0 ends the entity at its last frame, and a tens
    // digit of 1 or 2 resets timer every call; for example 20 does both.
    if (this.params.length == 1) {
      if (this.params[0] % 10 == 0 && this.isAtLastFrame()) {
        this.deactivate();
      }

      switch (this.params[0] / 10) {
      case 1:
        this.timer = MathUtil.rand(-208);
        break;
      case 2:
        this.timer = MathUtil.rand(208);
      }

    } else if (this.params.length == 2) {
      if (this.params[0] == 0) {
        --this.params[1];
        if (this.params[1] <= 0) {
          this.deactivate();
        }

      } else if (this.params[0] == 1 && this.isAtLastFrame()) {
        this.playDirectional(this.params[1]);
        this.params = null;
      }

    }
  }

  /**
   * Starts the falling state.
   */
  final void startFall() {
    // Needs params of length at least 3. A positive params[3] starts the falling mode -3 that
    // updateAction and drawSprite2 handle; otherwise kind 8 gets aggression 127 and other kinds
    // have their low two bits set.
    if (this.params.length > 3 && this.params[3] > 0)
      this.mode = -3;
    else if (this.kind == 8)
      this.aggression = 127;
    else
      this.aggression |= 3;
    this.state = new int[3];
    this.state[0] = this.action;
  }

  static void spawnProjectile(int targetId, int px, int py) {
    int[] config = new int[10];
    config[0] = 10;
    config[1] = 1;
    config[2] = 1;
    config[3] = 0;
    config[4] = 22;
    config[5] = targetId;
    config[6] = 1;
    config[7] = 0;
    config[8] = 18;
    config[9] = 0;
    // The ten-slot config goes to the four-argument constructor with targetId in slot 5, and
    // damage(100) runs only after the entity is registered.
    Entity entity = new Entity(4, px, py, config);
    Entity.addToSlots(entity);
    entity.damage(100);
  }

  /**
   * Draws the entity, offset by its current height while falling.
   */
  final void drawSprite2(Graphics g, int px, int py) {
    // During a fall the height resets to 208 if it is not positive. Entry 26 is drawn at the
    // ground point and the actor is raised by height minus progress: with progress 50 and height
    // 208 it is drawn 158 above py.
    if (this.mode == -3) {
      if (this.state[2] <= 0) {
        this.state[2] = 208;
        this.state[1] = 0;
      }
      this.sprite.drawEntry(g, 26, 0, px, py, 0, 0, 0);
      this.drawActor(g, px, py - this.state[2] + this.state[1]);
      return;
    }

    this.drawActor(g, px, py);
  }

  /**
   * Advances the action state by mode.
   */
  final void updateAction() {
    // The fall advances 10 per tick. From height 208 it takes 21 ticks (progress 210) to land,
    // then plays params[3] and calls die(). Execution then continues into the checks below with
    // mode 0.
    if (this.mode == -3) {
      if (this.state[2] <= 0) {
        this.state[2] = 208;
        this.state[1] = 0;
      }
      this.state[1] += 10;
      if (this.state[1] < this.state[2])
        return;
      this.mode = 0;
      this.playDirectional(this.params[3]);
      this.aggression |= 3;
      die();
    } else if (this.mode == -8) {
      // Mode -8 waits for the owner's cooldown to reach 0 and forgets it. It then waits until
      // world no longer has item params[0], and moves to mode -9 with a 30-tick delay.
      if (this.owner != null) {
        if (((Entity) this.owner).cooldown == 0)
          this.owner = null;
      } else if (!world.hasItem(this.params[0])) {
        this.mode = -9;
        this.cooldown = -30;
      }
      return;
    } else if (this.mode == -9) {
      // The cooldown climbs from -30 to 0. The entity then restarts a fall from height 0, which
      // drawSprite2 and the fall branch reset to 208.
      ++this.cooldown;
      if (this.cooldown == 0) {
        this.playDirectional(22);
        this.params[3] = 18;
        this.mode = -3;
        this.state[2] = 0;
        this.aggression = 0;
        this.clearFlag(8388608);
        this.cooldown = 1;
      }
    }

    // Any mode other than -1 with cooldown 0 fires once: it plays the next animation, runs an
    // optional line or ring selected by params[2], spawns params[0] as the new owner, and locks
    // into mode -1.
    if (-1 != this.mode && this.cooldown == 0) {
      if (this.kind == 8)
        this.playAnimation(this.state[0] + 2);
      else
        this.playAnimation(this.action + 1);
      if (this.params[2] == 1)
        Entity.spawnBlast(this.position, 15, 8, 2);
      else if (this.params[2] == 2)
        Entity.spawnRing(this.position, this.params[4]);
      if (this.params[0] >= 0) {
        this.owner = Entity.spawn(this.params[0], this.params[1], this.position);
      }
      this.mode = -1;
      return;
    }

    // At the last frame, kind 8 loops its base animation, or base+1 once when blocked. In mode -1,
    // params[2] of 3 parks the entity in waiting mode -8 with flag 8388608; any other value ends
    // it.
    if (this.isAtLastFrame()) {
      if (this.kind == 8)
        if (this.blocked) {
          this.blocked = false;
          this.playAnimation(this.state[0] + 1);
        } else {
          this.playAnimation(this.state[0]);
        }
      if (-1 == this.mode) {
        if (this.params[2] == 3) {
          this.mode = -8;
          this.cooldown = -1;
          this.setFlag(8388608);
        } else {
          this.deactivate();
        }
      }
    }
  }

  /**
   * Sets the faction from the parameters, and spawns an extra effect on free ground.
   */
  private void applyFaction() {
    // params[1] values 0–3 select the aggression, and any other value leaves it unchanged.
    if (this.params[1] == 0)
      this.aggression = 4;
    else if (this.params[1] == 1)
      this.aggression = 1;
    else if (this.params[1] == 2)
      this.aggression = 127;
    else if (this.params[1] == 3)
      this.aggression = 0;
    if (!isDead())
      if (isInBounds())
        MathUtil.playSound(19);
    // The sound can still play while paused; only the splash is skipped when paused or in scene 8
    // or 9.
    if (MathUtil.isPaused())
      return;
    if (MathUtil.sceneId == 8 || MathUtil.sceneId == 9)
      return;
    if (canOccupy()) {
      Entity splash = Entity.createScripted(23, 27, 0, this.position[0], this.position[1], 0, 0, 40, 0);
      splash.timer = MathUtil.rand(-999);
    }
  }

  /**
   * Whether all tiles around the entity are free.
   */
  final boolean canOccupy() {
    // Scans the tile cells covered by ±10 horizontally and ±16 vertically around the entity's tile
    // coordinates, divided by 16: tileX 40 gives columns 1 to 3. One cell that is not free fails
    // the check.
    int tileX = MathUtil.toTile(this.position[0]);
    int tileY = MathUtil.toTile(this.position[1]);
    int left = (tileX - 10) / 16;
    int right = (tileX + 10) / 16;
    int top = (tileY - 16) / 16;
    int bottom = (tileY + 16) / 16;
    for (int tx = left; tx <= right; ++tx) {
      for (int ty = top; ty <= bottom; ++ty)
        if (!MathUtil.isTileFree(tx, ty, 0))
          return false;
    }
    return true;
  }

  public static void spawnBlast(int[] pos, int anim, int damage, int faction) {
    // A radius of -1 makes updateBlast pick the radius from action or aggression.
    Entity.spawnBlastArea(pos, anim, damage, faction, -1);
  }

  /**
   * Spawns an area-effect entity; anim -1 uses the default animation.
   */
  public static void spawnBlastArea(int[] pos, int anim, int damage, int faction, int radius) {
    // The default animation 24 plays sound 12, and any explicit animation plays sound 19. Either
    // sound plays only when the point is in bounds, while the shake always happens.
    if (anim == -1) {
      if (Entity.isPointInBounds(pos)) {
        MathUtil.playSound(12);
      }
      anim = 24;
    } else if (Entity.isPointInBounds(pos)) {
      MathUtil.playSound(19);
    }
    Entity area = new Entity(23, anim, pos[0], pos[1], (byte) 0, (byte) 24);
    // The layout is {damage, faction, radius}, which updateBlast reads as params[0] and params[2].
    area.params = new int[3];
    area.params[0] = damage;
    area.params[1] = faction;
    area.params[2] = radius;

    Entity.addToSlots(area);
    MathUtil.addShake(5);
  }

  /**
   * Damages the targets in range on the given frame.
   */
  private void updateBlast() {
    // The last frame ends the area before any hit, so damage lands only on a frame reached
    // earlier.
    if (this.isAtLastFrame()) {
      this.deactivate();
      return;
    }
    // Hits fire only when cooldown2 is 1 and ammo is 0.
    if (1 == this.cooldown2 && this.ammo == 0) {
      // The radius comes from the first match: a non-negative params[2], then action 19 (14336),
      // action 17 (10752), aggression 1 (10240), and otherwise 7168.
      int radius = 7168;
      if (this.params.length > 2 && this.params[2] >= 0)
        radius = this.params[2];
      else if (19 == this.action)
        radius = 3584 * 4;
      else if (17 == this.action)
        radius = 3584 * 3;
      else if (this.aggression == 1)
        radius = 10240;
      int[] center = MathUtil.copyOf(this.position);
      center[1] += MathUtil.rand(10);
      boolean grounded = MathUtil.checkGround(center[0], center[1], 8);
      // Turbo at difficulty 2 scales damage to 90 percent with integer division, so 50 becomes 45;
      // damage of 1 is never scaled. The entity's aggression, not params[1], is passed to hitAll.
      if (MathUtil.turbo && MathUtil.difficulty == 2 && this.params[0] > 1) {
        Entity.hitAll(center, radius, 5120, this.params[0] * 90 / 100, this.aggression, grounded);
        return;
      }

      Entity.hitAll(center, radius, 5120, this.params[0], this.aggression, grounded);
    }
  }

  /**
   * Runs the command and ends when its condition holds.
   */
  final void runCommand() {
    // op is the ones digit of params[0]. An even op waits until units params[1] and params[2] are
    // gone; an odd op waits until those slots are active. A value of -1 skips that condition.
    int ready = 1;
    int op = this.params[0] % 10;
    for (int idx = 1; idx < 3; ++idx) {
      if (this.params[idx] != -1
          && ((op % 2 == 0 && Entity.hasUnit(this.params[idx])) || (op % 2 == 1 && !Entity.isSlotActive(this.params[idx])))) {
        ready = 0;
        break;
      }
    }

    // Once the conditions hold, the actions for params[3] onward all run and the entity
    // deactivates, so the command fires only once. Ops 6 and 7 perform no action but still
    // deactivate.
    if (ready != 0) {
      for (int idx = 3; idx < this.params.length; ++idx)
        if (op == 0 || op == 1) {
          // A params[0] of 10 or more switches to the alternate action, for example 11 updates
          // each slot instead of activating it.
          if (this.params[0] < 10)
            Entity.activateSlot(this.params[idx]);
          else
            Entity.updateSlot(this.params[idx]);
        } else if (op == 2 || op == 3) {
          if (this.params[idx] >= 0)
            if (this.params[0] < 10)
              MathUtil.activateNpc(this.params[idx], 0);
            else
              MathUtil.resetEffects();
        } else if (op == 4 || op == 5) {
          MathUtil.advanceTurn();
        } else if (op == 8 || op == 9) {
          // Ops 8 and 9 trigger a single time with params[4] and params[3], then stop the loop.
          this.triggerSlot(this.params[4], this.params[3], 0, this);
          break;
        }

      this.deactivate();
    }
  }

  /**
   * Applies the flags and tile settings from the parameters.
   */
  final void applyCommand() {
    if (this.kind == 23) {
      this.setFlag(16);
      this.timer = -MathUtil.rand(100);
    }
    // params[0] is ORed into flags as raw bits.
    this.flags |= this.params[0];
    if (this.params[1] != 0)
      this.updateBounds();
    // Decimal digits of params[3] are flags: an odd tens digit sets timer to -53248, otherwise an
    // odd hundreds digit sets it to 53248, and an odd thousands digit makes the entity delayed and
    // skips tile painting.
    if (this.params.length > 3) {
      if (this.params[3] / 10 % 2 == 1)
        this.timer = -53248;
      else if (this.params[3] / 100 % 2 == 1)
        this.timer = 53248;
    }
    if (this.params.length > 3 && this.params[3] / 1000 % 2 == 1) {
      // A negative cooldown becomes 1 so that isDelayed reports true.
      if (this.cooldown < 0)
        this.cooldown = 1;
      this.aggression = 127;
      return;
    }
    if (this.params[1] == 1) {
      this.paintTiles(this.params[2], this.bounds2);
      return;
    }
    // Paints a square centred on the position, extending MathUtil.rand(16)/2 on each side, with
    // tile params[2].
    if (this.params[1] == 2) {
      int[] area = new int[4];
      area[0] = this.position[0] - MathUtil.rand(16) / 2;
      area[1] = this.position[1] - MathUtil.rand(16) / 2;
      area[2] = this.position[0] + MathUtil.rand(16) / 2;
      area[3] = this.position[1] + MathUtil.rand(16) / 2;
      this.paintTiles(this.params[2], area);
    }
  }

  /**
   * Switches animation or ends once blocked.
   */
  final void updateTimers() {
    // Needs params of length at least 5. When params[4] is 1, flag 1<<24 is set only while
    // lowDetail is off.
    if (this.params[4] == 1) {
      if (MathUtil.lowDetail)
        this.clearFlag(1 << 24);
      else
        this.setFlag(1 << 24);
    }
    // Mode -2 waits for the last frame, advances the animation and settles in mode -1; a params[1]
    // of 3 also sets cooldown to 1.
    if (this.mode == -2) {
      if (this.isAtLastFrame()) {
        if (this.params[1] == 3) {
          this.cooldown = 1;
        }
        this.setAnimationIfChanged(this.action + 1);
        this.mode = -1;
      }
      return;
    } else if (!this.blocked || this.cooldown != 0)
      return;

    // Setting cooldown to -1 keeps the blocked branch from running again on later ticks.
    this.cooldown = -1;

    if (this.params.length > 3) {
      this.markScreenTiles(false);
      // An odd ones digit of params[3] fires a line effect, and an odd thousands digit keeps the
      // entity alive through mode -2 unless it is already in mode -1.
      if (this.params[3] / 1 % 2 == 1)
        Entity.spawnBlast(this.position, 17, 8, 2);
      if (this.params[3] / 1000 % 2 == 1) {
        if (this.mode == -1)
          this.deactivate();
        else {
          this.mode = -2;
          this.setAnimationIfChanged(this.action + 1);
          this.cooldown = -1;
        }
        return;
      }

      this.deactivate();
    } else {
      this.setAnimationIfChanged(this.action + 1);
      this.blocked = false;
    }
  }

  final boolean isDelayed() {
    // Example: params[3] of 1010 with cooldown 1 gives true, which is the state applyCommand sets
    // for an odd thousands digit.
    if (this.cooldown > 0 && this.params[3] / 1000 % 2 == 1)
      return true;
    return false;
  }

  final void applyDamage() {
    // Runs only when params[0] is 0. The area runs from the position out by MathUtil.rand of
    // params[1] and params[2], and params[3] is the tile painted.
    if (this.params[0] == 0) {
      int[] area = new int[4];
      area[0] = this.position[0];
      area[1] = this.position[1];

      area[2] = this.position[0] + MathUtil.rand(this.params[1]);
      area[3] = this.position[1] + MathUtil.rand(this.params[2]);
      this.paintTiles(this.params[3], area);
    }
  }

  final void applyDamageArea() {
    // Uses the same area as applyDamage, but calls markTiles(false) instead of painting.
    if (this.params[0] == 0) {
      int[] area = new int[4];
      area[0] = this.position[0];
      area[1] = this.position[1];
      area[2] = this.position[0] + MathUtil.rand(this.params[1]);
      area[3] = this.position[1] + MathUtil.rand(this.params[2]);
      this.markTiles(false, area);
    }
  }

  /**
   * Fires the event when the given unit enters the area.
   */
  final void applyEvent() {
    // A params[0] of 9 watches the world player: on overlap it ends, clears targets and shows
    // message 39.
    if (this.params[0] == 9) {
      if (Entity.overlaps(this.bounds2, world.getBounds())) {
        this.deactivate();
        MathUtil.clearTargets();
        MathUtil.showMessage(MathUtil.messages[39], false);
      }
      return;
    } else {
      int slot;
      // params[3] names the watched unit slot, and the event fires when that unit exists and its
      // hit box overlaps bounds2.
      if (Entity.hasUnit(slot = this.params[3]) && Entity.overlaps(this.bounds2, Entity.units[slot].buildHitBox()))

      {
        int op = this.params[0];
        // Op 15 sets the checkpoint from params[6] and params[7], then returns before the loop.
        if (op == 15) {
          MathUtil.setCheckpoint(this.params[6], this.params[7]);
          this.deactivate();
          return;
        }
        for (int idx = 4; idx <= 5; ++idx)
          if (op == 0)
            Entity.activateSlot(this.params[idx]);
          else if (op == 15) {
            if ((slot = this.params[idx]) >= 0)
              MathUtil.registerUnit(Entity.units[slot]);
          } else if (op == 1)
            Entity.updateSlot(this.params[idx]);
          else if (op == 2) {
            if (this.params[idx] >= 0)
              MathUtil.activateNpc(this.params[idx], 0);
          } else if (op == 3) {
            if (this.params[idx] >= 0)
              MathUtil.markVisited(this.params[idx]);
          } else if (op == 8) {
            this.triggerSlot(this.params[3], this.params[4], this.params[5], this);
            break;
          } else if (op == 7) {
            this.triggerSlot(this.params[5], this.params[4], 0, this);
            break;
          } else if (op == 10) {

            // Op 10 plays animation params[5] on unit params[4] and stops after that one unit,
            // which also leaves slot holding params[4].
            if (Entity.units[slot = this.params[idx]] != null) {
              Entity.units[slot].setAnimationIfChanged(this.params[idx + 1]);
              Entity.units[slot].setFlag(64);
            }
            break;
          } else if (op == 16) {
            if (world.hasItem(2)) {
              this.triggerSlot(this.params[3], this.params[4], this.params[5], this);
            }
          } else if (op == 17 && world.hasItem(4)) {
            this.triggerSlot(this.params[3], this.params[4], this.params[5], this);
          }

        // Ops 7, 8, 16 and 17 stay armed so they can retrigger; the others deactivate unless bit 0
        // of direction2 is set.
        if (this.params[0] != 8 && this.params[0] != 7 && this.params[0] != 16 && this.params[0] != 17
            && (this.direction2 & 1) == 0)
          this.deactivate();
        // slot still holds params[3] here unless op 10 reassigned it in the loop.
        if (MathUtil.hasBit(this.direction2, 10))
          Entity.updateSlot(slot);
      }
    }

  }

  final void updateBounds2() {
    this.bounds2[0] = this.position[0];
    this.bounds2[1] = this.position[1];

    // The box grows right and down from the position, in the same way as the applyDamage area.
    this.bounds2[2] = this.bounds2[0] + MathUtil.rand(this.params[1]);
    this.bounds2[3] = this.bounds2[1] + MathUtil.rand(this.params[2]);
  }

  public static int getStat(int type, int index) {
    // No range check: a bad type or index throws ArrayIndexOutOfBoundsException.
    return Entity.statTable[type][index];
  }

  public static int[] newStats(int type) {
    // Slots 8 and 9 are left at Java's default of 0.
    int[] stats = new int[10];
    stats[0] = type;
    initStats(stats);
    return stats;
  }

  public static int statOf(int[] stats, int index) {
    int type = stats[0];
    return Entity.statTable[type][index];
  }

  /**
   * stats[0] must already hold the type. Both values are filled to their column-2 and column-3
   * caps, and every flag, timer and gauge is cleared.
   */
  public static void initStats(int[] stats) {
    int type = stats[0];
    stats[1] = Entity.getStat(type, 2);
    stats[2] = Entity.getStat(type, 3);
    stats[3] = 0;
    stats[4] = 0;
    stats[5] = 0;
    stats[6] = 0;
    stats[7] = 0;
  }

  public static boolean restoreHealth(int[] stats) {
    if (stats == null) {
      return false;
    }
    // stats[2] gains column 2, capped at column 3: with 20 and 100, a value of 90 becomes 100.
    // stats[1] is refilled to column 2, and both depletion flags are cleared.
    stats[2] += statOf(stats, 2);
    stats[1] = statOf(stats, 2);
    if (stats[2] > statOf(stats, 3))
      stats[2] = statOf(stats, 3);
    stats[4] = 0;
    stats[3] = 0;
    return true;
  }

  public static boolean restoreMana(int[] stats, int amount) {
    if (stats == null) {
      return false;
    }
    // Both values rise by amount and are capped separately, and both depletion flags are then
    // cleared.
    stats[1] += amount;
    stats[2] += amount;
    if (stats[1] > statOf(stats, 2))
      stats[1] = statOf(stats, 2);
    if (stats[2] > statOf(stats, 3))
      stats[2] = statOf(stats, 3);
    stats[4] = 0;
    stats[3] = 0;
    return true;
  }

  /**
   * Subtracts from the value; a negative amount clears it all.
   */
  public static void reduceStat(int[] stats, int amount) {
    // A negative amount empties both values and sets both flags at once.
    if (amount < 0) {
      stats[1] = 0;
      stats[2] = 0;
      stats[3] = 1;
      stats[4] = 1;
      return;
    }
    stats[1] -= amount;
    stats[2] -= amount;
    if (stats[1] < 0)
      stats[1] = 0;
    if (stats[2] < 0)
      stats[2] = 0;
    // A flag is set when its value reaches 0 and is never cleared here; 5 minus 8 clamps to 0 and
    // sets stats[3].
    if (stats[1] == 0)
      stats[3] = 1;
    if (stats[2] == 0)
      stats[4] = 1;
  }

  public static void tickStatus(int[] stats) {
    if (stats[5] > 0)
      --stats[5];
    // The gauge drops 10 per tick and stops at 0, while a stunned array takes one revive step.
    if (stats[7] > 0) {
      stats[7] -= 10;
      if (stats[7] < 0)
        stats[7] = 0;
    }
    if (isStunned(stats)) {
      revive(stats);
    }
  }

  public static int getCurrentHp(int[] stats) {
    if (stats == null)
      return 0;
    return stats[1];
  }

  public static int getMaxHp(int[] stats) {
    return stats[2];
  }

  public static boolean isStunned(int[] stats) {
    // The first value is exhausted but the second is not, so revive can still restore it.
    if (stats[3] == 1 && stats[4] == 0)
      return true;
    return false;
  }

  public static boolean isAlive(int[] stats) {
    // Returns true for null, or when the second value's depletion flag is set.
    if (stats == null || stats[4] == 1)
      return true;
    return false;
  }

  public static boolean canAct(int[] stats) {
    if (isStunned(stats))
      return false;
    if (stats[5] > 0)
      return false;
    if (isIdle(stats))
      return true;
    return false;
  }

  public static boolean isIdle(int[] stats) {
    // Idle means the first value is not exhausted and no revive wait is in progress.
    if (stats[3] == 0 && stats[6] == 0)
      return true;
    return false;
  }

  /**
   * Spends the value and restarts the cooldown when the cooldown ends.
   */
  public static boolean applyStatus(int[] stats) {
    if (stats == null) {
      return false;
    }
    // A stats[2] of -1 skips the depletion checks and pays no cost.
    if (stats[2] != -1) {
      if (stats[4] == 1)
        return false;
      if (stats[3] == 1) {
        revive(stats);
        return false;
      }

    }

    int type = stats[0];

    // A running countdown blocks the action for this call and ticks the countdown down instead.
    if (stats[5] > 0) {
      tickStatus(stats);
      return false;
    }

    // The action proceeds: the countdown reloads from column 0 and the gauge rises by 30, capped
    // at 100, so 80 becomes 100.
    stats[5] = Entity.getStat(type, 0);
    if (stats[7] < 100) {
      stats[7] += 30;
      if (stats[7] > 100)
        stats[7] = 100;
    }

    if (stats[2] == -1)
      return true;

    int cost = Entity.getStat(type, 5);

    // The column-5 cost is taken from both values. Either one reaching 0 or below is clamped to 0
    // and sets its flag: cost 10 from 5 gives 0 and stats[3]=1.
    stats[1] -= cost;

    stats[2] -= cost;
    if (stats[1] <= 0) {
      stats[3] = 1;
      stats[1] = 0;
    }
    if (stats[2] <= 0) {
      stats[4] = 1;
      stats[2] = 0;
    }
    return true;
  }

  /**
   * Restores the value once the wait count is full.
   */
  public static boolean revive(int[] stats) {
    // Once the second value is depleted, revive never restores anything.
    if (stats[4] == 1)
      return false;
    int type = stats[0];
    // Each call below the column-6 wait adds 1 and fails, so with a wait of 3 the fourth call
    // restores.
    if (stats[6] < Entity.getStat(type, 6)) {
      ++stats[6];

      return false;
    } else {
      // stats[1] is restored to the smaller of stats[2] and column 2, and the flag, wait counter
      // and gauge are cleared.
      if (stats[2] < Entity.getStat(type, 2))
        stats[1] = stats[2];
      else

        stats[1] = Entity.getStat(type, 2);

      stats[3] = 0;
      stats[6] = 0;

      stats[7] = 0;

      return true;
    }
  }
}
