/*
 * Queries the Muzei artwork provider after two load requests and checks that each texture appears
 * once. For every row it checks the title, byline and link columns, then opens the image by its id
 * and checks its width and colour.
 */
package com.calbetor.muzei;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WallpaperArtProviderTest {
    private static final Uri PROVIDER = Uri.parse("content://com.ixvaro.beach.muzei");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void firstLoadPublishesEveryTextureOnce() throws Exception {
        // Expected colour of each texture in cursor order.
        int[] colours = {0xFFE8C872, 0xFF2A7AB0, 0xFF3E8E41};
        resolver.call(PROVIDER, "request_load", null, null);
        // A second load must not add rows: the count stays 3.
        resolver.call(PROVIDER, "request_load", null, null);
        try (Cursor cursor = resolver.query(PROVIDER, null, null, null, null)) {
            assertEquals(3, cursor.getCount());
            while (cursor.moveToNext()) {
                assertEquals("Beach Wallpapers", cursor.getString(1));
                assertEquals("Bundled beach textures", cursor.getString(2));
                assertEquals("https://play.google.com/store/apps/details?id=com.ixvaro.beach", cursor.getString(3));
                // Each artwork's image is opened by appending its id from column 0 to the provider
                // URI.
                try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(PROVIDER, cursor.getString(0)))) {
                    Bitmap image = BitmapFactory.decodeStream(in);
                    assertEquals(480, image.getWidth());
                    // The int colours widen to double, so the 0x030303 delta (197379) limits the
                    // difference of the whole packed ARGB value and allows small JPEG colour
                    // drift.
                    assertEquals(colours[cursor.getPosition()], image.getPixel(10, 10), 0x030303);
                }
            }
        }
    }
}
