/*
 * Exercises CheckImageTypeTask directly and through TaskExecutor. Each test writes a 40x30 picture
 * in a chosen format under a chosen name, so name and content can disagree. It then asks for jpg
 * or png and inspects the written file's bytes, name, folder and content URI. The external cache
 * folder the conversion writes into is created afresh before each test.
 */
package com.netease.ntunisdk.piclib.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckImageTypeTaskTest {
    private Activity activity;
    private File cache;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cache = new File(activity.getExternalCacheDir(), "uni_sdk_pic_edit_cache");
        cache.mkdirs();
        // FileProvider keeps its roots in a static cache, and each test has a new cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void aWebpPictureBecomesARealJpegInTheCacheFolder() throws Exception {
        MediaInfoEntity entity = picture("IMG_1.webp", Bitmap.CompressFormat.WEBP_LOSSLESS);
        // The same entity object comes back, with its path and URI changed in place.
        assertSame(entity, CheckImageTypeTask.checkImageType(activity, entity, "jpg"));

        File jpeg = new File(entity.absolutePath);
        assertEquals(cache, jpeg.getParentFile());
        // The new name is the source's base name, an underscore, a run of digits and the asked
        // extension.
        assertTrue(jpeg.getName().matches("IMG_1_\\d+\\.jpg"));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // Checking the JPEG start and end markers proves the bytes were re-encoded, not just
        // renamed.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(bytes, 2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD9}, Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
        assertEquals("content", entity.uri.getScheme());
        // The URI comes from a FileProvider whose authority is the package name plus
        // .piclib.OtherWayFileProvider.
        assertEquals(activity.getPackageName() + ".piclib.OtherWayFileProvider", entity.uri.getAuthority());
        assertTrue(entity.uri.getPath().endsWith(jpeg.getName()));
    }

    @Test
    public void pngIsWrittenAsPngAndAPictureInTheAskedFormatIsKept() throws Exception {
        MediaInfoEntity entity = picture("IMG_2.jpg", Bitmap.CompressFormat.PNG);
        // IMG_2.jpg holds PNG data; asking for png writes a file whose first eight bytes are the
        // PNG signature.
        CheckImageTypeTask.checkImageType(activity, entity, "png");
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(entity.absolutePath).toPath()), 8);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, header);
        String png = entity.absolutePath;
        // A second call on a file already in the asked format leaves the path alone.
        assertSame(entity, CheckImageTypeTask.checkImageType(activity, entity, "png"));
        assertEquals(png, entity.absolutePath);

        MediaInfoEntity jpeg = picture("IMG_3.jpg", Bitmap.CompressFormat.JPEG);
        String original = jpeg.absolutePath;
        CheckImageTypeTask.checkImageType(activity, jpeg, "jpg");
        // A true JPEG named .jpg stays where it is, and no content URI is made.
        assertEquals(original, jpeg.absolutePath);
        assertNull(jpeg.uri);
    }

    @Test
    public void aFailedWriteGivesNull() throws Exception {
        MediaInfoEntity entity = picture("IMG_4.webp", Bitmap.CompressFormat.WEBP_LOSSLESS);
        String original = entity.absolutePath;
        // With the output folder gone the write fails, so the call gives null and the entity's
        // path is untouched.
        cache.delete();
        assertNull(CheckImageTypeTask.checkImageType(activity, entity, "jpg"));
        assertEquals(original, entity.absolutePath);
    }

    @Test
    public void runThroughTheExecutorTheConvertedEntityEndsInEntity() throws Exception {
        // The arguments are the source entity, no listener, a 40x30 show size, an output name, a
        // tag, quality 100 and the jpg format.
        CheckImageTypeTask task = new CheckImageTypeTask(activity, picture("IMG_5.webp", Bitmap.CompressFormat.WEBP_LOSSLESS),
                null, new int[]{40, 30}, "out", 1L, 100, "jpg");
        TaskExecutor.execute(task);
        // Waits about five seconds at most, idling the main looper so the posted onSuccess can set
        // entity.
        for (int i = 0; i < 500 && task.entity == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.entity.absolutePath.endsWith(".jpg"));

        CheckImageTypeTask cancelled = new CheckImageTypeTask(activity, picture("IMG_6.webp", Bitmap.CompressFormat.WEBP_LOSSLESS),
                null, new int[]{40, 30}, "out", 2L, 100, "jpg");
        // Cancelled before it runs: TaskExecutor still converts in the background but delivers
        // onCancel, so entity stays null.
        cancelled.cancel();
        TaskExecutor.execute(cancelled);
        // There is no result to wait for, so a fixed 500 ms gives the background work time to post
        // before the looper is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.entity);
    }

    private MediaInfoEntity picture(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        MediaInfoEntity entity = new MediaInfoEntity();
        entity.absolutePath = file.getAbsolutePath();
        return entity;
    }
}
