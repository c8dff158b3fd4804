/*
 * Wraps a single main-looper Handler so that callers on any thread can run work on the UI thread.
 */
package com.dorrezo.space.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Trả về Handler gắn với Main Looper (để post Runnable lên UI thread).
     */
    val mainHandler: Handler
        get() = handler

    /**
     * Kiểm tra xem đang ở Main Thread hay không.
     */
    fun isMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * Chạy một Runnable trên UI thread.
     * Nếu hiện đã ở UI thread thì chạy trực tiếp, ngược lại post lên handler.
     */
    fun runOnUiThread(runnable: Runnable) {
        // On the main thread the runnable runs before this returns; from other threads it is
        // queued, so the caller cannot assume it has finished.
        if (isMainThread()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    /**
     * Chạy một Runnable trên UI thread sau delayMillis mili giây.
     */
    fun runOnUiThreadDelayed(runnable: Runnable, delayMillis: Long) {
        // This always posts, even from the main thread, so a delay of 0 still defers the work.
        handler.postDelayed(runnable, delayMillis)
    }
}
