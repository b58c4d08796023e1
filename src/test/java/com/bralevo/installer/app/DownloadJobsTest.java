/*
 * Drives the download flow end to end in Robolectric. Update info comes either from a local
 * UpdateServer or from preferences seeded by launchAndDownload. The APK request is then inspected
 * and advanced through the shadow DownloadManager, and completion is simulated by writing the
 * destination file and broadcasting ACTION_DOWNLOAD_COMPLETE. Tests assert on the screen that
 * main_screen_holder shows, the preference keys the app stores and the dialogs it raises, and
 * stopServer shuts down any server a test started.
 */
package com.bralevo.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.bralevo.installer.app.support.FragmentSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.UpdateServer;

public class DownloadJobsTest extends AppTestCase {

    /**
     * Only the tests that need a live update server set this; JUnit makes a new instance per test,
     * so it is null otherwise, which stopServer allows for.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Plays DownloadManager's part: the file of the given size lands and completion is broadcast. */
    private static void completeDownload(long id, int status, int size) throws IOException {
        // The request is looked up by the id the app enqueued it under; tests pass 0, the id under
        // which their single enqueued request is found.
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        // The file is written before the status and the broadcast, so size validation on
        // completion sees it; a size of 0 leaves an empty file.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), new byte[size]);
        shadowOf(request).setStatus(status);
        // The broadcast is sent last, so the receiver finds both the file and the status already
        // in place.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Full path from the Download click to a tracked APK download, with the update info fetched
     * from a live server.
     */
    @Test
    public void downloadFetchesUpdateInfoEnqueuesApkAndFollowsProgress() throws IOException {
        File folder = Files.createTempDirectory("updates").toFile();
        Files.write(new File(folder, "Client.apk").toPath(), new byte[4000]);
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        server = UpdateServer.start(0, folder, "update.json");
        String url = "http://localhost:" + server.getAddress().getPort();
        // Points the stored config's update host at this server, so the app fetches update.json
        // from it.
        useConfig("http://localhost:8080", url);

        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);
        click(activity, R.id.btn_download);
        // The checking screen is shown first, before the fetched info moves the app on to the
        // loading screen.
        assertEquals(R.id.rl_checking_for_updates, screen(activity));
        waitForScreen(activity, R.id.rl_loading_screen);

        // The server answers with this URL and the 4000-byte length of Client.apk, and the app
        // stores both.
        assertEquals(url + "/Client.apk", prefs().getString("UPDATE_FILE_URL", ""));
        assertEquals(4000, prefs().getLong("UPDATE_FILE_SIZE", -1));
        assertTrue(prefs().getBoolean("UPDATE_INFO_DOWNLOADED", false));
        // The -1 default makes a missing enqueue id fail the request lookup instead of matching a
        // real request.
        long id = prefs().getLong("APK_ENQUEUE_ID", -1);
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        assertEquals(url + "/Client.apk", shadowOf(request).getUri().toString());
        // The APK goes to the app-specific external files directory under its server file name.
        assertEquals(new File(app().getExternalFilesDir(null), "Client.apk").getPath(),
                shadowOf(request).getDestination().getPath());

        // Progress is bytes so far over total size as a percentage: 1000 of 4000 gives 25, and
        // reaching it shows the app polls the request while the loading screen is up.
        shadowOf(request).setTotalSize(4000);
        shadowOf(request).setBytesSoFar(1000);
        ProgressBar progress = activity.findViewById(R.id.pb_loading);
        idleUntil(() -> progress.getProgress() == 25);

        // A second Download click while downloading must keep the loading screen rather than start
        // over.
        click(activity, R.id.btn_download);
        assertEquals(R.id.rl_loading_screen, screen(activity));
    }

    /**
     * Two failure routes: info without downloadUrl, then a server that no longer answers.
     */
    @Test
    public void unreachableServerOrInfoWithoutDownloadUrlShowsErrorDialog() throws IOException {
        File folder = Files.createTempDirectory("updates").toFile();
        // info.json holds a size but no downloadUrl, and the config below is pointed at it instead
        // of update.json.
        Files.write(new File(folder, "info.json").toPath(), "{\"size\": 10}".getBytes());
        server = UpdateServer.start(0, folder, "update.json");
        useConfig("http://localhost:8080", "http://localhost:" + server.getAddress().getPort(), "update.json", "info.json");
        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);
        click(activity, R.id.btn_download);
        // Info that lacks a download URL ends in the error-processing-updates dialog.
        assertEquals(app().getString(R.string.error_processing_updates),
                shadowOf(shownDialog()).getMessage().toString());

        // The server is stopped but its port stays in the config, so the update request cannot
        // connect.
        server.stop(0);
        useConfig("http://localhost:8080", "http://localhost:" + server.getAddress().getPort());
        activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);
        // The dialog from the first phase is remembered so the wait below only ends when a newer
        // dialog appears.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, R.id.btn_download);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertTrue(shownDialog().isShowing());
        // Nothing was enqueued, so the stored id stays at the -1 default.
        assertEquals(-1, prefs().getLong("APK_ENQUEUE_ID", -1));
    }

    /**
     * Only a completion broadcast for the app's own enqueue id is acted on, and a matching file
     * size leads to the install screen.
     */
    @Test
    public void completionOfOwnDownloadIsValidatedAndShowsInstallScreen() throws IOException {
        InstallerActivity activity = launchAndDownload(500);
        // The app's request is marked failed, but the broadcast names id 7, which the app never
        // enqueued.
        shadowOf(shadowOf(downloadManager()).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(Looper.getMainLooper()).idle();
        // The completion for the other id is ignored, so the loading screen stays.
        assertEquals(R.id.rl_loading_screen, screen(activity));

        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL, 500);
        waitForScreen(activity, R.id.rl_install_screen);
    }

    @Test
    public void failedDownloadReturnsToStartScreen() throws IOException {
        InstallerActivity activity = launchAndDownload(500);
        // A failed status sends the app back to the start screen; the 0 bytes are only the file
        // content written.
        completeDownload(0, DownloadManager.STATUS_FAILED, 0);
        waitForScreen(activity, R.id.rl_start_screen);
    }

    @Test
    public void relaunchFollowsTheStoredDownload() throws IOException {
        InstallerActivity activity = launchAndDownload(500);
        // Finishing the activity leaves the stored enqueue id in preferences for the next launch.
        activity.finish();

        // While the stored request is still running, a fresh launch resumes on the loading screen.
        shadowOf(shadowOf(downloadManager()).getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);
        waitForScreen(launch(), R.id.rl_loading_screen);

        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL, 500);
        // Once the stored download has succeeded, a later launch goes straight to the install
        // screen.
        waitForScreen(launch(), R.id.rl_install_screen);
    }

    @Test
    public void fileOfOtherSizeFailsValidationAndSupportResetsToStart() throws IOException {
        InstallerActivity activity = launchAndDownload(500);
        // 499 bytes against the expected 500 fails validation: the screens are cleared and a
        // dialog is shown.
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL, 499);
        waitForScreen(activity, R.id.rl_empty_screen);

        // The dialog's button returns to the start screen with the support page open and removes
        // the mismatched request from DownloadManager.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, R.id.rl_start_screen);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentSupport);
        // A null request shows the download was removed, not just left behind.
        assertNull(shadowOf(downloadManager()).getRequest(0));
    }

    @Test
    public void installHandsDownloadedApkToSystemInstaller() throws IOException {
        InstallerActivity activity = launchAndDownload(500);
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL, 500);
        waitForScreen(activity, R.id.rl_install_screen);

        // OK starts the system installer on the file at the request's destination, with the APK
        // MIME type.
        click(activity, R.id.btn_ok);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while the looper is
        // polled.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals(shadowOf(shadowOf(downloadManager()).getRequest(0)).getDestination(), started[0].getData());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
    }
}
