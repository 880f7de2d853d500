/*
 * CONFIG registers one Firebase object encoder, for DroppedEvents: the count goes in field 1 and
 * the reason in field 2. ByteSerializer applies CONFIG to obtain that encoder. The class holds
 * only static members, and its private constructor prevents instances.
 */
package unnamed;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.config.Configurator;

import java.io.IOException;

/**
 * The encoders of the transport's report values, for ByteSerializer: DroppedEvents is written as count (field 1)
 * and reason (field 2, its number).
 */
public final class AutoEncoderConfig {
    public static final Configurator CONFIG = config -> config.registerEncoder(DroppedEvents.class, DroppedEventsEncoder.INSTANCE);

    static final class DroppedEventsEncoder implements ObjectEncoder<DroppedEvents> {
        /**
         * A single shared instance is enough, because the encoder keeps no state between calls.
         */
        static final DroppedEventsEncoder INSTANCE = new DroppedEventsEncoder();
        private static final FieldDescriptor COUNT = FieldDescriptor.of("count", 1);
        private static final FieldDescriptor REASON = FieldDescriptor.of("reason", 2);

        @Override
        public void encode(DroppedEvents value, ObjectEncoderContext context) throws IOException {
            // Fields are added in descriptor order, count first and then reason.
            context.add(COUNT, value.getCount());
            context.add(REASON, value.getReason());
        }
    }

    private AutoEncoderConfig() {
    }
}
