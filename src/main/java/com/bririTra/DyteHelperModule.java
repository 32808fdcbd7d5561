/*
 * Native React Native module registered as "DyteHelper" that lets JavaScript drive device
 * behaviour during a meeting: a foreground service, the keep-screen-on flag, forced screen
 * orientation, and a partial wake lock with a handler-based timer. It also rebroadcasts meeting
 * and participant state as local intents. The orientation methods set a flag on the calling
 * thread, then change orientation on the UI thread, where the orientation in place before forcing
 * is saved once and later restored by resetOrientation. The wake lock is shared by
 * backgroundTimerStart, backgroundTimerStop and the lifecycle listener, which releases it when the
 * host is destroyed. Methods that need an activity do nothing when none is current.
 */
package com.bririTra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DyteHelperModule extends ReactContextBaseJavaModule {
    private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";

    private final ReactApplicationContext reactContext;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * The handler and runnable are replaced on each backgroundTimerStart. backgroundTimerStop
     * cancels only the runnable stored here at that moment.
     */
    private Handler handler;
    private Runnable runnable;
    private ReactContext currentReactContext;

    /**
     * Orientation requested before the first forceLandscape or forcePotrait since the last
     * resetOrientation; it and isExistingOrientationSaved are used only on the UI thread.
     */
    private int existingOrientation;
    private boolean isExistingOrientationSaved;
    /**
     * Set synchronously on the JS call's thread, before the UI-thread orientation change runs.
     * isForcedLandscape can therefore report true before the screen has rotated.
     */
    private boolean isForcedLandscapeToggled;

    public DyteHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        powerManager = (PowerManager)getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The lock is created once per module and acquired only while not held, so its reference
        // count stays at one and a single release frees it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dytesdk:wakelock");
        // Field initializers run before the constructor body, so listener is already assigned when
        // it is registered here.
        reactContext.addLifecycleEventListener(listener);
        isForcedLandscapeToggled = false;
    }

    @Override
    public String getName() {
        return "DyteHelper";
    }

    /**
     * Only onHostDestroy acts. If a background timer left the wake lock held, it releases it so
     * the CPU is not kept awake after the host goes away.
     */
    private final LifecycleEventListener listener = new LifecycleEventListener() {
        @Override
        public void onHostResume() {
            // Activity `onResume`
        }
        @Override
        public void onHostPause() {
            // app in background, `onPause`
        }

        @Override
        public void onHostDestroy() {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
    };

    private class Request {
        public boolean[] rationaleStatuses;
        public Callback callback;

        public Request(boolean[] rationaleStatuses, Callback callback) {
            this.rationaleStatuses = rationaleStatuses;
            this.callback = callback;
        }
    }

    @ReactMethod
    public void createNotificationChannel(final Promise promise) {
        // The promise is passed on to NotificationHelper rather than settled in this method.
        NotificationHelper.getInstance(getReactApplicationContext()).createNotificationChannel(promise);
    }

    @ReactMethod
    public void startService(final Promise promise) {
        final Intent intent = new Intent(getReactApplicationContext(), ForegroundService.class);
        intent.setAction("package com.bririTra.service_start");
        // Context.startService returns null when no matching service exists, and that case rejects
        // the promise.
        final ComponentName componentName = getReactApplicationContext().startService(intent);
        if(componentName!=null) {
            promise.resolve(null);
        } else {
            promise.reject("ERROR_SERVICE_ERROR", "DyteForegroundService: Foreground service is not started");
        }
    }

    @ReactMethod
    public void stopService(final Promise promise) {
        final Intent intent = new Intent(getReactApplicationContext(), ForegroundService.class);
        intent.setAction("package com.bririTra.service_stop");
        // stopService returns true only if a running service was actually stopped, so calling this
        // while the service is not running rejects.
        final boolean stopped = getReactApplicationContext().stopService(intent);
        if(stopped){
            promise.resolve(null);
        } else {
            promise.reject("ERROR_SERVICE_ERROR", "DyteForegroundService: Foreground service failed to stop");
        }
    }

    @ReactMethod
    public void activateScreenWake(){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Window flags must be changed on the UI thread, while React methods are invoked on the
        // native modules thread. The change is therefore posted to the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void deactivateScreenWake(){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Clearing the flag lets the screen turn off normally again. If the flag was never added,
        // clearing it has no effect.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void forceLandscape(){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Setting the flag here, rather than inside the runnable, makes isForcedLandscape answer
        // true right after this call returns.
        isForcedLandscapeToggled = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous orientation is read on the UI thread right before it is replaced;
                // a second force call keeps the one saved by the first.
                if (!isExistingOrientationSaved) {
                    existingOrientation = activity.getRequestedOrientation();
                    isExistingOrientationSaved = true;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
    }

    @ReactMethod
    public void forcePotrait(){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // forcePotrait shares the saved orientation with forceLandscape. For example, calling
        // forceLandscape, then forcePotrait, then resetOrientation restores the orientation from
        // before forceLandscape.
        isForcedLandscapeToggled = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isExistingOrientationSaved) {
                    existingOrientation = activity.getRequestedOrientation();
                    isExistingOrientationSaved = true;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    @ReactMethod
    public void resetOrientation(){
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        isForcedLandscapeToggled = false;
        // Reading existingOrientation inside the UI runnable orders it after any pending force
        // runnable posted earlier, because both go through the same UI queue.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(existingOrientation);
                // Clearing the flag after restoring lets the next force call capture the
                // orientation that is current at that time.
                isExistingOrientationSaved = false;
            }
        });
    }

    @ReactMethod
    public void isForcedLandscape(final Promise promise) {
        // Resolves true from a forceLandscape call until the next forcePotrait or
        // resetOrientation, whether or not the rotation has happened yet.
        promise.resolve(isForcedLandscapeToggled);
    }

    @ReactMethod
    public void backgroundTimerStart(int delay){
        if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }
        // new Handler() binds to the Looper of the thread this method runs on. post sends one
        // backgroundTimer event to JS on that thread, and the wake lock stays held afterwards.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                backgroundTimerSendEvent(reactContext, "backgroundTimer");
            }
        };
        // The runnable does not repost itself, so each start emits exactly one event.
        handler.post(runnable);
    }

    @ReactMethod
    public void backgroundTimerStop(){
        // The release is guarded by isHeld so that a stop without a matching start does not throw
        // on an unheld lock.
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
        // handler is null until the first start. After that, removeCallbacks drops the runnable
        // only if it has not run yet.
        if(handler!=null) handler.removeCallbacks(runnable);
    }

    private void backgroundTimerSendEvent(ReactContext reactContext,
                                                            String eventName) {
        // The event carries no payload, so JS receives only the event name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, null);
    }

    @ReactMethod
    public void backgroundTimerSetTimeout(final int id,double timeout){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check skips the emit once the JS instance is gone, which avoids calling into
                // a torn-down bridge. The id is echoed back so JS can match the timeout that
                // fired.
                if (getReactApplicationContext().hasActiveCatalystInstance()) {
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("backgroundTimer.timeout", id);
                }
            }
        }, (long)timeout);
    }

    /**
     * The SDK* methods rebroadcast state changes as local intents inside the app. They send through
     * the application context, so events also arrive while no activity is current.
     */
    @ReactMethod
    public void SDKSelfBasic(String id, String name, String picture){
        Intent intent = new Intent("dyte::self::basic");
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("picture", picture);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKSelfAudio(boolean audioEnabled){
        Intent intent = new Intent("dyte::self::audio");
        intent.putExtra("audioEnabled", audioEnabled);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKSelfVideo(boolean videoEnabled){
        Intent intent = new Intent("dyte::self::video");
        intent.putExtra("videoEnabled", videoEnabled);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKSelfPin(boolean pinned){
        Intent intent = new Intent("dyte::self::pin");
        intent.putExtra("isPinned", pinned);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKSelfScreenshare(boolean screenshare){
        Intent intent = new Intent("dyte::self::screensharing");
        intent.putExtra("isScreensharing", screenshare);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKMeetingConnect(){
        Intent intent = new Intent("dyte::events::connect");
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKMeetingDisconnect(){
        Intent intent = new Intent("dyte::events::disconnect");
        Log.d("dytesdkhelper", "disconnect");

        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKMeetingJoined(){
        Intent intent = new Intent("dyte::events::meetingJoined");
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKMeetingEnded(){
        Intent intent = new Intent("dyte::events::meetingEnded");
        Log.d("dytesdkhelper", "meetingEnded");
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKActiveSpeaker(String peerId){
        Intent intent = new Intent("dyte::events::activeSpeaker");
        intent.putExtra("peerId", peerId);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKParticipantLeave(String peerId){
        Intent intent = new Intent("dyte::events::participantLeave");
        intent.putExtra("peerId", peerId);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKParticipantJoin(String id, String name, String picture, String clientSpecificId, Boolean audioEnabled, Boolean videoEnabled, Boolean isPinned, Boolean isScreensharing){
        Intent intent = new Intent("dyte::events::participantJoin");
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        intent.putExtra("picture",picture);
        intent.putExtra("clientSpecificId",clientSpecificId);
        intent.putExtra("audioEnabled",audioEnabled);
        intent.putExtra("videoEnabled",videoEnabled);
        intent.putExtra("isPinned",isPinned);
        intent.putExtra("isScreensharing",isScreensharing);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKParticipantUpdate(String id, Boolean audioEnabled, Boolean videoEnabled, Boolean isPinned, Boolean isScreensharing){
        Intent intent = new Intent("dyte::events::participantUpdate");
        intent.putExtra("id",id);
        intent.putExtra("audioEnabled",audioEnabled);
        intent.putExtra("videoEnabled",videoEnabled);
        intent.putExtra("isPinned",isPinned);
        intent.putExtra("isScreensharing",isScreensharing);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKMessage(ReadableMap message){
        Intent intent = new Intent("dyte::events::message");
        // Arguments.toBundle converts the JS map into a Bundle, with nested maps becoming nested
        // Bundles, so it can travel as a single intent extra.
        intent.putExtra("message", Arguments.toBundle(message));
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }

    @ReactMethod
    public void SDKRoomMessage(ReadableMap message){
        Intent intent = new Intent("dyte::events::roomMessage");
        // Uses the same conversion as SDKMessage under a separate action, so receivers can tell
        // room messages apart.
        intent.putExtra("message", Arguments.toBundle(message));
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }
}
