/*
 * Starts from a fresh store. It checks that GameCanvas is shown in state 0, that frames advance,
 * and that the logo image is loaded or the state has already moved on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theBuiltMidletShowsGameCanvasAndRunsTheLogo() throws Exception {
        Phone.start();
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        assertEquals(0, Phone.game("gameState"));
        int first = Phone.game("frameCount");
        Phone.frames(3);
        assertTrue(Phone.game("frameCount") >= first + 3);
        assertTrue(Phone.get("GameCanvas", "logoImg") != null || Phone.game("gameState") != 0);
    }
}
