package app.download;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only regular files whose names start with "ObsaTra-backup-" and pass the ".json"
 * check. Directories are rejected.
 */
public final class BackupFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            String name = file.getName();
            a2.d_2.d(name, "getName(...)");
            if (g2.n_2.f0(name, "ObsaTra-backup-")) {
                String name2 = file.getName();
                a2.d_2.d(name2, "getName(...)");
                if (g2.n_2.S(name2, ".json", false)) {
                    return true;
                }
            }
        }
        return false;
    }
}
