/*
 * Writes and restores JSON backups of the favourites list, the notify mode and a fixed set of
 * settings keys. writeBackup gathers those values and stores the bytes either through a MediaStore
 * insert (API 29 and up) or as a plain file in the public Documents folder. findBackup looks up
 * the newest backup in the same two places and returns a content Uri. restoreBackup reads any Uri,
 * merges series by id under BookmarkStore.LOCK, then applies the notify mode and settings and
 * calls syncTopics. SETTINGS_KEYS is read by both writeBackup and restoreBackup, so a key added
 * there is carried both ways.
 */
package backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.download.BackupFileFilter;
import app.download.BookmarkStore;
import app.download.Series;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backups of the favourites and the user settings: JSON files named "ObsaTra-backup-*.json" in
 * Documents/ObsaTra-Backup (through MediaStore from API 29, as plain files below).
 */
public final class BackupFiles {
    /**
     * Used both as the MediaStore relative path and as the legacy directory name; findBackup
     * matches the relative path exactly, trailing slash included.
     */
    public static final String FOLDER = "ObsaTra-Backup";
    // The user settings a backup carries; bookkeeping keys (update_*, last_*) stay out.
    private static final String[] SETTINGS_KEYS = {"notifications", "connections", "delete_archive", "downloads_sort", "my_series_sort"};

    private BackupFiles() {
    }

    /** Writes a new backup and stores its time as "last_backup". Throws on any failure. */
    public static void writeBackup(Context context) throws Exception {
        Context app = context.getApplicationContext();
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        JSONObject values = new JSONObject();
        // Only keys that are actually stored are copied, so an unset key is absent from the backup
        // and a restore leaves its current value alone.
        Map<String, ?> stored = settings.getAll();
        for (String key : SETTINGS_KEYS) {
            if (stored.containsKey(key)) {
                values.put(key, stored.get(key));
            }
        }
        Date now = new Date();
        // The favourites are parsed from the stored "list" string, so a malformed list throws here
        // and aborts the backup before any file is created.
        JSONObject root = new JSONObject()
                .put("app", "ObsaTra")
                .put("format", 1)
                .put("created", now.getTime())
                .put("favorites", new JSONArray(app.getSharedPreferences("favorites", 0).getString("list", "[]")))
                .put("notify_mode", new BookmarkStore(app).getNotifyMode())
                .put("settings", values);
        byte[] data = root.toString(1).getBytes(StandardCharsets.UTF_8);
        // The name holds the local time to the second and matches the "ObsaTra-backup-%.json"
        // pattern that findBackup queries for.
        String name = "ObsaTra-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".json";
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            row.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER + "/");
            ContentResolver resolver = app.getContentResolver();
            // A null Uri means MediaStore refused the row; it is turned into an IOException like
            // every other failure of this method.
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), row);
            if (uri == null) {
                throw new IOException("cannot create " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("cannot write " + name);
                }
                out.write(data);
            }
        } else {
            File dir = legacyDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
        }
        // Stored as a display string in the device locale, and only after the data has been
        // written.
        settings.edit().putString("last_backup", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(now)).apply();
    }

    /** The newest backup as a shareable content Uri, or null when there is none. */
    public static Uri findBackup(Context context) {
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Files.getContentUri("external");
            String where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
            String[] args = {Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER + "/", "ObsaTra-backup-%.json"};
            // Rows are sorted by DATE_MODIFIED descending, so the first row is the newest backup;
            // only its _ID is read to build the Uri.
            try (Cursor cursor = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID}, where, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            }
            return null;
        }
        // listFiles returns null when the folder is missing or unreadable, which leaves newest
        // null and the result null.
        File[] files = legacyDir().listFiles(new BackupFileFilter());
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (newest == null || file.lastModified() > newest.lastModified()) {
                    newest = file;
                }
            }
        }
        // The authority is the package name plus ".fileprovider"; a legacy file is returned as a
        // content Uri, not a file Uri.
        return newest == null ? null : FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", newest);
    }

    /**
     * Adds the backup's series that are not stored yet, then takes over its notify mode and
     * settings and re-syncs the push topics. Also reads a bare array of series. Returns how many
     * series were added.
     */
    public static int restoreBackup(Context context, Uri uri) throws Exception {
        Context app = context.getApplicationContext();
        String text;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString("UTF-8").trim();
        }
        // Text starting with "[" is wrapped as {"favorites": [...]}, so such a file adds series
        // but leaves the notify mode and settings unchanged.
        JSONObject root = text.startsWith("[") ? new JSONObject().put("favorites", new JSONArray(text)) : new JSONObject(text);
        JSONArray favorites = root.optJSONArray("favorites");
        BookmarkStore store = new BookmarkStore(app);
        int added = 0;
        synchronized (BookmarkStore.LOCK) {
            ArrayList<Series> merged = store.getAll();
            HashSet<Integer> ids = new HashSet<>();
            for (Series series : merged) {
                ids.add(series.id);
            }
            for (int i = 0; favorites != null && i < favorites.length(); i++) {
                JSONObject entry = favorites.getJSONObject(i);
                // ids.add is false for an id already stored or already seen earlier in this
                // backup, so the first occurrence wins; with stored ids {3, 7} and backup ids [7,
                // 9, 9], only one series is added.
                if (ids.add(entry.getInt("id"))) {
                    // An entry without "seen" takes its "last" value for that field.
                    merged.add(new Series(entry.getInt("id"), entry.optString("title"), entry.optString("url"), entry.optString("image"), entry.optLong("next"), entry.optString("label"), entry.optString("date"), entry.optString("last"), entry.optString(entry.has("seen") ? "seen" : "last"), entry.optLong("done")));
                    added++;
                }
            }
            // The lock covers the read, the merge and the save, so a concurrent change to the
            // store cannot be lost between them; nothing is written when no series was new.
            if (added > 0) {
                store.save(merged);
            }
        }
        String mode = root.optString("notify_mode");
        if (!mode.isEmpty()) {
            store.setNotifyMode(mode);
        }
        JSONObject values = root.optJSONObject("settings");
        if (values != null) {
            SharedPreferences.Editor editor = app.getSharedPreferences("settings", 0).edit();
            for (String key : SETTINGS_KEYS) {
                Object value = values.opt(key);
                // Only Boolean and Number values are written back, numbers as int; a value of any
                // other type leaves that key as it was.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Number) {
                    editor.putInt(key, ((Number) value).intValue());
                }
            }
            // commit writes synchronously, so the settings are stored before the topics are
            // re-synced and the count is returned.
            editor.commit();
        }
        store.syncTopics();
        return added;
    }

    private static File legacyDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FOLDER);
    }
}
