/*
 * One Runnable type covers three posted jobs, chosen by kind: the next calendar batch, the restore
 * report in SettingsActivity and a progress callback. The value field carries the refresh id,
 * restored count or progress number in turn.
 */
package app.download;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    // 0 next calendar batch, 1 restore result, anything else progress report
    public final int kind;
    public final int value;
    public final Object target;

    public DeferredTask(int runId, CalendarPage calendarPage) {
        this.kind = 0;
        this.value = runId;
        this.target = calendarPage;
    }

    /**
     * Arguments come as target, value, kind, unlike the field order; the calendar constructor
     * above always uses kind 0.
     */
    public DeferredTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                CalendarPage page = (CalendarPage) target;
                Intrinsics.checkNotNullParameter(page, "this$0");
                // skip batches that belong to an older refresh
                if (value != page.refreshCount) return;
                page.addDayGroups(page.daysToShow);
                page.applyFilter();
                int runId = page.refreshCount;
                // While groups remain queued the task reposts itself with the current refresh id,
                // so the calendar fills one batch per handler turn, and a newer refresh makes
                // leftover tasks stop at the check above.
                if (!page.pendingGroups.isEmpty()) {
                    page.handler.post(new DeferredTask(runId, page));
                    return;
                }
                return;
            }
            case 1: {
                final SettingsActivity activity = (SettingsActivity) target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Example: value 3 shows "Restored: 3 new series"; zero or less shows the
                // no-new-series text before the activity is recreated.
                activity.showToast(value > 0 ? "Restored: " + value + " new series" : "Restored: no new series to add");
                activity.recreate();
                return;
            }
            default: {
                final Function1 onProgress = (Function1) target;
                Intrinsics.checkNotNullParameter(onProgress, "$onProgress");
                onProgress.invoke(value);
                return;
            }
        }
    }
}
