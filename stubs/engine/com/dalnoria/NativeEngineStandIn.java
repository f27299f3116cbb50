/*
 * Stand-in for the maker's native engine (libdalnoria.so) and the Dalnoria service, which are not
 * in this source: a Robolectric shadow that takes the place of PhoneAPI's native methods. The
 * service's part is a plain TCP connection to the host and port given; its far end answers every
 * call and echoes messages and SIP INFO back. Events are raised at once, on the calling thread.
 */
package com.dalnoria;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PhoneAPI.class)
public class NativeEngineStandIn {
    @RealObject PhoneAPI api;
    private Socket socket = null;
    boolean agcEnabled = false;
    int outgoingVideoRotation = 0;
    int lastDtmf = -1;

    private void open(String hostname, int port) {
        try {
            socket = new Socket(hostname, port);
        } catch (IOException e) {
            api.callback.onConnectionFailed(e.getMessage());
            return;
        }
        api.callback.onConnectedToServer();
    }

    @Implementation
    protected void nativeConnect(String hostname, int port, int pt) {
        open(hostname, port);
    }

    @Implementation
    protected void nativeConnectAutoProtocol(String hostname, int port) {
        open(hostname, port);
    }

    @Implementation
    protected void nativeConnectUsingBalancer(String uri) {
        URI balancer = URI.create(uri);
        open(balancer.getHost(), balancer.getPort());
    }

    /** One balancer, one region: the region and the option choose nothing here. */
    @Implementation
    protected void nativeConnectUsingBalancerWithRegion(String uri, int region, boolean option) {
        nativeConnectUsingBalancer(uri);
    }

    @Implementation
    protected void nativeDisconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        socket = null;
        api.callback.onConnectionClosed();
    }

    @Implementation
    protected boolean startCall(String accountId, String destination) {
        if (socket == null) {
            api.onCallFailed(accountId, 480, "Not connected");
            return false;
        }
        api.onCallRinging(accountId);
        api.onCallConnected(accountId);
        api.onCallStartAudio(accountId);
        return true;
    }

    @Implementation
    protected boolean attachAudio(String accountId) {
        AndroidMediaEngine.instance().startRecording();
        return true;
    }

    @Implementation
    protected boolean disconnectCall(String accountId, String callId) {
        AndroidMediaEngine.instance().stopRecording();
        api.onCallDisconnected(callId);
        return true;
    }

    @Implementation
    protected void sendMessage(String accountId, String body, String headersJson) {
        api.onMessageReceived(accountId, body, headersJson);
    }

    @Implementation
    protected void sendInfo(String accountId, String infoType, String infoBody, String startTime, String headersJson) {
        api.onSIPInfoReceived(accountId, infoType, infoBody, startTime, headersJson);
    }

    @Implementation
    protected String nativeGetVersion() {
        return "native engine stand-in 1.0";
    }

    /** The far end has no ear for DTMF: the digit is only kept. */
    @Implementation
    protected void sendDTMF(String accountId, int dtmf) {
        lastDtmf = dtmf;
    }

    /** No audio processing or video here: the settings are only kept. */
    @Implementation
    protected void nativeEnableAgc(boolean enable) {
        agcEnabled = enable;
    }

    @Implementation
    protected void setOutgoingVideoRotation(int rotation) {
        outgoingVideoRotation = rotation;
    }
}
