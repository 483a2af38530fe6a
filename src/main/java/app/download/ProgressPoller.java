/*
 * Reports extraction progress from a background thread. Every 400 ms it reads the output
 * descriptor's size and stores baseSize plus that size in the task item's extractDone. It stops
 * when its thread is interrupted or on any exception, including the InterruptedException raised
 * when an interrupt arrives during sleep. For example, baseSize 1000 and a stat size of 500 give
 * extractDone 1500.
 */
package app.download;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;
import refs.Holder;

public final class ProgressPoller implements Runnable {
    public final Holder output;
    public final ArchiveExtractionTask owner;
    public final long baseSize;

    public ProgressPoller(Holder output, ArchiveExtractionTask owner, long baseSize) {
        this.output = output;
        this.owner = owner;
        this.baseSize = baseSize;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Holder output = this.output;
        ArchiveExtractionTask task = this.owner;
        long baseSize = this.baseSize;
        Intrinsics.checkNotNullParameter(output, "$out");
        Intrinsics.checkNotNullParameter(task, "this$0");
        while (true) {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long statSize = ((ParcelFileDescriptor) output.descriptor).getStatSize();
                // A negative size leaves the previous value in place.
                if (statSize >= 0) {
                    task.item.extractDone = statSize + baseSize;
                }
                Thread.sleep(400L);
            } catch (Exception unused) {
                return;
            }
        }
    }
}
