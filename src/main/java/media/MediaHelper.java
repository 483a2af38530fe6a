package media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

/**
 * Asks the media scanner to look at the app's Download/ObsaTra folder again, so players see its files.
 */
public final class MediaHelper {
    private MediaHelper() {
    }

    public static void refreshLibrary(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ObsaTra");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
