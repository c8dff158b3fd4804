/*
 * Fetches the device OAID through the MSA identifier SDK and keeps the latest value in shared
 * state. fetchOaid loads the native library, initialises the certificate from an asset once, then
 * calls InitSdk. Every outcome ends in the listener, which passes the supplier's OAID, or an empty
 * string, to the caller's callback. resultReceived is reset at the start of each fetch and set by
 * dispatchCallback; once it is set, later supplier results and the one-second timeout no longer
 * reach the callback. oaid and certLoaded are plain vars shared by all callers.
 */
package com.dorrezo.space.code

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ExecutorManager
import com.dorrezo.space.utils.ThreadUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 获取oaid的工具类
 */
object OaidHelper {
    /**
     * Shared loader; OaidResultCallback dispatches through it.
     */
    val holder: OaidLoader = OaidLoader()

    /**
     * Latest OAID from the supplier; a null supplier or null OAID stores an empty string.
     */
    var oaid = ""

    /**
     * True once a callback has been dispatched for the current fetch; fetchOaid sets it back to
     * false.
     */
    val resultReceived = AtomicBoolean(false)

    /**
     * Becomes true only when InitCert succeeds, so the asset is read once per process; after a
     * failure the next fetch tries again.
     */
    var certLoaded = false

    /**
     * 获得oaid
     */
    class OaidLoader {

        companion object {
            /**
             * com.bun.miitmdid结果回调
             */
            fun onSupplierResult(
                callback: (String) -> Unit,
                idSupplier: IdSupplier?,
            ) {
                // oaid is updated even after a result was dispatched, but the caller's callback
                // runs only while resultReceived is still false.
                OaidHelper.oaid = idSupplier?.getOAID() ?: ""
                if (OaidHelper.resultReceived.get()) {
                    return
                }
                callback.invoke(OaidHelper.oaid)
            }

            fun runCallback(callback: () -> Unit) {
                callback()
            }
        }

        fun fetchOaid(
            context: Context,
            callback: (String) -> Unit,
        ) {
            // Reset first so that this fetch's supplier result or timeout can deliver again.
            resultReceived.set(false)
            try {
                // A failed library load is only logged; the SDK calls below still run.
                System.loadLibrary("msaoaidsec")
            } catch (t: Throwable) {
                DevLog.logW("n1 get Oaid error: ${t.message}")
            }
            // A version other than the expected constant is only logged; fetching continues.
            if (MdidSdkHelper.SDK_VERSION_CODE != 20220815) {
                DevLog.logW("n1 SDK version not match: ${MdidSdkHelper.SDK_VERSION_CODE}")
            }

            if (!certLoaded) {
                // The asset name is the package name plus ".cert.pem", e.g.
                // "com.example.app.cert.pem"; a missing or unreadable asset passes an empty string
                // to InitCert.
                val certAssetFile = context.packageName + ".cert.pem"
                val pemContent: String = try {
                    val inputStream = context.assets.open(certAssetFile)
                    BufferedReader(InputStreamReader(inputStream)).use { bufferReader ->
                        val sb = StringBuilder()
                        var line: String?
                        while (bufferReader.readLine().also { line = it } != null) {
                            sb.append(line)
                            sb.append('\n')
                        }
                        sb.toString()
                    }
                } catch (t: Throwable) {
                    DevLog.logW("n1 loadPemFromAssetFile failed: ${t.message}")
                    ""
                }
                certLoaded = MdidSdkHelper.InitCert(context, pemContent)
                if (!certLoaded) {
                    DevLog.logW("n1getDeviceIds: cert init failed")
                }
            }
            // Every branch below ends in this listener, either called by the SDK or called
            // directly with onSupport(null).
            val callbackListener = IIdentifierListener { idSupplier ->
                onSupplierResult(callback, idSupplier)
            }
            // For the sync-ok and delayed codes the listener is left to the SDK; every other code,
            // including unknown ones, reports an empty OAID at once.
            when (val errCode = MdidSdkHelper.InitSdk(context, true, callbackListener)) {
                1008610 -> {
                    DevLog.logD("n1result ok (sync)")
                }
                1008611 -> {
                    DevLog.logW("n1manufacturer not supported")
                    callbackListener.onSupport(null)
                }
                1008612 -> {
                    DevLog.logW("n1device not supported")
                    callbackListener.onSupport(null)
                }
                1008613 -> {
                    DevLog.logW("n1failed to load config file")
                    callbackListener.onSupport(null)
                }
                1008615 -> {
                    DevLog.logW("n1sdk call error")
                    callbackListener.onSupport(null)
                }
                1008616 -> {
                    DevLog.logW("n1cert not init or check not pass")
                    callbackListener.onSupport(null)
                }
                1008614 -> {
                    DevLog.logD("n1result delay (async)")
                    // 超时后仍未收到结果时以空结果回调
                    val task: Runnable = object : Runnable {
                        override fun run() {
                            DevLog.logW("n1 get oaid result delay timeout")
                            if (!resultReceived.get()) {
                                callbackListener.onSupport(null)
                            }
                        }
                    }
                    ExecutorManager.getInstance().schedule(task, 1, TimeUnit.SECONDS)
                }
                else -> {
                    DevLog.logW("n1getDeviceIds: unknown code: $errCode")
                    callbackListener.onSupport(null)
                }
            }
        }

        /**
         * Marks the result received before running the callback; on the main thread the callback
         * moves to the executor, elsewhere it runs inline.
         */
        fun dispatchCallback(callback: () -> Unit) {
            resultReceived.set(true)
            if (ThreadUtils.isMainThread()) {
                ExecutorManager.getInstance().execute { runCallback(callback) }
            } else {
                callback()
            }
        }
    }
}
