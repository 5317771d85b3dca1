package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.Result;
import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.ui.MainActivity;
import com.ixnebex.netpulsemain.ui.ResultsActivity;
import com.ixnebex.netpulsemain.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResultsActivityTest extends AppTestBase {

    private Activity results;

    /** A result as MainActivity saves it: zones 1 and 3 measured, zone 3 without ping or coverage. */
    private void openSavedResult() throws Exception {
        Map<Integer, Result> saved = new HashMap<>();
        saved.put(1, new Result(1, 50.5, 10.4, 12, 2, -70, "isp.example", "192.0.2.7", false));
        saved.put(2, new Result(2));
        saved.put(3, new Result(3, 30, 5, -1, -1, -1, "", "", false));
        FileService.getInstance(app).saveResult(saved);
        LinkedHashMap<String, Long> servers = new LinkedHashMap<>();
        servers.put("http://127.0.0.1:1/a/", 5L);
        FileService.getInstance(app).saveSelectedServerList(servers);
        results = host.open(new Intent(app, ResultsActivity.class));
        assertTrue(host.runUntil(() -> text(results, R.id.tv_isp_name).length() > 0, 5_000));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean resultSent() {
        Map<Integer, Result> saved = FileService.getInstance(app).getResult();
        return saved != null && saved.get(1).isResultSend();
    }

    @Test
    public void showsACardForEachMeasuredZoneWithIspAndIp() throws Exception {
        openSavedResult();

        View internet = results.findViewById(R.id.cv_result_phone_to_internet);
        View routerToInternet = results.findViewById(R.id.cv_result_router_to_internet);
        assertEquals(View.VISIBLE, internet.getVisibility());
        assertEquals(app.getString(R.string.phone_to_internet), text(internet, R.id.tv_name));
        assertEquals("50.5", text(internet, R.id.tv_download_speed));
        assertEquals("10.4", text(internet, R.id.tv_upload_speed));
        assertEquals("12.0 ms", text(internet, R.id.tv_ping));
        assertEquals("-70 dBm", text(internet, R.id.tv_coverage));
        assertEquals(View.GONE, results.findViewById(R.id.cv_result_phone_to_router).getVisibility());
        assertEquals(View.VISIBLE, routerToInternet.getVisibility());
        assertEquals(View.INVISIBLE, routerToInternet.findViewById(R.id.tv_ping_title).getVisibility());
        assertEquals(View.INVISIBLE, routerToInternet.findViewById(R.id.tv_coverage_title).getVisibility());
        assertEquals("isp.example", text(results, R.id.tv_isp_name));
        assertEquals("192.0.2.7", text(results, R.id.tv_ip_address));
    }

    @Test
    public void resultIsUploadedOnceAndMarkedSent() throws Exception {
        openSavedResult();
        assertTrue(host.runUntil(this::resultSent, 10_000));
        assertEquals(1, backend.resultsReceived.size());
        Map<String, String> form = backend.resultsReceived.get(0);
        assertEquals(Constants.REQUEST_FROM, form.get("req"));
        assertEquals("50.5", form.get("dl"));
        assertEquals("10.4", form.get("ul"));
        assertEquals("http://127.0.0.1:1/a/,5,", form.get("srv"));

        host.shutdown();
        results = host.open(new Intent(app, ResultsActivity.class));
        host.runUntil(() -> false, 2_000);
        assertEquals(1, backend.resultsReceived.size());
    }

    @Test
    public void shareSavesThePictureAndOpensTheChooser() throws Exception {
        openSavedResult();

        shadowOf(results).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download Speed: 50.5 mbps & Upload Speed: 10.4 mbps.", shared.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixnebex.netpulsemain.provider", image.getAuthority());
        File picture = new File(results.getFilesDir(), Constants.CHECK_SCREENSHOT_FILENAME);
        assertTrue(picture.length() > 0);
    }

    @Test
    public void testAgainOpensMainAndStartsANewTest() throws Exception {
        openSavedResult();

        host.tap("iv_test_again", 1_000);

        assertTrue(host.runUntil(() -> host.current instanceof MainActivity && !host.services.isEmpty(), 5_000));
        assertTrue(results.isDestroyed());
        // Ends once the new test measures, so that no step of it is still in flight for the next test.
        assertTrue(host.runUntil(() -> !((ActiveTestForegroundService) host.services.values().iterator().next().get())
                .download_tasks_list.isEmpty(), 20_000));
    }

    @Test
    public void recommendationShowsComingSoon() throws Exception {
        openSavedResult();

        results.findViewById(R.id.btnRecommendation).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialogSays("Coming Soon..."));
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        openSavedResult();
        // a device has been up for longer than two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));

        results.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please click back again to exit.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
        results.onBackPressed();
        assertFalse(results.isFinishing());
        results.onBackPressed();
        assertTrue(results.isFinishing());
    }
}
