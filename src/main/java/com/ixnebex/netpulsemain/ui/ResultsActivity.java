/*
 * Shows the stored speed-test results and reports them to a server once. onCreate binds the views,
 * then loadResult reads the result map from FileService on an IO thread. displayResult fills one
 * card per tested zone on the main thread and copies the phone-to-internet speeds into dlSpeed and
 * ulSpeed. If that result is not yet flagged as sent and a network is available, the speeds are
 * POSTed as a form, and a non-empty reply makes setResultSent write the flag back to storage. The
 * toolbar share action screenshots the window, saves it as a JPEG in internal storage at
 * imagePath, and offers it through a FileProvider URI together with the same two speeds.
 */
package com.ixnebex.netpulsemain.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.card.MaterialCardView;
import com.ixnebex.netpulsemain.R;
import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.Result;
import com.ixnebex.netpulsemain.utils.AppAlert;
import com.ixnebex.netpulsemain.utils.AppLogger;
import com.ixnebex.netpulsemain.utils.Constants;
import com.ixnebex.netpulsemain.utils.Defines;
import com.ixnebex.netpulsemain.utils.Utils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResultsActivity extends AppCompatActivity {

  public static final String TAG = "ResultsActivity";

  public Handler handler;
  /**
   * Elapsed-realtime timestamp of the last back press that did not exit; it stays 0 until the
   * first such press.
   */
  public long lastBackClickTime = 0;
  public ResultsActivity mResultsActivity;
  public Context mContext;
  public RequestQueue mRequestQueue;
  public CompositeDisposable disposable = new CompositeDisposable();

  public Button btnRecommendation;
  public ImageView iv_test_again;
  public TextView tv_ip_address;
  public TextView tv_isp_name;
  public AlertDialog alertDialogTestAlreadyRunning;

  public MaterialCardView cv_result_phone_to_internet;
  public MaterialCardView cv_result_phone_to_router;
  public MaterialCardView cv_result_router_to_internet;

  static {
    System.loadLibrary("native-lib");
  }
  public String key;

  public native String urlSendResults();

  public native String k();

  /**
   * Both speeds are copied from the phone-to-internet result by displayResult and are read by the
   * share text and the upload form. They stay 0.0 until the stored result has loaded.
   */
  public double ulSpeed;
  public double dlSpeed;

  @Override
  public void onBackPressed() {

    // A back press exits only when it comes within 2000 ms of the previous recorded press; any
    // other press just shows the hint.
    if (isDoubleBackHit()) {
      super.onBackPressed();
    } else {
      Toast.makeText(mContext, "Please click back again to exit.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * back hit process
   *
   * @return true if two consecutive fast back hit triggered
   */
  private boolean isDoubleBackHit() {
    //preventing double, using threshold of 2000 ms
    if (SystemClock.elapsedRealtime() - lastBackClickTime < 2000) {
      // The timestamp is not refreshed here, so the exiting press is measured against the press
      // that showed the hint. For example, presses at 10000 and 11500 ms give a difference of 1500
      // and the second one exits.
      return true;
    }
    // With a press at 10000 ms and the next at 12500 ms, the difference is 2500, so 12500 becomes
    // the new reference and the hint shows again.
    lastBackClickTime = SystemClock.elapsedRealtime();
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_result_new);
    setupToolbar();

    mContext = this;
    mResultsActivity = this;
    key = k();
    // The upload URL is put into the shared Defines field before loadResult runs, because
    // makeApiCallToUploadResults reads it from there.
    Defines.SEND_RESULTS_URL = urlSendResults();
    // Initialize the Request Queue here
    this.mRequestQueue = Volley.newRequestQueue(mContext);

    // Views must be bound before listeners are attached and before results are displayed, since
    // both steps use these fields directly.
    initializeVariables();
    setHandler();
    setListeners();
    loadResult();
  }

  private void setListeners() {
    iv_test_again.setOnClickListener(view -> {
      // Tapping test again hands control back to the scanning screen; the recommendation button
      // only shows a placeholder alert.
      startScanningActivity();
    });
    btnRecommendation.setOnClickListener(view -> {
      AppAlert.show(ResultsActivity.this, null, "Coming Soon...");
    });
  }

  private void startScanningActivity() {
    // The static flag is set before MainActivity starts so that screen can read it. finish() then
    // removes this activity from the back stack.
    Constants.AUTO_START_TEST = true;
    Intent intent = new Intent(ResultsActivity.this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    //inflate menu XML
    getMenuInflater().inflate(R.menu.menu_toolbar_result_activity, menu);
    return true;
  }

  private void hideAllAlertDialogs() {
    if (alertDialogTestAlreadyRunning != null) {
      alertDialogTestAlreadyRunning.dismiss();
      alertDialogTestAlreadyRunning = null;
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.app_toolbar);
    setSupportActionBar(toolbar);
    // The built-in title is blanked because the toolbar's own TextView shows the title text.
    getSupportActionBar().setTitle("");
    TextView tv_toolbar_title = toolbar.findViewById(R.id.tv_toolbar_title);
    tv_toolbar_title.setText(R.string.result);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_share) {
      onShareResultClick();
    }
    // The share item is handled and the event is still passed to the superclass, whose return
    // value is used.
    return super.onOptionsItemSelected(item);
  }

  /**
   * A failure while capturing, saving or sharing is logged and shown to the user, and nothing is
   * shared.
   */
  private void onShareResultClick() {
    try {
      //share result
      Bitmap bitmap = takeScreenshot();
      // The bitmap must be saved before sharing, because shareItInternal builds its URI from the
      // imagePath that saveBitmapInternal sets.
      saveBitmapInternal(bitmap);
      shareItInternal();
    } catch (Exception e) {
      AppLogger.e(TAG, "onShareResultClick() - " + e);
      e.printStackTrace();
      Toast.makeText(mContext, "Oops...!!! Something went wrong, please try again later...!!!", Toast.LENGTH_SHORT).show();
    }
  }

  public File imagePath;

  private void shareItInternal() {
    // The authority must match the app's declared FileProvider, and the file must lie in a path
    // that provider exposes; otherwise getUriForFile throws, and onShareResultClick reports the
    // failure.
    Uri uri = FileProvider.getUriForFile(mContext, "com.ixnebex.netpulsemain.provider", imagePath);
    AppLogger.e(TAG, "shareItInternal() - URI : " + uri);
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    // The speeds are not rounded here, unlike on the cards. For example, dlSpeed 45.3 and ulSpeed
    // 12.0 give "Download Speed: 45.3 mbps & Upload Speed: 12.0 mbps."
    String shareBody = "Download Speed: " + dlSpeed + " mbps & Upload Speed: " + ulSpeed + " mbps.";
    // Without this grant, the app the user picks could not open the content URI.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    shareIntent.setType("image/*");
    startActivity(Intent.createChooser(shareIntent, "Share via"));
  }

  public Bitmap takeScreenshot() {
    // getRootView climbs to the top of the window's view tree, so the capture covers the whole
    // window, not just the content area.
    View rootView = findViewById(android.R.id.content).getRootView();
    rootView.setDrawingCacheEnabled(true);
    return rootView.getDrawingCache();
  }

  public void saveBitmapInternal(Bitmap bitmap) {
    // Any old screenshot is removed first, and the new one is written to the same fixed name, so
    // only one screenshot file is ever kept.
    deletePrevScreenshotFile();
    imagePath = new File(mContext.getFilesDir().getAbsoluteFile() + File.separator + Constants.CHECK_SCREENSHOT_FILENAME);
    AppLogger.e(TAG, "saveBitmapInternal() - image : " + imagePath.getAbsolutePath());
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(imagePath);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
    } catch (Exception e) {
      AppLogger.e(TAG, "saveBitmapInternal() - " + e);
      // Write failures are rethrown so onShareResultClick stops before sharing a missing or
      // partial file. A failure in close() below is only logged.
      throw new IllegalStateException("screenshot not saved", e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          AppLogger.e(TAG, "saveBitmapInternal() - " + e);
        }
      }
    }
  }

  private void deletePrevScreenshotFile() {
    File screenShotFile = new File(mContext.getFilesDir().getAbsoluteFile() + File.separator + Constants.CHECK_SCREENSHOT_FILENAME);
    if (screenShotFile.exists()) {
      screenShotFile.delete();
      AppLogger.e(TAG, "deletePrevScreenshotFile() - deleted file : " + screenShotFile);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Disposing drops pending results from the RxJava loads and writes. Requests are cancelled by
    // TAG, which matches the tag set on the upload request.
    disposable.dispose();
    mRequestQueue.cancelAll(TAG);
    mRequestQueue.stop();
  }

  public void setHandler() {
    // The no-argument Handler binds to the Looper of the thread that calls it, which is the main
    // thread when called from onCreate.
    handler = new Handler() {
      @Override
      public void handleMessage(Message m) {
        switch (m.what) {
          case 1:
            break;
        }
      }
    };
  }

  private void initializeVariables() {
    iv_test_again = findViewById(R.id.iv_test_again);
    cv_result_phone_to_internet = findViewById(R.id.cv_result_phone_to_internet);
    cv_result_phone_to_router = findViewById(R.id.cv_result_phone_to_router);
    cv_result_router_to_internet = findViewById(R.id.cv_result_router_to_internet);
    tv_isp_name = findViewById(R.id.tv_isp_name);
    tv_ip_address = findViewById(R.id.tv_ip_address);
    btnRecommendation = findViewById(R.id.btnRecommendation);
  }

  private void loadResult() {
    // The stored map is read on an IO thread, and the callback runs on the main thread because it
    // changes views. A null map shows nothing and uploads nothing, and a read error is only
    // logged.
    disposable.add(Single.fromCallable(() -> FileService.getInstance(getApplicationContext()).getResult())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(resultsMap -> {
          if (resultsMap != null) {
            boolean isResultSend = displayResult(resultsMap);
            if (!isResultSend) {
              // An unsent result that meets no connection keeps its unsent flag, so the next time
              // this screen loads it tries again.
              uploadResultsIfConnected();
            } else {
              AppLogger.e(TAG, "loadResult() - result already sent to server.");
            }
          }
        }, throwable -> {
          AppLogger.e(TAG, "loadResult() - error : " + throwable);
        }));
  }

  private void uploadResultsIfConnected() {
    if (Utils.isNetworkAvailable(mContext)) {
      makeApiCallToUploadResults();
    } else {
      AppLogger.e(TAG, "uploadResultsIfConnected() - no internet connection to send result.");
    }
  }

  private boolean displayResult(Map<Integer, Result> resultMap) {
    // The map must hold an entry for all three zones, since each entry is dereferenced without a
    // null check. A top download speed of -1.0 marks an untested zone, and its card is left as the
    // layout defines it.
    Result connToInternetResult = resultMap.get(Constants.SpeedTestZone.PHONE_TO_INTERNET);
    if (connToInternetResult.getTopDownloadSpeed() != -1.0) {
      fillResultCard(cv_result_phone_to_internet, connToInternetResult);
    }
    // ISP, IP and the two speeds are taken from the phone-to-internet entry even when its card is
    // not filled.
    tv_isp_name.setText(connToInternetResult.getIsp());
    tv_ip_address.setText(connToInternetResult.getIp());
    dlSpeed = connToInternetResult.getTopDownloadSpeed();
    ulSpeed = connToInternetResult.getTopUploadSpeed();


    Result phoneToRouterResult = resultMap.get(Constants.SpeedTestZone.PHONE_TO_ROUTER);
    if (phoneToRouterResult.getTopDownloadSpeed() != -1.0) {
      fillResultCard(cv_result_phone_to_router, phoneToRouterResult);
    }

    Result routerToInternetResult = resultMap.get(Constants.SpeedTestZone.ROUTER_TO_INTERNET);
    if (routerToInternetResult.getTopDownloadSpeed() != -1.0) {
      fillResultCard(cv_result_router_to_internet, routerToInternetResult);
    }

    // The sent flag is read from the phone-to-internet entry only, which is also the one entry
    // setResultSent updates.
    return connToInternetResult.isResultSend();
  }

  private void fillResultCard(MaterialCardView resultCard, Result result) {
    // The card is made visible here, and any ping or coverage value of -1 hides both that value
    // and its title. INVISIBLE is used, so the card layout keeps their space.
    resultCard.setVisibility(View.VISIBLE);
    TextView name = resultCard.findViewById(R.id.tv_name);
    TextView downloadSpeed = resultCard.findViewById(R.id.tv_download_speed);
    TextView uploadSpeed = resultCard.findViewById(R.id.tv_upload_speed);
    TextView ping = resultCard.findViewById(R.id.tv_ping);
    TextView pingTitle = resultCard.findViewById(R.id.tv_ping_title);
    TextView coverage = resultCard.findViewById(R.id.tv_coverage);
    TextView coverageTitle = resultCard.findViewById(R.id.tv_coverage_title);
    ImageView iv_from = resultCard.findViewById(R.id.iv_from);
    ImageView iv_to = resultCard.findViewById(R.id.iv_to);

    iv_from.setImageDrawable(getDrawable(getDeviceFromIcon(result.getSpeedTestZone())));
    iv_to.setImageDrawable(getDrawable(getDeviceToIcon(result.getSpeedTestZone())));
    name.setText(getSpeedZoneName(result.getSpeedTestZone()));
    downloadSpeed.setText(Utils.roundOneDecimals(result.getTopDownloadSpeed()));
    uploadSpeed.setText(Utils.roundOneDecimals(result.getTopUploadSpeed()));
    if (result.getPing() != -1.0) {
      ping.setText(result.getPing() + " ms");
    } else {
      ping.setVisibility(View.INVISIBLE);
      pingTitle.setVisibility(View.INVISIBLE);
    }
    if (result.getCoverage() != -1) {
      coverage.setText(result.getCoverage() + " dBm");
    } else {
      coverage.setVisibility(View.INVISIBLE);
      coverageTitle.setVisibility(View.INVISIBLE);
    }
  }

  private int getDeviceFromIcon(int speedTestZone) {
    // The source icon is the phone for phone-to-internet, phone-to-router and any unknown zone;
    // only router-to-internet starts at the router.
    int drawableId = R.drawable.np_result_phone3x_open;
    switch (speedTestZone) {
      case Constants.SpeedTestZone.PHONE_TO_INTERNET:
        break;
      case Constants.SpeedTestZone.PHONE_TO_ROUTER:
        break;
      case Constants.SpeedTestZone.ROUTER_TO_INTERNET:
        drawableId = R.drawable.np_resultrouter3x_open;
        break;
    }
    return drawableId;
  }

  private int getDeviceToIcon(int speedTestZone) {
    // The target icon is the internet for every zone except phone-to-router, which ends at the
    // router.
    int drawableId = R.drawable.np_esult_internet3x_open;
    switch (speedTestZone) {
      case Constants.SpeedTestZone.PHONE_TO_INTERNET:
        break;
      case Constants.SpeedTestZone.PHONE_TO_ROUTER:
        drawableId = R.drawable.np_resultrouter3x_open;
        break;
      case Constants.SpeedTestZone.ROUTER_TO_INTERNET:
        break;
    }
    return drawableId;
  }

  private String getSpeedZoneName(int speedTestZone) {
    int resourceId = 0;
    switch (speedTestZone) {
      case Constants.SpeedTestZone.PHONE_TO_INTERNET:
        resourceId = R.string.phone_to_internet;
        break;
      case Constants.SpeedTestZone.PHONE_TO_ROUTER:
        resourceId = R.string.phone_to_router;
        break;
      case Constants.SpeedTestZone.ROUTER_TO_INTERNET:
        resourceId = R.string.router_to_internet;
        break;
      default:
        // Unknown zones return an empty name so that getString is never called with resource id 0.
        return "";
    }
    return getString(resourceId);
  }

  private void makeApiCallToUploadResults() {
    // Only spaces are percent-encoded; every other character of the URL is passed through
    // unchanged.
    String url = Defines.SEND_RESULTS_URL.replaceAll(" ", "%20");
    StringRequest request = new StringRequest(Request.Method.POST,
        url,
        response -> {
          AppLogger.e(TAG, "makeApiCallToUploadResults.Response() - " + response);
          response = response.trim();
          // Any reply that is non-empty after trimming marks the result as sent. An empty reply or
          // a Volley error leaves it unsent, so a later load retries the upload.
          if (!TextUtils.isEmpty(response)) {
            parseResponse(response);
            setResultSent();
          }
        },
        error -> AppLogger.e(TAG, "makeApiCallToUploadResults.Error() - " + error)) {

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The content type matches the form encoding Volley applies to the getParams map when it
        // builds the POST body.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
      }

      @Override
      public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("req", Constants.REQUEST_FROM);
        // The speeds are read when Volley builds the body, so they hold whatever displayResult
        // last stored.
        params.put("dl", String.valueOf(dlSpeed));
        params.put("ul", String.valueOf(ulSpeed));
        params.put("srv", getServersDetailsForParams());

        AppLogger.e(TAG, "makeApiCallToUploadResults.getParams() - " + params.toString());

        return params;
      }
    };
    // A 60-second timeout with zero retries and a backoff multiplier of 1.0 gives exactly one
    // attempt.
    request.setRetryPolicy(new DefaultRetryPolicy(
        60000,
        0,
        1.0f));
    request.setShouldCache(false);
    request.setTag(TAG);
    mRequestQueue.add(request);
  }

  private String getServersDetailsForParams() {
    String servers = "";
    // Each selected server becomes a key,value pair with a trailing comma, in the map's iteration
    // order. For example, entries a→12 and b→30 give "a,12,b,30,", and an empty map gives "".
    Map<String, Long> map = FileService.getInstance(getApplicationContext()).getSelectedServerList();

    for (Map.Entry<String, Long> entry : map.entrySet()) {
      servers += entry.getKey() + "," + entry.getValue() + ",";
    }
    return servers;
  }

  private void setResultSent() {
    // The map is re-read from storage rather than reusing the displayed copy, and only the
    // phone-to-internet flag is changed before saving it back. This runs on an IO thread with no
    // main-thread step, since the callbacks only log, and a null map or a save error ends in the
    // error log.
    disposable.add(Completable.fromCallable(() -> {
      Map<Integer, Result> resultMap = FileService.getInstance(getApplicationContext()).getResult();
      resultMap.get(Constants.SpeedTestZone.PHONE_TO_INTERNET).setResultSend(true);
      FileService.getInstance(getApplicationContext()).saveResult(resultMap);
      return 0;
    }).subscribeOn(Schedulers.io())
        .subscribe(() -> {
          AppLogger.e(TAG, "setResultSent() - success");
        }, throwable -> {
          AppLogger.e(TAG, "setResultSent() - error : " + throwable);
        }));
  }

  private void parseResponse(String response) {
    try {
      if (response.contains("Success")) {

      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
