package app.download;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;
import refs.Holder;

/**
 * Polls the output's size every 400 ms and publishes it as progress. Stops on interrupt or on any
 * exception.
 */
public final class ProgressPoller implements Runnable {
    public final Holder stream;
    public final ArchiveExtractionTask owner;
    public final long baseSize;

    public ProgressPoller(Holder holder, ArchiveExtractionTask archiveDownloader, long j) {
        this.stream = holder;
        this.owner = archiveDownloader;
        this.baseSize = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Holder holder = this.stream;
        ArchiveExtractionTask archiveDownloader = this.owner;
        long j = this.baseSize;
        Intrinsics.checkNotNullParameter(holder, "$out");
        Intrinsics.checkNotNullParameter(archiveDownloader, "this$0");
        while (true) {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long statSize = ((ParcelFileDescriptor) holder.value).getStatSize();
                if (statSize >= 0) {
                    // The size is offset by baseSize: with 5,000,000 bytes already present and
                    // 1,000,000 written, it reports 6,000,000. A negative size leaves the last
                    // value unchanged.
                    archiveDownloader.item.activeDone = statSize + j;
                }
                // An interrupt during sleep throws, and the catch below ends the loop.
                Thread.sleep(400L);
            } catch (Exception unused) {
                return;
            }
        }
    }
}
