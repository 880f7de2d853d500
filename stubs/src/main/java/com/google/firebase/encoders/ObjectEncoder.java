// Stand-in for firebase-encoders' com.google.firebase.encoders.ObjectEncoder.
package com.google.firebase.encoders;

import java.io.IOException;

/** Writes the fields of one kind of object to the context. */
public interface ObjectEncoder<T> {
    void encode(T value, ObjectEncoderContext context) throws IOException;
}
