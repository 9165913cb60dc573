/*
 * Robolectric tests for the update flow in MainActivity, run against panels whose JSON has its
 * version and min_version edited. offer builds a fresh MainActivity on such a panel, waits for the
 * update check to finish, and returns the dialog it showed, keeping the activity in main for the
 * test body. The tests cover when an update is offered, whether Exit only closes the dialog or
 * also finishes the activity, and the download through DownloadManager with its progress dialog
 * and installer intent. They also cover the path where a missing permission sends the user to the
 * settings screens instead of downloading.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The panel's update offer, the exit button and the download of the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Replaced on every offer call, so it always holds the MainActivity from the latest call.
     */
    private MainActivity main;

    /** MainActivity behind the login on a panel offering version / minVersion; returns its update dialog or null. */
    private AlertDialog offer(int version, int minVersion) throws Exception {
        TestSupport.loggedIn();
        // The replace needs panel.json to contain exactly this text. If it does not, the edit does
        // nothing and the panel serves its own values.
        Global.server = TestSupport.startEditedPanel(json -> json.replace("\"version\": 45, \"min_version\": 40",
                "\"version\": " + version + ", \"min_version\": " + minVersion));

        // After the reset, getLatestAlertDialog returns null unless this call showed a dialog,
        // which the first assertion of the first test relies on.
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // UpdateCheckTask runs on AsyncTask's serial executor: once a later task has run, its result is posted
        AtomicBoolean drained = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        TestSupport.waitUntil(drained::get);
        // The check's result is posted to the main looper, so idling it shows the dialog, if there
        // is one, before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets both permissions the update needs: all-files access through its app-op, and permission
     * to install packages. An external directory is added so that a download destination exists.
     */
    private static void allowInstallAndFiles(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void updateIsOfferedAboveVersion44AndExitFollowsMinVersion() throws Exception {
        // Version 44 is not offered, while 45 and above are.
        assertNull(offer(44, 40));

        AlertDialog dialog = offer(45, 44);
        assertEquals("Version 45 is available. Update now?",
                ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());
        dialog.findViewById(R.id.btn_exit).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        offer(46, 45).findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadFollowsTheProgressAndOpensTheInstaller() throws Exception {
        allowInstallAndFiles(true);
        AlertDialog dialog = offer(45, 40);
        dialog.findViewById(R.id.btn_update).performClick();
        assertFalse(dialog.isShowing());

        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one download must be queued. The query without filters returns it, and the
        // request is looked up by its id.
        assertEquals(1, shadowDm.getRequestCount());
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowDm.getRequest(id);
        // The APK URL is the panel address followed by files/update.apk.
        assertEquals(Global.server + "files/update.apk", shadowOf(request).getUri().toString());

        // The update dialog has been dismissed, so the latest dialog is the progress dialog that
        // the activity shows next.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = progress.findViewById(R.id.loading_msg);
        ProgressBar bar = progress.findViewById(R.id.loader);
        // 50 of 200 bytes gives 50 × 100 / 200 = 25, which is expected in both the message and the
        // bar. The activity polls the download's progress, so the test waits for the text to
        // change.
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        TestSupport.waitUntil(() -> message.getText().toString().equals("Downloading... 25%"));
        assertEquals(25, bar.getProgress());
        assertTrue(progress.isShowing());

        // When the status turns successful, the message changes to "Download complete" and the
        // dialog closes.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestSupport.waitUntil(() -> !progress.isShowing());
        assertEquals("Download complete", message.getText().toString());

        // The installer is opened only when the completion broadcast carries this download's id.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent must be a VIEW with the Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updateWithoutPermissionsAsksForThem() throws Exception {
        allowInstallAndFiles(false);
        // With both permissions denied, tapping Update must not download.
        offer(45, 40).findViewById(R.id.btn_update).performClick();

        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Both permission screens must be started: all-files access, then unknown app sources for
        // this app's package.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        Intent unknownSources = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        assertEquals("package:com.syrerix.matador", unknownSources.getDataString());
    }
}
