/*
 * Opens Help from the main menu and checks that every wrapped line fits the screen, that the lines
 * together hold the whole help text, and that up and down scroll it, then opens About.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import org.junit.Test;

/** Help and About are text screens, wrapped to the screen and scrolled with up / down. */
public class TextScreenTest {

    @Test
    public void helpIsWrappedToTheScreenAndScrolls() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, FIRE);
        waitForMenu(4);
        StringBuilder words = new StringBuilder();
        // Room for a line: screen width less 8 and two widths of 'X' in font 6.
        int width = GCanvas.getWidth() - 8 - 2 * GCanvas.getCharWidth('X', 6);
        int lines = 0;
        for (String line; (line = line(lines)) != null; lines++) {
            assertTrue("line fits: " + line, GCanvas.getStringWidth(line, 6) <= width);
            words.append(line).append(' ');
        }
        assertTrue("wrapped into more lines than paragraphs: " + lines, lines > 10);
        // Whitespace runs are collapsed on both sides, so only the words and their order are
        // compared.
        assertEquals(RM.t(65).replaceAll("\\s+", " "), words.toString().replaceAll("\\s+", " ").trim());

        // On a text screen the selection is the scroll position.
        assertEquals(0, Menu.getSelection());
        press(DOWN);
        assertTrue("scrolled down", Menu.getSelection() > 0);
        press(UP);
        assertEquals("scrolled back up", 0, Menu.getSelection());

        press(RSK);
        waitForMenu(0);
        press(DOWN, FIRE); // About, below Help
        waitForMenu(5);
        assertEquals("ISHOOT 1.0.0", line(0));
    }

    /**
     * RM.dt throws past the last wrapped line; null ends the loop above.
     */
    private static String line(int i) {
        try {
            return RM.dt(i);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
