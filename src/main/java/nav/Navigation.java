package nav;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;
import com.obsatra.app.R;
import com.obsatra.app.SettingsActivity;

/**
 * The app's navigation menu: a small list of its screens; the chosen one is brought to the front.
 */
public final class Navigation {
    private static final Class<?>[] SCREENS = {MainActivity.class, DownloadsActivity.class, SettingsActivity.class};

    private Navigation() {
    }

    public static void open(Activity activity) {
        CharSequence[] labels = {activity.getString(R.string.nav_home), activity.getString(R.string.nav_downloads), activity.getString(R.string.nav_settings)};
        new AlertDialog.Builder(activity)
                .setItems(labels, (dialog, which) -> {
                    Intent intent = new Intent(activity, SCREENS[which]);
                    // An open instance further down the task is reused instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                })
                .show();
    }
}
