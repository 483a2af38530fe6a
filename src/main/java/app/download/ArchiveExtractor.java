package app.download;

/**
 * Second pass. Each regular-file entry is written to Downloads/ObsaTra, through MediaStore
 * on API 29+ and as a plain file below that. Every created entry is recorded so a failed run can
 * delete it.
 */
public final class ArchiveExtractor extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.internal.Ref.LongRef extractedBytes;
    public final ArchiveExtractionTask downloader;

    public ArchiveExtractor(ArchiveExtractionTask downloader, kotlin.jvm.internal.Ref.LongRef extractedBytes) {
        super(2);
        this.downloader = downloader;
        this.extractedBytes = extractedBytes;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            // obj is the archive handle and obj2 the entry header, in the order readArchive passes
            // them.
            final long longValue = ((java.lang.Number) obj).longValue();
            long longValue2 = ((java.lang.Number) obj2).longValue();
            // regular files only (S_IFMT == S_IFREG)
            if ((me.zhanghai.android.libarchive.ArchiveEntry.filetype(longValue2) & 61440) == 32768) {
                ArchiveExtractionTask archiveDownloader = downloader;
                kotlin.jvm.internal.Ref.LongRef longRef = extractedBytes;
                java.lang.String pathnameUtf8 = me.zhanghai.android.libarchive.ArchiveEntry.pathnameUtf8(longValue2);
                // Entries without a UTF-8 pathname still get a name to sanitize.
                if (pathnameUtf8 == null) {
                    pathnameUtf8 = "file";
                }
                java.lang.String substringAfterLast = kotlin.text.StringsKt.substringAfterLast(pathnameUtf8, '/', pathnameUtf8);
                java.lang.String sanitizeFileName = DownloadManager.sanitizeFileName(kotlin.text.StringsKt.substringAfterLast(substringAfterLast, '\\', substringAfterLast));
                java.util.Set set = ArchiveExtractionTask.ignoredNames;
                java.util.Locale locale = java.util.Locale.US;
                // Locale.US keeps the lower-casing independent of the device locale. ignoredNames
                // holds lower-case names only.
                java.lang.String lowerCase = sanitizeFileName.toLowerCase(locale);
                if (set.contains(lowerCase)) {
                    // remove earlier copies ("name.ext", "name (1).ext", ...) so this file replaces them
                    final java.lang.String substringBeforeLast = kotlin.text.StringsKt.substringBeforeLast(sanitizeFileName, '.', sanitizeFileName);
                    final java.lang.String substringAfterLast2 = kotlin.text.StringsKt.substringAfterLast(sanitizeFileName, '.', "");
                    // Without an extension str stays empty, so the pattern demands no trailing
                    // dot.
                    final java.lang.String str = substringAfterLast2.length() == 0 ? "" : ".".concat(substringAfterLast2);
                    // With substringBeforeLast "a" and str ".txt" this becomes ^\Qa\E(
                    // \(\d+\))?\Q.txt\E$. It matches "a.txt" and "a (3).txt" but not "a (x).txt"
                    // or "ab.txt".
                    final java.lang.String str2 = "^" + java.util.regex.Pattern.quote(substringBeforeLast) + "( \\(\\d+\\))?" + java.util.regex.Pattern.quote(str) + "$";
                    final kotlin.text.Regex episodePattern = new kotlin.text.Regex(str2);
                    // A failed cleanup is ignored, so the new file is still written.
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            archiveDownloader.deleteMatchingMediaStore(episodePattern);
                        } else {
                            archiveDownloader.deleteMatchingFiles(episodePattern);
                        }
                    } catch (java.lang.Exception unused) {
                    }
                }
                refs.Holder openEntry;
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.content.ContentResolver contentResolver = archiveDownloader.context.getContentResolver();
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("_display_name", sanitizeFileName);
                    values.put("mime_type", ArchiveExtractionTask.mimeTypeOf(sanitizeFileName));
                    values.put("relative_path", android.os.Environment.DIRECTORY_DOWNLOADS + "/ObsaTra");
                    // is_pending=1 keeps the row hidden from other apps while it is pending.
                    values.put("is_pending", java.lang.Integer.valueOf(1));
                    android.net.Uri uri = contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new java.io.IOException("Could not create ".concat(sanitizeFileName));
                    }
                    // Recorded before opening, so the row is deleted on failure even if
                    // openFileDescriptor throws or returns null.
                    archiveDownloader.createdUris.add(uri);
                    android.os.ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "w");
                    if (descriptor == null) {
                        throw new java.io.IOException("Could not open " + sanitizeFileName + " for writing");
                    }
                    openEntry = new refs.Holder(descriptor, uri.toString(), new DeferredActionTask(contentResolver, 2, uri));
                } else {
                    java.io.File dir = archiveDownloader.getDownloadDir();
                    dir.mkdirs();
                    java.lang.String baseName = kotlin.text.StringsKt.substringBeforeLast(sanitizeFileName, '.', sanitizeFileName);
                    java.lang.String extension = kotlin.text.StringsKt.substringAfterLast(sanitizeFileName, '.', "");
                    java.io.File target = new java.io.File(dir, sanitizeFileName);
                    // Existing files are never overwritten. The counter starts at 1 and only
                    // grows, so the first free numbered name is taken.
                    int counter = 1;
                    // pick a free name: "name (1).ext", "name (2).ext", ...
                    while (target.exists()) {
                        java.lang.String candidate;
                        if (extension.length() == 0) {
                            candidate = baseName + " (" + counter + ")";
                        } else {
                            candidate = baseName + " (" + counter + ")." + extension;
                        }
                        target = new java.io.File(dir, candidate);
                        counter++;
                    }
                    // Recorded before the open for the same rollback reason as createdUris.
                    archiveDownloader.createdFiles.add(target);
                    // read-write, create, truncate
                    android.os.ParcelFileDescriptor descriptor = android.os.ParcelFileDescriptor.open(target, 1006632960);
                    openEntry = new refs.Holder(descriptor, target.getAbsolutePath(), new DeferredActionTask(archiveDownloader, 1, target));
                }
                // pipeFd holds the descriptor only while readDataIntoFd runs. The finally below
                // clears it.
                archiveDownloader.pipeFd = openEntry.value;
                // Bytes written by earlier entries, taken before this entry starts.
                final long j = longRef.element;
                final kotlin.jvm.functions.Function0 finishAction = openEntry.finish;
                java.lang.Thread thread = new java.lang.Thread(new ProgressPoller(openEntry, archiveDownloader, j));
                // Daemon, so the monitor thread does not keep the process alive. It is interrupted
                // once the write ends.
                thread.setDaemon(true);
                thread.start();
                try {
                    me.zhanghai.android.libarchive.Archive.readDataIntoFd(longValue, openEntry.value.getFd());
                } finally {
                    thread.interrupt();
                    archiveDownloader.pipeFd = null;
                    try {
                        openEntry.value.close();
                    } catch (java.lang.Exception unused2) {
                    }
                }
                // Checked after the close and before finishAction, so a cancelled entry is never
                // finished. run() then deletes it with everything else created.
                if (archiveDownloader.cancelled) {
                    throw new java.io.IOException("cancelled");
                }
                finishAction.invoke();
                archiveDownloader.extractedCount++;
                // Only the first entry with a listed video extension, in archive order, becomes
                // the play target.
                if (archiveDownloader.firstVideoPath.length() == 0) {
                    java.util.Set of = kotlin.collections.SetsKt.setOf(new java.lang.String[]{"mkv", "mp4", "m4v", "avi", "mov", "webm", "ts"});
                    java.lang.String substringAfterLast3 = kotlin.text.StringsKt.substringAfterLast(sanitizeFileName, '.', "");
                    java.util.Locale locale2 = java.util.Locale.US;
                    java.lang.String lowerCase2 = substringAfterLast3.toLowerCase(locale2);
                    if (of.contains(lowerCase2)) {
                        archiveDownloader.firstVideoPath = openEntry.location;
                        java.lang.String mimeTypeOf = ArchiveExtractionTask.mimeTypeOf(sanitizeFileName);
                        if (!kotlin.text.StringsKt.startsWith(mimeTypeOf, "video/", false)) {
                            mimeTypeOf = "video/*";
                        }
                        archiveDownloader.mimeType = mimeTypeOf;
                    }
                }
                // Both totals become earlier bytes plus this entry's size, e.g. 700 + 300 = 1000.
                archiveDownloader.item.activeDone = me.zhanghai.android.libarchive.ArchiveEntry.size(longValue2) + longRef.element;
                longRef.element = me.zhanghai.android.libarchive.ArchiveEntry.size(longValue2) + longRef.element;
            }
            return kotlin.Unit.INSTANCE;
        } catch (java.lang.Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged through the callback interface.
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
