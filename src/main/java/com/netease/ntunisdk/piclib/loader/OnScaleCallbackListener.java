package com.netease.ntunisdk.piclib.loader;

/**
 * The listener that a ScaleImageLoadTask is handed.
 */
public interface OnScaleCallbackListener {
}
