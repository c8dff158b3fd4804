/*
 * Runs SDK initialization by posting device info to the init endpoint, decoding the encrypted
 * reply into an InitConfig and pushing it into the stores for log flags, allowed events,
 * placements and the okid. doInit runs on the executor, records the first open time and waits for
 * device ids. initInternal then keeps the network call off the main thread. Each successful fetch
 * schedules reInit after refreshTime minutes; reInit repeats the same path but never calls the
 * callbacks.
 */
package com.dorrezo.space.code

import android.content.Context
import android.text.TextUtils
import com.dorrezo.space.DorrezoError
import com.dorrezo.space.core.EventManager
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.HttpResponse
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ApiClient
import com.dorrezo.space.utils.Constants
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.utils.ErrorUtils
import com.dorrezo.space.utils.ExecutorManager
import com.dorrezo.space.utils.ThreadUtils
import org.json.JSONObject
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal object InitManager {
    /**
     * Read and cleared by InitActivityCallbacks when an activity starts; volatile so a write on
     * one thread is seen on others.
     */
    @Volatile
    var pendingInit = false

    /**
     * Becomes 1 after any successful fetch and 2 when the first init fails; a failed refresh
     * leaves the previous value.
     */
    @Volatile
    var initStatus = -1 // -1: 未初始化, 1: 初始化成功, 2: 初始化失败

    /**
     * 重新初始化SDK配置
     * @param refreshMinutes 配置刷新间隔（分钟）
     */
    fun reInit(refreshMinutes: Int, initContext: Context, onSuccess: (() -> Unit)?, onFailed: ((DorrezoError) -> Unit)?) {
        DevLog.logD("InitManager InitManager ReInit SDK, refreshTime = $refreshMinutes")
        initInternal(initContext, true, onSuccess, onFailed)
    }

    fun initAsync(onSuccess: (() -> Unit)?, onFailed: ((DorrezoError) -> Unit)?) {
        ExecutorManager.getInstance().execute {
            doInit(onSuccess, onFailed)
        }
    }

    private fun runTask(initTask: () -> Unit) {
        initTask()
    }

    private fun doInit(onSuccess: (() -> Unit)?, onFailed: ((DorrezoError) -> Unit)?) {
        // 获取上下文
        try {
            // If no application is available, this throws, and the catch below reports it as an
            // unknown init error.
            val application = ContextUtils.getApplication()!!
            // 记录第一次打开时间
            val sp = application.applicationContext.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)
            val firstOpenTime = sp.getLong("FirstOpenTime", 0)
            // A stored value of 0 means no time has been saved yet, so the first open time is
            // written once and kept afterwards.
            if (firstOpenTime == 0L) {
                sp.edit().putLong("FirstOpenTime", System.currentTimeMillis()).apply()
            }
            // When the ids are not ready, init is deferred into the prepareIds completion
            // callback.
            if (DeviceIdsManager.isReady()) {
                initInternal(application, false, onSuccess, onFailed)
            } else {
                DeviceIdsManager.prepareIds(application) {
                    initInternal(application, false, onSuccess, onFailed)
                }
            }
        } catch (t: Throwable) {
            DevLog.logW("InitManager Init initImp failed: ${t.stackTraceToString()}")
            reportUnknownInitError(onFailed)
        }
    }

    private fun initInternal(initContext: Context, reInit: Boolean, onSuccess: (() -> Unit)?, onFailed: ((DorrezoError) -> Unit)?) {
        val initTask: () -> Unit = {
            try {
                // A null config means the failure was already handled, so nothing is applied and
                // no refresh is scheduled.
                fetchConfig(reInit, onFailed)?.let {
                    initStatus = 1
                    IdStorage.saveOkid(it)
                    // 开启日志
                    DevLogFlags.forceLog = it.logMode == 1
                    EventManager.setAllowedEvents(it.events)
                    PlacementStore.placements = it.placementMap
                    // Refreshes form a chain: each successful fetch schedules one more when
                    // refreshTime is positive, and a failed or thrown fetch ends the chain.
                    scheduleReInit(initContext, it, onSuccess, onFailed)
                    if (!reInit) {
                        onSuccess?.invoke()
                        // 上报初始化成功事件
                        EventManager.reportEvent("onInitSuccess")
                    }
                }
            } catch (t: Throwable) {
                DevLog.logW("InitManager Internal Init Failed: ${t.stackTraceToString()}")
                if (!reInit) {
                    reportUnknownInitError(onFailed)
                }
            }
        }
        // The network request cannot run on the Android main thread, so main-thread callers hand
        // it to the executor; any other thread, such as the executor's own, runs it inline.
        if (ThreadUtils.isMainThread()) {
            ExecutorManager.getInstance()
                .execute { runTask(initTask) }
        } else {
            initTask()
        }
    }

    private fun fetchConfig(reInit: Boolean, onFailed: ((DorrezoError) -> Unit)?): InitConfig? {
        val baseUrl = AppConfig.baseUrl
        val headers = ApiClient.buildHeaders()
        val deviceInfo = ApiClient.buildDeviceInfo()
        deviceInfo.put("reward", 1)
        if (AppConfig.mediationSource?.isNotEmpty() == true)
            deviceInfo.put("ms", AppConfig.mediationSource)
        val data = deviceInfo.toString()
        // The JSON body is UTF-8 encoded, gzipped and then encrypted before it is posted.
        val response = HttpClient.postRequest(
            "$baseUrl/init", headers, GcmEncryptor.encrypt(GzipUtil.compress(data.toByteArray(Constants.UTF_8)))
        )
        // The status code is stored even when the response is rejected next.
        IdStorage.initResponseCode = response.code
        ErrorUtils.checkInitResponse(response, "Init request")?.let {
            if (!reInit) {
                initStatus = 2
                reportInitFailed(onFailed, it, response)
            }
            return null
        }
        // The last 16 bytes of the reply are read as the IV, and the bytes before them go to the
        // cipher. For example, a 100-byte body gives IV bytes 84 to 99 and cipher input 0 to 83. A
        // body shorter than 16 bytes makes ivStart negative and throws, which initInternal
        // catches.
        val encryptedData = response.response
        val dataLength = encryptedData.size
        val ivStart = dataLength - 16
        val iv = ByteArray(16)
        ByteBuffer.wrap(encryptedData, ivStart, 16).get(iv)
        val key = GcmEncryptor.buildKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv, 0, 16)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        val compressedData = cipher.doFinal(encryptedData, 0, ivStart)
        val decompressedData = GzipUtil.decompress(compressedData)
        // A null decompression result becomes an empty string and is then raised as an exception,
        // which initInternal catches.
        val decryptedData = if (decompressedData != null) String(decompressedData, Charsets.UTF_8) else ""
        if (TextUtils.isEmpty(decryptedData)) throw Exception("Init response data error.")
        val jsonObject = JSONObject(decryptedData)
        // optInt yields 0 for a missing key, so an absent ri gives refreshTime 0 and disables
        // refreshing.
        val mode = jsonObject.optInt("d")
        val caller = jsonObject.optInt("ca")
        val refreshTime = jsonObject.optInt("ri")
        val placements = jsonObject.optJSONArray("pls")
        // Placements are keyed by id, and a later entry with the same id replaces an earlier one;
        // a missing pls array gives an empty map.
        val placementMap = placements?.let { plsArray ->
            (0 until plsArray.length()).mapNotNull { plsArray.optJSONObject(it) }.associate { p ->
                p.optString("id") to Placement().setId(p.optString("id"))
                    .setType(p.optInt("type"))
                    .setModel(p.optInt("model"))
                    .setLink(p.optString("link"))
                    .setImpr(p.optString("impr"))
                    .setClick(p.optString("click"))
                    .setTml(p.optString("tml"))
                    .setFi(p.optInt("fi"))
                    .setFc(p.optInt("fc"))
                    .setFu(p.optInt("fu"))
                    .setAllowBack(p.optInt("agb", 0) == 1)
                    .setPt(p.optInt("pt"))
                    .setOriginalData(p.toString())
            }
        } ?: emptyMap()

        val eventList = jsonObject.optJSONArray("events")
        val events = eventList?.let { eventArray ->
            (0 until eventArray.length()).mapNotNull { eventArray.optString(it) }
        }?.toSet() ?: emptySet()

        val okid = jsonObject.optString("okid").let {
            if (it.isNotEmpty()) it else null
        }

        val initConfig = InitConfig(mode, caller, refreshTime, placementMap, events, okid)
        // A parsed config can still fail validation; that failure is reported the same way but
        // without HTTP details.
        ErrorUtils.checkInitConfig(initConfig)?.let {
            if (!reInit) {
                initStatus = 2
                reportInitFailed(onFailed, it, null)
            }
            return null
        }
        return initConfig
    }

    private fun scheduleReInit(initContext: Context, initConfig: InitConfig, onSuccess: (() -> Unit)?, onFailed: ((DorrezoError) -> Unit)?) {
        // A refreshTime of 0 or less schedules nothing; for example, ri = 30 runs reInit once, 30
        // minutes later.
        initConfig.refreshTime.takeIf { it > 0 }?.let {
            // 在刷新时间到达后重新获取配置
            ExecutorManager.getInstance().schedule(
                { reInit(it, initContext, onSuccess, onFailed) },
                it.toLong(),
                TimeUnit.MINUTES
            )
        }
    }

    /**
     * The error callback runs before the event is reported; the HTTP code and message are attached
     * only when a response is passed.
     */
    fun reportInitFailed(onFailed: ((DorrezoError) -> Unit)?, error: DorrezoError, response: HttpResponse?) {
        onFailed?.invoke(error)
        // 上报 初始化失败事件
        var additionalInfo: JSONObject? = null
        response?.let {
            try {
                additionalInfo = JSONObject().apply {
                    put("hcode", it.code)
                    put("hmsg", it.msg)
                }
            } catch (e: Exception) {
            }
        }
        EventManager.reportErrorEvent("onInitFailed", error, additionalInfo)
    }

    /**
     * Handles exceptions outside the normal response checks: it marks init as failed and reports
     * the generic unknown error.
     */
    private fun reportUnknownInitError(onFailed: ((DorrezoError) -> Unit)?) {
        initStatus = 2
        val error = ErrorUtils.getInitUnknownError()
        reportInitFailed(onFailed, error, null)
    }
}
