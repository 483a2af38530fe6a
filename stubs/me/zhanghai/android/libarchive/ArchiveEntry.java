/*
 * Stand-in for me.zhanghai.android.libarchive.ArchiveEntry (the served AAR is native Android code that
 * cannot load here): the static members the app calls, answered from the entry headers that Archive reads
 * with commons-compress / junrar.
 */
package me.zhanghai.android.libarchive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArchiveEntry {
    public static final int AE_IFMT = 0170000;
    public static final int AE_IFREG = 0100000;
    public static final int AE_IFLNK = 0120000;
    public static final int AE_IFDIR = 0040000;

    static final Map<Long, ArchiveEntry> ENTRIES = new ConcurrentHashMap<>();

    final String pathname;
    final long size;
    final int filetype;
    final boolean encrypted;

    ArchiveEntry(String pathname, long size, int filetype, boolean encrypted) {
        this.pathname = pathname;
        this.size = size;
        this.filetype = filetype;
        this.encrypted = encrypted;
    }

    private static ArchiveEntry get(long entry) throws ArchiveException {
        ArchiveEntry e = ENTRIES.get(entry);
        if (e == null) {
            throw new ArchiveException(-30, "Invalid archive entry");
        }
        return e;
    }

    public static boolean isEncrypted(long entry) throws ArchiveException {
        return get(entry).encrypted;
    }

    public static int filetype(long entry) throws ArchiveException {
        return get(entry).filetype;
    }

    public static long size(long entry) throws ArchiveException {
        return get(entry).size;
    }

    public static String pathnameUtf8(long entry) throws ArchiveException {
        return get(entry).pathname;
    }
}
