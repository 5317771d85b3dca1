/*
 * Probes server URLs and reports each one that answers HTTP 200, together with its latency. Each
 * checkServerConnection call launches its own coroutine on the IO dispatcher under one shared Job.
 * Results therefore reach the callback on background threads, in the order the checks finish, and
 * cancel stops them all.
 */
package com.ixnebex.netpulsemain.threads

import com.ixnebex.netpulsemain.database.model.ServerInfo
import com.ixnebex.netpulsemain.utils.AppLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ServerSelectionCoroutine(private val callback: (ServerInfo) -> Any) {
    private val job: Job = Job()
    /**
     * Adding job makes it the parent of every launched check, so cancel reaches all of them; once
     * it is cancelled, later launches never run.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO) + job

    companion object {
        const val TAG = "ServerSelectionCoroutine"
    }

    fun cancel() {
        job.cancel()
        AppLogger.e(TAG, "server selection stopped. ")
    }

    fun checkServerConnection(url: String) {
        coroutineScope.launch {
            var connection: HttpURLConnection? = null
            // A latency of -1 marks a server that could not be reached
            val serverInfo: ServerInfo = try {
                AppLogger.e(TAG, "checkServerConnection - connecting.. [$url]")
                // Latency in milliseconds covers opening, connecting and reading the response
                // code: a start of 1000 and an end of 1140 gives 140.
                val startTime = System.currentTimeMillis()
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()
                if (connection.responseCode == 200) {
                    val duration = System.currentTimeMillis() - startTime
                    connection.disconnect()
                    AppLogger.e(
                        TAG, "checkServerConnection - URL - $url | " +
                                "Response Time - $duration"
                    )
                    ServerInfo(url, latency = duration)
                } else {
                    connection.disconnect()
                    AppLogger.e(
                        TAG, "checkServerConnection - HTTP ${connection.responseCode}  " +
                                url
                    )
                    ServerInfo(url, latency = -1)
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "checkServerConnection - Error - $url | error - $e")
                e.printStackTrace()
                ServerInfo(url, latency = -1)
            } finally {
                // Also closes the connection on the exception path, where neither branch reached
                // its own disconnect.
                connection?.disconnect()
            }
            // Blocking network calls ignore coroutine cancellation, so this check stops a late
            // result from reaching the callback after cancel.
            if (serverInfo.latency != -1L && !job.isCancelled)
                callback(serverInfo)
        }
    }
}
