// Stand-in for the Muzei API (not served by Maven Central; the Muzei app is the host). The host
// asks for a load with call("request_load"), which is initial while no artwork is stored, lists
// the artworks with query() (columns _id, title, byline, web_uri, persistent_uri) and reads an
// artwork's image with openInputStream on content://<authority>/<_id>.
package com.google.android.apps.muzei.api.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public abstract class MuzeiArtProvider extends ContentProvider {
    public static final String METHOD_REQUEST_LOAD = "request_load";

    /**
     * Artwork lives only in this in-memory list and is lost with the process, whereas the Muzei
     * provider keeps it in a database.
     */
    private final List<Artwork> stored = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    protected abstract void onLoadRequested(boolean initial);

    protected abstract InputStream openFile(Artwork artwork) throws IOException;

    public void addArtwork(Iterable<Artwork> artworks) {
        for (Artwork artwork : artworks) {
            stored.add(artwork);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_REQUEST_LOAD.equals(method)) {
            onLoadRequested(stored.isEmpty());
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "byline", "web_uri", "persistent_uri"});
        // The _id is the list position starting at 0, not a database row id as in Muzei.
        for (int i = 0; i < stored.size(); i++) {
            Artwork artwork = stored.get(i);
            cursor.addRow(new Object[]{i, artwork.title, artwork.byline, String.valueOf(artwork.webUri), String.valueOf(artwork.persistentUri)});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 0 || id >= stored.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        try (InputStream in = openFile(stored.get(id))) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "muzei_artwork_" + id);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing here, while the Muzei provider removes the matching artwork.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
