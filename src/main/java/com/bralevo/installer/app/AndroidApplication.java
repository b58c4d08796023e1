/*
 * Builds the Dagger application component once in onCreate, handing this Application to
 * ApplicationModule, and exposes the component so activity-level components can depend on its
 * bindings.
 */
package com.bralevo.installer.app;

import android.app.Application;

import com.bralevo.installer.app.di.components.ApplicationComponent;
import com.bralevo.installer.app.di.components.DaggerApplicationComponent;
import com.bralevo.installer.app.di.modules.ApplicationModule;

public class AndroidApplication extends Application {

    private ApplicationComponent applicationComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The component is built after super.onCreate, so getApplicationComponent returns null if
        // it is called before onCreate has run.
        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
    }

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }
}
