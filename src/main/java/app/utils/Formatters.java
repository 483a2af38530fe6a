package app.utils;

import java.util.Locale;

/**
 * The app's one size, speed and time-left formatter (downloads screen, notification, settings).
 */
public final class Formatters {

    private Formatters() {
    }

    /** Bytes as "512 B", "12.3 KB", "1.2 MB", "4.7 GB"; a negative count reads "0 B". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Bytes per second as "1.2 MB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    /** Seconds left as "45s", "3m 05s", "1h 02m"; a negative value (unknown) reads "--". */
    public static String formatEta(long seconds) {
        if (seconds < 0) {
            return "--";
        }
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            return String.format(Locale.US, "%dm %02ds", seconds / 60, seconds % 60);
        }
        return String.format(Locale.US, "%dh %02dm", seconds / 3600, (seconds % 3600) / 60);
    }
}
