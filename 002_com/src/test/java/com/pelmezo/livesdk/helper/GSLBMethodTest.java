/*
 * Exercises GSLBMethod's DNS lookup under Robolectric. The lookup answers an empty result unless
 * initService has run and destroyService has not. Otherwise it returns a UTF-8 string beginning
 * success| with the addresses, or fail| with a positive code. tearDown destroys the service after
 * each test.
 */
package com.pelmezo.livesdk.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GSLBMethodTest {
    private final GSLBMethod gslb = new GSLBMethod();

    @After
    public void tearDown() {
        gslb.destroyService();
    }

    private String resolve(String host) {
        return new String(gslb.dnsGetByNameWithHost(host), StandardCharsets.UTF_8);
    }

    @Test
    public void resolvesOnlyWithTheServiceUp() {
        assertEquals("", resolve("localhost"));
        gslb.initService(RuntimeEnvironment.getApplication());
        // localhost may resolve to the IPv4 loopback or to either written form of the IPv6 one, so
        // the pattern accepts all three, each followed by a comma.
        assertTrue(resolve("localhost"), resolve("localhost").matches("success\\|.*(127\\.0\\.0\\.1|::1|0:0:0:0:0:0:0:1),.*"));
        assertTrue(resolve("no-such-host.invalid"), resolve("no-such-host.invalid").matches("fail\\|[1-9][0-9]*"));
        gslb.destroyService();
        assertArrayEquals(new byte[0], gslb.dnsGetByNameWithHost("localhost"));
    }

    @Test
    public void preResolveHostsReachTheService() {
        // Hosts can be set before init as well. The later call is checked through the log after
        // init, where the pipe-separated string shows as the list [a, b], without the trailing
        // empty entry.
        gslb.dnsSetPreResolveHosts("a|b|");
        gslb.initService(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        gslb.dnsSetPreResolveHosts("a|b|");
        assertTrue(ShadowLog.getLogsForTag("GSLBMethod").stream()
                .anyMatch(item -> item.msg.equals("preResolveHosts [a, b]")));
    }
}
