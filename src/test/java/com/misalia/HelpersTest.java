/*
 * Calls the helpers of Statics and VPNStatusChecker directly against Robolectric's shadows of the
 * notification manager, vibrator, clipboard, media player, connectivity manager and package
 * manager. Helpers that return nothing are judged by what they leave in those shadows. The shell
 * helpers are judged by capturing System.out, and the VPN package lookup by building the VPN
 * network and its owner one step at a time.
 */
package com.misalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import site.dorrano.core.Statics;
import site.dorrano.core.VPNStatusChecker;

/** The helpers that Statics and VPNStatusChecker offer. */
public class HelpersTest extends AppTestBase {

    @Test
    public void notificationSoundVibrationAndClipboard() {
        launch();
        Statics.sendLocalNotification("Title", "Message", activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must carry the message as its text extra.
        assertEquals("Message", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));

        // The shadow media player accepts only data sources registered like this, so the raw
        // resource's URI is registered before playSound runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(
                "android.resource://com.misalia/" + R.raw.ding_sound)), new ShadowMediaPlayer.MediaInfo());
        Statics.playSound(activity);

        Statics.vibrateConnect(activity);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is delay 0, on 250, off 200, on 250; the disconnect pattern below replaces
        // it and is shorter.
        assertArrayEquals(new long[]{0, 250, 200, 250}, shadowOf(vibrator).getPattern());
        Statics.vibrateDisconnect(activity);
        assertArrayEquals(new long[]{0, 150, 100, 150}, shadowOf(vibrator).getPattern());

        Statics.copyToClipboard("device-1", activity);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shellHelpersPrintTheCommandsOutput() throws Exception {
        Path folder = Files.createTempDirectory("helpers");
        Files.createFile(folder.resolve("listed-file"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream standardOut = System.out;
        // Autoflush is on so output reaches the buffer right away; the finally block brings
        // System.out back even when a helper throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Statics.runCMD("echo printed-line");
            Statics.ls(folder.toString());
        } finally {
            System.setOut(standardOut);
        }
        // Splitting on "\n" drops the trailing empty string, so exactly two lines are expected:
        // the echo output, then the one file in the folder.
        assertEquals(List.of("printed-line", "listed-file"), List.of(printed.toString(StandardCharsets.UTF_8).split("\n")));
    }

    @Test
    public void connectedVpnPackageIsThatOfTheNetworksOwner() {
        launch();
        // With no network added, there is no VPN and therefore no package.
        assertNull(VPNStatusChecker.getConnectedVpnPackage(activity));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network network = ShadowNetwork.newInstance(77);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        assertTrue(VPNStatusChecker.isVpnConnected(activity));
        // A connected VPN whose capabilities carry no owner uid still gives no package.
        assertNull(VPNStatusChecker.getConnectedVpnPackage(activity));
        // Once the owner uid 10123 is set and the package manager maps it to a name, the lookup
        // returns that name.
        capabilities.setOwnerUid(10123);
        shadowOf(activity.getPackageManager()).setNameForUid(10123, "org.example.vpn");
        assertEquals("org.example.vpn", VPNStatusChecker.getConnectedVpnPackage(activity));
    }
}
