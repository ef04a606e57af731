/*
 * Reports the device's connectivity, local IPv4 address and some device, locale and install facts
 * through one shared instance, and shows alert dialogs about missing Wi-Fi, power save mode and a
 * missing WebView package. getInstance must run first, because it stores the context and
 * connectivity service that the instance methods read from static fields. isNetworkConnected
 * resets and sets the public connection flags and probes hotspot state into hotspotEnabled.
 * getLocalIpAddress and getNetworkDescription branch on hotspotEnabled to choose how they look up
 * addresses, so isNetworkConnected should run before them for current results. Three per-dialog
 * flags let callers avoid stacking the same dialog twice.
 */
package app.license;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.zallarex.castbrowsernexusplayer.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One eager instance holds the connection and dialog flags, while the context, connectivity
 * service and Play services cache are static and so shared by every caller.
 */
public class NetworkStatus {
    /**
     * Replaced by the context passed on every getInstance call; the instance methods take system
     * services, package info and strings from it, so getInstance must have been called at least
     * once before them.
     */
    static Context appContext;
    /**
     * Created at class load, so getInstance never returns null and all callers read and write the
     * same flags.
     */
    private static NetworkStatus instance = new NetworkStatus();
    /**
     * These four are reset to false at the start of each isNetworkConnected call. At most one of
     * the three type flags becomes true, for the first connected type in the order Wi-Fi,
     * Ethernet, mobile, while connected can also be true from a hotspot or from Wi-Fi blocked in
     * power save mode alone.
     */
    public boolean connected = false;
    public boolean wifiConnected = false;
    public boolean ethernetConnected = false;
    public boolean mobileConnected = false;
    /**
     * Written only by isNetworkConnected from a reflective WifiManager call and not reset there
     * first, so a failed probe keeps the previous value; getLocalIpAddress and
     * getNetworkDescription branch on it.
     */
    public boolean hotspotEnabled = false;
    /**
     * Fetched from the first context given to getInstance and kept from then on.
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Each is true while its dialog is up: set after show() and cleared by that dialog's buttons
     * or cancel listener. isNetworkConnected, checkPowerSaveMode and showWebViewMissingDialog
     * check them before showing their dialog.
     */
    boolean noWifiDialogShown = false;
    boolean webViewDialogShown = false;
    boolean powerSaveDialogShown = false;
    /**
     * Package names that isRokuAppInstalled and isChromecastAppInstalled look up; the plain and
     * pro name of each pair both count as installed.
     */
    public static String rokuRemotePackage = "de.zallarex.roku.tv.remote.control";
    public static String rokuRemoteProPackage = "de.zallarex.roku.tv.remote.control.pro";
    public static String chromecastPackage = "de.zallarex.screen.mirroring.app.chromecast";
    public static String chromecastProPackage = "de.zallarex.screen.mirroring.app.chromecast.pro";
    public static String youtubePackage = "com.google.android.youtube";
    /**
     * Cache for isGooglePlayServicesAvailable: once the checked flag is true, the stored answer is
     * returned without asking Play services again.
     */
    static boolean googlePlayChecked = false;
    static boolean googlePlayAvailable = false;

    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();
        // A match needs an http, https, content or file scheme in any letter case, a colon, one or
        // more "//" or single-backslash separators, then the longest run of word characters and
        // the listed punctuation; whitespace, quotes, commas and angle brackets are outside the
        // set and end it.
        String pattern = "((https?|content|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }

    /**
     * Stores ctx as the static context on every call, so the most recent caller's context is the
     * one later methods use. The connectivity service is looked up only while its static field is
     * still null, so it always comes from the first context given.
     */
    public static NetworkStatus getInstance(Context ctx) {
        appContext = ctx;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return instance;
    }

    /**
     * True when the manufacturer and model strings pass one of three tests: one manufacturer with
     * one exact model name, any model starting with "KF" whatever the manufacturer, or a second
     * manufacturer name.
     */
    public static boolean isKindleOrSurface() {
        String manufacturer = Build.MANUFACTURER;
        if((manufacturer.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) || Build.MODEL.startsWith("KF") || manufacturer.equals("Microsoft Corporation")) {
            return true;
        }
        return false;
    }

    /**
     * Compares the default locale's country code, case-sensitively, with a fixed list of 32
     * two-letter codes rebuilt on each call; an empty country or a code not in the list gives
     * false.
     */
    public static boolean isEuropeanCountry() {
        List<String> eu = Arrays.asList(
                "AT",
                "BE",
                "BG",
                "CY",
                "CZ",
                "DE",
                "DK",
                "EE",
                "ES",
                "FI",
                "FR",
                "GB",
                "GR",
                "HR",
                "HU",
                "IE",
                "IS",
                "IT",
                "LI",
                "LT",
                "LU",
                "LV",
                "MT",
                "NL",
                "NO",
                "PL",
                "PT",
                "RO",
                "SE",
                "SI",
                "SK",
                "CH"
                );
        if (eu.contains(Locale.getDefault().getCountry())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True if any one of the prefix or substring tests on fingerprint, model, manufacturer, brand,
     * device and product matches. The two lower-cased model tests make any model name containing
     * p30 or p40, in any letter case, return true.
     */
    public static boolean isEmulator() {
        if (Build.FINGERPRINT.startsWith("generic") ||
                Build.MODEL.toLowerCase(Locale.ROOT).contains("p30") ||
                Build.MODEL.toLowerCase(Locale.ROOT).contains("p40") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT)) {
            return true;
        }
        return false;
    }

    /**
     * Asks Play services once and caches the answer in the two static fields. If ctx is null on
     * the first call nothing is asked, yet the check is marked done, so false is returned from
     * then on. Any result other than SUCCESS, such as an update being required, counts as
     * unavailable.
     */
    public static boolean isGooglePlayServicesAvailable(Context ctx) {
        if (googlePlayChecked) {
            return googlePlayAvailable;
        }
        if (ctx != null) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(ctx);
            if (result == ConnectionResult.SUCCESS) {
                googlePlayAvailable = true;
            } else {
                googlePlayAvailable = false;
            }
        }
        googlePlayChecked = true;
        return googlePlayAvailable;
    }

    /**
     * Verifies if the {@code linkAddress} is IPv4.
     */
    private static boolean isIpv4Address(LinkAddress linkAddress) {
        // The raw address is 4 bytes for IPv4 and 16 for IPv6, so the length alone decides.
        return linkAddress.getAddress().getAddress().length == 4;
    }

    /**
     * Example: SDK level 30 with release "11" gives "Android SDK: 30 (11)".
     */
    public String getSystemVersion() {
        String version = android.os.Build.VERSION.RELEASE;
        return "Android SDK: " + android.os.Build.VERSION.SDK_INT + " (" + version + ")";
    }

    /**
     * Joins versionName, a dot and versionCode, prefixed with "u." when
     * LicenseCheck.checkPurchaseStatus returns true; versionName "2.1" with code 45 gives
     * "u.2.1.45" or "2.1.45". If the own package cannot be found, "?" replaces the version part.
     */
    public String getAppVersion() {
        String lic = "";
        if (LicenseCheck.checkPurchaseStatus(appContext))
            lic = "u.";
        PackageInfo pInfo = null;
        try {
            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appVersionString = pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode;
        return lic + appVersionString;
    }

    public String getLocalIpAddress() {
        String ipaddress="0.0.0.0";
        if (hotspotEnabled) {
            try {
                // Each matching address overwrites the one before, so the last non-loopback IPv4
                // address on an "rmnet" interface, in enumeration order, is returned.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {

                            if (inetAddress instanceof Inet4Address && intf.getDisplayName().contains("rmnet")) {
                                ipaddress = inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                // The exception text replaces any address found before the failure.
                ipaddress = ex.toString();
            }
        } else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                // getting the ip address
                int wifiIpAddress = wm.getConnectionInfo().getIpAddress();
                if (wifiIpAddress != 0) {
                    ipaddress = String.format("%d.%d.%d.%d", (wifiIpAddress & 0xff), (wifiIpAddress >> 8 & 0xff), (wifiIpAddress >> 16 & 0xff),
                            (wifiIpAddress >> 24 & 0xff));
                } else {
                    // fall back to the last non-loopback IPv4 interface address
                    try {
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {

                                    if (inetAddress instanceof Inet4Address) {
                                        ipaddress = inetAddress.getHostAddress();
                                    }
                                }
                            }
                        }
                    } catch (SocketException ex) {
                        ipaddress = ex.toString();
                    }
                }
            } else {
                try {
                    // Only the active network is asked, and the first IPv4 entry of its link
                    // addresses, in list order, wins; any exception becomes the returned text.
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                    if (linkProperties != null) {
                        // Without an IPv4 address on the network, the address stays "0.0.0.0".
                        LinkAddress linkAddress = linkProperties.getLinkAddresses().stream().filter(NetworkStatus::isIpv4Address).findFirst().orElse(null);
                        if (linkAddress != null) {
                            ipaddress = linkAddress.getAddress().getHostAddress();
                        }
                    }
                } catch (Exception ex) {
                    ipaddress = ex.toString();
                }
            }

        return ipaddress;
    }

    public String getNetworkDescription() {
        String connectionTypes = "";
        try {
            NetworkInfo wifiNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo mobileNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Each type is tested on its own, so several can appear, always in the order Wifi,
            // Ethernet, Mobile; the empty check decides whether a comma is needed.
            if (wifiNwInfo != null && wifiNwInfo.isAvailable() && wifiNwInfo.isConnectedOrConnecting())
                connectionTypes = "Wifi";
            if (ethernetNwInfo != null && ethernetNwInfo.isAvailable() && ethernetNwInfo.isConnectedOrConnecting()) {
                connectionTypes += (TextUtils.isEmpty(connectionTypes)) ? "Ethernet" : ",Ethernet";
            }
            if (mobileNwInfo != null && mobileNwInfo.isAvailable() && mobileNwInfo.isConnectedOrConnecting()) {
                connectionTypes += (TextUtils.isEmpty(connectionTypes)) ? "Mobile" : ",Mobile";
            }
        } catch (Exception ex) {
            // An exception discards any types already found and is kept as the text, since it is
            // non-empty.
            connectionTypes = "Connection Error:" + ex.toString();
        }

        // Only when no type is connected and no error occurred does the fixed text appear.
        if (TextUtils.isEmpty(connectionTypes))
            connectionTypes = "Disconnected or Doze";

        String addressInfo = "";
        if (hotspotEnabled) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {

                            if (inetAddress instanceof Inet4Address && intf.getDisplayName().contains("rmnet")) {
                                // Entries are "name:address" pairs joined by commas.
                                addressInfo = addressInfo + (TextUtils.isEmpty(addressInfo) ? "" : ",") + intf.getDisplayName() + ":" + inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                addressInfo = ex.toString();
            }
            // The marker is added after the loop, so it also precedes an empty list or an
            // exception text.
            addressInfo = "(h)" + addressInfo;
        } else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                // getting the ip address
                int wifiIpAddress = wm.getConnectionInfo().getIpAddress();
                if (wifiIpAddress != 0) {
                    // Same byte-order decoding as in getLocalIpAddress, giving one address after
                    // the (a) marker.
                    addressInfo = String.format("%d.%d.%d.%d", (wifiIpAddress & 0xff), (wifiIpAddress >> 8 & 0xff), (wifiIpAddress >> 16 & 0xff),
                            (wifiIpAddress >> 24 & 0xff));
                    addressInfo = "(a)" + (TextUtils.isEmpty(addressInfo) ? "No ip found" : addressInfo);
                } else {
                    // list all non-loopback IPv4 interface addresses instead
                    try {
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {

                                    if (inetAddress instanceof Inet4Address) {
                                        addressInfo = addressInfo + (TextUtils.isEmpty(addressInfo) ? "" : ",") + intf.getDisplayName() + ":" + inetAddress.getHostAddress();
                                    }
                                }
                            }
                        }
                    } catch (SocketException ex) {
                        addressInfo = ex.toString();
                    }
                    // An empty scan is reported as "No ip found", while an exception text is kept
                    // after the marker.
                    addressInfo = "(b)" + (TextUtils.isEmpty(addressInfo) ? "No ip found" : addressInfo);
                }

            } else {
                try {
                    // Each network's interface name and its non-loopback IPv4 link addresses,
                    // joined by "|", form "name:a|b". A network counts only when both parts are
                    // non-empty, and each such network replaces the previous value, so the last
                    // one in the array is reported.
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        LinkProperties lp = connectivityManager.getLinkProperties(network);
                        String ifName = lp.getInterfaceName();
                        List<LinkAddress> addresses = lp.getLinkAddresses();
                        String linkAddressList = "";
                        for(int i=0;i<addresses.size();i++) {
                            if (addresses.get(i) != null && addresses.get(i).getAddress() != null) {
                                InetAddress address = addresses.get(i).getAddress();
                                if (address != null && !address.isLoopbackAddress()) {
                                    if (address instanceof Inet4Address) {
                                        linkAddressList += (TextUtils.isEmpty(linkAddressList) ? "" : "|") + addresses.get(i).getAddress().getHostAddress();
                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(ifName) && !TextUtils.isEmpty(linkAddressList)) {
                            addressInfo = ifName + ":" + linkAddressList;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while walking the networks replaces the collected text with
                    // the exception's.
                    addressInfo = ex.toString();
                }

                // No qualifying network leaves the text empty, which shows as "No ip found".
                addressInfo = "(c)" + (TextUtils.isEmpty(addressInfo) ? "No ip found" : addressInfo);
            }

        return connectionTypes +"/" + addressInfo;
    }

    /**
     * Falls back to "US" when the default locale carries no country, so callers always get a
     * non-empty code.
     */
    public String getCountryCode() {
        String countryCode = Locale.getDefault().getCountry();

        if (TextUtils.isEmpty(countryCode))
            countryCode = "US";
        return countryCode;
    }


    /**
     * Returns 1 if the plain or pro package from the static fields is installed and 0 otherwise,
     * with NameNotFoundException as the not-installed signal. The plain package is tried first, so
     * the pro lookup runs only when it is absent.
     */
    public int isChromecastAppInstalled() {
        try {
            PackageInfo info2 = appContext.getPackageManager().getPackageInfo(
                        chromecastPackage, 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {

        }

        try {
             PackageInfo info3 = appContext.getPackageManager().getPackageInfo(
                        chromecastProPackage, 0);
             return 1;
        } catch (PackageManager.NameNotFoundException e1) {

        }
        return 0;
    }

    /**
     * Refreshes the public flags and returns whether the device counts as online. It probes
     * hotspot state, then requires a local address from getLocalIpAddress, then takes the first
     * of: Wi-Fi blocked in power save, Wi-Fi, Ethernet, mobile. An active hotspot with an address
     * but none of these still returns true through the connected flag set during the probe. ctx is
     * used only for the no-Wi-Fi dialog; services come from the static context.
     */
    public boolean isNetworkConnected(Context ctx, boolean showDialogs) {
        connected = false;
        wifiConnected = false;
        ethernetConnected = false;
        mobileConnected = false;

        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        // The decoded text is the name of a no-argument method, looked up with getDeclaredMethod
        // on the WifiManager's runtime class, which finds only methods declared by that exact
        // class; if none is found the failure is logged and hotspotEnabled keeps its old value.
        byte[] data = Base64.decode("aXNXaWZpQXBFbmFibGVk".getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
        String text = new String(data);

        Method method = null;
        try {
            method = wm.getClass().getDeclaredMethod(text);
            method.setAccessible(true);
            try {
                // The Boolean result becomes hotspotEnabled, and true marks connected early. Each
                // reflective failure, including a StackOverflowError, is only logged.
                hotspotEnabled = ((Boolean) method.invoke( wm ));
                if (hotspotEnabled)
                    connected = true;
            } catch (IllegalArgumentException e) {
                    e.printStackTrace();
            } catch (IllegalAccessException e) {
                    e.printStackTrace();
            } catch (InvocationTargetException e) {
                    e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        // The address lookup uses the hotspot state probed above.
        String ip = NetworkStatus.getInstance(appContext).getLocalIpAddress();
        // The connection flags stay false.
        if (TextUtils.isEmpty(ip) || ip.equals("0.0.0.0")) {
            connected = false;
            // The dialog opens only when the caller asks for dialogs and none is already up; its
            // OK button or cancel clears the flag.
            if (showDialogs && !noWifiDialogShown) {
                showNoWifiDialog(ctx);
            }
            return false;
        }

        try {
            NetworkInfo wifiNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo mobileNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // checkPowerSaveMode(false) only reads the mode without any dialog; this branch sets
            // connected but none of the type flags.
            if (checkPowerSaveMode(false) && wifiNwInfo != null && wifiNwInfo.getDetailedState().name().equals("BLOCKED")) {
                // power save mode blocks wifi, still treat it as connected
                connected = true;
                return true;
            } else if (wifiNwInfo != null && wifiNwInfo.isAvailable() && wifiNwInfo.isConnectedOrConnecting()) {
                connected = true;
                wifiConnected = true;
                return true;
            } else if (ethernetNwInfo != null && ethernetNwInfo.isAvailable() && ethernetNwInfo.isConnectedOrConnecting()) {
                connected = true;
                ethernetConnected = true;
                return true;
            } else if (mobileNwInfo != null && mobileNwInfo.isAvailable() && mobileNwInfo.isConnectedOrConnecting()) {
                 connected = true;
                 mobileConnected = true;
                 return true;
            }
            // Reached only when no type matched, so true here comes from the hotspot probe.
            if (connected)
             return true;
         } catch (Exception e) {
            // Any failure reading network info reports offline.
            e.printStackTrace();
            connected = false;
            return connected;
        }
        return connected;
    }

    /**
     * Returns whether power save mode is on, which is read only on Lollipop and later; earlier
     * versions always get false. With showDialogs set and no such dialog already up, it also shows
     * a dialog built on the static context. A BadTokenException from showing it is logged, and the
     * mode is still returned.
     */
    public boolean checkPowerSaveMode(boolean showDialogs) {
        boolean powerSaveMode = false;
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm.isPowerSaveMode() == true) {
                powerSaveMode = true;
                if (showDialogs && !powerSaveDialogShown) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setCancelable(true);
                        builder.setTitle(appContext.getString(R.string.power_safe_title));
                        builder.setMessage(appContext.getString(R.string.power_safe_msg));
                        builder.setPositiveButton(appContext.getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        powerSaveDialogShown = false;
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                powerSaveDialogShown = false;
                            }
                        });
                        // The settings button is added only when some activity resolves the power
                        // usage summary action, so it is offered only where something can handle
                        // it.
                        final Intent powerUsageIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
                        if (appContext.getPackageManager().resolveActivity(powerUsageIntent, 0) != null) {
                            builder.setNegativeButton(appContext.getString(R.string.power_safe_btn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            powerSaveDialogShown = false;
                                            appContext.startActivity(powerUsageIntent);
                                        }
                                    });
                        }
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // Set after show(), so a failed show leaves the flag false and a later
                        // call may try again; OK, cancel and the settings button each clear it.
                        powerSaveDialogShown = true;
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
                    }

                }
                return powerSaveMode;
            }
        }
        return powerSaveMode;
    }


    /**
     * Same check as isChromecastAppInstalled for the other pair of package names: 1 if the plain
     * or pro package is found, else 0.
     */
    public int isRokuAppInstalled() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    rokuRemotePackage, 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {

        }

        try {
            PackageInfo info1 = appContext.getPackageManager().getPackageInfo(
                    rokuRemoteProPackage, 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e1) {

        }
        return 0;
    }

    /**
     * Offers to install the WebView package only when androidVersion is from Lollipop (21) through
     * Marshmallow (23), no such dialog is up and the package lookup fails. The dialog is attached
     * to ctx, while its strings come from the static context.
     */
    public void showWebViewMissingDialog(final Context ctx, int androidVersion) {
        if (androidVersion < Build.VERSION_CODES.LOLLIPOP || androidVersion > Build.VERSION_CODES.M)
            return;
        if (webViewDialogShown)
            return;

        String webviewPackage = "com.google.android.webview";
        PackageManager pm = ctx.getPackageManager();
        try {
            // Finding the package means it is installed, so nothing is shown.
            PackageInfo pi = pm.getPackageInfo(webviewPackage, 0);
            return; /* installed, nothing to do */
        } catch (PackageManager.NameNotFoundException e) {

        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setCancelable(true);
            builder.setTitle(appContext.getString(R.string.webview_missing_title));
            builder.setMessage(appContext.getString(R.string.webview_missing_msg));
            builder.setPositiveButton(appContext.getString(R.string.webview_missing_install_btn),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webViewDialogShown = false;
                            // The store app's details link is tried first; if no activity handles
                            // it, the same details page opens through a web link instead.
                            Uri uri = Uri.parse("market://details?id=" + webviewPackage);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // These flags open the store in a task of its own and keep it out of
                            // the activity history.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                ctx.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Uri webStoreUri = Uri.parse("http://play.google.com/store/apps/details?id=" + webviewPackage);
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW, webStoreUri));
                            }
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webViewDialogShown = false;
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            // Marked only after show() succeeds; the install button and cancel clear the flag.
            webViewDialogShown = true;
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Shows the dialog without checking any flag, so callers such as isNetworkConnected check
     * noWifiDialogShown first. Strings come from the static context while the dialog is attached
     * to ctx. A BadTokenException, as when ctx cannot host a window, is only logged.
     */
    public void showNoWifiDialog(final Context ctx) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setCancelable(true);
            builder.setTitle(appContext.getString(R.string.connection_no_wifi_title));
            builder.setMessage(appContext.getString(R.string.connection_no_wifi_message));
            builder.setPositiveButton(appContext.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            noWifiDialogShown = false;
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    noWifiDialogShown = false;
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.show();
            noWifiDialogShown = true;
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
        }
    }
}
