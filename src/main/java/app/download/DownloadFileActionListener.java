/*
 * Handles taps on a download row's controls, chosen by kind. Kind 0 opens a video in an external
 * player, kind 1 asks before deleting a file or cancelling a download, and any other kind
 * refreshes the media library for a completed item. Each branch looks the item up by downloadId at
 * click time, so a row whose item is already gone does nothing.
 */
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

public final class DownloadFileActionListener implements View.OnClickListener {
    public final int kind;
    public final DownloadsActivity activity;
    public final String downloadId;

    /**
     * This constructor fixes kind at 1, the delete-or-cancel confirmation.
     */
    public DownloadFileActionListener(DownloadsActivity activity, String downloadId) {
        this.kind = 1;
        this.activity = activity;
        this.downloadId = downloadId;
    }


    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = 1;
        int kind = this.kind;
        DownloadsActivity activity = this.activity;
        switch (kind) {
            case 0:
                Context context = activity;
                String downloadId = this.downloadId;
                Intrinsics.checkNotNullParameter(downloadId, "$id");
                Intrinsics.checkNotNullParameter(context, "this$0");
                DownloadItem item = DownloadManager.INSTANCE.findItem(downloadId);
                if (item != null) {
                    MediaSource source = DownloadsActivity.resolveMediaSource(item);
                    if (source != null) {
                        String uri = (String) source.uri;
                        String mime = (String) source.mime;
                        try {
                            // Only content URIs are opened; any other URI throws into the generic
                            // handler below, which shows the file-missing toast and refreshes the
                            // library.
                            if (StringsKt.startsWith(uri, "content://", false)) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the player
                                // read the content URI.
                                intent.setDataAndType(Uri.parse(uri), mime).addFlags(1);
                                context.startActivity(intent);
                            } else {
                                throw new IllegalStateException("not a content uri");
                            }
                        } catch (ActivityNotFoundException unused) {
                            Toast.makeText(context, "No video player found. Install one such as VLC or MX Player.", 1).show();
                            return;
                        } catch (Exception unused2) {
                            Toast.makeText(context, "Could not open the video. Is the file still there?", 1).show();
                            // After any other failure the library is also refreshed, in line with
                            // the toast's hint that the file may be gone.
                            MediaHelper.refreshLibrary(context);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                DownloadsActivity downloadsActivity = activity;
                String str3 = this.downloadId;
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                Intrinsics.checkNotNullParameter(str3, "$id");
                DownloadItem toRemove = DownloadManager.INSTANCE.findItem(str3);
                if (toRemove != null) {
                    // i stays 1 only for a completed item, whose texts talk about deleting the
                    // file; otherwise the texts talk about cancelling and removing the partial
                    // data.
                    if (toRemove.state != DownloadStatus.COMPLETED) {
                        i = 0;
                    }
                    AlertDialog.Builder listenerBase = new AlertDialog.Builder(downloadsActivity);
                    String str4 = i != 0 ? "Delete file?" : "Cancel download?";
                    listenerBase.setTitle(str4);
                    String message = (i != 0 ? toRemove.name : toRemove.name) + (i != 0 ? "\n\nThe file will be deleted from your device." : "\n\nThe part already downloaded will be removed.");
                    listenerBase.setMessage(message);
                    String str5 = i != 0 ? "Delete" : "Cancel download";
                    // The positive button calls DownloadManager.removeDownload with this id in
                    // both the delete and the cancel case; Keep only closes the dialog.
                    DialogConfirmListener dialogConfirmListener = new DialogConfirmListener(0, str3);
                    listenerBase.setPositiveButton(str5, dialogConfirmListener);
                    listenerBase.setNegativeButton("Keep", null);
                    listenerBase.show();
                    return;
                }
                return;
            default:
                String refreshId = this.downloadId;
                Context refreshContext = activity;
                int i5 = DownloadsActivity.DEFAULT_SORT;
                Intrinsics.checkNotNullParameter(refreshId, "$id");
                Intrinsics.checkNotNullParameter(refreshContext, "this$0");
                DownloadItem candidate = DownloadManager.INSTANCE.findItem(refreshId);
                // Missing or unfinished items are ignored.
                if (candidate != null && candidate.state == DownloadStatus.COMPLETED) {
                    MediaHelper.refreshLibrary(refreshContext);
                    return;
                }
                return;
        }
    }

    /**
     * This three-argument form lets the caller pick any kind.
     */
    public DownloadFileActionListener(String downloadId, DownloadsActivity activity, int kind) {
        this.kind = kind;
        this.downloadId = downloadId;
        this.activity = activity;
    }

}
