package app.download;

/**
 * First pass over the archive. It sums the sizes of regular-file entries and counts them, without
 * writing anything.
 */
public final class ArchiveSizeCounter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.internal.Ref.IntRef fileCount;
    public final ArchiveExtractionTask downloader;
    public final kotlin.jvm.internal.Ref.LongRef totalBytes;

    public ArchiveSizeCounter(ArchiveExtractionTask downloader, kotlin.jvm.internal.Ref.LongRef totalBytes, kotlin.jvm.internal.Ref.IntRef fileCount) {
        super(2);
        this.downloader = downloader;
        this.totalBytes = totalBytes;
        this.fileCount = fileCount;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            ((java.lang.Number) obj).longValue();
            long longValue2 = ((java.lang.Number) obj2).longValue();
            // The first encrypted entry aborts the whole pass, so nothing has been written yet.
            if (me.zhanghai.android.libarchive.ArchiveEntry.isEncrypted(longValue2)) {
                throw new java.io.IOException("Password-protected archives are not supported");
            }
            // regular files only (S_IFMT == S_IFREG)
            if ((me.zhanghai.android.libarchive.ArchiveEntry.filetype(longValue2) & 61440) == 32768) {
                kotlin.jvm.internal.Ref.LongRef longRef = totalBytes;
                // Sizes come from the entry headers, e.g. entries of 700 and 300 bytes give 1000.
                longRef.element = me.zhanghai.android.libarchive.ArchiveEntry.size(longValue2) + longRef.element;
                fileCount.element++;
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
