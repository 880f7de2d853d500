package unnamed;

/**
 * Passes each request to the next link unchanged, adding no behaviour.
 */
public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) {
        return chain.proceed(chain.request());
    }
}
