package unnamed;

public class HttpCaptureInterceptor extends HttpEventReporter implements NM {
    // Logs under the HttpEventCapture tag.
    public static Logger logger = LoggerFactory.getLogger(HttpEventCapture.class);
    public final ConfigSource config;

    public HttpCaptureInterceptor(EventListener2 eventListener, RemoteConfig2 remoteConfig, ConfigSource config) {
        super(eventListener, remoteConfig);
        this.config = config;
    }

    @Override
    public Xn0 a(NM.a chain) {
        final Wm0 request = chain.y();
        // Taken before the request proceeds, so it marks the request start.
        final long timestamp = System.currentTimeMillis();
        // This runs outside the try, so failures of the call itself reach the caller.
        final Xn0 response = chain.a(request);
        // Capture errors are only logged, and the response is always returned.
        try {
            if (config.isEnabled(Feature2.okhttpCapture)) {

                final iI httpUrl = request.l();
                final String host = httpUrl.h();
                // A null match means the URL is filtered out and only logged.
                if (matchUrl(httpUrl.s()) != null) {
                    sendHttpEvent(response, host, timestamp);
                } else {
                    logger.log('d', "Filter out url %s", httpUrl.s().toString());
                }
            }
        } catch (Throwable e) {
            logger.logException('e', "field to send http event", e);
        }
        return response;
    }
}
