// Stand-in for play-services-base's com.google.android.gms.common.api.Api (a Play services API: its name, the key
// of its client, the client interface and the client builder).
package com.google.android.gms.common.api;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** One API that a client connection serves. */
public final class Api {
    private final String description;
    private final AnyClientKey clientKey;

    public Api(String description, AnyClientKey clientKey) {
        this.description = description;
        this.clientKey = clientKey;
    }

    /** The API's name. */
    public String getDescription() {
        return description;
    }

    /** The key under which the API's client is kept. */
    public AnyClientKey getClientKey() {
        return clientKey;
    }

    /** The client of one API, written by the host; it reports its connection to the callbacks it was built with. */
    public interface Client {
        void connect();

        void disconnect();

        boolean isConnected();

        void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
    }

    /** Identifies a client among the connection's clients. */
    public static class AnyClientKey {
    }

    /** Builds a client of an API; the fragments only hand it on. */
    public abstract static class AbstractClientBuilder {
    }
}
