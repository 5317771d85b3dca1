package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.ixnebex.netpulsemain.receivers.NetworkChangeReceiver;
import com.ixnebex.netpulsemain.ui.HomeActivity;
import com.ixnebex.netpulsemain.ui.MainActivity;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void launcherOpensHomeWithVersionAndBeginStartsTheTest() throws Exception {
        Activity home = host.launch();

        assertTrue(home instanceof HomeActivity);
        assertEquals("1.0", ((TextView) home.findViewById(R.id.tv_app_version)).getText().toString());
        home.findViewById(R.id.iv_begin_test).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void connectivityBroadcastReachesTheManifestReceiver() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkChangeReceiver receiver = (NetworkChangeReceiver) shadowOf(app).getReceiversForIntent(intent).stream()
                .filter(r -> r instanceof NetworkChangeReceiver).findFirst().orElseThrow();

        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(receiver.mContext);
    }
}
