/*
 * Starts with the trial's HO-BuySetup, HO-URL and HO-Label keys and checks that the label replaces
 * string 21. Choosing the fifth main menu row should end the MIDlet and bring up an emulator
 * message containing the URL.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** With HO-BuySetup, HO-URL and HO-Label the main menu offers more games, opens the URL and quits. */
public class MoreGamesTest {

    private static final String URL = "http://localhost:8080/more-games";

    @Test
    public void moreGamesItemOpensTheUrlThenQuits() throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        // The listener gathers every emulator message text; CopyOnWriteArrayList lets it add while
        // the test thread reads the list.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        toMainMenu("HO-BuySetup: menu,exit", "HO-URL-en-GB: " + URL, "HO-Label-en-GB: More iShoot");
        assertEquals("More iShoot", RM.t(21));
        press(DOWN, DOWN, DOWN, DOWN); // below About: the trial's more games item
        assertEquals(5, Menu.getSelection());
        press(FIRE);
        waitFor("the MIDlet to end", () -> !GCanvas.isRunning);
        waitFor("the URL request", () -> messages.toString().contains(URL));
    }
}
