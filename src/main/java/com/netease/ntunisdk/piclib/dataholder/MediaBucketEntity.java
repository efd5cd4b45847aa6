package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * An album: the media of one folder, or of all of them.
 */
public class MediaBucketEntity {
    public String bucketName;
    public String tag;
    public final List<MediaInfoEntity> mediaList = new ArrayList<>();
}
