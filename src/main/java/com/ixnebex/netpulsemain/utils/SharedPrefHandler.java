/*
 * Lazily created, process-wide wrapper over the app's default SharedPreferences that hands out
 * editors and reads the stored login flag.
 */
package com.ixnebex.netpulsemain.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefHandler {

    public static SharedPrefHandler sharedPrefHandler;
    public Context mContext;
    public SharedPrefHandler mSharedPrefHandler;
    public SharedPreferences mSharedPref;
    public SharedPreferences.Editor mEditor;

    public SharedPrefHandler(Context context) {
        this.mContext = context;
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context from the first
     * call is kept and later contexts are ignored.
     */
    public synchronized static SharedPrefHandler getInstance(Context context) {
        if (sharedPrefHandler == null) {
            sharedPrefHandler = new SharedPrefHandler(context);
        }
        return sharedPrefHandler;
    }

    /**
     * Each call returns a new editor, and its changes are stored only once the caller calls apply
     * or commit on it.
     */
    public SharedPreferences.Editor getEditor() {
        return mSharedPref.edit();
    }

    public boolean isLoginDone(){
        return mSharedPref.getBoolean(Constants.SharedPrefKeys.IS_LOGIN_DONE,false);
    }

}
