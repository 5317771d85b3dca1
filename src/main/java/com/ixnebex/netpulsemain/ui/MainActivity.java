/*
 * Runs the network speed test screen: it resets the gauge and per-zone results, starts
 * ActiveTestForegroundService, and shows the samples the service reports. onCreate registers the
 * activity in Constants.ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND so the service can call it, then
 * turns each callback into a Handler message (codes 1 to 9) that is handled on the main thread.
 * There the needle, speed text, zone indicators and dialogs are updated, and readings are
 * collected per zone in resultMapSpeedTestZone. When the final result arrives, openResultsActivity
 * writes that map through FileService on an IO thread, then opens ResultsActivity and finishes.
 * Static Constants flags (IS_DOWNLOAD_RUNNING, IS_UPLOAD_RUNNING, AUTO_START_TEST,
 * SHOW_TEST_RESULTS) are shared with other code and decide which samples are shown and when
 * navigation happens.
 */
package com.ixnebex.netpulsemain.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixnebex.netpulsemain.R;
import com.ixnebex.netpulsemain.bus.AppEvent;
import com.ixnebex.netpulsemain.bus.AppEventBus;
import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.ActiveResult;
import com.ixnebex.netpulsemain.database.model.ActiveResultExtra;
import com.ixnebex.netpulsemain.database.model.Result;
import com.ixnebex.netpulsemain.services.ActiveTestForegroundService;
import com.ixnebex.netpulsemain.utils.AppAlert;
import com.ixnebex.netpulsemain.utils.AppLogger;
import com.ixnebex.netpulsemain.utils.Constants;
import com.ixnebex.netpulsemain.utils.Defines;
import com.ixnebex.netpulsemain.utils.SharedPrefHandler;
import com.ixnebex.netpulsemain.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The service reports through the ActiveTestResults interface. Each callback either writes into
 * resultMapSpeedTestZone directly or passes its data to handler, so views are only touched from
 * handleMessage.
 */
public class MainActivity extends AppCompatActivity implements ActiveTestForegroundService.ActiveTestResults {
    public static final String TAG = "MainActivity";
    /**
     * Holds the save-then-navigate subscription from openResultsActivity. Disposing it in
     * onDestroy keeps a pending save from starting ResultsActivity after this screen is gone.
     */
    public CompositeDisposable disposable = new CompositeDisposable();
    public Context mContext;
    public Handler handler;
    public Intent mServiceIntent;
    public Intent mUploadCallRecServiceIntent;
    public SharedPreferences.Editor mEditor;
    public SharedPrefHandler mSharedPrefHandler;
    public String version_name;
    /**
     * Refreshed from isActiveTestRunning in onResume and checkAutoStartTest; it decides whether a
     * new test may be started.
     */
    public boolean is_active_service_running = false;

    public TextView dl_speed_tv, ul_speed_tv,
            download_text_tv, upload_text_tv, tv_download_speed_testing, tv_upload_speed_testing, tv_from_and_to,
            coverage_tv, ping_tv, jitter_tv;

    public ImageView needle_iv, iv_circular_device_first, iv_circular_device_second, iv_circular_device_third, iv_from, iv_to,
            start_stop_test_iv, download_symbol_iv, upload_symbol_iv,
            iv_indicator_1, iv_indicator_2, iv_indicator_3;

    public String key;
    public String errorMsg;

    /**
     * Last absolute angle computed by calculateDegreesForRotationAnimation, after
     * Utils.roundTwoDecimals. The next call measures its delta from this value, and
     * moveNeedleByDegrees applies it, minus 30, when its animation ends.
     */
    public float position_of_needle = 0;

    public Timer finishOldServiceTimer;

    /**
     * Top speeds from the latest download and upload samples; they are cast to float and fed to
     * the log-scale needle mapping.
     */
    public double last_top_dl_speed = 0;
    public double last_top_ul_speed = 0;

    /**
     * Set by getWaitForRITest. A value of 1 shows the non-cancelable waiting dialog; any other
     * value dismisses it and resets the field to 0.
     */
    public int wait_for_ri_test = 0;

    public MainActivity mMainActivity;

    public native String k();

    /**
     * One Result per test zone, keyed by the Constants.SpeedTestZone values and filled by
     * resetResultMap. Readers call get and use the value at once, so those three keys must be
     * present before the service reports. getCoveragePingJitter and openResultsActivity lock on
     * this map.
     */
    public Map<Integer, Result> resultMapSpeedTestZone = new HashMap<>(3);
    /**
     * Start angles for the next download and upload sweeps. They are set when a sweep finishes and
     * set back to 0 on a zone change.
     */
    public float last_degree_dl;
    public float last_degree_ul;

    /**
     * Kept as fields so they can be dismissed later by startDownloadWave,
     * methodToCallAfterWaitForRITestResults and hideAllAlertDialogs.
     */
    public AlertDialog alertDialogConnectingToServers,
            alertDialogShowErrorMsg,
            alertDialogWaitingForRITestResults;

    static {
        // Runs once when the class loads, so the library is loaded before onCreate calls the
        // native method.
        System.loadLibrary("native-lib");
    }


    /**
     * Class.toString returns "class " followed by the fully qualified name. Removing that prefix
     * gives the plain class name that isServiceRunning compares against.
     */
    private boolean isActiveTestRunning() {
        return isServiceRunning(ActiveTestForegroundService.class.toString().replaceFirst("class ", ""), mContext);
    }

    /**
     * Pressing back does nothing here. The user leaves through the stop button or the error
     * dialog, both of which go through goToHomeActivity.
     */
    @Override
    public void onBackPressed() {
        // back press is disabled on this screen
    }

    /**
     * All six permissions must be granted for the check to pass. If any one is missing, the whole
     * Defines.permissions set is requested, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkForPermissions() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE)
                        == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_NETWORK_STATE)
                        == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE)
                        == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE)
                        == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.FOREGROUND_SERVICE)
                        == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            methodsToCallAfterPermissions();
        } else {
            // ask for permission
            ActivityCompat.requestPermissions(mMainActivity, Defines.permissions,
                    Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS);
        }

    }

    private void methodsToCallAfterPermissions() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        setupToolbar();

        // mContext must be set before checkForPermissions and the service helpers use it.
        // Registering this activity in Constants is what lets the service call back into it.
        mContext = this;
        mMainActivity = this;
        key = k();
        Constants.ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND = this;

        // Only API levels above Lollipop, meaning 22 and up, go through the permission check.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            checkForPermissions();
        } else {
            // permission granted
            methodsToCallAfterPermissions();
        }

        // Order matters: views are bound before callAfterStartTestClick resets them, and the
        // handler exists before the service is started and begins posting results.
        initializeVariablesNew();
        setHandler();
        callAfterStartTestClick();
    }

    /**
     * The action bar's own title is blanked, and the app name is shown in a custom TextView inside
     * the toolbar layout. getSupportActionBar is non-null here because setSupportActionBar has
     * just run.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        TextView tv_toolbar_title = toolbar.findViewById(R.id.tv_toolbar_title);
        tv_toolbar_title.setText(R.string.app_name);
    }

    /**
     * Only the views below are looked up. Fields that are not assigned here remain null.
     */
    private void initializeVariablesNew() {
        start_stop_test_iv = findViewById(R.id.iv_stop_test);

        needle_iv = findViewById(R.id.iv_needle);

        dl_speed_tv = findViewById(R.id.tv_download_speed);
        ul_speed_tv = findViewById(R.id.tv_upload_speed);
        download_text_tv = findViewById(R.id.tv_download_speed_title);
        upload_text_tv = findViewById(R.id.tv_upload_speed_title);

        tv_download_speed_testing = findViewById(R.id.tv_download_speed_testing);
        tv_upload_speed_testing = findViewById(R.id.tv_upload_speed_testing);

        iv_indicator_1 = findViewById(R.id.iv_indicator_1);
        iv_indicator_2 = findViewById(R.id.iv_indicator_2);
        iv_indicator_3 = findViewById(R.id.iv_indicator_3);

        iv_circular_device_first = findViewById(R.id.iv_circular_device_first);
        iv_circular_device_second = findViewById(R.id.iv_circular_device_second);
        iv_circular_device_third = findViewById(R.id.iv_circular_device_third);

        iv_from = findViewById(R.id.iv_from);
        iv_to = findViewById(R.id.iv_to);
        tv_from_and_to = findViewById(R.id.tv_from_and_to);

        // The stop button leaves the test. finish() leads to onDestroy, which clears the running
        // flags and stops the service.
        start_stop_test_iv.setOnClickListener(view -> {
            goToHomeActivity();
        });
    }

    /**
     * The running flags are cleared first, so any sample that arrives afterwards is ignored by
     * setActiveResults. stopOldService can only stop the service if
     * startActiveTestForegroundService has already created mServiceIntent.
     */
    private void callAfterStopTestClick() {
        Constants.IS_DOWNLOAD_RUNNING = false;
        Constants.IS_UPLOAD_RUNNING = false;
        stopOldService();
    }

    /**
     * AUTO_START_TEST is used once: it is reset to false before acting, so later onResume calls do
     * not start a second test. If a test service is already running, it is stopped instead of
     * started.
     */
    private void checkAutoStartTest() {
        if (Constants.AUTO_START_TEST) {
            Constants.AUTO_START_TEST = false;
            upload_text_tv.setTextColor(getResources().getColor(R.color.colorGrey));
            is_active_service_running = isActiveTestRunning();

            needle_iv.setRotation(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES);
            if (!is_active_service_running) {
                callAfterStartTestClick();
            } else {
                callAfterStopTestClick();
            }
        }
    }

    /**
     * The UI and the result map are reset before the service starts, so the first samples find a
     * Result object for every zone.
     */
    private void callAfterStartTestClick() {
        clearPrevResultValues();

        collectInputValues();
    }


    /**
     * Passing -1 means no zone. All three indicators are switched off, the from and to icons are
     * hidden, and the status shows the initializing text.
     */
    private void clearPrevResultValues() {
        Constants.IS_DR_TEST_ATTEMPTED = false;
        showRouterToInternetUI(false);
        resetSpeedUI();
        download_text_tv.setTextColor(getResources().getColor(R.color.colorWhite));
        upload_text_tv.setTextColor(getResources().getColor(R.color.colorWhite));

        lightIndicators(-1);
        displayCurrentTestDevices(-1);

        resetResultMap();
    }

    private void collectInputValues() {
        startActiveTestForegroundService();
    }

    private void goToHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Speeds above 1 are mapped on a log10 scale using DEGREE_CONSTANT_FOR_METER and
     * MAX_ROTATION_ON_METER_CONSTANT. Speeds of 1 or below are mapped linearly up to
     * MAX_SPEED_ON_METER_IN_MB. Either result is then shifted down by DELTA_ANGLE_DIFF.
     */
    private float calculateDegreesForNeedle(float value) {
        float angleRotation;
        float logValue;

        if (value > 1) {
            logValue = (float) Math.log10(value);
            angleRotation = logValue * Constants.DEGREE_CONSTANT_FOR_METER * Constants.MAX_ROTATION_ON_METER_CONSTANT;
        } else {
            angleRotation = (Constants.MAX_ROTATION_ON_METER_IN_DEGREES * value) / Constants.MAX_SPEED_ON_METER_IN_MB;
        }

        angleRotation = angleRotation - Constants.DELTA_ANGLE_DIFF;
        return angleRotation;
    }

    /**
     * Linear within each decade, 60 degrees per decade. For example, 5 gives 60 + 4*60/9 ≈ 86.7
     * and 50 gives 120 + 40*60/90 ≈ 146.7 (the true log version gives 161.9 for 50). Values of
     * 1000 and above give 240, and the result is then shifted down by DELTA_ANGLE_DIFF.
     */
    private float calculateDegreesForNeedleRayo(float value) {
        float angleRotation;

        if (value < 1) {
            angleRotation = value * 60;
        } else if (value < 10) {
            angleRotation = 60 + (((value - 1) * 60) / 9);
        } else if (value < 100) {
            angleRotation = 120 + (((value - 10) * 60) / 90);
        } else if (value < 1000) {
            angleRotation = 180 + (((value - 100) * 60) / 900);
        } else {
            angleRotation = 240;
        }

        angleRotation = angleRotation - Constants.DELTA_ANGLE_DIFF;
        return angleRotation;
    }

    /**
     * Log scale with 60 degrees per decade from 0.1 up to 1000. For example, 0.1 gives log10(1) =
     * 0, 1 gives 60, 10 gives 120, 100 gives 180, and 50 gives 60 * log10(500), about 161.9.
     * Values below 0.1 stay at 0 and values of 1000 and above are pinned at 240.
     */
    private float calculateDegreesForNeedleRayoLatest(float value) {
        // Starting from 0 also covers NaN, since NaN fails all three comparisons. No
        // DELTA_ANGLE_DIFF shift is applied here, and this is the mapping that the download and
        // upload updates use.
        float angleRotation = 0;

        if (value < 0.1) {
            angleRotation = 0;
        } else if (value < 1000) {
            double logValue = Math.log10(value * 10);
            angleRotation = (float) (60 * logValue);
        } else if (value >= 1000) {
            angleRotation = 240;
        }
        return angleRotation;
    }

    /**
     * Same log mapping as calculateDegreesForNeedleRayoLatest, with DELTA_ANGLE_DIFF subtracted at
     * the end. For example, 10 gives 120 minus that offset.
     */
    private float calculateDegreesForNeedleRayoNew(float value) {
        float angleRotation = 0;

        if (value < 0.1) {
            angleRotation = 0;
        } else if (value < 1000) {
            double logValue = Math.log10(value * 10);
            angleRotation = (float) (60 * logValue);
        } else if (value >= 1000) {
            angleRotation = 240;
        }
        angleRotation = angleRotation - Constants.DELTA_ANGLE_DIFF;
        return angleRotation;
    }

    /**
     * Maps the speed linearly onto the gauge and returns how far the needle must turn: the
     * unrounded new angle minus the stored position_of_needle, passed through
     * Utils.roundTwoDecimals. The rounded absolute angle is stored as the next starting point, so
     * calls must come in sample order.
     */
    private float calculateDegreesForRotationAnimation(float value) {
        float angleRotationTemp = (Constants.MAX_ROTATION_ON_METER_IN_DEGREES * value) / Constants.MAX_SPEED_ON_METER_IN_MB;
        float delta_change = angleRotationTemp - position_of_needle;

        float angleRotation = Utils.roundTwoDecimals(angleRotationTemp);
        float deltaChange = Utils.roundTwoDecimals(delta_change);
        position_of_needle = angleRotation;
        return deltaChange;
    }

    /**
     * Moves the view from the start offset to the end offset on both axes at once, over 20
     * seconds, slowing down toward the end. The offsets are given in pixels.
     */
    private void animateDiagonalPan(View view, int startpos_x, int startpos_y, int endpos_x, int endpos_y) {
        ObjectAnimator mAnimatorTransX = ObjectAnimator.ofFloat(view, "translationX", startpos_x,
                endpos_x);
        ObjectAnimator mAnimatorTransY = ObjectAnimator.ofFloat(view, "translationY", startpos_y,
                endpos_y);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(mAnimatorTransX, mAnimatorTransY);
        animSetXY.setInterpolator(new DecelerateInterpolator());
        animSetXY.setDuration(20000);
        animSetXY.start();
    }

    /**
     * Rotates the needle about its centre over 500 ms. Because fill-after keeps the end angle
     * drawn while the view's rotation property stays unchanged, the stored last_degree value is
     * the only record of where the needle appears, and it becomes the origin of the next sweep in
     * the same direction.
     */
    private void moveNeedleAnimation(float from, float to, final boolean is_dl) {

        RotateAnimation rotateAnimation = new RotateAnimation(
                from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // update new speed
                if (is_dl) {
                    last_degree_dl = to;
                } else {
                    last_degree_ul = to;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        needle_iv.startAnimation(rotateAnimation);
    }

    /**
     * A linear 500 ms turn from start to end about the needle's centre. When it ends, the view's
     * rotation is set from position_of_needle minus 30.
     */
    private void moveNeedleByDegrees(float start, float end){
        RotateAnimation anim = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());

        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                needle_iv.setRotation(position_of_needle - 30);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        needle_iv.startAnimation(anim);
    }

    private void startUploadWave() {
    }

    /**
     * Receiving the download-running status means the connection is made, so the connecting dialog
     * is dismissed here if it exists.
     */
    private void startDownloadWave() {
        if (alertDialogConnectingToServers != null) {
            alertDialogConnectingToServers.dismiss();
        }
    }

    private void startFinishOldServiceTimer(long delay) {
        finishOldServiceTimer = new Timer();
        finishOldServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, delay);
    }
    /**
     * The timer is cancelled and set to null, so calling this again, or before any timer was
     * started, does nothing.
     */
    private void stopFinishOldServiceTimer() {
        if (finishOldServiceTimer != null){
            finishOldServiceTimer.cancel();
            finishOldServiceTimer = null;
        }
    }

    /**
     * Sample types are told apart by sentinel timestamps, checked in this order: tsUL -1 is a
     * download sample, tsDL -1 an upload sample, both -2 a router-to-internet sample, tsDL -200 or
     * -100 a needle reset, and tsDL -300 the final result. Because of this order, a sample with
     * tsUL -1 and tsDL -300 is handled as a download sample. Download and upload samples are
     * dropped unless their running flag is set.
     */
    private void setActiveResults(ActiveResult activeResult) {
        if (activeResult.getTsUL() == -1) {
            if (Constants.IS_DOWNLOAD_RUNNING) {
                // Download Test
                updateDownloadTextValues(activeResult);
            }
        } else if (activeResult.getTsDL() == -1) {
            if (Constants.IS_UPLOAD_RUNNING) {
                // Upload Test
                updateUploadTextValues(activeResult);
            }
        } else if (activeResult.getTsDL() == -2 && activeResult.getTsUL() == -2) {
            // Router Internet Test
            saveResultInMap(activeResult, Constants.ResultSpeedType.BOTH);
        } else if (activeResult.getTsDL() == -200 || activeResult.getTsDL() == -100) {
            // These two codes only return the needle to its rest angle, dropping the sweep's
            // fill-after transform. The numbers and saved results are left as they are.
            needle_iv.clearAnimation();
            needle_iv.setRotation(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES);
        } else if (activeResult.getTsDL() == -300) {
            // final result need to save result in database and open result activity

            if (Constants.SHOW_TEST_RESULTS){
                openResultsActivity();
            }

        }
    }

    /**
     * The text shows the sample's top upload speed. The needle then sweeps from the last upload
     * angle to the log-scale angle, for example 50 gives about 161.9 degrees, and the value is
     * stored under the sample's zone.
     */
    private void updateUploadTextValues(ActiveResult activeResult) {
        ul_speed_tv.setText(String.valueOf(activeResult.getTopSpeedUL()));
        upload_text_tv.setTextColor(getResources().getColor(R.color.theme_green));
        last_top_ul_speed = activeResult.getTopSpeedUL();
        moveNeedleAnimation(last_degree_ul, calculateDegreesForNeedleRayoLatest((float) last_top_ul_speed), false);

        saveResultInMap(activeResult, Constants.ResultSpeedType.UPLOAD);
    }

    /**
     * Same as the upload path but for download: the text is updated, the needle sweeps from
     * last_degree_dl, and the top download speed is written into the sample's zone Result.
     */
    private void updateDownloadTextValues(ActiveResult activeResult) {
        dl_speed_tv.setText(String.valueOf(activeResult.getTopSpeedDL()));
        download_text_tv.setTextColor(getResources().getColor(R.color.theme_green));
        last_top_dl_speed = activeResult.getTopSpeedDL();
        moveNeedleAnimation(last_degree_dl, calculateDegreesForNeedleRayoLatest((float) last_top_dl_speed), true);

        saveResultInMap(activeResult, Constants.ResultSpeedType.DOWNLOAD);

    }

    /**
     * Only sets the view's rotation property. An active fill-after sweep is not cleared here,
     * which is why onSpeedTestZoneChangedUiThread clears the animation first.
     */
    private void resetSpeedUI() {
        needle_iv.setRotation(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES);
        dl_speed_tv.setText("0.00");
        ul_speed_tv.setText("0.00");
    }

    private void setCoveragePingJitter(ActiveResultExtra activeResultExtra) {
    }

    /**
     * Swaps the numeric speed fields for the testing labels. INVISIBLE rather than GONE keeps
     * their layout space, so nothing around them moves.
     */
    private void showRouterToInternetUI(boolean show) {
        dl_speed_tv.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        ul_speed_tv.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        tv_download_speed_testing.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        tv_upload_speed_testing.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * onResume also runs right after onCreate. If results are already flagged when no service is
     * running, the save and navigation start from here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // only start a new test when no test service is already running
        is_active_service_running = isActiveTestRunning();
        if (!is_active_service_running) {
            checkAutoStartTest();

            if (Constants.SHOW_TEST_RESULTS){
                openResultsActivity();
            }
        }
    }


    /**
     * The subscription is disposed first so a pending save cannot navigate away. The flags are
     * cleared and the service is stopped, and the dialogs are dismissed so no window outlives the
     * activity.
     */
    @Override
    public void onDestroy() {
        disposable.dispose();
        Constants.IS_DOWNLOAD_RUNNING = false;
        Constants.IS_UPLOAD_RUNNING = false;
        stopOldService();
        hideAllAlertDialogs();
        // The registration is cleared only if it still points to this instance, so a newer
        // MainActivity that registered itself is not unhooked.
        if (Constants.ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND == this) {
            Constants.ACTIVE_TEST_RESULTS_INTERFACE_FOREGROUND = null;
        }

        super.onDestroy();
    }

    /**
     * The map is written on an IO thread while holding its lock, so getCoveragePingJitter waits
     * until the write finishes. The flag reset, startActivity and finish run on the main thread.
     * On failure only a log entry is written and SHOW_TEST_RESULTS stays true, so the next
     * onResume with no running service tries again.
     */
    private void openResultsActivity() {
        disposable.add(
                Single.fromCallable(() -> {
                    synchronized (resultMapSpeedTestZone) {
                        FileService.getInstance(getApplicationContext())
                                .saveResult(resultMapSpeedTestZone);
                    }
                    return 1;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            Constants.SHOW_TEST_RESULTS = false;
                            startActivity(new Intent(mMainActivity, ResultsActivity.class));
                            finish();
                        }, throwable -> {
                            AppLogger.e(TAG, "openResultsActivity() - error : " +
                                    throwable);
                        })
        );
    }

    /**
     * The text is stored in a field because message code 7 carries no payload. If a second error
     * arrives before the first is handled, the stored text is overwritten.
     */
    @Override
    public void getErrorMsg(String error) {
        this.errorMsg = error;
        handler.sendEmptyMessage(7);
    }

    /**
     * obtainMessage takes a Message from the pool that is already bound to handler. Code 1 is
     * routed to setActiveResults.
     */
    @Override
    public void getActiveResults(ActiveResult activeResults) {

        Message message = handler.obtainMessage();
        message.obj = activeResults;
        message.what = 1;
        handler.sendMessage(message);
    }

    @Override
    public void getCoveragePingJitter(ActiveResultExtra activeResultExtra) {
        // The zone must be a key already present in the map (1, 2 or 3). The map is updated on the
        // calling thread under its lock, and only the UI refresh goes through the handler.
        synchronized (resultMapSpeedTestZone) {
            Result result = resultMapSpeedTestZone.get(activeResultExtra.getSpeedTestZone());
            result.setPing(activeResultExtra.getPing());
            result.setJitter(activeResultExtra.getJitter());
            result.setCoverage(activeResultExtra.getCoverage());
            resultMapSpeedTestZone.put(activeResultExtra.getSpeedTestZone(), result);
        }

        Message message = handler.obtainMessage();
        message.obj = activeResultExtra;
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * ISP and IP are written into the phone-to-internet Result only. No message is posted, since
     * nothing on this screen shows them.
     */
    @Override
    public void getIspAndIp(String isp, String ip) {
        Result result = resultMapSpeedTestZone.get(Constants.SpeedTestZone.PHONE_TO_INTERNET);
        result.setIsp(isp);
        result.setIp(ip);
        resultMapSpeedTestZone.put(Constants.SpeedTestZone.PHONE_TO_INTERNET, result);
    }

    @Override
    public void getDownloadStatus(int status) {
        // 1 means download running, anything else means stopped

        if (status == 1) {
            // Codes 3 and 4 are handled by startDownloadWave and stopDownloadWave.
            handler.sendEmptyMessage(3);
        } else {
            handler.sendEmptyMessage(4);
        }

    }

    @Override
    public void getUploadStatus(int status) {
        // 1 means upload running, anything else means stopped

        if (status == 1) {
            handler.sendEmptyMessage(5);
        } else {
            handler.sendEmptyMessage(6);
        }

    }

    /**
     * The value is stored before code 8 is posted, so methodToCallAfterWaitForRITestResults reads
     * it on the main thread.
     */
    @Override
    public void getWaitForRITest(int wait_for_ri_test) {
        this.wait_for_ri_test = wait_for_ri_test;
        handler.sendEmptyMessage(8);
    }

    /**
     * The Handler is created in onCreate on the main thread, so handleMessage runs there. Codes: 1
     * ActiveResult, 2 ActiveResultExtra, 3 to 6 download and upload start and stop, 7 error, 8
     * router-test wait, 9 zone change with the zone in arg1. Any other code is ignored.
     */
    @SuppressLint("HandlerLeak")
    public void setHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    setActiveResults((ActiveResult) msg.obj);
                } else if (msg.what == 2) {
                    setCoveragePingJitter((ActiveResultExtra) msg.obj);
                } else if (msg.what == 3) {
                    startDownloadWave();
                } else if (msg.what == 4) {
                    stopDownloadWave();
                } else if (msg.what == 5) {
                    startUploadWave();
                } else if (msg.what == 6) {
                    stopUploadWave();
                } else if (msg.what == 7) {
                    methodToCallAfterGetErrorMessage();
                } else if (msg.what == 8) {
                    methodToCallAfterWaitForRITestResults();
                } else if (msg.what == 9) {
                    onSpeedTestZoneChangedUiThread(msg.arg1);
                }
            }
        };
    }

    /**
     * The wait dialog has no buttons and cannot be cancelled. It closes only when a later callback
     * reports a value other than 1.
     */
    private void methodToCallAfterWaitForRITestResults() {
        if (wait_for_ri_test == 1) {
            // wait
            showAlertDialogWaitingForRITestResults("Router-to-Internet test is in process." +
                    "\n\nSit back and relax for a minute...!!!", "Ok", "No", "Cancel",
                    false);
        } else {
            wait_for_ri_test = 0;
            if (alertDialogWaitingForRITestResults != null) {
                alertDialogWaitingForRITestResults.dismiss();
            }
        }
    }

    /**
     * AUTO_START_TEST is cleared so that returning to this screen does not restart the failed
     * test. The dialog's only button leads home.
     */
    private void methodToCallAfterGetErrorMessage() {
        Constants.AUTO_START_TEST = false;
        upload_text_tv.setTextColor(getResources().getColor(R.color.colorGrey));

        needle_iv.setRotation(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES);
        showAlertDialogShowErrorMsg(errorMsg, "Ok", "No", "Cancel", false);
    }

    private void stopDownloadWave() {
    }

    private void stopUploadWave() {
    }

    /**
     * mServiceIntent is created before anything else so stopOldService has an intent to stop with.
     * A service that is already running is stopped before the new one starts, which leaves one
     * test service at a time.
     */
    public void startActiveTestForegroundService() {

        mServiceIntent = new Intent(mContext, ActiveTestForegroundService.class);

        if (isServiceRunning(ActiveTestForegroundService.class.toString().replaceFirst
                ("class ", ""), mContext)) {
            stopOldService();
        }

        startNewService();

    }

    private void stopOldService() {
        if (mServiceIntent != null) {
            mContext.stopService(mServiceIntent);
        }
    }

    /**
     * From Android O onward, a background start must use startForegroundService with the start
     * action, and the service must then promote itself to the foreground. Older versions use a
     * plain startService call with mServiceIntent, which carries no action.
     */
    private void startNewService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(mContext, ActiveTestForegroundService.class);
            intent.setAction(Constants.ACTIONS_FOR_FOREGROUND_SERVICE.ACTION_START_FOREGROUND_SERVICE);
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(mServiceIntent);
        }
    }

    /**
     * Scans the running services the system reports and matches on the fully qualified class name.
     * From Android O onward, getRunningServices lists only the caller's own services, which is
     * enough for this check.
     */
    public boolean isServiceRunning(String serviceClassName, Context context) {
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Continue posts an event on AppEventBus so the test can go on without a local server; Go back
     * returns to the home screen.
     */
    @Override
    public void onNoLocalServerFound() {
        AppAlert.ask(this,
                getString(R.string.no_local_probe_found),
                getString(R.string.continue_str),
                getString(R.string.go_back),
                () -> {
                    AppEventBus.post(new AppEvent.EventStartSpeedTestWithoutLocalServer());
                    return null;
                }, () -> {
                    goToHomeActivity();
                    return null;
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Treated as handled when the request code matches and one grant entry exists per
        // requested permission; anything else goes to the default handling.
        if (requestCode == Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS && grantResults.length == permissions.length) {
            // permission granted
            methodsToCallAfterPermissions();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * The zone is carried in arg1 of a fresh Message. Code 9 makes handleMessage call
     * onSpeedTestZoneChangedUiThread.
     */
    @Override
    public void onSpeedTestZoneChanged(int speedTestZone) {
        Message messageToSend = new Message();
        messageToSend.what = 9;
        messageToSend.arg1 = speedTestZone;
        handler.sendMessage(messageToSend);

    }

    public void onSpeedTestZoneChangedUiThread(int speedTestZone) {
        // A running sweep is dropped without its end, which would store its angle; both sweep
        // origins are then zeroed here on the main thread, so the new zone's first sample animates
        // from 0.
        if (needle_iv.getAnimation() != null) {
            needle_iv.getAnimation().setAnimationListener(null);
        }
        needle_iv.clearAnimation();
        last_degree_dl = 0;
        last_degree_ul = 0;
        needle_iv.setRotation(Constants.DEFAULT_NEEDLE_STATE_IN_DEGREES);
        resetSpeedUI();
        lightIndicators(speedTestZone);
        displayCurrentTestDevices(speedTestZone);

        if (speedTestZone == Constants.SpeedTestZone.ROUTER_TO_INTERNET) {
            showRouterToInternetUI(true);
        }
    }

    /**
     * Each zone switches on its own indicator and never switches off the others, so zones already
     * tested stay lit as a progress trail. Only -1 turns all three off.
     */
    private void lightIndicators(int speedTestZone) {

        if (speedTestZone == Constants.SpeedTestZone.PHONE_TO_INTERNET){
            iv_indicator_1.setActivated(true);
        }
        if (speedTestZone == Constants.SpeedTestZone.PHONE_TO_ROUTER){
            iv_indicator_2.setActivated(true);
        }
        if (speedTestZone == Constants.SpeedTestZone.ROUTER_TO_INTERNET){
            iv_indicator_3.setActivated(true);
        }
        if (speedTestZone == -1){
            iv_indicator_1.setActivated(false);
            iv_indicator_2.setActivated(false);
            iv_indicator_3.setActivated(false);

        }
    }

    /**
     * iv_circular_device_second shows the device that is not part of the current zone: the router
     * for phone-to-internet, the internet for phone-to-router, and the phone for
     * router-to-internet. For -1 or an unknown zone, it shows the router icon with the
     * initializing text.
     */
    private void displayCurrentTestDevices(int speedTestZone) {
        deviceVisibility(speedTestZone);
        String status = getString(R.string.initializing);
        int drawable = R.drawable.np_test_router_unsel3x;

        if (speedTestZone == Constants.SpeedTestZone.PHONE_TO_INTERNET){
            status = getString(R.string.phone_to_internet);
            iv_from.setImageDrawable(getDrawable(R.drawable.np_test_phone_sel3x));
            iv_to.setImageDrawable(getDrawable(R.drawable.np_test_internet_sel3x));
            iv_circular_device_second.setImageDrawable(getDrawable(drawable));

        } else if (speedTestZone == Constants.SpeedTestZone.PHONE_TO_ROUTER){
            status = getString(R.string.phone_to_router);

            iv_from.setImageDrawable(getDrawable(R.drawable.np_test_phone_sel3x));
            iv_to.setImageDrawable(getDrawable(R.drawable.np_test_router_sel3x));

            drawable = R.drawable.np_test_internet_unsel3x;
            iv_circular_device_second.setImageDrawable(getDrawable(drawable));

        } else if (speedTestZone == Constants.SpeedTestZone.ROUTER_TO_INTERNET){
            status = getString(R.string.router_to_internet);

            iv_from.setImageDrawable(getDrawable(R.drawable.np_test_router_sel3x));
            iv_to.setImageDrawable(getDrawable(R.drawable.np_test_internet_sel3x));

            drawable = R.drawable.np_test_phone_unsel3x;
            iv_circular_device_second.setImageDrawable(getDrawable(drawable));
        } else {
            iv_circular_device_second.setImageDrawable(getDrawable(drawable));
        }

        tv_from_and_to.setText(status);

        AppLogger.e(TAG, "status - " + status);
    }

    /**
     * -1 shows the first and third placeholder circles and hides the from and to icons. Any other
     * zone value does the reverse.
     */
    private void deviceVisibility(int speedTestZone) {
        if (speedTestZone == -1){
            iv_from.setVisibility(View.INVISIBLE);
            iv_to.setVisibility(View.INVISIBLE);
            iv_circular_device_first.setVisibility(View.VISIBLE);
            iv_circular_device_third.setVisibility(View.VISIBLE);

        } else {
            iv_from.setVisibility(View.VISIBLE);
            iv_to.setVisibility(View.VISIBLE);
            iv_circular_device_first.setVisibility(View.INVISIBLE);
            iv_circular_device_third.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces all three entries with fresh Result objects, so values from the previous run are
     * dropped and every zone key is present before the service starts.
     */
    private void resetResultMap() {
        resultMapSpeedTestZone.put(Constants.SpeedTestZone.PHONE_TO_INTERNET, new Result(Constants.SpeedTestZone.PHONE_TO_INTERNET));
        resultMapSpeedTestZone.put(Constants.SpeedTestZone.PHONE_TO_ROUTER, new Result(Constants.SpeedTestZone.PHONE_TO_ROUTER));
        resultMapSpeedTestZone.put(Constants.SpeedTestZone.ROUTER_TO_INTERNET, new Result(Constants.SpeedTestZone.ROUTER_TO_INTERNET));
    }

    // testZoneDevice: 1 saves download speed, 2 saves upload speed, 3 saves both
    private void saveResultInMap(ActiveResult activeResult, int testZoneDevice) {
        // The zone must be one of the three keys filled by resetResultMap; for any other zone, get
        // returns null and the setter calls below fail. For example, a router-to-internet sample
        // saved with BOTH sets both top speeds.
        Result result =
                resultMapSpeedTestZone.get(activeResult.getSpeedTestZone());
        if (testZoneDevice == Constants.ResultSpeedType.DOWNLOAD
                ||
                testZoneDevice == Constants.ResultSpeedType.BOTH){
            result.setTopDownloadSpeed(activeResult.getTopSpeedDL());
        }

        if (testZoneDevice == Constants.ResultSpeedType.UPLOAD
                ||
                testZoneDevice == Constants.ResultSpeedType.BOTH){
            result.setTopUploadSpeed(activeResult.getTopSpeedUL());
        }

        resultMapSpeedTestZone.put(activeResult.getSpeedTestZone(), result);
    }

    public void showAlertDialogConnectingToServers(String message, String positiveBtnStr,
                                                   String neutralBtnStr, String negativeBtnStr,
                                                   boolean isCancelable) {
        // Returns early while the activity is finishing, so no window is attached to an activity
        // that is going away.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);


        alertDialogConnectingToServers = builder.create();
        alertDialogConnectingToServers.show();
    }

    /**
     * Only the positive button is added: it cancels the dialog and goes to the home screen. The
     * other label arguments are not used.
     */
    public void showAlertDialogShowErrorMsg(String message, String positiveBtnStr,
                                            String neutralBtnStr, String negativeBtnStr,
                                            boolean isCancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);

        // add positive button
        builder.setPositiveButton(positiveBtnStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                goToHomeActivity();
            }
        });

        alertDialogShowErrorMsg = builder.create();
        alertDialogShowErrorMsg.show();
    }

    /**
     * Shows only the message, with no buttons. Whether it can be cancelled depends on
     * isCancelable, which methodToCallAfterWaitForRITestResults passes as false.
     */
    public void showAlertDialogWaitingForRITestResults(String message, String positiveBtnStr, String
            neutralBtnStr, String negativeBtnStr, boolean isCancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);


        alertDialogWaitingForRITestResults = builder.create();
        alertDialogWaitingForRITestResults.show();
    }

    /**
     * Each dialog is dismissed and its field set to null, so calling this again does nothing.
     */
    private void hideAllAlertDialogs() {
        if (alertDialogConnectingToServers != null) {
            alertDialogConnectingToServers.dismiss();
            alertDialogConnectingToServers = null;
        }

        if (alertDialogShowErrorMsg != null) {
            alertDialogShowErrorMsg.dismiss();
            alertDialogShowErrorMsg = null;
        }

        if (alertDialogWaitingForRITestResults != null) {
            alertDialogWaitingForRITestResults.dismiss();
            alertDialogWaitingForRITestResults = null;
        }
    }
}
