/*
 * Stand-in for me.zhanghai.android.libarchive.Archive: the served AAR holds only native Android libraries,
 * which cannot load on a desktop JVM. It offers the static members the app calls and does the real work
 * with commons-compress (ZIP; 7z through xz) and junrar (RAR 1.5-4; RAR5 is refused). Descriptors are
 * read and written through /proc/self/fd/N.
 */
package me.zhanghai.android.libarchive;

import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Archive {
    private static final int ARCHIVE_FATAL = -30;
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Reader> READERS = new ConcurrentHashMap<>();

    private Archive() {
    }

    /** State of one read handle: the open archive, its entry iterator and the current entry. */
    private static final class Reader {
        String charset = "UTF-8";
        int blockSize = 65536;
        Closeable source;
        SevenZFile sevenZ;
        ZipFile zip;
        com.github.junrar.Archive rar;
        Iterator<?> entries = Collections.emptyIterator();
        Object current;
        long currentHandle;
    }

    private static Reader reader(long archive) throws ArchiveException {
        Reader r = READERS.get(archive);
        if (r == null) {
            throw new ArchiveException(ARCHIVE_FATAL, "Invalid archive handle");
        }
        return r;
    }

    private static ArchiveException wrap(Throwable t) {
        if (t instanceof ArchiveException) {
            return (ArchiveException) t;
        }
        String message = t.getMessage();
        return new ArchiveException(ARCHIVE_FATAL, message != null ? message : t.getClass().getSimpleName(), t);
    }

    public static long readNew() {
        long handle = HANDLES.getAndIncrement();
        READERS.put(handle, new Reader());
        return handle;
    }

    public static void setCharset(long archive, byte[] charset) throws ArchiveException {
        reader(archive).charset = new String(charset, StandardCharsets.UTF_8);
    }

    /**
     * Only checks the handle in this stub; in libarchive this call turns on every compression
     * filter, while here the formats that can be read are fixed by the magic-byte checks in
     * readOpenFd.
     */
    public static void readSupportFilterAll(long archive) throws ArchiveException {
        reader(archive);
    }

    /**
     * Only checks the handle; libarchive enables every format it knows, tar and cpio among them,
     * but this stub rejects any archive whose first bytes are not a ZIP, 7z or RAR signature.
     */
    public static void readSupportFormatAll(long archive) throws ArchiveException {
        reader(archive);
    }

    public static void readOpenFd(long archive, int fd, long blockSize) throws ArchiveException {
        Reader r = reader(archive);
        // Unlike libarchive, which uses the caller's block size as given, this stub clamps it to
        // 4096..1048576 bytes, so a request of 100 becomes 4096 and one of 4 MiB becomes 1 MiB.
        r.blockSize = (int) Math.max(4096, Math.min(blockSize, 1 << 20));
        File file = new File("/proc/self/fd/" + fd);
        byte[] magic = new byte[8];
        try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            ByteBuffer buf = ByteBuffer.wrap(magic);
            while (buf.hasRemaining() && ch.read(buf) > 0) {
            }
        } catch (IOException e) {
            throw wrap(e);
        }
        try {
            if (magic[0] == 'P' && magic[1] == 'K') {
                r.zip = ZipFile.builder().setFile(file).setCharset(r.charset).get();
                r.source = r.zip;
                r.entries = Collections.list(r.zip.getEntriesInPhysicalOrder()).iterator();
            } else if (magic[0] == '7' && magic[1] == 'z' && (magic[2] & 0xFF) == 0xBC && (magic[3] & 0xFF) == 0xAF) {
                r.sevenZ = SevenZFile.builder().setFile(file).get();
                r.source = r.sevenZ;
            } else if (magic[0] == 'R' && magic[1] == 'a' && magic[2] == 'r' && magic[3] == '!') {
                // A 1 in byte 6 of the Rar! signature marks the RAR5 layout; libarchive can read
                // RAR5, while this stub throws here.
                if (magic[6] == 1) {
                    throw new ArchiveException(ARCHIVE_FATAL, "RAR5 archives are not supported");
                }
                r.rar = new com.github.junrar.Archive(file);
                r.source = r.rar;
                r.entries = r.rar.getFileHeaders().iterator();
            } else {
                throw new ArchiveException(ARCHIVE_FATAL, "Unrecognized archive format");
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Returns a new entry handle, or 0 at the end of the archive. */
    public static long readNextHeader(long archive) throws ArchiveException {
        Reader r = reader(archive);
        ArchiveEntry.ENTRIES.remove(r.currentHandle);
        r.current = null;
        r.currentHandle = 0;
        ArchiveEntry entry;
        try {
            if (r.sevenZ != null) {
                SevenZArchiveEntry e = r.sevenZ.getNextEntry();
                if (e == null) {
                    return 0;
                }
                boolean encrypted = false;
                if (e.hasStream()) {
                    for (SevenZMethodConfiguration m : e.getContentMethods()) {
                        encrypted |= m.getMethod() == SevenZMethod.AES256SHA256;
                    }
                }
                r.current = e;
                entry = new ArchiveEntry(e.getName(), e.getSize(), e.isDirectory() ? ArchiveEntry.AE_IFDIR : ArchiveEntry.AE_IFREG, encrypted);
            } else if (r.entries.hasNext()) {
                Object next = r.entries.next();
                r.current = next;
                if (next instanceof ZipArchiveEntry) {
                    ZipArchiveEntry e = (ZipArchiveEntry) next;
                    int type = e.isDirectory() ? ArchiveEntry.AE_IFDIR : e.isUnixSymlink() ? ArchiveEntry.AE_IFLNK : ArchiveEntry.AE_IFREG;
                    entry = new ArchiveEntry(e.getName(), e.getSize(), type, e.getGeneralPurposeBit().usesEncryption());
                } else {
                    FileHeader h = (FileHeader) next;
                    entry = new ArchiveEntry(h.getFileName().replace('\\', '/'), h.getFullUnpackSize(),
                            h.isDirectory() ? ArchiveEntry.AE_IFDIR : ArchiveEntry.AE_IFREG, h.isEncrypted());
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            throw wrap(e);
        }
        long handle = HANDLES.getAndIncrement();
        ArchiveEntry.ENTRIES.put(handle, entry);
        r.currentHandle = handle;
        return handle;
    }

    /**
     * Writes the current entry's data to the descriptor. Like a write to a closed descriptor, the copy
     * fails once fd no longer names the file it named at the start.
     */
    public static void readDataIntoFd(long archive, int fd) throws ArchiveException {
        Reader r = reader(archive);
        if (r.current == null) {
            throw new ArchiveException(ARCHIVE_FATAL, "No current entry");
        }
        Path link = Paths.get("/proc/self/fd/" + fd);
        try (OutputStream out = new CheckedOutput(link)) {
            if (r.rar != null) {
                r.rar.extractFile((FileHeader) r.current, out);
                return;
            }
            byte[] buf = new byte[r.blockSize];
            if (r.sevenZ != null) {
                int n;
                while ((n = r.sevenZ.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return;
            }
            try (InputStream in = r.zip.getInputStream((ZipArchiveEntry) r.current)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static void free(long archive) throws ArchiveException {
        Reader r = READERS.remove(archive);
        if (r == null) {
            return;
        }
        ArchiveEntry.ENTRIES.remove(r.currentHandle);
        if (r.source != null) {
            try {
                r.source.close();
            } catch (IOException e) {
                throw wrap(e);
            }
        }
    }

    /** Output to the file behind a descriptor that refuses writes once the descriptor is closed. */
    private static final class CheckedOutput extends FileOutputStream {
        private final Path link;
        private final Path target;

        CheckedOutput(Path link) throws IOException {
            super(link.toFile());
            this.link = link;
            this.target = Files.readSymbolicLink(link);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!target.equals(Files.readSymbolicLink(link))) {
                throw new IOException("Bad file descriptor");
            }
            super.write(b, off, len);
        }
    }
}
