package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.Result;
import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.ui.HomeActivity;
import com.ixnebex.netpulsemain.ui.ResultsActivity;
import com.ixnebex.netpulsemain.utils.Constants;

import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpeedTestTest extends AppTestBase {

    private static final long RUN_MILLIS = 90_000;

    private void beginTest() throws Exception {
        host.launch();
        host.tap("iv_begin_test", 5_000);
    }

    private ActiveTestForegroundService service() {
        return host.services.isEmpty() ? null : (ActiveTestForegroundService) host.services.values().iterator().next().get();
    }

    @Test
    public void wholeTestSavesTheThreeZonesAndOpensResults() throws Exception {
        beginTest();

        assertTrue(host.runUntil(() -> host.current instanceof ResultsActivity, RUN_MILLIS));
        Map<Integer, Result> saved = FileService.getInstance(app).getResult();
        for (int zone = 1; zone <= 3; zone++) {
            assertTrue("download of zone " + zone, saved.get(zone).getTopDownloadSpeed() > 0);
            assertTrue("upload of zone " + zone, saved.get(zone).getTopUploadSpeed() > 0);
        }
        assertTrue(saved.get(1).getPing() >= 0);
        assertTrue(saved.get(2).getPing() >= 0);
        assertEquals(InetAddress.getLocalHost().getHostName(), saved.get(1).getIsp());
        assertEquals("127.0.0.1", saved.get(1).getIp());
    }

    @Test
    public void withoutLocalServerContinueRunsOnWithoutIt() throws Exception {
        backend.localReachable = false;
        beginTest();

        assertTrue(host.runUntil(() -> dialogSays(app.getString(R.string.no_local_probe_found)), 20_000));
        host.tap("Continue", 1_000);
        assertTrue(host.runUntil(() -> host.current instanceof ResultsActivity, RUN_MILLIS));
        Map<Integer, Result> saved = FileService.getInstance(app).getResult();
        assertTrue(saved.get(1).getTopDownloadSpeed() > 0);
        assertEquals(-1.0, saved.get(2).getTopDownloadSpeed(), 0);
    }

    @Test
    public void tooFewServersShowTheErrorAndOkReturnsHome() throws Exception {
        backend.answering = Constants.NUMBER_OF_SERVERS - 1;
        beginTest();

        assertTrue(host.runUntil(() -> dialogSays("Oops...!!! Your connection is too slow, please try again later...!!!"), 20_000));
        host.tap("Ok", 1_000);
        assertTrue(host.runUntil(() -> host.current instanceof HomeActivity && host.services.isEmpty(), 5_000));
    }

    @Test
    public void stopReturnsHomeAndStopsTheServiceAndItsThreads() throws Exception {
        beginTest();
        assertTrue(host.runUntil(() -> service() != null && !service().download_tasks_list.isEmpty(), 20_000));
        List<Thread> threads = new ArrayList<>(service().download_tasks_list);
        TelephonyManager telephony = service().telephonyManager;

        host.tap("iv_stop_test", 1_000);

        assertTrue(host.runUntil(() -> host.current instanceof HomeActivity && host.services.isEmpty(), 5_000));
        assertFalse(Constants.IS_DOWNLOAD_RUNNING);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        for (Thread thread : threads) {
            thread.join(5_000);
            assertFalse(thread.isAlive());
        }
    }
}
