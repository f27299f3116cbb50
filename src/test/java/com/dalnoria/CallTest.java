/*
 * Drives Call and PhoneAPI end to end through RecordingPhone, with a loopback ServerSocket as the
 * far side of the connection and the engine's Robolectric shadow raising events at once on the
 * test's thread. Each test compares RecordingPhone.events, in order, with the events it expects,
 * so any extra or missing callback fails it. startedCall gives a connected, placed call with
 * earlier events cleared, and the socket is closed after each test.
 */
package com.dalnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final RecordingPhone phone = new RecordingPhone();
    /** The Dalnoria service's part: a loopback port that takes connections. */
    private final ServerSocket service = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());

    public CallTest() throws IOException {
    }

    @After
    public void closeService() throws IOException {
        // Closing again after connectionEventsReachTheCallback has already closed it has no
        // effect.
        service.close();
    }

    private Call startedCall() {
        phone.connect("127.0.0.1", service.getLocalPort());
        Call call = new Call("c1");
        assertTrue(call.start("bob"));
        // Drops the connection and call-start events so the test sees only what follows.
        phone.events.clear();
        return call;
    }

    @Test
    public void connectionEventsReachTheCallback() throws IOException {
        int port = service.getLocalPort();
        // Each of the three ways to connect must reach the same port and give the same
        // connected-then-closed pair.
        List<Runnable> connects = List.of(() -> phone.connect("127.0.0.1", port),
                () -> phone.connect("127.0.0.1", port, PhoneAPI.Protocol.RTMFP),
                () -> phone.connectToBalancer("rtmp://127.0.0.1:" + port, 1));
        for (Runnable connect : connects) {
            connect.run();
            phone.disconnect();
            assertEquals(List.of(List.of("connected to server"), List.of("connection closed")), phone.events);
            phone.events.clear();
        }
        // With the port closed the connection is refused; the event carries the socket's error
        // message, so only the event's name is checked.
        service.close();
        phone.connect("127.0.0.1", port);
        assertEquals("connection failed", phone.events.get(0).get(0));
    }

    @Test
    public void callEventsReachTheirCallUntilItEnds() {
        phone.connect("127.0.0.1", service.getLocalPort());
        phone.events.clear();
        Call call = new Call("c1");
        assertTrue(call.start("bob"));
        assertTrue(call.disconnect());
        // Ringing for the call after it has disconnected must add no event, since the expected
        // list ends with disconnected.
        phone.onCallRinging("c1");
        assertEquals(List.of(List.of("ringing", call), List.of("connected", call), List.of("start audio", call),
                List.of("disconnected", call)), phone.events);
    }

    @Test
    public void callBeforeConnectingFails() {
        Call call = new Call("c1");
        assertFalse(call.start("bob"));
        // Without a connection the engine fails the call with 480; the call still gets the event
        // because start registers it before startCall.
        assertEquals(List.of(List.of("failed", call, 480, "Not connected")), phone.events);
    }

    @Test
    public void attachedAudioIsRecordedAndMutedUntilHangUp() throws DalnoriaException {
        Application app = RecordingPhone.grant(PhoneAPITest.AUDIO_PERMISSIONS);
        phone.setAndroidContext(app);
        // Every read of the recorder gets samples of 1000, so an unmuted frame is all 1000s and a
        // muted one is all zeros.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        Call call = startedCall();
        assertTrue(call.attachAudio());
        AndroidMediaEngine engine = AndroidMediaEngine.instance();
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        short[] frame = new short[160], sound = new short[160];
        Arrays.fill(sound, (short) 1000);
        // 160 shorts is one 20 ms frame at the engine's 8000 Hz rate, and the read fills the whole
        // buffer.
        assertEquals(160, engine.read(frame));
        assertArrayEquals(sound, frame);
        phone.mute();
        engine.read(frame);
        assertArrayEquals(new short[160], frame);
        phone.unmute();
        engine.read(frame);
        assertArrayEquals(sound, frame);
        // Hanging up stops and releases the recorder and returns the mode to normal.
        call.disconnect();
        assertFalse(engine.isRecordingStarted());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void messagesAndInfoArriveWithTheirHeaders() {
        Call call = startedCall();
        Map<String, String> headers = Map.of("X-Room", "7");
        call.sendMessage("hello", headers);
        call.sendInfo("dtmf", "5", "0", headers);
        // A message whose headers are not valid JSON is expected to give no event.
        phone.onMessageReceived("c1", "dropped", "{not json");
        assertEquals(List.of(List.of("message", call, "hello", headers), List.of("info", call, "dtmf", "5", "0", headers)),
                phone.events);
    }
}
