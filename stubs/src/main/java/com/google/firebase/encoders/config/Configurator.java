// Stand-in for firebase-encoders' com.google.firebase.encoders.config.Configurator (what generated encoder configs
// implement).
package com.google.firebase.encoders.config;

/** Registers a set of encoders. */
public interface Configurator {
    void configure(EncoderConfig config);
}
