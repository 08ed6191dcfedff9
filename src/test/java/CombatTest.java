/*
 * Boots once to the main menu and enters level 1. Its tests then run in name order on that one
 * game, and each starts where the last left the player. The actor helper finds level actors by id,
 * and attack is called directly on objects to set up hits without aiming. Two deaths by the same
 * barrel come near the end, and the last test re-enters through the level select into level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enemies, shots, explosions, destructibles, death and the vehicle, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToMenu();
        playLevel(1);
    }

    /** Unlocks every level by cheat row 3 and plays the given one from the level select. */
    static void playLevel(int level) throws Exception {
        // Row 3 sets saveSlot to 5, so the continue entry is offered and its level select lists
        // all six levels.
        Phone.cheat("9", "9", "9");
        // Cursor 1 is continue. Seven presses, one per main-menu entry, bound the loop.
        for (int i = 0; i < 7 && Phone.game("menuCursor") != 1; i++) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
        // The level select opens on its last entry, so LEFT steps the cursor down to the wanted
        // level.
        for (int i = 0; i < 6 && Phone.game("menuCursor") != level; i++) {
            Phone.press("LEFT");
        }
        Phone.press("SELECT");
        Phone.playFromIntro();
        assertEquals(4, Phone.game("gameState"));
    }

    /** The level actor with the given id, or null while it is not loaded. */
    static Object actor(int id) throws Exception {
        Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
        for (Object a : actors) {
            // Only slots below actorCount are matched, so shots and other objects stored above it
            // never count as level actors.
            if (a != null && Phone.field(a, "id") == id && Phone.field(a, "slotIndex") < Phone.game("actorCount")) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void a_anEnemySeesThePlayerChasesAndFiresAndTheEnergyDrops() throws Exception {
        assertEquals(15, Phone.player("health"));
        // Facing 0 is up, as LevelTest's key table shows.
        assertTrue(Phone.waitUntil(() -> Phone.player("health") < 15, 10));
        assertEquals(0, Phone.field(actor(3), "facing"));
    }

    @Test
    public void b_thePlayerShootsTheEnemyWhichDies() throws Exception {
        // One frame of DOWN turns the player to face down, so the shot on 5 heads toward enemy 3.
        Phone.hold("DOWN", 1);
        Phone.press("5");
        assertTrue(Phone.waitUntil(() -> Phone.field(actor(3), "health") == 0, 3));
        assertEquals(31, Phone.field(actor(3), "state"));
    }

    @Test
    public void c_aDestructibleBreaks() throws Exception {
        Phone.hold("RIGHT", 1);
        Phone.press("5");
        assertTrue(Phone.waitUntil(() -> Phone.field(actor(6), "health") == 0, 3));
        assertEquals(13, Phone.field(actor(6), "state"));
    }

    @Test
    public void d_damageAtOrUnderBoundsHeightIsIgnoredAndRushTimerShields() throws Exception {
        // Crate 5 starts at 2: a hit of 20 changes nothing, while a hit of 21 takes one point.
        // Enemy 4 drops from 3 to 1, and an immediate second hit is ignored.
        Object crate = actor(5);
        Object source = Phone.get("Character", "player");
        Phone.attack(crate, source, 20);
        assertEquals(2, Phone.field(crate, "health"));
        Phone.attack(crate, source, 21);
        assertEquals(1, Phone.field(crate, "health"));
        Object enemy = actor(4);
        Phone.attack(enemy, source, 2);
        assertEquals(1, Phone.field(enemy, "health"));
        Phone.attack(enemy, source, 2);
        assertEquals(1, Phone.field(enemy, "health"));
    }

    @Test
    public void e_anExplosionHurtsWhatItOverlaps() throws Exception {
        Object crate = actor(5);
        // worldY is in 1/256 pixels, and the walk covers 1408 units a frame. From row 40 this
        // gives 110 × 256 / 1408 = 20 frames to reach row 150.
        Phone.hold("DOWN", (150 - (Phone.player("worldY") >> 8)) * 256 / 1408);
        Phone.hold("RIGHT", 1);
        Phone.press("5");
        assertTrue("at " + (Phone.player("worldX") >> 8) + "," + (Phone.player("worldY") >> 8) + " facing " + Phone.player("facing"),
                Phone.waitUntil(() -> Phone.field(actor(7), "health") == 0, 3));
        // The crate was captured before the shot, and actor 7's explosion must empty it.
        assertTrue(Phone.waitUntil(() -> Phone.field(crate, "health") == 0, 2));
    }

    @Test
    public void f_aDeadOneShotEnemyRespawnsFromItsRecord() throws Exception {
        Object enemy = actor(4);
        Phone.attack(enemy, Phone.get("Character", "player"), 10);
        // A different object with id 4 must appear. It has full health and sits at pixel (150,
        // 240) plus 1024 units, which is 4 pixels on each axis.
        assertTrue(Phone.waitUntil(() -> actor(4) != null && actor(4) != enemy, 4));
        Object again = actor(4);
        assertEquals(3, Phone.field(again, "health"));
        assertEquals((150 << 8) + 1024, Phone.field(again, "worldX"));
        assertEquals((240 << 8) + 1024, Phone.field(again, "worldY"));
    }

    /** Walks down beside the bottom barrel and shoots it: its explosion kills the player. */
    static void dieByTheBarrel() throws Exception {
        Phone.hold("DOWN", (222 - (Phone.player("worldY") >> 8)) * 256 / 1408);
        // The wait for rushTimer to reach 0 lets the blast's damage land, given the ignored hit in
        // test d.
        assertTrue(Phone.waitUntil(() -> Phone.player("rushTimer") == 0, 5));
        Phone.press("5");
        assertTrue(Phone.waitUntil(() -> Phone.player("health") == 0, 3));
        assertTrue(Phone.waitFor("gameState", 23, 6));
        assertEquals(106, Phone.game("eventCode"));
    }

    @Test
    public void g_thePlayerDiesThenRetryRestoresTheLevel() throws Exception {
        dieByTheBarrel();
        // Soft-left retries, restoring health, the start row and enemy 3.
        Phone.press("SOFT1");
        assertEquals(4, Phone.game("gameState"));
        assertEquals(15, Phone.player("health"));
        assertEquals(40 << 8, Phone.player("worldY"));
        assertEquals(3, Phone.field(actor(3), "health"));
    }

    @Test
    public void h_afterAnotherDeathSoftRightGoesToTheMainMenu() throws Exception {
        dieByTheBarrel();
        Phone.press("SOFT2");
        assertEquals(3, Phone.game("gameState"));
        assertEquals(0, Phone.game("menuId"));
    }

    @Test
    public void i_inTheVehicleLevelThePlayerAimsAndFiresFromTheVehicle() throws Exception {
        playLevel(2);
        // The partner is the vehicle the player follows. Holding RIGHT moves goal, the aim point.
        Object vehicle = Phone.get("Character", "partner");
        assertEquals(true, Phone.get("Character", "followingLeader"));
        assertEquals(280, Phone.field(vehicle, "maxEnergy"));
        Object goal = Phone.get("Character", "goal");
        int x = Phone.field(goal, "worldX");
        Phone.hold("RIGHT", 2);
        assertTrue(Phone.field(goal, "worldX") > x);
        Phone.press("5");
        // Any kind-8 object anywhere in the array shows that a shot was fired.
        Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
        boolean shell = false;
        for (Object a : actors) {
            shell |= a != null && Phone.field(a, "kind") == 8;
        }
        assertTrue(shell);
        int health = Phone.field(vehicle, "health");
        assertTrue(Phone.waitUntil(() -> Phone.field(vehicle, "health") < health, 8));
        // The player rides the vehicle, so their x positions match.
        assertEquals(Phone.field(vehicle, "worldX"), Phone.player("worldX"));
    }
}
