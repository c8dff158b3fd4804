/*
 * Builds and sends the encrypted requests this SDK makes to its backend. buildDeviceInfo gathers
 * one JSON object of app, device, locale, network, carrier, identifier and CPU details. It saves a
 * first-open time and a random uid in the DorrezoInfo preferences, and caches the session id and
 * the CPU result in GlobalState. postAdLoad and uploadCdid both start from buildHeaders and
 * buildDeviceInfo, add their own fields, and post the JSON to paths under AppConfig.baseUrl as
 * UTF-8 bytes that are gzipped and then encrypted by GcmEncryptor. uploadCdidIfEnabled runs the
 * cdid upload on a worker thread only once an okid is stored, and pingUrl sends a bare GET.
 */
package com.dorrezo.space.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64

import com.cheat.blocker.ProtectionLib
import com.dorrezo.space.AdSize
import com.dorrezo.space.code.AppConfig
import com.dorrezo.space.code.AdIdClient
import com.dorrezo.space.code.GlobalState
import com.dorrezo.space.code.DevLogFlags
import com.dorrezo.space.code.SharedState
import com.dorrezo.space.code.OaidHelper
import com.dorrezo.space.code.HttpClient
import com.dorrezo.space.code.PlacementStore
import com.dorrezo.space.code.InstallReferrerInfo
import com.dorrezo.space.code.RomDetector
import com.dorrezo.space.code.ScreenUtils
import com.dorrezo.space.code.GzipUtil
import com.dorrezo.space.code.IdStorage
import com.dorrezo.space.code.CapChecker
import com.dorrezo.space.code.GcmEncryptor
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.HttpResponse

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.TimeZone
import java.util.UUID

/**
 * API 接口编排和请求执行
 */
object ApiClient {

    // 使用 const 确保编译期内联
    const val ZERO = 0

    /**
     * /lad 接口 - 加载广告
     */
    @JvmStatic
    @Throws(Exception::class)
    fun postAdLoad(adId: String, adSize: AdSize?, parentId: Int, caller: String?): HttpResponse? {
        // Headers and the device payload are built first, so any exception from buildDeviceInfo,
        // such as a failed package lookup, reaches the caller of postAdLoad, which declares Throws
        // for this reason.
        val headers = buildHeaders()
        val payload = buildDeviceInfo()

        payload.put("pid", adId)
        // pcrid is sent only for a positive parentId, so zero or a negative value leaves the field
        // out entirely.
        if (parentId > ZERO) {
            payload.put("pcrid", parentId)
        }

        val impt = CapChecker.getImpressionCount(adId)
        payload.put("impt", impt) // 当前广告位的展示次数

        // 按广告位类型汇总的展示次数
        val interactionImpression = LongArray(2)
        try {
            // Only placements whose model is 0 are counted. If a lookup throws partway through,
            // the catch below keeps whatever sums were reached, and both fields are still sent.
            val placements = PlacementStore.placements.values.filter { it.model == ZERO }
            for (placement in placements) {
                // Impressions of type-5 placements add to slot 0, which becomes bImpt, and all
                // other types add to slot 1, which becomes iImpt. For example, type-5 placements
                // with 3 and 4 impressions plus one other placement with 2 give bImpt 7 and iImpt
                // 2.
                if (placement.type == 5) {
                    interactionImpression[0] += CapChecker.getImpressionCount(placement.id)
                } else {
                    interactionImpression[1] += CapChecker.getImpressionCount(placement.id)
                }
            }
        } catch (e: Throwable) {
            DevLog.logE("x getInteractiveNumber error: " + e.message)
        }
        payload.put("bImpt", interactionImpression[0])
        payload.put("iImpt", interactionImpression[1])

        // 广告大小
        if (AdSize.isValidAdSize(adSize)) {
            payload.put("width", adSize!!.width)
            payload.put("height", adSize.height)
        }

        // The extra fields are nested under "data" only when at least one was added, so a request
        // with no caller and no mediation name carries no data key.
        val ext = JSONObject()
        if (!TextUtils.isEmpty(caller)) {
            ext.put("caller", caller)
        }
        // The mediation source set through ApiMngr.setMediationSource goes out as "ms" when set.
        if (!TextUtils.isEmpty(AppConfig.mediationSource)) {
            ext.put("ms", AppConfig.mediationSource)
        }
        if (ext.length() > ZERO) {
            payload.put("data", ext)
        }

        // 请求参数
        val url = AppConfig.baseUrl + "/lad"
        // 压缩后统一加密
        val result = HttpClient.postRequest(
            url,
            headers,
            GcmEncryptor.encrypt(GzipUtil.compress(payload.toString().toByteArray(Constants.UTF_8)))
        )
        // The body is the payload string as UTF-8 bytes, gzipped and then encrypted, and
        // compression has to come first to shrink anything. The response from postRequest is
        // returned to the caller unchanged.
        return result
    }

    /**
     * 构建请求头
     */
    @JvmStatic
    fun buildHeaders(): Map<String, String> {
        val result: MutableMap<String, String> = HashMap<String, String>()
        // The same IdStorage value sent here as x-appk is also written into the body as appk by
        // buildDeviceInfo.
        result["Content-Type"] = "application/json"
        result["x-appk"] = IdStorage.appKey.orEmpty()
        return result
    }

    /**
     * Ping url
     *
     * @param url
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun pingUrl(url: String) {
        var connection: HttpURLConnection? = null
        try {
            // The system proxy settings apply only when DevLogFlags reports logging on. Otherwise
            // the connection uses Proxy.NO_PROXY and goes direct.
            val conn = if (DevLogFlags.isLogEnabled()) URL(url).openConnection() else URL(url).openConnection(Proxy.NO_PROXY)
            connection = conn as HttpURLConnection
            connection.setConnectTimeout(10000)
            connection.setReadTimeout(30000)
            connection.setRequestMethod("GET")
            // Reading the response code is what actually sends the GET. The body is never read,
            // and the code itself is discarded.
            connection.getResponseCode()
        } finally {
            // disconnect runs even when the request threw, and any error it raises is swallowed,
            // so only the request's own IOException reaches the caller.
            try {
                if (connection != null) {
                    connection.disconnect()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 设备信息构建方法
     */
    @JvmStatic
    @Throws(Exception::class)
    fun buildDeviceInfo(): JSONObject {
        val context = ContextUtils.getApplication()
        val appContext = ContextUtils.getApplication()
        val jsonObject = JSONObject()

        val packageInfo = appContext.getPackageManager()
            .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS)

        // 应用安装时间
        jsonObject.put("fit", packageInfo.firstInstallTime / 1000L)

        // sdk第一次运行时间
        val actualContext = appContext.getApplicationContext()
        val preferences = actualContext.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)
        // A stored 0 means the SDK has never run here. The current time is then saved once, so
        // later calls keep reporting that same first-open moment.
        val sdkt: Long = preferences.getLong("FirstOpenTime", 0)
        val flt = if (sdkt == 0L) System.currentTimeMillis() else sdkt
        if (sdkt == 0L) {
            preferences.edit().putLong("FirstOpenTime", flt).apply()
        }
        jsonObject.put("flt", flt / 1000L) // 秒级时间戳

        // The raw offset ignores daylight saving and is converted from milliseconds to minutes, so
        // UTC+8 gives 28800000 / 60000 = 480.
        val timeZoneOffset = TimeZone.getDefault().getRawOffset() / (60 * 1000)
        jsonObject.put("zo", timeZoneOffset)
        val timeZone = TimeZone.getDefault().getID()
        jsonObject.put("tz", timeZone)

        // 尚无 session 时生成，之后沿用
        if (GlobalState.sessionId == null) {
            GlobalState.sessionId = UUID.randomUUID().toString()
        }
        jsonObject.put("session", GlobalState.sessionId)

        // ** 随机生成并持久化的唯一标识. uid
        val ctx = ContextUtils.getApplication()
        val anonymousId = if ((ctx != null)) (ctx.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)
            .getString("uid", "") ?: "") else ""
        // An empty stored uid triggers a new random UUID, which is saved for later calls. If no
        // application context is available, the new id is sent but not saved.
        val finalId = if (anonymousId.length == 0) {
            val newId = UUID.randomUUID().toString()
            if ((ctx != null)) {
                ctx.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE).edit()
                    .putString("uid", newId)
                    .apply()
            }
            newId
        } else {
            anonymousId
        }
        jsonObject.put("uid", finalId)

        // ** 系统语言. 人类可读的语言
        val lang: String = java.util.Locale.getDefault().getLanguage()
        // An empty language code is left out instead of being sent as an empty string.
        if (lang.length > 0) {
            jsonObject.put("lang", lang)
        }

        // ** 应用包名. bundle
        jsonObject.put("bundle", appContext.getPackageName())

        // ** 厂商. make
        jsonObject.put("make", android.os.Build.MANUFACTURER)

        // ** 品牌. brand
        jsonObject.put("brand", android.os.Build.BRAND)

        // ** 型号. model
        jsonObject.put("model", android.os.Build.MODEL)

        // ** 操作系统. 1=Android; 2=Harmony
        val isHarmonyOS = RomDetector.isHarmonyOs

        // The os field is 2 when RomDetector reports HarmonyOS and 1 otherwise.
        jsonObject.put("os", if (isHarmonyOS) 2 else 1) // 1: android, 2:harmonyos

        jsonObject.put("sdk", 1)

        // ** 操作系统版本号. osv
        jsonObject.put("osv", android.os.Build.VERSION.RELEASE) // 操作系统版本

        // ** 应用版本号. appv
        val vn = appContext.getPackageManager()
            .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS).versionName
        jsonObject.put("appv", vn)

        // ** sdk版本号. sdkv
        jsonObject.put("sdkv", "3.4.0")

        // 屏幕尺寸. width + height
        jsonObject.put("width", ScreenUtils.getDisplayMetrics(appContext).widthPixels)
        jsonObject.put("height", ScreenUtils.getDisplayMetrics(appContext).heightPixels)

        // ** 当前时间. Unix 时间戳. ts
        jsonObject.put("ts", System.currentTimeMillis())

        // The safe cast yields null when the service is missing, and with no active network the
        // type stays 0.
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connectivityManager?.getActiveNetworkInfo()
        var netType = ZERO

        if (networkInfo != null) {
            // 网络类型判断
            val type = networkInfo.getType()
            // Wired is 1, Wi-Fi 2 and no or unknown connection 0. Mobile maps by radio: LTE, GSM
            // and TD-SCDMA give 6, NR gives 7, and an unknown radio, a missing TelephonyManager or
            // a thrown exception gives 3.
            netType = when (type) {
                ConnectivityManager.TYPE_MOBILE -> {
                    val telephonyManager =
                        appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    telephonyManager?.let {
                        try {
                            when (it.getNetworkType()) {
                                TelephonyManager.NETWORK_TYPE_GPRS,
                                TelephonyManager.NETWORK_TYPE_EDGE,
                                TelephonyManager.NETWORK_TYPE_CDMA,
                                TelephonyManager.NETWORK_TYPE_1xRTT,
                                TelephonyManager.NETWORK_TYPE_IDEN -> 4

                                TelephonyManager.NETWORK_TYPE_HSDPA,
                                TelephonyManager.NETWORK_TYPE_UMTS,
                                TelephonyManager.NETWORK_TYPE_HSPA,
                                TelephonyManager.NETWORK_TYPE_EVDO_0,
                                TelephonyManager.NETWORK_TYPE_EVDO_A,
                                TelephonyManager.NETWORK_TYPE_EVDO_B,
                                TelephonyManager.NETWORK_TYPE_EHRPD,
                                TelephonyManager.NETWORK_TYPE_HSUPA,
                                TelephonyManager.NETWORK_TYPE_HSPAP -> 5

                                TelephonyManager.NETWORK_TYPE_LTE,
                                TelephonyManager.NETWORK_TYPE_GSM,
                                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 6

                                TelephonyManager.NETWORK_TYPE_NR -> 7
                                else -> 3
                            }
                        } catch (e: Throwable) {
                            3
                        }
                    } ?: 3
                }

                ConnectivityManager.TYPE_WIFI -> 2
                ConnectivityManager.TYPE_ETHERNET -> 1 // 使用1表示有线连接
                else -> ZERO
            }
        }
        jsonObject.put("contype", netType)

        // ** 运营商. carrier
        var operatorName: String? = ""
        // Any failure here, including a missing service, leaves the carrier as an empty string,
        // which is still sent.
        try {
            val telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            operatorName = telephonyManager.getNetworkOperatorName()
        } catch (e: Throwable) {
            // 忽略异常
        }
        jsonObject.put("carrier", operatorName)

        // ** MCC + MNC (运营商代码). mccmnc
        val mccMnc = "" + appContext.getResources().getConfiguration().mcc + appContext.getResources()
            .getConfiguration().mnc
        jsonObject.put("mccmnc", mccMnc)

        // ** ISO 国家代码. gcy
        var countryCode: String? = ""
        try {
            val telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // 优先获取 SIM 卡的国家 ISO 码
            countryCode = telephonyManager?.getSimCountryIso() ?: ""
            // The SIM country is tried first and the network country only when the SIM one is
            // empty. If both are empty or the lookup throws, gcy is left out.
            if (TextUtils.isEmpty(countryCode)) {
                // SIM卡国家信息为空,尝试获取网络国家信息
                countryCode =
                    if (telephonyManager != null) (telephonyManager.getNetworkCountryIso()) else ""
            }
        } catch (e: Throwable) {
            // 获取失败,返回默认值
            countryCode = ""
        }
        if (countryCode != null) {
            if (countryCode.length != ZERO) {
                jsonObject.put("gcy", countryCode)
            }
        }

        // ** API 请求密钥
        jsonObject.put("appk", IdStorage.appKey)

        // ** okid
        if (!TextUtils.isEmpty(IdStorage.getOkid())) {
            jsonObject.put("okid", IdStorage.getOkid())
        }

        // ** GAID. did
        val application = ContextUtils.getApplication()

        var adIdAllowed = false
        val prefs = application?.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE)
        // The advertising identifiers below are added when the stored privacy value is "1" or when
        // adIdAllowed is true. adIdAllowed is true when the shared bundle is null or empty, or when
        // its AD_ID entry is true or missing.
        val existingConsent = prefs?.getString("user_privacy", "") ?: ""
        val bundleStatus = SharedState.sharedBundle
        if (bundleStatus == null || bundleStatus.isEmpty()) {
            adIdAllowed = true
        } else adIdAllowed = bundleStatus.getBoolean("com.dorrezo.space.permission.AD_ID", true)

        // 已同意隐私协议或允许获取广告标识
        if (("1" == existingConsent) || adIdAllowed) {
            val internalOaid = OaidHelper.oaid
            if (!TextUtils.isEmpty(internalOaid)) {
                jsonObject.put("oaid", internalOaid)
            }

            // oaid and did are each added only when non-empty, so one can appear without the
            // other.
            val adInfo = AdIdClient.getAdInfo(context)
            val advertisingId = adInfo?.id
            if (!TextUtils.isEmpty(advertisingId)) {
                jsonObject.put("did", advertisingId)
            }
        }
        // ** cdid
        val cdid = IdStorage.getCdid()
        if (!TextUtils.isEmpty(cdid)) {
            jsonObject.put("cdid", cdid)
        }

        // 0-false ^ 1-true
        jsonObject.put("igp", 1)

        // 收集一些其他的自定义信息
        jsonObject.put("fp", android.os.Build.FINGERPRINT)
        jsonObject.put("host", android.os.Build.HOST)
        jsonObject.put("hw", android.os.Build.HARDWARE)
        jsonObject.put("bl", android.os.Build.BOOTLOADER)
        jsonObject.put("display", android.os.Build.DISPLAY)
        jsonObject.put("device", android.os.Build.DEVICE)
        jsonObject.put("product", android.os.Build.PRODUCT)
        jsonObject.put("board", android.os.Build.BOARD)

        // /proc/cpuinfo is read only once per process, because the result is cached in
        // GlobalState.isArmCpu and reused by later calls.
        if (GlobalState.isArmCpu == null) {
            var cpuInfo = ""
            try {
                // 直接通过命令输出读取来检查CPU信息
                val cpuProcess = ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start()
                val cpuInfoBuilder = StringBuilder()
                // Lines are joined with no separator and lowercased, so the intel and amd checks
                // below ignore case.
                cpuProcess.getInputStream().bufferedReader(StandardCharsets.UTF_8).useLines { lines ->
                    lines.forEach { cpuInfoBuilder.append(it) }
                }
                cpuInfo = cpuInfoBuilder.toString().lowercase()
            } catch (e: java.io.IOException) {
                // 忽略
            }
            // 如果不包含 intel, amd 这类PC常用CPU，判定为ARM
            val isArmCpu = !(cpuInfo.contains("intel") || cpuInfo.contains("amd"))
            GlobalState.isArmCpu = isArmCpu
        }
        jsonObject.put("arm", if (GlobalState.isArmCpu == true) 1 else 0)

        var ssdBase64: String? = null
        try {
            // The second argument is true when utmMedium is empty or equals "organic" ignoring
            // case, and false otherwise.
            val ssd = ProtectionLib.getIdentity(
                context,
                if (TextUtils.isEmpty(InstallReferrerInfo.utmMedium)) true else "organic".equals(
                    InstallReferrerInfo.utmMedium,
                    ignoreCase = true
                )
            )
            if (!TextUtils.isEmpty(ssd)) {
                // A non-empty identity is encrypted with GcmEncryptor and Base64-encoded without
                // line breaks. Any failure is logged and ssd is left out of the payload.
                val ssdBytes = GcmEncryptor.encrypt(ssd!!.toByteArray(Constants.UTF_8))
                ssdBase64 = Base64.encodeToString(ssdBytes, Base64.NO_WRAP)
            }
        } catch (e: Throwable) {
            DevLog.logW("ThirdModuleManager getSSD error: " + e.message)
        }
        if (!TextUtils.isEmpty(ssdBase64)) {
            jsonObject.put("ssd", ssdBase64)
        }

        return jsonObject
    }

    /**
     * 上传 cdid 的方法
     */
    @JvmStatic
    fun uploadCdid() {
        try {
            val headers = buildHeaders()
            val payload = buildDeviceInfo()

            // The full device payload goes to /cdid through the same gzip-then-encrypt pipeline.
            // The response is ignored, and any exception is logged instead of thrown.
            HttpClient.postRequest(
                AppConfig.baseUrl + "/cdid", headers, GcmEncryptor.encrypt(
                    GzipUtil.compress(
                        payload.toString().toByteArray(Constants.UTF_8)
                    )
                )
            )
        } catch (e: Exception) {
            DevLog.logW("b setUserId error: ", e)
        }
    }

    /**
     * 如果 okid 已保存，则在子线程上传 cdid。
     */
    @JvmStatic
    fun uploadCdidIfEnabled() {
        if (!IdStorage.okidStored) return
        // The upload runs on the shared executor, so the device lookups and the network call never
        // block the caller's thread.
        ExecutorManager.getInstance().execute {
            uploadCdid()
        }
    }
}
