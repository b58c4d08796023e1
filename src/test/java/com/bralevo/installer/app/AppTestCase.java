package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevo.installer.app.utils.InputStreamUtils;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Launches the installer as the launcher does and runs its main looper while it works. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * setup() runs create, start, resume and visible, as a launcher start would.
     */
    static InstallerActivity launch() {
        return Robolectric.buildActivity(InstallerActivity.class).setup().get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static DownloadManager downloadManager() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The shipped config.json as a former launch stored it, with each pair of texts in it replaced. */
    static void useConfig(String... replacements) throws IOException {
        String config = InputStreamUtils.convertStreamToString(app().getAssets().open("config.json"));
        // Pairs of old then new text, each applied to the result of the pairs before it; an odd
        // count throws on the last one.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // commit writes synchronously, so the activity launched next sees these values.
        prefs().edit().putBoolean("FIRST_LAUNCH", false).putString("INSTALLER_CONFIG", config).commit();
    }

    /** Launches with the update info of an APK of the given size already fetched, clicks Download and waits for the loading screen. */
    static InstallerActivity launchAndDownload(long size) {
        // The stored URL is only recorded on the request; the tests play the download themselves.
        prefs().edit().putBoolean("UPDATE_INFO_DOWNLOADED", true).putLong("UPDATE_FILE_SIZE", size)
                .putString("UPDATE_FILE_URL", "http://localhost:8080/Client.apk").commit();
        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);
        click(activity, R.id.btn_download);
        waitForScreen(activity, R.id.rl_loading_screen);
        return activity;
    }

    static AlertDialog shownDialog() {
        // Checks isShowing too, since the latest dialog may be one that was already dismissed.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void idleUntil(BooleanSupplier condition) {
        // A 10-second limit, so a screen that never comes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs what background threads have posted to the main thread so far; the sleep gives
            // them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The id of the screen that main_screen_holder shows, or 0 when it shows none. */
    static int screen(InstallerActivity activity) {
        ViewGroup holder = activity.findViewById(R.id.main_screen_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                return holder.getChildAt(i).getId();
            }
        }
        return 0;
    }

    static void waitForScreen(InstallerActivity activity, int screenId) {
        idleUntil(() -> screen(activity) == screenId);
    }

    /** Clicks as a user does; the main looper then runs what the click posted, as it would on a device. */
    static void click(InstallerActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs posted work once; work that background threads post later needs idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(InstallerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
