/*
 * Collects key/value entries into a plain HashMap through the BundleBuilder interface, then hands
 * the finished map to a new ServiceRequestHandler on one background thread. createBuilder returns
 * an empty holder, and populateBundle stores the handler in a field and queues init followed by
 * handleRequest.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BundleService implements Bundles.BundleFactory {
   public ServiceRequestHandler handler;
   /**
    * A single-thread executor runs submitted tasks one at a time in submission order.
    */
   public ExecutorService executor = Executors.newSingleThreadExecutor();

   @Override
   public Bundles.BundleBuilder createBuilder(Context context) {
      return new BundleHolder();
   }

   @Override
   public void populateBundle(Context context, final Bundles.BundleBuilder bundleBuilder) {
      final ServiceRequestHandler handler = new ServiceRequestHandler(context);
      // The field is overwritten on every call, so it holds only the most recent handler.
      this.handler = handler;
      this.executor.submit(() -> {
         handler.init();
         // build() returns the holder's own map rather than a copy, so entries put after
         // submission may still be seen by the task.
         handler.handleRequest((Map)bundleBuilder.build());
      });
   }

   public static class BundleHolder implements Bundles.BundleBuilder {
      /**
       * putList and putArrayList store lists the same way, and a repeated key replaces the earlier
       * value.
       */
      public final Map values = new HashMap();

      @Override
      public void putList(String key, ArrayList list) {
         this.values.put(key, list);
      }

      @Override
      public void putParcelable(String key, Parcelable parcelable) {
         this.values.put(key, parcelable);
      }

      @Override
      public Map build() {
         return this.values;
      }

      @Override
      public void putArrayList(String key, ArrayList list) {
         this.values.put(key, list);
      }

      @Override
      public void putInt(String key, int value) {
         this.values.put(key, value);
      }

      @Override
      public void putString(String key, String value) {
         this.values.put(key, value);
      }
   }
}
