/*
 * Chooses a call-recording folder path for the current phone from its manufacturer and model.
 * getRecFilePath stores Build.MANUFACTURER and Build.MODEL in static fields, then calls the helper
 * for that manufacturer, which writes the static filepath that getRecFilePath returns. Makers or
 * models not listed produce an "unknown_device" value.
 */
package com.ixnebex.netpulsemain.utils;

import android.os.Build;

public class DeviceDetails {

    public static String device_manufacturer = "";
    public static String device_model = "";
    public static String filepath = "";

    /**
     * The helpers read device_model, so calling one directly, without going through this method,
     * uses whatever model the field last held.
     */
    public static String getRecFilePath() {
        device_manufacturer = Build.MANUFACTURER;
        device_model = Build.MODEL;
        // Matching ignores case, so "samsung" and "SAMSUNG" both take the Samsung branch.
        if(device_manufacturer.equalsIgnoreCase("Asus")) getRecFileForAsus();
        else if(device_manufacturer.equalsIgnoreCase("Honor")) getRecFileForHonor();
        else if(device_manufacturer.equalsIgnoreCase("OnePlus")) getRecFileForOnePlus();
        else if(device_manufacturer.equalsIgnoreCase("Oppo")) getRecFileForOppo();
        else if(device_manufacturer.equalsIgnoreCase("Samsung")) getRecFileForSamsung();
        else if(device_manufacturer.equalsIgnoreCase("Vivo")) getRecFileForVivo();
        else if(device_manufacturer.equalsIgnoreCase("Xiaomi")) getRecFileForXiaomi();
        else filepath = "unknown_device";
        return filepath;
    }


    public static void getRecFileForAsus()
    {
        if(device_model.equalsIgnoreCase("ASUS_Z00LD"))
            filepath = "/callrecordings/";
        else
            filepath = "unknown_device";
    }

    public static void getRecFileForHonor()
    {
        if(device_model.equalsIgnoreCase("RNE-L22"))
            filepath= "/callRecordersApp/";
        else
            filepath = "unknown_device";
    }

    public static void getRecFileForOnePlus()
    {
        if(device_model.equalsIgnoreCase("ONEPLUS A6000"))
            filepath= "/Record/PhoneRecord/";
        else
            filepath = "unknown_device";
    }

    public static void getRecFileForOppo()
    {
        if(device_model.equalsIgnoreCase(""))
            filepath= "/Call Recordings/";
        else
            filepath = "unknown_device";
    }

    /**
     * Samsung and Xiaomi get a fixed path whatever the model; each of the other helpers matches
     * one exact model name, ignoring case.
     */
    public static void getRecFileForSamsung()
    {
        filepath = "/Call/";
    }

    public static void getRecFileForVivo()
    {
        if(device_model.equalsIgnoreCase("vivo 1601"))
            filepath= "Call";
        else
            filepath = "unknown_device/";
    }

    public static void getRecFileForXiaomi()
    {
        filepath= "/MIUI/sound_recorder/call_rec/";
    }




}
