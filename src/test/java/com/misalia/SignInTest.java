/*
 * Signs in through the login screen against the account server and checks what each outcome leaves
 * in Statics and its SharedPref. A match must store the expiry, device limit, username and login
 * flag, and a relaunch must then open on the main screen. Every refusal must leave both login
 * flags false. Tests that edit the server's data restore it in finally, because the other tests
 * sign in with "alice-pass".
 */
package com.misalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import site.dorrano.core.BroadcastNames;
import site.dorrano.core.Statics;

public class SignInTest extends AppTestBase {

    @Test
    public void rightPasswordOpensTheMainScreenWithTheAccount() {
        signInToMain();
        assertTrue(Statics.isLogin);
        assertEquals("2099-12-31", Statics.ExpireDate);
        assertEquals(2, Statics.MultiLogin);
        assertEquals("alice", Statics.SharedPref.getString("username", ""));
        assertTrue(Statics.SharedPref.getBoolean("isLogin", false));
    }

    @Test
    public void passwordWithFormCharactersSignsInAndLoadsTheList() {
        // The characters &, +, space, # and % all change meaning in a URL-encoded form. The server
        // decodes the form with URLDecoder, so only a correctly escaped password matches.
        server.set("account.alice.password", "p&ss+w rd#1%");
        try {
            launch();
            signIn("alice", "p&ss+w rd#1%");
            // ServersLoaded is awaited as well. The server sends the list only when the username
            // and password in that request's form match again, and otherwise answers 403.
            waitFor(() -> activity.findViewById(R.id.homeFrame) != null && Statics.ServersLoaded);
        } finally {
            server.set("account.alice.password", "alice-pass");
        }
    }

    @Test
    public void firstUseGivesTheDaysLeft() {
        launch();
        signIn("newbie", "newbie-pass");
        waitFor(() -> activity.findViewById(R.id.homeFrame) != null);
        // On a first use the server sends the account's days count unquoted rather than a date, so
        // ExpireDate holds that number.
        assertEquals("30", Statics.ExpireDate);
    }

    @Test
    public void savedLoginStartsOnTheMainScreen() {
        signInToMain();
        controller.pause().stop().destroy();
        waitFor(() -> true);
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        launch();
        // The button is found right after launch with no signIn call, which shows the saved login
        // was used.
        assertNotNull(activity.findViewById(R.id.homeConnectBtn));
    }

    private void assertRefused(String username, String password, String toast) {
        launch();
        signIn(username, password);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Statics.isLogin);
        assertFalse(Statics.SharedPref.getBoolean("isLogin", false));
        assertNotNull(activity.findViewById(R.id.loginActivitySignIn));
    }

    @Test
    public void refusedAccountsStayOnTheLoginScreen() {
        // The server itself refuses the first three, through Status "wrong", "expired" and
        // "multi". For the locked account it answers Status "ok" with Locked true, so that refusal
        // comes from the app.
        assertRefused("alice", "wrong-pass", "Error : username or password is wrong!");
        assertRefused("old", "old-pass", "Error : Account expired!");
        assertRefused("full", "full-pass", "Error : Multi Login limited!");
        assertRefused("locked", "locked-pass", "Error : Account is locked!");
    }

    @Test
    public void unreachableServerShowsAConnectionError() {
        launch();
        waitFor(() -> Statics.IS_API_URL_LOADED);
        // The override is set only after the load, since the loaded URL is written into
        // API_BASE_URL and would replace an earlier value.
        Statics.API_BASE_URL = "http://127.0.0.1:18309/";
        signIn("alice", "alice-pass");
        waitFor(() -> "Error : Login Failed (connection error)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Statics.isLogin);
    }

    @Test
    public void emptyFieldsSendNothing() {
        launch();
        signIn("", "alice-pass");
        assertFalse(Statics.isCheckLogin);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", Statics.USERNAME);
    }
}
