package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Launches the installer as the launcher does and runs its main looper while it works. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static InstallerActivity launch() {
        return Robolectric.buildActivity(InstallerActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(InstallerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
