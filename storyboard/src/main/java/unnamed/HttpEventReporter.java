/*
 * Turns a completed OkHttp response into a raw-capture HTTP metric and passes it to the
 * EventRouter. sendHttpEvent wraps the response in an HttpTransaction and asks the inherited
 * findRule for a payload rule. Only when a rule matches does it capture request and response
 * bodies up to the rule's maximum length, build the metric and route it. Both payload builders
 * return an empty HttpMessage on I/O or null failures instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public abstract class HttpEventReporter extends EventReporter{

    public final EventRouter sender;
    public static final Logger LOG = LoggerFactory.getLogger(HttpEventReporter.class);

    public HttpEventReporter(EventRouter sender, RemoteConfig2 configProvider) {
        super(configProvider);
        this.sender = sender;
    }

    public HttpMessage buildRequestPayload(Request request, String host, HttpTransaction transaction, int payloadMaxLength){

        byte[] requestPayLoadData = null;
        boolean trimmed = false;
        long requestContentLength = 0L;

        try {
            Buffer requestBuffer;
            RequestBody body = request.body();
            requestContentLength = body != null ? body.contentLength() : 0L;
            // Bodies of unknown length (OkHttp reports -1), of zero length, or longer than twice
            // the limit are not read at all. The message then carries only the headers and the
            // reported length. Example: with limit 1000 and length 1500, 1000 bytes are read and
            // trimmed is set.
            if (requestContentLength > 0L && requestContentLength <= (payloadMaxLength * 2)) {
                requestBuffer = new Buffer();
                body.writeTo(requestBuffer);
                long readSize = payloadMaxLength < requestContentLength ? payloadMaxLength : requestContentLength;
                trimmed = requestContentLength > payloadMaxLength;
                requestPayLoadData = StreamUtils.trimTrailingWhitespace(requestBuffer.readByteArray(readSize), trimmed);
            }

            Map<String, List<String>> headers = transaction.getRequestHeaders();
            // Adds a Host header from the host argument only when none is present, by putting it
            // into the map returned by getRequestHeaders.
            if(host != null && headers!= null && !headers.containsKey("Host")) {
                headers.put("Host", Collections.singletonList(host));
            }

            return new HttpMessage(headers, requestPayLoadData, requestContentLength, trimmed, 0);
        } catch (IOException | NullPointerException exception) {
            LOG.logException('e',"failed to create requestPayLoadData",exception);
            return new HttpMessage();
        }
    }

    public HttpMessage buildResponsePayload(Response response, HttpTransaction transaction, int payloadMaxLength){

        byte[] responsePayloadData = null;
        boolean trimmed = false;
        long responseContentLength = 0L;

        try {
            ResponseBody responseBody;
            if (response != null && (responseBody = response.body()) != null && responseBody.source() != null) {
                Buffer responseBuffer;
                BufferedSource source = responseBody.source();
                // request(Long.MAX_VALUE) buffers the whole remaining body, so the length is the
                // buffered byte count, not a header value.
                source.request(Long.MAX_VALUE);
                responseContentLength = responseBody.source().getBuffer().size();
                if (responseContentLength > 0L) {
                    responseBuffer = new Buffer();
                    long readSize = payloadMaxLength < responseContentLength ? payloadMaxLength : responseContentLength;
                    trimmed = responseContentLength > payloadMaxLength;
                    // copyTo copies without consuming the source buffer, so the body stays
                    // readable. Example: 5000 buffered bytes with a limit of 2000 copies the first
                    // 2000 and sets trimmed.
                    source.getBuffer().copyTo(responseBuffer, 0L, readSize);
                    responsePayloadData = StreamUtils.trimTrailingWhitespace(responseBuffer.readByteArray(), trimmed);
                }
            }

            return new HttpMessage(transaction.getResponseHeaders(), responsePayloadData, responseContentLength, trimmed, 0);
        } catch (IOException | NullPointerException exception) {
            LOG.logException('e',"failed to create responsePayLoadData",exception);
            return new HttpMessage();
        }
    }

    /**
     * Elapsed time is end minus start. The end comes from System.currentTimeMillis in
     * sendHttpEvent, so startTime must be on the same clock.
     */
    public final HttpRequestMetric buildEvent(HttpTransaction transaction, HttpMessage requestPayload, HttpMessage responsePayload){

        String url = transaction.getUrl().toString();
        String method = transaction.getRequestMethod();
        int statusCode = transaction.getStatusCode();
        long elapsedTime = transaction.getEndTime() - transaction.getStartTime();

        return new HttpRequestMetric(
                url,
                method,
                statusCode,
                requestPayload,
                responsePayload,
                elapsedTime ,
                transaction.getStartTime(),
                2);
    }

    /**
     * res is typed Object and cast to Response. A null res sends nothing, and any exception,
     * including a failed cast, is logged rather than thrown.
     */
    public void sendHttpEvent(Object res, String host,long startTime) {
        long endTime = System.currentTimeMillis();

        try {
            if(res != null) {

                Response response = (Response) res;
                // Takes the headers from OkHttp's network response, which is null when no network
                // call was made; in that case the original headers stay.
                Response.Builder respBuilder = response.newBuilder();
                if(response.networkResponse() != null){
                    respBuilder.headers(response.networkResponse().headers());
                }
                response = respBuilder.build();

                HttpTransaction transaction = new HttpTransaction(response, startTime, endTime);
                // When no rule matches, the exchange is not reported at all.
                PayloadFilterRule rule = findRule(transaction);

                if (rule != null) {
                    HttpMessage requestPayload = buildRequestPayload(response.request(),host,transaction,rule.getMaxLength());
                    HttpMessage responsePayload = buildResponsePayload(response, transaction,rule.getMaxLength());
                    HttpRequestMetric httpEvent = buildEvent(transaction,requestPayload,responsePayload);
                    sendRawEvent(httpEvent);
                }
            }

        } catch (Exception e) {
            LOG.logException('e',"SendHttpEvent Error",e);
        }

    }

    /**
     * Wraps the metric under the key rawhttp in an event named rawCapture and routes it as a
     * PayLoad event.
     */
    public final void sendRawEvent(HttpRequestMetric metric) {
        EventData eventData = new EventData("rawCapture");
        eventData.data.put("rawhttp", metric);
        sender.onEvent(EventRouter.EventType.PayLoad, eventData);
    }
}
