/*
 * An UpdateResult carrying an error message. equals and hashCode depend on the message alone, and
 * toString labels it Error rather than with the class name.
 */
package app.download;

public final class ErrorResult extends UpdateResult {
    public final java.lang.String message;

    public ErrorResult(java.lang.String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorResult)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.message, ((ErrorResult) obj).message);
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "Error(message=" + this.message + ")";
    }
}
