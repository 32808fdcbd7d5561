/*
 * Builds the setup each case runs against: a set-up activity and a ReactApplicationContext whose
 * CatalystInstance hands out the given event emitter. The context is resumed on that activity if
 * asked, and the two modules come from DyteHelperPackage. The activity sends permission requests
 * to the platform and routes results back to DyteInstanceManager.permissionsHandler, which the
 * package sets. broadcasts collects the local broadcasts of one action sent during a call.
 */
package com.bririTra;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bririTra.Permissions.RNPermissionsModule;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app and the JavaScript side for the tests and the example: a resumed activity, a
 * ReactApplicationContext on it whose CatalystInstance is a stand-in handing out the given event
 * emitter, and the modules as DyteHelperPackage creates them.
 */
class Host {
    /** The app's screen; like React Native's activities it forwards permission results. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            // The listener is dropped; results come back through onRequestPermissionsResult
            // instead.
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // This relies on DyteHelperPackage having set the handler, which the constructor does
            // before any test can make a request.
            DyteInstanceManager.permissionsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * Deep stubs return further mocks for chained calls, and tests can later stub methods such as
     * isDestroyed.
     */
    final CatalystInstance js = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
    final DyteHelperModule helper;
    final RNPermissionsModule permissions;

    Host(RCTDeviceEventEmitter emitter, boolean resumed) {
        doReturn(emitter).when(js).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(js);
        if (resumed) {
            // Without this the context has no current activity, which is how the tests reach calls
            // that need a window or an orientation.
            context.onHostResume(activity);
        }
        List<NativeModule> modules = new DyteHelperPackage().createNativeModules(context);
        // The casts follow the order of the list DyteHelperPackage returns.
        helper = (DyteHelperModule) modules.get(0);
        permissions = (RNPermissionsModule) modules.get(1);
    }

    /** The local broadcasts of the given action that the call sends. */
    static List<Intent> broadcasts(String action, Runnable call) {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The receiver is registered only for the duration of the call, so broadcasts from other
        // calls are not collected.
        manager.registerReceiver(receiver, new IntentFilter(action));
        call.run();
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must run
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregisterReceiver(receiver);
        return received;
    }
}
