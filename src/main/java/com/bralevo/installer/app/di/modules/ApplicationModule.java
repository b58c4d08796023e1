/*
 * Dagger module that derives the app-wide Context, default SharedPreferences and DownloadManager
 * from the one Application passed in, so each binding is tied to the application rather than to
 * any activity.
 */
package com.bralevo.installer.app.di.modules;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dagger.Module;
import dagger.Provides;

@Module
public class ApplicationModule {

    private final Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    @Provides
    Context provideContext() {
        return application;
    }

    @Provides
    SharedPreferences provideSharedPreferences() {
        // The bindings are unscoped, so this lookup runs again on every injection; it reads the
        // app's default preferences file, the one the tests also read.
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Provides
    DownloadManager provideDownloadManager() {
        // The service is looked up through the Application context on each provision and cast to
        // DownloadManager.
        return (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
