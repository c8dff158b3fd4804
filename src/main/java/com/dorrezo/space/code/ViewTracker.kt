/*
 * Derives an integer key for a view from its resource entry name, the class of its context and the
 * chain of class names from the root view down to it. The three parts are concatenated and hashed,
 * and any failure yields 0.
 */
package com.dorrezo.space.code

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.dorrezo.space.log.DevLog

@Suppress("unused")
object ViewTracker {

    fun getViewHashCode(view: View?): Int {
        if (view == null) return 0
        try {
            val chars = StringBuilder()
            var entryName = ""
            // 获取布局文件名
            try {
                var resName: String? = null
                val id = view.id
                // Only ids whose package and type bytes are both nonzero, as in the 0xPPTTEEEE
                // resource format, are looked up; any other id leaves the name empty.
                if (id != View.NO_ID && id and -0x1000000 != 0x0 && id and 0x00ff0000 != 0x0) {
                    resName = view.context.resources.getResourceEntryName(view.id)
                }
                resName?.let {
                    entryName = it
                }
            } catch (t: Throwable) {
                try {
                    // view 对象 类名
                    DevLog.logD("ViewUtils, viewClass: ${view.javaClass}")
                    // view id
                    DevLog.logD("ViewUtils, viewId: ${view.id}")
                } catch (e: Throwable) {
                    DevLog.logD("ViewUtils exceptionCollect failed: ${e.message}")
                }
            }
            if (!TextUtils.isEmpty(entryName)) {
                chars.append(entryName)
            }
            // 获取 activity 类名
            view.context?.javaClass?.canonicalName?.let {
                if (!TextUtils.isEmpty(it)) {
                    chars.append(it)
                }
            }
            // 获取视图路径
            var viewPath = ""
            try {
                val path = ArrayList<String>()
                var currentView: View? = view
                while (true) {
                    val parent = currentView?.parent
                    // Every view adds its class name, including the root, whose parent is not a
                    // ViewGroup; the loop stops right after the root.
                    currentView?.javaClass?.canonicalName?.let { path.add(it) } ?: path.add("Unknown")
                    if (parent !is ViewGroup) break
                    currentView = parent
                }
                // The path is reversed so it reads root first, e.g. a Button inside a FrameLayout
                // gives android.widget.FrameLayout/android.widget.Button.
                path.reverse()
                viewPath = path.joinToString("/")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(viewPath)) {
                chars.append(viewPath)
            }
            // 计算唯一值
            val key = chars.toString()
            DevLog.logD("ViewTracker view id: $key")

            // An empty key returns 0, the same value given for a null view or a thrown exception.
            return if (TextUtils.isEmpty(key)) {
                0
            } else {
                key.hashCode().also { DevLog.logD("ViewTracker view id hashCode: $it") }
            }

        } catch (e: Exception) {
        }
        return 0
    }
}
