/*
 * Writes each regular-file entry handed over by ArchiveExtractionTask.readArchive to its own
 * output, flattening any folders in the entry path into one folder. For each entry it derives a
 * sanitized name; for a name in ignoredNames it first deletes earlier copies. It then creates the
 * output and streams the entry's data straight into its descriptor while a ProgressPoller thread
 * runs. After a completed write it runs the output's finish action, counts the entry, notes the
 * first video, and adds the entry size to the byte total shared with the task.
 */
package app.download;

/**
 * Second pass. Each regular-file entry is written to Downloads/ObsaTra, through MediaStore
 * on API 29+ and as a plain file below that. Every created entry is recorded so a failed run can
 * delete it.
 */
public final class ArchiveExtractor extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    /**
     * Bytes from entries already written in this pass, shared with extractAll and read before each
     * write.
     */
    public final kotlin.jvm.internal.Ref.LongRef extractedBytes;
    public final ArchiveExtractionTask owner;

    public ArchiveExtractor(ArchiveExtractionTask owner, kotlin.jvm.internal.Ref.LongRef extractedBytes) {
        super(2);
        this.owner = owner;
        this.extractedBytes = extractedBytes;
    }

    @Override
    public final Object invoke(Object archiveObj, Object entryObj) {
        try {
            // archiveObj is the archive handle and entryObj the entry header, in the order readArchive passes
            // them.
            final long archive = ((java.lang.Number) archiveObj).longValue();
            long entry = ((java.lang.Number) entryObj).longValue();
            // regular files only (S_IFMT == S_IFREG)
            if ((me.zhanghai.android.libarchive.ArchiveEntry.filetype(entry) & 61440) == 32768) {
                ArchiveExtractionTask task = owner;
                kotlin.jvm.internal.Ref.LongRef extracted = extractedBytes;
                // Entries without a readable UTF-8 name are written under the name file.
                java.lang.String pathnameUtf8 = me.zhanghai.android.libarchive.ArchiveEntry.pathnameUtf8(entry);
                if (pathnameUtf8 == null) {
                    pathnameUtf8 = "file";
                }
                // Only the last path segment is kept, splitting on both / and backslash. For
                // example dir/sub\a.mkv becomes sub\a.mkv and then a.mkv before sanitizing.
                // Same-named entries from different archive folders therefore land in one folder.
                java.lang.String lastSegment = kotlin.text.StringsKt.substringAfterLast(pathnameUtf8, '/', pathnameUtf8);
                java.lang.String fileName = DownloadManager.sanitizeFileName(kotlin.text.StringsKt.substringAfterLast(lastSegment, '\\', lastSegment));
                java.util.Set ignored = ArchiveExtractionTask.ignoredNames;
                java.util.Locale locale = java.util.Locale.US;
                // A fixed locale keeps the lookup independent of the device language.
                java.lang.String lowerName = fileName.toLowerCase(locale);
                if (ignored.contains(lowerName)) {
                    // remove earlier copies ("name.ext", "name (1).ext", ...) so this file replaces them
                    final java.lang.String baseName = kotlin.text.StringsKt.substringBeforeLast(fileName, '.', fileName);
                    final java.lang.String extension = kotlin.text.StringsKt.substringAfterLast(fileName, '.', "");
                    // Without an extension suffix stays empty, so the pattern demands no trailing
                    // dot.
                    final java.lang.String suffix = extension.length() == 0 ? "" : ".".concat(extension);
                    // With baseName "a" and suffix ".txt" this becomes ^\Qa\E(
                    // \(\d+\))?\Q.txt\E$. It matches "a.txt" and "a (3).txt" but not "a (x).txt"
                    // or "ab.txt".
                    final java.lang.String regex = "^" + java.util.regex.Pattern.quote(baseName) + "( \\(\\d+\\))?" + java.util.regex.Pattern.quote(suffix) + "$";
                    final kotlin.text.Regex copyPattern = new kotlin.text.Regex(regex);
                    // Cleanup failures are ignored, so extraction goes on even if old copies
                    // remain.
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            task.deleteMatchingMediaStore(copyPattern);
                        } else {
                            task.deleteMatchingFiles(copyPattern);
                        }
                    } catch (java.lang.Exception unused) {
                    }
                }
                refs.Holder openEntry;
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.content.ContentResolver contentResolver = task.context.getContentResolver();
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", ArchiveExtractionTask.mimeTypeOf(fileName));
                    values.put("relative_path", android.os.Environment.DIRECTORY_DOWNLOADS + "/ObsaTra");
                    // The row is created pending while data is written. The holder's finish action
                    // runs only after a complete, uncancelled write.
                    values.put("is_pending", java.lang.Integer.valueOf(1));
                    android.net.Uri uri = contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new java.io.IOException("Could not create ".concat(fileName));
                    }
                    // Recorded before the descriptor is opened, so a failed open still leaves the
                    // row for cleanup.
                    task.createdUris.add(uri);
                    android.os.ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "w");
                    if (descriptor == null) {
                        throw new java.io.IOException("Could not open " + fileName + " for writing");
                    }
                    openEntry = new refs.Holder(descriptor, uri.toString(), new DeferredActionTask(contentResolver, 2, uri));
                } else {
                    // Below API 29 the output is a plain file in getDownloadDir, with the folder
                    // created if missing.
                    java.io.File dir = task.getDownloadDir();
                    dir.mkdirs();
                    java.lang.String baseName = kotlin.text.StringsKt.substringBeforeLast(fileName, '.', fileName);
                    java.lang.String extension = kotlin.text.StringsKt.substringAfterLast(fileName, '.', "");
                    java.io.File target = new java.io.File(dir, fileName);
                    // Numbering starts at 1 and rises until a name is free. With a.mkv and a
                    // (1).mkv present, the file becomes a (2).mkv. A name with no extension gets
                    // no trailing dot, as in notes (1).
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
                    // Recorded before opening, so any failure after this point still deletes it.
                    task.createdFiles.add(target);
                    // read-write, create, truncate
                    android.os.ParcelFileDescriptor descriptor = android.os.ParcelFileDescriptor.open(target, 1006632960);
                    openEntry = new refs.Holder(descriptor, target.getAbsolutePath(), new DeferredActionTask(task, 1, target));
                }
                // Exposes the open descriptor on the task while data flows into it.
                task.pipeFd = openEntry.descriptor;
                // Snapshot of the bytes from earlier entries, given to the poller as its base for
                // this entry.
                final long earlierBytes = extracted.element;
                final kotlin.jvm.functions.Function0 finishAction = openEntry.finish;
                // A daemon thread can't keep the process alive. It is interrupted in the finally
                // as soon as the write returns or fails.
                java.lang.Thread thread = new java.lang.Thread(new ProgressPoller(openEntry, task, earlierBytes));
                thread.setDaemon(true);
                thread.start();
                try {
                    // libarchive copies this entry's decoded data directly into the output
                    // descriptor.
                    me.zhanghai.android.libarchive.Archive.readDataIntoFd(archive, openEntry.descriptor.getFd());
                } finally {
                    thread.interrupt();
                    // Cleared and closed even when the write throws, so the output is never left
                    // open.
                    task.pipeFd = null;
                    try {
                        openEntry.descriptor.close();
                    } catch (java.lang.Exception unused2) {
                    }
                }
                // A write cut short by cancellation stops here, after closing. The finish action
                // then never runs on partial output, and the entry isn't counted.
                if (task.cancelled) {
                    throw new java.io.IOException("cancelled");
                }
                finishAction.invoke();
                task.extractedCount++;
                // Only the first video is kept; once firstVideoPath is set, later entries are not
                // checked.
                if (task.firstVideoPath.length() == 0) {
                    java.util.Set videoExtensions = kotlin.collections.SetsKt.setOf(new java.lang.String[]{"mkv", "mp4", "m4v", "avi", "mov", "webm", "ts"});
                    java.lang.String extension = kotlin.text.StringsKt.substringAfterLast(fileName, '.', "");
                    java.util.Locale extensionLocale = java.util.Locale.US;
                    java.lang.String lowerExtension = extension.toLowerCase(extensionLocale);
                    if (videoExtensions.contains(lowerExtension)) {
                        task.firstVideoPath = openEntry.location;
                        java.lang.String mime = ArchiveExtractionTask.mimeTypeOf(fileName);
                        if (!kotlin.text.StringsKt.startsWith(mime, "video/", false)) {
                            mime = "video/*";
                        }
                        task.mimeType = mime;
                    }
                }
                // Progress uses the header's declared size, not a count of written bytes. With 300
                // bytes done before and a 200-byte entry, both extractDone and the shared total
                // become 500.
                task.item.extractDone = me.zhanghai.android.libarchive.ArchiveEntry.size(entry) + extracted.element;
                extracted.element = me.zhanghai.android.libarchive.ArchiveEntry.size(entry) + extracted.element;
            }
            return kotlin.Unit.INSTANCE;
        } catch (java.lang.Throwable th) {
            // Any failure, including the IOExceptions above, leaves invoke unwrapped, so
            // readArchive and run see the original type and message.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged through the callback interface.
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
