// Stand-in for firebase-encoders' com.google.firebase.encoders.config.EncoderConfig.
package com.google.firebase.encoders.config;

import com.google.firebase.encoders.ObjectEncoder;

/** Takes the encoder of each class. */
public interface EncoderConfig {
    <T> EncoderConfig registerEncoder(Class<T> type, ObjectEncoder<? super T> encoder);
}
