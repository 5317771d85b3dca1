/*
 * Static helpers used across the app: network and running-service checks, rounding done by
 * formatting with DecimalFormat and parsing the text back, time and date formatting, package
 * version lookup, sorting maps by value, and hex conversion. The hex helpers feed encryptIt and
 * decryptIt, which take the AES key as a hex string and carry ciphertext as uppercase hex, so
 * output from encryptIt can go straight into decryptIt with the same key.
 */
package com.ixnebex.netpulsemain.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever the system reports any active network, without checking whether that
        // network is actually connected.
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }


    public static double roundOneDecimal(double value) {

        // US symbols make the decimal point a dot, which Double.valueOf needs; a comma-decimal
        // locale would make the parse throw. DecimalFormat rounds half-even, so 3.14159 gives 3.1
        // and 2.25 gives 2.2.
        return Double.valueOf(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
    }

    public static String roundOneDecimals(double value) {
        // Uses the default locale and keeps at least two integer digits, so 5.26 gives "05.3".
        return new DecimalFormat("00.0").format(value);
    }

    public static double roundNoDecimals(double value) {

        // Half-even rounding sends ties to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
        return Double.valueOf(new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
    }

    public static String millisToMMSS(long durationInMillis) {
        // Keeps only the minutes within the hour and the seconds within the minute, dropping
        // hours: 3,725,000 ms is 62 minutes and 3,725 seconds, so 62 - 60 = 2 and 3,725 - 3,720 =
        // 5, giving "02:05".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMillis)), TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis)));

    }


    public static float roundTwoDecimals(float value) {

        // The float is widened to double for formatting and the text is parsed back with
        // Float.valueOf, so 12.3456f gives 12.35.
        return Float.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
    }

    public static double roundTwoDecimals(double value) {

        return Double.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
    }


    public static String createDataSize(int msgSize) {
        // Presized to msgSize so the builder never regrows; 0 gives an empty string, and a
        // negative size throws from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder(msgSize);
        for (int i = 0; i < msgSize; i++) {
            sb.append('a');
        }
        return sb.toString();
    }

    public static int getVersionCodeByPackageName(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packagename, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionNameByPackageName(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packagename, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.0.0";
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.ixnebex.netpulsemain", 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.0.0";
        }

    }

    public static boolean isServiceRunning(String serviceClassName, Context context) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report; the loop then
        // needs the fully qualified class name to match exactly.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        String serviceClassNameT;

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            serviceClassNameT = runningServiceInfo.service.getClassName();
            if (serviceClassNameT.equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmulator() {


        // True as soon as any one Build field matches a pattern typical of emulator images.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }


    public static HashMap<String, Long> sortByValue(HashMap<String, Long> hm) {


        // Create a list from elements of HashMap
        List<Map.Entry<String, Long>> list =
                new LinkedList<Map.Entry<String, Long>>(hm.entrySet());

        // Sort the list
        Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
            // Ascending by value, and values must be non-null since compareTo is called on them;
            // Collections.sort is stable, so equal values keep the HashMap's iteration order.
            public int compare(Map.Entry<String, Long> o1,
                               Map.Entry<String, Long> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // put data from sorted list to hashmap
        HashMap<String, Long> temp = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, Long> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    public static HashMap<String, Long> sortByValueMax3(HashMap<String, Long> hm) {
        // Create a list from elements of HashMap
        List<Map.Entry<String, Long>> list =
                new LinkedList<Map.Entry<String, Long>>(hm.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> (o1.getValue()).compareTo(o2.getValue()));

        // put at most the first 3 entries of the sorted list into the map
        HashMap<String, Long> temp = new LinkedHashMap<String, Long>();
        // Keeps the three smallest values: {a=40, b=10, c=30, d=20} yields b, d, c; a map with
        // fewer than three entries comes back whole, and an empty map gives an empty map.
        for (int i=0; i<3 && i<list.size(); i++) {
            temp.put(list.get(i).getKey(), list.get(i).getValue());
        }
        return temp;
    }


    public static byte[] hexStringToByteArray(String s) {
        // Two hex digits per byte, so an odd trailing character is dropped by the integer
        // division; a non-hex pair makes parseInt throw NumberFormatException.
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int start = i * 2;
            // parseInt yields 0 to 255 and the cast wraps values above 127, so "0AFF" becomes {10,
            // -1}.
            data[i] = (byte) Integer.parseInt(s.substring(start, start + 2), 16);
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns negative bytes back into 0 to 255, and values below 16 get a
            // leading '0' so each byte takes two characters: {10, -1} becomes "0AFF".
            int v = b[i] & 0xff;

            if (v < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    public static String encryptIt(String value, String authToken)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The decoded key must be 16, 24 or 32 bytes (32, 48 or 64 hex characters) for AES,
        // otherwise init throws InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(hexStringToByteArray(authToken), "AES");
        Cipher mCipher = Cipher.getInstance("AES");
        mCipher.init(Cipher.ENCRYPT_MODE, keySpec, mCipher.getParameters());
        // getBytes uses the platform default charset, and decryptIt rebuilds the string with the
        // same default, so a round trip on one device restores the text.
        byte[] encrypted = mCipher.doFinal(value.getBytes());
        return byteArrayToHexString(encrypted);

    }

    public static String decryptIt(String value, String authToken)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(hexStringToByteArray(authToken), "AES");
        Cipher mCipher = Cipher.getInstance("AES");
        mCipher.init(Cipher.DECRYPT_MODE, keySpec);
        // value must be in the hex form that encryptIt produces, since it is turned back into
        // bytes before decryption.
        byte[] decrypted = mCipher.doFinal(hexStringToByteArray(value));
        return new String(decrypted);

    }


    public static String getForegroundTaskName(Context context) {
        //Given a context, will return the Application lable for the package in foreground.
        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            // Any failure, such as an empty task list or a failed package lookup, is caught below
            // and gives an empty string.
            String packageName = tasks.get(0).topActivity.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return "";
        }

    }


    public static boolean openApp(Context context, String packagename) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packagename);
            // A null intent means the package has no launchable activity; false is also returned
            // if starting the activity throws.
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static String getDateAndTimeFromTimeStamp(long timestamp, String format) {

        Date date = new Date(timestamp);
        // The timestamp is in milliseconds since the epoch and is formatted in the default time
        // zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return  sdf.format(date);
    }


    public static String formatDate(String date) {
        // The quoted 'Z' is matched as a literal letter, not read as a zone, so the time is taken
        // in the default time zone; input that does not match is returned unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date dateD = null;
        try {
            dateD = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        // MMM gives the month's short name in the default locale.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MMM-dd");
        return ft.format(dateD);

    }


    public static int isTimeAutomatic(Context c) {
        try {
            // Returns the stored setting, 1 when automatic time is on and 0 when off; a missing
            // setting also yields 0.
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int isTimeZoneAutomatic(Context c) {
        try {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public static String encodeToBase64String(String input) {
        byte[] data = input.getBytes(StandardCharsets.UTF_8);
        // Base64.DEFAULT wraps long output into lines and ends it with a newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }



    public static String getMacAdd(){

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is used; if none exists the loop ends and "0" is
                // returned, as it also is after any exception.
                if (!intf.getName().equalsIgnoreCase("wlan0"))continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Bytes are written as lowercase hex without zero padding, so 0x0A appears as "a",
                // and the final colon is removed below.
                for (byte aMac : mac) buf.append(Integer.toHexString(aMac&0xFF) + ":");
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0";
    }




}
