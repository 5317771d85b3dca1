/*
 * Runs a network speed test as a foreground service and streams its results to the
 * ActiveTestResults callback taken from Constants. onCreate goes foreground and fetches a server
 * list by POST. It then checks the local server, probes the listed servers, sorts them when a
 * timer fires and pings the fastest. Download and upload passes run on chained Timer ticks that
 * sample device-wide TrafficStats byte counts and add worker threads over time. A second
 * download/upload pass then runs against the local server, after which a remote test is triggered
 * and polled until it answers. Timer threads, RxJava io threads and Volley main-thread callbacks
 * all share the mutable fields and the static Constants flags, and onDestroy cancels all of them.
 */
package com.ixnebex.netpulsemain.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixnebex.netpulsemain.R;
import com.ixnebex.netpulsemain.bus.AppEvent;
import com.ixnebex.netpulsemain.bus.AppEventBus;
import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.ActiveResult;
import com.ixnebex.netpulsemain.database.model.ActiveResultExtra;
import com.ixnebex.netpulsemain.database.model.ServerInfo;
import com.ixnebex.netpulsemain.threads.DownloadTestThreads;
import com.ixnebex.netpulsemain.threads.ServerSelectionCoroutine;
import com.ixnebex.netpulsemain.threads.ServerSelectionThreads;
import com.ixnebex.netpulsemain.threads.UploadTestThreads;
import com.ixnebex.netpulsemain.utils.AppLogger;
import com.ixnebex.netpulsemain.utils.Constants;
import com.ixnebex.netpulsemain.utils.Defines;
import com.ixnebex.netpulsemain.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import com.android.volley.DefaultRetryPolicy;
import androidx.core.app.NotificationCompat;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import com.android.volley.toolbox.StringRequest;
import org.greenrobot.eventbus.Subscribe;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

/**
 * onBind returns null, so the service only runs when started. Its state is public and mutable and
 * is read and written from several threads.
 */
public class ActiveTestForegroundService extends Service {

    public static final String TAG = "ActiveTestService";
    public Context mContext;

    public Notification mNotification;

    public RequestQueue mRequestQueue;

    public TelephonyManager telephonyManager;

    public CellInfoProvider mCellInfoProvider;

    /**
     * Filled by parseResponse from the servers-list answer; optString turns any missing key into
     * an empty string.
     */
    public String key, operator_name, ip_address, local_server, runtest_url, status_url;

    /**
     * Each field holds only the most recently scheduled Timer; the stop methods cancel that one
     * and set the field to null.
     */
    public Timer serverSelectionTimer, downloadTestTimer, uploadTestTimer, getResultsRITestTimer;

    public int nos_responded = 0;

    /**
     * IPs taken from the domainList array in response order, cleared on every parse and probed in
     * that order during server selection.
     */
    public ArrayList<String> server_ip_list = new ArrayList<>();

    /**
     * Latency per server URL, written by updateServerList under the service lock and read by
     * sortServers; cleared at the start of each selection round.
     */
    public HashMap<String, Long> server_response_time_list = new LinkedHashMap<>();

    /**
     * isServerSelectionTimeComplete is set by either selection timer and read only by the
     * thread-based selection loop; isServerSortingStarted makes sortServers do its work once per
     * round.
     */
    public boolean isServerSelectionTimeComplete = false, isServerSortingStarted;

    /**
     * Worker threads started in the current pass, kept so stopAllDownloadTasks and
     * stopAllUploadTasks can cancel them and empty the lists.
     */
    public ArrayList<DownloadTestThreads> download_tasks_list = new ArrayList<>();
    public ArrayList<UploadTestThreads> upload_tasks_list = new ArrayList<>();

    /**
     * Threads started so far in the current pass; sproutThreads and sproutThreadsUpload stop
     * adding threads at the TOTAL_NUMBER_OF_THREADS limits.
     */
    public int currentThreadsCountDownload = 0, currentThreadsCountUpload = 0;

    /**
     * Ticks completed in the current pass; the pass ends on the tick that brings the count to
     * TOTAL_TEST_TIME_IN_SEC.
     */
    public int currentDownloadTimeInSec = 0, currentUploadTimeInSec = 0;

    /**
     * Previous and latest TrafficStats totals, received bytes for download and transmitted bytes
     * for upload; their difference per tick is the byte count stored for that tick.
     */
    public long tddOld, tddNew, tduOld, tduNew;

    /**
     * m_rsrp is sent along with ping results. m_rsrp_2 is kept current by CellInfoProvider and is
     * copied into m_rsrp when cell info can't be read.
     */
    public int m_rsrp = 999, m_rsrp_2 = 999;

    public String m_signal_strength = "none";

    public int ping = 0;
    public double m_ping = 0, m_jitter = 0;

    public String fastest_server_url = "";
    /**
     * processPingResponse replaces rttPacket with the split ping summary, so its length can
     * change; packetLoss keeps the loss number in element 0.
     */
    public String[] rttPacket = new String[3];
    public String[] packetLoss = new String[1];

    /**
     * Time of the latest speed report for each direction, passed as that direction's timestamp in
     * ActiveResult.
     */
    public long timestampDownload = -1;
    public long timestampUpload = -1;
    /**
     * Window sums in bytes, reset to 0 after each speed calculation because the next calculation
     * adds to them.
     */
    public long tDownloadInBytesInFrame = 0;
    public long tUploadInBytesInFrame = 0;

    /**
     * Per-tick byte counts stored from index 5, so slots 0 to 4 stay zero and the moving window
     * can reach back before the first sample. A window longer than six slots would read below
     * index 0 on the first tick.
     */
    public long[] tddArr2 = new long[Constants.TOTAL_TEST_TIME_IN_SEC + 5];
    public long[] tduArr2 = new long[Constants.TOTAL_TEST_TIME_IN_SEC + 5];
    /**
     * Slot for the next sample and right end of the window, advanced once per speed check. Over
     * TOTAL_TEST_TIME_IN_SEC ticks it reaches at most the array length minus 1; startDR resets it
     * for the second pass.
     */
    public int indexD = 5;
    public int indexU = 5;
    /**
     * Latest and highest speeds in Mbit/s for the running pass; -1 until the first calculation and
     * again after startDR.
     */
    public double downloadSpeed = -1;
    public double uploadSpeed = -1;
    public double downloadSpeedTop = -1;
    public double uploadSpeedTop = -1;

    /**
     * Map returned by Utils.sortByValueMax3. Its first entry is used as the fastest server, and
     * the whole map is saved through FileService.
     */
    public HashMap<String, Long> sorted_hashmap_server_response = new LinkedHashMap<>();
    /**
     * Server URLs with the download or upload payload path appended, one entry per chosen server;
     * the worker threads take their targets from these lists.
     */
    public ArrayList<String> fastest_servers_for_download_list = new ArrayList<>();
    public ArrayList<String> fastest_servers_for_upload_list = new ArrayList<>();

    public boolean isDownloadTimerComplete = false, isUploadTimerComplete = false;

    /**
     * Copied from Constants in initiateDataCollection. Every return helper checks it for null, so
     * reports are dropped when no receiver is set.
     */
    public ActiveTestResults mActiveTestResultsCallBack;

    /**
     * Zone stamped into every ActiveResult by returnData; -1 until changeSpeedTestZone is first
     * called.
     */
    public int currentSpeedTestZone = -1;

    // network parameters
    public String request_from = "NP_ANDR_", mcc1 = "NA", mcc2 = "NA", mnc1 = "NA", mnc2 = "NA", operator1 = "NA", operator2 = "NA";

    /**
     * Label from getTechNew or getCoverageOfWiFi that is appended to request_from; stays ER when
     * no network type matches.
     */
    public String tech = "ER";
    /**
     * Wi-Fi frequency in whole GHz by integer division, e.g. 5180 MHz gives 5 and 2437 MHz gives
     * 2.
     */
    public int wifi_frequency = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receiver for everything the service reports. Calls arrive on the main thread, on Timer
     * threads and on RxJava io threads, so implementations need to move UI work to the main thread
     * themselves.
     */
    public interface ActiveTestResults {
        void getActiveResults(ActiveResult mActiveResult);

        void getCoveragePingJitter(ActiveResultExtra mActiveResult);

        /**
         * Called with 1 when the local-server pass's upload ends and the remote test is about to
         * start, and with 2 from finalFinishOfServiceIfNeeded.
         */
        void getWaitForRITest(int case_no);

        void getErrorMsg(String error_msg);

        /**
         * Receives 1 when a download pass starts and 0 when it ends; getUploadStatus uses the same
         * two values for upload.
         */
        void getDownloadStatus(int case_no);

        void getUploadStatus(int case_no);

        void getIspAndIp(String ISP, String IP);

        void onSpeedTestZoneChanged(int current_zone);

        /**
         * Called when the local server URL is empty, the server is unreachable or it doesn't
         * answer 200. Nothing else happens until EventStartSpeedTestWithoutLocalServer arrives.
         */
        void onNoLocalServerFound();

    }

    /**
     * @return - URL of the servers list API, provided by the native library
     */
    public native String urlServersList();

    public native String k();

    public ActiveTestForegroundService() {
    }

    static {
        // Loads the native library when the class loads, before any instance can call
        // urlServersList or k.
        System.loadLibrary("native-lib");
    }

    //THREAD HANDLER
    public Handler handler;

    @SuppressLint("HandlerLeak")
    public void setHandler() {
        // Bound to the looper of the calling thread, the main thread when called from onCreate;
        // handleMessage ignores every message.
        handler = new Handler() {
            public void handleMessage(Message msg) {
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // Registered before the test begins so the event handler below can be reached; onDestroy
        // unregisters it.
        AppEventBus.register(this);

        // Created before initiateDataCollection because sortServers and startDR add ping jobs to
        // it and onDestroy disposes it.
        compositeDisposablePingCheck = new CompositeDisposable();

        // Goes foreground before any network work or timer starts.
        checkActions();
        initiateDataCollection();
    }

    private void initiateDataCollection() {

        // A single Volley queue for the service's life; every request added to it is tagged with
        // TAG.
        mRequestQueue = Volley.newRequestQueue(mContext);

        setHandler();

        key = k();
        // The servers-list URL from the native library is stored in the shared Defines field that
        // makeApiCallToGetServersList reads.
        Defines.GET_SERVERS_LIST_URL = urlServersList();

        // Thread limits per pass, e.g. 2 threads per server and 3 servers allow 6 download
        // threads. These are static fields shared with any other reader of Constants.
        Constants.TOTAL_NUMBER_OF_THREADS_DOWNLOAD = Constants.NUMBER_OF_THREADS_PER_SERVER_DOWNLOAD * Constants.NUMBER_OF_SERVERS;
        Constants.TOTAL_NUMBER_OF_THREADS_UPLOAD = Constants.NUMBER_OF_THREADS_PER_SERVER_UPLOAD * Constants.NUMBER_OF_SERVERS;

        Constants.TOTAL_THREADS_SPROUTED_DURING_DOWNLOAD_TEST = 0;
        Constants.TOTAL_THREADS_SPROUTED_DURING_UPLOAD_TEST = 0;

        // Both flags must stay true for the timers to reschedule and for threads to be added;
        // onDestroy sets them false.
        Constants.IS_DOWNLOAD_RUNNING = true;
        Constants.IS_UPLOAD_RUNNING = true;

        mActiveTestResultsCallBack = Constants.ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND;

        // Starts signal-strength updates early so m_rsrp_2 has a value by the time getCellInfo may
        // need it.
        setupPhoneStateListener();

        // Without a connection the service reports the error and stops before any request is made.
        if (Utils.isNetworkAvailable(mContext)) {
            makeApiCallToGetServersList();
        } else {
            returnErrorMsg("Oops...!!! No Internet Connection...!!!");
            stopSelf();
        }

    }

    private void checkActions() {
        Intent notificationIntent = new Intent();
        // The notification's content intent is a PendingIntent built from an empty Intent with
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, notificationIntent, 0);
        startMyForegroundService(mContext, pendingIntent);
    }

    private void startMyForegroundService(Context mContext, PendingIntent pendingIntent) {
        createNotification(mContext, pendingIntent, Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_ID,
                Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID,
                R.drawable.my_app_icon,
                "NetPulse",
                null,
                null, "Notification Channel", "Notification Channel Description");

    }

    /**
     * Builds an ongoing notification that can't be swiped away and calls startForeground with it.
     * On API 26 and later the channel is created first, at minimum importance with vibration and
     * lights off, because notifications there need an existing channel.
     */
    private void createNotification(Context mContext, PendingIntent pendingIntent, int NOTIF_ID, String NOTIF_CHANNEL_ID,

                                    int smallIconResId, String contentTitle, String contentText, String summaryText,
                                    String notifChannelName, String notifChannelDescription) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_ID, notifChannelName, NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            channel.enableLights(false);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIF_CHANNEL_ID);
        builder.setContentTitle(contentTitle);
        builder.setSmallIcon(smallIconResId);
        builder.setAutoCancel(false);
        builder.setTicker("TICKER");
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);

        mNotification = builder.build();
        // The assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        startForeground(NOTIF_ID, mNotification);
    }

    /**
     * Creates its channel without a version check, so it needs API 26 or later. It uses the same
     * channel ID as createNotification, and creating a channel that already exists keeps its first
     * importance.
     */
    private void startMyOwnForeground() {
        NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID, "Background Service", NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID);
        builder.setOngoing(true);
        builder.setContentTitle("CallAnalyzer");
        builder.setPriority(NotificationManager.IMPORTANCE_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        startForeground(Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, @SuppressLint("UnknownNullness") int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Subscribe
    public void onStartSpeedTestWithoutLocalServer(AppEvent.EventStartSpeedTestWithoutLocalServer mEventStartSpeedTestWithoutLocalServer) {
        // Handles EventStartSpeedTestWithoutLocalServer posted on AppEventBus and starts server
        // selection over the server_ip_list already parsed.
        AppLogger.e(TAG, "onStartSpeedTestWithoutLocalServer()");
        // Without the local server there is no phone-to-router pass: startDR skips itself.
        Defines.DR_SERVER_API = "";
        startCheckingPriorityServersNew();
    }

    ///////////////////////////////// Call API to get list of available servers - START \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    private void makeApiCallToGetServersList() {
        // Only spaces are percent-encoded; every other character is sent as it is.
        String mServersListUrl = Defines.GET_SERVERS_LIST_URL.replaceAll(" ", "%20");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                mServersListUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = response.trim();
                // An empty body is handled as a parse error.
                if (!TextUtils.isEmpty(response)) {
                    parseResponse(response);
                } else {
                    returnErrorMsg("Oops...!!! Something went wrong, please try again later...!!!");
                    stopSelf();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                returnErrorMsg("Oops...!!! Something went wrong, please try again later...!!!");
            }
        });
        // 60-second timeout, no retries and a backoff multiplier of 1; the RI trigger and RI
        // results requests use the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        // Not cached, so every start fetches a fresh list.
        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);

    }

    /**
     * Reads the servers-list JSON, reports ISP and IP, stores the three endpoint URLs in Defines
     * and rebuilds server_ip_list before the local-server check. A missing localserver key leaves
     * DR_SERVER_API empty, so the check then reports that no local server was found.
     */
    private void parseResponse(String mResponse) {
        try {
            JSONObject mJSONObject = new JSONObject(mResponse);
            operator_name = mJSONObject.optString("ISP");
            ip_address = mJSONObject.optString("IP");
            local_server = mJSONObject.optString("localserver");
            runtest_url = mJSONObject.optString("runtest_url");
            status_url = mJSONObject.optString("status_url");

            //Send data back to the caller
            returnIspAndIp(operator_name, ip_address);

            Defines.DR_SERVER_API = local_server;
            Defines.RI_TEST_TRIGGER_API = runtest_url;
            Defines.RI_RESULTS_API = status_url;

            //Data to handle priority server
            server_ip_list.clear();
            // getJSONArray throws on a missing domainList, and the catch below then ends the test
            // with an error, without a local-server check.
            JSONArray mJSONArray = mJSONObject.getJSONArray("domainList");

            String mIP;
            for (int i = 0; i < mJSONArray.length(); i++) {
                // optJSONObject gives null for an element that isn't an object, and the optString
                // call on it then throws into the catch; a missing ip key adds an empty string.
                mJSONObject = mJSONArray.optJSONObject(i);
                mIP = mJSONObject.optString("ip");
                server_ip_list.add(mIP);
            }

            // Reached only after the whole domainList has been read.
            checkLocalServerInBackground();

        } catch (Exception e) {
            e.printStackTrace();
            returnErrorMsg("Oops...!!! Something went wrong, please try again later...!!!");
            stopSelf();
        }
    }

    private void checkLocalServerInBackground() {

        // Runs the blocking HTTP probe on an io thread and handles its result on the main thread;
        // the Disposable is kept so onDestroy can dispose it.
        disposableLocalServerCheck = Single.fromCallable(() -> checkLocalServerConnection())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    // 1 means HTTP 200 from the local server; a 0 or a thrown error both lead to
                    // onNoLocalServerFound.
                    if (result == 1) {
                        startCheckingPriorityServersNew();
                    } else {
                        askUserToContinueWithoutLocalServer();
                    }

                }, error -> {
                    AppLogger.e(TAG, "checkLocalServerInBackground() error - " + error);

                    askUserToContinueWithoutLocalServer();
                });
    }

    /* reachability of local server check - start */
    private int checkLocalServerConnection() throws IOException {
        // A null or blank local-server URL returns 0 without opening a connection.
        String domainName = Defines.DR_SERVER_API;

        if (domainName != null && !domainName.trim().equals("")) {
            // Probes the local server's download payload URL, the same URL the phone-to-router
            // pass downloads from; a malformed URL throws to the error branch.
            String url = new URL(Defines.DR_SERVER_API + Constants.DOWNLOAD_PAYLOAD).toString();
            HttpURLConnection urlConnect = (HttpURLConnection) (new URL(url).openConnection());
            // 3-second connect and read timeouts. Only HTTP 200 counts as reachable.
            urlConnect.setConnectTimeout(3000);
            urlConnect.setReadTimeout(3000);
            // Connect and read timeouts or connection failures throw out of the callable and reach
            // the error branch of checkLocalServerInBackground.
            urlConnect.connect();

            try {
                if (urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return 1;
                }
            } finally {
                // Disconnects whether the status was 200 or not.
                urlConnect.disconnect();
            }
        }
        return 0;
    }

    private void askUserToContinueWithoutLocalServer() {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.onNoLocalServerFound();
        }
    }

    /* reachability of local server check - end */

    private void startCheckingPriorityServers() {
        // Thread-based selection: one ServerSelectionThreads per IP with its start time. The loop
        // stops starting threads once the timer has set isServerSelectionTimeComplete.
        stopServerSelectionTimer();
        startServerSelectionTimer(Constants.SERVER_SELECTION_TIMER);
        server_response_time_list.clear();

        for (int i = 0; i < server_ip_list.size() && !isServerSelectionTimeComplete; i++) {
            new ServerSelectionThreads(mContext, server_ip_list.get(i), System.currentTimeMillis()).start();
        }
    }

    /**
     * Starts a selection round. It clears the once-per-round sort flag, replaces any pending
     * selection timer, arms a new one, clears earlier latencies and asks the coroutine to probe
     * each IP. Probe results come back through updateServerList, and the timer later cancels the
     * coroutine and calls sortServers(true). Being synchronized like those two methods, it can't
     * interleave with a sort or a latency write.
     */
    private synchronized void startCheckingPriorityServersNew() {
        isServerSortingStarted = false;
        stopServerSelectionTimer();
        ServerSelectionCoroutine mServerSelectionCoroutine = new ServerSelectionCoroutine((mServerInfo) -> {
            updateServerList(mServerInfo);
            return null;
        });
        startServerSelectionTimerNew(Constants.SERVER_SELECTION_TIMER, mServerSelectionCoroutine);
        // Cleared after the new timer is armed and before any probe of this round starts.
        server_response_time_list.clear();

        AppLogger.e(TAG, "startCheckingPriorityServersNew() - server_response_time_list cleared. ");

        // Probing stops early if a sort has already begun.
        for (int i = 0; i < server_ip_list.size() && !isServerSortingStarted; i++) {
            mServerSelectionCoroutine.checkServerConnection(server_ip_list.get(i));
        }
    }

    /**
     * A repeated URL overwrites its earlier latency; synchronized so a sort on the timer thread
     * never reads the map while a write is in progress.
     */
    private synchronized void updateServerList(ServerInfo mServerInfo) {
        server_response_time_list.put(mServerInfo.getUrl(), mServerInfo.getLatency());
    }

    /**
     * Chooses the test servers once per round and starts the download pass. The isTimeOut flag
     * only changes the log text.
     */
    public synchronized void sortServers(boolean isTimeOut) {

        String jumpedFrom = isTimeOut ? "TIMEOUT" : "SERVER SELECTION";

        // A later call in the same round only logs that sorting already happened.
        if (!isServerSortingStarted) {
            isServerSortingStarted = true;
            AppLogger.e(TAG, "sortServers() - sorting started after " + jumpedFrom);

            if (server_response_time_list != null) {
                // Fewer answers than NUMBER_OF_SERVERS end the test with the slow-connection
                // message, e.g. with 3 required and 2 answers the service stops.
                if (server_response_time_list.size() >= Constants.NUMBER_OF_SERVERS) {
                    //Sort list on basis of response time
                    sorted_hashmap_server_response = Utils.sortByValueMax3(server_response_time_list);

                    fastest_servers_for_download_list.clear();
                    fastest_servers_for_upload_list.clear();
                    long responseTime;
                    String serverName;
                    // The first entry becomes fastest_server_url, the host that gets pinged.
                    Map.Entry<String, Long> mEntry1 = sorted_hashmap_server_response.entrySet().iterator().next();
                    fastest_server_url = mEntry1.getKey();
                    for (Map.Entry<String, Long> mEntry : sorted_hashmap_server_response.entrySet()) {
                        serverName = mEntry.getKey();
                        responseTime = mEntry.getValue();
                        AppLogger.e(TAG, "sortServers() - SERVER : " + serverName + ", Response Time : " + responseTime);
                        // At most NUMBER_OF_SERVERS entries become targets, each adding one
                        // download and one upload URL, so both lists stay the same length.
                        if (fastest_servers_for_download_list.size() < Constants.NUMBER_OF_SERVERS) {
                            fastest_servers_for_download_list.add(serverName + Constants.DOWNLOAD_PAYLOAD);
                            fastest_servers_for_upload_list.add(serverName + Constants.UPLOAD_PAYLOAD);
                        }
                    }

                    for (int i = 0; i < fastest_servers_for_download_list.size(); i++) {
                        AppLogger.e(TAG, "sortServers() - download - " + fastest_servers_for_download_list.get(i));
                    }

                    for (int i = 0; i < fastest_servers_for_upload_list.size(); i++) {
                        AppLogger.e(TAG, "sortServers() - upload - " + fastest_servers_for_upload_list.get(i));
                    }

                    try {
                        // Parses the fastest URL first; a malformed URL throws into the catch
                        // below before the zone change, the ping and the download pass.
                        URL url = new URL(fastest_server_url);

                        changeSpeedTestZone(Constants.SpeedTestZone.PHONE_TO_INTERNET);

                        // On an io thread, and alongside the download pass started below, this
                        // saves the server list, reads MCC/MNC and coverage, then pings. Coverage
                        // is read before the ping so m_rsrp is current when the ping result is
                        // reported.
                        compositeDisposablePingCheck.add(Single.fromCallable(() -> {
                            FileService.getInstance(getApplicationContext()).saveSelectedServerList(sorted_hashmap_server_response);

                            getMccMncNew();
                            checkCoverage();

                            return checkPingOfFastestServer(new URL(fastest_server_url).getHost(), Constants.SpeedTestZone.PHONE_TO_INTERNET);
                        })
                                .subscribeOn(Schedulers.io())
                                .subscribe(result -> {
                                }, error -> {
                                    AppLogger.e(TAG, "checkPingOfFastestServer() - error : " + error);
                                }));

                        // The download pass starts only if IS_DOWNLOAD_RUNNING is still true.
                        if (Constants.IS_DOWNLOAD_RUNNING) {
                            returnDownloadStatus(1);
                            startDownloadTest();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    returnErrorMsg("Oops...!!! Your connection is too slow, please try again later...!!!");
                    stopSelf();
                }
            } else {
                returnErrorMsg("Oops...!!! Something went wrong, please try again later...!!!");
                stopSelf();
            }
        } else {
            AppLogger.e(TAG, "sortServers() - already done. called from " + jumpedFrom);
        }
    }

    /**
     * Holds the ping jobs of both passes; disposed in onDestroy.
     */
    public CompositeDisposable compositeDisposablePingCheck;
    public Disposable disposableLocalServerCheck;

    /**
     * Timer for the thread-based selection; after delay ms it marks selection done and sorts with
     * isTimeOut true.
     */
    public void startServerSelectionTimer(long delay) {
        serverSelectionTimer = new Timer();
        serverSelectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isServerSelectionTimeComplete = true;
                sortServers(true);
            }
        }, delay);

    }

    /**
     * After delay ms, on the Timer's own thread, marks selection done, cancels the coroutine and
     * sorts with isTimeOut true.
     */
    public void startServerSelectionTimerNew(long delay, ServerSelectionCoroutine mServerSelectionCoroutine) {
        serverSelectionTimer = new Timer();
        serverSelectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isServerSelectionTimeComplete = true;
                mServerSelectionCoroutine.cancel();
                sortServers(true);
            }
        }, delay);

    }

    public void stopServerSelectionTimer() {
        if (serverSelectionTimer != null) {
            serverSelectionTimer.cancel();
            serverSelectionTimer = null;
        }
    }

    /**
     * Schedules the next download tick only while IS_DOWNLOAD_RUNNING is true; once it is false,
     * no further tick is queued.
     */
    private void setDownloadTestTimer() {
        if (Constants.IS_DOWNLOAD_RUNNING) {
            startDownloadTestTimer(Constants.THREADS_SPROUT_CHECK_TIMER);
        }
    }

    private void setUploadTestTimer() {
        if (Constants.IS_UPLOAD_RUNNING) {
            startUploadTestTimer(Constants.THREADS_SPROUT_CHECK_TIMER);
        }
    }

    /**
     * One download tick runs THREADS_SPROUT_CHECK_TIMER ms after scheduling on a new Timer's
     * thread. Ticks chain because each one schedules the next, so stopDownloadTestTimer cancels
     * only the pending one.
     */
    private void startDownloadTestTimer(long thread_latency) {

        downloadTestTimer = new Timer();
        downloadTestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long tddInThisSec;

                // TrafficStats counts all bytes the device receives, other apps' traffic included;
                // e.g. 40,000,000 then 42,500,000 stores 2,500,000 for this tick.
                tddNew = TrafficStats.getTotalRxBytes();
                tddInThisSec = tddNew - tddOld;
                tddOld = tddNew;

                try {
                    AppLogger.e(TAG, "startDownloadTestTimer.schedule(" + indexD + ") - tddInThisSec : " + tddInThisSec);
                    // A write past the end of the array is skipped instead of throwing.
                    if (indexD < tddArr2.length) {
                        tddArr2[indexD] = tddInThisSec;
                    }
                } catch (Exception ex) {
                    AppLogger.e(TAG, "startDownloadTestTimer.schedule() - error : " + ex);

                    returnErrorMsg("Connection interrupted...!!! Please start again...!!!");
                }


                // The speed check reads the slot just written and then advances indexD, so it must
                // run once per tick, after the write.
                checkCurrentDownloadSpeed();

                // E.g. with TOTAL_TEST_TIME_IN_SEC of 10, ticks 1 to 9 reschedule and tick 10 ends
                // the pass.
                currentDownloadTimeInSec++;
                if (currentDownloadTimeInSec < Constants.TOTAL_TEST_TIME_IN_SEC && Constants.IS_DOWNLOAD_RUNNING) {
                    // Threads are added on even tick counts up to
                    // MAX_TIME_FOR_THREADS_SPROUT_IN_SEC, e.g. ticks 2, 4 and 6 if that limit is
                    // 6, on top of the first batch started by startDownloadTest.
                    if (currentDownloadTimeInSec % 2 == 0
                            && currentDownloadTimeInSec <= Constants.MAX_TIME_FOR_THREADS_SPROUT_IN_SEC) {
                        sproutThreads();
                    }
                    setDownloadTestTimer();
                } else {
                    // Set before the threads are cancelled so a sproutThreads call still in
                    // progress stops adding threads.
                    isDownloadTimerComplete = true;
                    returnDownloadStatus(0);

                    currentDownloadTimeInSec = 0;
                    currentThreadsCountDownload = 0;
                    stopAllDownloadTasks();

                    // Ends the download pass with -200 in every field.
                    returnData(-200, -200, -200, -200, -200, -200, -200);

                    // Upload follows only if IS_UPLOAD_RUNNING is still true.
                    if (Constants.IS_UPLOAD_RUNNING) {
                        returnUploadStatus(1);
                        startUploadTest();
                    }
                }
            }
        }, thread_latency);
    }

    /**
     * Runs a second download and upload pass against the local server only, or finishes the
     * service when DR_SERVER_API is empty. IS_DR_TEST_ATTEMPTED is set first, so the end of this
     * pass's upload goes to the remote test instead of back here.
     */
    private void startDR() {
        if (!Defines.DR_SERVER_API.equals("")) {
            Constants.IS_DR_TEST_ATTEMPTED = true;

            returnData(-200, -200, -200, -200, -200, -200, -200);

            fastest_servers_for_download_list.clear();
            fastest_servers_for_download_list.add(Defines.DR_SERVER_API + Constants.DOWNLOAD_PAYLOAD);

            fastest_servers_for_upload_list.clear();
            fastest_servers_for_upload_list.add(Defines.DR_SERVER_API + Constants.UPLOAD_PAYLOAD);

            // startDownloadTest and startUploadTest don't reset indexD, indexU or these arrays, so
            // without this reset the speed checks of the second pass would read past the array
            // ends.
            tddArr2 = new long[Constants.TOTAL_TEST_TIME_IN_SEC + 5];
            tduArr2 = new long[Constants.TOTAL_TEST_TIME_IN_SEC + 5];
            indexD = 5;
            indexU = 5;


            // The first pass left these flags true; while they are true, the sprout methods add no
            // threads.
            isDownloadTimerComplete = false;
            isUploadTimerComplete = false;

            currentThreadsCountDownload = 0;
            currentThreadsCountUpload = 0;

            currentDownloadTimeInSec = 0;
            currentUploadTimeInSec = 0;

            downloadSpeed = -1;
            uploadSpeed = -1;
            downloadSpeedTop = -1;
            uploadSpeedTop = -1;

            // The zone changes before the reset report and the ping, so both carry
            // PHONE_TO_ROUTER.
            changeSpeedTestZone(Constants.SpeedTestZone.PHONE_TO_ROUTER);

            returnData(-1, -1, -1, 0, 0, 0, 0);

            // Pings the local server's host on an io thread. Coverage isn't read again, so the
            // result goes out with the m_rsrp read in the first pass.
            compositeDisposablePingCheck.add(Single.fromCallable(() -> checkPingOfFastestServer(new URL(Defines.DR_SERVER_API).getHost(), Constants.SpeedTestZone.PHONE_TO_ROUTER))
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> {
                    }, error -> {
                        AppLogger.e(TAG, "checkPingOfFastestServer() - error : " + error);
                    }));

            returnDownloadStatus(1);

            startDownloadTest();
        } else {
            finalFinishOfServiceIfNeeded();
        }
    }

    /**
     * Ends the whole test: marks results as ready to show, reports wait status 2 and sends the
     * -200 and -300 markers. It also clears IS_DR_TEST_ATTEMPTED so the next run starts with the
     * multi-server pass, then stops the service, which leads to onDestroy.
     */
    private void finalFinishOfServiceIfNeeded() {

        Constants.SHOW_TEST_RESULTS = true;

        returnWaitForRITest(2);

        returnData(-200, -200, -200, -200, -200, -200, -200);
        returnData(-300, -300, -300, -300, -300, -300, -300);

        Constants.IS_DR_TEST_ATTEMPTED = false;
        stopSelf();
    }

    /**
     * Upload counterpart of startDownloadTestTimer, storing transmitted-byte deltas in tduArr2 at
     * indexU.
     */
    private void startUploadTestTimer(long thread_latency) {
        uploadTestTimer = new Timer();
        uploadTestTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                long tduInThisSec;
                // E.g. a tduOld of 10,000,000 and a tduNew of 11,000,000 store 1,000,000 bytes for
                // this tick.
                tduNew = TrafficStats.getTotalTxBytes();
                tduInThisSec = tduNew - tduOld;
                tduOld = tduNew;

                try {
                    AppLogger.e(TAG, "startUploadTestTimer.schedule(" + indexU + ") - tduInThisSec : " + tduInThisSec);
                    if (indexU < tduArr2.length) {
                        tduArr2[indexU] = tduInThisSec;
                    }
                } catch (Exception ex) {
                    AppLogger.e(TAG, "startUploadTestTimer.schedule() - error : " + ex);

                    returnErrorMsg("Connection interrupted...!!! Please start again...!!!");
                }

                checkCurrentUploadSpeed();

                currentUploadTimeInSec++;
                if (currentUploadTimeInSec < Constants.TOTAL_TEST_TIME_IN_SEC && Constants.IS_UPLOAD_RUNNING) {
                    if (currentUploadTimeInSec % 2 == 0
                            && currentUploadTimeInSec <= Constants.MAX_TIME_FOR_THREADS_SPROUT_IN_SEC) {
                        sproutThreadsUpload();
                    }
                    setUploadTestTimer();
                } else {
                    isUploadTimerComplete = true;
                    returnUploadStatus(0);

                    currentThreadsCountUpload = 0;
                    currentUploadTimeInSec = 0;

                    stopAllUploadTasks();

                    // The first pass's upload leads into the local-server pass; the local-server
                    // pass's upload reports wait status 1 and starts the remote test.
                    if (!Constants.IS_DR_TEST_ATTEMPTED) {
                        startDR();
                    } else {
                        returnWaitForRITest(1);
                        startRI();
                    }
                }
            }
        }, thread_latency);
    }


    /**
     * The remote test needs a connection; without one the error is reported and the service
     * finishes.
     */
    private void startRI() {
        if (Utils.isNetworkAvailable(mContext)) {
            makeApiCallToTriggerRITest();
        } else {
            returnErrorMsg("Oops...!!! No Internet Connection...!!!");
            finalFinishOfServiceIfNeeded();
        }
    }

    ///////////////////////////Trigger RI Test - START \\\\\\\\\\\\\\\\\\\\\\\\\
    private void makeApiCallToTriggerRITest() {
        // POSTs to the runtest_url from the servers list; an empty answer or a network error
        // finishes the service.
        String mRITestTriggerUrl = Defines.RI_TEST_TRIGGER_API.replaceAll(" ", "%20");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                mRITestTriggerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = response.trim();
                if (!TextUtils.isEmpty(response)) {
                    parseTriggerRITestResponse(response);
                } else {
                    finalFinishOfServiceIfNeeded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finalFinishOfServiceIfNeeded();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);

    }

    private void parseTriggerRITestResponse(String mResponse) {
        // The trigger answer is either the fail message, a digits-only token used to poll for
        // results, or anything else, which ends the test. An empty body ends the test before here.
        if (mResponse.equals(Constants.RI_MESSAGE_FOR_FAIL)) {
            finalFinishOfServiceIfNeeded();
        }
        else {
            // A digits-only answer such as 4711 becomes RI_TOKEN_FOR_STATUS; an answer such as ok
            // or -1 finishes the test.
            if (TextUtils.isDigitsOnly(mResponse)) {

                changeSpeedTestZone(Constants.SpeedTestZone.ROUTER_TO_INTERNET);

                int mToken = Integer.parseInt(mResponse);
                Constants.RI_TOKEN_FOR_STATUS = mToken;
                // Any pending poll is cancelled before the first poll is scheduled
                // RI_WAIT_FOR_RESULT_TIMER ms later.
                stopGetResultsRITestTimer();
                startGetResultsRITestTimer(Constants.RI_WAIT_FOR_RESULT_TIMER);
            } else {
                finalFinishOfServiceIfNeeded();
            }
        }
    }

    ///////////////////////////Trigger RI Test - END \\\\\\\\\\\\\\\\\\\\\\\\\

    ///////////////////////////Make data collection API call of RI - START \\\\\\\\\\\\\\\\\\\\\\\\\
    public void startGetResultsRITestTimer(long delay) {
        // Runs once after delay ms on its own Timer thread; the request is queued from there and
        // Volley delivers the answer on the main thread.
        getResultsRITestTimer = new Timer();
        getResultsRITestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Utils.isNetworkAvailable(mContext)) {
                    makeApiCallToGetResultsRITest();
                } else {
                    finalFinishOfServiceIfNeeded();
                }
            }
        }, delay);
    }

    public void stopGetResultsRITestTimer() {
        if (getResultsRITestTimer != null) {
            getResultsRITestTimer.cancel();
            getResultsRITestTimer = null;
        }
    }

    private void makeApiCallToGetResultsRITest() {
        // The token goes in the tid query parameter, e.g. RI_RESULTS_API followed by ?tid=4711.
        String mRIResultsUrl = Defines.RI_RESULTS_API + "?tid=" + Constants.RI_TOKEN_FOR_STATUS;
        mRIResultsUrl = mRIResultsUrl.replaceAll(" ", "%20");
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                mRIResultsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = response.trim();
                if (!TextUtils.isEmpty(response)) {
                    parseResultsRITestResponse(response);
                } else {
                    finalFinishOfServiceIfNeeded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finalFinishOfServiceIfNeeded();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);

    }

    /**
     * Handles a poll answer. Fail finishes the service, Running schedules another poll after
     * RI_RETRY_FOR_RESULT_TIMER, and anything else is read as results. Polling goes on for as long
     * as the answer is Running. Invalid JSON also finishes the service.
     */
    private void parseResultsRITestResponse(String mResponse) {
        try {
            JSONObject mJSONObject = new JSONObject(mResponse);
            String status = mJSONObject.optString("status");
            String msg = mJSONObject.optString("msg");

            if (status.equalsIgnoreCase("Fail")) {
                finalFinishOfServiceIfNeeded();
            } else if (status.equalsIgnoreCase("Running")) {
                stopGetResultsRITestTimer();
                startGetResultsRITestTimer(Constants.RI_RETRY_FOR_RESULT_TIMER);
            } else {
                try {
                    // msg holds two comma-separated numbers, the download top speed first and the
                    // upload top speed second; e.g. 45.678,12.3 gives 45.68 and 12.3. Fewer than
                    // two parts or a non-number throws and finishes the service.
                    String[] message = msg.split(",");

                    returnData(-2, 0, Utils.roundTwoDecimals(Double.parseDouble(message[0])), -2, 0, Utils.roundTwoDecimals(Double.parseDouble(message[1])), 0);


                    finalFinishOfServiceIfNeeded();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    finalFinishOfServiceIfNeeded();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finalFinishOfServiceIfNeeded();
        }
    }
    ///////////////////////////Make data collection API call of RI - END \\\\\\\\\\\\\\\\\\\\\\\\\


    private void sproutThreads() {
        // Adds at most one thread per server URL on each call, stopping at
        // TOTAL_NUMBER_OF_THREADS_DOWNLOAD. E.g. 3 servers and a limit of 6 give 3 threads at the
        // start and 3 more at tick 2. In the local-server pass the list has one URL, so each call
        // adds one thread.
        DownloadTestThreads mDownloadTestThreads;
        for (int i = 0; i < fastest_servers_for_download_list.size(); i++) {
            if (!isDownloadTimerComplete && Constants.IS_DOWNLOAD_RUNNING) {
                if (currentThreadsCountDownload < Constants.TOTAL_NUMBER_OF_THREADS_DOWNLOAD) {
                    mDownloadTestThreads = new DownloadTestThreads(mContext, fastest_servers_for_download_list.get(i));
                    mDownloadTestThreads.start();
                    currentThreadsCountDownload++;
                    download_tasks_list.add(mDownloadTestThreads);
                }
            } else {
                // Once the pass has ended or the download was stopped, each loop step resets the
                // counters instead of adding a thread.
                currentThreadsCountDownload = 0;
                currentDownloadTimeInSec = 0;
            }
        }
    }

    private void sproutThreadsUpload() {
        UploadTestThreads mUploadTestThreads;
        // Same scheme for upload, limited by TOTAL_NUMBER_OF_THREADS_UPLOAD; once the pass has
        // ended or upload was stopped, a call resets the counters and calls stopSelf.
        for (int i = 0; i < fastest_servers_for_upload_list.size(); i++) {
            if (!isUploadTimerComplete && Constants.IS_UPLOAD_RUNNING) {
                if (currentThreadsCountUpload < Constants.TOTAL_NUMBER_OF_THREADS_UPLOAD) {
                    mUploadTestThreads = new UploadTestThreads(mContext, fastest_servers_for_upload_list.get(i));
                    mUploadTestThreads.start();
                    currentThreadsCountUpload++;
                    upload_tasks_list.add(mUploadTestThreads);
                }
            } else {
                currentThreadsCountUpload = 0;
                currentUploadTimeInSec = 0;
                stopSelf();
            }
        }
    }

    private void stopAllDownloadTasks() {
        // The size is read once; each stored thread gets cancelThread, any exception is logged,
        // and the list is then emptied so the next pass starts with no threads.
        for (int i = 0, cnt = download_tasks_list.size(); i < cnt; i++) {
            try {
                DownloadTestThreads task = download_tasks_list.get(i);
                if (task != null) {
                    task.cancelThread();
                }
            } catch (Exception ex) {
                AppLogger.e(TAG, "stopAllDownloadTasks() - null thread obj. may be already removed.");
            }
        }
        download_tasks_list.clear();
    }

    private void stopAllUploadTasks() {
        for (int i = 0, cnt = upload_tasks_list.size(); i < cnt; i++) {
            try {
                UploadTestThreads task = upload_tasks_list.get(i);
                if (task != null) {
                    task.cancelThread();
                }
            } catch (Exception ex) {
                AppLogger.e(TAG, "stopAllUploadTasks() - null thread obj. may be already removed.");
            }
        }
        upload_tasks_list.clear();
    }

    private void stopDownloadTestTimer() {
        if (downloadTestTimer != null) {
            downloadTestTimer.cancel();
            downloadTestTimer = null;
        }
    }

    private void stopUploadTestTimer() {
        if (uploadTestTimer != null) {
            uploadTestTimer.cancel();
            uploadTestTimer = null;
        }
    }

    /**
     * Zeroes the samples and takes the received-bytes baseline before the first tick, so the first
     * delta covers only this pass. The timer is armed first, then the first threads start right
     * away.
     */
    private void startDownloadTest() {
        Arrays.fill(tddArr2, 0L);
        tddOld = TrafficStats.getTotalRxBytes();
        currentDownloadTimeInSec = 0;
        currentThreadsCountDownload = 0;
        download_tasks_list.clear();
        setDownloadTestTimer();
        sproutThreads();
    }

    private void startUploadTest() {
        Arrays.fill(tduArr2, 0L);
        tduOld = TrafficStats.getTotalTxBytes();
        currentUploadTimeInSec = 0;
        currentThreadsCountUpload = 0;
        upload_tasks_list.clear();
        setUploadTestTimer();
        sproutThreadsUpload();
    }

    /**
     * LISTEN_NONE first clears any earlier registration of this listener before signal strengths
     * are requested.
     */
    private void setupPhoneStateListener() {

        telephonyManager = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
        mCellInfoProvider = new CellInfoProvider();
        telephonyManager.listen(mCellInfoProvider, PhoneStateListener.LISTEN_NONE);
        telephonyManager.listen(mCellInfoProvider, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Keeps m_rsrp_2 current from signal-strength callbacks; the cell info and cell location
     * callbacks add nothing of their own.
     */
    public class CellInfoProvider extends PhoneStateListener {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
        }

        /**
         * On the listed 2G and 3G types ASU becomes dBm as 2 × ASU − 113, e.g. 20 gives −73.
         * Network types that match neither branch leave m_rsrp_2 unchanged.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // On LTE the value is the tenth space-separated token of the SignalStrength text. A
            // token that isn't a number sets 999, and text with fewer tokens keeps the previous
            // value.
            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                String signalInfo = signalStrength.toString().trim();
                String[] whiteSpaceSeparate = signalInfo.split(" ");
                if (whiteSpaceSeparate.length > 9) {
                    try {
                        m_rsrp_2 = Integer.parseInt(whiteSpaceSeparate[9]);
                    } catch (NumberFormatException e) {
                        m_rsrp_2 = 999;
                    }
                }
            } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GSM
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
                //ASU to dBm
                m_rsrp_2 = signalStrength.getGsmSignalStrength() * 2 - 113;
            }
        }
    }

    /**
     * Sums the MOVING_TIME_FRAME_IN_SEC slots ending at indexD, converts the sum to Mbit and
     * divides by the window length. E.g. a 5-slot window holding 12,500,000 bytes gives 12,500 kB,
     * 12.5 MB, 100 Mbit and 20 Mbit/s. Early in a pass the window still holds zero slots, so the
     * speed rises as it fills.
     */
    private void checkCurrentDownloadSpeed() {
        for (int j = indexD; j > (indexD - Constants.MOVING_TIME_FRAME_IN_SEC); j--) {
            tDownloadInBytesInFrame += tddArr2[j];
        }

        // bytes in the moving frame -> Mbit/s
        double download_speed = Utils.roundTwoDecimals(Utils.roundTwoDecimals(Utils.roundTwoDecimals(tDownloadInBytesInFrame / 1000.0) / 1000.0) * 8);
        download_speed = Utils.roundTwoDecimals(download_speed / Constants.MOVING_TIME_FRAME_IN_SEC);
        tDownloadInBytesInFrame = 0;
        indexD++;
        downloadSpeed = download_speed;

        if (download_speed > downloadSpeedTop) {
            downloadSpeedTop = download_speed;
        }

        timestampDownload = System.currentTimeMillis();

        // Reports only while the download is running, with the three upload fields set to -1.
        if (Constants.IS_DOWNLOAD_RUNNING) {
            returnData(timestampDownload, downloadSpeed, downloadSpeedTop, -1, -1, -1, currentThreadsCountDownload);
        }
    }

    /**
     * Upload counterpart of checkCurrentDownloadSpeed over tduArr2 at indexU; it reports with the
     * download fields set to -1.
     */
    private void checkCurrentUploadSpeed() {
        for (int j = indexU; j > (indexU - Constants.MOVING_TIME_FRAME_IN_SEC); j--) {
            tUploadInBytesInFrame += tduArr2[j];
        }

        // bytes in the moving frame -> Mbit/s
        double upload_speed = Utils.roundTwoDecimals(Utils.roundTwoDecimals(Utils.roundTwoDecimals(tUploadInBytesInFrame / 1000.0) / 1000.0) * 8);
        upload_speed = Utils.roundTwoDecimals(upload_speed / Constants.MOVING_TIME_FRAME_IN_SEC);
        tUploadInBytesInFrame = 0;
        indexU++;
        uploadSpeed = upload_speed;

        if (upload_speed > uploadSpeedTop) {
            uploadSpeedTop = upload_speed;
        }

        timestampUpload = System.currentTimeMillis();

        if (Constants.IS_UPLOAD_RUNNING) {
            returnData(-1, -1, -1, timestampUpload, uploadSpeed, uploadSpeedTop, currentThreadsCountUpload);
        }
    }

    private void returnDownloadStatus(final int current_test_status) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getDownloadStatus(current_test_status);
        }
    }

    private void returnUploadStatus(final int current_test_status) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getUploadStatus(current_test_status);
        }
    }

    /**
     * The zone is stored before the callback is notified, so every ActiveResult sent from then on
     * carries it.
     */
    private void changeSpeedTestZone(final int speedTestZone) {
        currentSpeedTestZone = speedTestZone;
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.onSpeedTestZoneChanged(speedTestZone);
        }
    }

    private void returnIspAndIp(final String isp_name, final String ip_address) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getIspAndIp(isp_name, ip_address);
        }
    }

    private void returnWaitForRITest(final int current_test_status) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getWaitForRITest(current_test_status);
        }
    }

    private void returnErrorMsg(final String error_msg) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getErrorMsg(error_msg);
        }
    }

    /**
     * Wraps the seven values and currentSpeedTestZone into one ActiveResult; called from both
     * Timer threads and the main thread.
     */
    private void returnData(final long timestamp_download, final double current_speed_download, final double top_speed_download,
                            final long timestamp_upload, final double current_speed_upload, final double top_speed_upload,
                            final int currentNumberOfThreads) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getActiveResults(new ActiveResult(timestamp_download, timestamp_upload,
                    current_speed_download, current_speed_upload,
                    top_speed_download, top_speed_upload,
                    currentNumberOfThreads, currentSpeedTestZone));
        }
    }

    /**
     * from is the zone the ping belongs to, PHONE_TO_INTERNET or PHONE_TO_ROUTER; called on the io
     * thread of the ping job.
     */
    private void returnCoverageData(int m_rsrp, double m_ping, double m_jitter, int from) {
        if (mActiveTestResultsCallBack != null) {
            mActiveTestResultsCallBack.getCoveragePingJitter(new ActiveResultExtra(m_rsrp, m_ping, m_jitter, from));
        }
    }

    /**
     * Reads key=value tokens of the signal text and keeps the rsrp value, ignoring case; e.g.
     * rsrp=-95 sets m_rsrp to -95. Tokens without = are skipped, and a value that isn't a number
     * throws to getCellInfo.
     */
    private void getSignalParams(String s) {
        String[] split = s.split(" ");

        for (int i = 0; i < split.length; i++) {
            String keyval = split[i];
            String[] spl = keyval.split("=");
            if (spl.length <= 1) {
                continue;
            }
            String key = spl[0];
            String val = spl[1];

            if (key.equalsIgnoreCase("rsrp")) {
                m_rsrp = Integer.parseInt(val);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void getCellInfo(int pos) {

        try {
            // A null list or a missing index throws into the catch, which falls back to m_rsrp_2;
            // a null entry also falls back to it.
            CellInfo info = telephonyManager.getAllCellInfo().get(pos);
            if (info != null) {
                if (info instanceof CellInfoLte) {

                    CellSignalStrengthLte signal = ((CellInfoLte) telephonyManager.getAllCellInfo().get(pos)).getCellSignalStrength();

                    m_signal_strength = signal.toString();

                    getSignalParams(m_signal_strength);
                } else if (info instanceof CellInfoWcdma) {

                    CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) telephonyManager.getAllCellInfo().get(pos)).getCellSignalStrength();
                    m_rsrp = cellSignalStrengthWcdma.getDbm();

                    m_signal_strength = cellSignalStrengthWcdma.toString();
                } else if (info instanceof CellInfoGsm) {
                    CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) telephonyManager.getAllCellInfo().get(pos)).getCellSignalStrength();

                    m_rsrp = cellSignalStrengthGsm.getDbm();

                    m_signal_strength = cellSignalStrengthGsm.toString();
                }

                // Values of 999 and above are capped to 999, e.g. Integer.MAX_VALUE, which getDbm
                // returns when unavailable. A cell type not matched above keeps the earlier
                // m_rsrp.
                if (m_rsrp >= 999) {
                    m_rsrp = 999;
                }

            } else {
                m_rsrp = m_rsrp_2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            m_rsrp = m_rsrp_2;
        }
    }

    /**
     * Wi-Fi being enabled, even without a connection, selects the Wi-Fi branch. Results go into
     * static Constants, and REQUEST_FROM becomes request_from plus tech, e.g. NP_ANDR_4 on LTE.
     */
    private void checkCoverage() {
        //Coverage check
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled()) {
            //WiFi is On
            Constants.CONNECTIVITY_TYPE = "WiFi";
            getCoverageOfWiFi();
        } else {
            //WiFi is Off
            Constants.CONNECTIVITY_TYPE = "Cellular";
            getTechNew();
            getCellInfo(0);
        }

        Constants.CONNECTIVITY_TECH = tech;
        Constants.SIGNAL_LEVEL = String.valueOf(m_rsrp);
        Constants.REQUEST_FROM = request_from + tech;

        AppLogger.e(TAG, "checkCoverage() - tech - " + Constants.REQUEST_FROM);
    }

    /**
     * Writes the Wi-Fi RSSI to m_rsrp; frequencies above 5000 MHz give W5 and all others W2, e.g.
     * 5180 gives W5 and 2437 gives W2.
     */
    private void getCoverageOfWiFi() {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        m_rsrp = mWifiInfo.getRssi();
        int frequency = mWifiInfo.getFrequency();
        wifi_frequency = frequency / 1000;

        if (frequency > 5000) {
            tech = "W5";
        } else {
            tech = "W2";
        }
    }

    /**
     * NR gives 5, LTE 4 and IWLAN IWLAN; the UMTS and HSPA family gives 3; GPRS, EDGE, GSM and
     * CDMA give 2; any other type gives ER.
     */
    private void getTechNew() {
        tech = telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR ? "5" :
                telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE ? "4"
                        : telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN ? "IWLAN"
                        : telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP ? "3"
                        : telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GSM || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA ? "2"
                        : "ER";
    }

    @SuppressLint("MissingPermission")
    private void getMccMncNew() {
        try {

            // Below API 22 no lookup is made, and the current field values, NA at first, are
            // copied to Constants.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    // With exactly one active subscription, the get(1) calls below throw after the
                    // first SIM's values are set; the catch logs it and the second SIM keeps its
                    // earlier values. Zero subscriptions go to the backup.
                    if (subscriptionManager.getActiveSubscriptionInfoCount() >= 1) {
                        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        try {

                            mcc1 = String.valueOf(activeSubscriptionInfoList.get(0).getMcc());
                            mnc1 = String.valueOf(activeSubscriptionInfoList.get(0).getMnc());
                            operator1 = String.valueOf(activeSubscriptionInfoList.get(0).getCarrierName());

                            // A carrier name such as A | B keeps only A, trimmed.
                            if (operator1.contains("|")) {
                                StringTokenizer stringTokenizer = new StringTokenizer(operator1, "|");
                                operator1 = stringTokenizer.nextToken();
                                operator1 = operator1.trim();
                            }
                            if (operator1.equalsIgnoreCase("No service")) {
                                operator1 = "No Service";
                            }

                            mcc2 = String.valueOf(activeSubscriptionInfoList.get(1).getMcc());
                            mnc2 = String.valueOf(activeSubscriptionInfoList.get(1).getMnc());
                            operator2 = String.valueOf(activeSubscriptionInfoList.get(1).getCarrierName());

                            if (operator2.contains("|")) {
                                StringTokenizer stringTokenizer = new StringTokenizer(operator2, "|");
                                operator2 = stringTokenizer.nextToken();
                                operator2 = operator2.trim();
                            }
                            if (operator2.equalsIgnoreCase("No service")) {
                                operator2 = "No Service";
                            }

                        } catch (Exception ex) {
                            AppLogger.e(TAG, "getMccMncNew() - Error - " + ex);
                            ex.printStackTrace();
                        }
                    } else {
                        AppLogger.e(TAG, "getMccMncNew() - active subscription info <= 1");
                        getMccMncBackup();
                    }
                } else {
                    AppLogger.e(TAG, "getMccMncNew() - SubscriptionManager is NULL");
                    getMccMncBackup();
                }
            }
            // Copied only when nothing has thrown; the outer catch runs the backup without copying
            // to Constants.
            Constants.MCC1 = mcc1;
            Constants.MNC1 = mnc1;
            Constants.OPERATOR1 = operator1;
            Constants.MCC2 = mcc2;
            Constants.MNC2 = mnc2;
            Constants.OPERATOR2 = operator2;
        } catch (Exception ex) {
            AppLogger.e(TAG, "getMccMncNew() - " + ex);
            ex.printStackTrace();
            getMccMncBackup();
        }
    }

    private void setDefaultMccMncData() {
        mcc1 = "NA";
        mnc1 = "NA";
        mcc2 = "NA";
        mnc2 = "NA";
        operator1 = "NA";
        operator2 = "NA";
    }

    /**
     * Uses the network operator string: the first three characters are the MCC and the rest the
     * MNC, e.g. 123456 gives 123 and 456. An empty string or any exception resets all six fields
     * to NA, while success leaves the second SIM fields as they are.
     */
    private void getMccMncBackup() {
        try {
            String mccMncStr = "";
            String operatorName = "";
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mccMncStr = manager.getNetworkOperator();
            operatorName = manager.getNetworkOperatorName();
            AppLogger.e(TAG, "getMccMncBackup() - MccMnc - " + mccMncStr);
            AppLogger.e(TAG, "getMccMncBackup() - OperatorName - " + operatorName);

            if (!TextUtils.isEmpty(mccMncStr)) {
                mcc1 = mccMncStr.substring(0, 3);
                mnc1 = mccMncStr.substring(3);
                operator1 = operatorName;

                if (operator1.contains("|")) {
                    StringTokenizer stringTokenizer = new StringTokenizer(operator1, "|");
                    operator1 = stringTokenizer.nextToken();
                    operator1 = operator1.trim();
                }
            } else {
                setDefaultMccMncData();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            setDefaultMccMncData();
        }
    }

    @Override
    public void onDestroy() {
        // The running flags are cleared before timers and threads are cancelled, so a tick or
        // sprout already in progress stops rescheduling; a -100 report then goes to the callback.
        AppEventBus.unregister(this);
        compositeDisposablePingCheck.dispose();
        Constants.IS_DOWNLOAD_RUNNING = false;
        Constants.IS_UPLOAD_RUNNING = false;
        changeStartStopTextInMainScreen();
        stopDownloadTestTimer();
        stopUploadTestTimer();
        stopAllDownloadTasks();
        stopAllUploadTasks();
        stopServerSelectionTimer();
        stopGetResultsRITestTimer();
        if (disposableLocalServerCheck != null) {
            disposableLocalServerCheck.dispose();
        }
        // Stops the signal-strength updates registered in setupPhoneStateListener.
        telephonyManager.listen(mCellInfoProvider, PhoneStateListener.LISTEN_NONE);
        // Reset so a later run starts again with the multi-server pass.
        Constants.IS_DR_TEST_ATTEMPTED = false;

        // Only requests tagged with TAG are cancelled: the servers list, the RI trigger and the RI
        // results requests. The queue is then stopped as a whole.
        mRequestQueue.cancelAll(TAG);
        mRequestQueue.stop();
        super.onDestroy();
    }

    private void changeStartStopTextInMainScreen() {
        returnData(-100, -100, -100, -100, -100, -100, -100);
    }


    /**
     * Runs ping with PING_COUNT packets 0.4 s apart and blocks until its output ends. All output
     * lines are joined without separators before parsing. It always returns 0; results go out
     * through processPingResponse.
     */
    public int checkPingOfFastestServer(String host, int from) throws IOException {
        AppLogger.e(TAG, "checkPingOfFastestServer() - START");
        String cmd = "ping -i 0.4 -c " + Constants.PING_COUNT + " " + host;
        AppLogger.e(TAG, "checkPingOfFastestServer() - " + cmd);
        long startTimePing = System.currentTimeMillis();
        String output = "";

        Process process = Runtime.getRuntime().exec(cmd);

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String echo;
        while ((echo = reader.readLine()) != null) {
            output += echo;
        }
        reader.close();
        AppLogger.e(TAG, "checkPingOfFastestServer() - " + "END");

        processPingResponse(startTimePing, output, from);

        return 0;
    }

    /**
     * Parses the joined ping output, e.g. a summary of 12.3/15.6/20.1/2.4 ms gives a ping of 12
     * and a jitter of 3 after rounding 3.3. Output without a summary gives 0 for both, and any
     * parse error is only printed.
     */
    public void processPingResponse(long startTimePing, String output, int from) {
        try {
            int idx1 = output.indexOf("% packet loss");
            int idx2 = output.indexOf("rtt min/avg/max/mdev =");

            if (idx2 > 0) {
                // skip "rtt min/avg/max/mdev = " and split the min/avg/max/mdev values
                String rttPing = output.substring(idx2 + 23);
                String[] rtts = rttPing.split("/");
                // e.g. the array becomes 12.3, 15.6, 20.1 and 2.4 ms; only the first two parts are
                // used below.
                rttPacket = rtts;
            } else {
                rttPacket[0] = "0";
                rttPacket[1] = "0";
                rttPacket[2] = "0";
            }

            if (idx1 > 0) {
                // Takes the three characters before % packet loss and drops commas and spaces,
                // e.g. ", 0" gives 0 and 100 stays 100; packetLoss[0] then holds that number.
                String lossValue = output.substring(idx1 - 3, idx1).replaceAll("(,)|(,,)|( )", "");

                String[] conts = (lossValue + output.substring(idx1)).split("%");
                packetLoss = conts;
            } else {
                packetLoss[0] = "0";
            }

            // jitter = avg - min
            double minPing = Double.valueOf(rttPacket[0]);
            m_jitter = Double.valueOf(rttPacket[1]) - minPing;
            m_ping = Utils.roundNoDecimals(minPing);
            m_jitter = Utils.roundNoDecimals(m_jitter);

            returnCoverageData(m_rsrp, m_ping, m_jitter, from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
