/*
 * Drives the Storyboard module end to end inside Robolectric. It starts a local collection server
 * with a configuration, boots the host app and its activity, and then calls module methods one at
 * a time the way JS would, letting the main looper and any started services run between calls.
 * js() finds and invokes a method, run() advances Android, and decrypt() opens the encrypted
 * bodies the server received. The test can also be run as a plain program through main.
 */
package com.evdevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import stubs.react.HostReactContext;
import stubs.server.CollectionServer;
import unnamed.DataEncoder;
import unnamed.EncryptionKey;

/**
 * Plays a React Native host on the JVM (Robolectric): the app starts, its activity shows, the
 * package makes the "Storyboard" module, and JS-like calls go into it, while the collection server
 * stand-in runs on this machine. Prints the device events JS receives and what the server got.
 * Run with {@code mvn -B verify -pl example -am -DskipTests}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, sdk = 35)
public class StoryboardExample {
    static final String APP_ID = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";

    HostApplication app;
    NativeModule storyboard;

    public static void main(String[] args) {
        // main runs the test class under JUnit, prints the trace of each failure and exits with 1
        // if anything failed, otherwise with 0.
        Result result = new JUnitCore().run(StoryboardExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Calls a module method by its JS name, as the bridge does, and ends the JS batch. */
    void js(String method, Object... args) throws Exception {
        // The first public method that has this name and the @ReactMethod mark is used; the
        // arguments must fit its parameter types after unboxing, or invoke throws.
        for (Method m : storyboard.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                System.out.println("JS -> Storyboard." + method + Arrays.toString(args));
                m.invoke(storyboard, args);
                // Ending the batch as the bridge would and then running for 300 ms gives work the
                // call posted time to finish before the next call.
                app.reactContext.onBatchComplete();
                run(300);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Lets Android run for a while: the main looper, and the services that the app started. */
    void run(long millis) throws Exception {
        // The do-while makes at least one pass, even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only records startService calls, so each recorded intent is turned into
            // a service instance here and given one start command, with flags 0 and start id 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            // The short sleep lets the app's background threads make progress between looper
            // passes.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** A JSON body (a batch's is an array) as the SDK wrote it: AES-GCM under its key (the request names the key), IV first. */
    static String decrypt(CollectionServer.Request request) throws Exception {
        // The key is looked up by the id the request sends in its client-key header.
        EncryptionKey key = DataEncoder.getEncoder().keys.get(request.header("X-Acme-Client-Key"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first IV_LENGTH bytes of the body are the IV and the tag is 128 bits; doFinal
        // decrypts the rest of the body, whose last 16 bytes are that tag and are checked.
        cipher.init(Cipher.DECRYPT_MODE, key.key, new GCMParameterSpec(128, request.body, 0, DataEncoder.IV_LENGTH));
        byte[] json = cipher.doFinal(request.body, DataEncoder.IV_LENGTH, request.body.length - DataEncoder.IV_LENGTH);
        return new String(json, StandardCharsets.UTF_8);
    }

    @Test
    public void run() throws Exception {
        CollectionServer server = new CollectionServer(0).start();
        // Every session is recorded; the integrations' values come with the configuration.
        server.putConfig(APP_ID, "{\"monitorSessionRatio\":100,\"crashlytics\":{\"url\":\"" + server.url()
                + "/replay\"},\"appsflyer\":{\"devKey\":\"af-example\"}}");
        System.out.println("Collection server stand-in at " + server.url());

        app = (HostApplication) RuntimeEnvironment.getApplication();
        // Android grants the manifest's install-time permissions when it installs the app.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // setup() takes the activity through create, start and resume, so the views are registered
        // and the current activity is set before any module call.
        Robolectric.buildActivity(HostActivity.class).setup();
        storyboard = app.reactContext.getNativeModule("Storyboard");
        Callback print = new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println("JS <- callback " + Arrays.toString(args));
            }

            @Override
            public String toString() {
                return "callback";
            }
        };

        js("addListener", "SessionStartedWithConfiguration");
        js("start", server.url(), APP_ID, false, false, Arguments.fromList(List.of("Settings")), true, 100, "example");
        // Gives the started session two seconds to run before the screen calls begin.
        run(2000);
        js("startScreen", "Checkout");
        js("notifyScreenLoadBegin", "Checkout");
        js("notifyScreenLoaded", "Checkout");
        js("setViewAsSensitive", HostActivity.CARD_TAG, JavaOnlyMap.of("touchMode", "NONE"));
        js("setViewTag", HostActivity.BUY_TAG, "buy-button");
        js("trackView", HostActivity.WEB_TAG);
        js("reportEvent", "Purchase", JavaOnlyMap.of("amount", 9.99, "currency", "EUR"));
        js("sessionId", print, print);
        js("generateSessionLink", print, print);
        js("integrationTokens", "crashlytics", print, print);
        js("isIntegrationTokensReady", "appsflyer", print, print);
        js("notifyScreenUnload", "Checkout");
        js("stop");
        // After stop, three more seconds give the app time to send what it still holds before the
        // server's requests are printed.
        run(3000);

        System.out.println("\nDevice events JS received:");
        for (HostReactContext.DeviceEvent event : app.reactContext.deviceEvents) {
            System.out.println("  " + event);
        }
        System.out.println("\nThe collection server received:");
        for (CollectionServer.Request request : server.received()) {
            System.out.println("  " + request);
            // Only json and batch bodies are decrypted; requests of any other kind are printed as
            // received.
            if ("json".equals(request.kind) || "batch".equals(request.kind)) {
                System.out.println("    " + decrypt(request));
            }
        }
        server.stop();
    }
}
