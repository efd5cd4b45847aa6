/*
 * Loads images and videos from the device's shared media store on a background task and groups
 * them into albums. The query is built from matching selection and argument methods chosen by
 * media type and sorted newest-modified first; each row becomes an entity through
 * ThreadUtils.MediaRelative.createMediaInfoEntity, and videos are then flagged against the
 * duration and size limits. Each row goes both into a combined bucket named by the caller and into
 * a per-album bucket keyed by bucket name. The combined bucket is always placed first in the list
 * handed to LoadListener.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaLoader {
    private final String TAG = MediaLoader.class.getSimpleName();
    /**
     * Queries the Files table of the external volume, so images and videos come back through one
     * cursor and are told apart by MEDIA_TYPE in the selection.
     */
    public static final Uri EXTERNAL_URI = MediaStore.Files.getContentUri("external");
    /**
     * loadMedia looks up columns by position in this array, so reordering entries changes which
     * column each value is read from; index 11 is read as the orientation.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.ORIENTATION, // 旋转角度信息
    };
    // 文件修改时间排序
    private final String ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    /**
     * Held weakly so a pending background query does not keep the Context alive; if it is cleared
     * before the query runs, the result holds only the empty combined bucket.
     */
    private final WeakReference<Context> referenceContext;

    public MediaLoader(Context context) {
        referenceContext = new WeakReference<>(context);
    }

    /**
     * 过滤视频和图片
     */
    public String getAllSelection() {
        // Has two placeholders, filled in order by getAllSelectionArgs; the size condition drops
        // rows whose recorded size is zero or missing.
        return "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? or " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?)"
                + " AND " + MediaStore.MediaColumns.SIZE + " > 0";
    }

    /**
     * 按单一媒体类型过滤
     */
    public String getSingleSelection() {
        return MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" + " AND " + MediaStore.MediaColumns.SIZE + " > 0";
    }

    /**
     * 过滤图片
     */
    public String[] getOnlyImageSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
    }

    /**
     * 过滤视频
     */
    public String[] getOnlyVideoSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    }

    /**
     * 过滤视频和图片
     */
    public String[] getAllSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    }

    /**
     * This method and getSelectionArgs must agree on the number of placeholders:
     * SINGLE_FRAME_IMAGE and VIDEO use one ?, every other type uses two. For example, VIDEO gives
     * MEDIA_TYPE = ? with the video type value as its only argument.
     */
    public String getSelection(ConstLegacy.MediaType mediaType) {
        if (mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE || mediaType == ConstLegacy.MediaType.VIDEO)
            return getSingleSelection();
        else
            return getAllSelection();
    }

    public String[] getSelectionArgs(ConstLegacy.MediaType mediaType) {
        if (mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE)
            return getOnlyImageSelectionArgs();
        else if (mediaType == ConstLegacy.MediaType.VIDEO)
            return getOnlyVideoSelectionArgs();
        else
            return getAllSelectionArgs();
    }

    public void loadMedia(ConstLegacy.MediaType mediaType, String recentPro, boolean showGif, long videoMaxSelectDuration, long videoMaxSelectSize, LoadListener loadListener) {
        // Video queries always pass showGif as true; the copy into finalShowGif is needed because
        // the anonymous task can only capture an effectively final variable.
        if (mediaType == ConstLegacy.MediaType.VIDEO)
            showGif = true;
        boolean finalShowGif = showGif;
        TaskExecutor.execute(new PriorityTask<List<MediaBucketEntity>>() {

            @Override
            public List<MediaBucketEntity> doInBackground() throws Throwable {
                String selection = getSelection(mediaType);
                String[] selectionArgs = getSelectionArgs(mediaType);
                Map<String, MediaBucketEntity> albums = new LinkedHashMap<>();
                MediaBucketEntity mediaAllBucketEntity = new MediaBucketEntity();
                mediaAllBucketEntity.bucketName = recentPro;
                // The tag joins the name with the current time, so buckets loaded at different
                // times get different tags.
                mediaAllBucketEntity.tag = mediaAllBucketEntity.bucketName + "_" + System.currentTimeMillis();
                long before = System.currentTimeMillis();
                if (referenceContext.get() != null) {
                    Cursor cursor = referenceContext.get().getContentResolver().query(EXTERNAL_URI,
                            PROJECTION, selection, selectionArgs, ORDER);
                    // moveToFirst returns false on an empty result, which skips the do-while so no
                    // missing row is ever read.
                    if (cursor != null && cursor.moveToFirst()) {
                        int fileColumn = cursor.getColumnIndex(PROJECTION[0]);
                        int pathColumn = cursor.getColumnIndex(PROJECTION[1]);
                        int mimeTypeColumn = cursor.getColumnIndex(PROJECTION[2]);
                        int widthColumn = cursor.getColumnIndex(PROJECTION[3]);
                        int heightColumn = cursor.getColumnIndex(PROJECTION[4]);
                        int durationColumn = cursor.getColumnIndex(PROJECTION[5]);
                        int sizeColumn = cursor.getColumnIndex(PROJECTION[6]);
                        int bucketDisplayColumn = cursor.getColumnIndex(PROJECTION[7]);
                        int displayColumn = cursor.getColumnIndex(PROJECTION[8]);
                        int orientationColumn = cursor.getColumnIndex(PROJECTION[11]);
                        // One retriever is shared by every row and released once after the loop,
                        // not per item.
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        do {
                            MediaInfoEntity media = ThreadUtils.MediaRelative.createMediaInfoEntity(null, cursor, fileColumn, pathColumn, mimeTypeColumn, widthColumn, heightColumn,
                                    durationColumn, sizeColumn, bucketDisplayColumn, displayColumn, orientationColumn, mediaMetadataRetriever, referenceContext.get(), finalShowGif);
                            if (media == null) {
                                // In a do-while, continue jumps to the moveToNext condition, so a
                                // skipped row still advances the cursor.
                                continue;
                            }

                            if (media.mediaType == ConstLegacy.MediaType.VIDEO) {
                                // The duration limit has no zero guard, so with
                                // videoMaxSelectDuration 0 every video with a positive duration is
                                // flagged; a size limit of 0 or below turns the size check off.
                                if (media.duration > videoMaxSelectDuration)
                                    media.overDuration = true;
                                if (videoMaxSelectSize > 0 && media.size > videoMaxSelectSize)
                                    media.overSize = true;
                            }
                            // LinkedHashMap keeps albums in the order of their first item, and
                            // rows arrive newest-modified first, so the album holding the most
                            // recently modified item comes first.
                            MediaBucketEntity albumEntity = albums.get(media.bucketName);
                            if (albumEntity != null) {
                                albumEntity.mediaList.add(media);
                            } else {
                                albumEntity = new MediaBucketEntity();
                                albumEntity.bucketName = media.bucketName;
                                albumEntity.tag = media.bucketName + "_" + System.currentTimeMillis();
                                albumEntity.mediaList.add(media);
                                albums.put(media.bucketName, albumEntity);
                            }
                            // Every kept row is also added to the combined bucket, so each item
                            // appears in two lists that share the same entity object.
                            mediaAllBucketEntity.mediaList.add(media);
                        } while (cursor.moveToNext());
                        mediaMetadataRetriever.release();

                        // 关闭游标
                        cursor.close();
                    } else if (cursor != null) {
                        // 空结果时同样关闭游标
                        cursor.close();
                    }
                }
                List<MediaBucketEntity> result = new ArrayList<>(albums.size());
                // The combined bucket is added first, so index 0 is always that bucket and the
                // albums follow from index 1; when no row is found, the list holds only that empty
                // bucket.
                result.add(mediaAllBucketEntity);

                for (String key : albums.keySet()) {
                    result.add(albums.get(key));
                }
                UniSdkUtils.d(TAG, "local media count: " + mediaAllBucketEntity.mediaList.size());
                UniSdkUtils.d(TAG, "the time consumption: " + (System.currentTimeMillis() - before));
                return result;
            }

            @Override
            public void onSuccess(List<MediaBucketEntity> result) {
                // Runs only on success; onFailure just logs, so the listener gets no callback when
                // the query throws.
                if (loadListener != null)
                    loadListener.loadComplete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                UniSdkUtils.e(TAG, " onFailure " + t.getMessage());
            }

            @Override
            public void onCancel() {
            }
        });

    }

    public interface LoadListener {
        void loadComplete(List<MediaBucketEntity> albums);
    }
}
