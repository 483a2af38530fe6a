/*
 * Reacts to text edits in two search fields, chosen by `kind`. Kind 0 writes the query into a
 * CalendarPage, updates its clear button and selected show, refilters and scrolls back to the top.
 * Any other kind stores the query in `MainActivity.favQuery` and refreshes the favorites list.
 * Only `afterTextChanged` does work.
 */
package app.download;

import android.text.Editable;
import android.text.TextWatcher;

import com.obsatra.app.MainActivity;

import kotlin.text.StringsKt;

public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public SearchTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        int kind = this.kind;
        int visibility = 0;
        Object target = this.target;
        switch (kind) {
            case 0:
                // A null `Editable` is treated as an empty query.
                String calendarQuery = editable != null ? editable.toString() : null;
                if (calendarQuery == null) {
                    calendarQuery = "";
                }
                ((CalendarPage) target).searchQuery = calendarQuery;
                CalendarPage calendarPage = (CalendarPage) target;
                // The clear button is hidden (8 is `View.GONE`) only when the query is empty and
                // the input has no focus. Otherwise it is shown.
                if (!(calendarPage.searchQuery.length() > 0) && !calendarPage.searchInput.hasFocus()) {
                    visibility = 8;
                }
                calendarPage.clearButton.setVisibility(visibility);
                // A selected show that no longer equals, ignoring case, the edited
                // query is cleared before filtering.
                if (calendarPage.selectedShow != null && !StringsKt.equals(StringsKt.trim((CharSequence) calendarPage.searchQuery).toString(), calendarPage.selectedShow, true)) {
                    calendarPage.selectedShow = null;
                }
                calendarPage.applyFilter();
                // Resets the scroll after filtering so the results start at the top.
                calendarPage.scrollView.scrollTo(0, 0);
                return;
            default:
                String favQuery = editable != null ? editable.toString() : null;
                if (favQuery == null) {
                    favQuery = "";
                }
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.favQuery = favQuery;
                mainActivity.refreshFavorites();
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // Neither this hook nor `onTextChanged` has any effect for either kind.
        int i4 = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        int i4 = this.kind;
    }
}
