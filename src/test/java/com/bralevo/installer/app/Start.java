package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        InstallerActivity activity = (InstallerActivity) Robolectric.buildActivity(activityClass, launch).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Licensee: " + ((TextView) activity.findViewById(R.id.tv_licensee)).getText());
        ViewGroup holder = activity.findViewById(R.id.main_screen_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                System.out.println("Screen: " + activity.getResources().getResourceEntryName(holder.getChildAt(i).getId()));
                printTexts(holder.getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
