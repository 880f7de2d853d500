// Stand-in for androidx.work.Configuration (AndroidX WorkManager, not reachable here): the
// settings WorkManager is initialised with.
package androidx.work;

/** WorkManager's settings; the stand-in has none beyond its identity. */
public final class Configuration {
}
