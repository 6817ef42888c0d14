package com.wellatra.mjsdk.request.dispatch;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 管理线程
 */
public class ExecutorManager {

    /**
     * Executor.
     */
    private volatile ExecutorService executor;

    /**
     * 单例.
     */
    private static volatile ExecutorManager instance;


    /**
     * 获取单例
     *
     * @return ExecutorManager
     */
    public static ExecutorManager getInstance() {
        // Double-checked locking on the volatile field, so any thread can call getInstance.
        if (instance == null) {
            synchronized (ExecutorManager.class) {
                if (instance == null) {
                    instance = new ExecutorManager();
                }
            }
        }
        return instance;
    }

    /**
     * 私有化构造器
     */
    private ExecutorManager() {

    }


    /**
     * Created on first use, and again after a shutdown. A cached pool starts a new thread for a
     * task when none is idle and drops threads idle for 60 seconds. Shares the class lock with
     * getInstance.
     */
    private ExecutorService getExecutor() {

        if (null == executor || executor.isShutdown()) {
            synchronized (ExecutorManager.class) {
                if (null == executor || executor.isShutdown()) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        return executor;
    }

    /**
     * 执行Runnable.
     * @param command 执行的runnable.
     */
    public void execute(Runnable command) {

        // After shutdown or shutdownNow a new pool takes the command.
        getExecutor().execute(command);
    }

    /**
     * 提交Callable.
     * @param <T>  新的返回值类型.
     * @param callable 调用的callable.
     * @return 返回的Future.
     */
    public <T> Future<T> submitCallable(Callable<T> callable) {

        return getExecutor().submit(callable);
    }

    /**
     * 提交Runnable.
     * @param runnable 调用的runnable.
     * @return 返回的Future.
     */
    public Future<?> submitRunnable(Runnable runnable) {
        return getExecutor().submit(runnable);
    }

    /**
     * 提交Runnable并且制定返回值类型.
     * @param runnable 调用的runnable.
     * @param result 指定的返回值
     * @param <T> 指定的返回值类型.
     * @return Future.
     */
    public <T> Future<T> submitWithResult(Runnable runnable, T result) {
        return getExecutor().submit(runnable, result);
    }

    /**
     * 关闭已存在线程池，不接收新任务，之前线程池线程不会停止.
     */
    public void shutdown() {
        if (null != executor) {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }
    }

    /**
     * 关闭已存在线程池，之前线程池线程会停止.
     * @return 尚未执行的任务.
     */
    public List<Runnable> shutdownNow() {

        // Returns null, not an empty list, when the pool was never created or is already shut
        // down.
        if (null != executor) {
            if (!executor.isShutdown()) {
                return executor.shutdownNow();
            }
        }
        return null;
    }

    /**
     * 是否shutdown.
     * @return true是，false不是.
     */
    public boolean isShutdown() {
        // A pool that was never created counts as shut down.
        return (this.executor == null) || this.executor.isShutdown();
    }

    /**
     * 判断是否执行结束，须先执行shutdown()或shutdownNow().
     * @return true是，false不是.
     */
    public boolean isTerminated() {
        // Likewise, this counts as terminated when no pool exists.
        return (this.executor == null) || this.executor.isTerminated();
    }
}
