package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /** Launches the app's launcher activity as Android does, from the manifest. */
    static MyActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
    }

    @Test
    public void appStartsMyActivityUnderQtApplication() {
        MyActivity activity = launch();

        assertEquals("com.belrino.tlc", activity.getPackageName());
        assertSame(activity.getApplication(), QtApplication.getAppContext());
        assertEquals(QtApplication.class, activity.getApplication().getClass());
    }
}
