/*
 * Each instance counts itself in Constants.TOTAL_THREADS_SPROUTED_DURING_DOWNLOAD_TEST when built,
 * and run drives the download loop described on the class. When built with the service as context,
 * callAfterRun takes the thread out of the service's download_tasks_list and may start a
 * replacement, so the service's list and counter track the live threads. cancelThread stops a
 * running loop from another thread through the volatile flag and by closing the connection. All
 * threads share the static Constants.IS_DOWNLOAD_RUNNING, so clearing it ends every loop at its
 * next check.
 */
package com.ixnebex.netpulsemain.threads;

import android.app.ActivityManager;
import android.content.Context;

import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Download load generator: keeps fetching currentUrl while Constants.IS_DOWNLOAD_RUNNING is true
 * and the thread is not cancelled, and adds every byte received to total.
 */
public class DownloadTestThreads extends Thread {

    public Context context;
    public String currentUrl;
    public ActiveTestForegroundService mActiveTestForegroundService;
    public HttpURLConnection connection = null;
    public long total = 0;
    /**
     * Volatile so that a write from cancelThread on another thread is seen by the loop in run.
     */
    public volatile boolean isCancelled = false;

    public DownloadTestThreads(Context context, String currentUrl) {
        this.context = context;
        this.currentUrl = currentUrl;
        // Counted at construction rather than at start, so replacement threads built in
        // callAfterRun are counted too.
        Constants.TOTAL_THREADS_SPROUTED_DURING_DOWNLOAD_TEST++;
        // callAfterRun dereferences mActiveTestForegroundService, so it needs the service as
        // context; any other context leaves the field null.
        if (context instanceof ActiveTestForegroundService) {
            this.mActiveTestForegroundService = (ActiveTestForegroundService) context;
        }
    }

    @Override
    public void run() {
        InputStream data = null;

        try {
            // Each pass opens a new connection, so a body that ends is fetched again until the
            // flag is cleared or the thread is cancelled.
            while (Constants.IS_DOWNLOAD_RUNNING && !isCancelled) {
                URL url = new URL(currentUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Reading the status forces the request to be sent; the code itself is not
                // checked, and for an error status getInputStream throws, which ends the whole
                // loop through the catch below.
                connection.getResponseCode();
                data = connection.getInputStream();

                // A new 1,460,000-byte buffer is allocated for each connection; a single read
                // fills at most that many bytes.
                final byte[] buffer = new byte[1460000];

                for (; ; ) {
                    int count = data.read(buffer);

                    // The flags are rechecked after every read, so clearing or cancelling stops
                    // mid-body; the bytes of that last read are not counted.
                    if (count == -1 || !Constants.IS_DOWNLOAD_RUNNING || isCancelled) {
                        break;
                    }

                    total += count;
                }
                data.close();
            }
        } catch (Exception e) {
            // Any exception, including one caused by cancelThread closing the socket, ends run for
            // good; the loop does not reconnect after a failure.
            e.printStackTrace();
        }
        finally {
            // The connection field only holds the latest connection, so this releases the stream
            // and connection of the last pass.
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isActiveTestRunning() {
        // Class.toString yields "class " followed by the fully qualified name, so stripping that
        // prefix gives the form RunningServiceInfo.getClassName returns.
        return isServiceRunning(ActiveTestForegroundService.class.toString().replaceFirst("class ", ""), context);
    }

    public void callAfterRun() {
        this.mActiveTestForegroundService.download_tasks_list.remove(this);
        // Pre-decrement, then compare: with a count of 4 and a limit of 4 this gives 3 < 4, so a
        // replacement starts and the count returns to 4.
        if (--this.mActiveTestForegroundService.currentThreadsCountDownload <
                Constants.TOTAL_NUMBER_OF_THREADS_DOWNLOAD) {
            DownloadTestThreads threads = new DownloadTestThreads(this.mActiveTestForegroundService, currentUrl);
            threads.start();
            this.mActiveTestForegroundService.currentThreadsCountDownload++;
            this.mActiveTestForegroundService.download_tasks_list.add(threads);
        }
    }

    public void cancelThread() {
        isCancelled = true;
        if (connection != null) {
            // Interrupting alone does not unblock a read on a java.io stream, so closing the
            // connection is what can end a read that is waiting on the network.
            connection.disconnect();
        }
        interrupt();
    }

    public boolean isServiceRunning(String serviceClassName, Context context){

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)){
                return true;
            }
        }
        return false;
    }
}
