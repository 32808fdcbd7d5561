/*
 * Creates a DyteHelperModule and a renamed permissions module for React Native, and publishes the
 * permissions module through DyteInstanceManager.permissionsHandler; no view managers are offered.
 */
package com.bririTra;

import com.bririTra.Permissions.RNPermissionsModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ReactPackage through which React Native creates this library's modules.
 */
public class DyteHelperPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        RNPermissionsModule permissions = new RNPermissionsModule(reactContext);
        // This must be set before any activity forwards onRequestPermissionsResult, and each call
        // overwrites the previous handler.
        DyteInstanceManager.permissionsHandler = permissions;
        // Host reads this list by position, so the helper must stay first and permissions second.
        return Arrays.<NativeModule>asList(new DyteHelperModule(reactContext), permissions);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
