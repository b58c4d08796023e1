package com.bralevo.installer.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;

public class InstallerActivityTest extends AppTestCase {

    @Test
    public void launchShowsStartScreenBrandedFromConfig() {
        InstallerActivity activity = launch();
        waitForScreen(activity, R.id.rl_start_screen);

        assertEquals("Acme games", text(activity, R.id.tv_licensee));
        assertEquals("Welcome to Acme Games! Tap Download to get the latest app.", text(activity, R.id.tv_explanation));
        assertEquals(Color.parseColor("#0D47A1"),
                ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tv_explanation)).getCurrentTextColor());
        assertEquals(Color.parseColor("#0D47A1"),
                ((TextView) activity.findViewById(R.id.btn_download)).getCurrentTextColor());
    }
}
