/*
 * Makes sure a picked image matches the requested output format, PNG or otherwise JPEG, by
 * checking the file name's extension and then the file's leading bytes (and, for JPEG, its
 * trailing bytes). When the check fails, the image is decoded into a Bitmap, re-encoded at quality
 * 100 into a new file under the external cache folder, and the same entity is updated to point at
 * that file through a FileProvider uri. As a task, doInBackground runs the static check with the
 * inherited context, entity and format, and onSuccess stores what it returns in the inherited
 * entity field.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 检测图片格式的异步任务扫描
 */
public class CheckImageTypeTask extends ScaleImageLoadTask {
    private static final String TAG = CheckImageTypeTask.class.getSimpleName();

    // 检测图片格式的扫描
    public CheckImageTypeTask(Context context,
                              MediaInfoEntity localEntity,
                              OnScaleCallbackListener listener,
                              int[] showSize,
                              String outputFileName,
                              long taskTag,
                              int quality,
                              String imageFormat) {
        super(context, localEntity, listener, showSize, outputFileName, taskTag, quality, imageFormat);
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        UniSdkUtils.d(TAG, "doInBackground");

        // The context comes from a weak reference and can be null once released; checkImageType
        // only touches it when a conversion is needed.
        return checkImageType(contextRef.get(), localEntity, imageFormat);
    }

    @Override
    public void onSuccess(MediaInfoEntity result) {
        // Stores the possibly replaced entity; a null result from a failed conversion is stored
        // here as well.
        entity = result;
    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onCancel() {
        super.cancel();
    }

    /**
     * 检测图片，将图片类型转换为指定的类型
     */
    public static MediaInfoEntity checkImageType(Context context, MediaInfoEntity entity, String imageFormat) {
        UniSdkUtils.d(TAG, "checkImageType");
            // Only the exact lowercase string "png" selects the PNG path; any other value, such as
            // "jpg", "PNG" or null, is handled as a request for JPEG.
            boolean toPng = "png".equals(imageFormat);
            if (toPng) {
                // 验证是否为png格式
                File original = new File(entity.absolutePath);
                // An image already in the wanted format is returned unchanged, with its uri and
                // path untouched.
                if (isPng(original)) {
                    return entity;
                }
                String name = original.getName();
                // Strips the extension only when the dot is not the first character: "IMG_1.webp"
                // becomes "IMG_1" and the output is named like IMG_1_<millis>.png, while ".tmp" is
                // kept whole.
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(0, index);
                }
                // The millisecond suffix gives each conversion of the same source its own file
                // name unless two run within the same millisecond.
                File collect = new File(context.getExternalCacheDir(), "uni_sdk_pic_edit_cache" + File.separator + name + "_" + System.currentTimeMillis() + "." + imageFormat);
                try (OutputStream out = new FileOutputStream(collect)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(entity.absolutePath);
                    // Quality 100 is passed, but the PNG encoder is lossless and ignores it.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    bitmap.recycle();
                    // The entity is changed in place, so the caller's object now refers to the
                    // cache copy; the authority must match a FileProvider declared with this
                    // package-name suffix.
                    entity.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".piclib.OtherWayFileProvider", collect);
                    entity.absolutePath = collect.getAbsolutePath();
                } catch (Exception e) {
                    // Any exception inside the try, including a null bitmap from a failed decode
                    // or a failed write, makes the whole check return null rather than the
                    // original entity.
                    return null;
                }
            } else {
                // 验证是否为jpeg格式
                File original = new File(entity.absolutePath);
                if (isJpeg(original)) {
                    return entity;
                }
                String name = original.getName();
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(0, index);
                }
                File collect = new File(context.getExternalCacheDir(), "uni_sdk_pic_edit_cache" + File.separator + name + "_" + System.currentTimeMillis() + "." + imageFormat);
                try (OutputStream out = new FileOutputStream(collect)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(entity.absolutePath);
                    // JPEG at quality 100 is the least lossy setting, but any transparency in the
                    // source image is not kept.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    bitmap.recycle();

                    entity.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".piclib.OtherWayFileProvider", collect);
                    entity.absolutePath = collect.getAbsolutePath();
                } catch (Exception e) {
                    return null;
                }
            }

        return entity;
    }

    private static final byte[] PNG_HEADER = new byte[]{
            (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47,
            (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a};


    private static final byte[] JPEG_HEADER = new byte[]{
            (byte) 0xFF, (byte) 0xD8};

    private static final byte[] JPEG_TAIL = new byte[]{
            (byte) 0xFF, (byte) 0xD9};

    /**
     * Is the file a PNG
     */
    public static boolean isPng(File file) {
        // The suffix test is case-sensitive, so "photo.PNG" fails here and gets converted even
        // when its bytes are already PNG.
        if (!file.getName().endsWith(".png")) {
            return false;
        }
        return checkFileHeader(file, PNG_HEADER);
    }

    /**
     * Is the file a JPEG
     */
    public static boolean isJpeg(File file) {
        // Only lowercase .jpg and .jpeg names pass; any other name skips the byte check and counts
        // as not JPEG.
        if (!file.getName().endsWith(".jpg") && !file.getName().endsWith(".jpeg")) {
            return false;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // available() is read before any bytes are consumed and is then used as the file
            // length to locate the tail.
            int available = fis.available();
            byte[] bIn = new byte[JPEG_HEADER.length];
            int len = fis.read(bIn);
            if (len != bIn.length) {
                return false;
            }
            for (int i = 0; i < JPEG_HEADER.length; i++) {
                if (bIn[i] != JPEG_HEADER[i]) {
                    return false;
                }
            }
            // After the two header bytes the stream sits at offset 2, so skipping the length minus
            // 4 lands on the last two bytes: for a 100-byte file, skipping 96 reaches offset 98,
            // and bytes 98 and 99 are compared with JPEG_TAIL.
            fis.skip(available - JPEG_TAIL.length - JPEG_HEADER.length);
            bIn = new byte[JPEG_TAIL.length];
            len = fis.read(bIn);
            if (len != bIn.length) {
                return false;
            }
            for (int i = 0; i < JPEG_TAIL.length; i++) {
                if (bIn[i] != JPEG_TAIL[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception exception) {
        }

        // Open or read errors fall through to here and count as not JPEG.
        return false;
    }

    /**
     * Checks whether the file starts with the given bytes
     */
    public static boolean checkFileHeader(File file, byte[] compareByte) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] bIn = new byte[compareByte.length];
            // A file shorter than the pattern gives a short read and is rejected; a single read
            // call is relied on to fill the buffer.
            int len = fis.read(bIn);
            if (len != bIn.length) {
                return false;
            }
            for (int i = 0; i < compareByte.length; i++) {
                if (bIn[i] != compareByte[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception exception) {
        }
        return false;
    }
}
