/*
 * Serves files as another app's content provider, as a gallery would. Only getType and openFile do
 * real work: the type comes from the file name and the file is opened read-only. Query, insert,
 * delete and update return null or 0.
 */
package com.ixvaro.beach;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Another app's content provider, as a gallery shares an image: content://AUTHORITY/<file path>,
 * typed by the file's extension.
 */
public class SharedFileProvider extends ContentProvider {
    /**
     * Tests register the provider under this authority with Robolectric.setupContentProvider
     * before building a URI.
     */
    public static final String AUTHORITY = "com.example.gallery.files";

    public static Uri uriFor(File file) {
        // The absolute path becomes the URI path, so openFile can turn it back into the same File.
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        // Only .png and .jpg count as images; any other name is reported as text/plain.
        return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file is always opened read-only; a missing file
        // throws FileNotFoundException, which the permission test relies on.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
