// Stand-in for play-services-maps' lookup of the ICreator that the installed Play services app serves (an
// obfuscated class of the library). No Play services app runs here: there is a creator only once the host has
// installed one.
package com.google.android.gms.maps.internal;

/** The creator of map delegates, or null without Play services. */
public final class MapsCreators {
    private static volatile ICreator creator;

    public static ICreator get() {
        return creator;
    }

    public static void install(ICreator installed) {
        creator = installed;
    }

    private MapsCreators() {
    }
}
