package refs;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.functions.Function0;

/**
 * One extraction output: the descriptor written to, where it lives (a content URI or a file path),
 * and the action that finishes it once written.
 */
public final class Holder {
    public final ParcelFileDescriptor value;
    public final String location;
    public final Function0 finish;

    public Holder(ParcelFileDescriptor value, String location, Function0 finish) {
        this.value = value;
        this.location = location;
        this.finish = finish;
    }
}
