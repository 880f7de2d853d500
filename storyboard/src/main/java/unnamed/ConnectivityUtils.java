/*
 * Classifies the device's active network as Wifi, Mobile, Other or NotConnected from its
 * NetworkCapabilities, and falls back to Unknown when the network permission is missing or reading
 * fails.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's current connection, as the upload policy and the termination flow need it.
 */
public final class ConnectivityUtils {
    public static final Logger LOG = LoggerFactory.getLogger(ConnectivityUtils.class);

    /** Unknown when the state can't be read (no ACCESS_NETWORK_STATE permission). */
    public enum ConnectionState {
        Unknown, NotConnected, Wifi, Mobile, Other
    }

    private ConnectivityUtils() {
    }

    public static ConnectionState getConnectionState(Context context) {
        // Checked first, since without the permission the ConnectivityManager calls would throw.
        if (!PermissionState.hasNetworkPermission) {
            return ConnectionState.Unknown;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            // No connectivity service, or no capabilities for the active network, counts as no
            // connection.
            if (caps == null) {
                return ConnectionState.NotConnected;
            }
            // Wifi is tested first, so a network with both Wifi and cellular transports reports
            // Wifi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return ConnectionState.Wifi;
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? ConnectionState.Mobile : ConnectionState.Other;
        } catch (RuntimeException e) {
            // A SecurityException or any other runtime failure from the platform ends up here.
            LOG.logException('w', "Can't read the connection state", e);
            return ConnectionState.Unknown;
        }
    }
}
