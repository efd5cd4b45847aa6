/*
 * Base for image tasks over one media entity that run through TaskExecutor. The source entity and
 * the target format are kept for a subclass's doInBackground, and entity stays null until the task
 * succeeds.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;

import java.lang.ref.WeakReference;

/**
 * An image task over one entity. The context is held weakly; entity holds the result once the
 * task has succeeded.
 */
public abstract class ScaleImageLoadTask extends PriorityTask<MediaInfoEntity> {
    /**
     * Held weakly so a queued task does not keep a closed activity alive, which means a subclass
     * must cope with get() giving null.
     */
    protected final WeakReference<Context> contextRef;
    protected final MediaInfoEntity localEntity;
    protected final String imageFormat;
    public MediaInfoEntity entity;

    public ScaleImageLoadTask(Context context,
                              MediaInfoEntity localEntity,
                              OnScaleCallbackListener listener,
                              int[] showSize,
                              String outputFileName,
                              long taskTag,
                              int quality,
                              String imageFormat) {
        this.contextRef = new WeakReference<>(context);
        this.localEntity = localEntity;
        this.imageFormat = imageFormat;
    }
}
