/*
 * On each broadcast it receives, stores the delivering context in mContext and passes that context
 * to Utils.isNetworkAvailable, without using the value returned.
 */
package com.ixnebex.netpulsemain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnebex.netpulsemain.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public Context mContext;
    public Intent mUploadCallRecServiceIntent;

    public NetworkChangeReceiver() {
        // Required empty constructor
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        Utils.isNetworkAvailable(mContext);
    }

}
