/*
 * Walks from a fresh start through the logo, the seven intro pages and the sound prompt to the
 * title, then through every main-menu entry. The tests run in name order on one game, each going
 * on from the previous screen. cursorTo moves the menu cursor by RIGHT presses and asserts where
 * it lands. The run ends by confirming exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the logo to the main menu and its screens, in one run of the MIDlet: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /** Moves the main menu's cursor to an index with the right key. */
    static void cursorTo(int index) throws Exception {
        // Eight presses cover the seven entries and the wrap.
        for (int i = 0; i < 8 && Phone.game("menuCursor") != index; i++) {
            Phone.press("RIGHT");
        }
        assertEquals(index, Phone.game("menuCursor"));
    }

    @Test
    public void a_logoThenTheSevenIntroPages() throws Exception {
        // The logo gives way to state 6 at page 92. The pages turn without input to 98, and then
        // prompt 23 asks with event 47.
        assertTrue(Phone.waitFor("gameState", 6, 5));
        assertEquals(92, Phone.game("dialogCursor"));
        assertTrue(Phone.waitFor("dialogCursor", 98, 20));
        assertTrue(Phone.waitFor("gameState", 23, 5));
        assertEquals(47, Phone.game("eventCode"));
    }

    @Test
    public void b_softLeftTurnsSoundOnThenBanksLoadToTheTitle() throws Exception {
        Phone.press("SOFT1");
        assertEquals(true, Phone.get("GameCanvas", "musicEnabled"));
        // Either state is accepted, since loading may already have finished. The listed banks must
        // be loaded by the time the title shows.
        assertTrue(Phone.game("gameState") == 26 || Phone.game("gameState") == 27);
        assertTrue(Phone.waitFor("gameState", 27, 10));
        Object[] banks = (Object[]) Phone.get("GameCanvas", "imageBanks");
        for (int bank : new int[] {0, 3, 8, 10, 11, 12, 17, 23, 24}) {
            assertTrue("bank " + bank, banks[bank] != null);
        }
    }

    @Test
    public void c_fiveOpensTheMainMenu() throws Exception {
        // SELECT does nothing on the title, and 5 opens main menu 0.
        Phone.press("SELECT");
        assertEquals(27, Phone.game("gameState"));
        Phone.press("5");
        assertEquals(3, Phone.game("gameState"));
        assertEquals(0, Phone.game("menuId"));
    }

    @Test
    public void d_leftAndRightBrowseWrapAndSkipContinueWithoutASave() throws Exception {
        assertEquals(0, Phone.game("menuCursor"));
        // LEFT wraps from 0 to 6. Keys 6 and 4 step between 0 and 2, skipping continue while there
        // is no save.
        Phone.press("LEFT");
        assertEquals(6, Phone.game("menuCursor"));
        Phone.press("RIGHT");
        assertEquals(0, Phone.game("menuCursor"));
        Phone.press("6");
        assertEquals(2, Phone.game("menuCursor"));
        Phone.press("4");
        assertEquals(0, Phone.game("menuCursor"));
    }

    @Test
    public void e_helpPagesTurnAndSoftRightGoesBack() throws Exception {
        cursorTo(4);
        Phone.press("SOFT1");
        assertEquals(6, Phone.game("gameState"));
        assertEquals(88, Phone.game("dialogCursor"));
        // The three help pages are 88 to 90, and the next turn wraps back to 88.
        Phone.press("SOFT1");
        Phone.press("SOFT1");
        assertEquals(90, Phone.game("dialogCursor"));
        Phone.press("SOFT1");
        assertEquals(88, Phone.game("dialogCursor"));
        Phone.press("SOFT2");
        assertEquals(3, Phone.game("gameState"));
    }

    @Test
    public void f_aboutPagesTurnAndSoftRightGoesBack() throws Exception {
        cursorTo(5);
        Phone.press("SELECT");
        assertEquals(6, Phone.game("gameState"));
        assertEquals(82, Phone.game("dialogCursor"));
        Phone.press("SOFT1");
        assertEquals(83, Phone.game("dialogCursor"));
        Phone.press("SOFT2");
        assertEquals(3, Phone.game("gameState"));
    }

    @Test
    public void g_soundTogglesAndMusicStopsWhenOff() throws Exception {
        // Entry 2 toggles sound. Turning it off also stops the music, so currentMusic becomes -1.
        cursorTo(2);
        Phone.press("SELECT");
        assertEquals(false, Phone.get("GameCanvas", "musicEnabled"));
        assertEquals(-1, Phone.game("currentMusic"));
        Phone.press("SELECT");
        assertEquals(true, Phone.get("GameCanvas", "musicEnabled"));
    }

    @Test
    public void h_cheatRowThreeUnlocksEveryLevelForTheLevelSelect() throws Exception {
        cursorTo(0);
        // After row 3 sets saveSlot 5, RIGHT from 0 lands on continue. Its level select lists six
        // levels.
        Phone.cheat("9", "9", "9");
        assertEquals(5, Phone.game("saveSlot"));
        Phone.press("RIGHT");
        assertEquals(1, Phone.game("menuCursor"));
        Phone.press("SELECT");
        assertEquals(2, Phone.game("menuId"));
        assertEquals(6, Phone.game("menuSize"));
        // Two LEFT presses from the last entry, 5, reach 3.
        Phone.press("LEFT");
        Phone.press("LEFT");
        assertEquals(3, Phone.game("menuCursor"));
        Phone.press("SOFT2");
        assertEquals(0, Phone.game("menuId"));
    }

    @Test
    public void i_eraseProgressAsksThenClearsTheSave() throws Exception {
        // Entry 3 asks with event 111, and confirming clears saveSlot to -1.
        cursorTo(3);
        Phone.press("SELECT");
        assertEquals(23, Phone.game("gameState"));
        assertEquals(111, Phone.game("eventCode"));
        Phone.press("SOFT1");
        assertEquals(3, Phone.game("gameState"));
        assertEquals(-1, Phone.game("saveSlot"));
    }

    @Test
    public void j_exitAsksThenDestroysTheMidlet() throws Exception {
        // Entry 6 asks with event 48. Soft-right cancels, and confirming stops the loop and takes
        // GameCanvas off the display.
        cursorTo(6);
        Phone.press("SELECT");
        assertEquals(48, Phone.game("eventCode"));
        Phone.press("SOFT2");
        assertEquals(3, Phone.game("gameState"));
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Thread.sleep(500);
        assertEquals(false, Phone.get("GameCanvas", "running"));
        assertFalse(Phone.current() != null && Phone.current().getClass().getName().equals("GameCanvas"));
    }
}
