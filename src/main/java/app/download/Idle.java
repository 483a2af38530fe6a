/*
 * Stateless UpdateResult with one shared instance; without equals overrides, comparisons are by
 * reference.
 */
package app.download;

public final class Idle extends UpdateResult {
    public static final Idle INSTANCE = new Idle();
}
