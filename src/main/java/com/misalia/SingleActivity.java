/*
 * Runs the single screen of a VPN client with three backends (OpenConnect, OpenVPN and V2Ray), and
 * swaps between a login layout and a main layout that has home, servers, settings and account
 * frames. Nearly all state sits in static fields on Statics, such as isLogin, isConnecting,
 * isConnected, VPN_TYPE and VPN_CONFIG, and the connect button reads them through a fixed chain of
 * checks. Server cards are built from JSON arrays kept in the "configs" preferences, and tapping a
 * card sets VPN_TYPE and VPN_CONFIG before the button is clicked again in code. After a backend is
 * started, a background thread calls checkConnected every half second until setConnected sets
 * isConnected or 60 rounds pass. A local broadcast receiver lets other components swap layouts,
 * stop or force-stop the VPN, refresh the timer text or recheck the connection.
 */
package com.misalia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.dorrano.core.DorranoService;
import site.dorrano.core.BroadcastNames;
import site.dorrano.core.Encryption;
import site.dorrano.core.Statics;
import site.dorrano.core.VPNStatusChecker;
import site.dorrano.openconnect.VpnProfileOpenconnect;
import site.dorrano.openconnect.core.FragCache;
import site.dorrano.openconnect.core.OpenVpnService;
import site.dorrano.openconnect.core.ProfileManagerOpenconnect;
import site.dorrano.openconnect.core.VPNConnector;

/**
 * Activity that owns every layout swap and VPN start or stop; its methods talk to each other
 * mostly through Statics fields and through the BROADCAST_VPN_STATE local broadcast, which it both
 * sends and receives.
 */
public class SingleActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log call in this class, including the connect-button and start or
     * stop traces.
     */
    private static final String TAG = "VPN";

    /**
     * Template cards from the servers frame. addServer and addPleaseLogin copy their layout
     * params, background, elevation, padding and child views into new cards, so these must be set
     * by initServersFrame before any list is built; until showMainUI has run they are null.
     */
    CardView originalServerCardView, originalPleaseLoginCardView;
    /**
     * Holds the generated server cards; each loadX method clears it before refilling it, so
     * switching tabs replaces the list rather than adding to it.
     */
    LinearLayout serverListLayout;

    /**
     * Registered in init for the BROADCAST_VPN_STATE action only. Each boolean extra is tested on
     * its own, so one intent can carry several flags and they run in the order written; for
     * example ForceStopVPN and RmForceStopVPN together stop the VPN, store true, then store false
     * again.
     */
    BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check repeats the filter, so an intent with another action does nothing
            // here.
            if (Statics.BROADCAST_VPN_STATE.equals(intent.getAction())) {
                if (intent.getBooleanExtra(BroadcastNames.LoadMainUI, false)) {
                    // Both layout flags read the current Statics.Lang, so the chosen language
                    // survives the swap.
                    showMainUI(Statics.Lang);
                }

                if (intent.getBooleanExtra(BroadcastNames.LoadLoginUI, false)) {
                    showLoginUI(Statics.Lang);
                }

                // Plain stop: the backends are stopped but the stored forceStopVPN flag is left as
                // it is.
                if (intent.getBooleanExtra(BroadcastNames.StopVPN, false)) {
                    stopVPN();
                }

                // Force stop also stores forceStopVPN as true, and with it set the connect button
                // refuses to connect until an RmForceStopVPN broadcast clears it.
                if (intent.getBooleanExtra(BroadcastNames.ForceStopVPN, false)) {
                    stopVPN();
                    forceStopVPN(true);
                }

                if (intent.getBooleanExtra(BroadcastNames.RmForceStopVPN, false)) {
                    // Clears only the stored flag; it does not start anything again.
                    forceStopVPN(false);
                }

                if (intent.getBooleanExtra(BroadcastNames.CheckConnected, false)) {
                    // Lets another component ask for a resync of the button and flags with the
                    // real VPN state.
                    checkConnected();
                }

                if (intent.getBooleanExtra(BroadcastNames.SetDisconnected, false)) {
                    // Repaints the disconnected state and clears all four connection flags (the
                    // repaint is skipped while isConnecting is set).
                    setDisconnected();
                }

                if (intent.getBooleanExtra(BroadcastNames.UpdateTimer, false)) {
                    // On a layout without the timer view, findViewById returns null and setText
                    // throws; the catch turns the update into a no-op, for example while the login
                    // layout is shown.
                    try {
                        ((TextView) findViewById(R.id.timerTextView)).setText(Statics.timerString);
                    } catch (Exception ignored) {

                    }
                }

                if (intent.getBooleanExtra(BroadcastNames.SetSupportLink, false)) {
                    // When isHamkar() is false the support label opens SupportURL; when it is
                    // true, only packages whose JNI name contains ".action" get a fixed support
                    // link, and the rest keep the label with no click handler.
                    if (!Statics.isHamkar()) {
                        ((TextView) findViewById(R.id.loginActivitySupport)).setOnClickListener(v -> {
                            Statics.openLink(Statics.SupportURL, SingleActivity.this);
                        });
                    } else {
                        if (Statics.packageNameJNI().contains(".action")) {
                            ((TextView) findViewById(R.id.loginActivitySupport)).setOnClickListener(v -> {
                                Statics.openLink("https://t.me/example_support", SingleActivity.this);
                            });
                        }
                    }
                }

            }
        }
    };

    /**
     * Creates the activity: a rooted device ends the process first, then init loads preferences
     * and state, and the layout is chosen from the login flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // System.exit ends the whole process, so no receiver, preference or layout is set up on a
        // rooted device.
        if (Statics.isDeviceRooted()) {
            System.exit(0);
            return;
        }

        // MAIN
        init();
        // Statics.isLogin was just reloaded from preferences by checkLogin inside init, so this
        // picks the layout from the stored login state.
        if (!Statics.isLogin) {
            showLoginUI(Statics.Lang);
        } else {
            showMainUI(Statics.Lang);
        }

    }

    /**
     * Runs on every return to the screen: login state is reread from preferences, so a logout or
     * lock stored while the activity was away brings up the login layout.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With a stored login this goes on to call Statics.login with the stored username and
        // password, so the credentials are checked again on each resume.
        checkLogin(false);
        if (!Statics.isLogin) {
            showLoginUI(Statics.Lang);
        } else {
            // The connector is static and is created here only when none exists; startOpenconnect
            // replaces it with a new one on every OpenConnect start. Its onUpdate hands service
            // updates to Statics.openconnectUpdateUI with this activity.
            if (Statics.mConn == null) {
                Statics.mConn = new VPNConnector(this, true) {
                    @Override
                    public void onUpdate(OpenVpnService mService) {
                        Statics.openconnectUpdateUI(mService, SingleActivity.this);
                    }
                };
            }
            // A backend may have connected or dropped while the activity was paused, so the button
            // and flags are resynced from the real state.
            checkConnected();
        }

    }

    @Override
    protected void onDestroy() {
        // The receiver is registered in the first step of init, so by the time onDestroy runs it
        // has been registered; unregistering stops broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Order matters: the receiver is registered first so broadcasts sent by later steps are
     * received, and Statics.SharedPref must be assigned before loadApiUrl, checkLogin and the
     * language read, which all read from it.
     */
    private void init() {
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter(Statics.BROADCAST_VPN_STATE));

        // Stores the package name from the JNI side for use elsewhere through Statics.PKG.
        Statics.PKG = Statics.packageNameJNI();
        // deviceID is assigned and then compared with a second getDeviceID result; on a mismatch
        // every activity in the task is finished.
        Statics.deviceID = Statics.getDeviceID(this);
        if (!Statics.deviceID.equals(Statics.getDeviceID(this))) {
            finishAffinity();
            return;
        }

        // Every preference this class reads or writes lives in the private "configs" file opened
        // here.
        Statics.SharedPref = getBaseContext().getSharedPreferences("configs", MODE_PRIVATE);

        // A failed anti-fraud check finishes every activity in the task and the return skips
        // loading config, permissions and login.
        if (antiFraud()) {
            finishAffinity();
            return;
        }

        // LOAD DATA FROM PREF //
        loadApiUrl();

        // askNotificationPermission asks through the result launcher only on API 33 and up;
        // getNotificationPermission calls requestPermissions with request code 1 whenever the
        // permission reads as denied.
        askNotificationPermission();
        getNotificationPermission();

        // Update check runs at each start, before the stored login is checked.
        Statics.checkAppUpdate(this, SingleActivity.this);

        // With no stored login this already swaps to ui_login; onCreate then calls showLoginUI,
        // which swaps again to the layout for the stored language.
        checkLogin(false);

        // Defaults to "EN". Every language check compares against "EN", so any other stored value
        // picks the FA layouts and messages.
        Statics.Lang = Statics.getPref("Lang", "EN");
    }

    /**
     * Reads the stored base URL (an empty string when none has been stored) into
     * Statics.API_BASE_URL before Statics.getApiUrl runs.
     */
    private void loadApiUrl() {

        Statics.API_BASE_URL = Statics.SharedPref.getString("API_BASE_URL", "");
        Statics.getApiUrl();
    }

    /**
     * runOnUiThread runs the action at once when called on the main thread, so findViewById right
     * after changeLayout sees the new views; called from another thread, the swap is only posted
     * and lookups made right after may still hit the old layout.
     */
    private void changeLayout(int layout) {
        runOnUiThread(() -> {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflating with a null parent drops layout params from the root tag; setContentView
            // then gives the root match-parent size.
            View view = inflater.inflate(layout, null);
            setContentView(view);
        });
    }

    /**
     * Only API 33 and up have the runtime notification permission, so older versions leave
     * notificationPermissionGranted unchanged here.
     */
    private void askNotificationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(SingleActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                Statics.notificationPermissionGranted = true;

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                // When the platform wants a rationale shown, the flag is set to false and no
                // dialog is raised, so the connect button's notification check will stop the
                // connect.
                Statics.notificationPermissionGranted = false;

            } else {
                // The user's answer arrives in requestPermissionLauncher, which stores it in
                // notificationPermissionGranted.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

            }
        }

    }

    // Handles the user's response to the notification permission dialog.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The launcher has to be registered while the activity is being created, before it
                // starts, which is why it is a field initializer rather than being made inside
                // askNotificationPermission.
                Statics.notificationPermissionGranted = isGranted;
            });

    /**
     * Uses the older requestPermissions call with request code 1; only the already-granted branch
     * sets notificationPermissionGranted here.
     */
    public void getNotificationPermission() {
        if (ContextCompat.checkSelfPermission(SingleActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(SingleActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            Statics.notificationPermissionGranted = true;
        }
    }

    /**
     * Reloads the cached credentials and account fields into Statics. With showErr false and no
     * stored login it swaps to ui_login and returns without a network call; otherwise it passes
     * the stored username and password to Statics.login with its last argument false. The
     * one-minute timer in setConnected calls it with showErr true, so that path always reaches
     * Statics.login.
     */
    private void checkLogin(boolean showErr) {

        Statics.USERNAME = Statics.SharedPref.getString("username", "");
        Statics.PASSWORD = Statics.SharedPref.getString("password", "");
        Statics.isLogin = Statics.SharedPref.getBoolean("isLogin", false);

        // Defaults when nothing is stored: MultiLogin 0, Locked false and ExpireDate an empty
        // string.
        Statics.MultiLogin = Statics.SharedPref.getInt("MultiLogin", 0);

        Statics.Locked = Statics.SharedPref.getBoolean("Locked", false);
        Statics.ExpireDate = Statics.SharedPref.getString("ExpireDate", "");

        try {
            Statics.isLogin = Statics.SharedPref.getBoolean("isLogin", false);
        } catch (Exception e) {
            e.printStackTrace();
            Statics.isLogin = false;
        }

        // Example: on a fresh install isLogin reads false, so checkLogin(false) shows ui_login and
        // returns, while checkLogin(true) still calls Statics.login with two empty strings.
        if (!Statics.isLogin && !showErr) {
            changeLayout(R.layout.ui_login);
            return;
        }


        Statics.login(Statics.USERNAME, Statics.PASSWORD, SingleActivity.this, SingleActivity.this, false);
    }

    /**
     * Builds the main layout. Only a logged-in session loads configs, registers for cloud messages
     * and loads the server list; a logged-out session still gets the layout, with a "Please Login"
     * card in the servers frame.
     */
    private void showMainUI(String lang) {

        if (Statics.isLogin) {
            // LOAD DATA //
            Statics.loadConfigs(this, SingleActivity.this);

            // FIREBASE CLOUD MESSAGE //
            fcm();

            Statics.loadServerList();
        }

        // Any language other than "EN" gets ui_main_fa.
        if (lang.equals("EN")) {
            changeLayout(R.layout.ui_main);
        } else {
            changeLayout(R.layout.ui_main_fa);
        }

        // The frame set-up below finds views in the new layout, which works because showMainUI is
        // reached on the main thread (from onCreate and from the local broadcast receiver) where
        // changeLayout swaps at once.
        handleFooterMenuBtn();
        initHomeFrame();

        initServersFrame();

        initSettingsFrame();

        initAccountFrame();

        // INVISIBLE hides the links section but keeps its space in the layout.
        if (Statics.isHamkar()) {
            findViewById(R.id.settingUsefulLinkSection).setVisibility(View.INVISIBLE);
            findViewById(R.id.settingUsefulLinkTitle).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds the login layout for the given language and stores that language. The VPN is stopped
     * first, so the login screen is never shown over a running tunnel, and server configs are
     * fetched through Statics.getServerConfigs.
     */
    private void showLoginUI(String lang) {

        // stop vpn
        stopVPN();

        // GET SERVER CONFIGS //
        Statics.getServerConfigs(this, this, true);

        // The EN and FA branches wire the same views; they differ only in the layout, the stored
        // language and the text of the wait toast.
        if (lang.equals("EN")) {
            changeLayout(R.layout.ui_login);

            Statics.Lang = "EN";
            Statics.savePref("Lang", Statics.Lang);

            View passwordField = findViewById(R.id.loginActivityPassword);
            // Hides the soft keyboard when the password field loses focus; an exception from the
            // input method lookup is only logged.
            passwordField.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView signInBtn = findViewById(R.id.loginActivitySignIn);
            signInBtn.setOnClickListener(v -> {
                // isCheckLogin is set while a login check runs, so a second tap during that time
                // only shows a wait toast instead of sending another request. Both inputs are
                // trimmed before being sent.
                if (!Statics.isCheckLogin) {
                    String USERNAME = ((EditText) findViewById(R.id.loginActivityUsername)).getText().toString().trim();
                    String PASSWORD = ((EditText) findViewById(R.id.loginActivityPassword)).getText().toString().trim();
                    Statics.login(USERNAME, PASSWORD, SingleActivity.this, SingleActivity.this, true);
                } else {
                    if (Statics.Lang.equals("EN")) {
                        runOnUiThread(() -> Toast.makeText(this, "Checking username & password, Please wait ...", Toast.LENGTH_SHORT).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "درحال بررسی نام کاربری و رمز عبور، صبر کنید ...", Toast.LENGTH_SHORT).show());
                    }
                }
            });

            // The language icon rebuilds the login layout in the other language, which also stores
            // that language, and then broadcasts SetSupportLink so the receiver wires the support
            // label in the new layout.
            ImageView uiLang = findViewById(R.id.loginUiLang);
            uiLang.setOnClickListener(v -> {
                showLoginUI("FA");
                LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.SetSupportLink, true));
            });

        } else {
            changeLayout(R.layout.ui_login_fa);

            Statics.Lang = "FA";
            Statics.savePref("Lang", Statics.Lang);

            View passwordField = findViewById(R.id.loginActivityPassword);
            passwordField.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView signInBtn = findViewById(R.id.loginActivitySignIn);
            signInBtn.setOnClickListener(v -> {
                // Same double-tap guard as the EN branch; the inputs are trimmed before
                // Statics.login is called with showErr true.
                if (!Statics.isCheckLogin) {
                    String USERNAME = ((EditText) findViewById(R.id.loginActivityUsername)).getText().toString().trim();
                    String PASSWORD = ((EditText) findViewById(R.id.loginActivityPassword)).getText().toString().trim();
                    Statics.login(USERNAME, PASSWORD, SingleActivity.this, SingleActivity.this, true);
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "در حال بررسی نام کاربری و رمز عبور لطفاً صبر کنید", Toast.LENGTH_SHORT).show());
                }
            });

            ImageView uiLang = findViewById(R.id.loginUiLang);
            // Switches back to EN and rewires the support label through the same broadcast.
            uiLang.setOnClickListener(v -> {
                showLoginUI("EN");
                LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.SetSupportLink, true));
            });
        }

    }

    /**
     * Fills the account frame from the Statics fields. A single try covers all views, so one
     * missing view stops the fields after it from being filled.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void refreshAccountStatus() {

        try {
            EditText deviceID = findViewById(R.id.accountFragmentDeviceID);
            // The device ID is read again from Statics.getDeviceID each time rather than taken
            // from Statics.deviceID.
            deviceID.setText(Statics.getDeviceID(this));
            // Gaining focus disables the field, copies its text to the clipboard and shows it in a
            // toast; losing focus enables it again.
            deviceID.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    deviceID.setEnabled(false);
                    String str = deviceID.getText().toString();
                    Statics.copyToClipboard(str, this);
                    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                } else {
                    deviceID.setEnabled(true);
                }
            });


            ((EditText) findViewById(R.id.accountFragmentUsername)).setText(Statics.USERNAME);

            ((EditText) findViewById(R.id.accountFragmentPassword)).setText(Statics.PASSWORD);

            ((EditText) findViewById(R.id.accountFragmentExpireDate)).setText(Statics.ExpireDate);

            ((EditText) findViewById(R.id.accountFragmentMultiLogin)).setText(Statics.MultiLogin + "");

            // This check ignores case, so "en" and "EN" both get the English lock text, unlike the
            // exact "EN" checks elsewhere.
            if (Statics.Lang.equalsIgnoreCase("en")) {
                ((EditText) findViewById(R.id.accountFragmentAccountLocked)).setText(Statics.Locked ? "Locked" : "Not Locked");
            } else {
                ((EditText) findViewById(R.id.accountFragmentAccountLocked)).setText(Statics.Locked ? "مسدود" : "مسدود نیست");
            }

            ((TextView) findViewById(R.id.accountFragmentVersion)).setText("Version " + Statics.AppVersion);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the account fields and wires logout, which stops the VPN first, then calls
     * Statics.logout, then shows the login layout in the current language.
     */
    private void initAccountFrame() {
        refreshAccountStatus();

        findViewById(R.id.accountFragmentLogout).setOnClickListener(v -> {
            stopVPN();
            Statics.logout(SingleActivity.this);
            showLoginUI(Statics.Lang);
        });
    }

    /**
     * Link URLs are reread from preferences each time the main layout is built, with an empty
     * string as default. Each label shows its URL and opens it with ACTION_VIEW; an
     * ActivityNotFoundException, raised when no app handles the URL, is swallowed so the tap does
     * nothing.
     */
    private void initSettingsFrame() {

        Statics.TelegramURL = Statics.SharedPref.getString("TelegramURL", "");
        Statics.WebsiteURL = Statics.SharedPref.getString("WebsiteURL", "");
        Statics.SupportURL = Statics.SharedPref.getString("SupportURL", "");

        TextView supportLink = findViewById(R.id.settingsSupportLink);
        supportLink.setText(Statics.SupportURL);
        supportLink.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Statics.SupportURL));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        });

        TextView telegramLink = findViewById(R.id.settingsTelegramLink);
        telegramLink.setText(Statics.TelegramURL);
        telegramLink.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Statics.TelegramURL));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        });

        TextView websiteLink = findViewById(R.id.settingsWebsiteLink);
        websiteLink.setText(Statics.WebsiteURL);
        websiteLink.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Statics.WebsiteURL));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        });

        // The icon starts from the stored choice. A tap flips the icon, vibrates, flips the flag
        // and writes it with apply, which saves in the background. Only the choice is stored here;
        // KILL_SWITCH_IS_ON is armed by setConnected three seconds after a connection.
        ImageView killSwitch = findViewById(R.id.settingsKillSwitch);

        if (Statics.IS_KILL_SWITCH_SELECTED) {
            killSwitch.setImageResource(R.drawable.aman_ui_toggle_on);
        } else {
            killSwitch.setImageResource(R.drawable.aman_ui_toggle_off);
        }

        killSwitch.setOnClickListener(view -> {

            if (Statics.IS_KILL_SWITCH_SELECTED) {
                killSwitch.setImageResource(R.drawable.aman_ui_toggle_off);
                Statics.vibrate(this);
            } else {
                killSwitch.setImageResource(R.drawable.aman_ui_toggle_on);
                Statics.vibrate(this);
            }

            Statics.IS_KILL_SWITCH_SELECTED = !Statics.IS_KILL_SWITCH_SELECTED;

            SharedPreferences.Editor editor = Statics.SharedPref.edit();
            editor.putBoolean("IS_KILL_SWITCH_SELECTED", Statics.IS_KILL_SWITCH_SELECTED);
            editor.apply();

        });

        // Same toggle pattern as the kill switch; AUTO_RECONNECT_IS_ON is armed by setConnected,
        // not here.
        ImageView autoReconnect = findViewById(R.id.settingsAutoReconnect);

        if (Statics.IS_AUTO_RECONNECT_SELECTED) {
            autoReconnect.setImageResource(R.drawable.aman_ui_toggle_on);
        } else {
            autoReconnect.setImageResource(R.drawable.aman_ui_toggle_off);
        }

        autoReconnect.setOnClickListener(view -> {

            if (Statics.IS_AUTO_RECONNECT_SELECTED) {
                autoReconnect.setImageResource(R.drawable.aman_ui_toggle_off);
                Statics.vibrate(this);
            } else {
                autoReconnect.setImageResource(R.drawable.aman_ui_toggle_on);
                Statics.vibrate(this);
            }

            Statics.IS_AUTO_RECONNECT_SELECTED = !Statics.IS_AUTO_RECONNECT_SELECTED;

            SharedPreferences.Editor editor = Statics.SharedPref.edit();
            editor.putBoolean("IS_AUTO_RECONNECT_SELECTED", Statics.IS_AUTO_RECONNECT_SELECTED);
            editor.apply();

        });

    }

    /**
     * Captures the template cards and the list container, then fills the list. A logged-in session
     * always opens on the V2ray tab, so LastActiveServerType is reset each time the main layout is
     * built.
     */
    private void initServersFrame() {
        this.originalServerCardView = findViewById(R.id.serverCardView);
        this.originalPleaseLoginCardView = findViewById(R.id.plzLoginCard);
        this.serverListLayout = findViewById(R.id.serversList);

        if (Statics.isLogin) {
            Statics.LastActiveServerType = "V2ray";
            setActiveServerType(Statics.LastActiveServerType);
        } else {
            addPleaseLogin();
        }

        // The three type tabs do nothing without a login, leaving the "Please Login" card in
        // place.
        findViewById(R.id.serverTypeV2ray).setOnClickListener(view -> {
            if (Statics.isLogin) {
                setActiveServerType("V2ray");
            }
        });
        findViewById(R.id.serverTypeOpenconnect).setOnClickListener(view -> {
            if (Statics.isLogin) {
                setActiveServerType("Openconnect");
            }
        });
        findViewById(R.id.serverTypeOpenvpn).setOnClickListener(view -> {
            if (Statics.isLogin) {
                setActiveServerType("Openvpn");
            }
        });
    }

    /**
     * Wires the connect button. Each tap walks a fixed chain of checks, and the first one that
     * matches shows its dialog and returns; the one exception is NeedUpdate without ForceUpdate,
     * which shows the update dialog and then carries on to connect.
     */
    @SuppressLint("SetTextI18n")
    private void initHomeFrame() {

        findViewById(R.id.homeConnectBtn).setOnClickListener(view -> {

            Log.d(TAG, "Connect Btn Clicked");
            // need update
            if (Statics.NeedUpdate || Statics.ForceUpdate) {
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("Please Update Application ...")
                            .setNegativeButton("cancel", null)
                            .setPositiveButton("update", (dialogInterface, i) -> {
                                Statics.openLink(Statics.UpdateURL, SingleActivity.this);
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("لطفاً نرم افزار را بروز رسانی کنید ...")
                            .setNegativeButton("لغو", null)
                            .setPositiveButton("بروزسانی", (dialogInterface, i) -> {
                                Statics.openLink(Statics.UpdateURL, SingleActivity.this);
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // Only ForceUpdate blocks the connect; NeedUpdate alone just leaves the dialog on
                // screen.
                if (Statics.ForceUpdate) {
                    stopVPN();
                    return;
                }
            }

            // server list not loaded yet
            if (!Statics.isConnected && !Statics.ServersLoaded && Statics.isLogin) {
                // Runs only when disconnected, logged in and the list is not yet loaded. It waits
                // up to 4 seconds for the list, then loads it anyway, while the user is asked to
                // retry.
                new Thread(() -> {
                    try {
                        for (int i = 0; i < 4; i++) {
                            Thread.sleep(1000);
                            if (Statics.ServersLoaded) break;
                        }
                        Statics.loadServerList();
                    } catch (Exception ignored) {
                    }
                }).start();
                // The dialog shows at once, without waiting for the loader thread, and the return
                // means this tap never connects; the user has to tap again.
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("Loading server list , please try after 3 seconds ...")
                            .setNegativeButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("در حال دریافت لیست سرور ها، لطفاً 3 ثانیه صبر کنید ...")
                            .setNegativeButton("باشه", null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            // check login
            if (!Statics.isLogin) {
                // Stops any VPN, and the dialog's OK button opens the login layout.
                stopVPN();
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("Please Login First ...")
                            .setNegativeButton(android.R.string.ok, (dialogInterface, i) -> showLoginUI(Statics.Lang))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("لطفاً وارد حساب کاربری شوید")
                            .setNegativeButton("باشه", (dialogInterface, i) -> showLoginUI(Statics.Lang))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            if (Statics.Locked) {
                // A locked account is treated like a logged-out one: VPN stopped, OK opens the
                // login layout.
                stopVPN();
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("Your account is locked ...")
                            .setNegativeButton(android.R.string.ok, (dialogInterface, i) -> showLoginUI(Statics.Lang))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("حساب شما قفل شده است")
                            .setNegativeButton("باشه", (dialogInterface, i) -> showLoginUI(Statics.Lang))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            // is connecting
            if (Statics.isConnecting) {
                // change server
                if (Statics.Lang.equals("EN")) {
                    // A tap during a connect attempt only refreshes the label and offers to open
                    // the servers frame; the attempt already running is left alone.
                    setConnecting();
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("Connecting, Please wait ...")
                            .setPositiveButton("Wait", null)
                            .setNegativeButton("Change Server", (dialogInterface, i) -> showServerFrame())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    setConnecting();
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("در حال اتصال, لطفاً صبر کنید ...")
                            .setPositiveButton("باشه", null)
                            .setNegativeButton("تغییر سرور", (dialogInterface, i) -> showServerFrame())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            if (!Statics.notificationPermissionGranted) {
                // Stops any VPN. The OK button broadcasts a "notificationPermission" extra and
                // asks again through askNotificationPermission, which on API below 33 asks
                // nothing.
                stopVPN();
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Alert")
                            .setMessage("VPN need notification access ...")
                            .setNegativeButton("ok", (dialogInterface, i) -> {
                                LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra("notificationPermission", true));
                                askNotificationPermission();
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("اخطار")
                            .setMessage("لطفاً دسترسی نوتفیکیشن را فعال کنید ...")
                            .setNegativeButton("باشه", (dialogInterface, i) -> {
                                LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra("notificationPermission", true));
                                askNotificationPermission();
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            // force stop
            if (Statics.forceStopVPN) {
                // After stopping, isConnecting is set true and the label reads "Connecting".
                // Because the isConnecting check comes earlier in this chain, later taps show the
                // "Connecting" dialog until isConnecting is cleared.
                stopVPN();
                setConnecting();
                Statics.isConnecting = true;
                if (Statics.Lang.equals("EN")) {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("Error")
                            .setMessage("Device FD not found, contact support ...")
                            .setNegativeButton("ok", null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(SingleActivity.this)
                            .setTitle("خطا")
                            .setMessage("Device FD not found, contact support ...")
                            .setNegativeButton("باشه", null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            // not connected
            if (!Statics.isConnected) {
                // Clears any half-started backend before a new attempt. A failure to start
                // DorranoService is ignored.
                stopVPN();

                try {
                    // DorranoService is started for every connect attempt; a failure to start it
                    // does not block the connect.
                    startService(new Intent(SingleActivity.this, DorranoService.class));
                } catch (Exception ignored) {
                }

                // The label and isConnecting are set before any backend starts, so the polling
                // checkConnected calls keep "Connecting" on screen until a backend reports
                // connected.
                setConnecting();
                Statics.isConnecting = true;

                // no server chosen yet: fall back to the default server
                if (Statics.VPN_TYPE == 0) {
                    // VPN_TYPE 0 means no server card has been tapped in this process. The
                    // lower-case DEFAULT_SERVER_TYPE picks a backend and DEFAULT_SERVER_INDEX
                    // picks an entry; for example "openvpn" with index 2 sets VPN_TYPE to OPENVPN
                    // and VPN_CONFIG to the "config" of the third entry in openvpn_servers. The
                    // getXByIndex helpers return an empty string on any failure.
                    switch (Statics.DEFAULT_SERVER_TYPE) {
                        case "openconnect":
                            Statics.VPN_TYPE = Statics.OPENCONNECT;
                            Statics.VPN_CONFIG = getOpenconnectByIndex(Statics.DEFAULT_SERVER_INDEX);
                            break;
                        case "openvpn":
                            Statics.VPN_TYPE = Statics.OPENVPN;
                            Statics.VPN_CONFIG = getOpenvpnByIndex(Statics.DEFAULT_SERVER_INDEX);
                            break;
                        case "v2ray":
                            Statics.VPN_TYPE = Statics.V2RAY;
                            Statics.VPN_CONFIG = getV2rayByIndex(Statics.DEFAULT_SERVER_INDEX);
                            break;
                        default:
                            // An unknown default type opens the servers frame, asks the user to
                            // pick, and clears isConnecting. The code goes on to the permission
                            // step, but with VPN_TYPE still 0 none of the start branches below
                            // match.
                            showServerFrame();
                            if (Statics.Lang.equals("EN")) {
                                new AlertDialog.Builder(SingleActivity.this)
                                        .setTitle("Alert")
                                        .setMessage("Please Select Server First!")
                                        .setNegativeButton(android.R.string.ok, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } else {
                                new AlertDialog.Builder(SingleActivity.this)
                                        .setTitle("اخطار")
                                        .setMessage("لطفاً یک سرور را ابتدا انتخاب کنید!")
                                        .setNegativeButton("باشه", null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                            Statics.isConnecting = false;
                    }
                }

                // Without VPN consent, getVpnPermission shows the system dialog, and
                // activityResultLauncher starts the backend on approval. With consent already
                // given, isFirstTimeVPN is cleared in memory and in preferences so the backend
                // starts right here.
                if (!Statics.IsPreparedForConnection(SingleActivity.this))
                    getVpnPermission();
                else {
                    SharedPreferences.Editor editor = Statics.SharedPref.edit();
                    editor.putBoolean("isFirstTimeVPN", false);
                    editor.apply();
                    Statics.isFirstTimeVPN = false;
                }

                // isFirstTimeVPN is the only gate on the start below; on the very first connect it
                // is still true, so the start is left to the consent result.
                if (!Statics.isFirstTimeVPN) {
                    if (Statics.VPN_TYPE == Statics.OPENCONNECT) {
                        startOpenconnect();
                    } else if (Statics.VPN_TYPE == Statics.OPENVPN) {
                        startOpenvpn();
                    } else if (Statics.VPN_TYPE == Statics.V2RAY) {
                        startV2ray();
                    }
                }

                return;
            }

            // is connected
            Statics.AUTO_RECONNECT_IS_ON = false;
            // A tap while connected disconnects. These three flags are also set inside stopVPN;
            // setting them first means they are already in place if the stop call throws.
            Statics.KILL_SWITCH_IS_ON = false;
            Statics.AUTO_RECONNECT_EXIT = true;
            try {
                stopVPN();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Handles the answer to the system VPN consent dialog launched by getVpnPermission. It is
     * registered as a field for the same reason as the notification launcher.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On approval, isFirstTimeVPN is stored as false so later connects start straight
                // from the button. Clearing isConnecting before setDisconnected lets that call
                // repaint the disconnected state.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    SharedPreferences.Editor editor = Statics.SharedPref.edit();
                    editor.putBoolean("isFirstTimeVPN", false);
                    editor.apply();
                    Statics.isFirstTimeVPN = false;

                    Statics.isConnected = false;
                    Statics.isConnecting = false;
                    setDisconnected();

                    // Clears any leftover backend state before the selected type is started anew,
                    // with the connection's service started again after the stop.
                    stopVPN();
                    startService(new Intent(SingleActivity.this, DorranoService.class));

                    // The backend is chosen from the VPN_TYPE set before the dialog was shown;
                    // VPN_TYPE 0 starts nothing.
                    if (Statics.VPN_TYPE == Statics.V2RAY) {
                        startV2ray();
                    } else if (Statics.VPN_TYPE == Statics.OPENCONNECT) {
                        startOpenconnect();
                    } else if (Statics.VPN_TYPE == Statics.OPENVPN) {
                        startOpenvpn();
                    }
                } else {
                    // Refusal clears isConnecting and repaints the disconnected state; the toast
                    // is English whatever the language.
                    Statics.isConnecting = false;
                    setDisconnected();
                    Toast.makeText(this, "Permission not granted.", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * VpnService.prepare returns null once this app already holds VPN consent, so no dialog is
     * launched then. On API 33 and up it also requests notifications, with request code 101.
     */
    private void getVpnPermission() {

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            activityResultLauncher.launch(intent);
        }

        // notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

    }

    /**
     * Tears down every backend whether or not it is running. Each stop has its own try, so a
     * failure in one (such as a null mConn before any OpenConnect use) does not stop the others.
     * It also broadcasts StopTimer and disarms the auto-reconnect and kill-switch flags.
     */
    private void stopVPN() {
        try {
            stopService(new Intent(SingleActivity.this, DorranoService.class));
        } catch (Exception ignored) {
        }

        LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopTimer, true));
        Log.d(TAG, "function stopVPN()");

        Statics.AUTO_RECONNECT_IS_ON = false;
        Statics.KILL_SWITCH_IS_ON = false;
        Statics.AUTO_RECONNECT_EXIT = true;

        // Stop Openconnect VPN
        try {
            // Each backend flag is cleared before its stop call, so it is false even when the call
            // throws.
            Statics.isOpenconnect = false;
            Statics.mConn.service.stopVPN();
        } catch (Exception ignored) {
        }

        // Stop Openvpn VPN
        try {
            Statics.isOpenvpn = false;
            OpenVPNThread.stop();
        } catch (Exception ignored) {
        }

        // Stop V2ray VPN
        if (Statics.isV2ray || V2rayController.getConnectionState() != AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED) {
            // The V2Ray stop runs when isV2ray is set or the engine is still connecting.
            try {
                Statics.isV2ray = false;
                V2rayController.StopV2ray(this);
            } catch (Exception ignored) {
            }
        }

        // setDisconnected runs only when isConnected was set; otherwise the button keeps whatever
        // state it shows.
        if (Statics.isConnected) {
            setDisconnected();
        }

    }

    /**
     * Stores the force-stop flag both in memory and in preferences, written with apply; the
     * connect button reads only the in-memory copy.
     */
    private void forceStopVPN(boolean forceStop) {
        Statics.forceStopVPN = forceStop;
        SharedPreferences.Editor editor = Statics.SharedPref.edit();
        editor.putBoolean("forceStopVPN", forceStop);
        editor.apply();
    }

    /**
     * Resyncs the UI with the real state. If the system reports no VPN at all, the result is
     * disconnected. Otherwise the three backends are asked in order (OpenConnect, OpenVPN, V2Ray)
     * and the first that reports connected wins; for example an OpenVPN status of "CONNECTED" with
     * a null OpenConnect service clears isOpenconnect and calls setOpenvpnConnected.
     */
    private void checkConnected() {

        if (!VPNStatusChecker.isVpnConnected(SingleActivity.this)) {
            setDisconnected();
            return;
        }

        // Openconnect
        try {
            // A null mConn throws here and the catch just clears isOpenconnect.
            if (Statics.mConn.service != null) {
                Log.d(TAG, "openconnect connection state : " + Statics.mConn.service.getConnectionState());
                // Only the CONNECTED state counts as connected. Any other state also clears
                // isConnected, which the checks for the other two backends do not do.
                if (Statics.mConn.service.getConnectionState() == OpenVpnService.CONNECTED) {
                    setOpenconnectConnected();
                    return;
                } else {
                    Statics.isOpenconnect = false;
                    Statics.isConnected = false;
                }
            } else {
                Statics.isOpenconnect = false;
            }
        } catch (Exception ignored) {
            Statics.isOpenconnect = false;
        }

        // Openvpn
        try {
            // OpenVPN state is compared as the status string; a null status throws and lands in
            // the catch.
            if (OpenVPNService.getStatus().equals("CONNECTED")) {
                setOpenvpnConnected();
                return;
            } else {
                Statics.isOpenvpn = false;
            }
        } catch (Exception ignored) {
            Statics.isOpenvpn = false;
        }

        // V2ray
        try {
            // Only V2RAY_CONNECTED counts; every other V2Ray state clears isV2ray.
            if (AppConfigs.V2RAY_STATES.V2RAY_CONNECTED == V2rayController.getConnectionState()) {
                setV2rayConnected();
                return;
            } else {
                Statics.isV2ray = false;
            }
        } catch (Exception ignored) {
            Statics.isV2ray = false;
        }

        // No backend reported connected. setDisconnected skips the repaint while isConnecting is
        // set, so during a start this keeps the "Connecting" label while each poll clears the
        // flags.
        setDisconnected();

    }

    /**
     * Only the label text changes; the button image and colours stay until setConnected or
     * setDisconnected. A missing label view throws and is only logged.
     */
    private void setConnecting() {
        Statics.isConnecting = true;
        try {
            TextView textView = findViewById(R.id.homeConnectTextView);
            textView.setText("Connecting");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new connector replaces the static one on each start, so UI updates follow the newest
     * service binding. The profile is built from VPN_CONFIG, and its UUID and the stored
     * credentials go to OpenVpnService as intent extras.
     */
    private void startOpenconnect() {

        Statics.mConn = new VPNConnector(SingleActivity.this, true) {
            @Override
            public void onUpdate(OpenVpnService mService) {
                Statics.openconnectUpdateUI(mService, SingleActivity.this);
            }
        };

        // Both caches are set up on every start, before a profile is created from the config.
        ProfileManagerOpenconnect.init(this);
        FragCache.init();

        VpnProfileOpenconnect mProfile = ProfileManagerOpenconnect.create(Statics.VPN_CONFIG);

        Log.d(TAG, "startOpenconnect: start");
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra("app.openconnect.UUID", mProfile.getUUID().toString());
        intent.putExtra("app.openconnect.USERNAME", Statics.USERNAME);
        intent.putExtra("app.openconnect.PASSWORD", Statics.PASSWORD);
        startService(intent);
        Log.d(TAG, "startOpenconnect: end");

        // Polls for up to 60 waits of 500 ms, about 30 seconds, and posts checkConnected to the
        // main thread after each one. setConnected sets isConnected and calls notifyAll on the
        // same class monitor, so the wait ends early and the loop exits; each start method's
        // thread uses this monitor, so all running pollers wake together.
        new Thread(() -> {
            for (int i = 0; i < 60 && !Statics.isConnected; i++) {
                synchronized (SingleActivity.class) {
                    try {
                        SingleActivity.class.wait(500);
                        runOnUiThread(this::checkConnected);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();

    }

    /**
     * Starts the V2Ray engine with this app's own package in the blocked list. VPN_CONFIG goes
     * through Encryption.decryptString with the same key argument used everywhere in this class,
     * then a Base64 decode, before being passed as the config.
     */
    private void startV2ray() {
        V2rayController.init(this, R.raw.ic_notification, "V2ray");
        ArrayList<String> blockedApps = new ArrayList<>();
        blockedApps.add(getPackageName());
        String config = new String(Base64.decode(Encryption.decryptString(Statics.VPN_CONFIG, 3), Base64.DEFAULT));
        V2rayController.StartV2ray(this, "Default", config, blockedApps);

        // Same 30-second poll as the OpenConnect start.
        new Thread(() -> {
            for (int i = 0; i < 60 && !Statics.isConnected; i++) {
                synchronized (SingleActivity.class) {
                    try {
                        SingleActivity.class.wait(500);
                        runOnUiThread(this::checkConnected);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * The OpenVPN config is plain Base64, with no Encryption step as V2Ray has. A parse failure
     * clears isConnecting and sets vpnProfile to null; the checkProfile call below then throws and
     * is caught, so nothing starts, but the polling thread still runs.
     */
    private void startOpenvpn() {
        String ovpnConfig = new String(Base64.decode(Statics.VPN_CONFIG, Base64.DEFAULT));
        try {

            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(ovpnConfig));
            Statics.vpnProfile = cp.convertProfile();

        } catch (IOException | ConfigParser.ConfigParseError e) {
            Statics.isConnecting = false;
            Statics.vpnProfile = null;
            e.printStackTrace();
        }

        Log.d(TAG, "startOpenvpn: start");

        try {

            // checkProfile returns a string resource id; anything other than no_error_found is
            // raised as a RemoteException with that message and ends in the catch below.
            if (Statics.vpnProfile.checkProfile(this) != de.blinkt.openvpn.R.string.no_error_found)
                throw new RemoteException(getString(Statics.vpnProfile.checkProfile(this)));

            Statics.vpnProfile.mName = "openvpn";
            Statics.vpnProfile.mProfileCreator = getPackageName();

            // The stored login credentials are handed to the profile as its username and password.
            Statics.vpnProfile.mUsername = Statics.USERNAME;
            Statics.vpnProfile.mPassword = Statics.PASSWORD;

            // Profile DNS is replaced by two fixed public resolvers.
            Statics.vpnProfile.mDNS1 = "8.8.8.8";
            Statics.vpnProfile.mDNS2 = "1.1.1.1";
            Statics.vpnProfile.mOverrideDNS = true;

            // With mAllowedAppsVpnAreDisallowed set, the app set is treated as apps left out of
            // the tunnel, here only this app, matching the blocked list given to V2Ray.
            Statics.vpnProfile.mAllowedAppsVpnAreDisallowed = true;
            HashSet<String> disallowedApps = new HashSet<>();
            disallowedApps.add(getPackageName());
            Statics.vpnProfile.mAllowedAppsVpn = disallowedApps;

            // The profile is registered as temporary before VPNLaunchHelper starts the service
            // with it.
            ProfileManager.setTemporaryProfile(this, Statics.vpnProfile);
            VPNLaunchHelper.startOpenVpn(Statics.vpnProfile, this);

        } catch (Exception e) {
            Statics.isConnecting = false;
            e.printStackTrace();
        }
        Log.d(TAG, "startOpenvpn: end");
        // Same 30-second poll as the other backends.
        new Thread(() -> {
            for (int i = 0; i < 60 && !Statics.isConnected; i++) {
                synchronized (SingleActivity.class) {
                    try {
                        SingleActivity.class.wait(500);
                        runOnUiThread(this::checkConnected);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Always broadcasts StopTimer and clears isConnected and all three backend flags. The repaint
     * runs only when isConnecting is false, so a poll made during a start leaves the "Connecting"
     * label in place.
     */
    @SuppressLint("SetTextI18n")
    private void setDisconnected() {
        LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopTimer, true));
        if (!Statics.isConnecting) {
            // change home btn disconnected
            try {
                ((ImageView) findViewById(R.id.homeConnectBtn)).setImageResource(R.drawable.aman_ui_disconnect_btn);
                findViewById(R.id.homeConnectionBackground).setBackground(ContextCompat.getDrawable(this, R.drawable.aman_disconnect_btn));
                TextView textView = findViewById(R.id.homeConnectTextView);
                textView.setText("Disconnected");
                textView.setTextColor(ContextCompat.getColor(this, R.color.red));
                // The location label shows the English or FA location field, chosen by the current
                // language.
                TextView textLocation = findViewById(R.id.homeCurrentLocation);
                if (Statics.Lang.equals("EN"))
                    textLocation.setText(Statics.CURRENT_LOCATION);
                else textLocation.setText(Statics.CURRENT_LOCATION_FA);
                textLocation.setTextColor(ContextCompat.getColor(this, R.color.yellow));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Statics.isConnected = false;
        Statics.isOpenconnect = false;
        Statics.isOpenvpn = false;
        Statics.isV2ray = false;
    }

    /**
     * Exactly one backend flag ends up true after each of these three helpers.
     */
    private void setOpenconnectConnected() {
        setConnected();
        Statics.isConnected = true;
        Statics.isOpenconnect = true;
        Statics.isOpenvpn = false;
        Statics.isV2ray = false;
    }

    private void setOpenvpnConnected() {
        setConnected();
        Statics.isConnected = true;
        Statics.isOpenconnect = false;
        Statics.isOpenvpn = true;
        Statics.isV2ray = false;
    }

    private void setV2rayConnected() {
        setConnected();
        Statics.isConnected = true;
        Statics.isOpenconnect = false;
        Statics.isOpenvpn = false;
        Statics.isV2ray = true;
    }

    /**
     * Marks the session connected, wakes the polling threads, starts the timer, repaints the
     * button and schedules the follow-up checks. The polling thread can call this more than once
     * for one connection, and each call schedules its own timers.
     */
    @SuppressLint("SetTextI18n")
    public void setConnected() {

        try {
            // The flags change inside the same monitor the pollers wait on, so a woken poller sees
            // isConnected set.
            synchronized (SingleActivity.class) {
                Statics.isConnecting = false;
                Statics.isConnected = true;
                SingleActivity.class.notifyAll();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // StartTimer is sent only when the timer is not already running, so repeated calls do not
        // start a second one.
        if (!Statics.isTimerRunning) {
            LocalBroadcastManager.getInstance(SingleActivity.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StartTimer, true));
        }

        try {
            ((ImageView) findViewById(R.id.homeConnectBtn)).setImageResource(R.drawable.aman_ui_connected_btn);
            findViewById(R.id.homeConnectionBackground).setBackground(ContextCompat.getDrawable(this, R.drawable.aman_connect_btn));
            TextView textView = findViewById(R.id.homeConnectTextView);
            textView.setText("Connected");
            textView.setTextColor(ContextCompat.getColor(this, R.color.green));
            TextView textLocation = findViewById(R.id.homeCurrentLocation);
            if (Statics.Lang.equals("EN"))
                textLocation.setText(Statics.CURRENT_LOCATION);
            else textLocation.setText(Statics.CURRENT_LOCATION_FA);
            textLocation.setTextColor(ContextCompat.getColor(this, R.color.green));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unless all login checks are skipped or one is already running, a one-shot Timer rechecks
        // the login with showErr true and checks for updates after 60 seconds, and only if the
        // session is still connected then. It runs on the Timer's thread, so changeLayout inside
        // checkLogin posts its swap to the main thread.
        if (!Statics.skipAllLoginCheck && !Statics.isCheckLogin) {

            SingleActivity context = this;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Statics.isConnected) {
                        checkLogin(true);
                        Statics.checkAppUpdate(context, context);
                    }
                }
            }, 60000);
        }

        // Three seconds after connecting, the stored kill-switch and auto-reconnect choices are
        // armed, and only if the session is still connected. Auto-reconnect also clears
        // AUTO_RECONNECT_EXIT, which stopVPN sets again on every stop.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                if (Statics.isConnected) {
                    if (Statics.IS_KILL_SWITCH_SELECTED) {
                        Statics.KILL_SWITCH_IS_ON = true;
                    }
                    if (Statics.IS_AUTO_RECONNECT_SELECTED) {
                        Statics.AUTO_RECONNECT_EXIT = false;
                        Statics.AUTO_RECONNECT_IS_ON = true;
                    }
                }

            }
        }, 3000);

    }

    /**
     * Fetches the cloud-messaging token asynchronously. A failed fetch, or a token that is null or
     * 10 characters or fewer, stores FCM_TOKEN_IS_SEND as false. A token equal to the stored
     * FCM_TOKEN is not sent again; for example a fresh install has an empty stored token, so the
     * first valid token is sent.
     */
    private void fcm() {

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        Statics.savePref("FCM_TOKEN_IS_SEND", false);
                        return;
                    }

                    String token = task.getResult();

                    if (token == null || token.length() <= 10) {
                        Statics.savePref("FCM_TOKEN_IS_SEND", false);
                        Log.d(TAG, "FCM Token empty or null");
                        return;
                    }

                    String FCM_TOKEN = Statics.SharedPref.getString("FCM_TOKEN", "");

                    if (!FCM_TOKEN.equals(token)) {
                        Log.d(TAG, "Send FCM username : " + Statics.USERNAME);
                        Statics.sendFCM(token, true);
                    }

                    Log.d(TAG, "FCM Token " + token);

                });

    }

    /**
     * Wires the four footer icons to the four frame switchers; it needs the main layout to be in
     * place.
     */
    private void handleFooterMenuBtn() {
        ImageView homeIcon = findViewById(R.id.mainActivityFooterHomeIcon);
        homeIcon.setOnClickListener(view -> {
            showHomeFrame();
        });

        ImageView serversIcon = findViewById(R.id.mainActivityFooterServersIcon);
        serversIcon.setOnClickListener(view -> {
            showServerFrame();
        });

        ImageView settingsIcon = findViewById(R.id.mainActivityFooterSettingsIcon);
        settingsIcon.setOnClickListener(view -> {
            showSettingsFrame();
        });

        ImageView accountIcon = findViewById(R.id.mainActivityFooterAccountIcon);
        accountIcon.setOnClickListener(view -> {
            showAccountFrame();
        });

    }

    /**
     * Every frame is hidden first, so exactly one frame is visible after each switch.
     */
    private void showHomeFrame() {
        setAllFrameInvisible();
        findViewById(R.id.homeFrame).setVisibility(View.VISIBLE);
    }

    /**
     * The active tab is applied again first, which reloads that tab's list from preferences before
     * the frame is shown.
     */
    private void showServerFrame() {
        setActiveServerType(Statics.LastActiveServerType);
        setAllFrameInvisible();
        findViewById(R.id.serverFrame).setVisibility(View.VISIBLE);
    }

    private void showSettingsFrame() {
        setAllFrameInvisible();
        findViewById(R.id.settingsFrame).setVisibility(View.VISIBLE);
    }

    /**
     * A locked or logged-out session gets the login layout instead of the account frame, and the
     * account fields are refreshed before the frame is shown.
     */
    private void showAccountFrame() {

        if (Statics.Locked || !Statics.isLogin) {
            showLoginUI(Statics.Lang);
            return;
        }

        refreshAccountStatus();
        setAllFrameInvisible();
        findViewById(R.id.accountFrame).setVisibility(View.VISIBLE);
    }

    /**
     * A single try covers all four frames, so a missing frame view leaves the ones after it
     * unchanged.
     */
    private void setAllFrameInvisible() {
        try {
            findViewById(R.id.homeFrame).setVisibility(View.INVISIBLE);
            findViewById(R.id.serverFrame).setVisibility(View.INVISIBLE);
            findViewById(R.id.settingsFrame).setVisibility(View.INVISIBLE);
            findViewById(R.id.accountFrame).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the OpenConnect list from the plain JSON array in "openconnect_servers". An empty
     * value leaves an empty list; a parse error partway through keeps the cards already added.
     */
    private void loadOpenconnect() {
        serverListLayout.removeAllViews();
        String servers = Statics.SharedPref.getString("openconnect_servers", "");
        if (servers.isEmpty()) return;
        try {
            JSONArray jsonArray = new JSONArray(servers);
            for (int i = 0; i < jsonArray.length(); i++) {
                addServer(jsonArray.getJSONObject(i), Statics.OPENCONNECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static lookup used for the default server. It returns the "config" string at the index, or
     * an empty string when the preference is empty, the index is out of range or the key is
     * missing, since each of these throws a JSONException that is caught.
     */
    public static String getOpenconnectByIndex(int index) {
        String servers = Statics.SharedPref.getString("openconnect_servers", "");
        try {
            JSONArray jsonArray = new JSONArray(servers);
            return jsonArray.getJSONObject(index).getString("config");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same as loadOpenconnect, but for the plain JSON array in "openvpn_servers".
     */
    private void loadOpenvpn() {
        serverListLayout.removeAllViews();
        String servers = Statics.SharedPref.getString("openvpn_servers", "");
        if (servers.isEmpty()) return;
        try {
            JSONArray jsonArray = new JSONArray(servers);
            for (int i = 0; i < jsonArray.length(); i++) {
                addServer(jsonArray.getJSONObject(i), Statics.OPENVPN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as getOpenconnectByIndex, but over "openvpn_servers"; failures give an empty
     * string.
     */
    public static String getOpenvpnByIndex(int index) {
        String servers = Statics.SharedPref.getString("openvpn_servers", "");
        try {
            JSONArray jsonArray = new JSONArray(servers);
            return jsonArray.getJSONObject(index).getString("config");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike the other two lists, "v2ray_servers" is stored encoded: it goes through
     * Encryption.decryptString, then a Base64 decode, and is read as UTF-8 before the JSON array
     * is parsed.
     */
    private void loadV2ray() {
        serverListLayout.removeAllViews();
        String servers = Statics.SharedPref.getString("v2ray_servers", "");
        if (servers.isEmpty()) return;
        try {

            JSONArray jsonArray = new JSONArray(new String(Base64.decode(Encryption.decryptString(servers, 3), Base64.DEFAULT), StandardCharsets.UTF_8));

            for (int i = 0; i < jsonArray.length(); i++) {
                addServer(jsonArray.getJSONObject(i), Statics.V2RAY);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the stored V2Ray list the same way as loadV2ray and returns the "config" of the
     * entry at the index, or an empty string on any failure.
     */
    public static String getV2rayByIndex(int index) {
        String servers = Statics.SharedPref.getString("v2ray_servers", "");
        try {

            JSONArray jsonArray = new JSONArray(new String(Base64.decode(Encryption.decryptString(servers, 3), Base64.DEFAULT), StandardCharsets.UTF_8));

            return jsonArray.getJSONObject(index).getString("config");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds one placeholder card styled like the template. Only the template's TextView children
     * are copied, each with fixed centred text; other children are skipped. A null template throws
     * and is only logged, leaving the list empty.
     */
    private void addPleaseLogin() {
        try {
            // create card view
            CardView cardView = new CardView(this);
            cardView.setVisibility(View.VISIBLE);
            cardView.setLayoutParams(originalPleaseLoginCardView.getLayoutParams());
            cardView.setCardBackgroundColor(originalPleaseLoginCardView.getCardBackgroundColor());
            cardView.setCardElevation(originalPleaseLoginCardView.getCardElevation());
            cardView.setContentPadding(originalPleaseLoginCardView.getContentPaddingLeft(),
                    originalPleaseLoginCardView.getContentPaddingTop(),
                    originalPleaseLoginCardView.getContentPaddingRight(),
                    originalPleaseLoginCardView.getContentPaddingBottom());
            for (int i = 0; i < originalPleaseLoginCardView.getChildCount(); i++) {
                View child = originalPleaseLoginCardView.getChildAt(i);
                // create text view
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(tv.getLayoutParams());
                    textView.setTextColor(tv.getTextColors());
                    textView.setTextSize(16);
                    textView.setTypeface(tv.getTypeface());
                    textView.setText("Please Login ...");
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    cardView.addView(textView);
                }
            }
            serverListLayout.addView(cardView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one server card by copying each template child: a TextView gets the entry's "title",
     * an ImageView gets the drawable named by "countryCode", and any other view becomes a blank
     * view with the same layout params. A JSONException from a missing key drops the whole card,
     * because it is added only at the end.
     */
    private void addServer(JSONObject serverInfo, int serverType) {
        try {
            // create card view
            CardView cardView = new CardView(this);
            cardView.setVisibility(View.VISIBLE);
            cardView.setLayoutParams(originalServerCardView.getLayoutParams());
            cardView.setCardBackgroundColor(originalServerCardView.getCardBackgroundColor());
            cardView.setCardElevation(originalServerCardView.getCardElevation());
            cardView.setContentPadding(originalServerCardView.getContentPaddingLeft(),
                    originalServerCardView.getContentPaddingTop(),
                    originalServerCardView.getContentPaddingRight(),
                    originalServerCardView.getContentPaddingBottom());
            // add views
            for (int i = 0; i < originalServerCardView.getChildCount(); i++) {
                View child = originalServerCardView.getChildAt(i);
                // create text view
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(tv.getLayoutParams());
                    textView.setTextColor(tv.getTextColors());
                    textView.setTextSize(16);
                    textView.setTypeface(tv.getTypeface());
                    textView.setText(serverInfo.getString("title"));
                    cardView.addView(textView);
                }
                // create image view
                else if (child instanceof ImageView) {
                    ImageView iv = (ImageView) child;
                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(iv.getLayoutParams());
                    // The drawable is found by name in this package; for example a countryCode of
                    // "de" looks up the drawable named de.
                    imageView.setImageResource(getResources().getIdentifier(serverInfo.getString("countryCode"), "drawable", getPackageName()));
                    cardView.addView(imageView);
                }
                // blank
                else {
                    View view = new View(this);
                    view.setLayoutParams(child.getLayoutParams());
                    cardView.addView(view);
                }
            }
            // set listener
            if (serverType == Statics.OPENCONNECT) {
                // The OpenConnect and OpenVPN cards keep the JSONObject as their tag. A click
                // parses the tag's text again, sets VPN_CONFIG, the location label with a per-type
                // prefix and VPN_TYPE, then asks whether to connect. Only CURRENT_LOCATION changes
                // here, not CURRENT_LOCATION_FA.
                cardView.setTag(serverInfo);
                cardView.setOnClickListener(view -> {
                    try {
                        JSONObject tagJson = new JSONObject(view.getTag().toString());
                        Statics.VPN_CONFIG = tagJson.getString("config");
                        Statics.CURRENT_LOCATION = "Cisco : " + tagJson.getString("country");
                        ((TextView) findViewById(R.id.homeCurrentLocation)).setText(Statics.CURRENT_LOCATION);
                        Statics.VPN_TYPE = Statics.OPENCONNECT;
                        alertChangeServer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            if (serverType == Statics.OPENVPN) {
                // Same click handling as OpenConnect, with the OpenVPN type and label prefix.
                cardView.setTag(serverInfo);
                cardView.setOnClickListener(view -> {
                    try {
                        JSONObject tagJson = new JSONObject(view.getTag().toString());
                        Statics.VPN_CONFIG = tagJson.getString("config");
                        Statics.CURRENT_LOCATION = "OpenVPN : " + tagJson.getString("country");
                        ((TextView) findViewById(R.id.homeCurrentLocation)).setText(Statics.CURRENT_LOCATION);
                        Statics.VPN_TYPE = Statics.OPENVPN;
                        alertChangeServer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            if (serverType == Statics.V2RAY) {
                // The V2Ray tag holds the entry run through Encryption.encryptString, and the
                // click decrypts it with the same key argument before parsing. The "config" copied
                // into VPN_CONFIG is still in its stored form; startV2ray decrypts and
                // Base64-decodes it.
                cardView.setTag(Encryption.encryptString(serverInfo.toString(), 3));
                cardView.setOnClickListener(view -> {
                    try {
                        JSONObject tagJson = new JSONObject(Encryption.decryptString(view.getTag().toString(), 3));
                        Statics.VPN_CONFIG = tagJson.getString("config");
                        Statics.CURRENT_LOCATION = "Cover+ : " + tagJson.getString("country");
                        ((TextView) findViewById(R.id.homeCurrentLocation)).setText(Statics.CURRENT_LOCATION);
                        Statics.VPN_TYPE = Statics.V2RAY;
                        alertChangeServer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            // The card joins the list only after every key it needs has been read.
            serverListLayout.addView(cardView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * alert when change server
     */
    private void alertChangeServer() {
        // Clears isConnecting before asking, so a later button click is not caught by the
        // "Connecting" branch. On "Yes", stopVPN clears isConnected through setDisconnected, so
        // the click made in code reaches the not-connected branch and starts the newly chosen
        // VPN_TYPE.
        Statics.isConnecting = false;

        if (Statics.Lang.equals("EN")) {
            new AlertDialog.Builder(SingleActivity.this)
                    .setTitle("Alert")
                    .setMessage("Do you want connect to this server now?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> {
                        // CHANGE_SERVER is set and both protection flags are dropped before the
                        // stop, so they are off while the old backend goes down.
                        Statics.CHANGE_SERVER = true;
                        Statics.AUTO_RECONNECT_IS_ON = false;
                        Statics.KILL_SWITCH_IS_ON = false;
                        stopVPN();
                        showHomeFrame();
                        findViewById(R.id.homeConnectBtn).callOnClick();
                    })
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            new AlertDialog.Builder(SingleActivity.this)
                    .setTitle("اخطار")
                    .setMessage("تمایل به تغییر سرور دارید؟")
                    .setNegativeButton("خیر", null)
                    .setPositiveButton("بله", (dialogInterface, i) -> {
                        // Same sequence as the EN dialog; only the text and button order differ.
                        Statics.CHANGE_SERVER = true;
                        Statics.AUTO_RECONNECT_IS_ON = false;
                        Statics.KILL_SWITCH_IS_ON = false;
                        stopVPN();
                        showHomeFrame();
                        findViewById(R.id.homeConnectBtn).callOnClick();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Returns all three type tabs to the unselected style, each in its own try so a missing tab
     * does not stop the others.
     */
    private void setServerTypeBtnToDefault() {
        try {
            TextView tv = findViewById(R.id.serverTypeV2ray);
            tv.setBackground(getDrawable(R.drawable.server_type));
            tv.setTextColor(ContextCompat.getColor(this, R.color.server_type_not_selected));
        } catch (Exception ignored) {
        }
        try {
            TextView tv = findViewById(R.id.serverTypeOpenconnect);
            tv.setBackground(getDrawable(R.drawable.server_type));
            tv.setTextColor(ContextCompat.getColor(this, R.color.server_type_not_selected));
        } catch (Exception ignored) {
        }
        try {
            TextView tv = findViewById(R.id.serverTypeOpenvpn);
            tv.setBackground(getDrawable(R.drawable.server_type));
            tv.setTextColor(ContextCompat.getColor(this, R.color.server_type_not_selected));
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the tab, rebuilds the list for it and highlights it. An unknown type only highlights
     * the V2ray tab: the list is not reloaded and the other tabs are not reset.
     */
    private void setActiveServerType(String serverType) {
        try {
            TextView tv;
            switch (serverType) {
                case "V2ray":
                    Statics.LastActiveServerType = "V2ray";
                    loadV2ray();
                    setServerTypeBtnToDefault();
                    tv = findViewById(R.id.serverTypeV2ray);
                    break;
                case "Openconnect":
                    Statics.LastActiveServerType = "Openconnect";
                    loadOpenconnect();
                    setServerTypeBtnToDefault();
                    tv = findViewById(R.id.serverTypeOpenconnect);
                    break;
                case "Openvpn":
                    Statics.LastActiveServerType = "Openvpn";
                    loadOpenvpn();
                    setServerTypeBtnToDefault();
                    tv = findViewById(R.id.serverTypeOpenvpn);
                    break;
                default:
                    Statics.LastActiveServerType = "V2ray";
                    tv = findViewById(R.id.serverTypeV2ray);
            }
            tv.setBackground(getDrawable(R.drawable.server_type_active));
            tv.setTextColor(ContextCompat.getColor(this, R.color.server_type_selected));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the app label, the icon size and the package name with values from the JNI side or
     * fixed constants, and returns true at the first mismatch, after logging and a toast. The
     * expected icon size depends on the package family; packages outside both families skip the
     * size check.
     */
    private boolean antiFraud() {
        // check label
        if (!Statics.getAppLabel(this).equals(Statics.appLabelJNI())) {
            Log.e(TAG, "LABEL!");
            Toast.makeText(this, "Error: anti fraud", Toast.LENGTH_LONG).show();
            return true;
        }
        // check icon size
        if (Statics.packageNameJNI().contains("com.misalia.action")) {
            if (Statics.checkAppIconSize(this) != 42007) {
                Log.e(TAG, "SIZE!");
                Toast.makeText(this, "Error: anti fraud - " + Statics.checkAppIconSize(this), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        // This family covers packages containing "com.misalia.hmk" and the exact package
        // "com.misalia", with its own fixed icon-size constant.
        if (Statics.packageNameJNI().contains("com.misalia.hmk") || Statics.packageNameJNI().equals("com.misalia")) {
            if (Statics.checkAppIconSize(this) != 13560) {
                Log.e(TAG, "SIZE!");
                Toast.makeText(this, "Error: anti fraud - " + Statics.checkAppIconSize(this), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        // check package name
        if (!Statics.packageNameJNI().equals(getPackageName())) {
            Log.e(TAG, "PACKAGE!");
            Toast.makeText(this, "Error: anti fraud", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

}
