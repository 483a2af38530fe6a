/*
 * Contract for a progress view: indeterminate mode, progress value, active state.
 */
package app.download;

public interface ProgressIndicator {
    void setIndeterminate(boolean i);
    void setProgress(int i);
    void setActive(boolean i);
    boolean isIndeterminate();
    int getProgress();
}
