/*
 * Launches LoginActivity through the package's launch intent under Robolectric and checks its
 * first screen: the form shown, the status view hidden, and both device identifiers filled in.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsLoginFormWithMacAndSerial() {
        // ANDROID_ID is set before the activity is built, so the serial view can be matched
        // against this exact string; the MAC is matched against the activity's own getWifiMac
        // rather than a fixed value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syrerix.matador");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
        assertEquals(activity.getWifiMac(), ((TextView) activity.findViewById(R.id.macAddress)).getText().toString());
        assertEquals("a1b2c3d4e5f60718", ((TextView) activity.findViewById(R.id.serialNumber)).getText().toString());
    }
}
