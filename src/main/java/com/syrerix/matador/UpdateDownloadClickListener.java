/*
 * Starts the app update when the button is pressed, provided the app may install packages and
 * write files. In that case owner.url is downloaded through DownloadManager to
 * Downloads/update.apk, UpdateDownloader's receiver is registered for the completion broadcast,
 * and a non-cancelable progress dialog is handed to a DownloadProgressTask on a Timer. Otherwise
 * it opens the matching permission screen or request and does nothing more, so the user must press
 * the button again once access is granted.
 */
package com.syrerix.matador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import unnamed.DownloadProgressTask;
import unnamed.UpdateDownloader;

public final class UpdateDownloadClickListener implements View.OnClickListener {
    public final MainActivity.UpdateCheckTask owner;
    public final AlertDialog dialog;

    public UpdateDownloadClickListener(MainActivity.UpdateCheckTask updateCheckTask, AlertDialog dialog) {
        owner = updateCheckTask;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The per-app install permission exists only from Android 8.0 (API 26); earlier versions
        // count as allowed.
        boolean canInstall = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                owner.activity.getPackageManager().canRequestPackageInstalls() : true;

        if (canInstall && owner.activity.canWriteFiles()) {
            UpdateDownloader downloader = new UpdateDownloader(owner.activity);
            String url = owner.url;
            Activity hostActivity = downloader.activity;
            // A null or empty url skips the download, yet the update dialog is still dismissed
            // below.
            if (url != null) {
                try {
                    if (!url.isEmpty()) {
                        Uri uri = Uri.parse(url);
                        // The receiver is registered before enqueue, so a completion broadcast for
                        // a fast download is not missed.
                        hostActivity.registerReceiver(downloader.downloadReceiver,
                                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // The MIME type is looked up from the URL's extension; ".../app.apk" gives
                        // "apk".
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        request.setMimeType(extension != null
                                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null);
                        request.setTitle("update.apk");
                        request.setDescription("Downloading attachment..");
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Throws IllegalStateException when external storage is unavailable, which
                        // the catch below turns into a toast.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");
                        DownloadManager downloadManager = (DownloadManager) hostActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The returned id identifies this download for the progress polling.
                        long downloadId = downloadManager.enqueue(request);

                        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                        // The user cannot dismiss it; the dialog, its message view, the progress
                        // bar and the timer itself all go to DownloadProgressTask.
                        builder.setCancelable(false);
                        View progressView = hostActivity.getLayoutInflater().inflate(R.layout.update_progress, null);
                        ProgressBar progressBar = progressView.findViewById(R.id.loader);
                        TextView messageView = progressView.findViewById(R.id.loading_msg);
                        builder.setView(progressView);
                        AlertDialog progressDialog = builder.create();
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                        progressDialog.show();

                        // polls the download state every second
                        Timer timer = new Timer();
                        // A delay of 0 makes the first poll immediate.
                        timer.schedule(new DownloadProgressTask(downloader, downloadId, downloadManager, timer,
                                progressDialog, messageView, progressBar), 0L, 1000L);
                    }
                } catch (IllegalStateException ex) {
                    Toast.makeText(hostActivity, "Please insert an SD card to download file", Toast.LENGTH_SHORT).show();
                }
            }
            // Closes the update dialog whenever both permissions were present.
            this.dialog.dismiss();
        } else {

            // Sends the user to this package's "install unknown apps" settings page.
            if (!canInstall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!owner.activity.getPackageManager().canRequestPackageInstalls()) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.fromParts("package", owner.activity.getPackageName(), null));
                        owner.activity.startActivity(intent);
                    }
                }
            }

            // Checked independently, so when both permissions are missing both the install and the
            // storage screens are launched.
            if (!owner.activity.canWriteFiles()) {
                int requestedSDK = Build.VERSION.SDK_INT;
                if (requestedSDK >= Build.VERSION_CODES.R) {
                    try {

                        // On Android 11+, storage access is granted on the all-files settings page
                        // for this package; if no activity handles it, startActivity throws and
                        // the general all-files page opens instead.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        Uri uri = Uri.fromParts("package", owner.activity.getPackageName(), null);
                        intent.setData(uri);
                        owner.activity.startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        owner.activity.startActivity(intent);
                    }
                } else if (requestedSDK >= Build.VERSION_CODES.M) {
                    // Android 6 to 10 ask at runtime with request code 1; below 6 storage
                    // permissions come at install time, so nothing is requested.
                    owner.activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                }
            }
        }
    }
}
