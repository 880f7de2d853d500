/*
 * Pairs a Google Play services API client with the MainLooperHelper that owns it, so holders can
 * reach both.
 */
package unnamed;

import com.google.android.gms.common.api.Api;

/**
 * One API client managed by a MainLooperHelper, whose handler runs the client's work.
 */
public final class ServiceOwner {
    public final MainLooperHelper host;
    public final Api.Client client;

    public ServiceOwner(MainLooperHelper host, Api.Client client) {
        this.host = host;
        this.client = client;
    }
}
