/*
 * Serves as both the PhoneAPI under test and its callback, so every event PhoneAPI raises lands in
 * events as a list of the event's name followed by its arguments, which the tests compare with
 * List.of lists. grant sets which permissions the Robolectric application holds.
 */
package com.dalnoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** The library's caller: hands itself in as the callback and notes each event it gets. */
class RecordingPhone extends PhoneAPI implements PhoneAPICallback {
    /**
     * Tests clear this list between steps; nothing here ever clears it.
     */
    final List<List<Object>> events = new ArrayList<>();

    RecordingPhone() {
        setCallback(this);
    }

    /** The device's part: grants the app these permissions and no others. */
    static Application grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replaces the requested list, so permissions granted earlier are dropped; with no
        // arguments none are granted.
        info.requestedPermissions = permissions;
        // One flag per permission, each marked granted, keeps the two arrays the same length.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        return app;
    }

    private void note(Object... event) {
        // Arrays.asList keeps the arguments in order, and its equality with a List.of list is by
        // element.
        events.add(Arrays.asList(event));
    }

    public void onConnectedToServer() { note("connected to server"); }
    public void onConnectionFailed(String message) { note("connection failed", message); }
    public void onConnectionClosed() { note("connection closed"); }
    public void onCallRinging(Call call) { note("ringing", call); }
    public void onCallConnected(Call call) { note("connected", call); }
    public void onCallDisconnected(Call call) { note("disconnected", call); }
    public void onCallFailed(Call call, int reason, String description) { note("failed", call, reason, description); }
    public void onCallStartAudio(Call call) { note("start audio", call); }
    public void onMessageReceived(Call call, String body, Map<String, String> headers) { note("message", call, body, headers); }
    public void onSIPInfoReceived(Call call, String infoType, String infoBody, String infoExtra, Map<String, String> headers) {
        note("info", call, infoType, infoBody, infoExtra, headers);
    }
    public void onCallAlerting(Call call) { note("alerting", call); }
}
