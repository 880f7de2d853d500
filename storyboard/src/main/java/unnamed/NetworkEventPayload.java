/*
 * Turns an HTTP request metric into a JSON object for reporting. The constructor fills in the url,
 * method, status, duration, protocol and response, plus the request when one is present, and
 * toJsonObject returns that same object. Each message becomes a nested object whose fields are
 * written only when their source values are set.
 */
package unnamed;

import android.util.Base64;

import org.json.JSONObject;

public class NetworkEventPayload implements JsonProvider {
   public final JSONObject json = new JSONObject();

   public NetworkEventPayload(HttpRequestMetric metric, int truncateAt) {
      JsonUtils.putValue(this.json, "url", metric.getUrl());
      JsonUtils.putValue(this.json, "method", metric.getMethod());
      JsonUtils.putValue(this.json, "statusCode", metric.getStatusCode());
      JsonUtils.putValue(this.json, "duration", metric.getDuration());
      JsonUtils.putValue(this.json, "source", metric.getProtocol());
      JsonUtils.putValue(this.json, "response", this.buildMessage(metric.getResponse(), truncateAt));
      if (metric.getRequest() != null) {
         JsonUtils.putValue(this.json, "request", this.buildMessage(metric.getRequest(), truncateAt));
      }

   }

   @Override
   public JSONObject toJsonObject() {
      return this.json;
   }

   /**
    * Headers become a nested JSON object, and payload bytes are Base64-encoded and paired with the
    * reported payload size. The debug level is written only when it is positive.
    */
   public final JSONObject buildMessage(HttpMessage message, int truncateAt) {
      JSONObject jsonObjectMessage = new JSONObject();
      if (message.getHeaders() != null) {
         JsonUtils.putValue(jsonObjectMessage, "headers", new JSONObject(message.getHeaders()));
      }

      if (message.getPayload() != null) {
         // NO_WRAP: the encoded payload holds no line breaks.
         JsonUtils.putValue(jsonObjectMessage, "payload", Base64.encodeToString(message.getPayload(), Base64.NO_WRAP));
         JsonUtils.putValue(jsonObjectMessage, "payloadSize", message.getPayloadSize());
      }

      if (message.getDebugLevel() > 0) {
         JsonUtils.putValue(jsonObjectMessage, "debug", message.getDebugLevel());
      }

      // truncateAt is only recorded here, not applied: for example, truncateAt 1024 on a truncated
      // message adds truncatedAfter 1024 and leaves the encoded payload as it was given.
      if (message.isTruncated()) {
         JsonUtils.putValue(jsonObjectMessage, "truncatedAfter", truncateAt);
      }

      return jsonObjectMessage;
   }
}
