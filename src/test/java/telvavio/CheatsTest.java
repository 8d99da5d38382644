package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import org.junit.Test;

/** # 2 0 0 then 3 toggles the FPS counter, then 1 opens the translation viewer, stepped with left / right. */
public class CheatsTest {

    @Test
    public void fpsCounterAndTranslationViewer() throws Exception {
        toMainMenu();
        press('#', '2', '0', '0', '3');
        assertTrue("FPS counter on", GCanvas.cheatEnabled(3));

        press('#', '2', '0', '0', '1');
        waitForMenu(14);
        // Text 98 holds the viewed string, and text 9 its 1-based position out of the total.
        assertEquals(RM.getRawString(0), RM.t(98));
        assertEquals("1 / " + RM.getNumStrings(), RM.t(9));
        press(RIGHT); // string 1 is empty: on to 2
        assertEquals(RM.getRawString(2), RM.t(98));
        assertEquals("3 / " + RM.getNumStrings(), RM.t(9));
        // Left steps back over the empty string 1 as well.
        press(LEFT);
        assertEquals("1 / " + RM.getNumStrings(), RM.t(9));
        press(RSK);
        waitForMenu(0);
    }
}
