/*
 * Logs the device in with a user code and then opens MainActivity, sharing all state through
 * static Global fields. These fields hold the code, the Wi-Fi and Ethernet MACs, the serial, and
 * the last status and message. They also hold the SharedPreferences handles that onCreate opens.
 * The login button, the restore button and the automatic login at start each call prepareLogin
 * first, which checks connectivity and the code, collects device identifiers and switches to the
 * status panel. A task runs only when it returns true: LoginTask persists the code and identifiers
 * and moves on to MainActivity, while RestoreTask fetches a code into the form.
 */
package com.syrerix.matador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    // UI references.
    public EditText codeInput;
    public Button loginButton;
    public Button restoreButton;
    public LinearLayout formLayout;
    public LinearLayout statusLayout;
    public ProgressBar progressBar;
    public TextView macAddressView;
    public TextView serialNumberView;
    public TextView messageView;

    /**
     * Returns the eth0 MAC, or 02:00:00:00:00:00 when none qualifies. Below API 23 it first tries
     * the sysfs file; then, on any version, it scans the network interfaces for eth0. A candidate
     * counts only if it has 17 characters (six two-digit hex bytes and five colons) and differs
     * from the fallback value.
     */
    @SuppressLint("HardwareIds")
    public static String getEthernetMac() {

        String macAddress = null;

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            try {

                macAddress = readFileText("/sys/class/net/eth0/address");

                if(macAddress.length () == 17) {

                    return macAddress.toUpperCase();
                }

            } catch (Exception e) {
                // do nothing
            }

            if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {

                return macAddress;
            }
        }

        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {

                if (intf.getName().equalsIgnoreCase("eth0")) {

                    byte[] mac = intf.getHardwareAddress();

                    if (mac != null) {
                        // %02X prints each byte as unsigned upper-case hex, so a byte of -84
                        // becomes AC and the result is always 17 characters.
                        macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                    }
                }
            }

        } catch (Exception e) {
            // do nothing
        }

        if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {

            return macAddress;
        }

        return "02:00:00:00:00:00";
    }

    /**
     * Reads the whole file in 4096-character chunks until read returns -1. A file that cannot be
     * opened raises IOException, which both MAC readers catch before falling through to their next
     * source.
     */
    public static String readFileText(String path) throws IOException {

        Reader reader = new FileReader(path);
        StringBuilder builder = new StringBuilder();
        final int bufferLen = 4096;
        char[] chars = new char[bufferLen];

        int len = reader.read(chars);

        while (len >= 0) {

            builder.append(chars, 0, len);

            len = reader.read(chars);
        }

        String fileText = builder.toString();

        reader.close();

        return fileText;
    }

    /**
     * Follows the same search as getEthernetMac but for wlan0. Below API 23 it adds one step: when
     * the sysfs file gives no usable value, it asks WifiManager's connection info. When every
     * source fails it returns 02:00:00:00:00:00.
     */
    @SuppressLint("HardwareIds")
    public String getWifiMac() {

        String macAddress = null;

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            try {

                macAddress = readFileText("/sys/class/net/wlan0/address");

                if (macAddress.length() == 17) {

                    return macAddress.toUpperCase();
                }

            } catch (Exception e) {
                // do nothing
            }

            if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {

                return macAddress;
            }

            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                macAddress = wInfo.getMacAddress();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {

                return macAddress;
            }
        }

        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {

                if (intf.getName().equalsIgnoreCase("wlan0")) {

                    byte[] mac = intf.getHardwareAddress();

                    if (mac != null) {
                        macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                    }
                }
            }

        } catch (Exception e) {
            // do nothing
        }

        if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {

            return macAddress;
        }

        return "02:00:00:00:00:00";
    }

    /**
     * Keeps the status panel and its message on screen for 2 seconds, then swaps back to the form;
     * the 500 ms ticks do nothing. Every failure path and RestoreTask use it so the user can try
     * again.
     */
    public void showFormAfterDelay() {

        CountDownTimer timer = new CountDownTimer(2000, 500 ) {

            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing
            }

            @Override
            public void onFinish() {

                formLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
            }
        };

        timer.start();
    }


    /**
     * Returns a device identifier and never returns null. On API 29 and later it uses ANDROID_ID,
     * otherwise Build.SERIAL. When Build.SERIAL is null, empty or unknown, four system properties
     * are tried in order, each only while nothing usable has been found. A value still unusable
     * becomes the empty string.
     */
    public String getDeviceSerial() {

        String serial = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Android q
            serial = Settings.Secure.getString (getApplicationContext ().getContentResolver (), Settings.Secure.ANDROID_ID);

        } else {

            serial = Build.SERIAL;

            if (serial == null || serial.equals("") || serial.equals("unknown")) {
                try {
                    // SystemProperties is reached by reflection. Any failure is printed and leaves
                    // serial as it was, to be normalised below.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    serial = (String) get.invoke(c, "gsm.sn1");
                    if (serial == null || serial.equals("") || serial.equals("unknown"))
                        serial = (String) get.invoke(c, "ril.serialnumber");
                    if (serial == null || serial.equals("") || serial.equals("unknown"))
                        serial = (String) get.invoke(c, "ro.serialno");
                    if (serial == null || serial.equals("") || serial.equals("unknown"))
                        serial = (String) get.invoke(c, "sys.serialnumber");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (serial == null || serial.equals("") || serial.equals("unknown")) {
            serial = "";
        }

        return serial;
    }

    /**
     * Runs before every server call. It returns false when the device is offline, or on a code
     * login whose code has fewer than 8 characters, such as 7 digits. In that case it shows a
     * message that showFormAfterDelay later hides. On success it leaves the status panel and
     * spinner up for the task the caller starts.
     */
    public boolean prepareLogin(boolean usecode) {

        ConnectivityManager connmngr = (ConnectivityManager) this.getSystemService (Context.CONNECTIVITY_SERVICE);
        boolean isOnline = connmngr.getActiveNetworkInfo () != null && connmngr.getActiveNetworkInfo ().isConnected ();

        if (isOnline == false) {

            formLayout.setVisibility (View.GONE);
            statusLayout.setVisibility (View.VISIBLE);
            progressBar.setVisibility (View.INVISIBLE);
            messageView.setText (R.string.check_internet_connection);

            showFormAfterDelay ();

            return false;
        }

        if (usecode) {

            if (Global.code.length () < 8) {

                formLayout.setVisibility (View.GONE);
                statusLayout.setVisibility (View.VISIBLE);
                progressBar.setVisibility (View.INVISIBLE);
                messageView.setText (R.string.invalid_code);

                showFormAfterDelay ();

                return false;
            }

            // Here we have a valid code, get mac addresses and serial number from first time if needed
            if (Global.ethmac.length() == 0) {

                Global.ethmac = getEthernetMac ();
            }

            if (Global.mac.length() == 0) {

                Global.mac = getWifiMac();
            }

            if (Global.sn.length() == 0) {

                Global.sn = getDeviceSerial ();
            }

        } else {

            // A restore always re-reads the identifiers and clears the code, since RestoreTask
            // supplies a new one.
            Global.ethmac = getEthernetMac ();
            Global.mac = getWifiMac ();
            Global.sn = getDeviceSerial ();
            Global.code = "";
        }

        macAddressView.setText (Global.mac);
        serialNumberView.setText (Global.sn);

        formLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility (View.VISIBLE);
        messageView.setText (R.string.would_you_wait);

        return true;
    }

    /**
     * Wires the buttons and opens the user_info preferences into Global before any task can write
     * to them. It then either logs in again with a stored code or shows the empty form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        formLayout = findViewById(R.id.login_form);
        statusLayout = findViewById(R.id.login_status);
        loginButton = findViewById(R.id.login_ok);
        restoreButton = findViewById(R.id.login_restore);
        progressBar = findViewById(R.id.login_progress);
        messageView = findViewById(R.id.login_message);
        codeInput = findViewById(R.id.login_code);
        macAddressView = findViewById(R.id.macAddress);
        serialNumberView = findViewById(R.id.serialNumber);

        restoreButton.setOnClickListener(view -> {

            boolean allow = prepareLogin (false);

            if (allow) {

                RestoreTask task = new RestoreTask();
                task.execute();
            }
        });

        loginButton.setOnClickListener(view -> {

            // The typed code goes into Global.code before validation, because prepareLogin checks
            // it there.
            Global.code = codeInput.getText().toString();

            boolean allow = prepareLogin(true);

            if (allow) {

                LoginTask task = new LoginTask();
                task.execute();
            }
        });

        Global.spGlobal = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();

        Global.code = Global.spGlobal.getString("code", "");

        // The panel's address is a setting; one already set (e.g. by a test) is kept.
        if (Global.server == null)
            Global.server = getString(R.string.server);

        String tvbox = android.os.Build.MODEL;
        if(!tvbox.equalsIgnoreCase("unknown"))
            Global.model = tvbox;
        else
            Global.model = android.os.Build.PRODUCT;

        // In the shown code only a successful LoginTask stores a code. Its saved MAC and serial
        // are restored here so that prepareLogin(true) keeps them instead of reading the device
        // again.
        if (Global.code.length () != 0) {

            // We have already registered the code, try to login again
            Global.ethmac = Global.spGlobal.getString("eth_mac", "");
            Global.mac = Global.spGlobal.getString("mac", "");
            Global.sn = Global.spGlobal.getString("sn", "");

            codeInput.setText(Global.code);

            boolean allow = prepareLogin (true);

            if (allow) {

                LoginTask task = new LoginTask();
                task.execute();
            }

        } else {

            // Without a code the Global identifiers are cleared so the first login reads them
            // fresh, while the labels show values read directly from the device.
            Global.mac = "";
            Global.sn = "";

            macAddressView.setText(getWifiMac());
            serialNumberView.setText(getDeviceSerial());

            statusLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        codeInput.requestFocus();
    }

    /**
     * Runs the login request off the main thread. Global.status starts at -1, so any failure
     * before a status is parsed sends onPostExecute to its retry branch.
     */
    @SuppressWarnings("deprecation")
    public final class LoginTask extends AsyncTask<String, Void, Boolean> {

        public JSONObject response;

        @Override
        protected Boolean doInBackground(String... params) {

            Global.status = -1;

            try {

                String content = Global.getLogin();

                if (content == null) {

                    Global.msg = "No available networks.";
                    return false;
                }

                // Set before parsing, so a malformed body or one without a message reports this
                // text; a server message replaces it.
                Global.msg = "Invalid data from server";

                response = new JSONObject (content);

                if (response.has ("status")) {

                    Global.status = response.getInt ("status");

                    if (response.has("message")) {

                        Global.msg = response.getString("message");
                    }

                    if (Global.status == 1) {

                        // Only a successful login persists the code and identifiers, and that
                        // stored code is what makes onCreate log in automatically on the next
                        // start.
                        Global.edGlobal.putString ("code", Global.code);
                        Global.edGlobal.putString ("mac", Global.mac);
                        Global.edGlobal.putString ("sn", Global.sn);
                        Global.edGlobal.putString ("exp_date", Global.expire);
                        Global.edGlobal.commit();
                        Global.edGlobal.apply();

                        Global.token = response.getString ("token");
                        Global.expire = response.getString ("expire");


                        // Background image URLs are optional, and an absent key keeps the earlier
                        // value.
                        if (response.has("bg_main")) {
                            Global.bg_main = response.getString("bg_main");
                        }

                        if (response.has("bg_live")) {
                            Global.bg_live = response.getString("bg_live");
                        }

                        if (response.has("bg_movies")) {
                            Global.bg_movies = response.getString("bg_movies");
                        }

                        if (response.has("bg_series")) {
                            Global.bg_series = response.getString("bg_series");
                        }

                        if (response.has("bg_settings")) {
                            Global.bg_settings = response.getString("bg_settings");
                        }

                        // Emptying the cached lists makes each menu fetch again after a login;
                        // LiveMenuActivity starts its load only when Global.liveList is empty.
                        Global.liveList.clear ();
                        Global.movieList.clear ();
                        Global.serieList.clear ();

                        return true;
                    }
                }

            } catch (Exception e) {
                // do nothing
            }

            return false;
        }

        /**
         * Decides by Global.status. On 1 it reads the saved span count (default 5) and player
         * setting (default 0), then replaces this activity with MainActivity. Otherwise it clears
         * mac and sn so the next code login reads them from the device, and returns to the form
         * after 2 seconds.
         */
        @Override
        protected void onPostExecute(Boolean calculation) {

            progressBar.setVisibility (View.INVISIBLE);
            messageView.setText (Global.msg);

            if (Global.status == 1) {

                Global.spanCount = Global.spGlobal.getInt("spanCount", 5);
                Global.player = Global.spGlobal.getInt("player", 0);


                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

            } else {

                Global.mac = "";
                Global.sn = "";

                showFormAfterDelay ();
            }
        }
    }

    /**
     * Requests a code from the server after prepareLogin(false) has refreshed the identifiers and
     * cleared Global.code. On status 1 the returned code goes into Global.code, but it is not
     * saved here; only a later successful login stores it.
     */
    @SuppressWarnings("deprecation")
    public final class RestoreTask extends AsyncTask<String, Void, Boolean> {

        public JSONObject response;

        @Override
        protected Boolean doInBackground(String... params) {

            Global.status = -1;

            try {

                String content = Global.getRestore();

                if (content == null) {

                    Global.msg = "No available networks.";
                    return false;
                }

                Global.msg = "Invalid data from server";

                response = new JSONObject (content);

                if (response.has ("status")) {

                    Global.status = response.getInt ("status");

                    if (response.has("message")) {

                        Global.msg = response.getString("message");
                    }

                    if (Global.status == 1) {

                        Global.code = response.getString("code");

                        return true;
                    }
                }

                return false;

            } catch (Exception e) {
                // do nothing
            }

            return false;
        }

        /**
         * On success the code is put in the input with a congratulation message, ready for the
         * login button. Either way the form returns after 2 seconds.
         */
        @Override
        protected void onPostExecute(Boolean calculation) {

            progressBar.setVisibility (View.INVISIBLE);

            if (Global.status == 1) {

                codeInput.setText(Global.code);
                messageView.setText("F\u00e9licitation! Votre code " + Global.code);

            } else {

                messageView.setText (Global.msg);
            }

            showFormAfterDelay ();
        }
    }
}
