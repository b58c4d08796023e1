/*
 * Starts the installer's launcher activity the way the system would, by resolving it from the
 * package's launch intent. It then waits until main_screen_holder shows a screen and prints the
 * licensee, that screen's resource name and every TextView inside it. printTexts walks the view
 * tree depth first.
 */
package com.bralevo.installer.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the installer in Robolectric as Android's launcher would and prints the screen it shows.
 * Not a test: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent's component, so the manifest's launcher entry
        // decides what starts.
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast requires the launcher activity to be InstallerActivity; any other class throws
        // ClassCastException here.
        InstallerActivity activity = (InstallerActivity) Robolectric.buildActivity(activityClass, launch).setup().get();
        // screen returns 0 until some child of the holder is visible, so this waits for the first
        // screen.
        AppTestCase.idleUntil(() -> AppTestCase.screen(activity) != 0);
        int screen = AppTestCase.screen(activity);
        System.out.println("Licensee: " + ((TextView) activity.findViewById(R.id.tv_licensee)).getText());
        System.out.println("Screen: " + activity.getResources().getResourceEntryName(screen));
        printTexts(activity.findViewById(screen));
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            // Each printed TextView needs an id, because getResourceEntryName throws
            // Resources.NotFoundException for a view without one.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Groups are walked child by child in order, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
