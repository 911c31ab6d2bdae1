package com.misalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import accountserver.VpnListeners;
import dev.dev7.lib.v2ray.V2rayController;
import de.blinkt.openvpn.core.OpenVPNThread;
import site.dorrano.core.Statics;

/**
 * Runs the app as its users do, against the account server replacement and the VPN listeners of
 * stubs/server (started once per JVM on the ports that native-lib and the data name).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static AccountServer server;
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    protected ActivityController<SingleActivity> controller;
    protected SingleActivity activity;

    @Before
    public void startServers() throws Exception {
        if (server == null) {
            server = new AccountServer(18080, new FileReader("stubs/server/accounts.properties", StandardCharsets.UTF_8));
            VpnListeners.start();
            for (Field field : Statics.class.getFields()) {
                if (!Modifier.isFinal(field.getModifiers())) initialStatics.put(field, field.get(null));
            }
        }
        // The app keeps its state in static fields, which outlive a test.
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) entry.getKey().set(null, entry.getValue());
        // So do the receivers of the previous test's activities, in the broadcast manager's singleton.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopEngines() {
        V2rayController.StopV2ray(null);
        OpenVPNThread.stop();
        FirebaseApp.clearInstancesForTest();
    }

    protected SingleActivity launch() {
        controller = Robolectric.buildActivity(SingleActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, at most 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void signIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.loginActivityUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginActivityPassword)).setText(password);
        activity.findViewById(R.id.loginActivitySignIn).performClick();
    }

    /** Signs in as alice and waits for the main screen with the server list loaded. */
    protected void signInToMain() {
        launch();
        // As a user does, signs in once the login screen is complete (its support link set).
        waitFor(() -> !Statics.SupportURL.isEmpty());
        signIn("alice", "alice-pass");
        waitFor(() -> activity.findViewById(R.id.homeFrame) != null && Statics.ServersLoaded);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a view tree, in order; with shownOnly, of the views on screen only. */
    protected static List<String> texts(View view, boolean shownOnly) {
        List<String> texts = new ArrayList<>();
        if (shownOnly && !view.isShown()) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), shownOnly));
        }
        return texts;
    }
}
