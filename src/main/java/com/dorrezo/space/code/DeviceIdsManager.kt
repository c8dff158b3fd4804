/*
 * Waits for two device id lookups and then runs the callbacks registered by prepareIds. The first
 * is the Google advertising id through AdIdClient; the second is the OAID through OaidHelper or
 * the Huawei client. Each lookup's completion calls notifyIfReady, which counts arrivals of the
 * latest round in callbackCount and runs and clears the pending callbacks on the second arrival;
 * late arrivals of an earlier round are not counted. The OAID step holds the OaidHelper lock while
 * it chooses a source.
 */
package com.dorrezo.space.code

import android.content.Context
import com.dorrezo.space.log.DevLog
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object DeviceIdsManager {

    /**
     * Counts finished lookups in the current round; two means both ids have reported.
     */
    private val callbackCount = AtomicInteger(0)

    /**
     * Numbers the rounds; each prepareIds call starts the next one.
     */
    private val round = AtomicInteger(0)

    private val callbackList: CopyOnWriteArrayList<() -> Unit> by lazy {
        CopyOnWriteArrayList()
    }

    /**
     * 同时获取 Gaid 和 Oaid 后触发
     */
    @Synchronized
    private fun notifyIfReady(lookupRound: Int) {
        // Runs on whichever thread reports second. If one callback throws, the rest are skipped,
        // but the list is still cleared so none of them runs twice.
        if (lookupRound == round.get() && callbackCount.incrementAndGet() >= 2) {
            DevLog.logD("DeviceIdsManager, onGetIdsFinished: " + Thread.currentThread().name)
            try {
                getCallbacks().forEach {
                    it.invoke()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                getCallbacks().clear()
            }
        }
    }

    private fun getCallbacks(): CopyOnWriteArrayList<() -> Unit> {
        return callbackList
    }

    fun isReady(): Boolean {
        val isReady = callbackCount.get() >= 2
        DevLog.logD("DeviceIdsManager, isReady: $isReady")
        return isReady
    }

    fun prepareIds(context: Context, callback: (() -> Unit)?) {
        DevLog.logD("DeviceIdsManager prepareIds")
        // Each call starts a new round, so its callback waits for both lookups started below to
        // report.
        val lookupRound = synchronized(this) {
            callbackCount.set(0)
            round.incrementAndGet()
        }
        if (isReady()) {
            callback?.invoke()
            return
        } else {
            callback?.also {
                getCallbacks().add(it)
            }
        }

        // 获取 Gaid
        AdIdClient.fetchAdInfoViaService(
            context,
            onResult = {
                DevLog.logD("DeviceIdsManager, onGetGaid: $it")
                notifyIfReady(lookupRound)
            }
        )

        // 获取 Oaid
        val oaidCallbackAction: () -> Unit = {
            DevLog.logD("DeviceIdsManager, onGetOaid: ${OaidHelper.oaid}")
            notifyIfReady(lookupRound)
        }

        // 默认 Oaid
        synchronized(OaidHelper) {
            // The GAID lookup above runs on this thread and can block up to three seconds. Its
            // callback counts even when no id came back.
            try {
                var callDefaultOaid = false
                // If OaidHelper has already received a result, the request is skipped and the
                // action goes straight to fireAdIdCallback.
                if (!OaidHelper.resultReceived.get()) {
                    var oaidLibImported = true
                    try {
                        // Only the presence of this class decides whether OaidHelper.requestOaid
                        // is used.
                        Class.forName("com.bun.miitmdid.core.InfoCode")
                    } catch (t: Throwable) {
                        oaidLibImported = false
                        DevLog.logW("n1 com.bun.miitmdid.core.InfoCode Not Found error: ${t.message}")
                        var huaweiFound = true
                        try {
                            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                        } catch (t: Throwable) {
                            huaweiFound = false
                        }
                        if (huaweiFound) {
                            // Without that library, a present Huawei client supplies the id
                            // synchronously. With neither library, the action still goes to
                            // fireAdIdCallback, so this path also reports to notifyIfReady.
                            OaidHelper.oaid =
                                if (context == null) "" else AdvertisingIdClient.getAdvertisingIdInfo(
                                    context
                                ).getId()
                            callDefaultOaid = true
                        }
                    }
                    if (oaidLibImported) {
                        OaidHelper.holder.fetchOaid(context, OaidResultCallback(oaidCallbackAction))
                    } else {
                        callDefaultOaid = true
                    }
                } else {
                    callDefaultOaid = true
                }
                if (callDefaultOaid) {
                    OaidHelper.holder.dispatchCallback(oaidCallbackAction)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // Any failure in choosing or querying a source still passes the action to
                // fireAdIdCallback.
                OaidHelper.holder.dispatchCallback(oaidCallbackAction)
            }
        }
    }
}
