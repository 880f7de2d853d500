/*
 * A mutable key-to-object store of settings, plus queries about the process the SDK runs in and
 * how requests reach the upload service. createWorker gives the transport, and forceRpc tells
 * whether a request can refer to in-memory events or must carry them.
 */
package unnamed;

/**
 * The plug-in's settings (service 3): the values that the host app and the SDK store while it runs,
 * over the SDK service's manifest meta-data.
 */
public interface ConfigMap {
    Object getMetadata(String key);

    void putMetadata(String key, Object value);

    Object getMetadataOrDefault(String key, Object defaultValue);

    String getProcessName();

    /** Whether the SDK runs in a process of its own, apart from the app's. */
    boolean isRemoteProcess();

    /** The transport that hands service requests to the upload service. */
    Bundles.BundleFactory createWorker();

    /** Whether events must travel inside the request (the service cannot share this process's memory). */
    boolean forceRpc();
}
