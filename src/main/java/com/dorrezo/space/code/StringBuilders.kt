package com.dorrezo.space.code

/** A StringBuilder that starts with the given text. */
object StringBuilders {
    @JvmStatic
    fun newBuilder(start: String): StringBuilder = StringBuilder(start)
}
