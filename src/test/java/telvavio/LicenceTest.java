/*
 * Runs a licence server as a separate process on a free local port and points the game at it. The
 * game should show menu 27 after splash 1, and then end on the right softkey.
 */
package telvavio;

import static org.junit.Assert.assertTrue;
import static telvavio.Harness.*;

import handson.Handson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

/** With Subscription-URL the game asks the licence server after splash 2; the stand-in refuses. */
public class LicenceTest {

    @Test
    public void refusedLicenceShowsTheRefusedScreenThenQuits() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before the server binds
        // that port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/LicenceServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // This blocks until the server prints its first line, so the game starts only once the
            // server is up.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue("stand-in started: " + line, line != null && line.contains("refusing"));

            start("Subscription-URL: http://127.0.0.1:" + port + "/licence");
            assertTrue(Handson.mrcUse());
            waitForMenu(28);
            press(FIRE);
            skipSplashes(1);
            waitForMenu(27);
            press(RSK);
            waitFor("the MIDlet to end", () -> !GCanvas.isRunning);
        } finally {
            // The server is destroyed even when an assertion above fails.
            server.destroy();
        }
    }
}
