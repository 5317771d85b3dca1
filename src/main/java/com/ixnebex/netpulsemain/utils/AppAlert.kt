package com.ixnebex.netpulsemain.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object AppAlert {

    @JvmStatic
    fun ask(
        activity: Activity, message: String, positiveText: String, negativeText: String,
        onPositive: () -> Unit, onNegative: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .setNegativeButton(negativeText) { _, _ -> onNegative() }
            .show()
    }

    @JvmStatic
    fun show(activity: Activity, title: String?, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
