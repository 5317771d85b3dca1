package com.ixnebex.netpulsemain.utils;

import unnamed.c10;
import unnamed.du;

public final class AppLogger {

    public static final AppLogger INSTANCE = new AppLogger();

    public static void d(String tag, String message, Object... params) {
        du.b(tag, "tag");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).a(message, new Object[]{params});
    }

    public static void d(String tag, Throwable throwable, String message, Object... params) {
        du.b(tag, "tag");
        du.b(throwable, "throwable");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).a(throwable, message, new Object[]{params});
    }

    public static void e(String tag, String message, Object... params) {
        du.b(tag, "tag");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).b(message, new Object[]{params});
    }

    public static void e(String tag, Throwable throwable, String message, Object... params) {
        du.b(tag, "tag");
        du.b(throwable, "throwable");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).b(throwable, message, new Object[]{params});
    }

    public static void i(String tag, String message, Object... params) {
        du.b(tag, "tag");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).c(message, new Object[]{params});
    }

    public static void i(String tag, Throwable throwable, String message, Object... params) {
        du.b(tag, "tag");
        du.b(throwable, "throwable");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).c(throwable, message, new Object[]{params});
    }

    public static void w(String tag, String message, Object... params) {
        du.b(tag, "tag");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).d(message, new Object[]{params});
    }

    public static void w(String tag, Throwable throwable, String message, Object... params) {
        du.b(tag, "tag");
        du.b(throwable, "throwable");
        du.b(message, "s");
        du.b(params, "params");
        c10.a(tag).d(throwable, message, new Object[]{params});
    }
}
