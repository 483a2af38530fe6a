package app.tasks;

import com.obsatra.app.SwipeRowLayout;

/**
 * Runs after a swiped row has slid out: tells the row's onSwiped callback.
 */
public final class ScrollTask implements Runnable {
    public final int kind;
    public final SwipeRowLayout row;

    public ScrollTask(int kind, SwipeRowLayout row) {
        this.kind = kind;
        this.row = row;
    }

    @Override
    public void run() {
        if (row.onSwiped != null) {
            row.onSwiped.invoke();
        }
    }
}
