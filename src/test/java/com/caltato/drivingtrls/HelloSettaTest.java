/*
 * This Robolectric test resolves the app's launcher activity from the package manager, runs it
 * through its lifecycle and checks that a resumed HelloSetta results.
 */
package com.caltato.drivingtrls;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelloSettaTest {

    @Test
    public void launcherIntentResumesHelloSetta() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // A null result here means no launcher activity is declared, and the getComponent call
        // below then fails the test.
        Intent launch = packageManager.getLaunchIntentForPackage("com.caltato.drivingtrls");
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() drives create, start, resume and visible, so isResumed can then hold.
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();

        assertTrue(activity instanceof HelloSetta);
        assertTrue(activity.isResumed());
    }
}
