/*
 * Runs the project's pieces end to end inside a Robolectric activity and prints what each returns.
 * The game-service part is bound, fed a heat level and a ToT string through the helper's static
 * callbacks, then read back alongside version, permission and access-mode queries. Three rows go
 * into a registered media provider before MediaLoader groups them into albums. A WEBP file is
 * converted in a cache folder that must exist first, and a base64 JPEG is set on a MyImg and read
 * back from its RemoteViews.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.harrypotter.na.G92Misc;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.CheckImageTypeTask;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.samsung.android.game.gamelib.GameServiceHelper;

import org.belnofen.widget.parse.provider.UXProvider;
import org.belnofen.widget.parse.provider.view.MyImg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mediastore.MediaStoreProvider;

/**
 * The host app's part, with Robolectric as the host: builds an Activity, creates the project's
 * classes and calls each part's jobs once, printing what comes back. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The installer grants a normal permission that the manifest asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        G92Misc misc = new G92Misc(activity);
        // Binding has to come first: G92MiscTest shows updateGameInfo answering -1 and
        // IsSamsungBindOK false before it, and 0 and true after.
        misc.InitSamsungSDK();
        System.out.println("game service bound: " + misc.IsSamsungBindOK()
                + ", updateGameInfo: " + misc.updateGameInfo("{\"scene\":\"menu\"}"));
        // The phone's game service sends a heat level and a ToT string.
        GameServiceHelper.listener.systemCallBack(2);
        GameServiceHelper.toTGPACallback.totgpa("fps=60");
        // Going by G92MiscTest, this prints heat level 2 and ToT fps=60, the values just sent.
        System.out.println("heat level: " + misc.GetHeatLevel() + ", ToT: " + misc.GetTotData());
        System.out.println("version: " + misc.getVersionCode() + " / " + misc.getVersionName());
        // Real permissions answer 0 when granted and -1 when not, so INTERNET prints 0. G92_NOTICE
        // instead answers 1 or 0 by whether notifications are on.
        System.out.println("INTERNET permission: " + misc.getPermission(Manifest.permission.INTERNET)
                + ", notices: " + misc.getPermission("G92_NOTICE"));
        System.out.println("access mode: " + misc.IsAccessModeEnable());

        // The device's media: two pictures in Camera, a video in Movies.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Modified times 1, 2 and 3 make c.jpg the newest, then b.mp4, then a.jpg, which is the
        // order the albums list them in.
        addMedia(activity, "/sdcard/DCIM/Camera/a.jpg", "image/jpeg", "Camera", 1);
        addMedia(activity, "/sdcard/Movies/b.mp4", "video/mp4", "Movies", 2);
        addMedia(activity, "/sdcard/DCIM/Camera/c.jpg", "image/jpeg", "Camera", 3);
        Object[] albums = new Object[1];
        // A null media type loads images and videos together, with a 60 000 ms duration limit and
        // a size limit of 0. The result lands in a one-slot array because the lambda can only
        // capture an effectively final variable.
        new MediaLoader(activity).loadMedia(null, "Recent", false, 60_000, 0, result -> albums[0] = result);
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so a result posted there is delivered.
        for (int i = 0; i < 500 && albums[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Following MediaLoaderTest, this should print Recent with 3 items, then Camera with 2 and
        // Movies with 1. If nothing arrived within the wait, the slot is still null and the loop
        // throws.
        for (MediaBucketEntity album : (List<MediaBucketEntity>) albums[0]) {
            System.out.println("album " + album.bucketName + ": " + album.mediaList.size() + " item(s)");
        }

        // A WEBP picture converted to JPEG in the picture library's cache folder.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File webp = new File(activity.getCacheDir(), "IMG_1.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            picture.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        // The conversion writes into this folder under the external cache. CheckImageTypeTaskTest
        // shows the call giving null once the folder is gone.
        new File(activity.getExternalCacheDir(), "uni_sdk_pic_edit_cache").mkdirs();
        MediaInfoEntity entity = new MediaInfoEntity();
        entity.absolutePath = webp.getAbsolutePath();
        // Reassigned because the call hands back the entity, now pointing at a new .jpg file with
        // a content URI, or null if the write failed.
        entity = CheckImageTypeTask.checkImageType(activity, entity, "jpg");
        System.out.println("converted: " + entity.absolutePath + " " + entity.uri);

        // The widget's image from a base64 JPEG.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        MyImg img = new MyImg(activity, new UXProvider());
        // The arguments false, 0, 0 ask for the picture as it is; MyImgTest passes true with a
        // size to get a round crop.
        boolean set = img.setContent(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), false, 0, 0);
        FrameLayout parent = new FrameLayout(activity);
        // Inflating the RemoteViews into a throwaway parent is how the bitmap that was set gets
        // read back; it should be 40x30.
        ImageView shown = (ImageView) img.mRemoteViews.apply(activity, parent);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        System.out.println("widget image set: " + set + ", " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void addMedia(Activity activity, String path, String mimeType, String bucket, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, 1024);
        values.put(MediaStore.MediaColumns.DURATION, mimeType.startsWith("video/") ? 5_000 : 0);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mimeType.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        activity.getContentResolver().insert(MediaLoader.EXTERNAL_URI, values);
    }
}
