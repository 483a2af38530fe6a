/*
 * Extracts a downloaded archive, named by the item's finalPath, into a shared download folder on a
 * background thread, then reports the outcome on the item. run calls extractAll, which reads the
 * archive twice through readArchive. First ArchiveSizeCounter sums and counts the regular files;
 * then, after a free-space check, ArchiveExtractor writes each one. The extractor records what it
 * creates in createdUris or createdFiles, and the first video in firstVideoPath and mimeType. run
 * reads these fields afterwards: it deletes the outputs on failure or cancellation, and on success
 * copies the count and video to the item.
 */
package app.download;

public final class ArchiveExtractionTask implements java.lang.Runnable {
    /**
     * Lowercase names that replace earlier copies of themselves instead of being stored beside
     * them. ArchiveExtractor checks the lowercased, sanitized entry name against this set.
     */
    public static final java.util.Set ignoredNames;
    public final android.content.Context context;
    /**
     * Entries fully written in this run. The count is copied to item.extractedCount only when run
     * ends in success.
     */
    public int extractedCount;
    public final DownloadItem item;
    /**
     * Descriptor of the output being written. ArchiveExtractor sets it before each write and sets
     * it back to null afterwards; it is volatile so another thread reads the current value.
     */
    public volatile android.os.ParcelFileDescriptor pipeFd;
    /**
     * Set from outside to stop extraction. readArchive checks it before each entry and
     * ArchiveExtractor after each write. run treats any exception raised while it is true as a
     * cancellation, not an error.
     */
    public volatile boolean cancelled = false;

    /**
     * MediaStore URIs inserted during this run. Each is added right after its insert so
     * deleteCreatedFiles can remove partial output.
     */
    public final java.util.ArrayList createdUris = new java.util.ArrayList();
    /**
     * Plain files chosen as targets below API 29. Each is added before it is opened, for the same
     * cleanup.
     */
    public final java.util.ArrayList createdFiles = new java.util.ArrayList();
    /**
     * Location of the first extracted video, as a content URI string or an absolute path. It stays
     * empty until one is found, which tells ArchiveExtractor to keep looking.
     */
    public java.lang.String firstVideoPath = "";
    /**
     * MIME type paired with firstVideoPath; once set it always starts with video/.
     */
    public java.lang.String mimeType = "";

    static {
        final java.util.Set singleton = java.util.Collections.singleton("obsatra.txt");
        ignoredNames = singleton;
    }

    public ArchiveExtractionTask(android.content.Context context, DownloadItem item) {
        this.context = context;
        this.item = item;
    }

    /**
     * Maps the last extension of a name, lowercased, to a MIME type. For example Clip.MKV gives
     * mkv. A name with no dot gives an empty extension, the lookup returns null, and the generic
     * binary type is returned.
     */
    public static java.lang.String mimeTypeOf(java.lang.String name) {
        java.lang.String extension = kotlin.text.StringsKt.substringAfterLast(name, '.', "");
        java.util.Locale locale = java.util.Locale.US;
        java.lang.String lowerCase = extension.toLowerCase(locale);
        java.lang.String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * Removes every output this run recorded, content URIs first, then files. Each delete has its
     * own try, so one failure doesn't stop the rest.
     */
    public final void deleteCreatedFiles() {
        java.util.ArrayList uris = createdUris;
        for (Object uri : uris) {
            try {
                context.getContentResolver().delete((android.net.Uri) uri, null, null);
            } catch (java.lang.Exception unused) {
            }
        }
        java.util.ArrayList files = createdFiles;
        for (Object file : files) {
            try {
                ((java.io.File) file).delete();
            } catch (java.lang.Exception unused2) {
            }
        }
    }

    /**
     * Each readArchive call opens the archive anew, so the counting pass and the extracting pass
     * read it separately.
     */
    public final void extractAll() throws java.io.IOException {
        final kotlin.jvm.internal.Ref.LongRef totalBytes = new kotlin.jvm.internal.Ref.LongRef();
        final kotlin.jvm.internal.Ref.IntRef fileCount = new kotlin.jvm.internal.Ref.IntRef();
        readArchive(new ArchiveSizeCounter(this, totalBytes, fileCount));
        // An archive holding only directories or other non-regular entries stops here, before
        // anything is created.
        if (fileCount.element == 0) {
            throw new java.io.IOException("The archive contains no files");
        }
        // The progress total is set before the second pass starts advancing extractDone.
        item.extractTotal = totalBytes.element;
        // For example, 100 MiB of entries needs at least 120 MiB available on the external storage
        // volume.
        final long needed = totalBytes.element;
        // keep 20 MiB of free space in reserve
        if (new android.os.StatFs(android.os.Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() < needed + 20971520) {
            throw new java.io.IOException("Not enough storage space (need " + app.utils.Formatters.formatSize(needed) + ")");
        }
        // Running byte total shared with ArchiveExtractor across entries, so each entry's progress
        // adds to the entries before it.
        final kotlin.jvm.internal.Ref.LongRef extractedBytes = new kotlin.jvm.internal.Ref.LongRef();
        readArchive(new ArchiveExtractor(this, extractedBytes));
    }

    /**
     * If the permission check on WRITE_EXTERNAL_STORAGE returns 0, the public Downloads folder is
     * used. Otherwise app-specific external storage is used, falling back to internal files. All
     * branches end in ObsaTra.
     */
    public final java.io.File getDownloadDir() {
        android.content.Context context = this.context;
        java.io.File parent;
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            parent = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        } else {
            // getExternalFilesDir returns null when external storage isn't available.
            parent = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            if (parent == null) {
                parent = context.getFilesDir();
            }
        }
        // The folder is only named here. Writers create it with mkdirs when needed.
        return new java.io.File(parent, "ObsaTra");
    }

    /**
     * Deletes files in the download folder whose whole name matches the pattern. ArchiveExtractor
     * calls it below API 29 before writing an ignored-name entry.
     */
    public final void deleteMatchingFiles(final kotlin.text.Regex copyPattern) {
        final java.io.File[] files = getDownloadDir().listFiles();
        // listFiles returns null when the folder doesn't exist or can't be read, leaving nothing
        // to delete.
        if (files != null) {
            // Matches are collected during the scan and deleted after it; a failed delete is
            // ignored.
            final java.util.ArrayList matches = new java.util.ArrayList();
            for (final java.io.File file : files) {
                java.lang.String name = file.getName();
                if (copyPattern.matches(name)) {
                    matches.add(file);
                }
            }
            for (final java.io.File file : (java.util.ArrayList<java.io.File>) matches) {
                try {
                    file.delete();
                } catch (java.lang.Exception unused) {
                }
            }
        }
    }

    /**
     * API 29+ counterpart of deleteMatchingFiles. It lists Downloads rows in the app's folder and
     * deletes each row whose whole display name matches the pattern.
     */
    public final void deleteMatchingMediaStore(final kotlin.text.Regex copyPattern) throws java.io.IOException {
        final android.content.ContentResolver contentResolver = context.getContentResolver();
        final android.net.Uri contentUri = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Only rows in the folder ArchiveExtractor writes to are scanned. If the query returns a
        // null cursor, nothing is deleted.
        final android.database.Cursor query = contentResolver.query(
                contentUri,
                new java.lang.String[]{"_id", "_display_name"},
                "relative_path = ?",
                new java.lang.String[]{android.os.Environment.DIRECTORY_DOWNLOADS + "/ObsaTra/"},
                null
        );
        final android.database.Cursor cursor = query;
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
                java.util.ArrayList matches = new java.util.ArrayList();
                while (cursor.moveToNext()) {
                    java.lang.String name = cursor.getString(nameColumn);
                    // A row with no display name is matched as an empty string.
                    if (name == null) {
                        name = "";
                    }
                    if (copyPattern.matches(name)) {
                        // Row ids become item URIs in the same collection, so each row can be
                        // deleted by URI.
                        matches.add(android.content.ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn)));
                    }
                }
                java.util.ArrayList<android.net.Uri> matchedUris = matches;
                for (android.net.Uri uri : matchedUris) {
                    try {
                        contentResolver.delete(uri, null, null);
                    } catch (java.lang.Exception unused) {
                    }
                }
            } catch (java.lang.Throwable th) {
                // Failed single deletes are swallowed in the loop, so only query or cursor errors
                // reach this path. It closes the cursor and rethrows, and the normal path closes
                // it below.
                try {
                    throw th;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(cursor, th);
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
        }
    }

    /**
     * Opens the archive at item.finalPath and hands the callback the archive handle and each entry
     * header, both boxed longs, until the headers run out. The handle is freed and the descriptor
     * closed whether the loop ends or throws. A callback exception propagates unchanged.
     */
    public final void readArchive(final kotlin.jvm.functions.Function2 callback) throws java.io.IOException {
        final java.lang.String path = item.finalPath;
        if (path.length() == 0) {
            throw new java.io.IOException("The downloaded file was not found");
        }
        android.os.ParcelFileDescriptor opened;
        if (kotlin.text.StringsKt.startsWith(path, "content://", false)) {
            opened = context.getContentResolver().openFileDescriptor(android.net.Uri.parse(path), "r");
            if (opened == null) {
                throw new java.io.IOException("Could not open the archive");
            }
        } else {
            // read-only
            opened = android.os.ParcelFileDescriptor.open(new java.io.File(path), 268435456);
        }
        final android.os.ParcelFileDescriptor parcelFileDescriptor = opened;
        try {
            final long archive = me.zhanghai.android.libarchive.Archive.readNew();
            try {
                // The charset and the filter and format support are configured before readOpenFd
                // opens the stream, as libarchive requires.
                final byte[] bytes = "UTF-8".getBytes(kotlin.text.Charsets.UTF_8);
                me.zhanghai.android.libarchive.Archive.setCharset(archive, bytes);
                me.zhanghai.android.libarchive.Archive.readSupportFilterAll(archive);
                me.zhanghai.android.libarchive.Archive.readSupportFormatAll(archive);
                me.zhanghai.android.libarchive.Archive.readOpenFd(archive, parcelFileDescriptor.getFd(), 65536L);
                while (true) {
                    final long entry = me.zhanghai.android.libarchive.Archive.readNextHeader(archive);
                    // A zero header handle marks the end of the archive.
                    if (entry == 0) {
                        break;
                    }
                    // The check comes after each header is read, so cancellation takes effect at
                    // the next entry boundary, not in the middle of an entry.
                    if (cancelled) {
                        throw new java.io.IOException("cancelled");
                    }
                    callback.invoke(archive, entry);
                }
            } finally {
                me.zhanghai.android.libarchive.Archive.free(archive);
            }
        } catch (final java.lang.Throwable th) {
            try {
                throw th;
            } finally {
                kotlin.io.CloseableKt.closeFinally(parcelFileDescriptor, th);
            }
        }
        kotlin.io.CloseableKt.closeFinally(parcelFileDescriptor, null);
    }

    @Override
    public final void run() {
        // Receives the item and whether extraction succeeded. It is invoked once, in the finally,
        // whatever happened.
        final ExtractionCallback extractionCallback = ExtractionCallback.INSTANCE;
        // preparing is cleared at once. extracting is cleared only in the finally below.
        item.preparing = false;
        // Empty means no error; any text marks a failure.
        java.lang.String error = "";
        try {
            try {
                extractAll();
            } catch (final java.lang.Throwable th) {
                // After cancellation every exception, including the cancelled IOException, leaves
                // error empty. success still comes out false because cancelled is true.
                if (!cancelled) {
                    // Falls back to the exception's simple class name when the message is null or
                    // blank. For example, an IOException with the message of two spaces yields
                    // IOException.
                    java.lang.String message = th.getMessage();
                    if (message != null) {
                        if (kotlin.text.StringsKt.isBlank(message)) {
                            message = null;
                        }
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                    } else {
                        message = th.getClass().getSimpleName();
                    }
                    error = message;
                    // Known causes are replaced with readable text. The matching ignores case, so
                    // a message such as Encrypted entry gets the password text.
                    if (th instanceof java.lang.SecurityException) {
                        error = "No permission to read this file. Download it again, then extract.";
                    } else if (kotlin.text.StringsKt.contains(error, "passphrase", true)) {
                        error = "Password-protected archives are not supported";
                    } else if (kotlin.text.StringsKt.contains(error, "encrypt", true)) {
                        error = "Password-protected archives are not supported";
                    } else if (kotlin.text.StringsKt.contains(error, "password", true)) {
                        error = "Password-protected archives are not supported";
                    }
                }
            }
        } finally {
            // Any failure, cancellation included, deletes all outputs created so far, so no
            // partial files remain.
            boolean success = !cancelled && error.length() == 0;
            if (!success) {
                deleteCreatedFiles();
            }
            item.extracting = false;
            item.extractError = error;
            if (success) {
                // The count and video are published only on success, so a failed run leaves the
                // item's earlier values.
                item.extractedCount = extractedCount;
            }
            if (success && firstVideoPath.length() > 0) {
                item.playUrl = firstVideoPath;
                item.playMime = mimeType;
            }
            // Progress is reset whether or not extraction succeeded.
            item.extractDone = 0L;
            extractionCallback.invoke(item, java.lang.Boolean.valueOf(success));
        }
    }
}
