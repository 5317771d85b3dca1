/*
 * Times one HTTP request against a caller-supplied start timestamp and reports the result to the
 * service. Only a 200 reply stores the elapsed milliseconds in server_response_time_list under its
 * URL and raises nos_responded. The thread whose reply brings that count to
 * Constants.NUMBER_OF_SERVERS stops the selection timer, marks selection complete and calls
 * sortServers(false). The context must be the service: otherwise synchronizing on the null field
 * throws and the empty catch drops the result.
 */
package com.ixnebex.netpulsemain.threads;

import android.content.Context;

import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.utils.Constants;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerSelectionThreads extends Thread {

    public Context context;
    public String currentUrl;
    public ActiveTestForegroundService mActiveTestForegroundService;
    public long responseStartTime;
    public long responseEndTime;
    public long responseTime;

    public ServerSelectionThreads(Context context, String currentUrl, long responseStartTime) {
        this.context = context;
        this.currentUrl = currentUrl;
        // Measured from the caller's timestamp, not from run, so time spent before the thread
        // starts is included: a start of 1000 and a reply at 1250 gives 250 ms.
        this.responseStartTime = responseStartTime;
        if (context instanceof ActiveTestForegroundService) {
            this.mActiveTestForegroundService = (ActiveTestForegroundService) context;
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;

        try {
            URL urlObject = new URL(currentUrl);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.connect();

            int response_code = connection.getResponseCode();

            // Locked on the service, as its sortServers is, so concurrent replies lose no count
            // and exactly one of them sees NUMBER_OF_SERVERS.
            synchronized (this.mActiveTestForegroundService) {
                if (response_code == 200) {
                    responseEndTime = System.currentTimeMillis();
                    responseTime = responseEndTime - responseStartTime;
                    this.mActiveTestForegroundService.server_response_time_list.put(currentUrl, responseTime);
                    this.mActiveTestForegroundService.nos_responded++;
                }

                // Reaching the total takes NUMBER_OF_SERVERS replies with status 200, because
                // failed or non-200 servers never raise nos_responded.
                if (this.mActiveTestForegroundService.nos_responded == Constants.NUMBER_OF_SERVERS) {
                    this.mActiveTestForegroundService.stopServerSelectionTimer();
                    this.mActiveTestForegroundService.isServerSelectionTimeComplete = true;
                    this.mActiveTestForegroundService.sortServers(false);
                }
            }

        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
