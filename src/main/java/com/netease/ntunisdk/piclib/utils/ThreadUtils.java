/*
 * Turns the cursor's current row into a MediaInfoEntity, reading each field through column indexes
 * the caller has already looked up. A video with no stored duration gets one by asking the media
 * retriever.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

public class ThreadUtils {
    public static class MediaRelative {
        /**
         * Builds one MediaInfoEntity from the cursor's current row. Gives null for a GIF when
         * showGif is false. A video whose row has no duration gets it from the retriever.
         */
        public static MediaInfoEntity createMediaInfoEntity(Object unused, Cursor cursor, int fileColumn, int pathColumn,
                                                            int mimeTypeColumn, int widthColumn, int heightColumn,
                                                            int durationColumn, int sizeColumn, int bucketDisplayColumn,
                                                            int displayColumn, int orientationColumn,
                                                            MediaMetadataRetriever retriever, Context context,
                                                            boolean showGif) {
            String mimeType = cursor.getString(mimeTypeColumn);
            // The comparison ignores case, so IMAGE/GIF is skipped too; the caller must handle the
            // null it gets back.
            if (!showGif && "image/gif".equalsIgnoreCase(mimeType)) {
                return null;
            }
            MediaInfoEntity media = new MediaInfoEntity();
            // A null MIME type counts as an image.
            boolean video = mimeType != null && mimeType.startsWith("video/");
            media.mediaType = video ? ConstLegacy.MediaType.VIDEO : ConstLegacy.MediaType.SINGLE_FRAME_IMAGE;
            // The row id from fileColumn is appended to the video or the image collection URI. For
            // example, video row 7 becomes the video collection URI with /7 on the end.
            media.uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(fileColumn));
            media.absolutePath = cursor.getString(pathColumn);
            media.mimeType = mimeType;
            media.width = cursor.getInt(widthColumn);
            media.height = cursor.getInt(heightColumn);
            media.duration = cursor.getLong(durationColumn);
            media.size = cursor.getLong(sizeColumn);
            media.bucketName = cursor.getString(bucketDisplayColumn);
            media.displayName = cursor.getString(displayColumn);
            media.orientation = cursor.getInt(orientationColumn);
            // Only videos with no positive stored duration, and only when there is a context, go
            // to the retriever, which reads the URI just built.
            if (video && media.duration <= 0 && context != null) {
                try {
                    retriever.setDataSource(context, media.uri);
                    // extractMetadata gives null for a missing key, and Long.parseLong(null) then
                    // throws NumberFormatException, which the catch turns into 0. MediaLoaderTest
                    // sets 7000 for a row stored with 0 and expects 7000 here.
                    media.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (RuntimeException e) {
                    media.duration = 0;
                }
            }
            return media;
        }
    }
}
