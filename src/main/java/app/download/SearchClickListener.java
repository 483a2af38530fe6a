/*
 * Wires the calendar page's search-bar buttons: three of them set the page's filter mode, and any
 * other action empties the search input.
 */
package app.download;

import android.view.View;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

public final class SearchClickListener implements View.OnClickListener {
    // 0..2 pick a filter mode, anything else clears the search box
    public final int action;
    public final CalendarPage calendarPage;

    public SearchClickListener(int action, CalendarPage calendarPage) {
        this.action = action;
        this.calendarPage = calendarPage;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                // Action and mode numbers differ: action 0 sets mode 1, action 1 sets mode 2 and
                // action 2 sets mode 0, so changing either numbering means changing this mapping.
                page.setFilterMode(1);
                return;
            }
            case 1: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                page.setFilterMode(2);
                return;
            }
            case 2: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                page.setFilterMode(0);
                return;
            }
            default: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                EditText searchInput = page.searchInput;
                // Emptying the text, dropping focus and hiding the keyboard leave the search box
                // idle; searchInput is used here with no null check.
                searchInput.setText("");
                searchInput.clearFocus();
                page.hideKeyboard(searchInput);
                return;
            }
        }
    }
}
