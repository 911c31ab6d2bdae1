/*
 * Shadows the String overloads of VpnService.Builder, which on Android parse numeric addresses
 * with a method the JVM lacks. The address, route and DNS overloads resolve the string with
 * InetAddress.getByName. They pass the result to the real Builder's InetAddress overload, so the
 * settings still land on the real builder.
 */
package com.misalia.host;

import android.content.pm.PackageManager;
import android.net.VpnService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's part: the String overloads of VpnService.Builder, which Robolectric can't run
 * (InetAddress.parseNumericAddress is Android-only), read the numeric address on the JVM, and
 * addDisallowedApplication checks the package through the app's package manager.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // getByName also looks up a host name, where Android accepts only numeric text.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // An uninstalled package throws NameNotFoundException, as on Android. An installed one is
        // checked but not recorded on the builder.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }
}
