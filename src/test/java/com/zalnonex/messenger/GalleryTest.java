/*
 * Tests the Gallery plugin's list, thumbs and read against HostMediaStore, a content provider
 * registered under the MediaStore authority. list is posted and answered only once the test
 * answers the permission prompt, so each list call pairs post, answerPermissions and answer.
 * Native graphics mode lets the thumbnail step decode the PNG written to a temporary folder. The
 * provider's query sorts and filters a fixed table as the plugin asks, and openFile serves files
 * from that folder by id.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The Gallery plugin over the device's MediaStore. Thumbnails need real image decoding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The same small PNG as MediaServiceTest, decoded once into bytes.
     */
    static final byte[] PNG = Base64.decode(MediaServiceTest.PNG, 0);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's part: Robolectric has no MediaStore, so this one holds three images, a video and a song. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * The folder that openFile reads from; each test that reads files sets it.
         */
        static File folder;
        // _id, media_type, name, mime, size, added, width, height, duration
        static final Object[][] ROWS = {
            {1L, 1, "a.png", "image/png", 70L, 100L, 2, 1, 0L},
            {2L, 3, "b.mp4", "video/mp4", 9000L, 400L, 640, 480, 5000L},
            {3L, 1, "c.png", "image/png", 70L, 300L, 2, 1, 0L},
            {4L, 2, "d.mp3", "audio/mpeg", 500L, 500L, 0, 0, 1000L},
            {5L, 1, "e.png", "image/png", 70L, 200L, 2, 1, 0L},
        };

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The plugin must ask for the newest items first.
            assertEquals("date_added DESC", sort);
            // A clone keeps ROWS itself unsorted; ordered by added descending, the ids run 4, 2,
            // 3, 5, 1.
            Object[][] rows = ROWS.clone();
            Arrays.sort(rows, (x, y) -> Long.compare((Long) y[5], (Long) x[5]));
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                // A row stays only if its media_type is among the selection args; with image and
                // video types asked for, the song (id 4) drops out, which leaves 2, 3, 5, 1.
                if (Arrays.asList(args).contains(String.valueOf(r[1]))) c.addRow(r);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves "<id>.png" from folder; a missing file throws FileNotFoundException, and that
            // is how id 6 fails below.
            File f = new File(folder, ContentUris.parseId(uri) + ".png");
            if (!f.exists()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void listAsksPermissionThenGivesNewestImagesAndVideosUpToLimit() throws Exception {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        Page page = Page.ready();
        // post returns the call's id, and the answer comes only after the permission prompt is
        // answered.
        String id = page.post("Gallery", "list", "{\"limit\":3}");
        page.answerPermissions(true);
        JSONObject res = Page.answer(id).getJSONObject("data");
        assertTrue(res.getBoolean("granted"));
        JSONArray items = res.getJSONArray("items");
        // A limit of 3 gives the three newest: b.mp4, c.png, then e.png with added 200.
        assertEquals(3, items.length());
        JSONObject video = items.getJSONObject(0);
        assertEquals("video", video.getString("kind"));
        assertEquals("b.mp4", video.getString("name"));
        assertEquals(5000, video.getLong("duration"));
        // An item's uri is built from its _id.
        assertEquals("content://media/external/file/2", video.getString("uri"));
        assertEquals("c.png", items.getJSONObject(1).getString("name"));
        assertEquals("photo", items.getJSONObject(2).getString("kind"));
        assertEquals(200, items.getJSONObject(2).getLong("added"));

        // Denied: the list still comes, saying so.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        id = page.post("Gallery", "list", "{}");
        page.answerPermissions(false);
        res = Page.answer(id).getJSONObject("data");
        assertFalse(res.getBoolean("granted"));
        // Without permission the list still holds all four images and videos, because there is no
        // limit.
        assertEquals(4, res.getJSONArray("items").length());

        // Below Android 13, whose manifest keeps the storage permission, that one is asked for.
        PackageInfo info = shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName());
        info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, info.requestedPermissions.length + 1);
        info.requestedPermissions[info.requestedPermissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            id = page.post("Gallery", "list", "{}");
            page.answerPermissions(true);
            assertTrue(Page.answer(id).getJSONObject("data").getBoolean("granted"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        page.close();
    }

    @Test
    public void thumbsAndReadOfItems() throws Exception {
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        HostMediaStore.folder = tmp.getRoot();
        // Only 5.png exists, so item 6 has no file behind it.
        Files.write(new File(tmp.getRoot(), "5.png").toPath(), PNG);
        Page page = Page.ready();
        JSONArray thumbs = page.ok("Gallery", "thumbs", "{\"items\":[{\"id\":5,\"uri\":\"content://media/external/file/5\"},"
                + "{\"id\":6,\"uri\":\"content://media/external/file/6\"}]}").getJSONArray("thumbs");
        File thumb = new File(thumbs.getString(0));
        assertTrue(thumb.length() > 0);
        // Thumbnails are cached as JPEGs under galthumb in the cache dir, named by item id.
        assertEquals(new File(page.activity.getCacheDir(), "galthumb/5.jpg"), thumb);
        // Item 6's thumb is null, and the call still succeeds.
        assertTrue(thumbs.isNull(1));
        // A thumbs call without items fails.
        assertFalse(page.call("Gallery", "thumbs", "{}").optBoolean("success"));

        String data = page.ok("Gallery", "read", "{\"uri\":\"content://media/external/file/5\"}").getString("data");
        // read returns the file's bytes as base64, unchanged.
        assertArrayEquals(PNG, Base64.decode(data, 0));
        assertFalse(page.call("Gallery", "read", "{}").optBoolean("success"));
        // read fails on a missing uri and on a uri whose file cannot be opened.
        assertFalse(page.call("Gallery", "read", "{\"uri\":\"content://media/external/file/6\"}").optBoolean("success"));
        page.close();
    }
}
