package app.download;

/**
 * First pass over the archive. It sums the sizes of regular-file entries and counts them, without
 * writing anything.
 */
public final class ArchiveSizeCounter extends a2.e implements Z1.p_2 {
    public final a2.h_2 fileCount;
    public final ArchiveDownloader downloader;
    public final a2.i_2 totalBytes;

    public ArchiveSizeCounter(ArchiveDownloader downloader, a2.i_2 totalBytes, a2.h_2 fileCount) {
        super(2);
        this.downloader = downloader;
        this.totalBytes = totalBytes;
        this.fileCount = fileCount;
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        try {
            ((java.lang.Number) obj).longValue();
            long longValue2 = ((java.lang.Number) obj2).longValue();
            // The first encrypted entry aborts the whole pass, so nothing has been written yet.
            if (me.zhanghai.android.libarchive.ArchiveEntry.isEncrypted(longValue2)) {
                throw new java.io.IOException("Password-protected archives are not supported");
            }
            // regular files only (S_IFMT == S_IFREG)
            if ((me.zhanghai.android.libarchive.ArchiveEntry.filetype(longValue2) & 61440) == 32768) {
                a2.i_2 longRef = totalBytes;
                // Sizes come from the entry headers, e.g. entries of 700 and 300 bytes give 1000.
                longRef.i = me.zhanghai.android.libarchive.ArchiveEntry.size(longValue2) + longRef.i;
                fileCount.i++;
            }
            return O1.i_2.c;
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
