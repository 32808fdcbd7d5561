/*
 * Runs the host side once by hand and prints what JavaScript and a local receiver see. That covers
 * a chat message rebroadcast as a Bundle, the keep-screen-on flag, a forced landscape request and
 * a timeout event.
 */
package com.bririTra;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: the host's part, with JavaScript's calls made by hand. Run it with
 * `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // A lambda can serve as the emitter because RCTDeviceEventEmitter has a single method; it
        // prints each event the module sends.
        Host host = new Host((name, data) -> System.out.println("JS got event " + name + " " + data), true);
        DyteHelperModule helper = host.helper;

        for (Intent intent : Host.broadcasts("dyte::events::message",
                () -> helper.SDKMessage(JavaOnlyMap.of("text", "hello")))) {
            System.out.println("Receiver got " + intent.getAction() + " " + intent.getBundleExtra("message"));
        }

        helper.activateScreenWake();
        boolean keepOn = (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("Keep screen on: " + keepOn);

        helper.forceLandscape();
        System.out.println("Landscape requested: "
                + (host.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        helper.backgroundTimerSetTimeout(1, 250);
        // Advancing the paused main looper by exactly the 250 ms delay is what lets the timeout
        // fire and print.
        ShadowLooper.idleMainLooper(250, MILLISECONDS);
    }
}
