/*
 * Checks that after the server time is set 2500 ms ahead of the local clock, ServerClock's
 * conversion of a local instant and its current server time both carry that offset, with 100 ms of
 * room for the time the test itself takes.
 */
package com.cyvenor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerClockTest {

    @Test
    public void appliesTheServerOffset() {
        ServerClock.setServerTime(System.currentTimeMillis() + 2500);
        long offset = ServerClock.toServerMillis(0);
        // The lower bound leaves room for the local clock to move on between reading it for
        // setServerTime and ServerClock taking its own reading; the upper bound holds because the
        // offset can only shrink from 2500 as time passes.
        assertTrue("offset " + offset, offset >= 2400 && offset <= 2500);
        long server = ServerClock.serverTimeMillis() - System.currentTimeMillis();
        assertTrue("server clock " + server, server >= 2400 && server <= 2500);
        // The part second of the offset is dropped.
        assertEquals(1002, ServerClock.toServerSeconds(1000));
    }
}
