/*
 * Holds the per-object state and static helpers for several kinds of level object: collectible
 * items, camera edge and zone triggers, breakable and timed objects, countdown arcs drawn as
 * filled pies, and a tile-grid A* pathfinder. Items go through three phases. spawnItem starts one
 * in mode -3, updateItem moves it to its idle animation and applies its effect when the player
 * touches it, and then it floats up in mode -10 while drawItem renders it. Camera triggers write
 * the shared ProjectMachine.cameraLimits and cameraEdgeState arrays every update. The pathfinder
 * keeps all its buffers in static fields, so initPathfinder must run before findPath. takePath
 * hands over the result and releasePathfinder drops the buffers.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
    public int kind;
    public int[] effectState = null;
    public static final int[] BASE_BOX = {-3672, -5304, 6324, 6936};
    private static final int[] SMALL_BOX = {-256, -256, 256, 256};
    public static int coins;
    public static int frame;
    public static int counter;
    private static final int[] OFFSET_TABLE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16384, 0, -8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int cursorX;
    static int cursorB;
    static int activeCount2;
    public static Player world;
    public static int frameCount;
    protected int maxHealth;
    public int action = -1;       // current animation
    public int cooldown;
    public byte speed = 8;
    Sprite sprite;
    int timer;
    int[] bounds2;
    public int mode;        // state machine
    public int health;
    byte aggression;
    int[] params;
    public int[] position;  // x @ [0] / y @ [1]
    protected boolean enabled;
    // Per-item animation and value tables, indexed by item number
    private static final byte[] itemSpawnAnims;
    private static final byte[] itemPickupAnims;
    private static final byte[] itemIdleAnims;
    private static final byte[] itemValues;
    private static final byte[] itemTextIds;
    /**
     * Arc array built by createArc, advanced once per update by updateProgressArc.
     */
    int[] progressArc;

    // --- FindPath fields ---
    private static int gridWidth;
    private static int gridHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int windowLeft;
    private static int windowTop;
    /**
     * Generation value written into marks for closed cells. Each search adds 2, so cells marked by
     * earlier searches never match and marks needs no clearing. The open mark is always closedMark
     * - 1.
     */
    private static int closedMark;
    private static int openMark;
    private static byte[] blockMap;  // bit 3 = blocker
    /**
     * 1-based binary min-heap of node ids ordered by heapCost. heapX, heapY, heapCost and
     * heuristicCost are indexed by node id, and at most 201 ids fit.
     */
    private static short[] heap;
    private static byte[] marks;       // -128 = not visited
    private static short[] heapX;
    private static short[] heapY;
    /**
     * parentX, parentY, gScore and marks hold one entry per cell of the 50x50 search window,
     * addressed through the cell helpers.
     */
    private static short[] parentX;
    private static short[] parentY;
    private static short[] heapCost;   // g + h sums
    private static short[] gScore;     // g
    private static short[] heuristicCost;  // h
    private static int[] foundPath;
    static final int TIMER_BASE;

    /**
     * Returns null for an index outside the table or one with a negative spawn animation.
     * Otherwise it creates a type 4 entity at pos and stores value in params[0], which updateItem
     * later passes to addItem as the amount.
     */
    static Entity spawnItem(int item, int value, int[] pos) {
        if (item >= 0 && item < itemSpawnAnims.length) {
            if (itemSpawnAnims[item] < 0) {
                return null;
            }
            Entity lc = new Entity(4, itemSpawnAnims[item], pos[0], pos[1], (byte) 0, (byte) 25);
            lc.params = new int[1];
            lc.params[0] = value;
            addToSlots(lc);
            // Mode -3 makes updateItem wait for the spawn animation before the item can be
            // collected.
            lc.mode = -3;
            return lc;
        }
        return null;
    }

    /**
     * In mode -10 it draws the pickup animation raised by the rise offset, then the item's text
     * label just above it. In every other mode it draws the normal body.
     */
    final void drawItem(Graphics graphics, int x, int y) {
        if (mode == -10) {
            // effectState[1] becomes more negative with each update, so rise moves the sprite and
            // label upward.
            int rise = ProjectMachine.fromFixed(effectState[1]);
            // blinks while fading out
            if (effectState[0] < 128 && ProjectMachine.tick % 2 == 0) {
                return;
            }
            sprite.draw(graphics, action, 0, x, y + rise, 0, 0, 0);
            sprite.setAlpha(255);
            // Colour 5 is the default. Flash and alert are checked independently, and either one
            // switches the label to colour 4.
            ProjectMachine.font.setColor(5);
            if (ProjectMachine.isFlashOn()) {
                ProjectMachine.font.setColor(4);
            }
            if (ProjectMachine.isAlertOn()) {
                ProjectMachine.font.setColor(4);
            }
            // effectState[2] holds the collected item index. The guard skips the label for indices
            // past the text table, including the no-match case in updateItem.
            if (effectState[2] < itemTextIds.length) {
                // The label sits 3 pixels above the top of bounds2, measured from the entity's own
                // y and shifted by the same rise as the sprite.
                ProjectMachine.font.drawString(graphics, ProjectMachine.texts[itemTextIds[effectState[2]]], x,
                        y + rise - ProjectMachine.fromFixed(position[1] - bounds2[1]) - 3, 33);
            }
        } else {
            drawBody(graphics, x, y);
        }
    }

    final void updateItem() {
        if (mode == -10) {
            // The fade counter starts at 255 and drops by 30 per update: 225, 195, 165 and 135
            // also raise the item by 2304, then 105, 75, 45 and 15 only count down. At 15 the next
            // update removes the entity, so the float lasts nine updates.
            if (effectState[0] >= 30) {
                effectState[0] -= 30;
                // The counter reaches 0 only when it was exactly 30. Setting it to 29 gives one
                // more drawn update before removal.
                if (effectState[0] <= 0) {
                    effectState[0] = 29;
                }
                if (effectState[0] >= 128) {
                    effectState[1] -= 2304;
                    return;
                }
            } else {
                remove();
            }
            return;
        }
        // The spawn animation maps back to its item, which switches to that item's idle animation.
        // The loop does not break, so if several items share a spawn animation the last one wins.
        if (mode == -3) {
            if (!isAnimationDone()) {
                return;
            }
            for (int i = 0; i < itemSpawnAnims.length; i++) {
                if (itemSpawnAnims[i] == action) {
                    setAnimation(itemIdleAnims[i]);
                }
            }
            mode = 0;
        }
        // Pickup needs a living player whose hit box overlaps bounds2. The cast reads the health
        // field declared on Entity.
        if (((Entity) world).health > 0 && intersects(world.getHitBox(), bounds2)) {
            int item = 0;
            // The item index comes from matching action against the idle table. If nothing
            // matches, item ends equal to the table length, no effect runs, and the entity still
            // enters the floating phase.
            while (item < itemIdleAnims.length) {
                if (itemIdleAnims[item] != action) {
                    item++;
                    continue;
                }
                // Indices 0 to 10 go to inventory, 11 to 20 charge or heal, and 21 to 25 refill
                // gear. Anything higher only increments stats[3]. Each early return leaves the
                // item in place to be tried again next update.
                if (item <= 10) {
                    if (world.mode == 13) {
                        return;
                    }
                    // setExpression(5) is used for a nonzero item the player does not yet hold.
                    // Item 0 and items already held use the timed form with 97.
                    if (item != 0 && !Player.current.hasItem(item)) {
                        world.setExpression(5);
                    } else {
                        world.setExpressionTimed(5, 97);
                    }
                    // An itemValues entry of 0 passes true as addItem's last argument, and any
                    // other value passes false.
                    if (itemValues[item] == 0) {
                        Player.current.addItem(item, params[0], true);
                    } else {
                        Player.current.addItem(item, params[0], false);
                    }
                    ProjectMachine.playSound(13);
                } else if (item <= 20) {
                    // When action is 10, pickup works only in player mode 13 and adds
                    // itemValues[item] to the gear charge. Any other action in this range works
                    // only outside mode 13 and heals instead.
                    if (10 == action) {
                        if (world.mode != 13) {
                            return;
                        }
                        world.setExpression(4);
                        world.gear.addCharge(itemValues[item]);
                    } else {
                        if (world.mode == 13) {
                            return;
                        }
                        world.setExpression(4);
                        ((Entity) Player.current).health += Player.current.maxHealth * itemValues[item] / 100;
                        if (((Entity) Player.current).health > Player.current.maxHealth) {
                            ((Entity) Player.current).health = Player.current.maxHealth;
                        }
                    }
                    ProjectMachine.playSound(13);
                } else if (item <= 25) {
                    if (world.mode != 13) {
                        return;
                    }
                    world.setExpressionTimed(5, 97);
                    refill(world.gear.charges);
                    ProjectMachine.playSound(13);
                } else {
                    ProjectMachine.stats[3]++;
                    ProjectMachine.playSound(13);
                }
                break;
            }
            // From here on the item is collected: effectState needs at least three slots, holding
            // the fade counter, the rise and the item index that drawItem reads.
            mode = -10;
            effectState[0] = 255;
            effectState[1] = 0;
            effectState[2] = item;
            timer = ProjectMachine.toFixed(999);
            // The pickup animation is optional. A missing or negative table entry keeps the
            // current animation.
            if (item < itemPickupAnims.length && itemPickupAnims[item] >= 0) {
                setAnimation(itemPickupAnims[item]);
            }
        }
    }

    // Pushes one camera limit to this edge while the player touches it
    final void applyCameraEdge() {
        // action - 6 selects the limit: 0 sets the minimum y, 1 the maximum x, 2 the maximum y and
        // 3 the minimum x. Each limit is written only while its cameraEdgeState is 3 or less, so
        // state 6 from a camera zone blocks it. A state of 4 drops to 0 and is then raised to 3.
        if (intersects(bounds2, world.bounds2)) {
            switch (action - 6) {
                case 0:
                    if (ProjectMachine.cameraEdgeState[1] <= 3) {
                        ProjectMachine.cameraLimits[1] = ProjectMachine.fromFixed(position[1]) + 8;
                        if (ProjectMachine.cameraLimits[1] > ProjectMachine.cameraLimits[3]) {
                            ProjectMachine.cameraLimits[1] = ProjectMachine.cameraLimits[3];
                        }
                    }
                    if (ProjectMachine.cameraEdgeState[1] == 4) {
                        ProjectMachine.cameraEdgeState[1] = 0;
                    }
                    if (ProjectMachine.cameraEdgeState[1] < 3) {
                        ProjectMachine.cameraEdgeState[1] = 3;
                        return;
                    }
                    break;
                case 1:
                    if (ProjectMachine.cameraEdgeState[2] <= 3) {
                        // The maximum x keeps a 176-pixel view clear of the edge. For example, an
                        // edge at pixel x 500 gives 316, so the view ends at 492. The clamp stops
                        // the maximum from falling below the minimum.
                        ProjectMachine.cameraLimits[2] = ProjectMachine.fromFixed(position[0]) - 8 - 176;
                        if (ProjectMachine.cameraLimits[0] > ProjectMachine.cameraLimits[2]) {
                            ProjectMachine.cameraLimits[2] = ProjectMachine.cameraLimits[0];
                        }
                    }
                    if (ProjectMachine.cameraEdgeState[2] == 4) {
                        ProjectMachine.cameraEdgeState[2] = 0;
                    }
                    if (ProjectMachine.cameraEdgeState[2] < 3) {
                        ProjectMachine.cameraEdgeState[2] = 3;
                        return;
                    }
                    break;
                case 2:
                    if (ProjectMachine.cameraEdgeState[3] <= 3) {
                        ProjectMachine.cameraLimits[3] = ProjectMachine.fromFixed(position[1]) - 8 - 189;
                        if (ProjectMachine.cameraLimits[1] > ProjectMachine.cameraLimits[3]) {
                            ProjectMachine.cameraLimits[3] = ProjectMachine.cameraLimits[1];
                        }
                    }
                    if (ProjectMachine.cameraEdgeState[3] == 4) {
                        ProjectMachine.cameraEdgeState[3] = 0;
                    }
                    if (ProjectMachine.cameraEdgeState[3] < 3) {
                        ProjectMachine.cameraEdgeState[3] = 3;
                        return;
                    }
                    break;
                case 3:
                    if (ProjectMachine.cameraEdgeState[0] <= 3) {
                        ProjectMachine.cameraLimits[0] = ProjectMachine.fromFixed(position[0]) + 8;
                        if (ProjectMachine.cameraLimits[0] > ProjectMachine.cameraLimits[2]) {
                            ProjectMachine.cameraLimits[0] = ProjectMachine.cameraLimits[2];
                        }
                    }
                    if (ProjectMachine.cameraEdgeState[0] == 4) {
                        ProjectMachine.cameraEdgeState[0] = 0;
                    }
                    if (ProjectMachine.cameraEdgeState[0] < 3) {
                        ProjectMachine.cameraEdgeState[0] = 3;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Even selectors (top and bottom edges) make a horizontal strip 16 pixels tall, reaching
     * params[0] tiles of 16 pixels left and params[1] tiles right. Odd selectors make the vertical
     * equivalent. For example, params 2 and 3 at x = 100 span x 68 to 148, in fixed point.
     */
    final int[] computeEdgeBounds() {
        int[] box = new int[4];
        if ((action - 6) % 2 == 0) {
            box[0] = position[0] - ProjectMachine.toFixed(params[0]) * 16;
            box[2] = position[0] + ProjectMachine.toFixed(params[1]) * 16;
            box[1] = position[1] - ProjectMachine.toFixed(16) / 2;
            box[3] = position[1] + ProjectMachine.toFixed(16) / 2;
        } else {
            box[0] = position[0] - ProjectMachine.toFixed(16) / 2;
            box[2] = position[0] + ProjectMachine.toFixed(16) / 2;
            box[1] = position[1] - ProjectMachine.toFixed(params[0]) * 16;
            box[3] = position[1] + ProjectMachine.toFixed(params[1]) * 16;
        }
        return box;
    }

    /**
     * Extends the trigger strip by one view span, 189 tall or 176 wide, to the side the edge
     * faces. The player then triggers the limit while still a screen away from it.
     */
    final void initCameraEdge() {
        bounds2 = computeEdgeBounds();
        switch (action - 6) {
            case 0:
                bounds2[3] += ProjectMachine.toFixed(189);
                return;
            case 1:
                bounds2[0] -= ProjectMachine.toFixed(176);
                return;
            case 2:
                bounds2[1] -= ProjectMachine.toFixed(189);
                return;
            case 3:
                bounds2[2] += ProjectMachine.toFixed(176);
                break;
            default:
                break;
        }
    }

    // Locks the camera to this zone while the player stands in it
    final void updateCameraZone() {
        // Zones apply when zonesEnabled is set or the special mode is on.
        boolean zoneActive = ProjectMachine.zonesEnabled;
        if (ProjectMachine.isSpecialMode()) {
            zoneActive = true;
        }
        if (zoneActive && containsPoint(world.position[0], world.position[1], bounds2)) {
            // State 6 makes applyCameraEdge skip its writes, so the zone's limits win while the
            // player is inside.
            ProjectMachine.cameraEdgeState[0] = 6;
            ProjectMachine.cameraEdgeState[1] = 6;
            ProjectMachine.cameraEdgeState[2] = 6;
            ProjectMachine.cameraEdgeState[3] = 6;
            int left = ProjectMachine.fromFixed(bounds2[0]);
            int right = ProjectMachine.fromFixed(bounds2[2]);
            int top = ProjectMachine.fromFixed(bounds2[1]);
            int bottom = ProjectMachine.fromFixed(bounds2[3]);
            // A zone narrower than the 176-pixel span pins the camera at its centre. For example,
            // left 100 and right 200 give both limits 150 - 88 = 62. A wider zone lets the camera
            // range from left to right - 176. The vertical case works the same way with 189 and
            // its half, 94.
            if (right - left < 176) {
                ProjectMachine.cameraLimits[0] = (left + right) / 2 - 88;
                ProjectMachine.cameraLimits[2] = ProjectMachine.cameraLimits[0];
            } else {
                ProjectMachine.cameraLimits[0] = left;
                ProjectMachine.cameraLimits[2] = right - 176;
            }
            if (bottom - top < 189) {
                ProjectMachine.cameraLimits[1] = (bottom + top) / 2 - 94;
                ProjectMachine.cameraLimits[3] = ProjectMachine.cameraLimits[1];
                return;
            }
            ProjectMachine.cameraLimits[1] = top;
            ProjectMachine.cameraLimits[3] = bottom - 189;
        }
    }

    /**
     * The rectangle starts at position and is params[0] by params[1] pixels, converted to fixed
     * point.
     */
    final void setRectBounds() {
        bounds2[0] = position[0];
        bounds2[2] = position[0] + ProjectMachine.toFixed(params[0]);
        bounds2[1] = position[1];
        bounds2[3] = position[1] + ProjectMachine.toFixed(params[1]);
    }

    /**
     * In the special mode the timer starts 208 units, converted with toFixed, below TIMER_BASE. It
     * always sets aggression 3 and speed 1 and restarts the current animation.
     */
    private void initTimer() {
        if (ProjectMachine.isSpecialMode()) {
            timer = TIMER_BASE - ProjectMachine.toFixed(208);
        }
        aggression = 3;
        speed = 1;
        setAnimation(action);
    }

    /**
     * Fires once, when health falls into the range from 1 to threshold - 1. With a non-negative
     * params[0] it plays that animation and parks health at -9, which also keeps the check from
     * firing again. Otherwise the entity is removed.
     */
    private void checkDestroyed(int threshold) {
        if (health > 0 && health < threshold) {
            spawnEffect(position, 19, 2, 2);
            if (params[0] >= 0) {
                setAnimation(params[0]);
                health = -9;
                return;
            }
            remove();
        }
    }

    /**
     * After the destruction animation ends, it switches to the resting animation in params[1].
     */
    private void updateDestroyed() {
        if (health == -9 && isAnimationDone()) {
            setAnimation(params[1]);
        }
    }

    /**
     * params[3] stays 0. initByType runs before addToSlots, so the type-specific setup is done
     * before the entity is registered.
     */
    static Entity create(int type, int animId, int x, int y, int p0, int p1, int p2) {
        Entity lc = new Entity(type, animId, x, y, (byte) 0, (byte) 26);
        lc.params = new int[4];
        lc.params[0] = p0;
        lc.params[1] = p1;
        lc.params[2] = p2;
        lc.initByType();
        addToSlots(lc);
        return lc;
    }

    /**
     * params[0] is the duration or start value. A tens digit of 0 in params[1] makes a timed
     * emptying arc; any other tens digit starts the arc at params[0] and lowers it by 1 per
     * update.
     */
    final void startProgressArc() {
        if (params[1] / 10 == 0) {
            progressArc = createArc(params[0], bounds2, 16711680);
            return;
        }
        progressArc = createArc(params[0], -1, bounds2, 16711680);
    }

    /**
     * When the arc finishes, the ones digit of params[1] picks the action on target params[2]: 0
     * turns it on, 1 turns it off, 2 starts it timed with 99999, and any other digit does nothing.
     * The entity is removed in every case.
     */
    final void updateProgressArc() {
        advanceArc(progressArc);
        if (isArcDone(progressArc)) {
            switch (params[1] % 10) {
                case 0:
                    triggerOn(params[2]);
                    break;
                case 1:
                    triggerOff(params[2]);
                    break;
                case 2:
                    triggerTimed(params[2], 99999);
                    break;
                default:
                    break;
            }
            remove();
        }
    }

    // Arc that empties from full over the given duration
    public static int[] createArc(int duration, int[] box, int color) {
        // The arc drains in 12 * duration / 1000 steps, both divisions rounding down. For example,
        // 2000 gives 24 steps of -1066, and it reaches 0 on the 25th update because 24 steps leave
        // 16.
        return createArc(25600, -(25600 / (12 * duration / 1000)), box, color);
    }

    // [0] value, [1] step; with a box also [2..5] screen rect and [6] color
    public static int[] createArc(int value, int step, int[] box, int color) {
        int[] arc;
        // Without a box, only the value and step slots exist, so such an arc can be advanced but
        // not passed to drawArc.
        if (box == null) {
            arc = new int[2];
        } else {
            arc = new int[7];
            arc[6] = color;
            // The pie is a 13-pixel square, centred horizontally on the box, with its bottom 3
            // pixels above the box top. It is computed in fixed point and then converted to
            // pixels.
            arc[4] = ProjectMachine.toFixed(13);
            arc[5] = ProjectMachine.toFixed(13);
            arc[2] = (box[0] + box[2]) / 2 - arc[4] / 2;
            arc[3] = box[1] - arc[5] - ProjectMachine.toFixed(3);
            arc[2] = ProjectMachine.fromFixed(arc[2]);
            arc[3] = ProjectMachine.fromFixed(arc[3]);
            arc[4] = ProjectMachine.fromFixed(arc[4]);
            arc[5] = ProjectMachine.fromFixed(arc[5]);
        }
        arc[0] = value;
        arc[1] = step;
        return arc;
    }

    /**
     * Keeps the value within 0 to 25600 whichever way the step runs.
     */
    public static void advanceArc(int[] arc) {
        arc[0] += arc[1];
        if (arc[0] > 25600) {
            arc[0] = 25600;
            return;
        }
        if (arc[0] < 0) {
            arc[0] = 0;
        }
    }

    /**
     * The sign of the step sets the direction. A step of 0 counts as filling, so that arc is done
     * only at 25600.
     */
    public static boolean isArcDone(int[] arc) {
        if (arc[1] >= 0) {
            if (arc[0] >= 25600) {
                return true;
            }
            return false;
        }
        if (arc[0] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * The sweep is value * 360 / 25600 degrees from angle 0. For example, 12800 fills 180 degrees.
     * The offsets scroll the pixel rectangle, and sprite 41 is drawn at the pie's centre.
     */
    public static void drawArc(int[] arc, Graphics graphics, int offsetX, int offsetY) {
        if (arc == null) {
            return;
        }
        int x = arc[2] - offsetX;
        int y = arc[3] - offsetY;
        graphics.setColor(arc[6]);
        graphics.fillArc(x, y, arc[4], arc[5], 0, arc[0] * 360 / 25600);
        ProjectMachine.sprites[41].draw(graphics, 0, 0, x + arc[4] / 2, y + arc[5] / 2, 0, 0, 0);
    }

    /**
     * Cell helpers index the 50x50 window as (c - windowLeft) + (r - windowTop) * 50. Cells outside the
     * window set by setOrigin index outside the 2500 entries.
     */
    private static final void setShortCell(short[] g, int c, int r, short v) {
        g[(c - windowLeft) + (r - windowTop) * 50] = v;
    }

    private static final short getShortCell(short[] g, int c, int r) {
        return g[(c - windowLeft) + (r - windowTop) * 50];
    }

    private static final void setByteCell(byte[] g, int c, int r, byte v) {
        g[(c - windowLeft) + (r - windowTop) * 50] = v;
    }

    private static final byte getByteCell(byte[] g, int c, int r) {
        return g[(c - windowLeft) + (r - windowTop) * 50];
    }

    private static void setOrigin(int w, int h) {
        windowLeft = w;
        windowTop = h;
    }

    /**
     * map is read row-major with mapWidth as the row stride. Heap arrays hold 202 entries because
     * slot 0 is unused. Per-cell arrays cover 2500 cells, one 50x50 window.
     */
    public static void initPathfinder(int mapWidth, int mapHeight, int tileWidth, int tileHeight, byte[] map) {
        gridWidth = mapWidth;
        gridHeight = mapHeight;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        Entity.blockMap = map;
        heap = new short[202];
        heapX = new short[202];
        heapY = new short[202];
        heapCost = new short[202];
        heuristicCost = new short[202];
        parentX = new short[2500];
        parentY = new short[2500];
        gScore = new short[2500];
        marks = new byte[2500];
        resetMarks();
    }

    /**
     * -128 never equals a mark in use. Searches start at closed -126 and open -127.
     */
    private static void resetMarks() {
        int len = marks.length;
        for (int i = 0; i < len; i++) {
            marks[i] = -128;
        }
        closedMark = -126;
        openMark = closedMark - 1;
    }

    public static void releasePathfinder() {
        blockMap = null;
        heap = null;
        marks = null;
        heapX = null;
        heapY = null;
        parentX = null;
        parentY = null;
        heapCost = null;
        gScore = null;
        heuristicCost = null;
    }

    /**
     * Removes the root of a 1-based min-heap of size entries and returns the new size. The last
     * node moves to the root and sinks toward the cheaper child, also moving on equal cost, until
     * neither child is cheaper.
     */
    public static int heapPop(int size, short[] nodes, short[] cost) {
        size--;
        nodes[1] = nodes[size + 1];
        int next = 1;
        while (true) {
            int current = next;
            if (2 * current + 1 <= size) {
                if (cost[nodes[current]] >= cost[nodes[2 * current]]) {
                    next = 2 * current;
                }
                if (cost[nodes[next]] >= cost[nodes[2 * current + 1]]) {
                    next = 2 * current + 1;
                }
            } else if (2 * current <= size && cost[nodes[current]] >= cost[nodes[2 * current]]) {
                next = 2 * current;
            }
            if (current == next) {
                return size;
            }
            short s = nodes[current];
            nodes[current] = nodes[next];
            nodes[next] = s;
        }
    }

    /**
     * Lifts the node at slot p toward the root while its cost is at most its parent's.
     */
    public static void heapPush(int p, short[] nodes, short[] cost) {
        for (int t = p; t != 1 && cost[nodes[t]] <= cost[nodes[t / 2]]; t /= 2) {
            short s = nodes[t / 2];
            nodes[t / 2] = nodes[t];
            nodes[t] = s;
        }
    }

    /**
     * Straight moves are always allowed. A diagonal move from (ft, sh) to (col, row) needs both
     * orthogonal cells beside it to be walkable. For example, moving to (ft - 1, sh - 1) checks
     * (ft - 1, sh) and (ft, sh - 1).
     */
    public static boolean canCutCorner(int col, int row, int ft, int sh) {
        boolean result = true;
        if (col == ft - 1) {
            if (row == sh - 1) {
                if (!isWalkable(ft - 1, sh)) result = false;
                else if (!isWalkable(ft, sh - 1)) result = false;
            }
            if (row == sh + 1) {
                if (!isWalkable(ft, sh + 1)) result = false;
                else if (!isWalkable(ft - 1, sh)) {
                    result = false;
                }
            }
        }
        if (col == ft + 1) {
            if (row == sh - 1) {
                if (!isWalkable(ft, sh - 1)) result = false;
                else if (!isWalkable(ft + 1, sh)) {
                    result = false;
                }
            }
            if (row == sh + 1) {
                if (!isWalkable(ft + 1, sh)) result = false;
                else if (!isWalkable(ft, sh + 1)) result = false;
            }
        }
        return result;
    }

    /**
     * No bounds check is made, so callers must pass cells inside the map.
     */
    private static boolean isWalkable(int col, int row) {
        return !ProjectMachine.hasFlag(blockMap[col + row * gridWidth], 8);
    }

    /**
     * g of the parent plus 14 for a diagonal step or 10 for a straight one, which approximates the
     * ratio of the square root of 2.
     */
    private static short stepCost(int col, int row, int ps, int pq) {
        int s;
        if (Math.abs(col - ps) == 1 && Math.abs(row - pq) == 1) {
            s = 14;
        } else {
            s = 10;
        }
        return (short)(getShortCell(gScore, ps, pq) + s);
    }

    /**
     * Manhattan distance times 10. For example, 3 columns and 4 rows away gives 70.
     */
    private static short estimate(int col, int row, int ds, int dpt) {
        return (short)(10 * (Math.abs(col - ds) + Math.abs(row - dpt)));
    }

    /**
     * Converts fixed-point positions to pixels before dividing them into tiles.
     */
    public static int findPath(int[] src, int[] dst) {
        return findPath(ProjectMachine.fromFixed(src[0]), ProjectMachine.fromFixed(src[1]),
                ProjectMachine.fromFixed(dst[0]), ProjectMachine.fromFixed(dst[1]));
    }

    /**
     * Clears the cache, so each found path is delivered once. The result is null when the last
     * search found none or the path was already taken.
     */
    public static int[] takePath() {
        int[] result = foundPath;
        foundPath = null;
        return result;
    }

    // A* over a 50x50 window around the start; 1 = found, 2 = no path, 3 = already there
    private static int findPath(int startX, int startY, int goalX, int goalY) {
        short created = 0;
        short startCol = (short) (startX / cellWidth);
        short startRow = (short) (startY / cellHeight);
        int goalCol = goalX / cellWidth;
        int goalRow = goalY / cellHeight;
        // Returns without a search when start and goal share a tile or either tile is blocked.
        if (startCol == goalCol && startRow == goalRow) return 3;
        if (!isWalkable(startCol, startRow)) return 2;
        if (!isWalkable(goalCol, goalRow)) return 2;
        // Advancing by 2 from -126 reaches 126 at most, which still fits a byte. The next search
        // then resets the marks.
        if (closedMark >= 125) {
            resetMarks();
        } else {
            closedMark += 2;
            openMark = closedMark - 1;
        }
        // The window is centred on the start. A goal outside it returns 2 without searching.
        setOrigin(startCol - 25, startRow - 25);
        if (goalCol >= windowLeft && goalCol < windowLeft + 50 &&
            goalRow >= windowTop && goalRow < windowTop + 50) {
            setShortCell(gScore, startCol, startRow, (short) 0);
            int openSize = 1;
            heap[1] = 1;
            heapX[1] = startCol;
            heapY[1] = startRow;
            int result;
            while (true) {
                if (openSize == 0) {
                    result = 2;
                    break;
                }
                // The cheapest open node is marked closed before its neighbours are expanded.
                short col = heapX[heap[1]];
                short row = heapY[heap[1]];
                setByteCell(marks, col, row, (byte) closedMark);
                openSize = heapPop(openSize, heap, heapCost);
                for (int sr = row - 1; sr <= row + 1; sr++) {
                    for (int sc = col - 1; sc <= col + 1; sc++) {
                        // Neighbours are at most one cell away, so testing only the first cell
                        // past each window and map border is enough. The centre cell is already
                        // closed and is skipped by the mark test.
                        if (sc != windowLeft - 1 && sr != windowTop - 1 &&
                            sc != windowLeft + 50 && sr != windowTop + 50 &&
                            sc != -1 && sr != -1 &&
                            sc != gridWidth && sr != gridHeight &&
                            getByteCell(marks, sc, sr) != closedMark &&
                            isWalkable(sc, sr) &&
                            canCutCorner(sc, sr, col, row)) {
                            if (getByteCell(marks, sc, sr) != openMark) {
                                // Node ids run out after 201 new nodes, and the search then
                                // reports no path.
                                if (++created >= 202) return 2;
                                int slot = openSize + 1;
                                heap[slot] = created;
                                heapX[created] = (short) sc;
                                heapY[created] = (short) sr;
                                setShortCell(gScore, sc, sr, stepCost(sc, sr, col, row));
                                heuristicCost[heap[slot]] = estimate(sc, sr, goalCol, goalRow);
                                heapCost[heap[slot]] = (short)(getShortCell(gScore, sc, sr) + heuristicCost[heap[slot]]);
                                setShortCell(parentX, sc, sr, col);
                                setShortCell(parentY, sc, sr, row);
                                heapPush(slot, heap, heapCost);
                                openSize++;
                                setByteCell(marks, sc, sr, (byte) openMark);
                            } else {
                                // For a cell already open, a cheaper route through the current
                                // cell moves its parent and g. A linear scan finds its heap slot
                                // so it can rise.
                                short cost = stepCost(sc, sr, col, row);
                                if (cost < getShortCell(gScore, sc, sr)) {
                                    setShortCell(parentX, sc, sr, col);
                                    setShortCell(parentY, sc, sr, row);
                                    setShortCell(gScore, sc, sr, cost);
                                    for (int i2 = 1; i2 <= openSize; i2++) {
                                        if (heapX[heap[i2]] == sc && heapY[heap[i2]] == sr) {
                                            heapCost[heap[i2]] = (short)(getShortCell(gScore, sc, sr) + heuristicCost[heap[i2]]);
                                            heapPush(i2, heap, heapCost);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The search stops as soon as the goal is first opened, not when it is popped.
                if (getByteCell(marks, goalCol, goalRow) == openMark) {
                    result = 1;
                    break;
                }
            }
            if (result == 1) {
                // count the steps back to the start, then fill the path from its end
                short pathCol = (short) goalCol;
                short pathRow = (short) goalRow;
                int len = 0;
                do {
                    short prevCol = getShortCell(parentX, pathCol, pathRow);
                    pathRow = getShortCell(parentY, pathCol, pathRow);
                    pathCol = prevCol;
                    len++;
                } while (pathCol != startCol || pathRow != startRow);
                // The buffer holds len (col, row) tile pairs from the first step after the start
                // to the goal, with the start excluded. For example, a goal two steps away yields
                // the middle cell and then the goal.
                int[] pathBuf = new int[len * 2];
                short stepCol = (short) goalCol;
                short stepRow = (short) goalRow;
                int idx = len * 2;
                short prevCol;
                do {
                    idx -= 2;
                    pathBuf[idx] = stepCol;
                    pathBuf[idx + 1] = stepRow;
                    prevCol = getShortCell(parentX, stepCol, stepRow);
                    stepRow = getShortCell(parentY, stepCol, stepRow);
                    stepCol = prevCol;
                } while (prevCol != startCol || stepRow != startRow);
                foundPath = pathBuf;
            }
            return result;
        }
        return 2;
    }

    /**
     * idx counts pairs, not ints. Past the end both getters return -1.
     */
    public static int getPathX(int[] data, int idx) {
        return idx < data.length / 2 ? data[idx * 2 + 0] : -1;
    }

    public static int getPathY(int[] data, int idx) {
        return idx < data.length / 2 ? data[idx * 2 + 1] : -1;
    }

    public static int[] newPathBuffer() {
        return new int[7];
    }

    /**
     * Fills a seven-int buffer from newPathBuffer: slot 0 is -1, slots 1 and 2 are 0, and the two
     * points fill slots 3 to 6.
     */
    public static void resetBox(int[] buf, int[] pos, int[] min) {
        buf[0] = -1;
        buf[1] = 0;
        buf[2] = 0;
        buf[3] = pos[0];
        buf[4] = pos[1];
        buf[5] = min[0];
        buf[6] = min[1];
    }
}
