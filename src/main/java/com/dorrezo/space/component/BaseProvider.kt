/*
 * Runs SDK start-up work when the host app's process creates this content provider, and otherwise
 * serves no data. onCreate hands three separate steps to a background executor: re-registering the
 * activity lifecycle tracker, reading the application's manifest meta-data into SharedState and
 * then preparing device ids, and connecting to the install referrer service. Each step has its own
 * try/catch, so one failure is logged and the later steps still run. The data methods return null,
 * zero or an empty string.
 */
package com.dorrezo.space.component

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.DeviceIdsManager
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ExecutorManager
import com.dorrezo.space.utils.InstallReferrerHandler

open class BaseProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // A null context makes onCreate return false. Otherwise it returns true straight away,
        // before the background work finishes, so nothing can assume the tracker, meta-data or ids
        // are ready when onCreate returns.
        context?.let {
            // SDK start-up work runs on a background executor
            ExecutorManager.getInstance().execute {
                try {
                    val application = ContextUtils.getApplication()
                    val instance = ActivityLifecycleTracker
                    // Unregistering first means a repeated run leaves the same tracker registered
                    // once rather than twice.
                    application.unregisterActivityLifecycleCallbacks(instance)
                    application.registerActivityLifecycleCallbacks(instance)
                } catch (e: Throwable) {
                    DevLog.logE("$TAG registerLifecycleCallback failed, ${e.message}")
                }

                try {
                    try {
                        ContextUtils.getApplication().let { application ->
                            val manager = application.packageManager
                            // API 33 added the ApplicationInfoFlags overload, and older releases
                            // take the int flags form. Both request GET_META_DATA so metaData gets
                            // filled in. metaData is null when the manifest has no meta-data
                            // entries, so sharedBundle can be null.
                            SharedState.sharedBundle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                manager.getApplicationInfo(
                                    application.packageName,
                                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                                )
                            } else {
                                manager.getApplicationInfo(
                                    application.packageName,
                                    PackageManager.GET_META_DATA
                                )
                            }.metaData
                        }
                    } catch (e: Exception) {
                        // A meta-data failure is only printed, so prepareIds below still runs.
                        // Only a failure in prepareIds itself reaches the outer catch.
                        e.printStackTrace()
                    }
                    DeviceIdsManager.prepareIds(ContextUtils.getApplication(), null)
                } catch (e: Throwable) {
                    DevLog.logE("$TAG DeviceIdsManager prepareIds failed, ${e.message}")
                }

                try {
                    val context = ContextUtils.getApplication()
                    try {
                        // Building or connecting throws when the install referrer library is not
                        // on the classpath. That case is logged as a warning and start-up carries
                        // on. The client is passed to its own handler for the connection result.
                        val referrerClient = InstallReferrerClient.newBuilder(context).build()
                        referrerClient.startConnection(InstallReferrerHandler(referrerClient))
                    } catch (t: Throwable) {
                        DevLog.logW("ReferrerUtils InstallReferrer SDK is not integration! ")
                    }

                } catch (e: Throwable) {
                    DevLog.logE("$TAG ModuleManager install failed, ${e.message}")
                }
            }
            return true
        } ?: run {
            DevLog.logE("$TAG, Could not add uri match because context is null")
            return false
        }
    }

    /**
     * The provider holds no data. insert and query return null, getType returns an empty string,
     * and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String {
        return ""
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    companion object {
        const val TAG = "BaseProvider"
    }
}
