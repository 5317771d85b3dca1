package com.ixnebex.netpulsemain.utils;

import android.Manifest;

public class Defines {

    // Set at run time from the native library and from the servers list.
    public static String GET_SERVERS_LIST_URL = "";
    public static String SEND_RESULTS_URL = "";
    public static String DR_SERVER_API = "";
    public static String RI_TEST_TRIGGER_API = "";
    public static String RI_RESULTS_API = "";

    public static String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.FOREGROUND_SERVICE
    };
}
