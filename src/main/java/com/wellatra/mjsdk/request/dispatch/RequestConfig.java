/*
 * Bundles the ExecutorManager and three integer timeouts for requests, built through a Builder
 * whose constructor fetches the manager from ExecutorProvider. create() builds one with every
 * default, and RequestManager calls it per request just to reach the executor.
 */
package com.wellatra.mjsdk.request.dispatch;

public class RequestConfig {

    private ExecutorManager executor;
    private int connectTimeout;
    private int readTimeout;
    private int writeTimeout;

    public ExecutorManager getExecutor() {
        return executor;
    }

    public void setExecutor(ExecutorManager executor) {
        this.executor = executor;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    /**
     * Copies the builder values once, so later Builder calls do not reach a config already built.
     */
    private RequestConfig(Builder builder) {
        executor = builder.executor;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
    }

    public static RequestConfig create() {
        return new Builder().build();
    }


    /**
     * Interrupts running tasks through shutdownNow and clears only this instance's reference. The
     * ExecutorManager starts a new pool for the next task it is given.
     */
    public void release() {
        // Any exception from shutdownNow is printed and swallowed, and the reference is then left
        // set.
        try {
            if (null != executor) {
                executor.shutdownNow();
                // Nulling the field makes a second release() on this instance do nothing; other
                // configs that hold the same manager still reach it.
                executor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        private ExecutorManager executor;
        /**
         * Defaults used when no setter runs; they are stored as given, with no conversion or range
         * check here.
         */
        private int connectTimeout = 408;
        private int readTimeout = 30;
        private int writeTimeout = 30;

        public Builder() {
            // setExecutor can replace this, null included, in which case release() has nothing to
            // shut down.
            executor = ExecutorProvider.getInstance().getExecutorManager();
        }

        public Builder setExecutor(ExecutorManager executor) {
            this.executor = executor;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
