/*
 * Checks the token HTTPGetTask leaves in MainActivity.verify for each way a Portal server answers,
 * and that it leaves er2 once no server is running.
 */
package org.galvovel.wifi.wifiguardian;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class HTTPGetTaskTest {

    /**
     * verify is cleared first so a token left by the previous probe can't pass, and it is read
     * right after StartThread returns, so the test needs the probe to have finished by then.
     */
    private static String probe() {
        MainActivity.verify = null;
        new HTTPGetTask().StartThread();
        return MainActivity.verify;
    }

    @Test
    public void eachPortalBehaviourGivesItsToken() throws Exception {
        // One server serves all five probes; switching mode changes the next answer, because
        // Portal reads its volatile mode on every request.
        Portal portal = new Portal("meta");
        try {
            assertEquals("https", probe());
            portal.mode = "js";
            assertEquals("auto", probe());
            portal.mode = "plain";
            assertEquals("200", probe());
            portal.mode = "301";
            assertEquals("cri", probe());
            portal.mode = "302";
            assertEquals("https", probe());
        } finally {
            portal.stop();
        }
        // After stop nothing listens on the portal ports, so this probe sees the failure case.
        assertEquals("er2", probe());
    }
}
