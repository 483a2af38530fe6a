/*
 * Download lifecycle states; they are saved by name, so renaming a constant breaks stored entries.
 */
package app.download;

public enum DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    MOVING,
    COMPLETED,
    FAILED;
}
