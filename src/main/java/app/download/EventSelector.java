/*
 * One Function1 class whose behaviour depends on id, with one shared instance per id used as sort
 * keys, predicates, formatters and a completion callback. Ids 0 and 1 supply the start time and
 * lowercase show name that parseIcs sorts by. Ids 4 and 5 test or key series titles, 2 handles a
 * finished download, and 3 and the default both format a number's low byte with the same format
 * string.
 */
package app.download;

import android.content.Context;

import app.downloads.ui.AppHelpers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public final class EventSelector extends Lambda implements Function1 {
    /**
     * Arity 1 matches the single argument that invoke takes.
     */
    public static final EventSelector START_TIME = new EventSelector(1, 0);
    public static final EventSelector LOWER_SHOW_NAME = new EventSelector(1, 1);
    public static final EventSelector DOWNLOAD_ENDED = new EventSelector(1, 2);
    public static final EventSelector BYTE_TEXT = new EventSelector(1, 3);
    public static final EventSelector NO_LEADING_LETTER = new EventSelector(1, 4);
    public static final EventSelector LOWER_TITLE = new EventSelector(1, 5);
    public static final EventSelector FORMAT_BYTE_DEFAULT = new EventSelector(1, 6);
    public final int id;

    public EventSelector(int arity, int id) {
        super(arity);
        this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                CalendarEvent calendarEvent = (CalendarEvent) obj;
                Intrinsics.checkNotNullParameter(calendarEvent, "");
                return Long.valueOf(calendarEvent.startTime);
            case 1:
                CalendarEvent event = (CalendarEvent) obj;
                Intrinsics.checkNotNullParameter(event, "");
                // Locale.ROOT keeps the lowercase form independent of the device language, so the
                // sort order is the same everywhere.
                String showKey = event.showName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(showKey, "toLowerCase(...)");
                return showKey;
            case 2:
                DownloadItem downloadItem = (DownloadItem) obj;
                Intrinsics.checkNotNullParameter(downloadItem, "");
                DownloadManager downloadManager = DownloadManager.INSTANCE;
                boolean listed = false;
                // Under DownloadManager.lock, the active task is removed and the code checks
                // whether the item is still listed; the notification is decided after the lock is
                // released.
                synchronized (DownloadManager.lock) {
                    DownloadManager.activeTasks.remove(downloadItem.id);
                    ArrayList items = DownloadManager.items;
                    // Whether the item is still in the download list
                    if (!(items instanceof Collection) || !items.isEmpty()) {
                        Iterator iterator = items.iterator();
                        while (iterator.hasNext()) {
                            if (Intrinsics.areEqual(((DownloadItem) iterator.next()).id, downloadItem.id)) {
                                listed = true;
                                break;
                            }
                        }
                    }
                }
                // State is saved even when the item is no longer listed.
                DownloadManager.saveState();
                if (listed) {
                    // Ordinal 4 shows the completion notice, and 5 shows the failure notice with
                    // the item's error appended to its name. Other states, and items no longer
                    // listed, get no notice.
                    int stateOrdinal = downloadItem.state.ordinal();
                    if (stateOrdinal != 4) {
                        if (stateOrdinal == 5) {
                            Context context = DownloadManager.appContext;
                            if (context == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("app");
                                throw null;
                            }
                            AppHelpers.showDownloadDone(context, downloadItem, "Download failed", downloadItem.name + "" + downloadItem.error);
                        }
                    } else {
                        Context context = DownloadManager.appContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        AppHelpers.showDownloadDone(context, downloadItem, "Download complete", downloadItem.name);
                    }
                }
                // The queue is advanced and listeners are notified whether or not a notice was
                // shown.
                DownloadManager.processQueue(false);
                DownloadManager.notifyChanged();
                return Unit.INSTANCE;
            case 3:
                // Only the low eight bits are formatted, so 256 and 0 produce the same text.
                return String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            case 4:
                Series series = (Series) obj;
                Intrinsics.checkNotNullParameter(series, "");
                // Returns true when the trimmed title is empty or starts with something other than
                // a letter. For example, "  24" gives true and "Lost" gives false.
                String trimmed = StringsKt.trim(series.title).toString();
                Intrinsics.checkNotNullParameter(trimmed, "<this>");
                Character firstChar = null;
                if (trimmed.length() != 0) {
                    firstChar = Character.valueOf(trimmed.charAt(0));
                }
                return Boolean.valueOf(!(firstChar != null && Character.isLetter(firstChar.charValue())));
            case 5:
                Series show = (Series) obj;
                Intrinsics.checkNotNullParameter(show, "");
                // Trimming happens before lowercasing, so leading spaces do not affect the order.
                String titleKey = StringsKt.trim(show.title).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(titleKey, "toLowerCase(...)");
                return titleKey;
            default:
                return String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
        }
    }
}
