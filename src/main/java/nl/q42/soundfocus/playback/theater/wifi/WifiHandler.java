/*
 * Connects a TheaterTimeSource to a wifi network and reports each state to it. startConnection
 * checks first that wifi is on and then that location is on. With location off, it listens for the
 * location mode to change and starts again once location is on; otherwise it asks
 * ConnectivityManager for a wifi network. The network callback stores the network it gets, which
 * bindSocket uses to route sockets over it, and clears it when the network is lost. stopConnection
 * undoes both the request and the listener, so it pairs with startConnection.
 */
package nl.q42.soundfocus.playback.theater.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import androidx.core.location.LocationManagerCompat;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

import nl.q42.soundfocus.activities.EarcatchPlayActivity;
import nl.q42.soundfocus.playback.theater.TheaterTimeSource;

/**
 * Finds the theater's wifi network for a TheaterTimeSource and binds its sockets to it.
 */
public class WifiHandler {
    /**
     * How long requestNetwork waits before calling onUnavailable.
     */
    private static final int REQUEST_TIMEOUT_MS = 30000;

    private final TheaterTimeSource timeSource;
    private final ConnectivityManager connectivityManager;
    private Network network;
    private boolean watchingLocation;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network available) {
            network = available;
            // Clears any earlier error before reporting the connection.
            timeSource.onWifiOffError(EarcatchPlayActivity.WifiError.NONE);
            timeSource.theaterWifiConnected(true);
        }

        @Override
        public void onLost(Network lost) {
            // Later bindSocket calls then leave sockets unbound.
            network = null;
            timeSource.theaterWifiConnected(false);
        }

        @Override
        public void onUnavailable() {
            timeSource.onWifiOffError(EarcatchPlayActivity.WifiError.UNAVAILABLE);
        }
    };

    /** While location is off, waits for it to come on, then starts the connection. */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))) {
                // Unregistering here and clearing the flag together keep stopConnection from
                // unregistering the receiver a second time, which Android rejects.
                timeSource.getContext().unregisterReceiver(this);
                watchingLocation = false;
                startConnection();
            }
        }
    };

    WifiHandler(TheaterTimeSource timeSource) {
        this.timeSource = timeSource;
        this.connectivityManager = (ConnectivityManager) timeSource.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startConnection() {
        Context context = timeSource.getContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            // With wifi off, only the error is reported and nothing retries, so startConnection
            // has to be called again.
            timeSource.onWifiOffError(EarcatchPlayActivity.WifiError.WIFI_OFF);
        } else if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            timeSource.onWifiOffError(EarcatchPlayActivity.WifiError.LOCATION_OFF);
            // The flag makes sure the receiver is registered only once, however often this branch
            // runs.
            if (!watchingLocation) context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            watchingLocation = true;
        } else {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            // The callback gets onAvailable when a wifi network is granted, or onUnavailable after
            // 30 seconds without one.
            connectivityManager.requestNetwork(request, callback, REQUEST_TIMEOUT_MS);
        }
    }

    public void stopConnection() {
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException e) {
            // The callback was never registered: wifi or location was off.
        }
        // Only a registered receiver may be unregistered, hence the flag check.
        if (watchingLocation) timeSource.getContext().unregisterReceiver(locationReceiver);
        watchingLocation = false;
        network = null;
    }

    public void bindSocket(DatagramSocket socket) throws IOException {
        // Without a network this does nothing, and the socket keeps the default route.
        if (network != null) network.bindSocket(socket);
    }

    public void bindSocket(Socket socket) throws IOException {
        if (network != null) network.bindSocket(socket);
    }
}
