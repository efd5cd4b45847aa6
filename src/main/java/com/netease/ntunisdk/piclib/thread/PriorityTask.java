package com.netease.ntunisdk.piclib.thread;

/**
 * A job for TaskExecutor: doInBackground runs on a background thread, and its outcome is handed
 * to onSuccess, onFailure or, once the task is cancelled, onCancel on the main thread.
 */
public abstract class PriorityTask<T> {
    volatile boolean cancelled;

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable t);

    public abstract void onCancel();

    /** Only marks the task cancelled; TaskExecutor calls onCancel. */
    public void cancel() {
        cancelled = true;
    }
}
