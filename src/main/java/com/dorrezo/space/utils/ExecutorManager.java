/*
 * Supplies one process-wide IExecutorManager, a ScheduledExecutorManager created through the
 * holder-class idiom. The interface mirrors ScheduledExecutorService's execute and schedule
 * methods and also exposes the underlying pool for direct use.
 */
package com.dorrezo.space.utils;

import com.dorrezo.space.code.ScheduledExecutorManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class used to execute runtime task.
 * 此类用于执行运行时任务。
 */
public class ExecutorManager
{
    private ExecutorManager()
    {
    }

    public static IExecutorManager getInstance()
    {
        // The JVM initializes InstanceHolder on its first access, so the manager is created lazily
        // and thread-safely without locks.
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder
    {
        public static final IExecutorManager instance = new ScheduledExecutorManager();
    }

    public interface IExecutorManager
    {
        void execute(Runnable command);

        ScheduledExecutorService getPool();

        ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);

        <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit);

        ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);

        ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);
    }
}
