/*
 * Represents one game object: its fixed-point position, velocity and bounds rectangle, its sprite
 * animation state, its health, and an AI type in team that selects both its per-tick behaviour and
 * its drawing routine. Each tick, update2 runs the team-specific AI, then advances the animation
 * timer, then calls tick. render converts the position to screen pixels and hands drawing to a
 * team-specific routine or to drawActor. Animation changes go through setAnimationIfChanged or
 * forceAnimation, which also recompute bounds2 from the new frame. The static helpers mark or
 * overwrite the map tiles that a bounds rectangle covers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    /**
     * Bit 1 applies the screen shake offset when team is 55. Bit 2 chooses layered drawing and
     * limits when the marker is drawn. Bit 4 lets the marker be drawn even with bit 2 set.
     */
    public int renderFlags;
    public static final int[] DEFAULT_AREA = {-3672, -5304, 6324, 6936};
    private static final int[] UNIT_BOX = {-256, -256, 256, 256};
    private static final int[] DROP_OFFSET = {0, 0, -1280};
    /**
     * Twice the magnitude of the drop offset's third component, which gives 2560.
     */
    private static final int DROP_RANGE = 2 * Math.abs(-1280);
    private static final int[] LAUNCH_VECTOR = {9792, -4896};
    private static int cachedValue;
    public static int globalCounter;
    public static int currentIndex;
    public static int currentCount;
    private static final int[] TYPE_OFFSETS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16384, 0, -8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int tickCounter;
    static int[] tempValues = new int[5];
    static int selectedIndex;
    static int globalTimer;
    static int globalState;
    static int globalPhase;
    static int[] tempIndices;
    public static int actorCount;
    public static Actor[] actors;
    public static int activeCount;
    public static int reservedCount;
    static int[] activeBounds;
    static int[] screenBounds;
    static int[] tempRect;
    /**
     * A negative value makes isDead report true.
     */
    public int deathTimer;
    protected int counter;
    protected int maxHealth;
    /**
     * Animation index into the sprite. drawActor also treats it as an image index when ammo is
     * negative.
     */
    public int action = -1;
    /**
     * Current frame index within the animation in action.
     */
    public int cooldown;
    /**
     * Ticks spent on the current frame. A negative value turns off timed animation and selects
     * static image or frame drawing instead.
     */
    public int ammo;
    /**
     * Number of directional steps that setDirectionalAnimation folds direction2 into. With the
     * default of 8, the eight directions are served by five animations plus mirroring.
     */
    public byte speed = 8;
    /**
     * Direction 0 to 7. 0 is negative y, 2 is positive x, 4 is positive y, 6 is negative x, and
     * odd values are the diagonals between them.
     */
    public byte direction2;
    /**
     * When set, drawing rotates the sprite by ageTicks and enables mirroring, and buildScreenRect
     * uses rotated bounds.
     */
    public boolean active;
    public int ageTicks;
    public int prevX;
    public int alpha2 = 255;
    Sprite sprite;
    int timer;
    int kind;
    /**
     * Bit 1 mirrors the sprite. Bit 4 makes advanceAnimation skip one tick after an animation
     * change. Bit 64 holds the last frame instead of looping.
     */
    int flags;
    /**
     * World rectangle as left, top, right, bottom in the same fixed-point units as position.
     * updateBounds keeps it in step with the current frame.
     */
    public int[] bounds2;
    /**
     * Movement speed that updateVelocityFromDirection spreads over the axes of direction2.
     */
    int pathTicks;
    public int mode;
    public int attackDelay;
    public int health;
    Actor owner;
    /**
     * AI type. It selects the branch in updateAI, render, damage and updateBounds.
     */
    byte team;
    byte aggression;
    boolean visible;
    boolean blocked;
    public int[] params;
    public int[] position;
    public int[] prevPosition;
    public int[] velocity;
    public boolean inWater;
    static int layerIndex;
    private static final byte[] LOOKUP_TABLE;
    int[] pathPoints;
    private static int savedValue;
    private static int savedCount;
    private static int savedState;
    private static int savedTimer;
    private static int savedFlags;
    private static int savedIndex;
    private static int savedPhase;
    private static final byte[] ANIM_TABLE;
    protected int[] extraBounds = null;
    public static Image sheetImage;
    static int[] tempBuffer;
    static final int STEP_X;
    static final int STEP_Y;
    static final int STEP_Z;

    protected final void drawActor(Graphics g, int x, int y)
    {
        // Without a sprite nothing can be drawn, so the rotation and mirroring changes below are
        // never made.
        if (sprite == null)
        {
            return;
        }

        // Scaling is set on the sprite object itself, so it is undone after
        // drawing.
        if (active) {
            sprite.setScale(ageTicks);
            sprite.enableScaling();
        }
        sprite.setPalette(prevX);
        sprite.setAlpha(alpha2);

        if (kind == 27)
        {
            int offset = 0;
            sprite.setAlpha(153);
        }

        // The overlay pass draws through sprite 37 at reduced alpha. The regular draw below still
        // runs afterwards when ammo is not negative.
        if (!Game.isEffectsDisabled() && team != 9 && kind == 23 )
        {
            Sprite overlay;
            (overlay = Game.getSprite(37)).setAlpha(178);

            this.sprite.drawEntryFromSprite(g, action, cooldown, x, y, flags, 0, 0, overlay);
        }

        // The same three-way choice picks the bounds in updateBounds and buildScreenRect: a timed
        // animation frame, a whole image by action, or a single frame by cooldown.
        if (ammo >= 0)
        {
            sprite.drawEntry(g, action, cooldown, x, y, flags, 0, 0);
        }
        else if (action >= 0)
        {
            sprite.drawImage(g, action, x, y, flags);
        }
        else if (cooldown >= 0)
        {
            sprite.drawFrame(g, cooldown, x, y, flags, 0, 0);
        }
        if ((this.team == 30) && (this.kind == 0) && (this.maxHealth > 50)) {
            // The bar sits above the sprite and is only drawn for sturdier actors of this kind and
            // team.
            drawHealthBar(g, x - 10 + 2, y - 35, 20, 3);
        }

        // Alpha is reset to 255 rather than to alpha2, so every draw sets alpha2 again before
        // drawing.
        sprite.setAlpha(255);

        // Undoes the scaling applied at the top, so the next draw with this sprite
        // object starts unscaled.
        if (active) {
            sprite.setScale(256);
            sprite.disableScaling();
        }
    }

    public void render(Graphics g, int x, int y) {
        if ((this.kind == 15) && (Game.overlayHidden)) {
            return;
        }
        // This changes the stored position, not just the drawn one. Each call moves the actor by
        // BASE_VECTOR rotated by ageTicks.
        if ((this.kind == 23) && (this.action == 11)) {
            int[] offset = Game.newVector();
            Game.rotate(this.ageTicks, Geometry.BASE_VECTOR, offset);
            position[0] += offset[0];
            position[1] += offset[1];
        }
        // Clearing bit 4 here means an animation set since the last update is advanced normally on
        // the next tick instead of being held for one tick.
        clearFlag(4);
        // Either of these two flag bits suppresses all drawing, including the marker.
        if (!Game.hasBits(this.flags, 8388608) && !Game.hasBits(this.flags, 16777216)) {
            // The camera origin x and y is in pixels, while position is in fixed-point units, so
            // the position is converted before subtracting.
            int screenX = Game.toPixels(position[0]) - x;
            int screenY = Game.toPixels(position[1]) - y;
            if (Game.hasBits(this.flags, 131072)) {
                screenY = computeScreenY(y);
            }
            if (team == 10) {
                drawAi10(g, screenX, screenY);
                if (kind == 8 && health < 200) {
                    drawHealthBar(g, screenX, screenY - 20, 40, 3);
                }
            } else if (team == 62) {
                drawAi62(g);
            } else if (team == 58) {
                drawAi58(g);
            } else if (team == 50) {
                drawAi50(g, screenX, screenY);
            } else {
                if (team == 56) {
                    // Team 56 receives the camera origin rather than screen coordinates and
                    // returns before the marker step below.
                    drawAi56(g, x, y);
                    return;
                }
                if (team == 26) {
                    if (sprite != null) {
                        sprite.drawEntry(g, action, cooldown, screenX, screenY, flags, 0, 0);
                    }
                    drawPath(pathPoints, g, x, y);
                } else if (team == 22) {
                    drawAi22(g, screenX, screenY);
                } else if (team == 60) {
                    drawAi60(g, screenX, screenY);
                } else if (team == 47) {
                    drawAi47(g, screenX, screenY);
                } else if (team == 31) {
                    drawAi31(g);
                } else if (team == 33) {
                    drawAi33(g, screenX, screenY);
                } else if (team == 34) {
                    drawAi34(g, screenX, screenY);
                } else if (team == 49) {
                    drawAi49(g, screenX, screenY);
                } else if (team == 40) {
                    drawAi40(g, screenX, screenY);
                } else if (team == 55) {
                    // bit 1 of the render flags applies the screen shake offset
                    if (Game.hasBits(renderFlags, 1)) {
                        drawActor(g, screenX + Game.shakeOffset[0], screenY + Game.shakeOffset[1]);
                    } else {
                        drawActor(g, screenX, screenY);
                    }
                } else if (team == 25) {
                    drawAi25(g, screenX, screenY);
                } else if (team == 80) {
                    drawAi80(g, screenX, screenY);
                } else if (team == 38) {
                    drawAi38(g, screenX, screenY);
                } else if ((renderFlags & 2) != 0 && layerIndex >= 0) {
                    drawLayered(g, screenX, screenY, x, y);
                } else {
                    drawActor(g, screenX, screenY);
                }
            }
            // Marker rule: kinds 14 and 46 never get one. With bit 2 of renderFlags set, the
            // marker appears only when no layer is active or bit 4 is also set. Otherwise it is
            // always drawn.
            if (kind != 14 && kind != 46) {
                if ((renderFlags & 2) != 0) {
                    if (layerIndex < 0 || (renderFlags & 4) != 0) {
                        drawShadow(g, x, y);
                        return;
                    }
                } else {
                    drawShadow(g, x, y);
                }
            }
            return;
        }
    }

    public final void drawShadow(Graphics graphics, int x, int y)
    {
        // Also skipped while the overlay is hidden or for team 22, because shouldUpdateAI returns
        // false in those cases.
        if ((!Game.showMarkers()) || (!shouldUpdateAI()))
        {
            return;
        }
        if ((kind == 40) ||
            (kind == 15) ||
            (kind == 16)) {
            return;
        }
        if (Game.markerCount > 0)
        {
            Game.markerShown = true;
        }
        if (!Game.overlayHidden)
        {
            Game.drawMarker(graphics, bounds2, x, y);
        }
    }

    public final void update2()
    {
        // The fixed order is AI first, so that any animation it picks is then advanced in the same
        // tick, and tick last. Teams 80 to 99 drive their animation themselves.
        try
        {
            updateAI();

            updateState5();

            if ((team < 80) ||
                (team > 99)) {
                advanceAnimation();
            }

            tick();
        }
        catch (Exception e)
        {
            // Any exception in the update chain deactivates this actor instead of stopping the
            // whole game loop.
            deactivate();
        }
    }

    final boolean tryRecover()
    {
        // While flag 131072 is set, update runs in place of the team AI and updateAI returns at
        // once.
        if (Game.hasBits(flags, 131072))
        {
            update();
            return true;
        }
        if (Game.hasBits(flags, 131072)) {
            return true;
        }
        return false;
    }

    protected final void updateWater()
    {
        inWater = Game.isInWater(position);
    }

    public void updateAI()
    {
        if (tryRecover())
        {
            return;
        }
        // Bit 29 freezes the AI entirely for this actor.
        if (hasFlag(536870912))
        {
            return;
        }

        switch (team)
        {
        case 0:
            runScript();
            return;
        case 8:
            applyDamage();
            return;
        case 9:
            updateTimers();
            return;
        case 10:
            updateAction();
            return;
        case 12:
            runCommand();
            return;
        case 13:
            updatePatrol();
            return;
        case 15:
            waitForMove();
            return;
        case 21:
            // A team 21 actor becomes invisible once its animation reaches its final tick. It has
            // no other behaviour.
            if (isAtLastFrame())
            {
                visible = false;
                return;
            }
            break;
        case 22:
            updateState();
            return;
        case 24:
            updateWalk();
            return;
        case 25:
            updateIdle();
            return;
        case 26:
            animateShape();
            return;
        case 27:
            clampToBounds();
            return;
        case 28:
            claimArea();
            return;
        case 30:
            updateState4();
            return;
        case 31:
            updatePursuit();
            return;
        case 33:
            updateMode();
            return;
        case 34:
            animateMove();
            return;
        case 36:
            updateChase();
            return;
        case 37:
            updateFollow();
            return;
        case 38:
            updateWander();
            return;
        case 39:
            updateLifecycle();
            return;
        case 40:
            updateByState();
            return;
        case 41:
            updateState3();
            return;
        case 42:
            return;
        case 43:
            updateTimedEvents();
            return;
        case 44:
            updateAnimated();
            return;
        case 45:
            markVisibleTargets();
            return;
        case 46:
            return;
        case 47:
            updateAttack();
            return;
        case 48:
            handleContacts();
            return;
        case 49:
            updateState2();
            return;
        case 50:
            updateRoute();
            return;
        case 51:
            updateMoving();
            return;
        case 52:
            updateSentry();
            return;
        case 53:
            return;
        case 54:
            tryTrigger();
            return;
        case 56:
            checkOwnerLink();
            return;
        case 57:
            updatePhases();
            return;
        case 58:
            updateTransit();
            return;
        case 59:
            updateSimple();
            return;
        case 60:
            updateCommand();
            return;
        case 61:
            updateAlpha();
            return;
        case 62:
            updateDrift();
            return;
        case 63:
            updateFall();
            return;
        case 64:
            updateAnimation();
            return;
        case 65:
            checkTargetDone();
            return;
        case 80:
            tickCountdown();
            return;
        default:
            {
                new StringBuffer().append("Unknown AI type in UpdateAI. ->").append(team).toString();
                break;
            }
        }
    }

    public final boolean isFinished()
    {
        if (team == 10)
        {
            // Only team 10 can report finished, and only when its third parameter is exactly 1.
            if (params[2] == 1)
            {
                return true;
            }
            return false;
        }

        return false;
    }

    public final void applyVelocity()
    {
        // Skips the add when both planar components are zero.
        if ((velocity[0] != 0) || (velocity[1] != 0))
        {
            Game.add(position, velocity, position);
        }
    }

    public final void stopMoving()
    {
        Game.clear(velocity);
    }

    public final void setPosition(int[] position)
    {
        // Bounds are recomputed right away so that collision checks against bounds2 see the new
        // place.
        Game.copy(this.position, position);

        updateBounds();
    }

    public final boolean isInBounds()
    {
        return isPointInBounds(position);
    }

    public static boolean isPointInBounds(int[] vector)
    {
        return pointInside(vector[0], vector[1], screenBounds);
    }

    public final boolean isTouchingWall()
    {
        return Game.rectContains(bounds2, screenBounds);
    }

    static void drawSprite(int spriteId, Graphics g, int animation, int x, int y, int flags)
    {
        // Draws a template sprite that is looked up by id instead of this actor's own sprite.
        Sprite sprite = getTemplate(spriteId);

        drawAnimationFrame(sprite, g, animation, x, y, flags);
    }

    static void drawAnimationFrame(Sprite sprite, Graphics g, int animation, int x, int y, int flags) {
        // The frame comes from the global frame counter, so every user of the same animation shows
        // the same frame. The animation must have at least one frame, or the modulo throws.
        int cycleCount = sprite.getFrameCount(animation);
        int frame = Game.frameCount % cycleCount;

        sprite.drawEntry(g, animation, frame, x, y, flags, 0, 0);
    }

    public final static boolean sweepTo(int[] from, int[] to, int aiType)
    {
        // The copy receives a fixed third component of 5632 before the sweep toward the target.
        // For AI type 2 the vectors are ignored and only the path check's answer counts.
        int[] box = Game.newVector3();

        Game.copy(box, from);

        box[2] = 5632;

        if (aiType == 2)
        {
            return Game.isPathOpen();
        }

        return Game.sweep(box, to);
    }

    protected boolean shouldUpdateAI()
    {
        if (Game.overlayHidden)
        {
            return false;
        }

        switch (team) {
            case 22:
                return false;
            default:
                return true;
        }
    }

    /**
     * Method collidesWithTiles.
     * @param startPos
     * @return Boolean
     */
    public final boolean collidesWithTiles(int[] startPos)
    {
        // startPos is a rectangle in fixed-point units. Kind 0 is tested against the pixel limits
        // in Game.levelBounds, and other kinds against the map edges of 16-pixel tiles. After
        // that, every tile the rectangle covers, with both ends included, must be free. For
        // example, a rectangle from pixel x 20 to 40 checks tile columns 1 and 2.
        if (kind == 0)
        {
            if (Game.toPixels(startPos[0]) <= Game.levelBounds[0]) {
                return true;
            }
            if (Game.toPixels(startPos[1]) <= Game.levelBounds[1]) {
                return true;
            }
            if (Game.toPixels(startPos[2]) >= Game.levelBounds[2]) {
                return true;
            }
            if (Game.toPixels(startPos[3]) >= Game.levelBounds[3]) {
                return true;
            }
        }
        else
        {
            if (startPos[0] <= 0) {
                return true;
            }
            if (startPos[1] <= 0) {
                return true;
            }
            if (Game.toPixels(startPos[2]) >= Game.mapWidth * 16) {
                return true;
            }
            if (Game.toPixels(startPos[3]) >= Game.mapHeight * 16) {
                return true;
            }
        }
        int left = Game.toPixels(startPos[0]) / 16;
        int top = Game.toPixels(startPos[1]) / 16;
        int right = Game.toPixels(startPos[2]) / 16;
        int bottom = Game.toPixels(startPos[3]) / 16;
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (!Game.isTileFree(col, row)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void die()
    {
        // Passes ten times the current health, but every rule in damage still applies. Flag 16384
        // or health of 700 or more prevents it. For team 1, a health of 40 becomes 400, then 100
        // after the quarter cut, and 66 on difficulty 0, which still reaches zero.
        damage(health * 10);
    }

    public final void drawHealthBar(Graphics g, int x, int y, int width, int height)
    {
        // Health of 1 to 6 is drawn as 6, so a nearly dead actor still shows a visible sliver.
        // With width 20 and maxHealth 100, health 3 draws 1 pixel. maxHealth must not be zero.
        int shown = health <= 6 && health > 0 ? 6 : health;
        g.setColor(0xff0000);
        g.fillRect(x, y, (width * shown) / this.maxHealth, height);
        g.setColor(5430833);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(6259854);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
    }

    public void damage(int amount)
    {
        // Flag 16384 makes the actor ignore all damage.
        if (hasFlag(16384))
        {
            return;
        }
        // At 700 health or more the hit is only recorded in blocked, and health never drops.
        if (health >= 700)
        {
            blocked = true;
            return;
        }
        // Example for team 1: an amount of 15 is halved to 7, becomes 4 on difficulty 0 (7*2/3),
        // then becomes 3 with power-up type 2 (4*90/100). Amounts of 20 or more are quartered
        // first.
        if (team == 1)
        {
            if (amount >= 10)
            {
                if (amount < 20)
                {
                    amount /= 2;
                }
                else
                {
                    amount /= 4;
                }
            }
            switch (Game.difficulty)
            {
                case 0:
                    amount = amount * 2 / 3;
                    break;
                case 2:
                    amount *= 2;
                    break;
                case 3:
                    amount *= 2;
                    break;
                default:
                    break;
            }
            if (Game.powerUpActive && Game.powerUpType == 2 && amount > 1)
            {
                amount = amount * 90 / 100;
            }
        }
        else if (team == 15)
        {
            // Team 15 hands the amount to checkTimeout and never loses health here.
            checkTimeout(amount);
            return;
        }
        else if (team == 31)
        {
            // Team 31 records the amount and then also loses health through the common step below.
            if (Game.powerUpActive && Game.powerUpType == 2 && amount > 1)
            {
                recordDamage(amount * 90 / 100);
            }
            else
            {
                recordDamage(amount);
            }
        }
        else if ((team == 9) && (amount < 8))
        {
            return;
        }
        // Health is clamped at zero. blocked is set for any positive hit, so it works as a "was
        // hit" marker.
        if (health > 0)
        {
            health -= amount;
            if (health < 0)
            {
                health = 0;
            }
            if (amount > 0)
            {
                blocked = true;
            }
        }
    }

    public void applyHit(int amount, int type, int[] direction)
    {
        damage(amount);

        switch (team)
        {
            // Only team 100 gets knockback: a normalized copy of the hit direction, scaled by the
            // stat for this damage type, replaces the velocity.
            case 100:
            {
                int[] hit;
                Game.normalize(hit = Game.copyOf(direction));
                Game.scale(getStat(type, 10), hit);
                setVelocity(hit);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Method setVelocity.
     * @param vector int[]
     */
    public final void setVelocity(int[] vector)
    {
        Game.copy(velocity, vector);
    }

    final void advanceAnimation()
    {
        // Bit 4 is set by an animation change. Skipping this one tick lets the new first frame
        // last its full duration.
        if (hasFlag(4))
        {
            clearFlag(4);
            return;
        }
        if (sprite == null)
        {
            return;
        }
        // A negative tick counter means static drawing, so there is nothing to advance.
        if (this.ammo < 0)
        {
            return;
        }
        int duration;
        if ((duration = sprite.getFrameDuration(action, cooldown)) == 0)
        {
            return;
        }
        // Each frame lasts duration ticks. With a duration of 3, the counter goes 1 and 2, then
        // reaches 3, resets to 0 and moves to the next frame.
        this.ammo += 1;
        if (duration > ammo)
        {
            return;
        }

        this.ammo = 0;
        cooldown += 1;
        // Past the last frame the animation loops to frame 0, unless bit 64 holds it on the last
        // frame.
        if (cooldown >= sprite.getFrameCount(this.action))
        {
            if (hasFlag(64))
            {
                cooldown -= 1;
                return;
            }
            cooldown = 0;
        }
    }

    public final void setAnimationIfChanged(int animation)
    {
        // An animation that has already reached its end is restarted even when the same one is
        // requested, so one-shot animations can be replayed.
        if ((animation != action) || (isAtLastFrame()))
        {
            action = animation;
            cooldown = 0;
            ammo = 0;
            setFlag(4);
            updateBounds();
        }
    }

    public final void forceAnimation(int animation)
    {
        action = animation;
        cooldown = 0;
        ammo = 0;
        setFlag(4);
        updateBounds();
    }

    public final void playAnimation(int animation)
    {
        setAnimation(animation, false);
    }

    public final void setAnimation(int animation, boolean force)
    {
        // Clears bits 1 and 2 of flags, so a plain animation is never drawn mirrored.
        flags &= -2;
        flags &= -3;
        if (force)
        {
            forceAnimation(animation);
        }
        else
        {
            setAnimationIfChanged(animation);
        }
    }

    public final void playDirectional(int animation)
    {
        setDirectionalAnimation(animation, false);
    }

    public final void setDirectionalAnimation(int animation, boolean force)
    {
        // Without a sprite only the base animation index is stored, with no directional offset and
        // no mirroring.
        if (sprite == null)
        {
            action = animation;
            return;
        }
        // With speed 8, direction 3 gives k 3, which is at most 4, so the base animation plus 3 is
        // used unmirrored. Direction 6 gives k 6, so the base plus 2 is used with mirror bit 1
        // set.
        int k = direction2 % speed;
        if (speed == 1)
        {
            flags &= -2;
        }
        else if (speed == 2)
        {
            if (k == 0)
            {
                flags &= -2;
            }
            else
            {
                flags |= 1;
            }
        }
        else if (k <= speed / 2)
        {
            animation += k;
            flags &= -2;
        }
        else
        {
            // mirrored frames cover the other half of the directions
            animation += (speed - k);
            flags |= 1;
        }
        if (force)
        {
            forceAnimation(animation);
        }
        else
        {
            setAnimationIfChanged(animation);
        }
    }

    public final void markScreenTiles(boolean mark) {
        markTiles(mark, bounds2);
    }

    /**
     * Method paintTiles.
     * @param shouldMark the new lower 4 bits of each tile
     * @param boundingBox
     */
    public static void paintTiles(int shouldMark, int[] boundingBox) {
       // Each edge is pulled 5 pixels inward, so a box that only touches a tile's border does not
       // cover it. Left pixel 30 gives (30+5)/16 = tile 2, and right pixel 47 gives (47-5)/16 =
       // tile 2. The range is clipped to the map, and if it ends up inverted the loop does
       // nothing.
       int left = (Game.toPixels(boundingBox[0]) + 5) / 16;
       int top = (Game.toPixels(boundingBox[1]) + 5) / 16;
       int right = (Game.toPixels(boundingBox[2]) - 5) / 16;
       int bottom = (Game.toPixels(boundingBox[3]) - 5) / 16;

       if (left < 0) {
          left = 0;
       }

       if (top < 0) {
          top = 0;
       }

       if (right >= Game.mapWidth) {
          right = Game.mapWidth - 1;
       }

       if (bottom >= Game.mapHeight) {
          bottom = Game.mapHeight - 1;
       }

       for(int j = left; j <= right; ++j) {
          for(int k = top; k <= bottom; ++k) {
                // the 0xf0 term keeps the upper 4 bits, shouldMark is the new lower 4 bits
                Game.setTile(j, k, shouldMark | Game.getTile(j, k) & 240);
          }
       }

    }

    public static void markTiles(boolean shouldMark, int[] bounds) {
        // Uses the same 5-pixel inset and map clipping as paintTiles. Each covered tile is either
        // marked with 8 or unmarked.
        int left = (Game.toPixels(bounds[0]) + 5) / 16;
        int top = (Game.toPixels(bounds[1]) + 5) / 16;
        int right = (Game.toPixels(bounds[2]) - 5) / 16;
        int bottom = (Game.toPixels(bounds[3]) - 5) / 16;
        if (left < 0) {
            left = 0;
        }

        if (top < 0) {
            top = 0;
        }

        if (right >= Game.mapWidth) {
            right = Game.mapWidth - 1;
        }

        if (bottom >= Game.mapHeight) {
            bottom = Game.mapHeight - 1;
        }

        for(int j = left; j <= right; ++j) {
            for(int k = top; k <= bottom; ++k) {
                if (shouldMark) {
                    Game.markTile(j, k, 8);
                } else {
                    Game.unmarkTile(j, k);
                }
            }
        }
    }

    final boolean isTouchingGround()
    {
        if (rectsOverlap(bounds2, screenBounds))
        {
            return true;
        }
        return false;
    }

    final boolean isTouchingCeiling()
    {
        if (rectsOverlap(bounds2, activeBounds))
        {
            return true;
        }
        return false;
    }

    final boolean isAtLastFrame()
    {
        // At the last frame with a frame duration of 0, this returns true at once. With a nonzero
        // duration, it waits for the last tick before the frame would wrap.
        if (cooldown != this.sprite.getFrameCount(this.action) - 1) {
            return false;
        }
        int duration;
        if (((duration = this.sprite.getFrameDuration(this.action, this.cooldown)) != 0) && (ammo != duration - 1)) {
            return false;
        }
        return true;
    }

    public final boolean isDead()
    {
        if (deathTimer < 0)
        {
            return true;
        }
        return false;
    }

    public final boolean isLastFrame()
    {
        // Simulates one animation step, tests it, then restores flags, cooldown and ammo. This
        // answers whether the next tick will be on the last frame without changing the real state.
        int i = flags;
        int k = cooldown;
        int l = this.ammo;
        advanceAnimation();
        boolean flag = isAtLastFrame();
        flags = i;
        cooldown = k;
        this.ammo = l;
        return flag;
    }

    public final byte getDirectionTo(int newX, int newY, boolean detailed) {
        int deltaX = newX - this.position[0];
        int deltaY = newY - this.position[1];
        // Each axis ratio is scaled by 128. Division by a zero axis is avoided by using 0, and the
        // "!= 0" checks below keep that 0 from passing as a small slope.
        int newXDelta = deltaX == 0 ? 0 : (deltaY << 7) / deltaX;
        int newYDelta = deltaY == 0 ? 0 : (deltaX << 7) / deltaY;
        if (deltaX == 0 && deltaY == 0) {
            return this.direction2;
        } else if (!detailed) {
            // Coarse mode picks the larger axis, so only 0, 2, 4 or 6 can result. When both axes
            // are equal, the horizontal direction is chosen.
            if (deltaX != 0 && newXDelta <= 128 && newXDelta >= -128) {
                return (byte)(deltaX > 0 ? 2 : 6);
            } else {
                return (byte)(deltaY > 0 ? 4 : 0);
            }
        } else if (deltaX != 0 && newXDelta <= 309 && newXDelta >= -309) {
            if (deltaY != 0 && newYDelta <= 309 && newYDelta >= -309) {
                if (deltaX > 0) {
                    return (byte)(deltaY > 0 ? 3 : 1);
                } else {
                    return (byte)(deltaY > 0 ? 5 : 7);
                }
            } else {
                return (byte)(deltaX > 0 ? 2 : 6);
            }
        } else {
            return (byte)(deltaY > 0 ? 4 : 0);
        }
    }

    // approximate distance between two points without a square root
    public static int approxDistance(int x1, int y1, int x2, int y2)
    {
        // Adds about 0.43 of small squared over large to the larger axis. For dx = dy = 100, that
        // is 100 + (11000 >> 8) = 142, against a true 141.4. For 3 and 4 it returns 4, because the
        // correction rounds down to 0.
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            } else {
                return dy + ((dx * dx * 110 / dy) >> 8);
            }
        } else {
            if (dx == 0) {
                return 0;
            } else {
                return dx + ((dy * dy * 110 / dx) >> 8);
            }
        }
    }

    final void setSpeed(int speed)
    {
        // Stores the speed magnitude and turns it into a velocity along the current direction2 at
        // once.
        pathTicks = speed;

        updateVelocityFromDirection();
    }

    final void updateVelocityFromDirection()
    {
        switch (direction2)
        {
        case 0:

            velocity[0] = 0;
            velocity[1] = (-pathTicks);

            break;
        case 1:

            // Diagonals scale by 7/10, an approximation of one over the square root of two. A
            // speed of 10 gives (7, -7).
            velocity[0] = (pathTicks * 7 / 10);
            velocity[1] = (-pathTicks * 7 / 10);

            break;
        case 2:
            velocity[0] = pathTicks;
            velocity[1] = 0;

            break;
        case 3:

            velocity[0] = (pathTicks * 7 / 10);
            velocity[1] = (pathTicks * 7 / 10);

            break;
        case 4:

            velocity[0] = 0;
            velocity[1] = pathTicks;

            break;
        case 5:

            velocity[0] = (-pathTicks * 7 / 10);
            velocity[1] = (pathTicks * 7 / 10);

            break;
        case 6:

            velocity[0] = (-pathTicks);
            velocity[1] = 0;

            break;
        case 7:

            velocity[0] = (-pathTicks * 7 / 10);
            velocity[1] = (-pathTicks * 7 / 10);

            break;
        default:
            break;
        }
    }

    void updateBounds() {
        // Teams 58 and 62 take a rectangle anchored at position, with a size taken from their
        // first two parameters and converted to fixed-point.
        if ((this.team != 58) && (this.team != 62))
        {
            if (this.team == 33)
            {
                if (mode >= 4)
                {
                    captureWorldPos();
                    return;
                }
            }
            else if (this.team == 56) {
                // Team 56 keeps whatever bounds it already has.
                return;
            }
            if (this.sprite == null)
            {
                if (this.team == 13)
                {
                    updateBounds2();
                    return;
                }
                if (this.team == 27)
                {
                    updateBounds3();
                    return;
                }
                if (this.team == 28)
                {
                    syncBounds();
                    return;
                }
                // A sprite-less actor with no custom bounds gets a box one unit out on each side
                // of its position.
                this.bounds2[0] = (position[0] - 1);
                this.bounds2[1] = (position[1] - 1);
                this.bounds2[2] = (position[0] + 1);
                this.bounds2[3] = (position[1] + 1);
            }
            else
            {
                if (this.ammo >= 0) {
                    // Frame bounds come back relative to the sprite origin and are shifted by
                    // position below. Bit 0x20 is added to the flags for this query only.
                    this.sprite.getFrameBounds(this.bounds2, action, cooldown, 0, 0, this.flags | 0x20, 0, 0);
                }
                else if (this.action >= 0) {
                    this.sprite.getAnimationBounds(this.bounds2, action, 0, 0);
                }
                else if (this.cooldown >= 0) {
                    this.sprite.getModuleBounds(this.bounds2, cooldown, 0, 0, this.flags, 0, 0);
                }
                this.bounds2[0] += position[0];
                this.bounds2[1] += position[1];
                this.bounds2[2] += position[0];
                this.bounds2[3] += position[1];
                if (this.team == 49) {
                    shiftBounds();
                }
            }
        }
        else
        {
            this.bounds2[0] = position[0];
            this.bounds2[1] = position[1];

            this.bounds2[2] = (this.bounds2[0] + Game.toFixed(this.params[0]));
            this.bounds2[3] = (this.bounds2[1] + Game.toFixed(this.params[1]));
        }
    }

    public final void updateScreenBounds() {
        this.bounds2 = buildScreenRect();
    }

    /**
     * Method buildScreenRect.
     * @return int[]
     */
    public final int[] buildScreenRect()
    {
        // Unlike updateBounds, this has no team special cases, uses rotated frame bounds when
        // active is set, and requires a sprite. The result is offset by position.
        int[] rect = Game.newRect();
        if (this.ammo >= 0) {
            if (active)
            {
                sprite.getRotatedFrameBounds(rect, this.action, this.cooldown, 0, 0, this.flags | 0x20, 0, 0, ageTicks);
            }
            else
            {
                this.sprite.getFrameBounds(rect, this.action, this.cooldown, 0, 0, this.flags | 0x20, 0, 0);
            }
        }
        else if (this.action >= 0) {
            this.sprite.getAnimationBounds(rect, this.action, 0, 0);
        }
        else if (this.cooldown >= 0) {
            this.sprite.getModuleBounds(rect, this.cooldown, 0, 0, this.flags, 0, 0);
        }
        Game.offsetRect(rect, rect, position);

        return rect;
    }
}
