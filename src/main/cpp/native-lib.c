/*
 * native-lib: hands the app its backend URLs and its storage key. None of them is built in: each
 * comes from a setting of the run (an environment variable that the README names), and an unset
 * one answers an empty string.
 *   NETPULSE_SERVERS_LIST_URL  urlServersList()
 *   NETPULSE_RESULTS_URL       urlSendResults()
 *   NETPULSE_KEY               k() and FileService.getSecretKey() (AES: 16, 24 or 32 characters)
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_services_ActiveTestForegroundService_urlServersList(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_SERVERS_LIST_URL");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_services_ActiveTestForegroundService_k(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_ui_ResultsActivity_urlSendResults(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_RESULTS_URL");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_ui_ResultsActivity_k(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_ui_MainActivity_k(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_ixnebex_netpulsemain_database_FileService_getSecretKey(JNIEnv *env, jobject self) {
    return setting(env, "NETPULSE_KEY");
}
