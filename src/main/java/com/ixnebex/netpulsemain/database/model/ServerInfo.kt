/*
 * Immutable, serializable pair of a server URL and its measured latency.
 */
package com.ixnebex.netpulsemain.database.model

import java.io.Serializable

data class ServerInfo(
    val url: String = "",
    val latency: Long = -1,
) : Serializable
