/*
 * Exposes a single object through which a host app drives the SDK. It starts initialisation,
 * stores the user id and privacy consent in the "DorrezoInfo" shared preferences, and configures
 * host, mediation source and debug logging. It also opens or feeds web pages backed by
 * controllers. Most members delegate straight to registries and helpers, so state lives in
 * InitManager, IdStorage, AppConfig, PlacementStore and ControllerRegistry rather than here.
 * Initialisation comes first: init tracks a state value where 1 means done and 0 means running,
 * and defers the work until an Activity is resumed. Controller-based calls look up a controller by
 * id and return quietly when none is registered.
 */
package com.dorrezo.space

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.FileUtils
import android.text.TextUtils

import com.dorrezo.space.code.ActivityLifecycleTracker
import com.dorrezo.space.code.AppConfig
import com.dorrezo.space.code.BaseWebController
import com.dorrezo.space.code.ControllerRegistry
import com.dorrezo.space.code.DevLogFlags
import com.dorrezo.space.code.GcmEncryptor
import com.dorrezo.space.code.GzipUtil
import com.dorrezo.space.code.HttpClient
import com.dorrezo.space.code.IdStorage
import com.dorrezo.space.code.InitActivityCallbacks
import com.dorrezo.space.code.InitManager
import com.dorrezo.space.code.IntentHelper
import com.dorrezo.space.code.JsBridgeHelper
import com.dorrezo.space.code.JsBridgeRegistry
import com.dorrezo.space.code.PermissionHelper
import com.dorrezo.space.code.PlacementStore
import com.dorrezo.space.code.RomDetector
import com.dorrezo.space.code.ScreenUtils
import com.dorrezo.space.code.AppLauncher
import com.dorrezo.space.code.WebSessionManager
import com.dorrezo.space.component.GWebActivity
import com.dorrezo.space.core.EventManager
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.model.HttpResponse
import com.dorrezo.space.model.Placement
import com.dorrezo.space.utils.ApiClient
import com.dorrezo.space.utils.Constants
import com.dorrezo.space.utils.ContextUtils
import com.dorrezo.space.web.BaseWebView
import com.dorrezo.space.web.JsMethodHandler

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONException
import org.json.JSONObject

/**
 * Dorrezo SDK 的主要 API 封装工具类。
 * 作为 Dorrezo 核心功能的入口。
 */
object ApiMngr {
    /** 初始化成功广播的 Action */
    const val ACTION_INIT_SUCCESS = "init_success"

    // =================================================================================================
    // 初始化与身份 (Initialization & Identity)
    // =================================================================================================

    /**
     * 初始化 Dorrezo SDK。
     * @param appKey 您的 Dorrezo 应用唯一 Key。
     * @param onSuccess 初始化成功回调。
     * @param onFailed 初始化失败回调。
     */
    fun init(appKey: String?, onSuccess: () -> Unit, onFailed: (DorrezoError) -> Unit) {
        // A finished init short-circuits. The success callback runs again and an onInitSuccess
        // event is reported on every repeat call, so callers may call init repeatedly without
        // restarting the work.
        if (InitManager.initStatus == 1) {
            onSuccess.invoke()
            EventManager.reportEvent("onInitSuccess")
            return
        }
        val message: String
        // State 0 means a run is already under way. This call only logs a warning, and neither of
        // its callbacks is invoked or kept.
        if (InitManager.initStatus == 0) {
            message = "InitManager SDK has already in init process, please waiting for init result"
        } else {
            // Any state other than 0 or 1 allows a fresh start. A null or empty key fails at once
            // with error code 101, and the state is left unchanged, so a later call can retry.
            if (appKey == null || appKey.isEmpty()) {
                InitManager.reportInitFailed(onFailed, DorrezoError(101, "AppKey is empty"), null)
                return
            }
            // The state is set to 0 and the key stored before either branch below. A second init
            // made while waiting for an Activity therefore lands in the in-progress branch.
            InitManager.initStatus = 0
            IdStorage.appKey = appKey
            // Starting needs a resumed Activity from ContextUtils. When one exists, InitManager
            // takes over and reports through the callbacks.
            if (ContextUtils.getActivity() != null) {
                InitManager.initAsync(onSuccess, onFailed)
                return
            }
            // 没有处于 resumed 状态的 Activity 时，登记回调，等待 Activity 恢复后再初始化
            val callback = InitActivityCallbacks(onSuccess, onFailed)
            val callbacks = ActivityLifecycleTracker.lifecycleListeners
            // The callback pair joins the lifecycle tracker's resume list only when contains finds
            // no equal entry, so this relies on InitActivityCallbacks equality to avoid queuing
            // the same pair twice.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
            // The waiting flag marks init as parked until an Activity resumes. The method still
            // returns to the caller without invoking either callback.
            InitManager.pendingInit = true
            message = "InitManager Init return: No resumed Activity"
        }
        DevLog.logW(message)
    }

    /** 当前 SDK 是否完成初始化。 */
    val isInit: Boolean get() = IdStorage.initialized
    /** 保存当前用户的 ID。 */
    fun setUserId(userId: String?) {
        // The id is written under key "cdid" only when an Application is available. Passing null
        // to putString removes the entry instead of storing a value.
        val application = ContextUtils.getApplication()
        if (application != null) {
            val sharedPreferences = application.getSharedPreferences(
                "DorrezoInfo",
                Context.MODE_PRIVATE
            )
            sharedPreferences.edit().putString("cdid", userId).apply()
        }
        // Once init has stored an okid, the new user id is sent to the backend's /cdid.
        ApiClient.uploadCdidIfEnabled()
    }
    /** 获取当前用户的 ID。 */
    val userId: String? get() = IdStorage.getCdid()

    /** 消息回调：向 JS 回传当前运行状态失败。 */
    fun invokeFailed(controllerId: String?, callbackId: String?) =
        JsBridgeHelper.invokeFailureCallback(controllerId, callbackId)

    /** 消息回调：向 JS 回传当前运行状态成功。 */
    fun invokeSuccess(controllerId: String?, callbackId: String?, payload: Any?) =
        JsBridgeHelper.invokeSuccessCallback(controllerId, callbackId, payload)

    // =================================================================================================
    // 全局功能性功能 (Global Functionality)
    // =================================================================================================
    /** 获取请求的基础参数字段 */
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun gsBaseRequestFields(): JSONObject = ApiClient.buildDeviceInfo()
    /** 判断屏幕当前是否处于活跃状态 */
    fun isScreenOn(context: Context?): Boolean = if (context != null) ScreenUtils.isScreenOn(context) else false
    /** 持久化用户隐私同意状态，并通知各 WebView */
    fun setUserConsent(agree: Boolean?) {
        // A null argument is ignored entirely: nothing is stored and no WebView is notified.
        if (agree != null) {
            DevLog.logD("PrivacyUtils setUserConsent: $agree")

            // The answer is persisted, "1" for acceptance and "0" for denial, so userConsent
            // follows the last call.
            ContextUtils.getApplication()?.let {
                val prefs = it.getSharedPreferences(
                    "DorrezoInfo",
                    Context.MODE_PRIVATE
                )
                prefs.edit().putString("user_privacy", if (agree) "1" else "0").apply()
            }

            // Every registered controller receives the event name, for example "privacy.accept" on
            // acceptance. Failures are caught and logged, so the stored consent is not undone.
            val eventName = if (agree) "privacy.accept" else "privacy.deny"
            val notified = HashSet<BaseWebController>()

            try {
                if (!ControllerRegistry.getControllerMap().isEmpty()) {
                    for (controller in ControllerRegistry.getControllerMap().values) {
                        JsBridgeHelper.reportWvEvent(controller, eventName)
                        notified.add(controller)
                    }
                }
            } catch (e: Throwable) {
                DevLog.logW("notifyUserConsent error: ${e.message}")
            }

            // A second pass targets the session manager's active controller ids with the same
            // event name. Ids without a registered controller, or whose controller the first
            // pass reached, are skipped, and errors only print a stack trace.
            val activeIds = WebSessionManager.Holder.instance.activeControllerKeys
            if (activeIds.isEmpty()) return
            try {
                for (id in activeIds) {
                    val controller = ControllerRegistry.getController(id) ?: continue
                    if (!notified.add(controller)) continue
                    JsBridgeHelper.reportWvEvent(controller, eventName)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
    /** 获取当前环境中缓存的用户隐私同意状态 */
    val userConsent: Boolean
        get() {
            // Reads "user_privacy" and treats only the exact string "1" as consent. A missing
            // Application, a missing entry or any other value yields false.
            val application = ContextUtils.getApplication()
            var consent = ""
            if (application != null) {
                val sharedPreferences = application.getSharedPreferences(
                    "DorrezoInfo",
                    Context.MODE_PRIVATE
                )
                consent = sharedPreferences.getString("user_privacy", "") ?: ""
            }
            return "1" == consent
        }
    /** 获取 SDK 版本号。 */
    val SDKVersion: String get() = "3.4.0"
    /** 添加外部通用 Java 方法，以供 WebView 加载的 JS 文件回调和使用。 */
    fun addJsMethod(name: String?, handler: JsMethodHandler?) {
        // A null or empty name or a null handler is ignored. Registering an existing name again
        // replaces the earlier handler in the map.
        if (name != null && name.isNotEmpty() && handler != null) {
            JsBridgeRegistry.methodHandlers.put(name, handler)
        }
    }
    /** 使用指定 Header 发起 POST 同步请求，请求体压缩并加密后发送。 */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The body is serialized to UTF-8 bytes, gzip-compressed and then encrypted, in that order,
     * before HttpClient posts it with the given headers. Any crypto or I/O failure propagates to
     * the caller.
     */
    fun post(url: String, header: Map<String, String>, body: JSONObject): HttpResponse? =
        HttpClient.postRequest(url, header, GcmEncryptor.encrypt(GzipUtil.compress(body.toString().toByteArray(Constants.UTF_8))))
    /** 静默关闭传入的 [Closeable]。 */
    fun close(closeable: Closeable?) {
        // Close failures are swallowed so that cleanup paths cannot throw.
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
            }
        }
    }
    /** 将输入流的全部内容写入输出流。 */
    @Throws(IOException::class)
    fun copy(input: InputStream?, output: OutputStream?) {
        // If either stream is null, nothing happens. Otherwise it copies in 8192-byte chunks until
        // read returns -1, then flushes the output. Neither stream is closed here.
        if (input != null && output != null) {
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) {
                    break
                }
                output.write(buffer, 0, read)
            }
            output.flush()
        }
    }
    /** 用文件流下载远端资源，最终保存在传入的 [File] 句柄中。 */
    fun download(url: String, outputFile: File?): HttpResponse? {
        // An empty url or a null file returns null without touching the network.
        if (url.isEmpty() || outputFile == null) return null
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        try {
            connection = HttpClient.openConnection(url)
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"

            // Only HTTP 200 opens and writes the file. Any other status falls through to return
            // null, and the file is not created or truncated.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.inputStream
                // use closes the file stream. API levels up to Q use the local copy loop; later
                // levels use the platform FileUtils.copy.
                FileOutputStream(outputFile).use { outputStream ->
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        copy(inputStream, outputStream)
                    } else {
                        FileUtils.copy(inputStream, outputStream)
                    }
                }
                // The response is read after the body has been written. The input stream is then
                // closed and nulled so that finally does not close it a second time.
                val response = HttpClient.readResponse(connection, false)
                close(inputStream); inputStream = null
                return response
            }
        } catch (e: Exception) {
            // Any exception, including connection, status or write failures, is logged, and the
            // method returns null.
            DevLog.logW("BaseRequestUtils download file url $url, error :", e)
        } finally {
            // finally releases the stream if it is still open and disconnects, swallowing
            // disconnect errors.
            inputStream?.let { close(it) }
            try {
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }
        return null
    }
    /** 获取当前 API 访问的服务端网关根 URL。 */
    val host: String get() = AppConfig.baseUrl
    /** 设置 API 访问的服务端网关根 URL。 */
    fun setHost(host: String?) {
        // The value is stored as given, including null. The host getter reads AppConfig.baseUrl
        // rather than this field directly.
        AppConfig.host = host
    }
    /** 获取聚合来源。 */
    val mediationSource: String? get() = AppConfig.mediationSource
    /** 设置聚合来源。 */
    fun setMediationSource(source: String?) {
        AppConfig.mediationSource = source
    }
    /** 设置是否开启调试日志。 */
    fun setDebugEnabled(enable: Boolean) {
        // Sets DevLogFlags.forceDebug directly and changes nothing else.
        DevLogFlags.forceDebug = enable
    }
    /** @suppress 测试设备 ID 设置（当前为空实现）。 */
    fun setTestDeviceId(s: String?) {}
    /** SDK 提交上报的标准 Header 集合。 */
    val requestHeader: Map<String, String> get() = ApiClient.buildHeaders()

    // =================================================================================================
    // 产品互动与交互 (Product Interaction)
    // =================================================================================================

    /** 获取当前记录的广告位配置数据键值对 */
    fun getPlacementMap(): Map<String, Placement> = PlacementStore.placements
    /** 获取广告位的模式，未找到时返回 -1 */
    fun getPlacementModel(placementId: String?): Int = PlacementStore.getPlacement(placementId)?.model ?: -1
    /** 获取模式为 1 的首个广告位 ID（主 OfferWall 广告位），没有时返回空字符串 */
    val mainOWPlacementId: String get() = PlacementStore.placements.values.firstOrNull { it.model == 1 }?.id ?: ""
    /** 根据包名打开应用 */
    fun openAppWithPkgName(context: Context?, packageName: String?): Boolean = AppLauncher.openApp(context, packageName)
    /** 检查是否拥有使用情况访问权限。 */
    fun hasUsagePermission(context: Context?): Boolean = PermissionHelper.hasUsageStatsPermission(context)
    /** 打开系统的权限设置页面（按厂商适配），失败时打开应用设置页。 */
    fun openPermissionSettings() {
        // Uses the Application context, so each explicit Intent carries FLAG_ACTIVITY_NEW_TASK.
        // The manufacturer checks run in order and the first match wins.
        val context = ContextUtils.getApplication()
        try {
            // The first two branches target a vendor permission-manager Activity by explicit
            // component, passing this app's package name as the "packageName" extra.
            if (RomDetector.isHuawei) {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("packageName", context.packageName)
                val componentName =
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.permissionmanager.ui.MainActivity"
                    )
                intent.component = componentName
                context.startActivity(intent)
            } else if ("oppo" == RomDetector.getRomInfo().name) {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("packageName", context.packageName)
                val componentName =
                    ComponentName(
                        "com.color.safecenter",
                        "com.color.safecenter.permission.PermissionManagerActivity"
                    )
                intent.component = componentName
                context.startActivity(intent)
            } else if ("xiaomi" == RomDetector.getRomInfo().name) {
                // A third manufacturer match delegates to PermissionHelper. Every other device
                // goes straight to the app settings page.
                PermissionHelper.openPermissionSettings(context)
            } else {
                IntentHelper.openAppSettings(context)
            }
        } catch (e: Exception) {
            // Starting a component that is not installed throws, and this catch falls back to the
            // app settings page.
            IntentHelper.openAppSettings(context)
        }
    }
    /** 以指定 URL 打开 WebView 页面 */
    fun openWebView(url: String?) {
        // Null or empty urls are ignored. Otherwise the web Activity starts with 1 and an empty
        // string as its leading arguments.
        if (!TextUtils.isEmpty(url)) {
            IntentHelper.startWebActivity(1, "", url, null)
        }
    }

    /**
     * 显示一个 WebView。
     * @param placementId 与该 WebView 关联的广告位 ID。
     * @param controllerId 要显示的控制器 ID，页面 URL 取自该控制器；为空或未找到时为空字符串。
     * @param script 可选的 JavaScript 代码，在 [controllerKey] 对应且处于活跃状态的 WebView 中执行。
     * @param controllerKey 执行脚本的控制器 ID，未找到时不显示。
     */
    fun showWebView(placementId: String?, controllerId: String?, script: String?, controllerKey: String?) {
        // Nothing happens at all, not even the page launch, unless controllerKey names a
        // registered controller.
        val controller = ControllerRegistry.getController(controllerKey) ?: return
        // The script runs only in an active controller. Locking on JsBridgeHelper serializes it
        // with other code that synchronizes on that object. The inner check also narrows script to
        // non-null.
        if (!TextUtils.isEmpty(script) && controller.isActive) {
            synchronized(JsBridgeHelper) {
                val webView = controller.webView
                if (webView != null && script != null && script.isNotEmpty()) {
                    JsBridgeHelper.evaluateJsOnUiThread(webView, script)
                }
            }
        }
        // The page URL comes from the controller named by controllerId, which may differ from
        // controllerKey. A blank id or an unknown controller gives an empty Url extra.
        val sessionController =
            if (!TextUtils.isEmpty(controllerId)) ControllerRegistry.getController(controllerId) else null
        val url = if (sessionController != null) sessionController.currentUrl else ""
        val app = ContextUtils.getApplication()
        // The Activity is started from the Application context, hence FLAG_ACTIVITY_NEW_TASK. The
        // extras carry the placement id, controller id, URL and a true "sec" flag.
        val intent = Intent(app, GWebActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("PlacementId", placementId)
        intent.putExtra("controllerId", controllerId)
        intent.putExtra("Url", url)
        intent.putExtra("sec", true)
        app.startActivity(intent)
    }

    // =================================================================================================
    // 广告交互与资源拦截 (Ad Interaction & Resource Interception)
    // =================================================================================================
    /** 加载控制器的 WebView。 */
    fun loadWebView(controllerId: String?, placementId: String?, controllerPayload: String?, webPayload: String?) {
        // A null controller id is ignored. All other arguments pass through to the session manager
        // unchanged, nulls included.
        if (controllerId == null) return
        WebSessionManager.Holder.instance.loadController(controllerId, placementId, controllerPayload, webPayload)
    }
    /** 销毁所有 WebView 会话。 */
    fun destroyAll(eventInfo: String?) {
        // Hands eventInfo to the session manager's destroySessions and does nothing else here.
        WebSessionManager.Holder.instance.destroySessions(eventInfo)
    }
    /** 获取控制器关联的广告位 ID。 */
    fun getControllerPid(controllerId: String?): String? = ControllerRegistry.getController(controllerId)?.placementId
    /** 获取控制器的 WebView 对象。 */
    fun getWebView(controllerId: String?): BaseWebView? = ControllerRegistry.getController(controllerId)?.webView
    /** 根据 ID 获取广告位。 */
    fun getPlacement(placementId: String?): Placement? = PlacementStore.getPlacement(placementId)
    /** 向控制器的 WebView 发送事件消息。 */
    fun reportWvEvent(controllerId: String?, eventName: String) {
        // Unknown controllers and controllers without a WebView are skipped silently.
        val controller = ControllerRegistry.getController(controllerId) ?: return
        val webView = controller.webView
        if (webView != null) {
            // JSONObject.quote turns the name into a quoted, escaped string literal. For example,
            // close becomes sdk.onMessage({ type: "close"}), so quotes in the name cannot break
            // the script.
            JsBridgeHelper.evaluateJsOnUiThread(webView, "sdk.onMessage({ type: ${JSONObject.quote(eventName)}})")
        }
    }
}
