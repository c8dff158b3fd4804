/*
 * Obtains the Google advertising id and its limit-ad-tracking flag. It first calls the Play
 * Services AdvertisingIdClient through reflection, and otherwise binds to the Play Services
 * identifier service and queries its binder directly. Both paths refuse to run on the main thread
 * and store their result in cachedAdInfo, which getAdInfo and fetchAdInfoViaService read to skip
 * repeat lookups. getAdInfo answers synchronously from the reflective path. When that yields no
 * id, it starts the service path on a background executor, so a later call can see the filled
 * cache.
 */
package com.dorrezo.space.code

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ExecutorManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object AdIdClient {
    /**
     * Shared by both lookup paths, which run on different threads. A null value or an empty id
     * means a lookup is still attempted.
     */
    @Volatile
    private var cachedAdInfo: AdInfo? = null

    /**
     * 通过反射获取三方库内的获取 GAID 方法
     */
    private fun fetchAdInfoReflective(context: Context): AdInfo? {
        // Returns null on the main thread. Reflection errors, such as the Play Services class
        // being absent, are not caught here and reach the catch in getAdInfo.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DevLog.logD("AdvertisingIdClient: Cannot be called from main thread")
            return null
        }
        val startTime = SystemClock.elapsedRealtime()
        val adInfoClz =
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        val adInfoMethod = adInfoClz.getMethod("getAdvertisingIdInfo", Context::class.java)
        val adInfoObj = adInfoMethod.invoke(null, context)
        return adInfoObj?.let {
            val getId = it.javaClass.getMethod("getId")
            val id = getId.invoke(it) as String
            val getLimitAdTrackingEnabled = it.javaClass.getMethod("isLimitAdTrackingEnabled")
            val isLimitAdTrackingEnabled = getLimitAdTrackingEnabled.invoke(it) as Boolean
            val endTime = SystemClock.elapsedRealtime()
            // Here duration covers the whole reflective lookup, up to after both values are read.
            AdInfo(id = id, isLimitAdTracking = isLimitAdTrackingEnabled, duration = endTime - startTime)
        }
    }

    /**
     * 通过 Service 获取 GAID
     * 不要在主线程调用，可能发生 ANR
     */
    @Synchronized
    fun fetchAdInfoViaService(
        context: Context,
        onResult: ((String?) -> Unit)?
    ) {
        // 如果之前获取成功，直接返回
        cachedAdInfo?.let {
            // Any cached result answers at once without binding again, even one with an empty id.
            onResult?.invoke(it.id)
            return
        }

        val startTime = SystemClock.elapsedRealtime()

        // On the main thread the binder wait would block the very thread that delivers
        // onServiceConnected, so it could only time out. The method caches null instead.
        val adInfo =
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 主线程不获取，怕不小心直接调用了造成 ANR
                DevLog.logD("AdvertisingIdClient: Cannot be called from main thread")
                null
            } else {
                queryAdInfoFromService(context, startTime)
            }
        // A failure caches null, so the next call retries. onResult runs once, with an empty
        // string when no id was found.
        cachedAdInfo = adInfo
        onResult?.invoke(adInfo?.id ?: "")
    }

    private fun queryAdInfoFromService(context: Context, startTime: Long): AdInfo? {
        val serviceConnection = BinderWaiter()
        try {
            val serviceIntent = Intent("com.google.android.gms.ads.identifier.service.START")
                .apply { setPackage("com.google.android.gms") } // 指定只找 gms
            // If binding throws, nothing is bound, so the method returns before the try block
            // whose finally unbinds.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            DevLog.logW("AdvertisingIdClient: GAID error - ${t.message}")
            return null
        }
        return try {
            // Waits up to 3000 ms for BinderWaiter to hand over the binder. A timeout throws, the
            // catch below logs it, and the method yields null.
            val binder = serviceConnection.binderQueue.poll(3000, TimeUnit.MILLISECONDS)
                ?: throw RuntimeException("Binder connection timeout")
            // 获取到 Binder 后
            val binderTime = SystemClock.elapsedRealtime()
            val gaidValue = useBinderQueryGAID(binder)
            val limitAdTracking = useBinderQueryLimitAdTrackingEnabled(binder)
            // In this path duration stops when the binder arrives, so it covers binding only and
            // not the two binder queries.
            return AdInfo(
                id = gaidValue,
                isLimitAdTracking = limitAdTracking,
                duration = binderTime - startTime
            )

        } catch (t: Throwable) {
            DevLog.logW("AdvertisingIdClient: GAID error - ${t.message}")
            null
        } finally {
            // Runs after success, timeout or query failure, so a successful bindService is always
            // paired with an unbind.
            context.unbindService(serviceConnection)
        }
    }

    /**
     * 通过 Binder 获取到广告 ID
     */
    private fun useBinderQueryGAID(binder: IBinder): String {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The interface token must match the service descriptor. readException rethrows an
            // error that the service wrote into the reply, and a null string becomes empty.
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            binder.transact(1, data, reply, 0)
            reply.readException()
            reply.readString() ?: ""
        } finally {
            // Parcels come from a pool and are recycled even when transact or readException
            // throws.
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * 通过 Binder 获取到是否启用广告追踪
     */
    private fun useBinderQueryLimitAdTrackingEnabled(binder: IBinder): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            data.writeInt(1)
            binder.transact(2, data, reply, 0)
            reply.readException()
            // Any non-zero int in the reply counts as true.
            reply.readInt() != 0
        } finally {
            reply.recycle()
            data.recycle()
        }
    }


    /**
     * 保存 BinderService 创建连接之后获取的 Binder
     */
    private class BinderWaiter : ServiceConnection {
        /**
         * Holds one binder. It hands the binder from onServiceConnected, which runs on the main
         * thread, to the worker thread polling in queryAdInfoFromService.
         */
        val binderQueue = LinkedBlockingQueue<IBinder>(1)

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            service?.let {
                binderQueue.put(it)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // ignored
        }
    }

    data class AdInfo(
        val id: String?,
        val isLimitAdTracking: Boolean,
        val duration: Long
    )

    fun getAdInfo(context: Context): AdInfo? {
        /**
         * Only a missing or empty id triggers a lookup. The reflective call runs on the caller's
         * thread and replaces the cache, while an exception leaves the previous cache untouched.
         */
        if (cachedAdInfo?.id.isNullOrEmpty()) {
            try {
                cachedAdInfo = fetchAdInfoReflective(context)
            } catch (t: Throwable) {
                DevLog.logE("AdvertisingIdClient: Reflect getGAIDInfo failed - ${t.message}")
            }
            // 修补
            if (cachedAdInfo?.id.isNullOrEmpty()) {
                // The service fallback runs on the shared executor, so this call returns the
                // current cache, often null. Only later calls see the result.
                ExecutorManager.getInstance().execute {
                    fetchAdInfoViaService(context, null)
                }
            }
        }
        return cachedAdInfo
    }
}
