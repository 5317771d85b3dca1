package com.ixnebex.netpulsemain;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.ixnebex.netpulsemain.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.Backend;

/** The app on the stand-in host, with the backend stand-in on this machine and short phases. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static Backend backend;
    protected AndroidHost host;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        // FileService's key comes from the library that the app's activities and service load.
        System.loadLibrary("native-lib");
        if (backend == null) {
            backend = Backend.fromEnvironment();
        }
        backend.localReachable = true;
        backend.answering = Backend.LISTED_SERVERS;
        backend.resultsReceived.clear();
        Constants.TOTAL_TEST_TIME_IN_SEC = 3;
        Constants.RI_WAIT_FOR_RESULT_TIMER = 1000;
        Constants.RI_RETRY_FOR_RESULT_TIMER = 500;
        Constants.SHOW_TEST_RESULTS = false;
        Constants.AUTO_START_TEST = false;
        host = new AndroidHost();
        host.print = false;
        app = host.app;
    }

    @After
    public void tearDownHost() {
        host.shutdown();
    }

    protected static boolean dialogSays(String message) {
        Dialog dialog = AndroidHost.showingDialog();
        return dialog != null && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
