/*
 * Robolectric tests for NetworkStatus. They drive the shadow ConnectivityManager and PowerManager,
 * then check the resulting flags, the local address, the dialogs shown and the country check.
 * setUp builds a fresh activity, clears the cached static connectivityManager and resets the
 * instance's dialog and hotspot flags. It also marks Wi-Fi and mobile as disconnected, so each
 * test starts with no network and no dialog shown. setAddresses sets the link addresses of the
 * active network, and setNetwork sets the connection state of one network type.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import de.zallarex.castbrowsernexusplayer.R;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    private Activity activity;
    private ConnectivityManager cm;
    private NetworkStatus status;
    /**
     * Default locale at the start of the test, restored in tearDown because
     * europeanCountriesAreTheListedOnes changes it for the whole JVM.
     */
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cm = activity.getSystemService(ConnectivityManager.class);
        // Clearing the static field keeps a manager from an earlier test's environment out of this
        // one.
        ReflectionHelpers.setStaticField(NetworkStatus.class, "connectivityManager", null);
        status = NetworkStatus.getInstance(activity);
        // These flags are reset so a dialog shown or a hotspot seen in an earlier test cannot
        // change this test's result.
        status.hotspotEnabled = false;
        status.noWifiDialogShown = false;
        status.powerSaveDialogShown = false;
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void setAddresses(String... addresses) {
        LinkProperties lp = new LinkProperties();
        for (String address : addresses) {
            lp.addLinkAddress(new LinkAddress(address));
        }
        // With no addresses the active network gets null link properties, which models a network
        // that has no address at all.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), addresses.length == 0 ? null : lp);
    }

    private void setNetwork(int type, boolean connected) {
        // The detailed state and the coarse state always agree here, both CONNECTED or both
        // DISCONNECTED; the BLOCKED case builds its own info.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void localAddressIsTheIpv4AddressOfTheActiveNetwork() {
        setAddresses("fe80::1/64", "127.0.0.1/8");
        assertEquals("127.0.0.1", status.getLocalIpAddress());

        setAddresses();
        assertEquals("0.0.0.0", status.getLocalIpAddress());
    }

    @Test
    public void connectionFlagsFollowTheConnectedNetworkAndNoAddressShowsNoWifiDialog() {
        // The test walks through Wi-Fi only, mobile only, neither, then Wi-Fi without an address.
        // Only the last case raises the no-Wi-Fi dialog; plain disconnection shows none.
        setAddresses("127.0.0.1/8");
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(status.isNetworkConnected(activity, true));
        assertTrue(status.connected);
        assertTrue(status.wifiConnected);
        assertFalse(status.mobileConnected);

        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(status.isNetworkConnected(activity, true));
        assertFalse(status.wifiConnected);
        assertTrue(status.mobileConnected);

        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(status.isNetworkConnected(activity, true));
        assertFalse(status.connected);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        setAddresses();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // A connected Wi-Fi without an address counts as not connected and clears wifiConnected.
        assertFalse(status.isNetworkConnected(activity, true));
        assertFalse(status.wifiConnected);
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_no_wifi_title), String.valueOf(shadowOf(noWifi).getTitle()));
        // Shown once until the user closes it
        assertFalse(status.isNetworkConnected(activity, true));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Closing the dialog and draining the main looper lets NetworkStatus see it dismissed, so
        // the next call shows it again, for two shown dialogs.
        noWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status.isNetworkConnected(activity, true));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void hotspotStateOfAnEarlierCallDoesNotDecideTheAddress() {
        // An earlier call saw the hotspot on; it is off now and Wi-Fi has an address
        status.hotspotEnabled = true;
        setAddresses("127.0.0.1/8");
        setNetwork(ConnectivityManager.TYPE_WIFI, true);

        // The call re-reads the hotspot state instead of keeping the stale true, so the address
        // comes from Wi-Fi.
        assertTrue(status.isNetworkConnected(activity, false));
        assertFalse(status.hotspotEnabled);
        assertEquals("127.0.0.1", status.getLocalIpAddress());
    }

    @Test
    public void powerSaveModeShowsItsDialogOnceAndBlockedWifiCountsAsConnected() {
        PowerManager pm = activity.getSystemService(PowerManager.class);
        shadowOf(pm).setIsPowerSaveMode(true);
        // Both calls report power saving as on, but only the first one opens the dialog, so the
        // count stays 1.
        assertTrue(status.checkPowerSaveMode(true));
        assertTrue(status.checkPowerSaveMode(true));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.power_safe_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        setAddresses("127.0.0.1/8");
        // BLOCKED detailed state with coarse DISCONNECTED: isNetworkConnected still returns true,
        // while wifiConnected stays false.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.BLOCKED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(status.isNetworkConnected(activity, false));
        assertFalse(status.wifiConnected);
    }

    @Test
    public void europeanCountriesAreTheListedOnes() {
        // The accepted list includes countries outside the EU (GB, CH, NO, IS, LI); the rejected
        // list has other countries and an empty country code.
        for (String country : new String[] {"DE", "FR", "GB", "CH", "NO", "IS", "LI", "SE"}) {
            Locale.setDefault(new Locale("en", country));
            assertTrue(country, NetworkStatus.isEuropeanCountry());
        }
        for (String country : new String[] {"US", "TR", "RU", ""}) {
            Locale.setDefault(new Locale("en", country));
            assertFalse(country, NetworkStatus.isEuropeanCountry());
        }
    }
}
