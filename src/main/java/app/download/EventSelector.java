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
    public static final EventSelector START_TIME = new EventSelector(1, 0);
    public static final EventSelector LOWER_SHOW_NAME = new EventSelector(1, 1);
    public static final EventSelector DOWNLOAD_UPDATE = new EventSelector(1, 2);
    public static final EventSelector BYTE_TEXT = new EventSelector(1, 3);
    public static final EventSelector STARTS_WITH_LETTER = new EventSelector(1, 4);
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
                CalendarEvent calendarEvent2 = (CalendarEvent) obj;
                Intrinsics.checkNotNullParameter(calendarEvent2, "");
                String lowerCase = calendarEvent2.showName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 2:
                DownloadItem downloadItem = (DownloadItem) obj;
                Intrinsics.checkNotNullParameter(downloadItem, "");
                DownloadManager downloadManager = DownloadManager.INSTANCE;
                boolean z = false;
                synchronized (DownloadManager.lock) {
                    DownloadManager.activeTasks.remove(downloadItem.id);
                    ArrayList arrayList = DownloadManager.items;
                    // Whether the item is still in the download list
                    if (!(arrayList instanceof Collection) || !arrayList.isEmpty()) {
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            if (Intrinsics.areEqual(((DownloadItem) it.next()).id, downloadItem.id)) {
                                z = true;
                                break;
                            }
                        }
                    }
                }
                DownloadManager.saveState();
                if (z) {
                    int iOrdinal = downloadItem.state.ordinal();
                    if (iOrdinal != 4) {
                        if (iOrdinal == 5) {
                            Context context = DownloadManager.appContext;
                            if (context == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("app");
                                throw null;
                            }
                            AppHelpers.showDownloadDone(context, downloadItem, "Download failed", downloadItem.name + "" + downloadItem.error);
                        }
                    } else {
                        Context context2 = DownloadManager.appContext;
                        if (context2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        AppHelpers.showDownloadDone(context2, downloadItem, "Download complete", downloadItem.name);
                    }
                }
                DownloadManager.processQueue(false);
                DownloadManager.notifyChanged();
                return Unit.INSTANCE;
            case 3:
                return String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            case 4:
                Series series = (Series) obj;
                Intrinsics.checkNotNullParameter(series, "");
                String trimmed = StringsKt.trim(series.title).toString();
                Intrinsics.checkNotNullParameter(trimmed, "<this>");
                Character firstChar = null;
                if (trimmed.length() != 0) {
                    firstChar = Character.valueOf(trimmed.charAt(0));
                }
                return Boolean.valueOf(!(firstChar != null && Character.isLetter(firstChar.charValue())));
            case 5:
                Series series2 = (Series) obj;
                Intrinsics.checkNotNullParameter(series2, "");
                String lowerCase2 = StringsKt.trim(series2.title).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return lowerCase2;
            default:
                return String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
        }
    }
}
