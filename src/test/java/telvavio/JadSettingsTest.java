package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** Force-Locale skips the language menu, WIDTH / HEIGHT set the screen, RSK is the right softkey's code. */
public class JadSettingsTest {

    @Test
    public void forcedLocaleScreenSizeAndRightSoftkey() throws Exception {
        // The RSK line replaces the default right softkey code with -22.
        start("Force-Locale: de-DE", "WIDTH: 160", "HEIGHT: 200", "RSK: -22");
        skipSplashes(2);
        waitForMenu(10);
        assertEquals("the language menu was never shown", 0, Menu.getMenuItemCount(28));
        assertEquals("Spielen", RM.t(30));
        assertEquals(160, GCanvas.getWidth());
        assertEquals(200, GCanvas.getHeight());
        press(FIRE);
        waitForMenu(0);
        // Only the code set by the JAD works as the right softkey here.
        press(-22); // Exit
        waitForMenu(9);
    }
}
