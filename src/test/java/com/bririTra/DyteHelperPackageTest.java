/*
 * Checks the modules that DyteHelperPackage creates: their JavaScript names and the shared
 * permissions handler. It also checks that a permission check, and a request whose result the host
 * activity forwards, resolve their promises.
 */
package com.bririTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class DyteHelperPackageTest {
    private final Host host = new Host(mock(RCTDeviceEventEmitter.class), true);
    private final Promise promise = mock(Promise.class);

    @Test
    public void createsTheModulesThatJavaScriptLooksUp() {
        assertEquals("DyteHelper", host.helper.getName());
        assertEquals("RNPermissions", host.permissions.getName());
        // It must be the same object, so that results forwarded through DyteInstanceManager reach
        // the module that made the request.
        assertSame(host.permissions, DyteInstanceManager.permissionsHandler);
    }

    @Test
    public void checkPermissionTellsGrantedFromDenied() {
        // Only CAMERA is granted to the Robolectric application, so RECORD_AUDIO must read as
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Promise denied = mock(Promise.class);
        host.permissions.checkPermission(Manifest.permission.CAMERA, promise);
        host.permissions.checkPermission(Manifest.permission.RECORD_AUDIO, denied);
        verify(promise).resolve(true);
        verify(denied).resolve(false);
    }

    @Test
    public void forwardedResultResolvesTheRequest() {
        host.permissions.requestPermission(Manifest.permission.RECORD_AUDIO, promise);
        // The request code the module used is read back from the activity, so the forwarded result
        // matches its pending request.
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A single granted result resolves with the string granted, not a boolean.
        verify(promise).resolve("granted");
    }
}
