/*
 * Checks what Cyvenor.initialize leaves behind for the ads module. With the test back end up, the
 * ads manager's config holds the endpoint templates and timing values served by GET /ads/config,
 * and the offerwall bootstrap holds the spot code wall-1. With nothing listening at the configured
 * server, the config and the bootstrap stay empty. The expected templates are built on the rule's
 * url().
 */
package com.cyvenor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvenor.common.Config;
import com.cyvenor.common.Cyvenor;
import com.cyvenor.common.TestBackEnd;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    /**
     * Provides the back end whose url() prefixes every expected endpoint and whose requests()
     * records what the SDK asked for.
     */
    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    @Test
    public void loadsTheAdsConfigurationFromTheBackEnd() {
        Cyvenor.initialize(RuntimeEnvironment.getApplication(), "app-1");

        Config config = AdSpot.getManager().getConfig();
        assertEquals(backEnd.url() + "/ads/list/{app_key}/{spot_code}", config.getString("list"));
        assertEquals(backEnd.url() + "/ads/click/{app_key}/{ad_code}", config.getString("click"));
        assertEquals(backEnd.url() + "/ads/impression/{app_key}", config.getString("impression"));
        assertEquals(backEnd.url() + "/ads/install/{app_key}/{ad_code}", config.getString("install"));
        assertEquals(86400, config.getLong("ads.notif.validity"));
        assertEquals(1, config.getLong("ads.notif.sleep"));
        assertEquals(60, config.getLong("ads.api.retry"));
        assertEquals("wall-1", OfferwallBootstrap.loadBootstrap());
        // Exactly one config request was recorded, although the config was read seven times above.
        assertEquals(1, backEnd.requests("GET /ads/config").size());
    }

    @Test
    public void holdsNothingWhenTheBackEndCannotBeReached() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the SDK's server at that closed port before initialize runs.
        System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:" + port);

        Cyvenor.initialize(RuntimeEnvironment.getApplication(), "app-1");

        Config config = AdSpot.getManager().getConfig();
        assertNull(config.getString("list"));
        // The same key read 86400 when the back end answered; with no config it reads as 0 instead
        // of throwing.
        assertEquals(0, config.getLong("ads.notif.validity"));
        assertNull(OfferwallBootstrap.loadBootstrap());
    }
}
