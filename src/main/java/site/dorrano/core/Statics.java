/*
 * Holds the app's shared state in public static fields, along with the helpers that act on that
 * state: login and logout, the server list download, the settings fetch, the FCM token upload, the
 * update check and crash log upload, and starting one of three VPN engines. Every network helper
 * runs on a new thread that first waits on the Statics.class monitor until getApiUrl has stored
 * API_BASE_URL and set IS_API_URL_LOADED, so getApiUrl must be called before any of them can make
 * progress. SharedPref must be assigned before savePref, getPref, logout, loadConfigs and the
 * network helpers that persist results are used. Results reach the screens through local
 * broadcasts on BROADCAST_VPN_STATE, whose BroadcastNames extras say what to do, and through
 * toasts posted with runOnUiThread on the Activity passed in.
 */
package site.dorrano.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misalia.R;
import com.misalia.SingleActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import dev.dev7.lib.v2ray.V2rayController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import site.dorrano.openconnect.VpnProfileOpenconnect;
import site.dorrano.openconnect.core.FragCache;
import site.dorrano.openconnect.core.OpenVpnService;
import site.dorrano.openconnect.core.ProfileManagerOpenconnect;
import site.dorrano.openconnect.core.VPNConnector;

/**
 * Has only static members. Fields are read and written from several worker threads without
 * locking, except where a block synchronizes on Statics.class to pair with wait and notifyAll.
 */
public class Statics {


    /**
     * checkAppUpdate fills both values from the installed package info. The version code is kept
     * as a string so it can be appended directly to the update query.
     */
    public static String AppVersion = "",AppVersionCode = "";

    //SHARED PREFS
    public static SharedPreferences SharedPref;

    //Login
    public static String deviceID = "";
    /**
     * isLogin becomes true only after the server accepts a login for an account that is not
     * Locked. isCheckLogin makes login return at once while a check is already running, and every
     * return path of the login worker clears it again.
     */
    public static boolean isLogin = false, isCheckLogin = false;
    /**
     * Any value other than "EN" selects the second-language text in toasts and dialogs.
     */
    public static String Lang = "EN";
    /**
     * login sets the trimmed credentials, and they are then sent with the login, server list and
     * FCM requests and handed to the VPN engines. VPN_CONFIG is decoded per engine: startV2ray
     * decrypts it and then Base64-decodes it, startOpenvpn only Base64-decodes it, and
     * startOpenconnect passes it as given.
     */
    public static String USERNAME = "", PASSWORD = "", VPN_CONFIG;
    /**
     * Taken from the login response. When it is true, login clears isLogin and calls logout.
     */
    public static boolean Locked = false;
    /**
     * Read from the login response and persisted under the key "MultiLogin".
     */
    public static int MultiLogin = 0;
    public static String PKG = "";
    /**
     * startOpenvpn clears this flag when parsing or launching fails. openconnectUpdateUI reads it
     * to decide whether the extra OpenConnect state rules apply.
     */
    public static boolean isConnecting = false;
    /**
     * Always stored as a string, whether the server sends the value as a JSON number or as a
     * string.
     */
    public static String ExpireDate = "";
    /**
     * Compared against OPENVPN, OPENCONNECT and V2RAY. logout sets it to 0, which matches none of
     * them.
     */
    public static int VPN_TYPE;
    /**
     * A successful login response sets this to true inside the synchronized block, and nothing in
     * this class clears it.
     */
    public static boolean skipAllLoginCheck = false;

    // UI
    public static boolean isFirstTimeVPN = true;

    //Network Configs
    public static String API_BASE_URL = "";
    /**
     * Each endpoint path is joined to API_BASE_URL by plain string concatenation, with nothing
     * added between them. For example, a base ending in "/" plus "Users/login" gives
     * base/Users/login, so the fetched base must already end in the separator the server expects.
     */
    public static String API_LOGIN_URL = "Users/login";
    public static String API_UPDATE_URL = "Servers/update";
    public static String API_SERVER_LIST_URL = "server_list_v3.json";
    public static String API_FCM_URL = "Devices/fcm";
    public static String API_CONFIG_URL = "settings.json";
    public static String API_CRASH_URL="Logs/log";
    /**
     * getServerConfigs fills these links and caches them in prefs. loadConfigs reads the cached
     * copies back so the links exist before the next fetch finishes.
     */
    public static String SupportURL = "",TelegramURL = "",WebsiteURL = "";

    /**
     * Gate for every network helper. The waiting threads check it while holding Statics.class and
     * sleep in wait(500), so they wake within half a second or as soon as getApiUrl calls
     * notifyAll. If getApiUrl gives up after ten attempts, the flag stays false and those threads
     * keep polling.
     */
    public static boolean IS_API_URL_LOADED = false;

    /**
     * These methods are declared native, so the matching native library must be loaded before any
     * of them is called, or the call throws UnsatisfiedLinkError.
     */
    public static native String packageNameJNI();
    public static native String apiUrlJNI();
    public static native String appLabelJNI();
    public static native int v2rayUUID();
    /**
     * Returns true when the string from packageNameJNI contains ".hmk" or ".action". The native
     * call can be made twice, because the second check runs only when the first one fails.
     */
    public static boolean isHamkar(){
        return packageNameJNI().contains(".hmk") || packageNameJNI().contains(".action");
    }
    /**
     * The action used for every local broadcast sent from this class. The boolean extra keyed by a
     * BroadcastNames constant tells the receiver what to do, such as StopVPN, LoadLoginUI,
     * LoadMainUI or SetSupportLink.
     */
    public static String BROADCAST_VPN_STATE = "site.dorrano.vpn.BROADCAST_VPN_STATE";



    //VPN
    public static int OPENVPN = 2, OPENCONNECT = 1, V2RAY = 3;
    /**
     * loadServerList sets this to false before downloading and sets it to true only after a
     * non-empty response has been parsed and written to prefs.
     */
    public static boolean ServersLoaded = false;
    /**
     * Both of these values come from the optional defaultServer object in the server list and are
     * persisted alongside it.
     */
    public static int DEFAULT_SERVER_INDEX = 0;
    public static String DEFAULT_SERVER_TYPE = "v2ray";
    /**
     * loadConfigs restores this from prefs and defaults it to false.
     */
    public static boolean forceStopVPN = false;


    // Connection
    public final static String TAG = "VPN";
    /**
     * openconnectUpdateUI sets this to true when the service reports CONNECTED, and logout clears
     * it.
     */
    public static boolean isConnected = false;
    /**
     * Per-engine connection flags. Among them, only isOpenconnect is maintained in this class, by
     * openconnectUpdateUI.
     */
    public static boolean isV2ray = false,isOpenvpn = false,isOpenconnect = false;
    public static String CURRENT_LOCATION = "Smart Connection";
    public static String CURRENT_LOCATION_FA = "اتصال هوشمند";
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * Statics. That thread must therefore have a Looper, normally the main thread, or class
     * initialization throws.
     */
    public static Handler timerHandler = new Handler();
    public static Runnable timerRunnable;
    public static long startTime;
    public static boolean isTimerRunning = false;
    /**
     * startOpenvpn assigns this from the parsed .ovpn text. It stays null when parsing fails.
     */
    public static VpnProfile vpnProfile;
    public static int timerSeconds, timerMinutes, timerHours;
    public static String timerString;
    public static String LastActiveServerType="V2ray";


    //Update
    public static String UpdateURL = "";
    /**
     * checkAppUpdate sets these only when the response has Update set to true. Nothing in this
     * class resets them to false.
     */
    public static boolean ForceUpdate = false, NeedUpdate = false;


    //Others
    public static String CopyRight = "Copyright © 2023 Example Developer <developer@example.com>. All rights reserved.";
    public static boolean notificationPermissionGranted = false;


    //VPN Connector
    public static VPNConnector mConn = null;
    /**
     * The selected toggles are restored from prefs in loadConfigs, with auto-reconnect defaulting
     * to true. FCM_TOKEN_IS_SEND mirrors the pref of the same name, so an upload that did not
     * finish is retried on the next launch.
     */
    public static boolean IS_AUTO_RECONNECT_SELECTED = true,IS_KILL_SWITCH_SELECTED = false,FCM_TOKEN_IS_SEND = false;
    /**
     * logout sets AUTO_RECONNECT_EXIT to true and turns off both of the *_IS_ON flags.
     */
    public static boolean  AUTO_RECONNECT_IS_ON = false, KILL_SWITCH_IS_ON = false, AUTO_RECONNECT_EXIT = false;
    /**
     * The last OpenConnect state seen by openconnectUpdateUI. It starts at DISCONNECTED, so the
     * first state that differs counts as a change.
     */
    public static int mConnectionState = OpenVpnService.DISCONNECTED;
    public static boolean CHANGE_SERVER = false;



    //statics functions

    public static boolean IsPreparedForConnection(Context context){
        // From API 33 on, posting notifications needs a runtime permission. Without it this
        // returns false even if the user has already granted VPN consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                // VpnService.prepare returns null once the user has granted VPN consent to this
                // app, and returns an Intent that asks for consent otherwise.
                return VpnService.prepare(context) == null;
            }
        } else {
            return VpnService.prepare(context) == null;
        }
    }

    public static String getDeviceID(Context context){
        // Prefers ANDROID_ID. Only when that lookup returns null does it build an ID by
        // concatenating build fields without separators, and that value is the same for every
        // device with the same model and OS build.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId!=null){
            return androidId;
        }else{
            return Build.MANUFACTURER + Build.MODEL + Build.VERSION.RELEASE + Build.VERSION.CODENAME + Build.BOARD + Build.VERSION.BASE_OS  ;
        }
    }
    public static String getDeviceModel(){
        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Builds a string such as "Maker : Android 13 : Model1", with the manufacturer, the
        // release and then the model joined by " : ".
        return brand+" : "+ "Android "+android.os.Build.VERSION.RELEASE+" : " +  model;
    }


    /**
     * Needs SharedPref to be set. The first broadcast asks the receiver to stop the tunnel. Stored
     * credentials, the FCM token and the in-memory session state are then cleared, and LoadLoginUI
     * is broadcast last. Only the in-memory kill-switch and reconnect selections change here;
     * their prefs are left alone, so loadConfigs reads back the earlier saved choices.
     */
    public static void logout(Context context){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
        SharedPreferences.Editor editor = SharedPref.edit();
        editor.putBoolean("isLogin",false);
        editor.putBoolean("FCM_TOKEN_IS_SEND",false);
        editor.putString("username","");
        editor.putString("password","");
        editor.putString("FCM_TOKEN","");
        editor.apply();
        isConnected = false;
        isLogin = false;
        Statics.IS_AUTO_RECONNECT_SELECTED = false;
        Statics.IS_KILL_SWITCH_SELECTED = false;
        Statics.KILL_SWITCH_IS_ON = false;
        Statics.AUTO_RECONNECT_IS_ON = false;
        Statics.AUTO_RECONNECT_EXIT = true;
        Statics.FCM_TOKEN_IS_SEND = false;
        Statics.USERNAME = "";
        Statics.PASSWORD = "";
        Statics.VPN_CONFIG = "";
        Statics.VPN_TYPE = 0;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.LoadLoginUI, true));
    }

    /**
     * Returns without doing anything when nobody is logged in, when the token has already been
     * sent and forceReSend is false, when USERNAME is empty, or when the token is shorter than 10
     * characters. For example, a 9-character token is ignored. Otherwise it starts a worker that
     * waits for the API address and then posts the token.
     */
    public static void sendFCM(String FCM_TOKEN,boolean forceReSend){
        if (!isLogin){return;}
        if (!forceReSend){
            if (FCM_TOKEN_IS_SEND){
                return;
            }
        }

        if (USERNAME.isEmpty() || FCM_TOKEN.isEmpty() || FCM_TOKEN.length() < 10){
            return;
        }
        // The flag is cleared and the token stored before the upload starts. If the upload fails
        // or the process dies, the pref still says "not sent", so loadConfigs retries on the next
        // launch.
        Statics.FCM_TOKEN_IS_SEND = false;
        savePref("FCM_TOKEN_IS_SEND",false);
        savePref("FCM_TOKEN",FCM_TOKEN);
        Log.d(Statics.TAG, "Saving FCM Token");

        // Same wait loop as the other helpers: it holds Statics.class, checks IS_API_URL_LOADED,
        // and otherwise releases the monitor for up to 500 ms. An interrupt is swallowed and the
        // loop simply checks again.
        new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }
            String response = "";
            // The flag was cleared before this thread started, so only another sendFCM call that
            // finished first can make it true here. In that case this thread sends nothing.
            if (!FCM_TOKEN_IS_SEND){
                try {

                    // The session is checked again at send time. If logout ran while this thread
                    // was waiting, nothing is posted and the flag stays false.
                    if (isLogin&& !USERNAME.isEmpty() && !PASSWORD.isEmpty() && !deviceID.isEmpty()){
                        // NO_WRAP keeps newlines out of the Base64 token. The token is then
                        // URL-encoded like the other fields, because Base64 output can contain
                        // '+', '/' and '='.
                        String token64 = Base64.encodeToString(FCM_TOKEN.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        URL url = new URL(Statics.API_BASE_URL+Statics.API_FCM_URL);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        postForm(urlConnection, "fcm="+URLEncoder.encode(token64, "UTF-8")+"&deviceID="+URLEncoder.encode(deviceID, "UTF-8")+"&username="+URLEncoder.encode(USERNAME, "UTF-8")+"&password="+URLEncoder.encode(PASSWORD, "UTF-8")+"&deviceModel="+URLEncoder.encode(getDeviceModel(), "UTF-8"));
                        InputStream in = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response+=line;
                        }
                        // The lines are joined without separators before parsing. A body that is
                        // not JSON, or has no "status" key, throws and ends up in the catch below
                        // as a failed send.
                        JSONObject receivedJson = new JSONObject(response);
                        String status = receivedJson.getString("status");
                        // Only an exact "done" marks the token as sent, both in memory and in
                        // prefs. Any other status leaves the flag false for a later retry.
                        if (status.equals("done")){
                            Statics.FCM_TOKEN_IS_SEND = true;
                            savePref("FCM_TOKEN_IS_SEND",true);
                            Log.d(Statics.TAG, "FCM Token sent");
                        }else{
                            Log.d(TAG, "failed to send FCM Token");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(Statics.TAG, "failed to send FCM Token");
                }
            }


        }).start();
    }

    public static void getServerConfigs(Context context, Activity activity){
        // Same as the full overload, but without the SetSupportLink broadcast when it finishes.
        getServerConfigs(context,activity,false);
    }
    /**
     * Fetches the settings JSON with a plain GET and caches the three links. Failures are reported
     * through toasts on the given Activity, which therefore must not be null. An empty body
     * changes nothing and shows no toast.
     */
    public static void getServerConfigs(Context context, Activity activity, boolean sendMSGtoMainUI){
        new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }
            String response = "";
            try {
                URL url = new URL(Statics.API_BASE_URL +Statics.API_CONFIG_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    response+=line;
                }

                // An empty body skips parsing entirely and leaves the cached links as they were.
                if (!response.isEmpty()){
                    JSONObject jObject = new JSONObject(response);
                    // The inner try catches a body that parses but lacks one of the three link
                    // keys. The outer catch covers network errors and bodies that are not JSON.
                    // Both show the same connection-failure toast.
                    try {
                        Statics.SupportURL = jObject.getString("supportLink");
                        Statics.WebsiteURL = jObject.getString("websiteLink");
                        Statics.TelegramURL = jObject.getString("telegramLink");
                        // Links are persisted so that loadConfigs can restore them on the next
                        // launch before this fetch finishes again.
                        SharedPreferences.Editor editor = SharedPref.edit();
                        editor.putString("SupportURL",Statics.SupportURL);
                        editor.putString("WebsiteURL",Statics.WebsiteURL);
                        editor.putString("TelegramURL",Statics.TelegramURL);
                        editor.apply();
                        // The broadcast is sent only after both the fields and the prefs have been
                        // updated, so a receiver that reads SupportURL sees the new value.
                        if (sendMSGtoMainUI){
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.SetSupportLink, true));
                        }

                    }catch (Exception e){
                        if (Lang.equals("EN")){
                            activity.runOnUiThread(() -> Toast.makeText(context, "Error : connection failed", Toast.LENGTH_SHORT).show());
                        }else{
                            activity.runOnUiThread(() -> Toast.makeText(context, "خطا در برقرار ارتباط ...", Toast.LENGTH_SHORT).show());
                        }
                        e.printStackTrace();
                    }

                }


            } catch (Exception e) {
                if (Lang.equals("EN")){
                    activity.runOnUiThread(() -> Toast.makeText(context, "Error : connection failed", Toast.LENGTH_SHORT).show());
                }else{
                    activity.runOnUiThread(() -> Toast.makeText(context, "خطا در برقرار ارتباط ...", Toast.LENGTH_SHORT).show());
                }
                e.printStackTrace();
            }


        }).start();
    }

    /**
     * All three writers call apply, which updates the in-memory prefs at once and writes to disk
     * in the background. Each one needs SharedPref to be set.
     */
    public static void savePref(String key, String value){
        SharedPreferences.Editor editor = SharedPref.edit();
        editor.putString(key,value);
        editor.apply();
    }
    public static void savePref(String key,boolean value){
        SharedPreferences.Editor editor = SharedPref.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }
    public static void savePref(String key,int value){
        SharedPreferences.Editor editor = SharedPref.edit();
        editor.putInt(key,value);
        editor.apply();
    }
    /**
     * The readers return the default when a key is missing. Reading a key with a getter for a
     * different type throws ClassCastException, so each key must always be used with the same
     * type.
     */
    public static String getPref(String key, String defaultValue){
        return SharedPref.getString(key,defaultValue);
    }
    public static boolean getPref(String key,boolean defaultValue){
        return SharedPref.getBoolean(key,defaultValue);
    }
    public static int getPref(String key,int defaultValue){
        return SharedPref.getInt(key,defaultValue);
    }


    /**
     * Validates the credentials on the calling thread and then checks them with the server on a
     * worker thread. The result updates the session fields and prefs, and shows toasts or
     * broadcasts. isAccessed decides whether a successful login broadcasts LoadMainUI. context and
     * activity are used from the worker thread for prefs, toasts and broadcasts.
     */
    public static void login(String username, String password, Context context, Activity activity, boolean isAccessed){
        if (isCheckLogin){
            return;
        }
        isCheckLogin=true;
        // Credentials that are blank after trimming end the login without any network call and
        // reset both flags, so a later call can run.
        if (username.trim().isEmpty() || password.trim().isEmpty()){
            Statics.isCheckLogin = false;
            Statics.isLogin = false;
            return;
        }
        // The trimmed copies are the ones sent to the server. The prefs written on success store
        // the username and password arguments exactly as they were passed.
        Statics.USERNAME = username.trim();
        Statics.PASSWORD = password.trim();
        new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }

            String response = "";
            // Creates the "configs" prefs if SharedPref has not been assigned yet, so the writes
            // further down have somewhere to go.
            if (SharedPref == null) {
                SharedPref = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
            }
            deviceID = getDeviceID(context);
            if (!deviceID.equals(getDeviceID(context))) {
                isCheckLogin = false;
                return;
            }
            // logout can clear the credentials while this thread waits for the API address. In
            // that case the check is abandoned and no request is made.
            if (USERNAME.isEmpty() || PASSWORD.isEmpty()) {
                isCheckLogin = false;
                return;
            }

            try {
                URL url = new URL(Statics.API_BASE_URL + Statics.API_LOGIN_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                postForm(urlConnection, "username=" + URLEncoder.encode(USERNAME, "UTF-8") + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8") + "&deviceID=" + URLEncoder.encode(deviceID, "UTF-8") + "&pkg=" + packageNameJNI());
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                if (!response.isEmpty()) {
                    JSONObject jObject = new JSONObject(response);
                    // Status is compared case-insensitively. "wrong" (split further by MSG),
                    // "multi" and "expired" each end with logout. Any other value, such as
                    // "FirstUse", counts as success. A missing Status or MSG throws and is
                    // reported as a connection error.
                    if (jObject.getString("Status").equalsIgnoreCase("wrong")) {
                        if (jObject.getString("MSG").equalsIgnoreCase("expired")) {
                            if (Lang.equals("EN")) {
                                activity.runOnUiThread(() -> Toast.makeText(context, "Error : Account expired!", Toast.LENGTH_LONG).show());
                            } else {
                                activity.runOnUiThread(() -> Toast.makeText(context, "خطا حساب شما منقضی شده است", Toast.LENGTH_LONG).show());
                            }
                        } else {
                            if (Lang.equals("EN")) {
                                activity.runOnUiThread(() -> Toast.makeText(context, "Error : username or password is wrong!", Toast.LENGTH_LONG).show());
                            } else {
                                activity.runOnUiThread(() -> Toast.makeText(context, "خطا نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_LONG).show());
                            }
                        }
                        // This StopVPN is sent only while connected, and logout sends another one
                        // in every case, so receivers can get the request twice.
                        if (isConnected) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
                        }
                        isLogin = false;
                        isCheckLogin = false;
                        logout(context);
                        return;
                    } else if (jObject.getString("Status").equalsIgnoreCase("multi")) {
                        if (Lang.equals("EN")) {
                            activity.runOnUiThread(() -> Toast.makeText(context, "Error : Multi Login limited!", Toast.LENGTH_LONG).show());
                        } else {
                            activity.runOnUiThread(() -> Toast.makeText(context, "خطا ظرفیت دستگاه های مجاز شما پر شده است", Toast.LENGTH_LONG).show());
                        }
                        isLogin = false;
                        isCheckLogin = false;
                        if (isConnected) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
                        }
                        logout(context);
                        return;
                    } else if (jObject.getString("Status").equalsIgnoreCase("expired")) {
                        if (Lang.equals("EN")) {
                            activity.runOnUiThread(() -> Toast.makeText(context, "Error : Account expired!", Toast.LENGTH_LONG).show());
                        } else {
                            activity.runOnUiThread(() -> Toast.makeText(context, "خطا حساب شما منقضی شده است", Toast.LENGTH_LONG).show());
                        }
                        isLogin = false;
                        isCheckLogin = false;
                        if (isConnected) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
                        }
                        logout(context);
                        return;

                    } else {
                        // Either branch ends with ExpireDate as a string. A "FirstUse" response
                        // reads the value as a number first, for example 30 becomes "30", and
                        // otherwise it is read as a string first, with the other form used as the
                        // fallback.
                        if (jObject.getString("Status").equalsIgnoreCase("FirstUse")){
                            try{ ExpireDate = String.valueOf(jObject.getInt("ExpireDate"));}catch (Exception e){ExpireDate = jObject.getString("ExpireDate");}
                        }else{
                            try{ ExpireDate = jObject.getString("ExpireDate");}catch (Exception e){ExpireDate = String.valueOf(jObject.getInt("ExpireDate"));}
                        }
                        // MultiLogin and Locked are required. If either is missing, the exception
                        // skips everything below and shows the connection-error toast, and isLogin
                        // keeps its previous value.
                        MultiLogin = jObject.getInt("MultiLogin");
                        Locked = jObject.getBoolean("Locked");
                        // notifyAll wakes every thread waiting on Statics.class. This includes the
                        // FCM waiter started by loadConfigs, which then sees isLogin and sends the
                        // token without waiting out its ten seconds.
                        synchronized (Statics.class) {
                            isLogin = !Locked;
                            skipAllLoginCheck = true;
                            Statics.class.notifyAll();
                        }
                    }
                    // isLogin is already false here, because it was set to !Locked above. The
                    // locked case shows its own toast and then logs out instead of persisting
                    // anything.
                    if (Locked) {
                        if (Lang.equals("EN")) {
                            activity.runOnUiThread(() -> Toast.makeText(context, "Error : Account is locked!", Toast.LENGTH_LONG).show());
                        } else {
                            activity.runOnUiThread(() -> Toast.makeText(context, "خطا حساب کاربری شما مسدود است", Toast.LENGTH_LONG).show());
                        }
                        isLogin = false;
                        isCheckLogin = false;
                        logout(context);
                        return;
                    }
                    // Saves the session so it survives a restart. ExpireDate, MultiLogin and
                    // Locked are kept next to the credentials.
                    SharedPreferences.Editor editor = SharedPref.edit();
                    editor.putBoolean("isLogin", isLogin);
                    editor.putString("username", username);
                    editor.putString("password", password);
                    editor.putString("ExpireDate", ExpireDate);
                    editor.putInt("MultiLogin", MultiLogin);
                    editor.putBoolean("Locked", Locked);
                    editor.apply();
                    if (isAccessed) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra(BroadcastNames.LoadMainUI, true));
                    }
                    isCheckLogin = false;
                    return;

                } else {
                    // An empty body is treated as a failed login with no toast. Execution falls
                    // through to the end of the worker, which clears isCheckLogin.
                    isLogin = false;
                }

            } catch (Exception e) {
                // The flag is cleared before the toast is posted, so the user can try again
                // immediately.
                isCheckLogin = false;
                if (Lang.equals("EN")) {
                    activity.runOnUiThread(() -> Toast.makeText(context, "Error : Login Failed (connection error)", Toast.LENGTH_SHORT).show());
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(context, "خطا در برقراری ارتباط  (لاگین)", Toast.LENGTH_LONG).show());
                }
                e.printStackTrace();
                return;
            }
            isCheckLogin = false;

        }).start();

    }

    /**
     * Waits for the API address and then posts the credentials to download the server list, making
     * up to 10 attempts 3 seconds apart. When every attempt fails, that is 10 requests and 9
     * sleeps, about 27 seconds, and ServersLoaded ends false. A network error and an empty body
     * both count as a failed attempt.
     */
    public static void loadServerList(){
        new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }
            Statics.ServersLoaded = false;
            String response;
            int count = 0;
            while (!ServersLoaded){
                response = "";
                try {
                    URL url = new URL(Statics.API_BASE_URL +Statics.API_SERVER_LIST_URL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    postForm(urlConnection, "username="+URLEncoder.encode(USERNAME, "UTF-8")+"&password="+URLEncoder.encode(PASSWORD, "UTF-8")+"&pkg="+packageNameJNI());
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response+=line;
                    }
                    if (!response.isEmpty()){
                        // The body goes through Encryption.decryptString, with the same second
                        // argument 3 that every encrypt and decrypt call here uses, and is then
                        // Base64-decoded before being parsed as JSON.
                        String decryptedResponse = Encryption.decryptString(response, 3);
                        SharedPreferences.Editor editor = SharedPref.edit();
                        JSONObject receivedJson = new JSONObject(new String(Base64.decode(decryptedResponse, Base64.DEFAULT)));
                        // defaultServer is optional. When it is absent, the earlier type and index
                        // stay in both the fields and the prefs.
                        if (!receivedJson.isNull("defaultServer")){
                            JSONObject defaultServerObject = receivedJson.getJSONObject("defaultServer");
                            DEFAULT_SERVER_TYPE = defaultServerObject.getString("type");
                            DEFAULT_SERVER_INDEX = defaultServerObject.getInt("index");
                            editor.putString("DEFAULT_SERVER_TYPE",DEFAULT_SERVER_TYPE);
                            editor.putInt("DEFAULT_SERVER_INDEX",DEFAULT_SERVER_INDEX);
                        }
                        // The V2ray list is stored in encrypted form: the JSON is Base64-encoded
                        // and then passed to encryptString. The OpenConnect and OpenVPN lists are
                        // stored as plain JSON text. A missing or null list is stored as an empty
                        // string, which replaces any older list.
                        if(!receivedJson.isNull("v2ray")){
                            JSONArray v2ray_servers = receivedJson.getJSONArray("v2ray");
                            String v2ray_servers64 = Base64.encodeToString(v2ray_servers.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                            String v2ray_servers_enc = Encryption.encryptString(v2ray_servers64,3);
                            editor.putString("v2ray_servers",v2ray_servers_enc);
                        }else{
                            editor.putString("v2ray_servers","");
                        }

                        if(!receivedJson.isNull("openconnect")){
                            JSONArray openconnect_servers = receivedJson.getJSONArray("openconnect");
                            editor.putString("openconnect_servers", openconnect_servers.toString());
                        }else{
                            editor.putString("openconnect_servers","");
                        }

                        if(!receivedJson.isNull("openvpn")){
                            JSONArray openvpn_servers = receivedJson.getJSONArray("openvpn");
                            editor.putString("openvpn_servers", openvpn_servers.toString());
                        }else{
                            editor.putString("openvpn_servers","");
                        }
                        editor.apply();
                        // Set only after apply, so a reader that sees true also sees the new lists
                        // in SharedPref.
                        Statics.ServersLoaded = true;
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The attempt count is checked before sleeping, so there is no pause after the
                // tenth failure.
                count++;
                try{
                    if (count==10) {
                        Statics.ServersLoaded = false;
                        break;
                    }
                    Thread.sleep(3000);
                }catch (Exception ignored){}
            }


        }).start();
    }

    /**
     * Fetches the API base address from the URL returned by apiUrlJNI, with browser-like headers,
     * making up to 10 attempts 3 seconds apart. This is the only helper that does not wait on
     * IS_API_URL_LOADED, because it is the one that sets it. It needs SharedPref to be set in
     * order to persist the address.
     */
    public static void getApiUrl(){
        new Thread(() -> {
            // Clearing the flag first means that helpers started while a refresh is running wait
            // for the new address instead of using the old one.
            IS_API_URL_LOADED=false;
            String response;
            int count = 0;
            while (!IS_API_URL_LOADED){
                response = "";
                try {
                    URL url = new URL(apiUrlJNI());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:122.0) Gecko/20100101 Firefox/122.0");
                    urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
                    urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response+=line;
                    }
                    if (!response.isEmpty()){
                        // The whole body, joined without line breaks and trimmed, becomes the base
                        // address, so the response must contain nothing but that address.
                        Statics.API_BASE_URL = response.trim();
                        SharedPreferences.Editor editor = SharedPref.edit();
                        editor.putString("API_BASE_URL",Statics.API_BASE_URL);
                        editor.apply();
                        // The address and flag are published while holding the lock that the
                        // waiters use, and notifyAll wakes them at once instead of after their 500
                        // ms timeout.
                        synchronized (Statics.class) {
                            IS_API_URL_LOADED = true;
                            Statics.class.notifyAll();
                        }
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                count++;
                try{
                    if (count==10) {
                        IS_API_URL_LOADED = false;
                        break;
                    }
                    Thread.sleep(3000);
                }catch (Exception ignored){}
            }


        }).start();
    }

    /**
     * Reads the installed version on the calling thread, and returns without any network call if
     * that lookup fails. The worker then asks the server whether an update exists. Update false,
     * or an empty body, does nothing.
     */
    public static void checkAppUpdate(Context context, Activity activity){

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AppVersion = packageInfo.versionName;
            AppVersionCode = String.valueOf(packageInfo.versionCode);
        }catch (Exception e){
            return;
        }
        new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }
            String response = "";
            try {
                // A GET with the values in the query string. AppVersionCode holds only digits, so
                // it is not encoded. deviceID is still empty if login has not run yet.
                URL url = new URL(Statics.API_BASE_URL +Statics.API_UPDATE_URL+"?appVersion="+URLEncoder.encode(AppVersion, "UTF-8")+"&appVersionCode="+AppVersionCode+"&deviceID="+URLEncoder.encode(deviceID, "UTF-8")+"&pkg="+packageNameJNI());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    response+=line;
                }

                if (!response.isEmpty()){
                    JSONObject jObject = new JSONObject(response);
                    boolean update = jObject.getBoolean("Update");
                    if(update){
                        // When ForceUpdate is true, the update URL is opened straight away with no
                        // prompt. Otherwise a toast and a dialog are shown on the UI thread, and
                        // the dialog's positive button opens the URL through openLink.
                        Statics.ForceUpdate = jObject.getBoolean("ForceUpdate");
                        Statics.NeedUpdate = true;
                        Statics.UpdateURL = jObject.getString("URL");

                        if (Statics.ForceUpdate){
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Statics.UpdateURL)));
                        }else{
                            activity.runOnUiThread(() -> {
                                if (Lang.equals("EN")){
                                    Toast.makeText(context, "Alert : Please Update Application!", Toast.LENGTH_SHORT).show();
                                    new AlertDialog.Builder(context)
                                            .setTitle("Alert")
                                            .setMessage("Please Update Application ...")
                                            .setNegativeButton("cancel", null)
                                            .setPositiveButton("update", (dialog, which) -> openLink(Statics.UpdateURL,activity))
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                }else{
                                    Toast.makeText(context, "لطفاً نرم افزار را بروز رسانی کنید", Toast.LENGTH_SHORT).show();
                                    new AlertDialog.Builder(context)
                                            .setTitle("اخطار")
                                            .setMessage("لطفاً نرم افزار را بروز رسانی کنید")
                                            .setNegativeButton("لغو", null)
                                            .setPositiveButton("بروزرسانی", (dialog, which) -> openLink(Statics.UpdateURL,activity))
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                            });
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }).start();
    }
    /**
     * Opens the link in whatever app handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException when no installed app can handle it.
     */
    public static void openLink(String link,Activity activity){
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    // Sends the form in the request body, so that passwords stay out of the request address.
    private static void postForm(HttpURLConnection urlConnection, String form) throws IOException {
        // The method and doOutput must be set before getOutputStream. The body is written and the
        // stream closed before callers call getInputStream, which completes the request. The form
        // is written exactly as given, so callers URL-encode each value themselves.
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        try (OutputStream out = urlConnection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the thread it started, so a caller can join it and wait for the upload to finish.
     * Inside this method the parameter Log hides android.util.Log, so Log here is the message text
     * that goes into the query string. The response is read and then discarded.
     */
    public static Thread sendCrashLog(String Log){
        Thread sender = new Thread(() -> {
            while (true) {
                synchronized (Statics.class) {
                    try {
                        if (Statics.IS_API_URL_LOADED) {
                            break;
                        } else {
                            Statics.class.wait(500);
                        }
                    } catch (InterruptedException ignored) {
                    }

                }
            }
            String response = "";
            try {
                URL url = new URL(Statics.API_BASE_URL +Statics.API_CRASH_URL+"?log="+URLEncoder.encode(Log, "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    response+=line;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        });
        sender.start();
        return sender;
    }


    public static void vibrateConnect(Context context) {
        // In a waveform, the first value is a delay and the rest alternate between on and off.
        // This one starts at once, buzzes 250 ms, pauses 200 ms and buzzes 250 ms.
        // vibrateDisconnect uses the shorter 150/100/150 pattern.
        long[] pattern = new long[]{0, 250, 200, 250};
        vibrateWithPattern(context, pattern);
    }

    public static void vibrateDisconnect(Context context) {
        long[] pattern = new long[]{0, 150, 100, 150};
        vibrateWithPattern(context, pattern);
    }

    /**
     * Does nothing when there is no vibrator service or no vibrator hardware. The -1 repeat index
     * plays the pattern once, through VibrationEffect on API 26+ and through the older long[] call
     * below that.
     */
    public static void vibrateWithPattern(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }
    /**
     * A single 200 ms pulse at default amplitude. Unlike vibrateWithPattern, this method does not
     * check whether the service or the hardware is present.
     */
    public static void vibrate(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(200);
        }
    }

    /**
     * Looks up this app's own ApplicationInfo and returns its label, or "Unknown" when the package
     * lookup fails.
     */
    public static String getAppLabel(Context context){
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        String applicationName =
                (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
        return applicationName;
    }

  /**
   * Opens the raw notification icon and returns the stream's available() estimate of readable
   * bytes. It returns 0 if the resource cannot be opened.
   */
  public static int checkAppIconSize(Context context){
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.ic_notification);
            return inputStream.available();
        }catch (Exception e){
            e.printStackTrace();
        }
      return 0;
  }

    /**
     * Needs SharedPref to be set. The settings fetch starts on its own thread, so the cached links
     * read right after it are in place first and are replaced once the fetch completes. The server
     * list is downloaded here only while the "isV3" pref is false; after this call sets it to
     * true, later calls skip that download.
     */
    public static void loadConfigs(Context context, Activity activity){

        Statics.getServerConfigs(context,activity);
        Statics.TelegramURL = SharedPref.getString("TelegramURL","");
        Statics.WebsiteURL = SharedPref.getString("WebsiteURL","");
        Statics.SupportURL = SharedPref.getString("SupportURL","");
        Statics.IS_KILL_SWITCH_SELECTED = SharedPref.getBoolean("IS_KILL_SWITCH_SELECTED",false);
        Statics.IS_AUTO_RECONNECT_SELECTED = SharedPref.getBoolean("IS_AUTO_RECONNECT_SELECTED",true);
        Statics.forceStopVPN = SharedPref.getBoolean("forceStopVPN",false);
        if (!SharedPref.getBoolean("isV3",false)){
            Statics.ServersLoaded = false;
            Statics.loadServerList();
            savePref("isV3",true);
        }
        Statics.isFirstTimeVPN = SharedPref.getBoolean("isFirstTimeVPN", true);
        boolean FCM_Is_Send = SharedPref.getBoolean("FCM_TOKEN_IS_SEND", false);
        String FCM_TOKEN = SharedPref.getString("FCM_TOKEN", "");
        if (!FCM_Is_Send){
            if (FCM_TOKEN.length()>10){
                // Retries an unsent FCM token after login. Each pass either sends the token, when
                // isLogin is true, or waits up to 10 s on Statics.class, and it gives up after 5
                // passes. For example, with no login at all it ends after about 50 s. Any
                // notifyAll, from getApiUrl or from login, wakes it early and uses up one of the 5
                // passes. Calling sendFCM while holding the lock is fine, because sendFCM only
                // starts a thread.
                new Thread(() -> {
                    int count = 0;
                    while (count<5) {
                        synchronized (Statics.class) {
                            if (isLogin) {
                                // forceReSend is true here because the pref already says the token
                                // was not sent, whatever the in-memory flag says.
                                sendFCM(FCM_TOKEN,true);
                                break;
                            }else{
                                try {
                                    Statics.class.wait(10000);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }

                        count++;

                    }
                }).start();
            }
        }
    }



    public static void startOpenconnect(Context context){
        // The profile manager and FragCache are initialised before create builds a profile from
        // VPN_CONFIG. The service is then started with that profile's UUID and the session
        // credentials as extras.
        ProfileManagerOpenconnect.init(context);
        FragCache.init();
        VpnProfileOpenconnect oc_vpn_profile = ProfileManagerOpenconnect.create(Statics.VPN_CONFIG);
        Log.d(TAG, "startOpenconnect: start");
        Intent startService = new Intent(context, OpenVpnService.class);
        startService.putExtra("app.openconnect.UUID", oc_vpn_profile.getUUID().toString());
        startService.putExtra("app.openconnect.USERNAME", Statics.USERNAME);
        startService.putExtra("app.openconnect.PASSWORD", Statics.PASSWORD);
        context.startService(startService);
        Log.d(TAG, "startOpenconnect: end");
    }

    public static void startV2ray(Context context){
        // Passes the raw notification icon and the "V2ray" label to init. This app's own package
        // goes into the blocked list, so its own traffic is sent outside the tunnel.
        V2rayController.init(context, R.raw.ic_notification,"V2ray");
        ArrayList<String> blockedApps=new ArrayList<>();
        blockedApps.add(context.getPackageName());
        // The config is decrypted with the same second argument 3 used elsewhere and then
        // Base64-decoded to get the text passed to StartV2ray.
        String decryptedConfig = Encryption.decryptString(Statics.VPN_CONFIG, 3);
        V2rayController.StartV2ray(context,"Default", new String(Base64.decode(decryptedConfig, Base64.DEFAULT)), blockedApps);
    }

    public static void startOpenvpn(Context context){
        // OpenVPN configs are only Base64-decoded, with no decryption step.
        String ovpnConfig = new String(Base64.decode(Statics.VPN_CONFIG, Base64.DEFAULT));
        try {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(ovpnConfig));
            Statics.vpnProfile = parser.convertProfile();
        } catch (IOException | ConfigParser.ConfigParseError e) {
            // When parsing fails, vpnProfile is null. The checkProfile call below then throws
            // NullPointerException, which the second catch handles, so nothing is launched and
            // isConnecting ends false.
            Statics.isConnecting =false;
            Statics.vpnProfile = null;
            e.printStackTrace();
        }
        Log.d(TAG, "startOpenvpn: start");
        try {
            // checkProfile returns the resource ID of a message string. Any result other than
            // no_error_found is turned into an exception so that the profile is not launched.
            if (Statics.vpnProfile.checkProfile(context) != de.blinkt.openvpn.R.string.no_error_found) {
                throw new RemoteException("OPENVPN CONFIG ERROR");
            }
            Statics.vpnProfile.mName = "openvpn";
            Statics.vpnProfile.mProfileCreator = context.getPackageName();
            Statics.vpnProfile.mUsername = Statics.USERNAME;
            Statics.vpnProfile.mPassword = Statics.PASSWORD;
            // The profile's DNS servers are replaced with these two fixed addresses because
            // mOverrideDNS is true.
            Statics.vpnProfile.mDNS1 = "8.8.8.8";
            Statics.vpnProfile.mDNS2 = "1.1.1.1";
            Statics.vpnProfile.mOverrideDNS =true;
            // This flag turns the app set into an exclusion list. Adding this package sends the
            // app's own traffic outside the tunnel, as startV2ray does.
            Statics.vpnProfile.mAllowedAppsVpnAreDisallowed =true;
            HashSet<String> disallowedApps = new HashSet<>();
            disallowedApps.add(context.getPackageName());
            Statics.vpnProfile.mAllowedAppsVpn = disallowedApps;
            // The profile is registered as temporary before it is launched.
            ProfileManager.setTemporaryProfile(context, Statics.vpnProfile);
            VPNLaunchHelper.startOpenVpn(Statics.vpnProfile, context);
        } catch (Exception e) {
            Statics.isConnecting = false;
            e.printStackTrace();
        }
        Log.d(TAG, "startOpenvpn: end");
    }

    /**
     * Polls the OpenConnect service state and keeps isOpenconnect and isConnected in line with it,
     * calling startActiveDialog on every poll. mConnectionState is updated only when the state
     * changes. When it has not changed, the stored state alone decides the flag.
     */
    public static void openconnectUpdateUI(OpenVpnService openVpnService, Context context){
        try {
            int state = openVpnService.getConnectionState();
            openVpnService.startActiveDialog(context);
            if (mConnectionState!=state){
                // The literal states 1 and 4 clear the flag, exactly as the code compares them.
                if (state==1){
                    isOpenconnect=false;
                }

                if (state==4){
                    isOpenconnect=false;
                }

                if (state==OpenVpnService.CONNECTED){
                    isConnected=true;
                    isOpenconnect = true;
                }

                // With OpenConnect selected and no connect in progress, a change into DISCONNECTED
                // or out of DISCONNECTED clears the flag. For example, a jump from DISCONNECTED
                // straight to CONNECTED sets the flag and then clears it here. The next poll sees
                // no change and sets it back to true, because the stored state is CONNECTED.
                if (Statics.VPN_TYPE==OPENCONNECT && !isConnecting){
                    if (state==OpenVpnService.DISCONNECTED){
                        isOpenconnect=false;
                    }else if (mConnectionState==OpenVpnService.DISCONNECTED) {
                        isOpenconnect=false;
                    }
                }

                mConnectionState = state;
            }else{
                if (mConnectionState==OpenVpnService.CONNECTED){
                    isConnected=true;
                    isOpenconnect = true;
                }else{
                    isOpenconnect=false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Posts a notification that opens SingleActivity. On API 26+ it creates or updates the
     * "my_notification" channel first. The ID is the current epoch second modulo
     * Integer.MAX_VALUE, so two notifications posted within the same second share an ID, and the
     * second one replaces the first.
     */
    public static void sendLocalNotification(String title, String msg, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SingleActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses request code 0 with the same target Intent. FLAG_ONE_SHOT lets the
        // PendingIntent fire once, and it is immutable as required on newer API levels.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String NOTIFICATION_CHANNEL_ID = "my_notification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "n_channel", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setDescription("description");
            notificationChannel.setName("Channel Name");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.raw.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.raw.ic_notification))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setColor(Color.parseColor("#3F5996"));
        notificationManager.notify((int)(new Date().getTime()/1000L % Integer.MAX_VALUE), builder.build());
    }
    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is always labelled "DeviceID", whatever text is copied. When there is no
        // clipboard service, the call silently does nothing.
        ClipData clip = ClipData.newPlainText("DeviceID", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
    public static void playSound(Context context){
        // Each call creates its own player, so calls that overlap play at the same time. The
        // completion listener releases each player once its sound ends.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.ding_sound);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }



    public static void runCMD(String cmd){
        try
        {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so quotes, pipes and redirects are not interpreted. Only standard output is echoed.
            // Standard error is never read, and an IOException becomes an unchecked
            // RuntimeException.
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
            reader.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }



    public static void ls(String path){
        try
        {
            // The path is appended to "ls -h" and split on whitespace, so a path that contains
            // spaces turns into several arguments.
            Process process = Runtime.getRuntime().exec("ls -h "+path);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
            reader.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }



    public static String getLibraryDirectory(Context context) {
        // Appends "/lib" to the app's nativeLibraryDir, giving a directory below it rather than
        // nativeLibraryDir itself.
        return getBaseDirectory(context) + "/lib";
    }

    public static String getBaseDirectory(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }






    public static void displayFiles(AssetManager mgr, String path) {
        try {
            // Logs each entry under path and then recurses into it. For a file, list returns an
            // empty array, so recursion stops there. For example, "web" logs "web/index.html" and
            // then finds nothing below it. A listing error is logged instead of thrown.
            String list[] = mgr.list(path);
            if(list!=null) {
                for (int i = 0; i < list.length; ++i) {
                    Log.v("Assets:", path+"/"+list[i]);
                    displayFiles(mgr, path + "/" + list[i]);
                }
            }
        } catch (IOException e) {
            Log.v("List error:", "can't list" + path);
        }
    }


    //ROOT DETECTION
    public static boolean isDeviceRooted() {
        // The checks short-circuit in order: the build tag, then known su locations, then "which
        // su". The first one that matches returns true.
        return checkTestKeys() || checkSuPaths() || checkWhichSu();
    }

    private static boolean checkTestKeys() {
        String buildTags = android.os.Build.TAGS;
        // True when the OS build tags contain "test-keys". A null TAGS value counts as false.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkSuPaths() {
        // True as soon as any one of these fixed paths exists.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
    private static boolean checkWhichSu() {
        Process process = null;
        try {
            // Any line of output from "which su" counts as su being present. Any failure,
            // including a missing which binary, counts as not rooted. The finally block destroys
            // the child process in every case.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

}
