package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Java loader activity, which starts the native Qt program. Here it is a plain
 * Activity, so that MyActivity runs under Robolectric without the Qt libraries.
 */
public class QtActivity extends Activity {
}
