package nl.q42.soundfocus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import nl.q42.soundfocus.R;
import stubs.TheaterServer;

@RunWith(RobolectricTestRunner.class)
public class TheaterPlaybackTest extends PlayTest {
    /**
     * The only permission asked for here; asksForTheLocation checks that the request holds just
     * this one.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * This runs before each test, so a test that turns wifi or location off does so after it.
     */
    @Before
    public void wifiAndLocationOn() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** The phone joins a wifi network: the app's request for one is answered. */
    private void wifiNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app's network request has to be registered before it can be answered.
        waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Every registered callback is told that the network is up, so whichever request the
            // app made goes on.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Presses play on the wifi of a theater whose show the stand-in plays, until the app follows it. */
    private TheaterServer followShow(int mode) throws Exception {
        pressPlay(401, LOCATION);
        waitForStatus(R.string.connecting_to_wifi);
        wifiNetworkAvailable();
        waitForStatus(R.string.looking_for_theater);
        // The server for production 401 is made only once the app is looking for a theater.
        TheaterServer show = new TheaterServer(mode, 401);
        // This blocks until the app connects, which is what the found_theater status waits on.
        show.awaitClient();
        waitForStatus(R.string.found_theater);
        // The caller gets the server in its not-started state and has to close it; the tests do so
        // with try-with-resources.
        show.send(TheaterServer.NOT_STARTED);
        waitForStatus(R.string.show_not_started);
        return show;
    }

    private void waitForStatus(int string) {
        waitFor(() -> status().equals(screen.getString(string)));
    }

    @Test
    public void asksForTheLocation() {
        pressPlay(401);
        continueOnPermissionDialog(LOCATION);
    }

    @Test
    public void wifiOffOffersItsSettings() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        pressPlay(401, LOCATION);
        waitFor(() -> dialog() != null);
        assertEquals(screen.getString(R.string.wifi_off_error_caption), dialogTitle());
        pressDialogButton(R.string.open_wifi_menu);
        waitFor(screen::isFinishing);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffOffersItsSettingsAndGoesOnOnceItIsOn() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        pressPlay(401, LOCATION);
        waitFor(() -> dialog() != null);
        assertEquals(screen.getString(R.string.location_off_error_caption), dialogTitle());
        pressDialogButton(R.string.open_privacy_menu);
        // The peek leaves the intent in place for the next line to read and consume.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(dialog());
        // Robolectric sends LocationManager.MODE_CHANGED_ACTION, as the phone does.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Once location is back on, the flow goes on to the network request, which still has to be
        // answered.
        wifiNetworkAvailable();
        try (TheaterServer show = new TheaterServer(TheaterServer.TCP_DIRECT_TRIGGER, 401)) {
            show.awaitClient();
            waitForStatus(R.string.found_theater);
        }
    }

    @Test
    public void stoppingReleasesTheMulticastLock() {
        pressPlay(401, LOCATION);
        wifiNetworkAvailable();
        waitForStatus(R.string.looking_for_theater);
        service.stop();
        // The multicast lock held while looking for the theater must be released by stop.
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void findsTheShowAndFollowsItsCuesOverTcp() throws Exception {
        try (TheaterServer show = followShow(TheaterServer.TCP_DIRECT_TRIGGER)) {
            show.send(TheaterServer.PAUSED);
            waitForStatus(R.string.show_paused);
            // The keep-alive reply starts with the last timestamp the server sent, echoed back by
            // the app.
            long echoed = ByteBuffer.wrap(show.keepAlive()).getLong();
            assertEquals(show.lastTimestamp, echoed);

            // Cueing at 0 starts the schedule, so the descriptions at 1000 and 3000 ms play on
            // time.
            show.cue(1, 0);
            waitForStatus(R.string.playing);
            waitFor(() -> played().size() == 2);
            assertEquals(Arrays.asList("PLAY 1000:0000", "PLAY 3000:0001"), played());
            assertTrue(service.getAdTime() >= 3000 - 50);
            // The description at 8000 waits for the light cue at 6000.
            long aSecondLater = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() >= aSecondLater);
            assertEquals(2, played().size());
            // The light cue at 6000 releases the description at 8000.
            show.cue(1, 6000);
            waitFor(() -> played().size() == 3);
            assertEquals("PLAY 8000:0002", played().get(2));
            assertTrue(service.getAdTime() >= 8000 - 50);

            show.send(TheaterServer.ENDED);
            waitForStatus(R.string.show_ended);
        }
    }

    @Test
    public void followsTheCuesOverUdpAfterRegistering() throws Exception {
        try (TheaterServer show = followShow(TheaterServer.UDP_CUE)) {
            // Over UDP the cue only arrives once the app has registered, which followShow waits
            // for.
            show.cue(2, 0);
            waitFor(() -> played().size() == 1);
            assertEquals("PLAY 100000500:0003", played().get(0));
        }
    }
}
