/*
 * Runs a PriorityTask's doInBackground on a cached pool thread, then hands the result or the
 * thrown error to the main looper, where cancellation is checked last.
 */
package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static final Executor BACKGROUND = Executors.newCachedThreadPool();

    public static <T> void execute(PriorityTask<T> task) {
        BACKGROUND.execute(() -> {
            Runnable outcome;
            try {
                T result = task.doInBackground();
                outcome = () -> task.onSuccess(result);
            } catch (Throwable t) {
                outcome = () -> task.onFailure(t);
            }
            Runnable deliver = outcome;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked at delivery, so a task cancelled before it ran still does its background
                // work but gets onCancel instead.
                if (task.cancelled) {
                    task.onCancel();
                } else {
                    deliver.run();
                }
            });
        });
    }
}
