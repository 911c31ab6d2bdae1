/*
 * Checks the screens through their views: the login screen's language switch and support link,
 * then the settings, servers and account frames of the main screen after signInToMain. Frames are
 * switched by clicking footer icons, and links are checked through the VIEW intents that
 * openedUrls drains. Toggle states are read from the resource id each ImageView's drawable was
 * created from. One test gives the app a local HTTP server that answers with a body that is not a
 * list, to check that the stored server list survives it.
 */
package com.misalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import site.dorrano.core.BroadcastNames;
import site.dorrano.core.Statics;

/** The login screen's language switch and support link, and the frames of the main screen. */
public class ScreensTest extends AppTestBase {

    @Test
    public void languageSwitchAndSupportLink() {
        launch();
        activity.findViewById(R.id.loginUiLang).performClick();
        // The settings request has to set the support URL before the link is tapped.
        waitFor(() -> "https://example.com/support".equals(Statics.SupportURL));
        assertEquals("ورود", text(R.id.loginActivitySignInText));
        // The chosen language is saved under Lang as FA, and the sign-in label shows that
        // language's text.
        assertEquals("FA", Statics.SharedPref.getString("Lang", ""));
        activity.findViewById(R.id.loginActivitySupport).performClick();
        // Tapping support opens the URL through exactly one VIEW intent.
        assertEquals(List.of("https://example.com/support"), openedUrls());
        activity.findViewById(R.id.loginUiLang).performClick();
        // A second tap switches back to the English label.
        assertEquals("Sign In", text(R.id.loginActivitySignInText));
    }

    @Test
    public void settingsFrameShowsTheRemoteLinksAndKeepsTheToggles() {
        signInToMain();
        // Waits until the remote links are saved, so the settings frame can show them.
        waitFor(() -> !Statics.SharedPref.getString("TelegramURL", "").isEmpty());
        activity.findViewById(R.id.mainActivityFooterServersIcon).performClick();
        // The servers icon is clicked first, so the frame being hidden is serverFrame.
        activity.findViewById(R.id.mainActivityFooterSettingsIcon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsFrame).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serverFrame).getVisibility());
        assertEquals("https://t.me/example", text(R.id.settingsTelegramLink));
        activity.findViewById(R.id.settingsWebsiteLink).performClick();
        assertEquals(List.of("https://example.com"), openedUrls());

        ImageView killSwitch = activity.findViewById(R.id.settingsKillSwitch);
        killSwitch.performClick();
        activity.findViewById(R.id.settingsAutoReconnect).performClick();
        // One tap turns the kill switch on; the tap on auto reconnect has to leave it not
        // selected, as the relaunch checks below show.
        assertEquals(R.drawable.aman_ui_toggle_on, shadowOf(killSwitch.getDrawable()).getCreatedFromResId());
        // A full teardown and a new launch, so the new activity has to draw its toggles from the
        // choices made on the old one.
        controller.pause().stop().destroy();
        launch();
        assertTrue(Statics.IS_KILL_SWITCH_SELECTED);
        assertFalse(Statics.IS_AUTO_RECONNECT_SELECTED);
        assertEquals(R.drawable.aman_ui_toggle_off,
                shadowOf(((ImageView) activity.findViewById(R.id.settingsAutoReconnect)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serversFrameShowsTheCardsOfEachTypeOrPleaseLogin() {
        signInToMain();
        activity.findViewById(R.id.mainActivityFooterServersIcon).performClick();
        LinearLayout list = activity.findViewById(R.id.serversList);
        // Card texts in list order for the default tab; the flag is the second child of the first
        // card.
        assertEquals(List.of("Germany 1", "Netherlands 1"), texts(list, false));
        ImageView flag = (ImageView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        assertEquals(R.drawable.de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.serverTypeOpenconnect).performClick();
        assertEquals(List.of("USA 1", "Germany 2"), texts(list, false));
        activity.findViewById(R.id.serverTypeOpenvpn).performClick();
        // The OpenVPN tab holds four cards; ConnectionTest picks its cards by these positions.
        assertEquals(List.of("Netherlands 2", "USA 2", "Germany 3", "Broken"), texts(list, false));

        Statics.isLogin = false;
        // A LoadMainUI broadcast with isLogin false must redraw the list as a single please-login
        // line.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.LoadMainUI, true));
        waitFor(() -> true);
        assertEquals(List.of("Please Login ..."), texts(activity.findViewById(R.id.serversList), false));
    }

    @Test
    public void malformedServerListIsNotStored() throws Exception {
        signInToMain();
        String stored = Statics.SharedPref.getString("v2ray_servers", "");
        // Port 0 lets the system pick a free port; every path gets a 200 response with a body that
        // is not valid JSON.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "{not a list".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // API_BASE_URL is a non-final public static, so AppTestBase restores it before the
            // next test.
            Statics.API_BASE_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
            Statics.loadServerList();
            // A real 1.5 s wait for the background request; after it, ServersLoaded must be false
            // and the saved list unchanged.
            Thread.sleep(1500);
            assertFalse(Statics.ServersLoaded);
            assertEquals(stored, Statics.SharedPref.getString("v2ray_servers", ""));
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void accountFrameShowsTheAccountAndLogsOut() {
        signInToMain();
        // A phone that is tapped is in touch mode, where a field that loses focus doesn't take it back.
        View deviceId = activity.findViewById(R.id.accountFragmentDeviceID);
        // Touch mode is set by reflection on the view's attach info.
        ReflectionHelpers.setField(ReflectionHelpers.getField(deviceId, "mAttachInfo"), "mInTouchMode", true);
        activity.findViewById(R.id.mainActivityFooterAccountIcon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountFrame).getVisibility());
        assertEquals("alice", text(R.id.accountFragmentUsername));
        assertEquals("alice-pass", text(R.id.accountFragmentPassword));
        assertEquals("2099-12-31", text(R.id.accountFragmentExpireDate));
        assertEquals("2", text(R.id.accountFragmentMultiLogin));
        assertEquals("Not Locked", text(R.id.accountFragmentAccountLocked));
        assertEquals("Version 1.0", text(R.id.accountFragmentVersion));
        // Focusing the device ID field must copy the device ID to the clipboard.
        deviceId.requestFocus();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Statics.getDeviceID(activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.accountFragmentLogout).performClick();
        waitFor(() -> activity.findViewById(R.id.loginActivitySignIn) != null);
        // The defaults true and "x" are read back as false and "", which proves logout wrote the
        // values rather than leaving the keys missing.
        assertFalse(Statics.SharedPref.getBoolean("isLogin", true));
        assertEquals("", Statics.SharedPref.getString("username", "x"));
        assertNotNull(activity.findViewById(R.id.loginActivityUsername));
    }
}
