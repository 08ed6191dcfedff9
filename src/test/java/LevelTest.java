/*
 * Plays through levels 0 to 5 in one game. The tests run in name order, and each one depends on
 * the state, position and save left by the one before. Along the way it walks, fires, uses the
 * pause menu, interrupts the canvas, restarts, and completes levels by walking or by cheat.
 * pauseMenuItem opens pause and picks an entry, and shot finds the player's live shot. The last
 * tests exit, restart the MIDlet keeping the record store, and finish level 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels, the player and the pause menu, in one run of the MIDlet: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToMenu();
    }

    /**
     * The precondition is play state 4. Pause (state 11) opens with the cursor at 0, so index DOWN
     * presses reach the entry, and the assertion catches a miss before SELECT.
     */
    static void pauseMenuItem(int index) throws Exception {
        Phone.press("SOFT1");
        assertEquals(11, Phone.game("gameState"));
        for (int i = 0; i < index; i++) {
            Phone.press("DOWN");
        }
        assertEquals(index, Phone.game("menuCursor"));
        Phone.press("SELECT");
    }

    static Object shot() throws Exception {
        Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
        // Only slots from actorCount up are scanned, where transient objects live, and kind 8 is a
        // shot.
        for (int i = Phone.game("actorCount"); i < actors.length; i++) {
            if (actors[i] != null && Phone.field(actors[i], "kind") == 8) {
                return actors[i];
            }
        }
        return null;
    }

    @Test
    public void a_newGameShowsTheIntroThenLoadsLevelZero() throws Exception {
        // the boot answered the sound prompt with soft-right
        assertEquals(false, Phone.get("GameCanvas", "musicEnabled"));
        // Cursor 0, new game, opens the intro (state 18) for level 0. Soft-left starts loading
        // (state 12), and play (state 4) follows.
        Phone.press("SELECT");
        assertEquals(18, Phone.game("gameState"));
        assertEquals(0, Phone.game("levelIndex"));
        Phone.press("SOFT1");
        assertEquals(12, Phone.game("gameState"));
        assertTrue(Phone.waitFor("gameState", 4, 10));
        Phone.frames(12);
        // 40 << 8 is pixel 40 in the 1/256-pixel units of worldX.
        assertEquals(40 << 8, Phone.player("worldX"));
    }

    @Test
    public void b_walkingGoesAllEightWaysAndTurnsThePlayer() throws Exception {
        // The index equals facing, clockwise from up in eighths. Digit keys 3, 9, 7 and 1 are the
        // diagonals.
        String[] keys = {"UP", "3", "RIGHT", "9", "DOWN", "7", "LEFT", "1"};
        // These are the expected signs of dx and dy, and y grows downward.
        int[][] signs = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        for (int facing = 0; facing < 8; facing++) {
            int x = Phone.player("worldX");
            int y = Phone.player("worldY");
            Phone.hold(keys[facing], 2);
            assertEquals(keys[facing], facing, Phone.player("facing"));
            assertEquals(keys[facing], signs[facing][0], Integer.signum(Phone.player("worldX") - x));
            assertEquals(keys[facing], signs[facing][1], Integer.signum(Phone.player("worldY") - y));
        }
    }

    @Test
    public void c_wallsStopTheWalkAndTheCameraFollows() throws Exception {
        int cameraY = ((Number) Phone.get("Character", "cameraY")).intValue();
        // Key 6 walks right for 20 frames. The wall must stop x strictly between pixels 80 and 96.
        Phone.hold("6", 20);
        int x = Phone.player("worldX");
        assertTrue("stopped before the wall at column 12: " + (x >> 8), (x >> 8) < 96 && (x >> 8) > 80);
        Phone.hold("8", 20);
        assertTrue(((Number) Phone.get("Character", "cameraY")).intValue() > cameraY);
        // Key 4 steps back left before the next test fires from here.
        Phone.hold("4", 8);
    }

    @Test
    public void d_fireShootsAShotThatTravels() throws Exception {
        assertEquals(null, shot());
        Phone.press("5");
        Object shot = shot();
        assertTrue(shot != null);
        int x = Phone.field(shot, "worldX");
        int y = Phone.field(shot, "worldY");
        // One frame later the shot must have moved on at least one axis.
        Phone.frames(1);
        assertTrue(Phone.field(shot, "worldX") != x || Phone.field(shot, "worldY") != y);
        // on arrival the shot leaves an impact (kind 9) at its target
        boolean impact = false;
        // Up to 20 frames are allowed for a kind-9 impact at exactly the shot's targetX and
        // targetY.
        for (int i = 0; i < 20 && !impact; i++) {
            Phone.frames(1);
            for (Object a : (Object[]) Phone.get("GameCanvas", "actors")) {
                impact |= a != null && Phone.field(a, "kind") == 9 && Phone.field(a, "worldX") == Phone.field(shot, "targetX")
                        && Phone.field(a, "worldY") == Phone.field(shot, "targetY");
            }
        }
        assertTrue(impact);
        // Four more frames let the shot's slot clear.
        Phone.frames(4);
        assertEquals(null, shot());
    }

    @Test
    public void e_pauseMenuResumesWithSoftRightOrItsItem() throws Exception {
        Phone.press("SOFT1");
        assertEquals(11, Phone.game("gameState"));
        Phone.press("SOFT2");
        assertEquals(4, Phone.game("gameState"));
        // Entry 0 resumes as well as soft-right does.
        pauseMenuItem(0);
        assertEquals(4, Phone.game("gameState"));
    }

    @Test
    public void f_anInterruptionOpensThePauseMenu() throws Exception {
        Object canvas = Phone.current();
        // The platform calls hideNotify then showNotify on an interruption. They are invoked here
        // by reflection, and two frames later pause is open.
        for (String name : new String[] {"hideNotify", "showNotify"}) {
            Method m = canvas.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(canvas);
        }
        Phone.frames(2);
        assertEquals(11, Phone.game("gameState"));
        Phone.press("SOFT2");
    }

    @Test
    public void g_pauseMenuSoundAndHelp() throws Exception {
        // Entry 1 toggles sound from the boot's off to on, and SELECT again turns it back off.
        pauseMenuItem(1);
        assertEquals(true, Phone.get("GameCanvas", "musicEnabled"));
        Phone.press("SELECT");
        assertEquals(false, Phone.get("GameCanvas", "musicEnabled"));
        // Entry 2 opens help (state 6). One soft-left turns to page 89, soft-right returns to
        // pause, and a second soft-right resumes.
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertEquals(6, Phone.game("gameState"));
        Phone.press("SOFT1");
        assertEquals(89, Phone.game("dialogCursor"));
        Phone.press("SOFT2");
        assertEquals(11, Phone.game("gameState"));
        Phone.press("SOFT2");
    }

    @Test
    public void h_restartLevelAsksThenReloadsIt() throws Exception {
        // The 3-frame walk down moves the player off row 40, so the reload's effect on worldY
        // shows.
        Phone.hold("DOWN", 3);
        pauseMenuItem(3);
        // Entry 3 asks with event 46. Soft-left confirms, leading to the intro and then play.
        assertEquals(46, Phone.game("eventCode"));
        Phone.press("SOFT1");
        assertEquals(18, Phone.game("gameState"));
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor("gameState", 4, 10));
        Phone.frames(2);
        assertEquals(40 << 8, Phone.player("worldY"));
    }

    @Test
    public void i_cheatRowZeroRefillsEnergyAndAmmo() throws Exception {
        // The reload left ammo at 0. A self-hit of 3 drops health from 15 to 12.
        assertEquals(0, Phone.player("ammo"));
        Object player = Phone.get("Character", "player");
        Phone.attack(player, player, 3);
        assertEquals(12, Phone.player("health"));
        // Row 0 refills ammo to 10, health to 15 and remaining to 10.
        Phone.cheat("ASTERISK", "ASTERISK", "1");
        assertEquals(10, Phone.player("ammo"));
        assertEquals(15, Phone.player("health"));
        assertEquals(10, ((Number) Phone.get("Character", "remaining")).intValue());
        Phone.cheat("ASTERISK", "ASTERISK", "1");
    }

    @Test
    public void j_reachingTheLevelEndGoesToTheNextIntroAndSaves() throws Exception {
        // Forty frames of walking down reach the level end. The next intro is level 1, and
        // saveSlot 0 records that level 0 is done.
        Phone.hold("DOWN", 40);
        assertTrue(Phone.waitFor("gameState", 18, 5));
        assertEquals(1, Phone.game("levelIndex"));
        assertEquals(0, Phone.game("saveSlot"));
    }

    @Test
    public void k_cheatRowOneCompletesTheLevel() throws Exception {
        Phone.playFromIntro();
        assertEquals(4, Phone.game("gameState"));
        // Row 1 completes level 1 at once, moving on to level 2 and saveSlot 1.
        Phone.cheat("0", "0", "1");
        assertTrue(Phone.waitFor("gameState", 18, 5));
        assertEquals(2, Phone.game("levelIndex"));
        assertEquals(1, Phone.game("saveSlot"));
    }

    @Test
    public void l_quitToTheMainMenuAsksFirst() throws Exception {
        Phone.playFromIntro();
        assertEquals(4, Phone.game("gameState"));
        // Entry 4 asks with event 49. Soft-right cancels back to pause, and reselecting then
        // soft-left lands on the main menu at cursor 1.
        pauseMenuItem(4);
        assertEquals(49, Phone.game("eventCode"));
        Phone.press("SOFT2");
        assertEquals(11, Phone.game("gameState"));
        Phone.press("SELECT");
        Phone.press("SOFT1");
        assertEquals(3, Phone.game("gameState"));
        assertEquals(1, Phone.game("menuCursor"));
    }

    @Test
    public void m_continuePicksAnUnlockedLevel() throws Exception {
        // SELECT on continue opens the level select with three entries after saveSlot 1, and the
        // cursor starts on the last.
        Phone.press("SELECT");
        assertEquals(2, Phone.game("menuId"));
        assertEquals(3, Phone.game("menuSize"));
        assertEquals(2, Phone.game("menuCursor"));
        Phone.press("LEFT");
        Phone.press("SELECT");
        assertEquals(18, Phone.game("gameState"));
        assertEquals(1, Phone.game("levelIndex"));
        Phone.playFromIntro();
        assertEquals(4, Phone.game("gameState"));
    }

    @Test
    public void n_exitFromThePauseMenuThenTheSaveOutlivesARestart() throws Exception {
        // Entry 5 asks with event 48, and soft-left confirms. The wait gives the loop time to stop
        // running.
        pauseMenuItem(5);
        assertEquals(48, Phone.game("eventCode"));
        Phone.press("SOFT1");
        Thread.sleep(500);
        assertEquals(false, Phone.get("GameCanvas", "running"));
        // Restart keeps the record store. Soft-right answers the sound prompt, the title follows,
        // and saveSlot 1 must have survived.
        Phone.restart();
        assertTrue(Phone.waitFor("gameState", 23, 25));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor("gameState", 27, 10));
        assertEquals(1, Phone.game("saveSlot"));
        // The main menu opens on continue, which is offered because a save exists.
        Phone.press("5");
        assertEquals(1, Phone.game("menuCursor"));
    }

    @Test
    public void o_finishingLevelFiveShowsTheEndPromptThenTheMainMenu() throws Exception {
        // Row 3 unlocks all six levels. SELECT on continue opens six entries, and SELECT again
        // picks the last, level 5.
        Phone.cheat("9", "9", "9");
        Phone.press("SELECT");
        assertEquals(6, Phone.game("menuSize"));
        Phone.press("SELECT");
        assertEquals(5, Phone.game("levelIndex"));
        Phone.playFromIntro();
        assertEquals(4, Phone.game("gameState"));
        // Completing level 5 shows prompt event 99 in state 23. Soft-right leaves it there, and
        // soft-left returns to the main menu.
        Phone.cheat("0", "0", "1");
        assertTrue(Phone.waitFor("gameState", 23, 5));
        assertEquals(99, Phone.game("eventCode"));
        Phone.press("SOFT2");
        assertEquals(23, Phone.game("gameState"));
        Phone.press("SOFT1");
        assertEquals(3, Phone.game("gameState"));
        assertFalse(Phone.game("saveSlot") != 5);
    }
}
