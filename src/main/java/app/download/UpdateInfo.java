/*
 * Immutable value holding a version code and name, an APK URL, a sha256 string, a size and notes.
 * Its equals, hashCode and toString are value-based over all six fields.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final String apkUrl;
    public final String notes;
    public final String sha256;
    public final long sizeBytes;
    public final long versionCode;
    public final String versionName;

    public UpdateInfo(long versionCode, java.lang.String versionName, java.lang.String apkUrl, java.lang.String sha256, long sizeBytes, java.lang.String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.notes = notes;
    }

    @Override
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        // Longs are compared directly and strings through the null-safe areEqual, so two instances
        // are equal exactly when all six fields match.
        return this.versionCode == updateInfo.versionCode && Intrinsics.areEqual(this.versionName, updateInfo.versionName) && Intrinsics.areEqual(this.apkUrl, updateInfo.apkUrl) && Intrinsics.areEqual(this.sha256, updateInfo.sha256) && this.sizeBytes == updateInfo.sizeBytes && Intrinsics.areEqual(this.notes, updateInfo.notes);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in constructor order with a multiplier of 31. The string fields are
        // dereferenced here, so they must be non-null for hashCode even though equals tolerates
        // null.
        int result = java.lang.Long.hashCode(this.versionCode) * 31;
        result = (this.versionName.hashCode() + result) * 31;
        result = (this.apkUrl.hashCode() + result) * 31;
        result = (this.sha256.hashCode() + result) * 31;
        result = (java.lang.Long.hashCode(this.sizeBytes) + result) * 31;
        return this.notes.hashCode() + result;
    }

    @Override
    public final java.lang.String toString() {
        // Fields appear in constructor order, for example UpdateInfo(versionCode=5,
        // versionName=1.2, ...).
        StringBuilder sb = new StringBuilder("UpdateInfo(versionCode=");
        sb.append(this.versionCode);
        sb.append(", versionName=");
        sb.append(this.versionName);
        sb.append(", apkUrl=");
        sb.append(this.apkUrl);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", sizeBytes=");
        sb.append(this.sizeBytes);
        sb.append(", notes=");
        return sb.append(this.notes).append(")").toString();
    }
}
