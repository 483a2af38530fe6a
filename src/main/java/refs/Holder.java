package refs;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.functions.Function0;

/**
 * One extraction output: the descriptor written to, where it lives (a content URI or a file path),
 * and the action that finishes it once written.
 */
public final class Holder {
    public final ParcelFileDescriptor descriptor;
    public final String location;
    public final Function0 finish;

    public Holder(ParcelFileDescriptor descriptor, String location, Function0 finish) {
        this.descriptor = descriptor;
        this.location = location;
        this.finish = finish;
    }
}
