/*
 * OkHttp interceptor that first lets each request proceed, then reports the response through the
 * inherited sendHttpEvent when okhttp capture is enabled and the URL has a filter rule, passing
 * the host and the request start time.
 */
package unnamed;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpCaptureInterceptor extends HttpEventReporter implements Interceptor {
    public static Logger logger = LoggerFactory.getLogger(HttpCaptureInterceptor.class);
    public final ConfigSource config;

    public HttpCaptureInterceptor(EventRouter eventListener, RemoteConfig2 remoteConfig, ConfigSource config) {
        super(eventListener, remoteConfig);
        this.config = config;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        // Taken before proceed, so the reported time marks the start of the request, not its end.
        final long timestamp = System.currentTimeMillis();
        final Response response = chain.proceed(request);
        // Reporting errors are only logged and never change the returned response, while an
        // IOException from proceed above still propagates.
        try {
            if (config.isEnabled(Feature2.okhttpCapture)) {

                final HttpUrl httpUrl = request.url();
                final String host = httpUrl.host();
                if (getFilterRule(httpUrl.url()) != null) {
                    sendHttpEvent(response, host, timestamp);
                } else {
                    logger.log('d', "Filter out url %s", httpUrl.url().toString());
                }
            }
        } catch (Throwable e) {
            logger.logException('e', "field to send http event", e);
        }
        return response;
    }
}
