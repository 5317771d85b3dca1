package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.ActiveResult;
import com.ixnebex.netpulsemain.ui.MainActivity;
import com.ixnebex.netpulsemain.ui.ResultsActivity;
import com.ixnebex.netpulsemain.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityRoutingTest extends AppTestBase {

    private MainActivity activity;

    private void send(long tsDL, long tsUL, double topDL, double topUL, int zone) {
        activity.getActiveResults(new ActiveResult(tsDL, tsUL, 0, 0, topDL, topUL, 1, zone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void samplesAreRoutedByTheirSentinelTimestamps() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Constants.IS_DOWNLOAD_RUNNING = true;
        Constants.IS_UPLOAD_RUNNING = true;

        send(1000, -1, 12.5, -1, 1);
        assertEquals("12.5", text(R.id.tv_download_speed));
        assertEquals(12.5, activity.resultMapSpeedTestZone.get(1).getTopDownloadSpeed(), 0);

        send(-1, 2000, -1, 7.5, 2);
        assertEquals("7.5", text(R.id.tv_upload_speed));
        assertEquals(7.5, activity.resultMapSpeedTestZone.get(2).getTopUploadSpeed(), 0);
        assertEquals(-1.0, activity.resultMapSpeedTestZone.get(2).getTopDownloadSpeed(), 0);

        send(-2, -2, 40, 20, 3);
        assertEquals(40.0, activity.resultMapSpeedTestZone.get(3).getTopDownloadSpeed(), 0);
        assertEquals(20.0, activity.resultMapSpeedTestZone.get(3).getTopUploadSpeed(), 0);

        Constants.IS_DOWNLOAD_RUNNING = false;
        send(3000, -1, 99, -1, 1);
        assertEquals("12.5", text(R.id.tv_download_speed));

        activity.needle_iv.setRotation(100);
        send(-200, -200, -200, -200, 1);
        assertEquals(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES, activity.needle_iv.getRotation(), 0);

        Constants.SHOW_TEST_RESULTS = true;
        send(-300, -300, -300, -300, 3);
        Intent next = null;
        for (int i = 0; i < 200 && (next == null || next.getComponent() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.resultMapSpeedTestZone, FileService.getInstance(app).getResult());
        assertTrue(activity.isFinishing());
    }
}
