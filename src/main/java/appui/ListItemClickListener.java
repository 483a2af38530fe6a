/*
 * Forwards a click on a dialog list item to the CalendarEvent's click listener, passing the dialog
 * interface and the clicked position. It then dismisses the dialog unless the event sets
 * keepOpenOnItemClick.
 */
package appui;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final DialogController dialog;
    public final CalendarEvent params;

    public ListItemClickListener(CalendarEvent calendarEvent, DialogController controller) {
        this.params = calendarEvent;
        this.dialog = controller;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        CalendarEvent calendarEvent = this.params;
        calendarEvent.onClickListener.onClick(this.dialog.dialogInterface, i);
        // Dismissal comes after the listener has run, so the listener still sees an open dialog.
        if (!calendarEvent.keepOpenOnItemClick) {
            this.dialog.dialogInterface.dismiss();
        }
    }
}
