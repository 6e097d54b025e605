package org.qtproject.qt5.android.bindings;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Qt's Java loader application. Here it only keeps itself, so that
 * getAppContext() returns the application context.
 */
public class QtApplication extends Application {
    private static QtApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }
}
