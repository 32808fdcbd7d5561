package com.bririTra.Permissions;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.permissions.PermissionsModule;

/**
 * React Native's permissions module under its own name, so it does not clash with
 * "PermissionsAndroid". A host activity forwards onRequestPermissionsResult to it through
 * DyteInstanceManager.permissionsHandler.
 */
public class RNPermissionsModule extends PermissionsModule {
    public RNPermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, and it must differ from the stock
        // PermissionsAndroid.
        return "RNPermissions";
    }
}
