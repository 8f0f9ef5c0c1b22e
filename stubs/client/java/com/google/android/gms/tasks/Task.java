// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks), whose host
// service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A task that is already finished when it is made: it holds either a result or a failure.
 * Listeners always run later on the main thread (posted to the main looper), never inside the
 * add call, and are skipped when their activity has been destroyed by then.
 */
public class Task<T> {

    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** A task that succeeded with result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** A task that failed with failure. */
    public static <T> Task<T> forException(Exception failure) {
        return new Task<T>(null, failure);
    }

    public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
        if (failure == null) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<T> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
        if (failure != null) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(failure);
                }
            });
        }
        return this;
    }

    private static void post(final Activity activity, final Runnable action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    action.run();
                }
            }
        });
    }
}
