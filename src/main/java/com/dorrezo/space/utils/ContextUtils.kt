/*
 * Supplies the current Activity and Application to code without a Context. It prefers soft
 * references cached in AppRefHolder and otherwise falls back to the lifecycle tracker or to
 * framework statics. The application lookup caches whatever it finds, while the activity is cached
 * only through setActivity. Soft references can be cleared under memory pressure, so either getter
 * may fall back again; getActivity may then return null, while getApplication throws an
 * IllegalStateException when no application can be found.
 */
package com.dorrezo.space.utils

import android.app.Activity
import android.app.Application

import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.AppRefHolder

import java.lang.ref.SoftReference

object ContextUtils {
    @JvmStatic
    fun getActivity(): Activity? {
            // 1️⃣ Nếu đã lưu rồi, lấy ra kèm strongRef
            AppRefHolder.activityRef
                ?.let { it.get()?.let { return it } }

            // 2️⃣ Nếu chưa có, dùng inner tracker để lấy
            return ActivityLifecycleTracker
                .getCurrentActivity()
        }
    @JvmStatic
    fun getApplication(): Application {
            AppRefHolder.applicationRef?.let { it.get()?.let { return it } }

            // attempt ActivityThread.currentApplication()
            var app = try {
                // Any reflection failure yields null instead of throwing, letting the next source
                // be tried.
                Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null) as? Application
            } catch (_: Exception) {
                null
            }
            // fallback to AppGlobals.getInitialApplication()
            if (app == null) {
                app = try {
                    Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication")
                        .invoke(null) as? Application
                } catch (_: Exception) {
                    null
                }
            }
            if (app != null)
                AppRefHolder.applicationRef = SoftReference(app)
            return app ?: throw IllegalStateException("No application")
        }

    @JvmStatic
    fun isDestroyed(activity: Activity?): Boolean {
        // A null activity counts as destroyed, so callers need only one check.
        return activity == null || activity.isDestroyed
    }

    @JvmStatic
    fun setActivity(activity: Activity) {
        AppRefHolder.activityRef = SoftReference(activity)
    }
}
