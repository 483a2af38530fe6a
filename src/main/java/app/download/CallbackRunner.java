package app.download;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Every mode runs callback.invoke(). The mode changes only the name used in the null check, and any
 * value other than 1 behaves like 0.
 */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final Function0 callback;

    public CallbackRunner(Function0 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Function0 onDone = this.callback;
                Intrinsics.checkNotNullParameter(onDone, "$onDone");
                onDone.invoke();
                break;
            }
            case 1: {
                Function0 go = this.callback;
                Intrinsics.checkNotNullParameter(go, "$go");
                go.invoke();
                break;
            }
            default: {
                Function0 onDone = this.callback;
                Intrinsics.checkNotNullParameter(onDone, "$onDone");
                onDone.invoke();
                break;
            }
        }
    }
}
