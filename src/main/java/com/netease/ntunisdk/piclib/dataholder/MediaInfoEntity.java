/*
 * Holds one media row's fields as ThreadUtils.MediaRelative fills them from a cursor. overDuration
 * and overSize are left false there; MediaLoaderTest expects the loader to set them against its
 * limits.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

/**
 * One image or video of the device's media.
 */
public class MediaInfoEntity {
    public String absolutePath;
    public Uri uri;
    public String mimeType;
    public ConstLegacy.MediaType mediaType;
    public int width;
    public int height;
    public long duration;
    public long size;
    public String bucketName;
    public String displayName;
    public int orientation;
    public boolean overDuration;
    public boolean overSize;
}
