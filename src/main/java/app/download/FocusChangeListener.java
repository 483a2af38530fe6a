/*
 * Reacts to a search field gaining or losing focus by toggling its clear button and switching the
 * window's soft-input mode.
 */
package app.download;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * mode holds the mode and target the owner; the cast in each case relies on that pairing.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {

    // Selects the owner: 0 = calendar screen, other = main activity.
    public final int mode;

    public final Object target;

    public FocusChangeListener(int mode, Object target){
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (mode) {
            case 0:
                CalendarPage screen = (CalendarPage) target;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                // The calendar clear button stays visible while focused and, after focus is lost,
                // only if the box still holds text; an empty unfocused box hides it.
                screen.clearButton.setVisibility(
                    !focused
                    ? (screen.searchInput.getText().length() > 0 ? View.VISIBLE: View.GONE)
                    : View.VISIBLE);
                // ADJUST_NOTHING while typing keeps the keyboard from resizing the window, and
                // ADJUST_RESIZE comes back on blur; the setting is window-wide, so it affects the
                // whole activity, not just this field.
                screen.activity.getWindow().setSoftInputMode(
                    focused
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            default:
                MainActivity activity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ImageView imageView = activity.favSearchClear;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearchClear");
                    throw null;
                }
                // Unlike the calendar branch, the favorites clear icon follows focus alone and is
                // hidden on blur even when text remains.
                imageView.setVisibility(
                    (focused
                    ? View.VISIBLE
                    : View.GONE));
                activity.getWindow().setSoftInputMode(
                    focused
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
