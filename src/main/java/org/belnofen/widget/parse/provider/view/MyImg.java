/*
 * Loads one image into a widget view held by a RemoteViews built from the one_image layout,
 * choosing its source from the given string: an http URL is downloaded, a string over 200
 * characters is decoded as base64, and anything else is looked up as a drawable name. setContent
 * dispatches to the setters, which all target the view returned by getId. With rounding requested,
 * bitmapRound center-crops the image to the target aspect ratio, scales it to the pixel size and
 * masks it to rounded corners.
 */
package org.belnofen.widget.parse.provider.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import org.belnofen.widget.parse.R;
import org.belnofen.widget.parse.provider.UXProvider;
import org.belnofen.widget.parse.util.BitMapUtil;

public class MyImg extends MyView {
    public MyImg(Context context, UXProvider provider) {
        super(context, provider);
        mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.one_image);
    }

    @Override
    public int getId() {
        return R.id.one_image;
    }

    /**
     * Returns true once the view has been given an image and false on any failure. width and
     * height are in dp and are read only when isRound is set.
     */
    public boolean setContent(String value, boolean isRound, int width, int height) {
        try {
            if (value.startsWith("http")) {//网络图片
                BitMapUtil bitMapUtil = new BitMapUtil();
                bitMapUtil.downloadFromUrl(mContext, value);
                // Polls the download for at most about 1000 ms in 10 ms sleeps; whatever getBitMap
                // returns then is used, and null yields false.
                int timer = 0;
                while (!bitMapUtil.isFinish() && timer < 1000) {
                    try {
                        Thread.sleep(10);
                        timer += 10;
                    } catch (InterruptedException e) {
                        // An interrupt abandons the load and reports failure.
                        return false;
                    }
                }
                Bitmap bitmap = bitMapUtil.getBitMap();
                if (bitmap != null) {
                    if (isRound) {
                        setBitmap(bitmap, width, height);
                    } else {
                        setBitmap(bitmap);
                    }
                } else {
                    return false;
                }
            } else if (value.length() > 200) {//base64图片
                Bitmap bitmap = BitMapUtil.decodeBase64ToBitmap(value);
                if (bitmap != null) {
                    if (isRound) {
                        setBitmap(bitmap, width, height);
                    } else {
                        setBitmap(bitmap);
                    }
                } else {
                    return false;
                }
            } else {//LOCAL
                // For example "Icon.png" becomes "icon"; getIdentifier returns 0 when no drawable
                // has that name, hence the > 0 check.
                value = value.replace(".png", "").toLowerCase();
                int resourceId = mContext.getResources().getIdentifier(value, "drawable", mContext.getPackageName());
                if (resourceId > 0) {
                    if (isRound) {
                        // Rounding needs a Bitmap, so the resource is decoded here, while the
                        // plain path passes the id straight to the view.
                        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
                        setBitmap(bitmap, width, height);
                    } else {
                        setResource(resourceId);
                    }
                } else {
                    Log.e("[UXWidget]", "MyImg未找到资源:" + value);
                    return false;
                }
            }
        } catch (Exception e) {
            // Also catches a null value, since value.startsWith would throw.
            Log.e("[UXWidget]", "设置图片报错:" + e.getMessage());
            return false;
        }
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        mRemoteViews.setImageViewBitmap(getId(), bitmap);
    }

    public void setBitmap(Bitmap bitmap, int width, int height) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 100 dp gives 200 px and the 16 dp
        // corner radius gives 32 px.
        bitmap = bitmapRound(bitmap, (int) (width * density + 0.5f), (int) (height * density + 0.5f), (int) (16 * density + 0.5f));
        mRemoteViews.setImageViewBitmap(getId(), bitmap);
    }

    public void setResource(int resourceId) {
        mRemoteViews.setImageViewResource(getId(), resourceId);
    }

    public void setUri(Uri uri) {
        mRemoteViews.setImageViewUri(getId(), uri);
    }

    private Bitmap bitmapRound(Bitmap bitmap, int width, int height, int cornerRadius) {
        // Cropping and scaling are skipped when the bitmap already has the exact target size.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            double toRatio = height * 1.0 / width;
            double srcRatio = bitmap.getHeight() * 1.0 / bitmap.getWidth();
            // A larger target height-to-width ratio means the target is relatively taller, so
            // columns are trimmed from both sides; otherwise rows are trimmed from top and bottom.
            if (toRatio > srcRatio) {
                // For a 400x400 source and a 100x200 target, the crop width is 200, taken from
                // x = 100.
                int cropWidth = (int)(bitmap.getHeight() / toRatio);
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2, 0, cropWidth, bitmap.getHeight());
            } else if (toRatio < srcRatio) {
                // For a 400x400 source and a 200x100 target, the crop height is 200, taken from
                // y = 100.
                int cropHeight = (int)(bitmap.getWidth() * toRatio);
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - cropHeight) / 2, bitmap.getWidth(), cropHeight);
            }
            // After the crop the aspect ratios match, so this scaling does not distort the image.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        // ARGB_4444 keeps an alpha channel, which the transparent corners need, at 4 bits per
        // channel.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        //给图片添加4个圆角
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect dstRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(dstRect);

        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        // SRC_IN keeps bitmap pixels only where the rounded rectangle was drawn, leaving the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, dstRect, dstRect, paint);
        return output;
    }
}
