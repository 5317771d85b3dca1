/*
 * Mutable, serializable record of one speed test's figures; numbers default to -1, and
 * @JvmOverloads lets Java callers omit trailing arguments.
 */
package com.ixnebex.netpulsemain.database.model

import java.io.Serializable

data class Result @JvmOverloads constructor(
    var speedTestZone: Int,
    var topDownloadSpeed: Double = -1.0,
    var topUploadSpeed: Double = -1.0,
    var ping: Double = -1.0,
    var jitter: Double = -1.0,
    var coverage: Int = -1,
    var isp: String = "",
    var ip: String = "",
    var isResultSend: Boolean = false
) : Serializable
