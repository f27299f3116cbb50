/*
 * Checks PhoneAPI's Android-side duties: the permission check in setAndroidContext, Bluetooth
 * headset and speakerphone switching, playback volume, DTMF tones, the camera, the video bitmap
 * and settings passed to the engine. Permissions are granted through RecordingPhone.grant before
 * the context is set. The AndroidMediaEngine and CameraProcessor singletons live on across tests,
 * so recording is stopped after each one. Settings sent to the engine are read back from the
 * phone's Robolectric shadow.
 */
package com.dalnoria;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneAPITest {
    /**
     * The order matters: setAndroidContext is expected to report the first of these that is not
     * granted.
     */
    static final String[] AUDIO_PERMISSIONS = {RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, INTERNET};
    private final RecordingPhone phone = new RecordingPhone();

    private static AudioManager setContext(PhoneAPI phone, String... permissions) throws DalnoriaException {
        Application app = RecordingPhone.grant(permissions);
        phone.setAndroidContext(app);
        return app.getSystemService(AudioManager.class);
    }

    @After
    public void endRecording() {
        // Without this, a recorder left by one test makes the next startRecording return at once,
        // skipping the mode change.
        AndroidMediaEngine.instance().stopRecording();
    }

    @Test
    public void setAndroidContextNamesTheFirstMissingPermission() throws DalnoriaException {
        // Granting the first n permissions leaves entry n missing: with n = 1 only RECORD_AUDIO is
        // granted, and the message must end with MODIFY_AUDIO_SETTINGS.
        for (int granted = 0; granted < AUDIO_PERMISSIONS.length; granted++) {
            try {
                setContext(phone, Arrays.copyOf(AUDIO_PERMISSIONS, granted));
                fail();
            } catch (MissingPermissionException e) {
                assertTrue(e.getMessage().endsWith(AUDIO_PERMISSIONS[granted]));
            }
        }
        setContext(phone, AUDIO_PERMISSIONS);
    }

    @Test
    public void headsetSwitchingIsOffWithoutBluetoothPermissionOrWhenTurnedOff() throws DalnoriaException {
        for (boolean permitted : new boolean[] {false, true}) {
            // A fresh phone per pass, so the setting made in one pass does not carry into the
            // other.
            PhoneAPI phone = new RecordingPhone();
            AudioManager audio = permitted ? setContext(phone, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, INTERNET, BLUETOOTH) : setContext(phone, AUDIO_PERMISSIONS);
            if (permitted)
                phone.setShouldSwitchToBluetooth(false);
            phone.onBluetoothAction(new String(BluetoothDevice.ACTION_ACL_CONNECTED));
            AndroidMediaEngine.instance().startRecording();
            assertFalse(audio.isBluetoothScoOn());
            AndroidMediaEngine.instance().stopRecording();
        }
    }

    @Test
    public void bluetoothHeadsetTakesTheAudioWhileRecording() throws Exception {
        AudioManager audio = setContext(phone, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, INTERNET, BLUETOOTH);
        AndroidMediaEngine.instance().startRecording();
        // The system's action is equal to the constant but another String object.
        phone.onBluetoothAction(new String(BluetoothDevice.ACTION_ACL_CONNECTED));
        // The headset is switched to asynchronously, so the test polls for up to 30 × 100 ms,
        // three seconds.
        for (int wait = 0; wait < 30 && !audio.isBluetoothScoOn(); wait++)
            Thread.sleep(100);
        assertTrue(audio.isBluetoothScoOn());
        // grant with no permissions empties the granted list but still returns the application,
        // which sends the broadcast; idling the main looper then delivers it.
        RecordingPhone.grant().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void speakerphoneIsTheCallsToTurnOnAndRestore() throws DalnoriaException {
        AudioManager audio = setContext(phone, AUDIO_PERMISSIONS);
        // Before saveSpeakerphoneState the request is refused and nothing changes.
        assertFalse(phone.setSpeakerphoneState(true));
        phone.saveSpeakerphoneState();
        assertTrue(phone.setSpeakerphoneState(true));
        assertTrue(phone.getSpeakerphoneState());
        // Restoring puts back the state saved before the call, here off, and further requests are
        // refused until the next save.
        phone.restoreSpeakerphoneState();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(phone.setSpeakerphoneState(true));
        // On before the call: restoring leaves it on.
        audio.setSpeakerphoneOn(true);
        phone.saveSpeakerphoneState();
        assertTrue(phone.setSpeakerphoneState(true));
        phone.restoreSpeakerphoneState();
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void playbackVolumeIsAClampedPercentOfTheVoiceCallStream() throws DalnoriaException {
        AudioManager audio = setContext(phone, AUDIO_PERMISSIONS);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // 150 is clamped to 100 percent, the stream's maximum index, and -5 is clamped to 0.
        phone.setPlaybackVolume(150);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(100, phone.getPlaybackVolume());
        phone.setPlaybackVolume(-5);
        assertEquals(0, phone.getPlaybackVolume());
        phone.setPlaybackVolume(50);
        // 50 percent of the maximum index, with integer division, gives the expected max / 2.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void digitsPlayTheirToneAndReachTheEngine() {
        phone.startPlayingDigit(11);
        phone.stopPlayingDigit();
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Digit 11 is '#', which ToneGenerator names TONE_DTMF_P; only the last played tone is
        // checked.
        assertEquals(ToneGenerator.TONE_DTMF_P, tones.get(tones.size() - 1).type());
        // The call reaches the engine through PhoneAPI.instance(), yet the digit is read from this
        // phone's shadow, so the test expects that instance to be this phone.
        new Call("c1").sendDTMF(7);
        assertEquals(7, ((NativeEngineStandIn) Shadow.extract(phone)).lastDtmf);
    }

    @Test
    public void cameraPreviewsWhileOn() {
        phone.turnCameraOn();
        // The camera field is private, so it is read by reflection; the second turnCameraOn must
        // keep the same open camera.
        Camera camera = ReflectionHelpers.getField(CameraProcessor.instance(), "camera");
        phone.turnCameraOn();
        assertSame(camera, ReflectionHelpers.getField(CameraProcessor.instance(), "camera"));
        assertTrue(shadowOf(camera).isPreviewing());
        phone.turnCameraOff();
        assertTrue(shadowOf(camera).isReleased());
        // Turning off releases the camera and clears the field, so the next turnCameraOn opens a
        // new one.
        assertNull(ReflectionHelpers.getField(CameraProcessor.instance(), "camera"));
    }

    @Test
    public void videoBitmapIsKeptUntilTheFrameSizeChanges() {
        // The bitmap is reused for the same width and height and replaced when either changes.
        Bitmap frame = phone.getBitmap(320, 240);
        assertSame(frame, phone.getBitmap(320, 240));
        Bitmap resized = phone.getBitmap(320, 180);
        assertNotSame(frame, resized);
        assertEquals(180, resized.getHeight());
        // A frame that comes before the surface is created finds no canvas and draws nothing.
        phone.setVideoDisplay(new SurfaceView(RuntimeEnvironment.getApplication()));
        phone.drawVideo();
    }

    @Test
    public void engineSettingsPassToTheEngine() {
        NativeEngineStandIn engine = Shadow.extract(phone);
        assertEquals("native engine stand-in 1.0", phone.getVersion());
        phone.enableAgc();
        assertTrue(engine.agcEnabled);
        phone.disableAgc();
        assertFalse(engine.agcEnabled);
        // The engine receives ROTATE_90_COUNTER_CLOCKWISE as 3.
        phone.setOutgoingVideoRotation(PhoneAPI.ImageRotation.ROTATE_90_COUNTER_CLOCKWISE);
        assertEquals(3, engine.outgoingVideoRotation);
    }
}
