package telvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import org.junit.Test;

/** Job 3: sound and vibration on / off, saved when leaving; reset all data behind a confirmation. */
public class OptionsTest {

    @Test
    public void togglesAreSavedAndResetClearsTheSavedGame() throws Exception {
        toMainMenu();
        press(DOWN, FIRE);
        waitForMenu(2);
        assertEquals("Sound: On", RM.t(Menu.getMenuItemCaption(2, 0)));
        press(FIRE); // sound off
        assertEquals("Sound: Off", RM.t(Menu.getMenuItemCaption(2, 0)));
        press(DOWN, FIRE); // vibration off
        assertEquals("Vibration: Off", RM.t(Menu.getMenuItemCaption(2, 1)));
        press(RSK);
        waitForMenu(0);
        int[] options = record("ISHOOT_opt");
        assertEquals("sound", 0, options[0]);
        assertEquals("vibration", 0, options[3]);

        press(FIRE); // Options is still selected
        waitForMenu(2);
        press(UP, FIRE); // Reset all data
        waitForMenu(13);
        press(FIRE); // Yes
        waitForMenu(0);
        assertArrayEquals("saved game cleared", new int[] {0}, record("ISHOOT_sav"));
        assertEquals("options saved again on the way to the main menu", 0, record("ISHOOT_opt")[0]);
    }
}
