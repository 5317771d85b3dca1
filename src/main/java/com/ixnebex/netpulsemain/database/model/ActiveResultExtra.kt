/*
 * Holds coverage, ping and jitter for a test zone; ping and jitter default to -1.
 */
package com.ixnebex.netpulsemain.database.model

data class ActiveResultExtra(
	val coverage: Int = 0,
	val ping: Double = -1.00,
	val jitter: Double = -1.00,
	val speedTestZone: Int = 1
)
