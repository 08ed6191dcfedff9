/*
 * A general game object whose behaviour is chosen by its mode, its params array and its generic
 * state array, with positions and bounds in the fixed-point units converted by MathUtil.toFixed
 * and toPixels. Static tables hold the shared world: units indexed by id, activeList with its
 * first unitCount live entries, the ten-slot activeIds set and the player in world. Several
 * behaviours are built in. One is a timed column that extends and retracts an owned child. Others
 * are a waypoint walker, a carrier that moves the units inside its area, a rise-and-drop spawner
 * and short-lived text labels. Each behaviour keeps its own meaning for mode, params and state, so
 * the init, update and draw methods of one behaviour must be used together on the same instance.
 */
import javax.microedition.lcdui.Graphics;

public class Entity
{
    private static final int[] DEFAULT_OFFSETS = {0, 0, -1280};
    public int kind2;
   
    
    /**
     * Slot use differs by behaviour: animateMove uses 0 to 4, the timed column uses 0 and 1, and
     * the carrier uses 100 to 199 for unit indices ended by -1 and 200 to 299 for the teams saved
     * with them.
     */
    public int[] state = null; // Generic state array
    public int level;
    
    static int[] buffer;
    
    
    static int cursor;

    public static Entity[] enemies; 
    
    public int deathTimer;
    public int action = -1;
    public int cooldown2; 
 	public int ammo; 
 	  public int alpha;
	public int ageTicks;
    public int attackDelay;
	public int cooldown;

    public int mode;
    Entity owner; 
    byte team;
    byte aggression;
    boolean active2;
    boolean visible;
    boolean blocked; 
    IndexedSprite sprite;
    /**
     * bounds2 is laid out as left, top, right, bottom in fixed-point units, as initBounds and
     * initWalk fill it.
     */
    int[] params; public int[] position;  public int[] prevPosition;  int timer; int[] bounds2;
    int kind; 
    public int[] velocity;
    public static int[] scratchA = new int[2];

    static int[] clipRectA = new int[5];
    
    static int[] cachedPath;
	public byte direction2;

    public static Entity[] activeList;
    public static Entity[] units;
    public static int unitCount;
public static int score;
    public static Player world;
    static final int CAMERA_MIN;
    static int[] savedPosition;
    static final int CAMERA_MAX;
    /**
     * Ten slots of unit ids, where 0 marks a free slot, so an id of 0 cannot be held.
     */
    static int[] activeIds;
    static final int MAX_HP;
    static final int DEFAULT_SPEED;
    static final int[] emptySlots;
    private static short[] heapX;
static int cursorX;
    static int cursorB;
    static int cursorC;
    static int cursorE;








	





  
    
    /**
     * Interpolates from (state[0], state[1]) toward (state[2], state[3]) with state[4] as a
     * percentage that grows by 4 per call, so a move from 0 reaches the target after 25 calls. At
     * 40 percent, a start of 0 and a target of 1000 give 400. The clamp to 100 makes the last step
     * land exactly on the target. Only the call after reaching 100 marks the area and deactivates.
     */
    final void animateMove()
    {
    	int percent;
        if ((percent = this.state[4]) < 100)
        {
            this.state[4] = percent + 4;
            if (this.state[4] > 100) this.state[4] = 100;
            
            this.position[0] = this.state[0] + ((this.state[2] - this.state[0]) * this.state[4]) / 100;
            this.position[1] = this.state[1] + ((this.state[3] - this.state[1]) * this.state[4]) / 100;
            this.updateBounds();
        }
        else
        {
            spawnBlastArea(this.position, 15, 8, 2, 10240);
            this.deactivate();
        }
    }
    


    final void drawIndicator(Graphics gfx, int baseX, int worldY)
    {
    	int scale;
        // The value depends on how far progress is from its midpoint: 256*10/60 = 42 at 50
        // percent, giving 95 after the next line, and 256 at 0 or 100 percent, giving 256.
        int depth = 256 * (MathUtil.abs(50 - this.state[4]) + 10) / 60;
        
        scale = depth * 3 / 4 + 64;
        this.sprite.enableScaling();
        this.sprite.setScale(scale);
        this.sprite.drawEntry(gfx, this.action, 0, baseX, worldY, 0, 0, 0);
        this.sprite.disableScaling();
        
        // The marker starts 1000 above worldY at 0 percent and reaches worldY at 100 percent.
        int markerY = worldY - (100 - this.state[4]) * 10;
        this.sprite.drawEntry(gfx, 5, 0, baseX, markerY, 0, 0, 0);
    }

    private void handleContacts()
    {
        // Nothing is hit while MathUtil.paused is set.
        if (MathUtil.paused) return;
        
        int i;
        Entity lc;
        for (i = 0; i < unitCount; i++)
            if ((lc = activeList[i]) != null && (lc.cooldown > 0) && ((activeList[i].team == 1) || activeList[i].kind == 1) && (overlaps(this.bounds2, activeList[i].buildHitBox())))
            {
                // Team-1 entries are cast to Player here, so team 1 has to belong only to Player
                // instances.
                if (activeList[i].team == 1)
                {
                	if(Player.life>0)
                    {activeList[i].damage(4);
                    ((Player) activeList[i]).startEffect();
                    }
                }
                else if (activeList[i].kind == 1)
                {
                    // A kind-1 entry that is touched leaves a flash at its position with size 12
                    // plus randomRange(-6, 6) and is then removed.
                    spawnFlash(activeList[i].position, 12 + MathUtil.randomRange(-6, 6), MathUtil.randomRange(0, 7), 0);
                    activeList[i].deactivate();
                }
            }
    }


    final void spawnChild()
    {
        this.mode = 0;
        // The seconds in params[0] become a millisecond countdown that updateState2 lowers by
        // frameMillis.
        this.state[0] = this.params[0] * 1000;
        this.state[1] = 0;
        // The owner is the moving part that drawColumn and updateState2 position and drive from
        // this column's mode and state[1].
        this.owner = new Entity(29, 0, this.position[0], this.position[1], (byte) 0, (byte) 48);
        this.owner.initByType();
    }

    final void shiftBounds()
    {
        // Extends the bottom edge by params[2] rows of 28 pixels.
        this.bounds2[3] = this.bounds2[3] + MathUtil.toFixed(this.params[2] * 28);
    }
    
    final void drawColumn(Graphics graphics, int baseX, int baseY)
    {
    	// frame is 4 unless params[3] gives one. frame + 6 - 4, that is frame + 2, is the owner's
    	// fully retracted animation.
    	int frame = 4;
        if (this.params[3] != -1) frame = this.params[3];
        // In mode 2 the base sprite sits at row params[2], the owner sits above it and state[1]
        // segment sprites fill the rows between.
        if (this.mode == 2)
        {
            if (this.owner.action != frame + 6 - 4)
            {
            	int row;
                drawSprite(29, graphics, frame + 1, baseX, baseY + this.params[2] * 28, 0);
                this.owner.drawActor(graphics, baseX, baseY + 28 * (this.params[2] - 1 - this.state[1]));
                for (row = 1; row < this.state[1] + 1; ++row)
                {
                    drawSprite(29, graphics, 16, baseX, baseY + 28 * (this.params[2] - row), 0);
                }
            }
            else
            {
                this.owner.drawActor(graphics, baseX, baseY + 28 * this.params[2]);
            }
        }
        else
        {
        	int row;
            if (this.mode == 3)
            {
            	// While extending or holding, state[1] segments are drawn from the top and the
            	// owner sits right after them. With state[1] = 2 that puts segments at 0 and 28
            	// and the owner at 56.
            	for (row = 0; row < this.state[1]; row++)
                {
                    drawSprite(29, graphics, 16, baseX, baseY + row * 28, 0);
                }
                this.owner.drawActor(graphics, baseX, baseY + this.state[1] * 28);
            }
            else if (this.mode == 1)
            {
                for (row = 0; row < this.state[1]; row++)
                {
                    drawSprite(29, graphics, 16, baseX, baseY + row * 28, 0);
                }
                this.owner.drawActor(graphics, baseX, baseY + this.state[1] * 28);
            }
        }
        // This entity is drawn last, so it appears over the segments and the owner.
        this.drawActor(graphics, baseX, baseY);
    }

 
    final void updateState2()
    {
        int frame = 4;
        if (this.params[3] != -1) frame = this.params[3];
        // state[0] counts down in milliseconds for the idle wait (mode 0) and the hold (mode 1).
        this.state[0] -= MathUtil.frameMillis;
        if (this.mode != 0)
        {
            this.owner.advanceAnimation();
            this.owner.updateBounds();
            
            // The owner's box is stretched before owner.updateAI so that it spans the column's
            // current length instead of the owner's own sprite.
            if (this.owner.action == frame + 6 - 4)
            {
                this.owner.bounds2[3] += MathUtil.toFixed(28 * (this.params[2] - 1));
                this.owner.bounds2[1] += MathUtil.toFixed(28 * (this.params[2] - this.state[1]));
            }
            else if (this.mode == 1)
            {
                this.owner.bounds2[3] = this.owner.bounds2[1] + MathUtil.toFixed(28 * this.params[2]);
            }
            else if (this.mode == 2)
            {
                this.owner.bounds2[3] += MathUtil.toFixed(28 * (this.params[2] - 1));
                this.owner.bounds2[1] += MathUtil.toFixed(28 * (this.params[2] - 1 - this.state[1]));
            }
            else
            {
                this.owner.bounds2[3] += MathUtil.toFixed(28 * this.state[1]);
            }
            this.owner.updateAI();
        }
        switch (this.mode)
        {
        case 0:
            // A column re-arms itself only when params[0] is positive. With zero it stays idle
            // until triggerObject starts it.
            if (this.state[0] <= 0 && this.params[0] > 0)
            {
                this.mode = 3;
                this.playAnimation(12);
                this.owner.playAnimation(15);
            }
            return;
        case 1:
            if (this.state[0] <= 0)
            {
                this.mode = 2;
                this.playAnimation(14);
                this.owner.playAnimation(17);
                // Retraction starts one row shorter than the extension it follows.
                state[1]--;
            }
            return;
        case 2:
            if (this.isAtLastFrame())
            {
                this.playAnimation(11);
            }
            if (this.owner.isAtLastFrame())
            {
                // When the retracted animation ends, the cycle returns to idle with a fresh wait
                // of params[0] seconds.
                if (this.owner.action == frame + 6 - 4)
                {
                    this.mode = 0;
                    this.state[0] = this.params[0] * 1000;
                }
                else
                {
                    state[1]--;
                    this.owner.playAnimation(17);
                    // After the last segment, state[1] is clamped to 0 and the owner plays the
                    // retracted animation, which ends the cycle on its next finish.
                    if (this.state[1] < 0)
                    {
                        this.state[1] = 0;
                        this.owner.playAnimation(frame + 6 - 4);
                    }
                }
            }
            return;
        case 3:
            if (this.isAtLastFrame())
            {
                this.playAnimation(13);
            }
            if (this.owner.isAtLastFrame())
            {
                // When the owner's end animation finishes, the column holds for params[1] seconds
                // in mode 1.
                if (this.owner.action == frame)
                {
                    this.owner.playAnimation(frame + 1);
                    this.mode = 1;
                    this.state[0] = this.params[1] * 1000;
                }
                else
                {
                    state[1]++;
                    this.owner.playAnimation(15);
                    // Each finished owner animation adds one segment. With params[2] = 3, state[1]
                    // goes 1, 2, 3, and at 3 the owner plays the end animation.
                    if (this.state[1] >= this.params[2])
                    {
                        this.owner.playAnimation(frame);
                    }
                }
            }
            return;
        }
    }

 
    final void startDescent()
    {
        // Mode is used as an index into the waypoint pairs of params, so 2 selects the first pair,
        // params[2] and params[3], stepping forward by 2.
        this.mode = 2;
        direction2 = 2;
        aggression = 127;
        applyMovement();
    }


	final void drawMarker(Graphics gfx, int baseX, int worldY)
    {
        this.drawActor(gfx, baseX, worldY);
        // The tens digit of params[1] is the same test that updateRoute uses to turn on its
        // crushing check.
        if (this.params[1] / 10 > 0)
            drawSprite(23, gfx, 36, baseX, worldY, 0);
        else
            drawSprite(23, gfx, 37, baseX, worldY, 0);
    }


    final void updateRoute()
    {
        // When the tens digit of params[1] is nonzero, every live entry in activeList whose box
        // overlaps this one and whose cooldown is positive is struck.
        if (this.params[1] / 10 > 0)
        {
            this.ageTicks = 1;
            int[] bounds;
            bounds = this.buildHitBox();
            
            for (int i = 0; i < unitCount; i++)
            {
                if ((activeList[i]).cooldown > 0 && overlaps(bounds, activeList[i].buildHitBox()))
                {
                    if (activeList[i].team == 1)
                    {
                        if ((activeList[i]).cooldown > 0)
                        {
                            world.die();
                            activeList[i].sprite = MathUtil.sprites[23];
                            activeList[i].setAnimation(28, true);
                        }
                    }
                    else if (activeList[i].kind == 1 && (activeList[i]).cooldown > 0)
                    {
                        activeList[i].stopMoving();
                        activeList[i].sprite = MathUtil.sprites[23];
                        activeList[i].setAnimation(28, true);
                        (activeList[i]).cooldown = 0;
                        activeList[i].mode = 5;
                    }
                }
            }
        }
        
        // Arrival is tested in whole pixels against the waypoint selected by mode: x at
        // params[mode] and y at params[mode + 1].
        if (MathUtil.toPixels(this.position[0]) == this.params[this.mode] && MathUtil.toPixels(this.position[1]) == this.params[this.mode + 1])
        {
            this.mode += this.direction2;
            // Passing the array end or reaching a negative value ends the route. The units digit
            // of params[1] then picks the reaction: 0 turns back, 1 sets mode to 0 and 2 stops
            // stepping.
            if (this.mode >= this.params.length || this.params[this.mode] < 0)
            {
                switch (this.params[1] % 10)
                {
                case 0:
                    this.mode -= 2;
                    this.direction2 = -2;
                    break;
                case 1:
                    this.mode = 0;
                    break;
                case 2:
                    this.direction2 = 0;
                    return;
                }
            }
            else if (this.mode <= 2)
            {
                this.mode = 2;
                this.direction2 = 2;
            }
            applyMovement();
        }
        else
        {
            computeDelta();
        }
    }
    
    final void applyMovement()
    {
        computeDelta();
        // Flag 1 is set only for movement to the right and flag 2 is never set here. Horizontal
        // movement takes priority over vertical movement when choosing animation 8 or 10.
        clearFlag(1);
        clearFlag(2);
        
        if (this.velocity[0] > 0)
        {
            playAnimation(8);
            setFlag(1);
        }
        else if (this.velocity[0] < 0)
        {
            playAnimation(8);
        }
        else if (this.velocity[1] > 0)
        {
            playAnimation(10);
        }
        else if (this.velocity[1] < 0)
        {
            playAnimation(10);
        }
    }

    /**
     * The velocity is the distance to the current waypoint, limited on each axis to plus or minus
     * params[0]. With params[0] = 512, a gap of 3000 gives 512 and a gap of -200 stays -200, so
     * the last step lands exactly on the waypoint.
     */
    final void computeDelta()
    {
        this.velocity[0] = MathUtil.toFixed(this.params[this.mode]) - this.position[0];
        this.velocity[1] = MathUtil.toFixed(this.params[this.mode + 1]) - this.position[1];
        
        if (this.velocity[0] > this.params[0])
        {
            this.velocity[0] = this.params[0];
        }
        else if (this.velocity[0] < -this.params[0])
        {
            this.velocity[0] = -this.params[0];
        }
        
        if (this.velocity[1] > this.params[0])
        {
            this.velocity[1] = this.params[0];
        }
        else if (this.velocity[1] < -this.params[0])
        {
            this.velocity[1] = -this.params[0];
        }
    }

    final boolean isOnFloor()
    {
        // Tiles are 16 pixels square and stored row by row with mapWidth per row. A point outside
        // the map always counts as not on the floor.
        int tileX = MathUtil.toPixels(this.position[0]) / 16;
        int tileY = MathUtil.toPixels(this.position[1]) / 16;
        
        if (tileX >= 0 && tileY >= 0 && tileX < MathUtil.mapWidth && tileY < MathUtil.mapHeight)
        {
            int index;
            index = tileX + tileY * MathUtil.mapWidth;
            if ((MathUtil.tileFlags[index] & 0xFF) == 255)
            {
                return true;
            }
        }
        return false;
    }

    final void tryTrigger()
    {
        // Needs both an overlap with the player and a press matching mask 16416. The object to
        // start is the unit whose index is in params[0].
        if (overlaps(this.bounds2, world.bounds2) && MathUtil.isKeyPressed(16416))
        {
            triggerObject(this.params[0]);
        }
    }
    
    static void triggerObject(int index)
    {
        Entity obj;
        // The index has to name a non-null unit. Only a team-49 column that is idle reacts, and it
        // follows the same change from mode 0 to mode 3 as updateState2.
        obj = units[index];
        switch (obj.team)
        {
        case 49:
            if (0 == obj.mode)
            {
                obj.mode = 3;
                obj.playAnimation(12);
                obj.owner.playAnimation(15);
            }
            break;
        }
    }


    static void registerSlot(int id)
    {
    	int slot;
        // The first pass keeps ids unique. If all ten slots are taken, the id is dropped without
        // notice.
        for (slot = 0; slot < 10; slot++)
            if (activeIds[slot] == id) return;
        
        for (slot = 0; slot < 10; slot++)
        {
            if (activeIds[slot] == 0)
            {
                activeIds[slot] = id;
                return;
            }
        }
    }


    static void unregisterSlot(int id)
    {
        // Clears every slot that holds the id, not only the first one.
        for (int slot = 0; slot < 10; slot++)
        {
            if (activeIds[slot] == id)
            {
                activeIds[slot] = 0;
            }
        }
    }


    final boolean isFlagSet()
    {
        if (this.level == 1) return true;
        return false;
    }


    final void initBounds()
    {
        this.bounds2[0] = this.position[0];
        this.bounds2[1] = this.position[1];
        // Width comes from params[1] and height from params[2], both in pixels.
        this.bounds2[2] = this.bounds2[0] + MathUtil.toFixed(this.params[1]);
        this.bounds2[3] = this.bounds2[1] + MathUtil.toFixed(this.params[2]);
        this.timer = CAMERA_MIN;
        this.clearFlag(8388608);
    }
    

    final void drawTiles(Graphics gfx, int scrollX, int scrollY)
    {
    	int x;
    	int y;
        // Only entities with params[0] equal to 0 draw. Both edge tiles are included, and
        // tileLayout[2] is the row stride.
        if (this.params[0] != 0) return;
        int x0 = MathUtil.toPixels(this.bounds2[0]) / 16;
        int y0 = MathUtil.toPixels(this.bounds2[1]) / 16;
        
		int x1 = MathUtil.toPixels(this.bounds2[2]) / 16;
        int y1 = MathUtil.toPixels(this.bounds2[3]) / 16;
        
        for (x = x0; x <= x1; x++)
        {
            for (y = y0; y <= y1; y++)
            {
                MathUtil.drawTile(gfx, y * MathUtil.tileLayout[2] + x, x * 16 - scrollX, y * 16 - scrollY, 2);
            }
        }
    }
    

    final void checkOwnerLink()
    {
        Entity player = world;
        // params[0] selects the zone kind. 3 resets the player's level to 0. 2 sets it to 1 and
        // lists this zone while the player's position is inside. Any other kind is listed or
        // unlisted only while the level is already 1.
        if (this.params[0] == 3) 
        {
            if (containsPoint(player.position, this.bounds2))
            {
                player.level = 0;
            }
        }
        else if (this.params[0] == 2) 
        {
            if (containsPoint(player.position, this.bounds2))
            {
                player.level = 1;
                // deathTimer is used here as the unit id that collidesWithLinked later looks up in
                // units.
                registerSlot(this.deathTimer);
            }
            else
            {
                unregisterSlot(this.deathTimer);
            }
        }
        else
        {
            if (player.level == 1)
            {
                if (containsPoint(player.position, this.bounds2))
                {
                    registerSlot(this.deathTimer);
                }
                else
                {
                    unregisterSlot(this.deathTimer);
                }
            }
        }
    }

    /**
     * Returns false when no zone is listed or when this entity's frame box lies wholly inside a
     * listed zone. It returns true only when zones exist and none contains the box.
     */
    final boolean collidesWithLinked()
    {
        boolean hasFlag = false;
        for (int i = 0; i < 10; i++)
        {
            if (activeIds[i] != 0)
            {
                int[] trigger;
               
                Entity lc = units[activeIds[i]];
                trigger = buildHitBox();
                
                if (rectsOverlap(trigger, lc.bounds2))
                {
                    return false;
                }
                hasFlag = true;
            }
        }
        return hasFlag;
    }

 final void resolveMovement()
    {
        // Tries the full velocity first, then 9/10, 8/10 and so on down to 1/10, keeping the first
        // result that stays inside a listed zone. With velocity 1000 it tries 1000, 900 and so on
        // down to 100, and if none fits the position is left unchanged.
        for (int step = 10; step > 0; step--)
        {
            savedPosition[0] = this.position[0];
            savedPosition[1] = this.position[1];
            // position is briefly used to hold the scaled step, which addVectors then adds to the
            // saved position.
            this.position[0] = this.velocity[0] * step / 10;
            this.position[1] = this.velocity[1] * step / 10;
            MathUtil.addVectors(this.position, savedPosition, this.position);
            
            if (!collidesWithLinked()) return;
            
            this.position[0] = savedPosition[0];
            this.position[1] = savedPosition[1];
        }
    }

    /**
     * A containment test rather than an overlap: it is true only when rectA, given as left, top,
     * right, bottom, lies wholly inside rectB.
     */
    static boolean rectsOverlap(int[] rectA, int[] rectB)
    {
        if (rectA[0] < rectB[0]) return false;
        if (rectA[2] > rectB[2]) return false;
        if (rectA[1] < rectB[1]) return false;
        if (rectA[3] > rectB[3]) return false;
        return true;
    }


    public static void spawnObject(int x, int y, int itemIdx)
    {
        Entity effect;
        // itemIdx arrives 1-based and is used 0-based for MathUtil.texts.
        itemIdx--;
        effect = new Entity(0, itemIdx, x, y, (byte) 0, (byte) 80);
        // The label lives 10 ticks plus 2 per character, so a five-character text lasts 20 ticks.
        effect.cooldown2 = 10 + 2 * MathUtil.texts[itemIdx].length();
        effect.timer = MathUtil.toFixed(9999);
        addToSlots(effect);
    }
    
 final void tickCountdown()
    {
        // Removal happens only when the count reaches exactly zero. ammo grows by 30 each tick and
        // is passed to drawText by drawLabelText.
        this.cooldown2--;
        this.ammo += 30;
        if (this.cooldown2 == 0)
        {
            this.deactivate();
        }
    }


    final void drawLabelText(Graphics gfx, int baseX, int worldY)
    {
        // action is used here as the index into MathUtil.texts.
        MathUtil.drawText(gfx, MathUtil.texts[this.action], baseX, worldY, this.ammo, 32);
    }
    
    final void initWalk()
    {
        // The 300 slots hold the carrier's lists: unit indices at 100 to 199 and saved teams at
        // 200 to 299.
        this.state = new int[300];
        this.mode = -1;
        this.timer = CAMERA_MAX;
        this.bounds2[0] = this.position[0];
        this.bounds2[1] = this.position[1];
        this.bounds2[2] = this.bounds2[0] + MathUtil.toFixed(this.params[0]);
        this.bounds2[3] = this.bounds2[1] + MathUtil.toFixed(this.params[1]);
        this.mode = 0;
        this.active2 = true;
    }

   final void updateTransit()
    {
        // Mode -12 carries: on the first call it gathers the units in its area and creates its
        // owner from params[4], then follows the owner's vertical motion each call.
        if (this.mode == -12)
        {
            if (this.params[4] >= 0)
            {
                if (this.owner == null)
                {
                    collectNearby();
                    this.owner = createUnit(0, this.position, this.params[4]);
                    this.owner.initByType();
                }
                this.owner.update2();
                
                int dy;
                // Anything carried moves by the same amount as the owner, including team-47
                // enemies in mode 1 among the first 40 enemy slots.
                dy = this.owner.position[1] - this.position[1];
                shiftObjectsY(dy);
                this.position[1] = this.owner.position[1];
                if (enemies != null)
                {
                    for (int e = 0; e < 40; e++)
                    {
                        if (enemies[e] != null && enemies[e].team == 47
                                && enemies[e].mode == 1)
                        {
                            enemies[e].position[1] += dy;
                        }
                    }
                }
            }
        }
        else if (this.mode == 0)
        {
            // A params[2] of -1 starts carrying at once. Otherwise the carrier snaps to y =
            // params[2] pixels with its units frozen and waits in mode -13 for releaseHold.
            if (this.params[2] == -1)
            {
                this.mode = -12;
                this.owner = null;
            }
            else
            {
                setNearbyFrozen(false);
                shiftObjectsY(MathUtil.toFixed(this.params[2]) - this.position[1]);
                this.position[1] = MathUtil.toFixed(this.params[2]);
                this.mode = -13;
            }
        }
        else if (this.mode == -11)
        {
            // The step moves toward prevPosition[1] by at most the size of params[3] and is
            // clamped to the remaining distance. With 5000 to go upward and params[3] = 1200 the
            // step is -1200, and with 700 left it becomes -700, so the carrier lands exactly.
            int dy = this.params[3];
            int dist;
            if ((dist = this.prevPosition[1] - this.position[1]) < 0)
            {
                if (dy > 0) dy = -dy;
                if (dy < dist) dy = dist;
            }
            else
            {
                if (dy < 0) dy = -dy;
                if (dy > dist) dy = dist;
            }
            shiftObjectsY(dy);
            this.position[1] += dy;
            // On arrival the units are unfrozen and carrying begins.
            if (this.prevPosition[1] == this.position[1])
            {
                setNearbyFrozen(true);
                this.mode = -12;
                this.owner = null;
            }
        }
    }


    final void releaseHold()
    {
        // In the waiting mode this starts the return. While carrying, it is passed on to the
        // owner.
        if (this.mode == -13)
        {
            this.mode = -11;
        }
        else if (this.params[4] >= 0 && this.owner != null)
        {
            this.owner.incrementCounter();
        }
    }


    final void shiftObjectsY(int dy)
    {
        // Stops at the -1 end marker and skips units whose slot has since become null.
        for (int i = 100; i < 200; i++)
        {
            if (this.state[i] == -1) return;
            int idx = this.state[i];
            if (units[idx] != null)
            {
                units[idx].position[1] += dy;
            }
        }
    }


    final void drawMap(Graphics gfx)
    {	
        int tileID;
        int tileX;
        int tileY;
        // Drawing is clipped to a 176 by 189 area, and the same bounds limit the tile ranges
        // below.
        gfx.setClip(0, 0, 176, 189);
        
        tileID = 4;
        if (MathUtil.isAltMode()) tileID = 1;
        
        // The tiles of the carrier's home area around prevPosition are drawn shifted by how far it
        // has moved.
        int offsetX = MathUtil.toPixels(this.position[0] - this.prevPosition[0]);
        int offsetY = MathUtil.toPixels(this.position[1] - this.prevPosition[1]);
        
        int minX = MathUtil.toPixels(this.prevPosition[0]) / 16;
        // Upper limits are exclusive. A home x of 32 pixels with params[0] = 48 gives tiles 2, 3
        // and 4.
        int maxX = (MathUtil.toPixels(this.prevPosition[0]) + this.params[0]) / 16;
        int minY = MathUtil.toPixels(this.prevPosition[1]) / 16;
        int maxY = (MathUtil.toPixels(this.prevPosition[1]) + this.params[1]) / 16;
        
        // Each edge is pulled in to the visible camera range so that tiles off screen are not
        // drawn.
        if (minX * 16 + offsetX - MathUtil.camera[0] < 0)
            minX = (MathUtil.camera[0] - offsetX) / 16;
        if (maxX * 16 + offsetX - MathUtil.camera[0] > 176)
            maxX = (MathUtil.camera[0] + 176 - offsetX) / 16 + 1;
        if (minY * 16 + offsetY - MathUtil.camera[1] < 0)
            minY = (MathUtil.camera[1] - offsetY) / 16;
        if (maxY * 16 + offsetY - MathUtil.camera[1] > 189)
            maxY = (MathUtil.camera[1] + 189 - offsetY) / 16 + 1;
        
        for (tileX = minX; tileX < maxX; tileX++)
        {
            for (tileY = minY; tileY < maxY; tileY++)
            {
                MathUtil.drawTile(gfx, tileY * MathUtil.mapWidth + tileX,
                    tileX * 16 + offsetX - MathUtil.camera[0],
                    tileY * 16 + offsetY - MathUtil.camera[1], tileID);
            }
        }
    }


    final void collectNearby()
    {
    	int slot;
        slot = 100;
        // Records the index of every non-null unit that is not team 58 and whose position point
        // lies inside bounds2, then ends the list with -1.
        for (int e = 0; e < units.length; e++)
        {
            if (units[e] != null && units[e].team != 58)
            {
                if (pointInside(units[e].position[0], units[e].position[1], this.bounds2))
                {
                    this.state[slot] = e;
                    slot++;
                }
            }
        }
        this.state[slot] = -1;
    }


    final void setNearbyFrozen(boolean freeze)
    {
    	int e;
    	
        if (freeze)
        {
            // true clears flags 536870912 and 16384 on each listed unit and restores its team.
            // Casting the saved value back to byte turns a stored 251 into -5 again.
            for (int i = 100; i < 200; i++)
            {
                if (this.state[i] == -1) return;
                e = this.state[i];
                units[e].clearFlag(536870912);
                units[e].clearFlag(16384);
                units[e].team = (byte) this.state[i + 100];
            }
        }
        else
        {
            int slot = 100;
            for (e = 0; e < units.length; e++)
            {
                if (units[e] != null && units[e].team != 58)
                {
                    if (pointInside(units[e].position[0], units[e].position[1], this.bounds2))
                    {
                        this.state[slot] = e;
                        units[e].setFlag(536870912);
                        units[e].setFlag(16384);
                        // The team is saved in the range 0 to 255, and setting team to -1 marks
                        // the unit as held.
                        this.state[slot + 100] = units[e].team & 0xFF;
                        units[e].team = -1;
                        slot++;
                    }
                }
            }
            this.state[slot] = -1;
        }
    }


    final void render(Graphics gfx)
    {
        drawMap(gfx);
    }




    final void initRise()
    {
        // The spawner starts above, at y = -20480. state[0] is the y it jumps to when it drops,
        // and state[1] starts at params[2] seconds, so the first drop comes after params[3] -
        // params[2] seconds. With params[3] = 5 and params[2] = 2, the first drop is at 3000 ms
        // and later drops every 5000 ms.
        this.state[0] = MathUtil.toFixed(312);
        this.position[1] = -20480;
        this.state[1] = this.params[2] * 1000;
        this.timer = MathUtil.toFixed(999);
    }

    
    final void spawnAtTarget()
    {
    	Entity target;
        target = units[this.params[4]];
        this.position[1] = this.state[0];
        // The marker is placed where the target unit now sits relative to the spawner's home
        // prevPosition. The target's params[0] and params[1] are copied into it, and updateFall
        // mode -1 later passes them to spawn.
        this.owner = createMarker(target.position[0] - this.prevPosition[0] + this.position[0], this.position[1] + target.position[1] - this.prevPosition[1]);
        this.owner.state[1] = target.params[0];
        this.owner.state[2] = target.params[1];
        this.owner.timer = this.timer;
    }


    final void updateDrift()
    {
        this.state[1] += MathUtil.frameMillis;
        // The spawner rises by 256 per call back to -20480, dragging an idle marker with it.
        if (this.position[1] > -20480)
        {
            this.position[1] = this.position[1] - 256;
            if (this.owner != null && this.owner.mode == 0)
            {
                Entity target = units[this.params[4]];
                this.owner.position[1] = this.position[1] + target.position[1] - this.prevPosition[1];
            }
        }
        else if (this.state[1] >= this.params[3] * 1000)
        {
            this.state[1] = 0;
            spawnAtTarget();
        }
    }
    
static Entity createMarker(int x, int y)
    {
        // The marker starts in mode 0 with state[0] = DEFAULT_SPEED. Its owner is the companion
        // created by createTimed, which updateFall keeps DEFAULT_SPEED below the marker.
        Entity marker = new Entity(4, 38, x, y, (byte) 0, (byte) 63);
        marker.cooldown = 1;
        marker.aggression = 3;
        marker.mode = 0;
        marker.state[0] = DEFAULT_SPEED;
        addToSlots(marker);
        marker.owner = createTimed(4, 26, x, y, true);
        marker.owner.timer = -4096;
        return marker;
    }

    
    final void updateFall()
    {
        switch (this.mode)
        {
        // In mode -3, state[0] is the distance left to fall, and each call drops by 1228. From
        // 3000 it goes 1772, 544 and then -684, where isClear(0) decides between mode -1 and
        // falling on. Once state[0] goes below MAX_HP, both the marker and its companion are
        // removed.
        case -3:
            if (this.state[0] <= 0)
            {
                this.state[0] -= 1228;
                this.position[1] += 1228;
                if (this.state[0] < MAX_HP)
                {
                    this.owner.deactivate();
                    this.deactivate();
                }
            }
            else
            {
                this.state[0] -= 1228;
                this.position[1] += 1228;
                if (this.state[0] <= 0)
                {
                    if (isClear(0))
                    {
                        this.cooldown = 0;
                        this.mode = -1;
                        this.playDirectional(19);
                    }
                    else if (MathUtil.toPixels(this.position[1]) < MathUtil.camera[1] + 126)
                    {
                        this.timer = CAMERA_MAX - MathUtil.toFixed(189);
                    }
                }
            }
            break;
        case -1:
            // After the landing animation ends, the companion is removed and spawn receives the
            // values saved from the target.
            if (this.isAtLastFrame())
            {  
                int x = this.state[1];
                int y = this.state[2];
                this.owner.deactivate();
                spawn(x, y, this.position);
                this.deactivate();
            }
            break;
        case 0:
            this.owner.position[1] = this.position[1] + DEFAULT_SPEED;
            // The companion gets flag 8388608 while the space it checks is not clear.
            if (owner.isClear(0))
            {
                owner.clearFlag(8388608);
            }
            else
            {
                owner.setFlag(8388608);
            }
            // Once blocked, the marker stops being harmful (cooldown 0) and starts its fall.
            if (this.blocked)
            {
                this.cooldown = 0;
                this.mode = -3;
            }
            break;
        }
    }


    private void syncTimer()
    {
        this.timer = this.params[1];
    }

 
    final void checkTargetDone()
    {
        int idx;
        // A negative index or an empty slot leaves this entity alone. It is removed once the unit
        // reaches the mode given in params[1].
        if ((idx = this.params[0]) < 0) return;
        if (units[idx] == null) return;
        if (units[idx].mode == this.params[1]) this.deactivate();
    }


    public final void checkLanding()
    {
        // Bounds are refreshed first so that the overlap test uses this frame's position.
        this.updateBounds();
        if (overlaps(this.bounds2, world.buildHitBox()))
        {
            world.hit();
        }
    }
}
