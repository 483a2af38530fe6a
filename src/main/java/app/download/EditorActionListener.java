/*
 * Handles the keyboard's editor action for a search field on the calendar screen or the main
 * activity, chosen by mode; on the search action it hides the keyboard and drops focus from the
 * field.
 */
package app.download;

import android.view.KeyEvent;
import android.widget.TextView;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class EditorActionListener implements TextView.OnEditorActionListener {

    // Selects the owner: 0 = calendar screen, other = main activity.
    public final int mode;

    public final Object target;

    public EditorActionListener(int mode, Object target){
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returning true only for the search action consumes it; every other action returns false
        // and is left to default handling.
        boolean handled = false;
        switch (mode) {
            case 0:
                CalendarPage screen = (CalendarPage) target;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                // 3 is the search IME action.
                if (actionId == 3){
                    Intrinsics.checkNotNull(view);
                    screen.hideKeyboard(view);
                    view.clearFocus();
                    handled = true;
                }
                return handled;
            default:
                // Same steps as the calendar branch, but hideKeyboard is called on the activity.
                MainActivity activity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (actionId == 3){
                    Intrinsics.checkNotNull(view);
                    activity.hideKeyboard(view);
                    view.clearFocus();
                    handled = true;
                }
                return handled;
        }
    }
}
