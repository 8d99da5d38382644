/*
 * Starts the MIDlet with only Italian in HO-LangList and forced screen size keys, then checks that
 * the language menu got no items, texts load in Italian and the canvas is 150 by 190.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** A one-language HO-LangList skips the language menu; FORCEDSCREENWIDTH / HEIGHT set the screen. */
public class JadLanguageListTest {

    @Test
    public void singleListedLanguageAndForcedScreenSize() throws Exception {
        start("HO-LangList: it-IT", "FORCEDSCREENWIDTH: 150", "FORCEDSCREENHEIGHT: 190");
        skipSplashes(2);
        waitForMenu(10);
        assertEquals("the language menu was never shown", 0, Menu.getMenuItemCount(28));
        assertEquals("Gioca", RM.t(30));
        assertEquals(150, GCanvas.getWidth());
        assertEquals(190, GCanvas.getHeight());
    }
}
