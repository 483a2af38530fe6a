package app.download;

import android.text.Editable;
import android.text.TextWatcher;

import com.obsatra.app.MainActivity;

import kotlin.text.StringsKt;

/**
 * Kind 0 expects target to be a CalendarPage, and any other kind expects a MainActivity. A
 * mismatched target fails the cast.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public SearchTextWatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        int i = this.kind;
        int i2 = 0;
        Object obj = this.target;
        switch (i) {
            case 0:
                // A null editable counts as an empty query.
                String objects = editable != null ? editable.toString() : null;
                if (objects == null) {
                    objects = "";
                }
                ((CalendarPage) obj).searchQuery = objects;
                CalendarPage calendarPage = (CalendarPage) obj;
                // The clear button is hidden (8) only when the query is empty and the field is
                // unfocused.
                if (!(calendarPage.searchQuery.length() > 0) && !calendarPage.searchInput.hasFocus()) {
                    i2 = 8;
                }
                calendarPage.clearButton.setVisibility(i2);
                // A selected show that no longer equals, ignoring case, the edited
                // query is cleared before filtering.
                if (calendarPage.selectedShow != null && !StringsKt.equals(StringsKt.trim((CharSequence) calendarPage.searchQuery).toString(), calendarPage.selectedShow, true)) {
                    calendarPage.selectedShow = null;
                }
                calendarPage.applyFilter();
                // The view scrolls back to the top because the filtered list has changed.
                calendarPage.scrollView.scrollTo(0, 0);
                return;
            default:
                String objects2 = editable != null ? editable.toString() : null;
                if (objects2 == null) {
                    objects2 = "";
                }
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.favQuery = objects2;
                mainActivity.refreshFavorites();
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.kind;
    }
}
