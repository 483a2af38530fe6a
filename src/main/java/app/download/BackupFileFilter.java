package app.download;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Accepts only regular files whose names start with "ObsaTra-backup-" and pass the ".json"
 * check. Directories are rejected.
 */
public final class BackupFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            if (StringsKt.startsWith(name, "ObsaTra-backup-", false)) {
                String fileName = file.getName();
                Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                if (StringsKt.endsWith(fileName, ".json", false)) {
                    return true;
                }
            }
        }
        return false;
    }
}
