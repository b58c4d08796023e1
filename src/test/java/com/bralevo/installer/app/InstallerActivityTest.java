/*
 * Checks InstallerActivity's launch paths in Robolectric: branding from config.json on the start
 * screen, the support page, handling of a lost network, handing over to an installed client app,
 * and the one-time home screen shortcut. Helpers install a fake client package in the shadow
 * PackageManager, switch the active network through the shadow ConnectivityManager, and collect
 * the shortcut broadcasts that were sent. External storage is mounted before each test, because
 * with an older client installed the installer writes config.json there.
 */
package com.bralevo.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class InstallerActivityTest extends AppTestCase {

    /**
     * Package name of the client app that the installer hands over to.
     */
    private static final String CLIENT = "com.bralevo.nativeclient";
    /**
     * Launcher broadcast action that requests a home screen shortcut.
     */
    private static final String SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Where the installer copies its stored config while an older client is installed; tests check
     * that it appears and is removed.
     */
    private final File externalConfig = new File(Environment.getExternalStorageDirectory(), "config.json");

    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void installClient(int versionCode) {
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        // The version code decides the handover: Model.SUPPORTED_FROM_VERSION starts the client,
        // and one below keeps the installer.
        client.versionCode = versionCode;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        shadowOf(app().getPackageManager()).installPackage(client);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static List<Intent> shortcutBroadcasts() {
        // The shadow application keeps every broadcast sent, so filtering by action counts the
        // shortcut requests across all launches in a test.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> SHORTCUT.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void launchShowsStartScreenBrandedFromConfig() {
        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);

        // Licensee, texts and colours come from the shipped config: #0D47A1 for the background and
        // the Download button's text, white for the explanation.
        assertEquals("Acme games", text(activity, R.id.tv_licensee));
        assertEquals("Welcome to Acme Games! Tap Download to get the latest app.", text(activity, R.id.tv_explanation));
        assertEquals(Color.parseColor("#0D47A1"),
                ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tv_explanation)).getCurrentTextColor());
        assertEquals(Color.parseColor("#0D47A1"),
                ((TextView) activity.findViewById(R.id.btn_download)).getCurrentTextColor());
    }

    @Test
    public void supportLinksOpenSupportPageInInstallerColours() {
        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);
        click(activity, R.id.tv_support_start_screen);

        // The support fragment's view is the layout FragmentSupport builds: child 0 is the title,
        // child 1 the WebView.
        ViewGroup page = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertEquals(Color.parseColor("#0D47A1"), ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) page.getChildAt(0)).getCurrentTextColor());
        assertEquals("http://localhost:8080/support.html", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());

        // A second support link pushes another fragment, so the back stack holds two entries.
        click(activity, R.id.tv_support_install_screen);
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noNetworkShowsDialogWhoseRetryFollowsStatusAgain() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // With a null active network, NetworkUtil reports no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        InstallerActivity activity = launch();
        // Without a network the installer shows the empty screen and the no-network dialog.
        waitForScreen(activity, R.id.rl_empty_screen);
        assertEquals(app().getString(R.string.network_is_not_available), shadowOf(shownDialog()).getMessage().toString());

        // Restoring the network before pressing the button lets the status check pass again, so
        // the app moves to the start screen.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, R.id.rl_start_screen);
    }

    @Test
    public void connectivityBroadcastHidesNetworkDialog() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        waitForScreen(launch(), R.id.rl_empty_screen);
        AlertDialog dialog = shownDialog();

        // The connectivity broadcast alone hides the dialog; the active network is still null at
        // this point.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void connectionLossStopsProgressPollingAndRunningDownloadWaitsForNetwork() {
        InstallerActivity activity = launchAndDownload(100);
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(0);
        shadowOf(request).setTotalSize(100);
        shadowOf(request).setBytesSoFar(10);
        ProgressBar progress = activity.findViewById(R.id.pb_loading);
        // 10 of 100 bytes gives 10 percent, which confirms that polling is running before the
        // network goes.
        idleUntil(() -> progress.getProgress() == 10);

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Losing the network and broadcasting the change must stop the progress polling.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The bytes advance to 90, yet after 2.5 s of looper runs the bar still shows 10.
        shadowOf(request).setBytesSoFar(90);
        long end = System.currentTimeMillis() + 2500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(10, progress.getProgress());

        // With no network, a new launch shows the empty screen and the no-network dialog even
        // though a download is stored.
        waitForScreen(launch(), R.id.rl_empty_screen);
        assertEquals(app().getString(R.string.network_is_not_available), shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void supportedClientAppIsStartedInsteadOfInstaller() {
        installClient(Model.SUPPORTED_FROM_VERSION);
        InstallerActivity activity = launch();

        Intent started = shadowOf(app()).getNextStartedActivity();
        // The installer starts the client's AffiliateTrackingActivity with the stored config JSON
        // as the configJson extra, then finishes.
        assertEquals(new ComponentName(CLIENT, "com.bralevo.nativeclient.affiliate.AffiliateTrackingActivity"),
                started.getComponent());
        assertEquals(prefs().getString("INSTALLER_CONFIG", null), started.getStringExtra("configJson"));
        assertTrue(activity.isFinishing());
        // A supported client leaves no external config copy behind.
        assertFalse(externalConfig.exists());
    }

    @Test
    public void clientAtOldVersionKeepsInstallerUntilNewOneIsInstalled() throws IOException {
        installClient(Model.SUPPORTED_FROM_VERSION - 1);
        // The controller is kept so the same activity can later be stopped and brought back.
        ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        waitForScreen(controller.get(), R.id.rl_start_screen);
        // With an old client, the stored config is written to external storage byte for byte.
        assertEquals(prefs().getString("INSTALLER_CONFIG", ""), new String(Files.readAllBytes(externalConfig.toPath())));

        installClient(Model.SUPPORTED_FROM_VERSION);
        // Stopping and restarting the activity after the newer client is installed removes the
        // external copy and finishes the installer.
        controller.pause().stop().restart().start();
        assertFalse(externalConfig.exists());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void firstLaunchAloneBroadcastsShortcut() {
        // Two launches but a single broadcast: only the first launch requests the shortcut.
        launch();
        launch();
        List<Intent> shortcuts = shortcutBroadcasts();
        assertEquals(1, shortcuts.size());
        // The shortcut carries a name, an icon bitmap and an intent that targets
        // InstallerActivity.
        assertEquals("Acme Games", shortcuts.get(0).getStringExtra("android.intent.extra.shortcut.NAME"));
        assertNotNull(shortcuts.get(0).getParcelableExtra("android.intent.extra.shortcut.ICON", Bitmap.class));
        assertEquals(InstallerActivity.class.getName(), shortcuts.get(0)
                .getParcelableExtra("android.intent.extra.shortcut.INTENT", Intent.class).getComponent().getClassName());
    }

    @Test
    public void configWithoutShortcutBroadcastsNone() throws IOException {
        // useConfig stores this config, with hsWidgetIcon emptied, together with FIRST_LAUNCH set
        // to false.
        useConfig("\"hsWidgetIcon\": \"shourtcut.png\"", "\"hsWidgetIcon\": \"\"");
        waitForScreen(launch(), R.id.rl_start_screen);
        assertTrue(shortcutBroadcasts().isEmpty());
    }
}
