/*
 * Drives DyteHelperModule the way JavaScript would, through a Host on a set-up Robolectric
 * activity, and checks the Android side effects. These are the foreground service and its channel,
 * the keep-screen-on window flag, the requested orientation, the background timer's wake lock and
 * events, and local broadcasts of meeting state. JUnit builds a new instance per test method, so
 * each test gets a fresh Host, emitter and promise. Within one test the same promise is reused, so
 * later verifications also count earlier calls.
 */
package com.bririTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DyteHelperModuleTest {
    /**
     * Every event the module sends to JavaScript arrives here, because Host makes the
     * CatalystInstance return this emitter from getJSModule.
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    private final Promise promise = mock(Promise.class);
    private final Host host = new Host(emitter, true);
    private final DyteHelperModule helper = host.helper;

    @Test
    public void foregroundServiceRunsOnTheChannel() {
        // Stopping before anything has started must reject with ERROR_SERVICE_ERROR rather than
        // resolve.
        helper.stopService(promise);
        verify(promise).reject(eq("ERROR_SERVICE_ERROR"), anyString());

        helper.createNotificationChannel(promise);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(NotificationHelper.CHANNEL_ID, manager.getNotificationChannel(NotificationHelper.CHANNEL_ID).getId());

        helper.startService(promise);
        // There are two resolves on the same promise: one from createNotificationChannel and one
        // from startService.
        verify(promise, times(2)).resolve(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start intent, so the service is created and started by hand
        // to reach onStartCommand.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationHelper.CHANNEL_ID, notification.getChannelId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void screenWakeTogglesKeepScreenOn() {
        helper.activateScreenWake();
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        helper.deactivateScreenWake();
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A Host built without onHostResume has no current activity, and these calls must return
        // without throwing.
        DyteHelperModule noActivity = new Host(emitter, false).helper;
        noActivity.activateScreenWake();
        noActivity.deactivateScreenWake();
    }

    @Test
    public void orientationIsForcedAndReset() {
        // The test starts from SENSOR, which is the value both resets below must leave behind.
        host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        helper.forceLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        helper.isForcedLandscape(promise);
        verify(promise).resolve(true);
        helper.resetOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.getRequestedOrientation());

        helper.forcePotrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        helper.isForcedLandscape(promise);
        helper.resetOrientation();
        helper.isForcedLandscape(promise);
        // resolve(false) is counted twice, once while portrait is forced and once after the reset;
        // the earlier resolve(true) is a separate count.
        verify(promise, times(2)).resolve(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.getRequestedOrientation());
    }

    @Test
    public void backgroundTimerHoldsTheWakeLock() {
        // A zero delay still holds the wake lock at once; the backgroundTimer event is checked
        // only after the main looper runs its posted work.
        helper.backgroundTimerStart(0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowLooper.idleMainLooper();
        verify(emitter).emit("backgroundTimer", null);
        helper.backgroundTimerStop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        helper.backgroundTimerStart(0);
        // Destroying the host must release a lock that was left held without backgroundTimerStop.
        host.context.onHostDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void timeoutFiresAfterTheWholeMilliseconds() {
        // A delay of 1500.9 ms must fire after 1500 whole milliseconds: nothing at 1499, then the
        // event at 1500. The fraction is therefore dropped rather than rounded up to 1501.
        helper.backgroundTimerSetTimeout(7, 1500.9);
        ShadowLooper.idleMainLooper(1499, MILLISECONDS);
        verify(emitter, never()).emit(eq("backgroundTimer.timeout"), eq(7));
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        verify(emitter).emit("backgroundTimer.timeout", 7);

        helper.backgroundTimerSetTimeout(8, 10);
        // Once the CatalystInstance reports itself destroyed, a timeout that comes due must not
        // reach JavaScript.
        when(host.js.isDestroyed()).thenReturn(true);
        ShadowLooper.idleMainLooper(10, MILLISECONDS);
        verify(emitter, never()).emit(eq("backgroundTimer.timeout"), eq(8));
    }

    @Test
    public void selfAndParticipantStateIsRebroadcast() {
        // Host.broadcasts collects the local broadcasts the call sends for one action, and get(0)
        // expects at least one.
        Intent audio = Host.broadcasts("dyte::self::audio", () -> helper.SDKSelfAudio(true)).get(0);
        assertTrue(audio.getBooleanExtra("audioEnabled", false));

        // Only the fields checked below are pinned; the other participant extras are not asserted.
        Intent join = Host.broadcasts("dyte::events::participantJoin",
                () -> helper.SDKParticipantJoin("p1", "Ana", "pic", "c1", true, false, true, false)).get(0);
        assertEquals("Ana", join.getStringExtra("name"));
        assertEquals("c1", join.getStringExtra("clientSpecificId"));
        assertEquals(Boolean.TRUE, join.getSerializableExtra("audioEnabled"));
        assertEquals(Boolean.FALSE, join.getSerializableExtra("videoEnabled"));

        DyteHelperModule background = new Host(emitter, false).helper;
        // Disconnect must still be broadcast exactly once when no activity is resumed.
        assertEquals(1, Host.broadcasts("dyte::events::disconnect", background::SDKMeetingDisconnect).size());
    }

    @Test
    public void messagesAreRebroadcastAsBundles() {
        // A two-key map takes the place of what JavaScript passes; both chat and room messages
        // must arrive converted to a Bundle under the message extra.
        JavaOnlyMap message = JavaOnlyMap.of("text", "hello", "userId", "u1");
        List<Intent> chat = Host.broadcasts("dyte::events::message", () -> helper.SDKMessage(message));
        List<Intent> room = Host.broadcasts("dyte::events::roomMessage", () -> helper.SDKRoomMessage(message));
        for (Intent intent : new Intent[] {chat.get(0), room.get(0)}) {
            Bundle received = intent.getBundleExtra("message");
            assertEquals("hello", received.getString("text"));
            assertEquals("u1", received.getString("userId"));
        }
    }
}
