/*
 * Injectable helper that opens the platform package installer on a downloaded APK, using an
 * ACTION_VIEW intent typed as an Android package archive.
 */
package com.bralevo.installer.app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;

public class Navigator {

    @Inject
    public Navigator() {
    }

    /**
     * Hands the downloaded APK to the system installer.
     */
    public void navigateToInstall(Activity activity, String uriToFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uriToFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer activity start in its own task rather than in the caller's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
