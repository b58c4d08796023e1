/*
 * Adds a home-screen launcher shortcut to InstallerActivity at most once per install by
 * broadcasting the launcher install-shortcut action with a name and an asset icon. It then records
 * in the default shared preferences that this was done, so later calls return early.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bralevo.installer.app.InstallerActivity;

import java.io.IOException;
import java.io.InputStream;

public class InstallerUtils {
	
	/**
	 * Preference key; once it holds true, createShortcutFromInstaller returns without doing
	 * anything.
	 */
	private static String INSTALLER_SHORTCUT_CREATED = "INSTALLER_SHORTCUT_CREATED";

	public static void createShortcutFromInstaller(Context context, String shortcutUrl, String shortcutName) {
		Log.d("InstallerUtils", shortcutUrl+" "+shortcutName);
		// A null or empty URL stops the call before the preference check; otherwise the URL is
		// only logged.
		if (TextUtils.isEmpty(shortcutUrl)) {
			return;
		}
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isShortcutCreated = defaultSharedPreferences.getBoolean(INSTALLER_SHORTCUT_CREATED, false);
		if (isShortcutCreated) {
			return;
		}
		try {
			InputStream iconStream = context.getAssets().open("shourtcut.png");
			Drawable iconDrawable = Drawable.createFromStream(iconStream, null);
			iconStream.close();
			Intent shortcutIntent = new Intent();
			shortcutIntent.setClass(context, InstallerActivity.class);
			// The explicit class plus ACTION_MAIN makes tapping the shortcut open
			// InstallerActivity.
			shortcutIntent.setAction(Intent.ACTION_MAIN);
		
			Intent createShortcutIntent = new Intent();
			createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) iconDrawable).getBitmap());		
			createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
			context.sendBroadcast(createShortcutIntent);
		
			// The flag is set only after the broadcast is sent; an IOException while reading the
			// asset skips this, so a later call tries again.
			defaultSharedPreferences.edit().putBoolean(INSTALLER_SHORTCUT_CREATED, true).commit();
		} catch (IOException e) {

		}
		
	}

}
