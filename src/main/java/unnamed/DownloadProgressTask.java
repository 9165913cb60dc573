/*
 * Reports the progress of one DownloadManager download in the update dialog. Each run queries the
 * download by id on the timer thread and turns its status and byte counts into a percent and a
 * message. Once the download is over or gone, it cancels the timer. It then posts the view changes
 * to downloader.activity's main thread, where a final state also dismisses the dialog and shows
 * the message as a toast.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/** Polls the update download (scheduled each second) and shows its progress in the dialog. */
public final class DownloadProgressTask extends TimerTask {
    public final UpdateDownloader downloader;
    public final long downloadId;
    public final DownloadManager downloadManager;
    public final Timer timer;
    public final AlertDialog dialog;
    public final TextView messageView;
    public final ProgressBar progressBar;

    public DownloadProgressTask(UpdateDownloader downloader, long downloadId, DownloadManager downloadManager,
                                Timer timer, AlertDialog dialog, TextView messageView, ProgressBar progressBar) {
        this.downloader = downloader;
        this.downloadId = downloadId;
        this.downloadManager = downloadManager;
        this.timer = timer;
        this.dialog = dialog;
        this.messageView = messageView;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        int status = -1; // no such download
        long done = 0;
        long total = 0;
        // query can return null. A null cursor, or one with no rows, leaves status at -1.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            } finally {
                cursor.close();
            }
        }

        // A download that has disappeared counts as finished, so polling stops instead of
        // repeating forever.
        final boolean finished = status == -1
                || status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
        // Example: 3,000,000 of 12,000,000 bytes gives 25. A total of 0 or less, as when the size
        // is not yet known, gives 0. Success always shows 100. The multiplication is done in long,
        // so large files do not overflow.
        final int percent = status == DownloadManager.STATUS_SUCCESSFUL ? 100
                : total > 0 ? (int) (done * 100 / total) : 0;
        final String message = status == DownloadManager.STATUS_SUCCESSFUL ? "Download complete"
                : status == DownloadManager.STATUS_FAILED ? "Download failed"
                : status == -1 ? "Download not found"
                : "Downloading... " + percent + "%";
        // Cancelling from inside the task lets this run finish, and no later run starts.
        if (finished) timer.cancel();

        // Views may only be changed on the main thread, and a TimerTask runs on the Timer's own
        // thread.
        downloader.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(percent);
                messageView.setText(message);
                if (finished) {
                    dialog.dismiss();
                    Toast.makeText(downloader.activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
