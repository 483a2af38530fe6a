/*
 * Keeps MediaStore-style rows in memory and their bytes as real files under
 * root/relative_path/_display_name. insert hands out rising ids appended to the given collection
 * uri. openFile, update, delete and file all look a row up by that uri, so they need an earlier
 * insert. query returns the rows in one relative_path, and root must be set before any file is
 * opened.
 */
package com.obsatra.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The device's Downloads collection as the host gives it: rows kept as files under a folder. */
public class MediaFolder extends ContentProvider {
    /**
     * Keyed by the full row uri (collection plus id). The concurrent map lets the test read rows
     * while provider calls come from other threads.
     */
    final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1.
     */
    final AtomicLong ids = new AtomicLong();
    File root;

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ids.incrementAndGet());
        // Copies the values, so later changes by the caller do not reach the stored row.
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        File f = file(uri);
        // Creates the relative_path folders the first time a row's file is opened.
        f.getParentFile().mkdirs();
        try {
            // parseMode turns a mode string such as "w" or "rw" into the flags open needs; any
            // failure becomes an unchecked exception.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
        // An unknown uri has no row and throws NullPointerException here. Otherwise the count is
        // always 1.
        rows.get(uri).putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
        // && short-circuits: if the file cannot be deleted, the row stays and 0 is returned. 1
        // comes only when both the file and the row went.
        return file(uri).delete() && rows.remove(uri) != null ? 1 : 0;
    }

    /** The asked columns of the rows whose relative_path (read with a trailing slash, as MediaStore keeps it) is a[0]. */
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
        MatrixCursor cursor = new MatrixCursor(columns);
        rows.forEach((row, v) -> {
            // A slash is appended and any doubled slash collapsed, so both
            // "Documents/ObsaTra-Backup" and "Documents/ObsaTra-Backup/" read as
            // "Documents/ObsaTra-Backup/". Only a[0], the first selection argument, is compared.
            if ((v.getAsString("relative_path") + "/").replace("//", "/").equals(a[0])) {
                MatrixCursor.RowBuilder out = cursor.newRow();
                for (String column : columns) {
                    // _id comes from the last segment of the row uri, and every other column from
                    // the stored values (null if absent).
                    out.add("_id".equals(column) ? ContentUris.parseId(row) : v.get(column));
                }
            }
        });
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }

    File file(Uri uri) {
        ContentValues row = rows.get(uri);
        // An unknown uri throws NullPointerException here, because the row lookup gives null.
        return new File(new File(root, row.getAsString("relative_path")), row.getAsString("_display_name"));
    }
}
