/*
 * Top-level shortcuts over ThreadUtils for running a block on the main thread, now or after a
 * delay in milliseconds.
 */
package com.dorrezo.space.utils

fun runOnMainThread(block: () -> Unit) = ThreadUtils.runOnUiThread { block() }

fun runOnMainThreadDelayed(delayMs: Long, block: () -> Unit) = ThreadUtils.runOnUiThreadDelayed({ block() }, delayMs)
