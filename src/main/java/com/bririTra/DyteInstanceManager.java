/*
 * Static holders shared across the app for the React root view, a permissions module and the
 * ReactInstanceManager. Helpers go through the instance's current React context to find the
 * current activity or to emit a JS event. Both helpers tolerate a null instance or context:
 * getCurrentActivity returns null and sendEvent drops the event.
 */
package com.bririTra;

import android.app.Activity;

import com.bririTra.Permissions.RNPermissionsModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DyteInstanceManager {
    public static ReactRootView reactRootView;
    public static RNPermissionsModule permissionsHandler;
    public static ReactInstanceManager instance;

    public static Activity getCurrentActivity() {
        ReactContext reactContext = instance != null ? instance.getCurrentReactContext() : null;
        return reactContext != null ? reactContext.getCurrentActivity() : null;
    }

    public static void sendEvent( String eventName, WritableMap params) {
        ReactContext reactContext = instance != null ? instance.getCurrentReactContext() : null;
        if(reactContext != null) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }

    public static void unmountApplication(){
        // reactRootView is dereferenced without a null check, so it must be assigned before this
        // is called.
        reactRootView.unmountReactApplication();
    }
}
