/*
 * Immutable record of one parsed calendar entry: its uid, start time, all-day flag, show name,
 * episode code, episode title and network. The constructor rejects null for each string argument
 * through Kotlin's parameter checks.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarEvent {
    public final String uid;
    /**
     * Seconds since the epoch, because CalendarRepository.parseIcs divides the parsed millisecond
     * time by 1000.
     */
    public final long startTime;
    public final boolean allDay;
    public final String showName;
    public final String episodeCode;
    public final String episodeTitle;
    public final String network;

    public CalendarEvent(String uid, long startTime, boolean allDay, String show, String code, String title, String network) {
        Intrinsics.checkNotNullParameter(uid, "uid");
        Intrinsics.checkNotNullParameter(show, "show");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(network, "network");
        this.uid = uid;
        this.startTime = startTime;
        this.allDay = allDay;
        this.showName = show;
        this.episodeCode = code;
        this.episodeTitle = title;
        this.network = network;
    }
}
