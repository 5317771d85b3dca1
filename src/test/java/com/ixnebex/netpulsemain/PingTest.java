package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;

import org.junit.Test;

public class PingTest extends AppTestBase {

    @Test
    public void pingSummaryGivesMinimumAsPingAndAverageLessMinimumAsJitter() throws Exception {
        ActiveTestForegroundService service = new ActiveTestForegroundService();

        service.checkPingOfFastestServer("127.0.0.1", 1);
        assertEquals("0", service.packetLoss[0]);
        assertEquals(4, service.rttPacket.length);
        assertTrue(service.m_ping >= 0);

        service.processPingResponse(0, "5 packets transmitted, 5 received, 0% packet loss, time 1604ms"
                + "rtt min/avg/max/mdev = 10.2/13.9/20.1/3.3 ms", 1);
        assertEquals(10, service.m_ping, 0);
        assertEquals(4, service.m_jitter, 0);
    }

    @Test
    public void noReplyGivesZeroPingAndFullLoss() {
        ActiveTestForegroundService service = new ActiveTestForegroundService();

        service.processPingResponse(0, "PING host.invalid 56(84) bytes of data.--- host.invalid ping statistics ---"
                + "5 packets transmitted, 0 received, 100% packet loss, time 4100ms", 1);

        assertEquals("100", service.packetLoss[0]);
        assertEquals(0, service.m_ping, 0);
        assertEquals(0, service.m_jitter, 0);
    }
}
