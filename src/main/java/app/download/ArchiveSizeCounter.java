/*
 * First pass over the archive. For every header it rejects the whole archive if the entry is
 * encrypted. For each regular file it adds the declared size to totalBytes and counts one in
 * fileCount. extractAll reads both refs afterwards to reject empty archives and to check free
 * space.
 */
package app.download;

public final class ArchiveSizeCounter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.internal.Ref.IntRef fileCount;
    public final ArchiveExtractionTask owner;
    public final kotlin.jvm.internal.Ref.LongRef totalBytes;

    public ArchiveSizeCounter(ArchiveExtractionTask owner, kotlin.jvm.internal.Ref.LongRef totalBytes, kotlin.jvm.internal.Ref.IntRef fileCount) {
        super(2);
        this.owner = owner;
        this.totalBytes = totalBytes;
        this.fileCount = fileCount;
    }

    @Override
    public final Object invoke(Object archiveObj, Object entryObj) {
        try {
            ((java.lang.Number) archiveObj).longValue();
            long entry = ((java.lang.Number) entryObj).longValue();
            // This check runs before the file-type test, so even an encrypted non-file entry stops
            // the run. run passes this message through as is.
            if (me.zhanghai.android.libarchive.ArchiveEntry.isEncrypted(entry)) {
                throw new java.io.IOException("Password-protected archives are not supported");
            }
            // regular files only (S_IFMT == S_IFREG)
            if ((me.zhanghai.android.libarchive.ArchiveEntry.filetype(entry) & 61440) == 32768) {
                kotlin.jvm.internal.Ref.LongRef total = totalBytes;
                total.element = me.zhanghai.android.libarchive.ArchiveEntry.size(entry) + total.element;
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
