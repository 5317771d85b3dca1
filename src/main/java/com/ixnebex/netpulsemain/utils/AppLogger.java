/*
 * Static logging helpers that forward a tagged message to Timber at debug, error, info or warning
 * level. Each level has two overloads, one plain and one that also takes a Throwable. Every method
 * first runs Kotlin's not-null check on each argument, so a null tag, message, throwable or params
 * array throws before anything reaches Timber. The message and params are passed through
 * unchanged, so Timber does any placeholder formatting.
 */
package com.ixnebex.netpulsemain.utils;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class AppLogger {

    public static void d(String tag, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // The label "s" is only the parameter name reported if this check fails; the value checked
        // is message.
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        // Timber.tag sets the tag for the next logging call only, which is why the tag and the log
        // call are chained in one statement.
        Timber.tag(tag).d(message, params);
    }

    public static void d(String tag, Throwable throwable, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        // The throwable goes first, matching Timber's overload that logs the message together with
        // the exception's stack trace.
        Timber.tag(tag).d(throwable, message, params);
    }

    public static void e(String tag, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).e(message, params);
    }

    public static void e(String tag, Throwable throwable, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).e(throwable, message, params);
    }

    public static void i(String tag, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).i(message, params);
    }

    public static void i(String tag, Throwable throwable, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).i(throwable, message, params);
    }

    public static void w(String tag, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).w(message, params);
    }

    public static void w(String tag, Throwable throwable, String message, Object... params) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        Intrinsics.checkNotNullParameter(message, "s");
        Intrinsics.checkNotNullParameter(params, "params");
        Timber.tag(tag).w(throwable, message, params);
    }
}
