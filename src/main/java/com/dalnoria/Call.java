package com.dalnoria;

import java.util.Map;

import org.json.JSONObject;

/**
 * A call placed through PhoneAPI; its id names it to the native engine and in every callback.
 */
public class Call {
    /**
     * Set only in the constructor, so it never changes; PhoneAPI matches callbacks to the call by
     * it.
     */
    private String id;

    public Call(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Places the call; its events go to the PhoneAPICallback.
     * @param destination - who is called
     * @return false when the call could not be started
     */
    public boolean start(String destination) {
        // Registered first, since the engine can raise events before startCall returns.
        PhoneAPI.instance().registerCall(this);
        return PhoneAPI.instance().startCall(id, destination);
    }

    /** Attaches the microphone and speaker to the call, once onCallStartAudio has come */
    public boolean attachAudio() {
        return PhoneAPI.instance().attachAudio(id);
    }

    public boolean disconnect() {
        return PhoneAPI.instance().disconnectCall(id, id);
    }

    /** Sends a DTMF digit to the far end */
    public void sendDTMF(int digit) {
        PhoneAPI.instance().sendDTMF(id, digit);
    }

    public void sendMessage(String body, Map<String, String> headers) {
        // Headers go as one JSON object string: Map.of("X-Room", "7") gives {"X-Room":"7"}.
        PhoneAPI.instance().sendMessage(id, body, new JSONObject(headers).toString());
    }

    public void sendInfo(String infoType, String infoBody, String startTime, Map<String, String> headers) {
        PhoneAPI.instance().sendInfo(id, infoType, infoBody, startTime, new JSONObject(headers).toString());
    }
}
