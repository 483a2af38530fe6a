package app.download;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * a holds the mode and b the owner; the cast in each case relies on that pairing.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {

    // Selects the owner: 0 = calendar screen, other = main activity.
    public final int a;

    public final Object b;

    public FocusChangeListener(int mode, Object target){
        this.a = mode;
        this.b = target;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (a) {
            case 0:
                CalendarPage screen = (CalendarPage) b;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                // On the calendar screen the clear button stays visible after focus is lost if the
                // box still has text. The activity's button hides on blur whatever the text.
                this$0:
                screen.clearButton.setVisibility(
                    !focused
                    ? (screen.searchInput.getText().length() > 0 ? View.VISIBLE: View.GONE)
                    : View.VISIBLE);
                // This overwrites the soft input mode for the whole window. ADJUST_NOTHING while
                // focused stops the layout from resizing under the keyboard, and losing focus
                // brings back ADJUST_RESIZE.
                screen.activity.getWindow().setSoftInputMode(
                    focused
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            default:
                MainActivity activity = (MainActivity) b;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ImageView imageView = activity.favSearchClear;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearchClear");
                    throw null;
                }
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
