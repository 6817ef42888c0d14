/*
 * Holds no executor itself and returns ExecutorManager.getInstance() on every call.
 */
package com.wellatra.mjsdk.request.dispatch;

/**
 * Hands on the SDK's one ExecutorManager.
 */
public class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public ExecutorManager getExecutorManager() {
        return ExecutorManager.getInstance();
    }
}
