/*
 * Checks MyImg.setContent with a 40x30 green JPEG given as base64, served by a local HTTP server,
 * and cropped round. Each result is read back by inflating the widget's RemoteViews. Inputs that
 * name no drawable or hold no image must give false.
 */
package org.belnofen.widget.parse.provider.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.belnofen.widget.parse.provider.UXProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MyImgTest {
    private Activity activity;
    private byte[] jpeg;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
    }

    @Test
    public void setContentShowsABase64AndADownloadedImage() throws Exception {
        MyImg img = new MyImg(activity, new UXProvider());
        // Base64 content is shown at its own size, 40 wide.
        assertTrue(img.setContent(Base64.encodeToString(jpeg, Base64.DEFAULT), false, 0, 0));
        assertEquals(40, shown(img).getWidth());

        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.jpg", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jpeg);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MyImg downloaded = new MyImg(activity, new UXProvider());
            assertTrue(downloaded.setContent(base + "/pic.jpg", false, 0, 0));
            assertEquals(30, shown(downloaded).getHeight());
            // The server answers 404 for a path with no context, and setContent gives false.
            assertFalse(new MyImg(activity, new UXProvider()).setContent(base + "/missing.jpg", false, 0, 0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noDrawableAndNoImageGiveFalse() {
        MyImg img = new MyImg(activity, new UXProvider());
        // A plain name with no matching drawable gives false.
        assertFalse(img.setContent("Missing.png", false, 0, 0));
        // 240 A's are valid base64 that decodes to no image, while 240 #'s are not base64 at all;
        // both give false.
        assertFalse(img.setContent("A".repeat(240), false, 0, 0));
        assertFalse(img.setContent("#".repeat(240), false, 0, 0));
    }

    /**
     * xhdpi is two pixels per dp, so the 20x20 round size becomes a 40x40 bitmap.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void isRoundCropsToTheSizeInPixelsWithTransparentCorners() {
        MyImg img = new MyImg(activity, new UXProvider());
        assertTrue(img.setContent(Base64.encodeToString(jpeg, Base64.DEFAULT), true, 20, 20));
        Bitmap round = shown(img);
        assertEquals(40, round.getWidth());
        assertEquals(40, round.getHeight());
        // Corners outside the circle are fully transparent while the centre stays opaque; the
        // green check uses more than 200 to allow for JPEG loss.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(round.getWidth() - 1, round.getHeight() - 1)));
        assertEquals(255, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));
        assertTrue(Color.green(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)) > 200);
    }

    /**
     * Applying into a throwaway FrameLayout builds the real ImageView; this assumes its drawable
     * is a BitmapDrawable.
     */
    private Bitmap shown(MyImg img) {
        ImageView view = (ImageView) img.mRemoteViews.apply(activity, new FrameLayout(activity));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
