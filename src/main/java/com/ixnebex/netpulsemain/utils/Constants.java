/*
 * Holds app-wide settings and state as public static fields that any class can read and overwrite
 * at run time: test flags, server and thread counts, speed-meter values, timers, payload names,
 * and network and location details that start as "NA". Apart from REQUEST_ALL_PERMISSIONS, fields
 * declared directly in the class are not final, so a value may differ from its initializer once
 * the app has run. The nested interfaces hold true constants, because interface fields are
 * implicitly static and final.
 */
package com.ixnebex.netpulsemain.utils;

import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;

public class Constants {


    /**
     * Receiver for results from ActiveTestForegroundService; it stays null until assigned, so
     * readers must check it before calling it.
     */
    public static ActiveTestForegroundService.ActiveTestResults ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND;
    public static boolean SHOW_TEST_RESULTS = false;
    /**
     * Flags start false and are switched by the running test code; being plain statics, they keep
     * their last value until written again.
     */
    public static boolean IS_DOWNLOAD_RUNNING = false;
    public static boolean IS_UPLOAD_RUNNING = false;
    public static boolean AUTO_START_TEST = false;
    public static boolean IS_DR_TEST_ATTEMPTED = false;
    /**
     * Default server and thread counts for a test; the DR_ prefixed fields below hold a separate,
     * smaller set of counts.
     */
    public static int NUMBER_OF_SERVERS = 3;
    public static int NUMBER_OF_THREADS_PER_SERVER_DOWNLOAD = 3;
    public static int NUMBER_OF_THREADS_PER_SERVER_UPLOAD = 4;
    public static int TOTAL_NUMBER_OF_THREADS_UPLOAD = 15;
    public static int TOTAL_NUMBER_OF_THREADS_DOWNLOAD = 15;
    public static int DR_NUMBER_OF_SERVERS = 1;
    public static int DR_NUMBER_OF_THREADS_PER_SERVER_UPLOAD = 3;
    public static int DR_NUMBER_OF_THREADS_PER_SERVER_DOWNLOAD = 3;
    public static int MAX_ROTATION_ON_METER_IN_DEGREES = 240;
    public static int MAX_SPEED_ON_METER_IN_MB = 2000;
    public static float DEGREE_CONSTANT_FOR_METER = 30.3f;
    public static float MAX_ROTATION_ON_METER_CONSTANT = 2.4f;
    public static float DELTA_ANGLE_DIFF = 30.0f;
    public static float DEFAULT_NEEDLE_STATE_IN_DEGREES = -30.0f;
    /**
     * Left at the int default of 0 until something assigns it.
     */
    public static int RI_TOKEN_FOR_STATUS;
    public static String RI_MESSAGE_FOR_FAIL = "Already Running";
    public static long RI_WAIT_FOR_RESULT_TIMER = 50000;
    public static long RI_RETRY_FOR_RESULT_TIMER = 10000;
    /**
     * Patterns in SimpleDateFormat syntax, usable as the format argument of
     * Utils.getDateAndTimeFromTimeStamp; HH gives a 24-hour clock.
     */
    public static String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static String TIME_FORMAT_HH_mm_ss = "HH:mm:ss";

    public static String CONNECTIVITY_TECH = "NA";
    public static String MCC1 = "NA";
    public static String MNC1 = "NA";
    public static String MCC2 = "NA";
    public static String MNC2 = "NA";
    public static String OPERATOR1 = "NA";
    public static String OPERATOR2 = "NA";
    public static String SIGNAL_LEVEL = "NA";
    public static long SERVER_SELECTION_TIMER = 2000; // ms
    public static int TOTAL_TEST_TIME_IN_SEC = 20; // secs
    public static int MOVING_TIME_FRAME_IN_SEC = 6; // secs
    public static int PING_COUNT = 5;


    /**
     * Payload names and byte counts are separate fields and neither is derived from the other, so
     * changing a file name does not change its size value.
     */
    public static String DOWNLOAD_PAYLOAD = "50MB.bin";
    public static long DOWNLOAD_PAYLOAD_IN_BYTES = 1000000000L;
    public static String UPLOAD_PAYLOAD = "150MB.bin";
    public static long UPLOAD_PAYLOAD_IN_BYTES = 150000000L;
    public static String SORT_SERVERS_BASED_ON = "HTTPS";
    public static long DOWNLOAD_TEST_TIME_IN_SEC = 20;
    public static int MAX_TIME_FOR_THREADS_SPROUT_IN_SEC = 8;
    public static int THREADS_SPROUT_CHECK_TIME_IN_SEC = 1;
    public static long THREADS_SPROUT_CHECK_TIMER = 1000; // ms
    /**
     * Counters start at zero and keep whatever value was last stored, so a test that uses them has
     * to reset them itself.
     */
    public static int TOTAL_THREADS_SPROUTED_DURING_DOWNLOAD_TEST = 0;
    public static int TOTAL_THREADS_SPROUTED_DURING_UPLOAD_TEST = 0;
    public static String CHECK_SCREENSHOT_FILENAME = "NetPulse.jpg";
    public static String CHECK_SCREENSHOT_FILEPATH = "/sdcard/";
    public static String CHECK_SCREENSHOT_FOLDER_NAME = "TestRunnerDownload";
    public static String LATITUDE = "NA";
    public static String LONGITUDE = "NA";
    public static String CONNECTIVITY_TYPE = "NA";
    public static String REQUEST_FROM = "NP_ANDR";


    /**
     * Interface fields are implicitly public, static and final, so unlike the class fields above
     * these values cannot be reassigned.
     */
    public static interface ACTIONS_FOR_FOREGROUND_SERVICE {
        public static String ACTION_START_FOREGROUND_SERVICE = "startForeGroundService";
        public static String ACTION_START_NO_FOREGROUND_SERVICE = "noForeGroundService";

    }


    public static interface NOTIFICATION_IDS {
        public static int FOREGROUND_SERVICE_NOTIFICATION_ID = 2999;
        public static int UPLOAD_CALL_REC_SERVICE_NOTIFICATION_ID = 3999;
        public static int UPLOAD_PASSIVE_NOTIFICATION_ID = 2001;
        /**
         * Channel ids are strings, as Android notification channels require, while the
         * notification ids above are ints.
         */
        public static String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "2998";
        public static String UPLOAD_CALL_REC_SERVICE_NOTIFICATION_CHANNEL_ID = "3998";
        int LOCATION_ALERT_NOTIFICATION = 2002;
    }


    public static interface PAYLOAD_FILE_NAMES {

        public static String PAYLOAD_10_MB = "10MB.dat";
        public static String PAYLOAD_20_MB = "20MB.bin";
        public static String PAYLOAD_50_MB = "50MB.bin";
        public static String PAYLOAD_150_MB = "150MB.bin";
        public static String PAYLOAD_1_GB = "1g.bin";


    }


    public static interface PermissionConstants {
        public static final int REQUEST_ALL_PERMISSIONS = 1001;
    }

    public static interface LOCATION_PARAMS {
            float MIN_DIST_IN_MTRS = 50.0f ;  //meters
            long LOC_FETCHING_INTERVAL = 20000;
            long FASTEST_LOC_FETCHING_INTERVAL = 20000;
    }



    /**
     * Integer codes for which link a speed test covers; ResultSpeedType below reuses the numbers 1
     * to 3 with a different meaning, so the two sets must not be mixed.
     */
    public static interface SpeedTestZone {
            int PHONE_TO_INTERNET = 1;
            int PHONE_TO_ROUTER = 2;
            int ROUTER_TO_INTERNET = 3;
    }

    public static interface ResultSpeedType {
            int DOWNLOAD = 1;
            int UPLOAD = 2;
            int BOTH = 3;
    }


    public static interface SharedPrefKeys {
        /**
         * Key under which the login flag is stored; SharedPrefHandler.isLoginDone reads it with a
         * default of false.
         */
        String IS_LOGIN_DONE = "IS_LOGIN_DONE";
    }



}
