/*
 * Each thread opens one HTTP connection with output enabled and streams zero-filled packets to
 * currentUrl until it is cancelled or Constants.IS_UPLOAD_RUNNING is cleared. Instances count
 * themselves in TOTAL_THREADS_SPROUTED_DURING_UPLOAD_TEST when built. The finally step always
 * calls cancelThread, so a thread that stops for any reason marks itself cancelled and drops its
 * connection. callAfterRun, which needs the service as context, removes the thread from
 * upload_tasks_list and starts a replacement while uploading is on and the count is below the
 * limit.
 */
package com.ixnebex.netpulsemain.threads;

import android.app.ActivityManager;
import android.content.Context;

import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.utils.Constants;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UploadTestThreads extends Thread {

    public Context context;
    public String currentUrl;
    public ActiveTestForegroundService mActiveTestForegroundService;
    public HttpURLConnection con;
    public boolean isCancelled = false;

    public UploadTestThreads(Context context, String currentUrl) {
        this.context = context;
        this.currentUrl = currentUrl;
        Constants.TOTAL_THREADS_SPROUTED_DURING_UPLOAD_TEST++;
        if (context instanceof ActiveTestForegroundService) {
            this.mActiveTestForegroundService = (ActiveTestForegroundService) context;
        }
    }

    @Override
    public void run() {
        uploadData(currentUrl);
    }

    private boolean isActiveTestRunning() {
        return isServiceRunning(ActiveTestForegroundService.class.toString().replaceFirst("class ", ""), context);
    }

    public void callAfterRun() {
        this.mActiveTestForegroundService.upload_tasks_list.remove(this);
        int newThreadsCount = --this.mActiveTestForegroundService.currentThreadsCountUpload;
        // With uploading on, a count of 3 after the decrement and a limit of 4 start one
        // replacement, which restores the count to 4; once the flag is cleared, no replacement is
        // started.
        if (Constants.IS_UPLOAD_RUNNING && newThreadsCount < Constants.TOTAL_NUMBER_OF_THREADS_UPLOAD) {
            UploadTestThreads threads = new UploadTestThreads(this.mActiveTestForegroundService, currentUrl);
            threads.start();
            this.mActiveTestForegroundService.currentThreadsCountUpload++;
            this.mActiveTestForegroundService.upload_tasks_list.add(threads);
        }
    }

    public void cancelThread() {
        isCancelled = true;
        if (con != null) {
            con.disconnect();
        }
        interrupt();
    }

    public void uploadData(String urlString) {

        try {
            int packetSize = 11680;
            // A new byte array is zero-filled, so every packet sends 11,680 zero bytes.
            byte[] buffer = new byte[packetSize];
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            // Fixed-length streaming sends the body as it is written instead of buffering it, and
            // promises 1,024,000,000 bytes: 87,671 packets carry 1,023,997,280 bytes, so the
            // 87,672nd write exceeds the length, throws, and ends the upload.
            con.setFixedLengthStreamingMode(1024 * 1000 * 1000);
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());

            while (!isCancelled && Constants.IS_UPLOAD_RUNNING) {
                dos.write(buffer, 0, packetSize);
                dos.flush();
            }
            // The connection is closed after the loop without reading a response.
            con.disconnect();

        } catch (Exception e) {
        } finally {
            // Runs on normal exit and after an exception alike; here interrupt only sets the
            // interrupt status of this same thread.
            cancelThread();
        }
    }

    public boolean isServiceRunning(String serviceClassName, Context context) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}
