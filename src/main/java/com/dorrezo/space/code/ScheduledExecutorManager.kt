/*
 * Wraps a single ScheduledThreadPoolExecutor behind ExecutorManager.IExecutorManager, so
 * immediate, delayed and repeating tasks share one pool. Every submission catches and prints its
 * own exception, and the scheduling methods return null instead of throwing.
 */
package com.dorrezo.space.code

import com.dorrezo.space.log.DevLog
import com.dorrezo.space.utils.ExecutorManager
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ScheduledExecutorManager : ExecutorManager.IExecutorManager {

    /**
     * Five core threads. With core timeout allowed, each exits after 30 seconds idle, so an idle
     * pool can shrink to no threads.
     */
    val executor = ScheduledThreadPoolExecutor(5).also {
        it.setMaximumPoolSize(50)
        it.setKeepAliveTime(30L, TimeUnit.SECONDS)
        it.allowCoreThreadTimeOut(true)
        // Rejected tasks are logged and dropped silently, so callers see no exception. The lambda
        // reads discardPolicy only when a rejection happens, after construction, even though that
        // field is declared below.
        it.setRejectedExecutionHandler { r, executor ->
            DevLog.logW("Executor Rejected")
            discardPolicy.rejectedExecution(r, executor)
        }
    }
    private val discardPolicy = ThreadPoolExecutor.DiscardPolicy()

    override fun execute(runnable: Runnable) {
        try {
            executor.execute(runnable)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun getPool(): ScheduledExecutorService {
        return executor
    }

    override fun schedule(runnable: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*>? {
        return try {
            // A null task or a null unit throws NullPointerException, which is caught here so the
            // caller gets null.
            executor.schedule(runnable, delay, unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    override fun <V : Any?> schedule(
        callable: Callable<V>,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<V>? {
        return try {
            executor.schedule(callable, delay, unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    override fun scheduleAtFixedRate(
        runnable: Runnable,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit
    ): ScheduledFuture<*>? {
        return try {
            // A period of zero or less throws IllegalArgumentException, which is caught so the
            // caller gets null.
            executor.scheduleAtFixedRate(runnable, initialDelay, period, unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    override fun scheduleWithFixedDelay(
        runnable: Runnable,
        initialDelay: Long,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<*>? {
        return try {
            // Unlike fixed rate, each next run starts delay after the previous run ends, so a slow
            // run pushes later runs back.
            executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }
}
