package app.download;

/**
 * Outcome of an update check: {@link Available}, {@link Idle} or {@link ErrorResult}.
 */
public abstract class UpdateResult {
}
