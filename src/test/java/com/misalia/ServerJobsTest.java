/*
 * Covers jobs the account server and push messages drive: the update check, FCM token upload,
 * notification and command messages, and crash reports. Tests change the shared account server
 * through server.set and read what it received through fcmTokens and crashLogs. Push messages are
 * built with message(...) and handed to a fresh MyFirebaseMessagingService, and their effects are
 * read from Statics, preferences, opened URLs and the services that were started.
 */
package com.misalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.dorrano.core.DorranoService;
import site.dorrano.core.MyFirebaseMessagingService;
import site.dorrano.core.Statics;
import site.dorrano.core.killSwitchVPNService;

/** The update check, push messages and crash reports. */
public class ServerJobsTest extends AppTestBase {

    @Test
    public void optionalUpdateShowsTheDialogAndForcedUpdateOpensTheLinkAndStopsConnecting() {
        // The account server lives for the whole JVM, so every value set here is put back in the
        // finally block.
        server.set("latestVersionCode", "2");
        try {
            launch();
            // With only latestVersionCode raised, launch must show an optional update: NeedUpdate
            // true, ForceUpdate false and a dialog shown.
            waitFor(() -> Statics.NeedUpdate && ShadowAlertDialog.getLatestAlertDialog() != null);
            assertFalse(Statics.ForceUpdate);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

            // Raising minVersionCode as well makes the next check force the update and open the
            // download page.
            server.set("minVersionCode", "2");
            Statics.checkAppUpdate(activity, activity);
            waitFor(() -> Statics.ForceUpdate);
            assertEquals(List.of("https://example.com/download"), openedUrls());
        } finally {
            server.set("latestVersionCode", "1");
            server.set("minVersionCode", "1");
        }
        // The first activity is torn down so signInToMain starts a fresh one against the restored
        // server values.
        controller.pause().stop().destroy();
        signInToMain();
        Statics.ForceUpdate = true;
        activity.findViewById(R.id.homeConnectBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Update Application ...", shadowOf(dialog).getMessage().toString());
        assertFalse(Statics.isConnecting);
        // A forced update stops the connect tap early: a dialog is shown, the app is not
        // connecting, and no service has been started.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void newTokenReachesTheServer() {
        signInToMain();
        // A long token with "~" and "?" checks that the token reaches the server unchanged.
        String token = "t".repeat(80) + ":" + "APA91b-".repeat(12) + "~~~???";
        messaging().onNewToken(token);
        // The app marks the token as sent in its preferences; the server keys received tokens by
        // device ID.
        waitFor(() -> Statics.SharedPref.getBoolean("FCM_TOKEN_IS_SEND", false));
        assertEquals(token, server.fcmTokens.get(Statics.deviceID));
    }

    @Test
    public void savedTokenNotYetSentIsSentAfterSignIn() {
        // commit writes synchronously, so the token is saved before the app first runs and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("configs", 0).edit().putString("FCM_TOKEN", "saved-token-0123456789").commit();
        signInToMain();
        waitFor(() -> "saved-token-0123456789".equals(server.fcmTokens.get(Statics.deviceID)));
    }

    @Test
    public void notificationMessagesAreShown() {
        launch();
        messaging().onMessageReceived(message("type", "notification", "title", "Hello", "body", "News"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hello", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void commandsReachTheApp() {
        signInToMain();
        MyFirebaseMessagingService service = messaging();
        service.onMessageReceived(message("type", "CMD", "CMD", "FORCE_STOP_VPN"));
        // FORCE_STOP_VPN sets the flag in memory, and RM_FORCE_STOP_VPN has to clear the saved
        // preference.
        waitFor(() -> Statics.forceStopVPN);
        service.onMessageReceived(message("type", "CMD", "CMD", "RM_FORCE_STOP_VPN"));
        waitFor(() -> !Statics.SharedPref.getBoolean("forceStopVPN", true));

        // DorranoService is built here rather than through playSystem, so the services it starts
        // stay queued on its own shadow for the test to read.
        ServiceController<DorranoService> dorranoService = Robolectric.buildService(DorranoService.class).create();
        DorranoService dorrano = dorranoService.get();
        service.onMessageReceived(message("type", "CMD", "CMD", "RUN_KILL_SWITCH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(killSwitchVPNService.class.getName(), shadowOf(dorrano).getNextStartedService().getComponent().getClassName());
        dorranoService.destroy();
        service.onMessageReceived(message("type", "CMD", "CMD", "RUN_KILL_SWITCH"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once DorranoService is destroyed, the same command starts nothing on it.
        assertNull(shadowOf(dorrano).getNextStartedService());

        service.onMessageReceived(message("type", "CMD", "CMD", "OPEN_LINK", "URL", "https://example.com/news"));
        // OPEN_LINK opens its URL extra as a VIEW intent right away, without running the looper.
        assertEquals(List.of("https://example.com/news"), openedUrls());

        service.onMessageReceived(message("type", "CMD", "CMD", "LOGOUT"));
        waitFor(() -> activity.findViewById(R.id.loginActivitySignIn) != null);
        assertFalse(Statics.isLogin);
    }

    @Test
    public void crashReportReachesTheServerAndTheSystemHandler() {
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is installed before Application.onCreate, so the app's crash handler
        // sits on top of it and must pass each crash down.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        RuntimeEnvironment.getApplication().onCreate();
        launch();
        // The message contains ">" and "?" and is long; the server must receive it intact.
        String report = "Something failed: a > b? in a way long enough to need more than one line of Base64 text";
        IllegalStateException crash = new IllegalStateException(report);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        waitFor(() -> server.crashLogs.contains(report));
        // The crash is passed on exactly once, as the same object.
        assertEquals(List.of(crash), passedOn);
    }
}
