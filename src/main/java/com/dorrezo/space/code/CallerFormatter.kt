/*
 * Names the code that asked for an ad load, sent with the load request when the init config turns
 * tracking on: the first frame of the captured stack that is neither the SDK nor the platform, as
 * "Class.method", e.g. "com.example.MainActivity.onCreate". No stack, or none outside those, gives
 * null.
 */
package com.dorrezo.space.code

object CallerFormatter {
    private val OWN_PREFIXES = arrayOf("com.dorrezo.space.", "java.", "javax.", "kotlin.", "android.", "androidx.", "dalvik.", "com.android.")

    fun format(trace: Array<StackTraceElement>?): String? {
        val frame = trace?.firstOrNull { element ->
            OWN_PREFIXES.none { element.className.startsWith(it) }
        } ?: return null
        return "${frame.className}.${frame.methodName}"
    }
}
