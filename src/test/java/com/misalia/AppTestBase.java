/*
 * Shared base for Robolectric tests that run the single activity end to end. startServers brings
 * up the account server and the VPN listeners once per JVM, and before every test it puts each
 * mutable public static of Statics back to its first-seen value and drops the
 * LocalBroadcastManager singleton. Tests then call launch or signInToMain and poll with waitFor.
 * waitFor runs playSystem on every pass: it destroys services the app stopped, builds and starts
 * services it started, keeps their controllers in one map, and adds or removes a VPN network when
 * an engine's connection state changes. stopEngines shuts every engine down after each test.
 */
package com.misalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import accountserver.VpnListeners;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import site.dorrano.openconnect.core.OpenVpnService;
import site.dorrano.core.MyFirebaseMessagingService;
import site.dorrano.core.Statics;

/**
 * Runs the app as its users do, against the account server replacement and the VPN listeners of
 * stubs/server (started once per JVM on the ports that native-lib and the data name).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static AccountServer server;
    /**
     * Default values of every non-final public static of Statics, captured once before any test
     * has run the app, then written back before every test.
     */
    private static final Map<Field, Object> initialStatics = new HashMap<>();
    /**
     * Running services keyed by fully qualified class name; a second start of the same class
     * reuses its controller and only gets another startCommand.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One fixed network object, so removeNetwork drops exactly the network that addNetwork put in.
     */
    private static final Network vpnNetwork = ShadowNetwork.newInstance(77);
    /**
     * The VPN state playSystem last reported; the network and broadcast change only when the
     * computed state differs from it.
     */
    private static boolean vpnReported;

    protected ActivityController<SingleActivity> controller;
    protected SingleActivity activity;

    @Before
    public void startServers() throws Exception {
        // server is static, so this block runs only in the first test of the JVM; the snapshot
        // must be taken here, before any test has changed Statics.
        if (server == null) {
            server = new AccountServer(18080, new FileReader("stubs/server/accounts.properties", StandardCharsets.UTF_8));
            VpnListeners.start();
            for (Field field : Statics.class.getFields()) {
                // Final fields are skipped because Field.set throws IllegalAccessException on a
                // static final field.
                if (!Modifier.isFinal(field.getModifiers())) initialStatics.put(field, field.get(null));
            }
        }
        // The app keeps its state in static fields, which outlive a test.
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) entry.getKey().set(null, entry.getValue());
        // Controllers of the previous test belong to its application, so service() must return
        // null until this test's app starts something.
        services.clear();
        // Without this reset, the first connection in a test would match the stale flag and no
        // network or broadcast would be reported.
        vpnReported = false;
        // So do the receivers of the previous test's activities, in the broadcast manager's singleton.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // mInstance is private; once it is null, the next getInstance builds a fresh manager with
        // no receivers registered.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopEngines() {
        // Every engine is stopped whether or not the test used it, so no tunnel can still report
        // connected to playSystem in the next test.
        V2rayController.StopV2ray(null);
        OpenVPNThread.stop();
        // OpenVpnService is stopped through its running instance, which exists only if playSystem
        // created it.
        if (service(OpenVpnService.class) != null) service(OpenVpnService.class).stopVPN();
        // Drops the initialized Firebase apps so the next test's application can initialize
        // Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * setup() moves the activity through create, start, post-create and resume; the activity is
     * kept for text() and findViewById.
     */
    protected SingleActivity launch() {
        controller = Robolectric.buildActivity(SingleActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * The phone's part: runs the services that the app starts and stops, and reports a VPN network
     * (with the connectivity broadcast) while one of the engines is connected.
     */
    @SuppressWarnings("unchecked")
    protected static void playSystem() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // What the app posted before a stop reaches the running service first, as on a phone.
        shadowOf(Looper.getMainLooper()).idle();
        // The app stops a service before it starts it anew (stopVPN, then connect).
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // The first start of a class builds the service by reflection on its class name and calls
        // create; later starts reuse the same instance and only deliver the new intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started component that isn't on the test classpath fails the test.
                throw new AssertionError(e);
            }
        }
        // Connected when any engine says so; OpenVpnService counts only if playSystem created it
        // and its state is 5.
        boolean connected = V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED
                || OpenVPNService.getStatus().equals("CONNECTED")
                || (service(OpenVpnService.class) != null && service(OpenVpnService.class).getConnectionState() == 5);
        // Reports on a change only, so waitFor's repeated passes neither add the network twice nor
        // repeat the broadcast.
        if (connected != vpnReported) {
            vpnReported = connected;
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connected) {
                // Both the legacy NetworkInfo (TYPE_VPN, CONNECTED) and capabilities with
                // TRANSPORT_VPN are set, so the app sees a VPN whichever API it queries.
                shadowOf(connectivity).addNetwork(vpnNetwork, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
                shadowOf(connectivity).setNetworkCapabilities(vpnNetwork, capabilities);
            } else {
                shadowOf(connectivity).removeNetwork(vpnNetwork);
            }
            // Sent on both connect and disconnect, so receivers re-read the network state each
            // time.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** The running service of that class, if the app started it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Service> T service(Class<T> type) {
        // Keyed by getName, the same form as getComponent().getClassName() in playSystem.
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : (T) service.get();
    }

    /** Runs the main looper and plays the system until the condition holds, at most 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 15000 ms, while the looper advances by only 20 ms of simulated
        // time on each pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass runs the services that the previous pass's looper work started, advances
            // the looper, and then checks. A condition that is already true still gets one full
            // pass, which is why tests call waitFor(() -> true) to flush pending work.
            playSystem();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that turns true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The real sleep lets background threads, such as requests to the account server,
                // make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void signIn(String username, String password) {
        // As a user does, signs in once the login screen is complete: its support link is set by
        // both settings requests (onCreate and onResume show the login screen).
        waitFor(() -> !Statics.SupportURL.isEmpty());
        // A 300 ms wall-clock pause run through waitFor, so the looper and services keep running
        // while the second settings request lands.
        long settled = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > settled);
        ((EditText) activity.findViewById(R.id.loginActivityUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginActivityPassword)).setText(password);
        // The click only sends the login; callers wait for its result themselves.
        activity.findViewById(R.id.loginActivitySignIn).performClick();
    }

    /** Signs in as alice and waits for the main screen with the server list loaded. */
    protected void signInToMain() {
        launch();
        signIn("alice", "alice-pass");
        // Both must hold: the home frame is inflated and the server list request has finished.
        waitFor(() -> activity.findViewById(R.id.homeFrame) != null && Statics.ServersLoaded);
    }

    /** The addresses of the pages the app has opened since the last call. */
    protected static List<String> openedUrls() {
        List<String> urls = new ArrayList<>();
        Intent intent;
        // Drains every started activity, including non-VIEW ones, which are thrown away, so each
        // call sees only what was opened since the last one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) urls.add(intent.getDataString());
        }
        return urls;
    }

    protected static MyFirebaseMessagingService messaging() {
        // A fresh service instance on every call, created but never destroyed.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    protected static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs: message("type", "CMD", "CMD", "STOP_VPN") gives
        // type=CMD and CMD=STOP_VPN. An odd count throws ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a view tree, in order; with shownOnly, of the views on screen only. */
    protected static List<String> texts(View view, boolean shownOnly) {
        List<String> texts = new ArrayList<>();
        // isShown also checks ancestors, so a hidden group cuts off its whole subtree.
        if (shownOnly && !view.isShown()) return texts;
        // Any TextView subclass counts too, such as buttons and edit fields, collected depth first
        // in child order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), shownOnly));
        }
        return texts;
    }
}
