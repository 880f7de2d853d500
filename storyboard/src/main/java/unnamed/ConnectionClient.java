/*
 * A connection that API clients run calls on: it can be connected and disconnected, asked whether
 * it is connected, handed calls, and made to dump its state to a writer.
 */
package unnamed;

import com.google.android.gms.common.api.internal.a;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The connection that an API client runs its calls on.
 */
public interface ConnectionClient {
    void connect();

    boolean isConnected();

    boolean canSignIn(SignInListener listener);

    /** Runs the call, or keeps it until the connection is made. */
    a executeRequest(a request);

    void onResume();

    void disconnect();

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
