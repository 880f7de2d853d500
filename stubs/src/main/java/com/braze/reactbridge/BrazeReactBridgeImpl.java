package com.braze.reactbridge;

import com.braze.BrazeUser;

import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the Braze React Native bridge's BrazeReactBridgeImpl (npm @braze/react-native-sdk),
 * only for its R8-made static {@code c}, the body of the current-user callback, which its published
 * source does not hold under that name.
 */
public final class BrazeReactBridgeImpl {

    private BrazeReactBridgeImpl() {
    }

    /** Hands the user to the callback. */
    public static void c(Function1 callback, BrazeUser user) {
        callback.invoke(user);
    }
}
