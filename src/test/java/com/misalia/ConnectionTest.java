/*
 * Drives the connect flow end to end: each test signs in through AppTestBase, taps the home
 * connect button or picks a server card, and waits on the home status text while playSystem runs
 * the services the app starts. ShadowVpnService.setPrepareResult(null) makes VPN preparation
 * return no consent intent, so the app goes straight to connecting; the tests that leave it alone
 * answer the consent request themselves. Guard tests set Statics flags directly and read the
 * latest dialog's message. The kill switch and reconnect tests stop the V2ray engine under an app
 * that is connected.
 */
package com.misalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;
import de.blinkt.openvpn.core.OpenVPNService;
import site.dorrano.core.DorranoService;
import site.dorrano.core.ReconnectService;
import site.dorrano.core.Statics;
import site.dorrano.core.killSwitchVPNService;
import site.dorrano.openconnect.core.OpenVpnService;

/** Connecting through each engine, the connect button's guards, the timer, kill switch and auto reconnect. */
public class ConnectionTest extends AppTestBase {

    @Before
    public void allowNotifications() {
        // The real permission is granted so the app's notification check passes;
        // connectButtonGuards turns the app's own flag off instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void tapConnect() {
        activity.findViewById(R.id.homeConnectBtn).performClick();
    }

    private void waitForConnected() {
        waitFor(() -> "Connected".equals(text(R.id.homeConnectTextView)));
    }

    private String lastDialogMessage() {
        // Reads whatever alert dialog was shown last, so each call must follow the tap that should
        // have shown the dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a card of the tab, and Yes in the confirm dialog. */
    private void chooseServer(int tab, int index) {
        activity.findViewById(R.id.mainActivityFooterServersIcon).performClick();
        activity.findViewById(tab).performClick();
        ((LinearLayout) activity.findViewById(R.id.serversList)).getChildAt(index).performClick();
        assertEquals("Do you want connect to this server now?", lastDialogMessage());
        // Yes in the confirm dialog is what starts connecting to the chosen card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void defaultV2rayServerConnectsAfterConsentCountsTimeAndDisconnects() {
        signInToMain();
        tapConnect();
        // The status text changes as soon as the button is tapped, before any service has run.
        assertEquals("Connecting", text(R.id.homeConnectTextView));
        // The consent request is read only after playSystem has created DorranoService.
        waitFor(() -> service(DorranoService.class) != null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitForConnected();
        assertTrue(Statics.isV2ray);
        assertEquals(Statics.V2RAY, Statics.VPN_TYPE);
        // The timer reads hh:mm:ss; the pattern takes 1 to 9 elapsed seconds, so "00:00:03" passes
        // and "00:00:00" keeps waiting.
        waitFor(() -> text(R.id.timerTextView).matches("00:00:0[1-9]"));

        tapConnect();
        waitFor(() -> "Disconnected".equals(text(R.id.homeConnectTextView)));
        assertEquals(AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        // After the disconnect the timer is cleared, and playSystem has destroyed the stopped
        // DorranoService.
        assertEquals("", text(R.id.timerTextView));
        assertNull(service(DorranoService.class));
    }

    @Test
    public void refusedConsentStartsNothing() {
        signInToMain();
        tapConnect();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        assertEquals(AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        // A refusal leaves nothing in the connecting state, so the next tap asks for consent
        // again.
        assertFalse(Statics.isConnecting);
        assertEquals("Disconnected", text(R.id.homeConnectTextView));
        tapConnect();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void serverChangedWhileV2rayIsStartingStopsIt() {
        ShadowVpnService.setPrepareResult(null);
        signInToMain();
        tapConnect();
        // The openconnect card is picked right after V2ray starts on the default server, so the
        // test checks that switching servers stops the V2ray start that is still in progress.
        chooseServer(R.id.serverTypeOpenconnect, 0);
        // One second of wall-clock time, run through waitFor so the looper and services keep
        // going.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertFalse(Statics.isV2ray);
    }

    @Test
    public void openconnectServerOfTheListConnectsAndStops() {
        ShadowVpnService.setPrepareResult(null);
        signInToMain();
        chooseServer(R.id.serverTypeOpenconnect, 0);
        waitForConnected();
        assertTrue(Statics.isOpenconnect);
        assertEquals("Cisco : USA", text(R.id.homeCurrentLocation));
        tapConnect();
        // State 6 on the running OpenVpnService and the home text are both required, so the
        // service's own state and the UI have to agree.
        waitFor(() -> service(OpenVpnService.class).getConnectionState() == 6 && "Disconnected".equals(text(R.id.homeConnectTextView)));
    }

    @Test
    public void openvpnServerOfTheListConnectsOverUdpAndStopsOnPush() {
        ShadowVpnService.setPrepareResult(null);
        signInToMain();
        chooseServer(R.id.serverTypeOpenvpn, 0);
        waitForConnected();
        assertTrue(Statics.isOpenvpn);
        assertEquals("OpenVPN : Netherlands", text(R.id.homeCurrentLocation));
        // STOP_VPN arrives as a push command through the messaging service, not through the UI.
        messaging().onMessageReceived(message("type", "CMD", "CMD", "STOP_VPN"));
        waitFor(() -> "NOPROCESS".equals(OpenVPNService.getStatus()) && "Disconnected".equals(text(R.id.homeConnectTextView)));
    }

    @Test
    public void unreachableServerAndBadConfigsNeverConnect() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        signInToMain();
        // Card 1 of the V2ray tab and cards 2 and 3 of the OpenVPN tab must each end with no
        // connection and nothing left connecting.
        chooseServer(R.id.serverTypeV2ray, 1);
        waitFor(() -> V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED);
        chooseServer(R.id.serverTypeOpenvpn, 2);
        // A real one-second sleep lets background work finish, and waitFor(() -> true) then runs
        // one pass to deliver its results.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals("NOPROCESS", OpenVPNService.getStatus());
        assertFalse(Statics.isConnected);
        assertFalse(Statics.isConnecting);
        assertEquals("Disconnected", text(R.id.homeConnectTextView));
        chooseServer(R.id.serverTypeOpenvpn, 3);
        waitFor(() -> true);
        assertFalse(Statics.isConnecting);
        assertEquals("NOPROCESS", OpenVPNService.getStatus());
    }

    @Test
    public void connectButtonGuards() {
        signInToMain();
        // Each guard is triggered by setting one flag, tapping, reading the dialog and restoring
        // the flag, so the later guards can be reached. The order shows priority: with isLogin and
        // ServersLoaded both false, the login message wins.
        Statics.isConnecting = true;
        tapConnect();
        assertEquals("Connecting, Please wait ...", lastDialogMessage());
        // No on the connecting dialog has to leave the server frame showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.serverFrame).getVisibility());
        Statics.isConnecting = false;

        Statics.forceStopVPN = true;
        tapConnect();
        assertEquals("Device FD not found, contact support ...", lastDialogMessage());
        Statics.forceStopVPN = false;
        Statics.isConnecting = false;

        Statics.notificationPermissionGranted = false;
        tapConnect();
        assertEquals("VPN need notification access ...", lastDialogMessage());
        Statics.notificationPermissionGranted = true;

        Statics.Locked = true;
        tapConnect();
        assertEquals("Your account is locked ...", lastDialogMessage());
        Statics.Locked = false;

        Statics.isLogin = false;
        Statics.ServersLoaded = false;
        tapConnect();
        assertEquals("Please Login First ...", lastDialogMessage());
        Statics.isLogin = true;
        tapConnect();
        assertEquals("Loading server list , please try after 3 seconds ...", lastDialogMessage());
        Statics.ServersLoaded = true;

        Statics.DEFAULT_SERVER_TYPE = "unknown";
        // An unknown server type is refused before anything is set: VPN_TYPE stays 0 and
        // isConnecting stays false.
        tapConnect();
        assertEquals("Please Select Server First!", lastDialogMessage());
        assertEquals(0, Statics.VPN_TYPE);
        assertFalse(Statics.isConnecting);

        Statics.DEFAULT_SERVER_TYPE = "v2ray";
        Statics.NeedUpdate = true;
        // This guard fires only after the app has set isConnecting and picked VPN_TYPE, so the
        // update check comes after the server type is chosen.
        tapConnect();
        assertEquals("Please Update Application ...", lastDialogMessage());
        assertTrue(Statics.isConnecting);
        assertEquals(Statics.V2RAY, Statics.VPN_TYPE);
    }

    /** Connects to the default server with consent given, and waits for kill switch and auto reconnect to be armed. */
    private void connectAndArm() {
        ShadowVpnService.setPrepareResult(null);
        signInToMain();
        tapConnect();
        waitForConnected();
        // Either flag is enough, because which one gets armed depends on the saved kill switch
        // choice.
        waitFor(() -> Statics.AUTO_RECONNECT_IS_ON || Statics.KILL_SWITCH_IS_ON);
    }

    @Test
    public void lostTunnelStartsTheKillSwitchWhenSelected() {
        // SharedPref must be set before savePref can write, and the choice is saved before the
        // activity starts and reads it.
        Statics.SharedPref = RuntimeEnvironment.getApplication().getSharedPreferences("configs", Context.MODE_PRIVATE);
        Statics.savePref("IS_KILL_SWITCH_SELECTED", true);
        connectAndArm();
        // Stopping the engine from outside the app stands for a tunnel that was lost.
        V2rayController.StopV2ray(activity);
        waitFor(() -> service(killSwitchVPNService.class) != null);
        assertEquals("Disconnected", text(R.id.homeConnectTextView));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The kill switch has to post a notification with this exact title.
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Kill switch is running".equals(n.extras.getString("android.title"))));

        // Stopping DorranoService must also lead to killSwitchVPNService being stopped, which
        // playSystem shows as a null service.
        activity.stopService(new Intent(activity, DorranoService.class));
        waitFor(() -> service(killSwitchVPNService.class) == null);
    }

    @Test
    public void lostTunnelIsReconnectedWhenAutoReconnectIsOn() {
        connectAndArm();
        V2rayController.StopV2ray(activity);
        // ReconnectService has to start first and then bring V2ray back to connected.
        waitFor(() -> service(ReconnectService.class) != null);
        waitForConnected();
        assertEquals(AppConfigs.V2RAY_STATES.V2RAY_CONNECTED, V2rayController.getConnectionState());
        waitFor(() -> Statics.AUTO_RECONNECT_IS_ON);
        // A connectivity broadcast while connected must set AUTO_RECONNECT_EXIT and leave
        // DorranoService running.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertTrue(Statics.AUTO_RECONNECT_EXIT);
        assertNotNull(service(DorranoService.class));
    }
}
