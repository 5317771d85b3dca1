/*
 * Holds one speed test's download and upload figures; timestamps default to -1 and speeds to 0.
 */
package com.ixnebex.netpulsemain.database.model

data class ActiveResult(
	val tsDL: Long = -1L,
	val tsUL: Long = -1L,
	val speedDL: Double = 0.00,
	val speedUL: Double = 0.00,
	val topSpeedDL: Double = 0.00,
	val topSpeedUL: Double = 0.00,
	val numOfThreads: Int = 0,
	val speedTestZone: Int = 1
)
