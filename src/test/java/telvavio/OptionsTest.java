/*
 * The first test drives the options menu and reads the saved ISHOOT_opt and ISHOOT_sav record
 * stores back. The second runs the packer as a separate process on a one-sound pack and reads the
 * long length header back from its output.
 */
package telvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static telvavio.Harness.*;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Sound and vibration on / off, saved when leaving; reset all data behind a confirmation. */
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
        // Index 0 of the saved options holds sound and index 3 holds vibration.
        int[] options = record("ISHOOT_opt");
        assertEquals("sound", 0, options[0]);
        assertEquals("vibration", 0, options[3]);

        press(FIRE); // Options is still selected
        waitForMenu(2);
        press(UP, FIRE); // Reset all data
        waitForMenu(13);
        press(FIRE); // Yes
        waitForMenu(0);
        // After the reset, the save record holds a single zero int.
        assertArrayEquals("saved game cleared", new int[] {0}, record("ISHOOT_sav"));
        assertEquals("options saved again on the way to the main menu", 0, record("ISHOOT_opt")[0]);
    }

    @Test
    public void aSoundLongerThanARowPacksAsRmReadsIt() throws Exception {
        Path in = Files.createTempDirectory("pack"), out = Files.createTempDirectory("res");
        // 5000 ms of 8 kHz 8-bit silence is 40000 samples plus the 44-byte WAV header, past
        // 0x7FFF, so the packer must use the flagged 31-bit length.
        Files.write(in.resolve("pack.txt"), "0 sound 5000\n".getBytes(StandardCharsets.UTF_8));
        Process packer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/build/Pack.java",
                in.toString(), out.toString()).inheritIO().start();
        assertEquals("the packer's exit code", 0, packer.waitFor());
        try (DataInputStream pack = new DataInputStream(Files.newInputStream(out.resolve("iShoot")))) {
            pack.readShort(); // one resource
            pack.readByte(); // its type
            // The flag is masked off the first short, whose low 15 bits shift up by 16 and join
            // the second short's 16 bits.
            int length = (pack.readShort() & 0x7FFF) << 16 | pack.readShort() & 0xFFFF;
            assertEquals("a 44-byte header and 8000 samples a second", 44 + 40000, length);
            // Nothing follows the sound, so the remaining bytes must equal the length.
            assertEquals(length, pack.available());
        }
    }
}
