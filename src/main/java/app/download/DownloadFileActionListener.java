package app.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obsatra.app.DownloadsActivity;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import media.MediaSource;
import media.MediaHelper;

/**
 * Click handler for a download row. `kind` picks the action: 0 opens the finished file, 1 asks to
 * delete or cancel, and any other value refreshes the media library.
 */
public final class DownloadFileActionListener implements View.OnClickListener {
    public final int kind;
    public final DownloadsActivity activity;
    public final String downloadId;

    /**
     * This constructor always sets kind 1, the delete/cancel confirmation.
     */
    public DownloadFileActionListener(DownloadsActivity downloadsActivity, String str) {
        this.kind = 1;
        this.activity = downloadsActivity;
        this.downloadId = str;
    }


    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = 1;
        int i2 = this.kind;
        DownloadsActivity obj = this.activity;
        switch (i2) {
            case 0:
                Context context = obj;
                int i3 = DownloadsActivity.DEFAULT_SORT;
                String downloadId = this.downloadId;
                Intrinsics.checkNotNullParameter(downloadId, "$id");
                Intrinsics.checkNotNullParameter(context, "this$0");
                // The item may have been removed since the row was bound. An unknown id does
                // nothing.
                DownloadItem item = DownloadManager.INSTANCE.findItem(downloadId);
                if (item != null) {
                    MediaSource resolveMediaSource = DownloadsActivity.resolveMediaSource(item);
                    if (resolveMediaSource != null) {
                        String str = (String) resolveMediaSource.uri;
                        String str2 = (String) resolveMediaSource.mime;
                        try {
                            if (StringsKt.startsWith(str, "content://", false)) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. Without it the
                                // receiving player cannot read the content URI.
                                intent.setDataAndType(Uri.parse(str), str2).addFlags(1);
                                context.startActivity(intent);
                            } else {
                                throw new IllegalStateException("not a content uri");
                            }
                        } catch (ActivityNotFoundException unused) {
                            Toast.makeText(context, "No video player found. Install one such as VLC or MX Player.", 1).show();
                            return;
                        } catch (Exception unused2) {
                            Toast.makeText(context, "Could not open the video. Is the file still there?", 1).show();
                            MediaHelper.refreshLibrary(context);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                DownloadsActivity downloadsActivity = obj;
                String str3 = this.downloadId;
                int i4 = DownloadsActivity.DEFAULT_SORT;
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                Intrinsics.checkNotNullParameter(str3, "$id");
                DownloadItem item2 = DownloadManager.INSTANCE.findItem(str3);
                if (item2 != null) {
                    // i stays 1 only for a completed download. The dialog then talks about
                    // deleting the file; otherwise it talks about cancelling and dropping the
                    // partial data.
                    if (item2.state != DownloadStatus.COMPLETED) {
                        i = 0;
                    }
                    AlertDialog.Builder listenerBase = new AlertDialog.Builder(downloadsActivity);
                    String str4 = i != 0 ? "Delete file?" : "Cancel download?";
                    listenerBase.setTitle(str4);
                    String combine = (i != 0 ? item2.name : item2.name) + (i != 0 ? "\n\nThe file will be deleted from your device." : "\n\nThe part already downloaded will be removed.");
                    listenerBase.setMessage(combine);
                    String str5 = i != 0 ? "Delete" : "Cancel download";
                    // Confirming hands the id to DialogConfirmListener kind 0, which removes the
                    // download. "Keep" has no listener attached.
                    DialogConfirmListener dialogConfirmListener = new DialogConfirmListener(0, str3);
                    listenerBase.setPositiveButton(str5, dialogConfirmListener);
                    listenerBase.setNegativeButton("Keep", null);
                    listenerBase.show();
                    return;
                }
                return;
            default:
                String str6 = this.downloadId;
                Context context2 = obj;
                int i5 = DownloadsActivity.DEFAULT_SORT;
                Intrinsics.checkNotNullParameter(str6, "$id");
                Intrinsics.checkNotNullParameter(context2, "this$0");
                DownloadItem item3 = DownloadManager.INSTANCE.findItem(str6);
                // The library refresh runs only for items that exist and are COMPLETED.
                if (item3 != null && item3.state == DownloadStatus.COMPLETED) {
                    MediaHelper.refreshLibrary(context2);
                    return;
                }
                return;
        }
    }

    public DownloadFileActionListener(String str, DownloadsActivity downloadsActivity, int i) {
        this.kind = i;
        this.downloadId = str;
        this.activity = downloadsActivity;
    }

}
