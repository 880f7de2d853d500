// Stand-in for play-services-base's com.google.android.gms.common.internal.ClientSettings. The fragments only
// hand it on.
package com.google.android.gms.common.internal;

/** The settings (account, scopes) that API clients are built with. */
public final class ClientSettings {
}
