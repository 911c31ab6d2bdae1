/*
 * Sets up the process at startup: it starts Firebase with messaging auto-init enabled and installs
 * a default uncaught-exception handler. That handler sends the Base64-encoded crash message
 * through Statics.sendCrashLog, waits up to three seconds, and then defers to the handler that was
 * there before. After that it loads three native libraries, stores the device ID in Statics and
 * opens the private "configs" preferences once.
 */
package com.misalia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;

import site.dorrano.core.Statics;

public class Application extends android.app.Application {
    /**
     * Returns true when getPackageInfo resolves the name, and false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        //global error handle, passed on to the system's handler, which ends the process
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is read before this one replaces it, so the new handler can
        // still pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    String message = e.getMessage();
                    try {
                        // Null messages are skipped; send failures are swallowed so the handler
                        // itself never throws. The report gets a few seconds before the process ends.
                        Statics.sendCrashLog(Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).join(3000);
                    } catch (Exception ignore) {

                    }
                }
                if (systemHandler != null) systemHandler.uncaughtException(thread, e);
            }
        });
        // These loads run after the handler is installed, so a failed load reaches the crash
        // reporter.
        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");
        System.loadLibrary("native-lib");
        Statics.deviceID = Statics.getDeviceID(this);
        if (!Statics.deviceID.equals(Statics.getDeviceID(this))) {
            return;
        }
        // This only fills SharedPref when it is unset, so an instance already present in the
        // process is kept.
        if (Statics.SharedPref == null)
            Statics.SharedPref = getBaseContext().getSharedPreferences("configs", Context.MODE_PRIVATE);
    }
}
