/*
 * Stand-in for me.zhanghai.android.libarchive.ArchiveException (the served libarchive AAR holds only
 * native Android libraries, which cannot load here). Same shape: an IOException with a libarchive code.
 */
package me.zhanghai.android.libarchive;

import java.io.IOException;

public class ArchiveException extends IOException {
    private final int code;

    public ArchiveException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ArchiveException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
