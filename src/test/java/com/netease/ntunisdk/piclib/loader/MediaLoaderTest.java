/*
 * Checks MediaLoader.loadMedia against a Robolectric media provider filled with five rows. Each
 * load runs asynchronously, and the load helper collects the single callback result while idling
 * the main looper. The tests then compare album names, item paths in order, and each item's type,
 * URI, duration and limit flags.
 */
package com.netease.ntunisdk.piclib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Rows get modified times 1 to 5, where larger is newer; c.gif is a GIF and empty.jpg has
        // size 0.
        add("/dcim/a.jpg", "image/jpeg", "Camera", 1024, 0, 1);
        add("/movies/b.mp4", "video/mp4", "Movies", 4096, 90_000, 2);
        add("/dcim/c.gif", "image/gif", "Camera", 1024, 0, 3);
        add("/dcim/d.jpg", "image/jpeg", "Camera", 1024, 0, 4);
        add("/dcim/empty.jpg", "image/jpeg", "Camera", 0, 0, 5);
    }

    @Test
    public void loadMediaGivesTheAllBucketThenOneBucketPerFolderNewestFirst() throws Exception {
        List<MediaBucketEntity> albums = load(null, false, 60_000, 0);
        // Three albums are expected: Recent for everything, then Camera and Movies. The GIF and
        // the 0-byte empty.jpg are left out, so Recent, newest first, is d.jpg, b.mp4, a.jpg.
        assertEquals(3, albums.size());
        assertEquals("Recent", albums.get(0).bucketName);
        assertEquals(List.of("/dcim/d.jpg", "/movies/b.mp4", "/dcim/a.jpg"), paths(albums.get(0)));
        assertEquals("Camera", albums.get(1).bucketName);
        assertEquals(List.of("/dcim/d.jpg", "/dcim/a.jpg"), paths(albums.get(1)));
        assertEquals("Movies", albums.get(2).bucketName);
        MediaInfoEntity video = albums.get(2).mediaList.get(0);
        // The same entity object sits both in Recent and in its folder album.
        assertSame(video, albums.get(0).mediaList.get(1));
        assertEquals(ConstLegacy.MediaType.VIDEO, video.mediaType);
        assertTrue(video.uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        // 90 000 ms exceeds the 60 000 limit, so overDuration is set; a size limit of 0 leaves
        // overSize false.
        assertTrue(video.overDuration);
        assertFalse(video.overSize);
    }

    @Test
    public void mediaTypeGifAndLimitsChooseWhatIsLoadedAndFlagged() throws Exception {
        // Images only, with GIFs shown: c.gif appears between d.jpg and a.jpg because of its
        // modified time 3, and the video is left out.
        assertEquals(List.of("/dcim/d.jpg", "/dcim/c.gif", "/dcim/a.jpg"),
                paths(load(ConstLegacy.MediaType.SINGLE_FRAME_IMAGE, true, 0, 0).get(0)));

        // 90 000 ms is not over a 90 000 limit, but 4096 bytes is over 4000.
        List<MediaBucketEntity> videos = load(ConstLegacy.MediaType.VIDEO, false, 90_000, 4000);
        assertEquals(List.of("/movies/b.mp4"), paths(videos.get(0)));
        MediaInfoEntity video = videos.get(0).mediaList.get(0);
        assertFalse(video.overDuration);
        assertTrue(video.overSize);
    }

    @Test
    public void aVideoWithoutDurationGetsItFromTheRetriever() throws Exception {
        // e.mp4 is stored with duration 0 and the newest modified time, 6, so it comes first among
        // videos.
        Uri row = add("/movies/e.mp4", "video/mp4", "Movies", 10, 0, 6);
        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLastPathSegment());
        // The metadata is keyed by the video collection URI, the same one ThreadUtils builds from
        // the row id, so the retriever finds 7000 ms for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");

        MediaInfoEntity found = load(ConstLegacy.MediaType.VIDEO, false, 0, 0).get(0).mediaList.get(0);
        assertEquals(video, found.uri);
        assertEquals(7000, found.duration);
        // With a limit of 0, the retrieved 7000 ms still counts as over.
        assertTrue(found.overDuration);
    }

    private Uri add(String path, String mimeType, String bucket, long size, long duration, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mimeType.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        return activity.getContentResolver().insert(MediaLoader.EXTERNAL_URI, values);
    }

    private List<MediaBucketEntity> load(ConstLegacy.MediaType type, boolean showGif, long maxDuration, long maxSize)
            throws InterruptedException {
        List<List<MediaBucketEntity>> got = new ArrayList<>();
        // got::add collects every callback, so a second delivery would fail the size check below.
        new MediaLoader(activity).loadMedia(type, "Recent", showGif, maxDuration, maxSize, got::add);
        // Polls for about five seconds, 500 rounds of 10 ms, idling the main looper so a posted
        // result is delivered.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static List<String> paths(MediaBucketEntity bucket) {
        List<String> paths = new ArrayList<>();
        for (MediaInfoEntity media : bucket.mediaList) {
            paths.add(media.absolutePath);
        }
        return paths;
    }
}
