/*
 * A static factory that assembles the event transport from the app settings and two services
 * looked up by id in the ServiceLocator.
 */
package unnamed;

/**
 * Builds the upload service's transport for the app's settings: an EventSender over HttpClient
 * whose answers' tokens go to the service's token listener (service 15), encoding with the
 * service's encoder (service 20). No setting carries a session key, so none is sent.
 */
public final class ServiceConfigFactory {
    private ServiceConfigFactory() {
    }

    public static EventTransport create(AppSettingsProvider settings, ServiceLocator services) {
        // The casts throw ClassCastException if the locator holds another type under these ids.
        HttpClient client = new HttpClient(null, (TokenListener) services.getService(15));
        return new EventSender(client, settings, new UrlBuilder(), (DataEncoder) services.getService(20), null);
    }
}
