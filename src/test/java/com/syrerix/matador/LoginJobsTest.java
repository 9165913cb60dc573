/*
 * Drives LoginActivity's three login paths under Robolectric: a typed code, the restore button,
 * and a code saved in preferences. Each path ends in a refusal message from the panel, so every
 * test reads messageView, waits for the reply text, checks that no activity was started, and then
 * sees the form return through assertFormBackAfterDelay. Global's identifier fields are static and
 * read by the activity, so setUp blanks them before each test to keep earlier values out of the
 * expected messages.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Login, restore and the login of a saved code; the panel stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.usePanel();
        Global.code = Global.mac = Global.ethmac = Global.sn = "";
    }

    private String message() {
        return login.messageView.getText().toString();
    }

    /**
     * After a refusal the form is hidden at once and comes back within two seconds of main-looper
     * time with the status view hidden again; idling the looper is what runs that delayed step.
     */
    private void assertFormBackAfterDelay() {
        assertEquals(View.GONE, login.formLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, login.formLayout.getVisibility());
        assertEquals(View.GONE, login.statusLayout.getVisibility());
    }

    @Test
    public void loginChecksCodeAndNetworkThenShowsThePanelsRefusal() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Seven digits fail the code check with invalid_code, while the eight digits below go on
        // to the panel.
        login.codeInput.setText("1234567");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.invalid_code), message());
        assertFormBackAfterDelay();

        login.codeInput.setText("12345678");
        login.loginButton.performClick();
        // The MAC view already matches getWifiMac right after the click, before the reply is
        // awaited.
        assertEquals(login.getWifiMac(), login.macAddressView.getText().toString());
        TestSupport.waitUntil(() -> message().equals("Code 12345678 has no active subscription"
                + " (MAC " + login.getWifiMac() + ", serial " + login.getDeviceSerial() + ", model " + Build.MODEL + ")"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFormBackAfterDelay();

        // With no active network and the still-valid eight-digit code, the click ends in
        // check_internet_connection instead of a refusal from the panel.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.check_internet_connection), message());
        assertFormBackAfterDelay();
    }

    @Test
    public void restoreSendsTheDeviceMacAndShowsThePanelsRefusal() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.restoreButton.performClick();
        TestSupport.waitUntil(() -> message().equals("No subscription is registered for MAC " + login.getWifiMac()
                + " (serial " + login.getDeviceSerial() + ", model " + Build.MODEL + ")"));
        assertFormBackAfterDelay();
    }

    @Test
    public void savedCodeLogsInAtOnceWithTheSavedIdentifiers() throws Exception {
        // commit writes synchronously, so the saved code, MAC and serial are in user_info before
        // onCreate; the views then show the saved values rather than the device's, and the login
        // starts without a click.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("code", "87654321").putString("mac", "AA:BB:CC:DD:EE:FF").putString("sn", "saved-sn").commit();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("AA:BB:CC:DD:EE:FF", login.macAddressView.getText().toString());
        assertEquals("saved-sn", login.serialNumberView.getText().toString());
        TestSupport.waitUntil(() -> message().equals("Code 87654321 has no active subscription"
                + " (MAC AA:BB:CC:DD:EE:FF, serial saved-sn, model " + Build.MODEL + ")"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFormBackAfterDelay();
    }
}
