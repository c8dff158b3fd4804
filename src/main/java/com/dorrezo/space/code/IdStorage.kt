package com.dorrezo.space.code

import android.content.Context
import com.dorrezo.space.utils.ContextUtils

/**
 * Reads and writes identifiers in the private "DorrezoInfo" SharedPreferences and keeps flags from
 * the last saved InitConfig. The getters return an empty string when the application or the stored
 * value is missing.
 */
internal object IdStorage {
    var okidStored = false
    var trackingEnabled = false
    private const val PREFS_NAME = "DorrezoInfo"
    private const val KEY_OKID = "okid"
    private const val KEY_CDID = "cdid"
    var appKey: String? = null
    var initResponseCode = -1

    /** True once init has finished with a config. */
    val initialized get() = InitManager.initStatus == 1

    fun getOkid(): String = ContextUtils.getApplication()
        ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        ?.getString(KEY_OKID, "").orEmpty()

    fun saveOkid(config: InitConfig) {
        ContextUtils.getApplication()
            ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_OKID, config.okid)
            ?.apply()
        // These flags are kept in memory only and reflect this process's last saveOkid call.
        // trackingEnabled is true only when caller == 1, and apply writes the preference
        // asynchronously.
        okidStored = true
        trackingEnabled = config.caller == 1
    }

    fun getCdid(): String = ContextUtils.getApplication()
        ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        ?.getString(KEY_CDID, "").orEmpty()
}
