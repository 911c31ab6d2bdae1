/*
 * Launches the app without signing in and checks the login screen's language, the API URL it loads
 * and the package-label check. The title follows the Lang value saved in the "configs"
 * preferences. A label changed from the app's own makes the app show a toast and finish.
 */
package com.misalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import site.dorrano.core.Statics;

public class StartupTest extends AppTestBase {

    @Test
    public void startsToTheEnglishLoginScreenAndLoadsTheApiUrl() {
        launch();
        assertEquals("Sign In", text(R.id.loginActivitySignInText));
        assertNotNull(activity.findViewById(R.id.loginActivityUsername));
        waitFor(() -> Statics.IS_API_URL_LOADED);
        // The server builds the api_url.txt answer from the request's Host header, so the stored
        // URL is the address the app fetched it from.
        assertEquals("http://127.0.0.1:18080/", Statics.API_BASE_URL);
        assertEquals("http://127.0.0.1:18080/", Statics.SharedPref.getString("API_BASE_URL", ""));
    }

    @Test
    public void startsToThePersianLoginScreenWhenFaIsSaved() {
        RuntimeEnvironment.getApplication().getSharedPreferences("configs", 0).edit().putString("Lang", "FA").commit();
        launch();
        assertEquals("ورود", text(R.id.loginActivitySignInText));
    }

    @Test
    public void aCopyWithAnotherLabelIsRefused() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.misalia");
        info.applicationInfo.nonLocalizedLabel = "Other VPN";
        launch();
        assertEquals("Error: anti fraud", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
