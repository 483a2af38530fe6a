package app.download;

import android.content.Context;
import android.util.Log;

import com.obsatra.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class TokenCallback implements androidx.activity.result.b, X.i_2, X.j_2, h1.d_2 {
    public final MainActivity activity;

    public TokenCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void a(h1.n_2 task) {
        int i = MainActivity.NO_FLAGS;
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(context, "");
        Intrinsics.checkNotNullParameter(task, "");
        String str = "FCM token: " + (task.j() ? (String) task.h() : "FAILED: " + task.g());
        Intrinsics.checkNotNullParameter(str, "msg");
        // Only logged in debuggable builds
        if ((context.getApplicationInfo().flags & 2) != 0) {
            Log.d("TTSDEBUG", str);
        }
    }

    @Override
    public void k(Object obj) {
        Boolean bool = (Boolean) obj;
        int i = MainActivity.NO_FLAGS;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "");
        if (mainActivity.pendingDownload != null) {
            mainActivity.startDownload(mainActivity.pendingDownload);
        }
        mainActivity.pendingDownload = null;
    }
}
