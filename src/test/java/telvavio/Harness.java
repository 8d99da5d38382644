package telvavio;

import static org.junit.Assert.fail;

import game.Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs telvavio.Tinlet in MicroEmulator's headless device, in this JVM (each test class has a
 * JVM of its own), and plays it through GCanvas.keyPressed / keyReleased as a player would.
 */
public final class Harness {

    /**
     * Device key codes as GCanvas.keyPressed receives them. Digit keys are passed as their
     * characters, e.g. '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private Harness() {
    }

    /** Starts the MIDlet with the project's JAD plus the given "Key: value" lines. */
    public static void start(String... jadLines) throws Exception {
        // The path is relative to the working folder, so tests run from the project root.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("src/main/jad/iShoot.jad")),
                StandardCharsets.UTF_8));
        for (String line : jadLines) {
            // Extra lines come after the project's own.
            jad.append(line).append('\n');
        }
        final File file = File.createTempFile("iShoot", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                // --usesystemclassloader loads the MIDlet with this JVM's class loader, so the
                // statics read here are the game's own.
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "telvavio.Tinlet"});
            }
        });
        // The emulator runs on its own daemon thread, so this thread can drive the keys and the
        // JVM can end without waiting for it.
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet to start", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Tinlet.instance != null && GCanvas.isRunning;
            }
        });
    }

    /** Starts the game and goes to the main menu: English, splashes skipped, sound on. */
    public static void toMainMenu(String... jadLines) throws Exception {
        start(jadLines);
        // Menu 28 is the language menu. FIRE takes its first item, English.
        waitForMenu(28);
        press(FIRE);
        skipSplashes(2);
        waitForMenu(10);
        press(FIRE);
        waitForMenu(0);
    }

    /** Presses 5 while splashes 1 up to the given one show; the others run their time. */
    public static void skipSplashes(final int last) {
        waitFor("the splashes", new BooleanSupplier() {
            public boolean getAsBoolean() {
                int splash = Menu.getCurrentSplashScreen();
                // Each poll presses 5 once, so the wait also paces the presses.
                if (Menu.getMode() == 0 && splash >= 1 && splash <= last) {
                    press('5');
                }
                return Menu.getMode() == 0 && splash > last;
            }
        });
    }

    /** From the main menu: Play, humans and CPUs set with left / right, Start. Ends in the shop. */
    public static void toShop(int humans, int cpus) {
        press(FIRE);
        waitForMenu(15);
        for (int i = 1; i < humans; i++) {
            press(RIGHT);
        }
        press(DOWN);
        // CPUs start at 3 or at the room the humans leave, e.g. 2 humans leave 2. Each press steps
        // one toward the target.
        for (int c = Math.min(3, 4 - humans); c != cpus; c += c < cpus ? 1 : -1) {
            press(c < cpus ? RIGHT : LEFT);
        }
        press(DOWN, DOWN, DOWN, FIRE);
        waitForMenu(18);
    }

    /** From the main menu to the first round: every human is done shopping, then the tutorial. */
    public static void toRound(int humans, int cpus) {
        toShop(humans, cpus);
        // Each human leaves the shop with RSK in turn.
        for (int i = 0; i < humans; i++) {
            press(RSK);
        }
        waitForMenu(21);
        press(FIRE);
        waitFor("the round", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Menu.getMode() == 2 && Game.instance.gamelayer_acceptShots();
            }
        });
    }

    public static void press(int... keys) {
        for (int key : keys) {
            hold(key, 60);
        }
    }

    public static void hold(int key, long millis) {
        GCanvas.keyPressed(key);
        sleep(millis);
        GCanvas.keyReleased(key);
        // The pause after release lets the game see each press apart from the next.
        sleep(150);
    }

    public static void waitForMenu(final int menu) {
        waitFor("menu " + menu, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Menu.getMode() == 1 && Menu.getCurrentMenu() == menu;
            }
        });
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The wait lasts 20 seconds, polled every 20 ms. The failure message names the mode, menu
        // and splash reached.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (mode " + Menu.getMode() + ", menu " + Menu.getCurrentMenu()
                        + ", splash " + Menu.getCurrentSplashScreen() + ")");
            }
            sleep(20);
        }
    }

    /** The ints of a record store of the game, as RM writes them; null if there is none. */
    public static int[] record(String name) throws Exception {
        RecordStore store;
        try {
            // With false, a missing store is not created and null is returned.
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        try {
            byte[] bytes = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Record 1 is read as big-endian ints. Trailing bytes short of a whole int are
            // ignored.
            int[] ints = new int[bytes.length / 4];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
            return ints;
        } finally {
            store.closeRecordStore();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is kept for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
