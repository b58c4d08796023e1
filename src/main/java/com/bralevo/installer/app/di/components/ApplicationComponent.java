/*
 * Dagger component over ApplicationModule; dependent components such as ActivityComponent can
 * reach only the three bindings its provision methods expose.
 */
package com.bralevo.installer.app.di.components;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.bralevo.installer.app.di.modules.ApplicationModule;

import dagger.Component;

@Component(modules = ApplicationModule.class)
public interface ApplicationComponent {

    Context context();

    SharedPreferences sharedPreferences();

    DownloadManager downloadManager();
}
