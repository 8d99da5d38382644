package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** A language picked at the start or in the options changes every text and is saved. */
public class LanguageTest {

    @Test
    public void pickedLanguageChangesTheTextsAndIsSaved() throws Exception {
        start();
        waitForMenu(28);
        // The second item of the language menu.
        press(DOWN, FIRE); // Français
        waitFor("the splashes", () -> Menu.getMode() == 0);
        assertEquals("Jouer", RM.t(30));
        // Slot 4 of the options record is the language index.
        assertEquals("saved for the next start", 1, record("ISHOOT_opt")[4]);

        skipSplashes(2);
        waitForMenu(10);
        press(FIRE);
        waitForMenu(0);
        press(DOWN, FIRE); // Options
        waitForMenu(2);
        press(DOWN, DOWN, FIRE); // Langue
        waitForMenu(28);
        // The menu opens on the current language, so two downs from Français (1) reach Deutsch
        // (3).
        press(DOWN, DOWN, FIRE); // Deutsch
        waitForMenu(2);
        assertEquals("Optionen", RM.t(31));
        assertEquals("Sprache: Deutsch", RM.t(Menu.getMenuItemCaption(2, 2)));
        assertEquals(3, record("ISHOOT_opt")[4]);
    }
}
