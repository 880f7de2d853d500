package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Turns captured HTTP exchanges into rawCapture events. A payload is sent only when a filter rule
 * matches the transaction.
 */
public abstract class HttpEventReporter extends EventReporter{

    public final EventListener2 sender;
    public static final Logger LOG = LoggerFactory.getLogger(HttpEventReporter.class);

    public HttpEventReporter(EventListener2 sender, RemoteConfig2 configProvider) {
        super(configProvider);
        this.sender = sender;
    }

    public HttpPayload buildRequestPayload(HttpRequest requests, String host, HttpTransaction transaction, int payloadMaxLength){

        byte[] requestPayLoadData = null;
        boolean trimmed = false;
        long requestContentLength = 0L;

        try {
            Eb requestBuffer;
            Ym0 body = requests.a();
            requestContentLength = body != null ? body.a() : 0L;
            // A request body is read only when its declared length is positive and at most twice
            // payloadMaxLength. With a maximum of 1000, a 1500-byte body is cut to 1000 and marked
            // trimmed, while a 2500-byte body gets no data but its length is still reported.
            if (requestContentLength > 0L && requestContentLength <= (payloadMaxLength * 2)) {
                requestBuffer = new Eb();
                body.h(requestBuffer);
                long readSize = payloadMaxLength < requestContentLength ? payloadMaxLength : requestContentLength;
                trimmed = requestContentLength > payloadMaxLength;
                requestPayLoadData = StreamUtils.trimTrailingWhitespace(requestBuffer.j1(readSize), trimmed);
            }

            Map<String, List<String>> headers = transaction.requestHeaders();
            // Adds Host only when it is missing. This writes into the map returned by
            // requestHeaders.
            if(host != null && headers!= null && !headers.containsKey("Host")) {
                headers.put("Host", Collections.singletonList(host));
            }

            return new HttpPayload(headers, requestPayLoadData, requestContentLength, trimmed, 0);
        } catch (IOException | NullPointerException exception) {
            LOG.logException('e',"failed to create requestPayLoadData",exception);
            return new HttpPayload();
        }
    }

    public HttpPayload buildResponsePayload(Xn0 responses, HttpTransaction transaction, int payloadMaxLength){

        byte[] responsePayloadData = null;
        boolean trimmed = false;
        long responseContentLength = 0L;

        try {
            Yn0 responseBody;
            if (responses != null && (responseBody = responses.a()) != null && responseBody.W() != null) {
                Eb responseBuffer;
                Rb source = responseBody.W();
                source.V0(Long.MAX_VALUE);
                responseContentLength = responseBody.W().H().S1();
                // Unlike the request, the response body is captured at any positive length, up to
                // payloadMaxLength bytes.
                if (responseContentLength > 0L) {
                    responseBuffer = new Eb();
                    long readSize = payloadMaxLength < responseContentLength ? payloadMaxLength : responseContentLength;
                    trimmed = responseContentLength > payloadMaxLength;
                    source.H().e1(responseBuffer, 0L, readSize);
                    responsePayloadData = StreamUtils.trimTrailingWhitespace(responseBuffer.V(), trimmed);
                }
            }

            return new HttpPayload(transaction.responseHeaders(), responsePayloadData, responseContentLength, trimmed, 0);
        } catch (IOException | NullPointerException exception) {
            LOG.logException('e',"failed to create responsePayLoadData",exception);
            return new HttpPayload();
        }
    }

    public final HttpRequestMetric buildEvent(HttpTransaction transaction, HttpPayload requestPayload, HttpPayload responsePayload){

        String url = transaction.url().toString();
        String method = transaction.getRequestMethod();
        int statusCode = transaction.statusCode();
        // The duration is end minus start as recorded on the transaction.
        long elapsedTime = transaction.endTime() - transaction.startTime();

        return new HttpRequestMetric(
                url,
                method,
                statusCode,
                requestPayload,
                responsePayload,
                elapsedTime ,
                transaction.startTime(),
                2);
    }

    /**
     * endTime comes from System.currentTimeMillis, so startTime must come from the same clock. A
     * null res does nothing.
     */
    public void sendHttpEvent(Object res, String host,long startTime) {
        long endTime = System.currentTimeMillis();

        try {
            if(res != null) {

                Xn0 response = (Xn0) res;
                Xn0.a respBuilder = response.e1();
                if(response.a1() != null){
                    respBuilder.l(response.a1().U0());
                }
                response = respBuilder.c();

                HttpTransaction transaction = new HttpTransaction(response, startTime, endTime);
                PayloadFilterRule find = findRule(transaction);

                // Without a matching rule nothing is sent. The rule's maximum length limits both
                // the request and the response payload.
                if (find != null) {
                    HttpPayload requestPayload = buildRequestPayload(response.u1(),host,transaction,find.getMaxLength());
                    HttpPayload responsePayload = buildResponsePayload(response, transaction,find.getMaxLength());
                    HttpRequestMetric httpEvent = buildEvent(transaction,requestPayload,responsePayload);
                    sendRawEvent(httpEvent);
                }
            }

        } catch (Exception e) {
            LOG.logException('e',"SendHttpEvent Error",e);
        }

    }

    public final void sendRawEvent(HttpRequestMetric metric) {
        EventData eventData = new EventData("rawCapture");
        eventData.data.put("rawhttp", metric);
        sender.onEvent(EventListener2.EventType.PayLoad, eventData);
    }
}
