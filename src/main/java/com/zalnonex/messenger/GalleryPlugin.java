/*
 * Exposes the device's photos and videos to the web page through three calls. list checks read
 * access and, if needed, requests the permission alias for the running API level. It then queries
 * MediaStore on a background thread for images and videos, newest first, and resolves their
 * metadata and content URIs. thumbs takes items shaped like list's output and resolves, in the
 * same order, cached JPEG thumbnail paths or null. read resolves the full bytes of one URI as
 * Base64. list and thumbs do their work on new threads; read runs on the calling thread.
 */
package com.zalnonex.messenger;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The "media" alias holds the API 33+ image and video permissions and "storage" holds the older
 * external-storage permission. list() asks for the alias of the device's version when not granted.
 */
@CapacitorPlugin(
    name = "Gallery",
    permissions = {
        @Permission(
            alias = "media",
            strings = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            }
        ),
        @Permission(
            alias = "storage",
            strings = { Manifest.permission.READ_EXTERNAL_STORAGE }
        )
    }
)
public class GalleryPlugin extends Plugin {

    // Checks one manifest permission against the app context; true only for PERMISSION_GRANTED.
    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm)
            == PackageManager.PERMISSION_GRANTED;
    }

    // On API 33 and later, either the image or the video permission is enough; below 33 only the
    // external-storage permission counts.
    private boolean hasAccess() {
        if (Build.VERSION.SDK_INT >= 33) {
            return granted(Manifest.permission.READ_MEDIA_IMAGES)
                || granted(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @PluginMethod
    public void list(PluginCall call) {
        // Without access, the alias matching the API level is requested and the call continues in
        // afterPerm. If the alias already reads as granted while hasAccess is false, neither
        // branch returns and the list is built anyway.
        if (!hasAccess()) {
            if (Build.VERSION.SDK_INT >= 33 && getPermissionState("media") != PermissionState.GRANTED) {
                requestPermissionForAlias("media", call, "afterPerm");
                return;
            }
            if (getPermissionState("storage") != PermissionState.GRANTED) {
                requestPermissionForAlias("storage", call, "afterPerm");
                return;
            }
        }
        doList(call);
    }

    // Runs after the permission dialog whatever the user chose; the listing reports the outcome
    // through its granted field rather than rejecting.
    @PermissionCallback
    private void afterPerm(PluginCall call) {
        doList(call);
    }

    private void doList(final PluginCall call) {
        // Defaults to 150 rows when the caller gives no limit; a limit of 0 or less yields an
        // empty list.
        final int limit = call.getInt("limit", 150);
        // The query and the cursor walk happen off the plugin thread, and the call is resolved or
        // rejected from this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                buildList(call, limit);
            }
        }).start();
    }

    private void buildList(PluginCall call, int limit) {
        JSArray items = new JSArray();
        Cursor cur = null;
        try {
            // The Files collection spans all media types, so the selection below narrows it to
            // images and videos; item URIs are built on this same collection.
            Uri collection = MediaStore.Files.getContentUri("external");
            String[] proj = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.WIDTH,
                MediaStore.Files.FileColumns.HEIGHT,
                MediaStore.Files.FileColumns.DURATION
            };
            // Two placeholders OR'ed together select rows whose media type is image or video,
            // sorted by DATE_ADDED, newest first.
            String sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            String[] args = new String[]{
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            };
            cur = getContext().getContentResolver().query(
                collection,
                proj,
                sel,
                args,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
            );
            if (cur != null) {
                int n = 0;
                // Column indices 0 to 8 follow the order of proj, so reordering proj requires
                // changing these reads too.
                while (cur.moveToNext() && n < limit) {
                    long id = cur.getLong(0);
                    int mt = cur.getInt(1);
                    String name = cur.getString(2);
                    String mime = cur.getString(3);
                    long sz = cur.getLong(4);
                    long added = cur.getLong(5);
                    int w = cur.getInt(6);
                    int h = cur.getInt(7);
                    long dur = cur.getLong(8);
                    // For id 42 this yields the collection URI with /42 appended, which is the
                    // form thumbs and read later receive.
                    Uri uri = ContentUris.withAppendedId(collection, id);

                    JSObject o = new JSObject();
                    o.put("id", id);
                    o.put("uri", uri.toString());
                    // Null names and MIME types become empty strings, so the page always receives
                    // strings.
                    o.put("name", name == null ? "" : name);
                    o.put("mime", mime == null ? "" : mime);
                    o.put("size", sz);
                    o.put("added", added);
                    o.put("width", w);
                    o.put("height", h);
                    o.put("duration", dur);
                    // Only the video media type maps to video; every other row, which the
                    // selection limits to images, is a photo.
                    o.put(
                        "kind",
                        mt == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            ? "video" : "photo"
                    );
                    items.put(o);
                    n++;
                }
            }
        } catch (Exception e) {
            // Any query failure rejects the call with its message; the finally block still closes
            // the cursor.
            call.reject("gallery: " + e.getMessage());
            return;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        JSObject res = new JSObject();
        res.put("items", items);
        // Access is re-checked after the query, letting the caller tell an empty gallery from
        // missing access.
        res.put("granted", hasAccess());
        call.resolve(res);
    }

    @PluginMethod
    public void thumbs(final PluginCall call) {
        final JSArray items = call.getArray("items");
        if (items == null) {
            call.reject("no items");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSArray out = new JSArray();
                try {
                    // Output is index-aligned with input: each item contributes exactly one entry,
                    // either a path or JSON null.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.getJSONObject(i);
                        String uriStr = it.optString("uri", "");
                        long pid = it.optLong("id", 0);
                        Object path = null;
                        try {
                            path = makeThumb(Uri.parse(uriStr), pid);
                        } catch (Exception e) {
                            // A failure for one item becomes null instead of rejecting the whole
                            // batch.
                            path = null;
                        }
                        out.put(path != null ? path : JSONObject.NULL);
                    }
                } catch (Exception e) {
                    // Only a malformed entry in items, which makes getJSONObject throw, rejects
                    // the whole call.
                    call.reject("thumbs: " + e.getMessage());
                    return;
                }
                JSObject res = new JSObject();
                res.put("thumbs", out);
                call.resolve(res);
            }
        }).start();
    }

    // Returns the cached thumbnail path, creating it on API 29+ if missing.
    private String makeThumb(Uri uri, long pid) {
        // Thumbnails are keyed by media id under the cache directory's galthumb folder; an item
        // without an id falls back to 0 and maps to 0.jpg.
        File dir = new File(getContext().getCacheDir(), "galthumb");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, pid + ".jpg");
        // A non-empty cached file is reused even below API 29; a zero-length file is treated as
        // missing and regenerated.
        if (f.exists() && f.length() > 0) {
            return f.getAbsolutePath();
        }
        // ContentResolver.loadThumbnail exists only from API 29, so older devices get null unless
        // a cached file already exists.
        if (Build.VERSION.SDK_INT < 29) {
            return null;
        }
        try {
            // Requests a thumbnail sized for 240 by 240 pixels; the null cancellation signal means
            // the request cannot be cancelled.
            Bitmap bmp = getContext().getContentResolver().loadThumbnail(
                uri,
                new Size(240, 240),
                null
            );
            if (bmp == null) {
                return null;
            }
            FileOutputStream fos = new FileOutputStream(f);
            // Written as JPEG at quality 70; the bitmap is recycled after writing because only the
            // file path is returned.
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
            bmp.recycle();
            return f.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) {
            call.reject("no uri");
            return;
        }
        // try-with-resources closes the stream on every path, including the early reject.
        try (InputStream in = getContext().getContentResolver().openInputStream(
                Uri.parse(uriStr)
            )) {
            if (in == null) {
                call.reject("cannot open");
                return;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The whole content is buffered in memory in 64 KiB reads before encoding, so memory
            // use grows with file size.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            JSObject res = new JSObject();
            // NO_WRAP produces one unbroken Base64 string without line breaks.
            res.put("data", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
            call.resolve(res);
        } catch (Exception e) {
            call.reject("read: " + e.getMessage());
        }
    }
}
