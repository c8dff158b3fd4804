/*
 * Reports SDK events to the backend's /event path. Only the names the init config lists in its
 * events are sent; each goes off the main thread with the device fields, the placement id, the
 * error and any extra data, through the same gzip and encryption as the other requests.
 */
package com.dorrezo.space.core

import com.dorrezo.space.DorrezoError
import com.dorrezo.space.code.AppConfig
import com.dorrezo.space.code.GcmEncryptor
import com.dorrezo.space.code.GzipUtil
import com.dorrezo.space.code.HttpClient
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ApiClient
import com.dorrezo.space.utils.Constants
import com.dorrezo.space.utils.ExecutorManager
import org.json.JSONObject

object EventManager {
    @Volatile
    private var allowedEvents: Set<String> = emptySet()

    @JvmStatic
    fun setAllowedEvents(events: Set<String>) {
        allowedEvents = events
    }

    @JvmStatic
    fun reportEvent(name: String) = report(null, name, null, null)

    @JvmStatic
    fun reportEvent(pid: String?, name: String) = report(pid, name, null, null)

    @JvmStatic
    fun reportErrorEvent(name: String, error: DorrezoError?, data: JSONObject?) = report(null, name, error, data)

    @JvmStatic
    fun reportErrorEvent(pid: String?, name: String, error: DorrezoError?) = report(pid, name, error, null)

    @JvmStatic
    fun reportEventWithData(pid: String?, name: String, data: JSONObject?) = report(pid, name, null, data)

    private fun report(pid: String?, name: String, error: DorrezoError?, data: JSONObject?) {
        if (name !in allowedEvents) return
        ExecutorManager.getInstance().execute {
            try {
                val body = ApiClient.buildDeviceInfo().put("event", name)
                pid?.let { body.put("pid", it) }
                error?.let { body.put("code", it.code).put("msg", it.msg) }
                data?.let { body.put("data", it) }
                HttpClient.postRequest(
                    AppConfig.baseUrl + "/event", ApiClient.buildHeaders(),
                    GcmEncryptor.encrypt(GzipUtil.compress(body.toString().toByteArray(Constants.UTF_8)))
                )
            } catch (t: Throwable) {
                DevLog.logW("EventManager report $name failed: ${t.message}")
            }
        }
    }
}
