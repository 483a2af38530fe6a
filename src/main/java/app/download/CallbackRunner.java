package app.download;

/**
 * Every mode runs callback.b(). The mode changes only the name used in the null check, and any
 * value other than 1 behaves like 0.
 */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final Z1.a_2 callback;

    public CallbackRunner(Z1.a_2 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Z1.a_2 onDone = this.callback;
                a2.d_2.e(onDone, "$onDone");
                onDone.b();
                break;
            }
            case 1: {
                Z1.a_2 go = this.callback;
                a2.d_2.e(go, "$go");
                go.b();
                break;
            }
            default: {
                Z1.a_2 onDone = this.callback;
                a2.d_2.e(onDone, "$onDone");
                onDone.b();
                break;
            }
        }
    }
}
