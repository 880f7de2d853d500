// Stand-in for firebase-encoders' com.google.firebase.encoders.ObjectEncoderContext.
package com.google.firebase.encoders;

import java.io.IOException;

/** Receives an object's fields. */
public interface ObjectEncoderContext {
    ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException;

    /** Adds an enum, a string or an object that has an encoder of its own; null is left out. */
    ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;
}
