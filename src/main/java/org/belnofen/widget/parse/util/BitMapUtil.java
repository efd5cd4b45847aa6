/*
 * Loads bitmaps two ways. downloadFromUrl fetches and decodes on its own thread while a caller
 * polls isFinish and then reads getBitMap; decodeBase64ToBitmap decodes a base64 string straight
 * away.
 */
package org.belnofen.widget.parse.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitMapUtil {
    private volatile Bitmap bitmap;
    private volatile boolean finish;

    /**
     * Fetches and decodes the image on a background thread; isFinish turns true once the fetch
     * has ended, with or without a bitmap.
     */
    public void downloadFromUrl(Context context, String url) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("[UXWidget]", "download failed: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Set in finally, after bitmap, so a failed fetch also ends the wait. Both fields
                // are volatile, so a thread that sees finish true also sees the bitmap written
                // before it, or null after a failure.
                finish = true;
            }
        }).start();
    }

    public boolean isFinish() {
        return finish;
    }

    public Bitmap getBitMap() {
        return bitmap;
    }

    /**
     * Gives null where the string holds no image.
     */
    public static Bitmap decodeBase64ToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray gives null for bytes that are not an image, while bad base64 throws
            // and ends in the catch.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
