package org.fenberex.dialmyapp.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Callback with a typed result. onError does nothing unless overridden.
 */
public abstract class ITypedCallback<T> {
    /**
     * Ignores results and errors.
     */
    public static final ITypedCallback NOOP = new ITypedCallback() {
        @Override
        public void onSucceed(Object data) {
        }
    };

    public abstract void onSucceed(T data);

    public void onError(int code, String message) {
    }

    /**
     * A callback whose result can be waited for.
     */
    public static abstract class WithResult<T> extends ITypedCallback<T> {
        public abstract T await(T defaultValue);
    }

    /**
     * Keeps the first result; await blocks until it comes and returns the default value on an
     * error or after AWAIT_SECONDS (short enough for the UI thread that waits for an icon).
     */
    public static class Await<T> extends WithResult<T> {
        public static final long AWAIT_SECONDS = 3;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile boolean succeeded;
        private volatile T result;

        @Override
        public void onSucceed(T data) {
            if (done.getCount() > 0) {
                result = data;
                succeeded = true;
                done.countDown();
            }
        }

        @Override
        public void onError(int code, String message) {
            done.countDown();
        }

        @Override
        public T await(T defaultValue) {
            try {
                if (!done.await(AWAIT_SECONDS, TimeUnit.SECONDS))
                    return defaultValue;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return defaultValue;
            }
            return succeeded ? result : defaultValue;
        }
    }
}
