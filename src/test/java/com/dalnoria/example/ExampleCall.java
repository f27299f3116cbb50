/*
 * Walks through the library's normal use in order: grant permissions, set the Android context,
 * connect to a service, place a call, attach audio, send a message and a digit, hang up and
 * disconnect. ExamplePhone is both the PhoneAPI and its callback and prints each event with the
 * call's id. Nothing is asserted, so the printed lines are the result.
 */
package com.dalnoria.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.dalnoria.Call;
import com.dalnoria.PhoneAPI;
import com.dalnoria.PhoneAPICallback;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library: places a call, talks on it and hangs up, printing each event
 * it gets. Run with: mvn -B test -Dtest=ExampleCall
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleCall {
    /**
     * Prints every callback with the call's id, so each step below shows up as printed lines in
     * order.
     */
    static class ExamplePhone extends PhoneAPI implements PhoneAPICallback {
        ExamplePhone() {
            // Handing this object to setCallback before connecting means events raised during
            // connect and start print here.
            setCallback(this);
        }

        public void onConnectedToServer() { System.out.println("connected to server"); }
        public void onConnectionFailed(String message) { System.out.println("connection failed: " + message); }
        public void onConnectionClosed() { System.out.println("connection closed"); }
        public void onCallRinging(Call call) { System.out.println("ringing: " + call.getId()); }
        public void onCallConnected(Call call) { System.out.println("call connected: " + call.getId()); }
        public void onCallDisconnected(Call call) { System.out.println("call disconnected: " + call.getId()); }
        public void onCallFailed(Call call, int reason, String description) {
            System.out.println("call failed: " + call.getId() + " " + reason + " " + description);
        }
        public void onCallStartAudio(Call call) { System.out.println("start audio: " + call.getId()); }
        public void onMessageReceived(Call call, String body, Map<String, String> headers) {
            System.out.println("message: " + call.getId() + " " + body + " " + headers);
        }
        public void onSIPInfoReceived(Call call, String infoType, String infoBody, String infoExtra, Map<String, String> headers) {
            System.out.println("SIP INFO: " + call.getId() + " " + infoType + " " + infoBody + " " + infoExtra + " " + headers);
        }
        public void onCallAlerting(Call call) { System.out.println("alerting: " + call.getId()); }
    }

    @Test
    public void placeACall() throws Exception {
        // The device's part: the app's permissions are granted.
        Application app = RuntimeEnvironment.getApplication();
        // The two arrays are parallel: flag i grants permission i, so they must stay the same
        // length.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED,
                PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // The service's part: a port on this machine.
        try (ServerSocket service = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            ExamplePhone phone = new ExamplePhone();
            // setAndroidContext must come before any audio use; it throws when a needed permission
            // is missing.
            phone.setAndroidContext(app);
            System.out.println("engine version: " + phone.getVersion());
            phone.connect("127.0.0.1", service.getLocalPort());
            Call call = new Call("call-1");
            // Its result is not checked; with the connection open the call rings, connects and
            // starts audio before start returns.
            call.start("alice");
            // Audio is attached after the start-audio event, which starts the microphone
            // recording.
            call.attachAudio();
            call.sendMessage("Hello, Alice", Map.of("X-Greeting", "yes"));
            call.sendDTMF(5);
            // Hanging up stops the recording before the disconnected event is printed.
            call.disconnect();
            // Closes the connection, which prints connection closed.
            phone.disconnect();
        }
    }
}
