/*
 * Holds a receiver that, on the download-complete broadcast, asks DownloadManager for the finished
 * file's uri and starts the package installer on it. Registering the receiver is left to the
 * caller, and the receiver unregisters itself on the first completion it receives.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the package installer on the update once DownloadManager has finished it. */
public final class UpdateDownloader {
    public final Activity activity;
    public final BroadcastReceiver downloadReceiver;

    public UpdateDownloader(Activity activity) {
        this.activity = activity;
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = downloadManager.getUriForDownloadedFile(id);
                UpdateDownloader.this.activity.unregisterReceiver(this);
                // A null uri, as for a failed download, starts nothing.
                if (uri != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK and the read grant let the installer open the downloaded content
                    // uri in a task of its own.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    UpdateDownloader.this.activity.startActivity(install);
                }
            }
        };
    }
}
