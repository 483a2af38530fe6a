/*
 * An UpdateResult that carries an UpdateInfo. equals, hashCode and toString all delegate to that
 * info, so two results with equal info are interchangeable.
 */
package app.download;

public final class Available extends UpdateResult {
    public final UpdateInfo info;

    public Available(UpdateInfo info) {
        this.info = info;
    }

    @Override
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Available)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.info, ((Available) obj).info);
    }

    @Override
    public final int hashCode() {
        return this.info.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "Available(info=" + this.info + ")";
    }
}
