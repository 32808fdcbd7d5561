/*
 * Exercises DyteInstanceManager's static state. With a ReactInstanceManager set, it reaches the
 * current activity and emits events to JavaScript. With none, it returns null and drops the event.
 * It also unmounts the root view it holds.
 */
package com.bririTra;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DyteInstanceManagerTest {
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    private final JavaOnlyMap params = JavaOnlyMap.of("peerId", "p1");

    @After
    public void clear() {
        // These fields are static, so without this reset one test's values would carry into the
        // next.
        DyteInstanceManager.instance = null;
        DyteInstanceManager.reactRootView = null;
    }

    @Test
    public void reachesTheActivityAndJavaScriptThroughTheInstance() {
        Host host = new Host(emitter, true);
        DyteInstanceManager.instance = mock(ReactInstanceManager.class);
        // The instance only needs to hand back Host's context, which carries both the resumed
        // activity and the event emitter.
        when(DyteInstanceManager.instance.getCurrentReactContext()).thenReturn(host.context);
        assertSame(host.activity, DyteInstanceManager.getCurrentActivity());
        DyteInstanceManager.sendEvent("peerJoined", params);
        verify(emitter).emit("peerJoined", params);
    }

    @Test
    public void withNoInstanceThereIsNoActivityAndTheEventIsDropped() {
        assertNull(DyteInstanceManager.getCurrentActivity());
        // The test passes as long as sending with no instance throws nothing.
        DyteInstanceManager.sendEvent("peerJoined", params);
    }

    @Test
    public void unmountsTheHeldRootView() {
        DyteInstanceManager.reactRootView = mock(ReactRootView.class);
        DyteInstanceManager.unmountApplication();
        verify(DyteInstanceManager.reactRootView).unmountReactApplication();
    }
}
