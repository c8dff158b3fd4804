/*
 * Soft references to the current activity and the application, kept by ContextUtils.
 */
package com.dorrezo.space.code

import android.app.Activity
import android.app.Application
import java.lang.ref.SoftReference

object AppRefHolder {
    var activityRef: SoftReference<Activity>? = null
    var applicationRef: SoftReference<Application>? = null
}
