package org.qtproject.qt5.android.bindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: does the host's part, launching MyActivity from the manifest as
 * Android does, and prints what ran. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MyActivity activity = MyActivityTest.launch();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + " under " + activity.getApplication().getClass().getName());
    }
}
