package com.dalnoria;

import java.util.Map;

/**
 * Receives connection and call events from PhoneAPI; call events are raised only for calls whose
 * id is still registered.
 */
public interface PhoneAPICallback  {
    /**
     * Connection to the Dalnoria server established.
     */
    void onConnectedToServer();

    /**
     * Connection to the Dalnoria server failed.
     */
    void onConnectionFailed(String message);
    
    /**
     * Connection to the Dalnoria server was closed down.
     */
    void onConnectionClosed();

    /**
     * Ringing callback
     * @param call - call object to identify the connection
     */
    void onCallRinging(Call call);

    /**
     * Connected call callback
     * @param call - call object to identify the connection
     */
    void onCallConnected(Call call);
    
    /**
     * Disconnective call callback
     * @param call - call object to identify the connection
     */
    void onCallDisconnected(Call call);

    /**
     * Fired whenever the establishing of the call is failed
     *
     * @param call - call object to identify the connection
     * @param reason - Reason code of failure
     * @param description - human readable reason of the failure
     */
    void onCallFailed(Call call, int reason, String description);

    /**
     * Audio stream has been opened, you should enable media processing then
     *
     * @param call - call object to identify the connection
     */
    void onCallStartAudio(Call call);


    /**
     * Fires on SIP MESSAGE
     *
     * @param call - call object to identify the connection
     * @param body - body of message
     * @param headers Map with headers.
     */
    void onMessageReceived(Call call, String body, Map<String, String> headers);
    
    /**
     * Fires when SIP INFO getting
     *
     * @param call - call object to identify the connection
     * @param infoType - type of sip info packet
     * @param infoBody - body of info packet
     * @param infoExtra - extra parameter of info packet
     * @param headers Map with headers.
     */
    void onSIPInfoReceived(Call call, String infoType, String infoBody, String infoExtra, Map<String, String> headers);
    
    /**
     * Callback that is fired if call alerting received
     * @param call - call object to identify the connection
     */
    void onCallAlerting(Call call);
}
