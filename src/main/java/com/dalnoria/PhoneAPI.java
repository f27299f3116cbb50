/*
 * Singleton bridge between an Android app and a native calling engine: public methods forward
 * connect, disconnect, AGC and version calls to native methods, while native code reports call
 * events back through the package-private on* methods, which look calls up in a map filled by
 * registerCall and hand them to the PhoneAPICallback. setAndroidContext must run first, because it
 * checks permissions, obtains the AudioManager used by the speakerphone, volume and Bluetooth
 * code, and registers the Bluetooth receiver. Speakerphone handling expects saveSpeakerphoneState
 * at the start of a call and restoreSpeakerphoneState at its end. Video frames go into a reusable
 * Bitmap from getBitmap and are painted onto the SurfaceView set with setVideoDisplay.
 */
package com.dalnoria;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** Root point for Dalnoria PhoneAPI
 * 
 * Use {@link PhoneAPI#instance()} to get the instance {@link PhoneAPI} object.<br/> 
 * Also you can just reference it as 'PhoneAPI'
 */
public class PhoneAPI {
    
    /**
     * Shared singleton; the constructor also assigns it, so a subclass instance built directly
     * becomes the object that instance() returns.
     */
    private static PhoneAPI phoneInst = null;
    
    /**
     * Touches AndroidMediaEngine.instance() before anything else, so the media engine exists as
     * soon as the API does.
     */
    protected PhoneAPI() {
        super();
        AndroidMediaEngine.instance();
        phoneInst = this;
    }
    /** PhoneAPI is a singleton. Use {@link PhoneAPI#instance()} to get the PhoneAPI Object or 
     * just reference it as 'PhoneAPI'
     * 
     * @return PhoneAPI object
     */
    public static PhoneAPI instance() {
        // Created on the first call; every later call returns the same object, so all state below
        // is shared process-wide.
        if (phoneInst == null)
            phoneInst = new PhoneAPI();
        return phoneInst;
    }
    
    /** IMAGE_ROTATION */
    public enum ImageRotation {
        /**
         * The id, not the ordinal, is what setOutgoingVideoRotation(int) sends to native code.
         */
        ROTATE_0(0),
        ROTATE_90_CLOCKWISE(1),
        ROTATE_180(2),
        ROTATE_90_COUNTER_CLOCKWISE(3);

        private int id;

        ImageRotation(int id) {
            this.id = id;
        }
        
        final int getId() {
            return id;
        }
    }
    /** Protocol to be used 
     */
    public enum Protocol {
        /** RTMP protocol */
        RTMP(1),
        /** RTMP - enhanced encryption method */
        RTMPE(2),
        /** RTMFP protocol */
        RTMFP(5);
        /**
         * Sent as the pt argument of nativeConnect by connect(hostname, port, protocol).
         */
        private int id;

        Protocol(int id){
            this.id = id;
        }
        final int getId(){
            return id;
        }
    }
    
    /**
     * True only when the primary ABI is exactly armeabi-v7a and the device model is not in the
     * exclusion list.
     */
    protected static boolean isArmeabiV7() {
        String[] knownBadModels = {"fake-device"};
        List<String> knownBadModelsList = Arrays.asList(knownBadModels);
        if(android.os.Build.CPU_ABI.equals("armeabi-v7a")&& !knownBadModelsList.contains(android.os.Build.MODEL))
            return true;
        return false;
    }
    /**
     * Copies each top-level key of a JSON object into a string map; input that is not a JSON
     * object throws JSONException, which makes the message and SIP INFO callbacks skip delivery.
     */
    protected static Map<String, String> parseHeaders(String headersJson) throws JSONException {
    	Map<String, String> headers	= new HashMap<String, String>();
    	JSONObject jHeaders = new JSONObject(headersJson);
    	Iterator<String> keys = jHeaders.keys();
        while(keys.hasNext() ){
           String key = keys.next();
           headers.put(key, jHeaders.getString(key));
        }
    	return headers;
    }

    /** Has no effect.
     * @param sendVideo
     */
    public void setSendVideo(boolean sendVideo) {
    }

    /** Sets image rotation <br/>
     * @param rotation
     */
    native void setOutgoingVideoRotation(int rotation);
    /** Sets image rotation <br/>
     * @param rotation image rotation. {@link ImageRotation}
     */
    public void setOutgoingVideoRotation(ImageRotation rotation){
        // Translates the enum to its id and calls the native overload of the same name.
        setOutgoingVideoRotation(rotation.getId());
    }
    
    /**
     * Target surface for drawVideo; while it is null, frames are dropped.
     */
    private SurfaceView videoView = null;
    private Bitmap videoBitmap = null;
    /** Sets view where video stream should be drawed. * <br/>
     * @param view Surface where video should be drawed
     */
    public void setVideoDisplay(SurfaceView view) {
        videoView = view;
    }

    /**
     * Interface to handle asynchonous PhoneAPI Callbacks
     */
    PhoneAPICallback callback = null;
    
    /**
     * Live calls by id; guarded by its own lock so native callbacks and registerCall do not need
     * the PhoneAPI monitor.
     */
    private HashMap<String,Call> calls = new HashMap<String,Call>();
    protected void registerCall(Call call) {
        synchronized (calls) {
            calls.put(call.getId(), call);
        }
    };

    private Context androidContext;
    private AudioManager audioManager = null;
    /**
     * True only between saveSpeakerphoneState and restoreSpeakerphoneState; while it is false,
     * setSpeakerphoneState(true) is refused.
     */
    private boolean isSpeakerphoneStateEditable = false;
    /**
     * Speakerphone state read when the call started, so restore turns the speaker off only if the
     * user switched it on.
     */
    private boolean speakerphoneStateOnConnect = false;
    private boolean speakerphoneStateOnDemand = false;
    /**
     * Once cleared by a missing permission or a Bluetooth setup failure, only
     * setShouldSwitchToBluetooth turns it back on.
     */
    private boolean switchToBluetooth = true;
    private boolean blueToothDeviceAvailable = false;
    /**
     * Runs the delayed Bluetooth SCO switch scheduled when a headset connects.
     */
    private Timer timer = new Timer();
    /** Sets application context. Should be called before any other phoneAPI call
     * 
     * @param context Application context
     * @throws MissingPermissionException
     */
    public void setAndroidContext(Context context) throws MissingPermissionException, AudioDeviceException {
        // Permissions are checked in order and the first missing one throws, leaving the earlier
        // context and AudioManager in place.
        synchronized (this) {
            if (context.getPackageManager().checkPermission(
                    Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                throw new MissingPermissionException(
                        Manifest.permission.RECORD_AUDIO);
            if (context.getPackageManager().checkPermission(
                    Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                throw new MissingPermissionException(
                        Manifest.permission.MODIFY_AUDIO_SETTINGS);
            if (context.getPackageManager().checkPermission(
                    Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                throw new MissingPermissionException(
                        Manifest.permission.INTERNET);
            
            // The Bluetooth permission is optional: without it, setup goes on and only automatic
            // headset routing is disabled.
            if(context.getPackageManager().checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()) == PackageManager.PERMISSION_DENIED ||
               context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_DENIED ){
                Log.e("Dalnoria", "No MODIFY_AUDIO_SETTINGS and/or BLUETOOTH permission. Disable bluetooth auto switching");
                switchToBluetooth = false;
            }
            
            // Unregisters the receiver from the earlier context, so registrations do not pile up.
            if (androidContext != null) {
                try{
                    androidContext.unregisterReceiver(blueToothStateListener);
                }catch(Exception e){}
            }
            // The new context is stored before the audio setup, so it stays stored even if that
            // setup later throws AudioDeviceException.
            androidContext = context;
            
            if (androidContext != null) {
                try {
                    audioManager = (AudioManager)androidContext.getSystemService(Context.AUDIO_SERVICE);
                    AndroidMediaEngine.instance().setAudioManager(audioManager);
                    
                    if(switchToBluetooth){
                        // bluetooth failures only disable auto switching
                        try{
                            androidContext.registerReceiver(blueToothStateListener, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                            androidContext.registerReceiver(blueToothStateListener, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                            // Catches the case where a headset was already connected before the
                            // receiver was registered, because no ACL_CONNECTED broadcast arrives
                            // for it.
                            blueToothDeviceAvailable = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
                        }catch(Exception e){
                            switchToBluetooth = false;
                        }
                    }
                } catch (Exception e) {
                    audioManager = null;
                    Log.e("Dalnoria", "setAndroidContext(): unable to get AudioManager, " + e.getMessage(), e);
                    throw new AudioDeviceException("Unable to get AudioManager");
                }

                // Checked last, after the AudioManager has been handed to the media engine.
                boolean isWorking = AndroidMediaEngine.instance().testRecorder();
                if (!isWorking){
                    throw new AudioDeviceException("Unable to create AudioRecorder");
                }
            } else {
            	audioManager = null;
            }
        }
    }
    /**
     * Read when a headset connects or recording starts, so a change affects only later routing
     * decisions.
     */
    public void setShouldSwitchToBluetooth(boolean value){
        switchToBluetooth = value;
    }
    /**
     * Returns null for an unknown id, and also for an id already removed by a failure or
     * disconnect callback.
     */
    protected Call getCall(String callId) {
        synchronized (calls) {
            return calls.get(callId);
        }
    }

    /** Disable AGC 
     */
    public void disableAgc(){
    	nativeEnableAgc(false);
    }
    /** Enable AGC 
     */
    public void enableAgc(){
    	nativeEnableAgc(true);
    }

    /**
     * Not read by the Java code; it holds the native engine's pointer.
     */
    private long apiPtr;

    /** Connecting to the Dalnoria Service.<br/>
     * @param hostname - Hostname of Dalnoria Service
     * @param port - Port of Dalnoria Service
     */
    public void connect(String hostname, int port) {
    	// Leaves the protocol choice to native code; results arrive through the connection
    	// callbacks.
    	nativeConnectAutoProtocol(hostname, port);
    }
    /** Connecting to the Dalnoria Service.<br/>
     * 
     * @param hostname - Hostname of Dalnoria Service
     * @param port - Port of Dalnoria Service
     * @param protocol - protocol used for the connection. Available protocol values see at {@link Protocol}
     */
    public void connect(String hostname, int port, Protocol protocol) {
    	nativeConnect(hostname, port, protocol.getId());
    }
    /**
     * 
     * @param uri
     */
    protected void connectUsingBalancer(String uri) {
    	nativeConnectUsingBalancer(uri);
    }
    /**
     * 
     * @param uri
     */
    protected void connectToBalancer(String uri, int region) {
    	// Always passes true as the native option flag.
    	nativeConnectUsingBalancerWithRegion( uri, region, true );
    }

	/** Set Callback object to receive all query results, errors and commands
	 * 
	 * @param c Interface to handle asynchonous PhoneAPI Callbacks
	 */
	protected void setCallback(PhoneAPICallback c) {
		callback = c;
	};

    public void disconnect() {
        nativeDisconnect();
    }

    /**
     * Turns the speaker off only when the user enabled it during the call and it was off at
     * connect; in every case, editing ends and further setSpeakerphoneState(true) calls fail.
     */
    public void restoreSpeakerphoneState(){
        synchronized (this){
            if(speakerphoneStateOnDemand && !speakerphoneStateOnConnect){
                if( audioManager != null){
                    try{
                        audioManager.setSpeakerphoneOn(false);
                    } catch (Exception e){
                        Log.e("Dalnoria", "restoreSpeakerphoneState(): unable to turn off the speakerphone, " + e.getMessage(), e);
                    }
                }
            }
            speakerphoneStateOnDemand = false;
            isSpeakerphoneStateEditable = false;
        }
    }
    /**
     * Resets all three flags first, so a failed read leaves editing disabled and the saved state
     * false.
     */
    public void saveSpeakerphoneState(){
        synchronized (this){
            isSpeakerphoneStateEditable = false;
            speakerphoneStateOnDemand = false;
            speakerphoneStateOnConnect = false;

            if( audioManager != null){
                try{
                    speakerphoneStateOnConnect = audioManager.isSpeakerphoneOn();
                    isSpeakerphoneStateEditable = true;
                } catch (Exception e){
                    Log.e("Dalnoria", "saveSpeakerphoneState(): unable to get the current speakerphone state, " + e.getMessage(), e);
                }
            } else {
                Log.w("Dalnoria", "saveSpeakerphoneState(): audioManager is null");
            }
        }
    }
    public boolean setSpeakerphoneState(boolean state){
        synchronized (this){
            if( audioManager != null){
                // Turning the speaker off is always allowed, but turning it on needs a prior
                // successful saveSpeakerphoneState.
                if(state && !isSpeakerphoneStateEditable){
                    Log.w("Dalnoria", "setSpeakerphoneState(true): forbidden in the current moment - no active call.");
                    return false;
                }
                speakerphoneStateOnDemand = state;
                try{
                    audioManager.setSpeakerphoneOn(state);
                    // Reads the state back, because setSpeakerphoneOn gives no result; a device
                    // that ignores the request yields false.
                    if(audioManager.isSpeakerphoneOn() == state){ //double check the applied state
                        return true;
                    } else {
                        Log.e("Dalnoria", "setSpeakerphoneState(): unable to change the speakerphone state to " + "(" + state + ")");
                        return false;
                    }
                } catch (Exception e){
                    Log.e("Dalnoria", "setSpeakerphoneState(): unable to set the new speakerphone state (" + state + "), " + e.getMessage(), e);
                    return false;
                }
            } else {
                Log.e("Dalnoria", "setSpeakerphoneState(): audioManager is null");
                return false;
            }
        }
    }
    
    /**
     * Returns false both when the speaker is off and when the state cannot be read.
     */
    public boolean getSpeakerphoneState(){
        synchronized (this){
            if( audioManager != null){
                try{
                    return audioManager.isSpeakerphoneOn();
                } catch (Exception e){
                    Log.e("Dalnoria", "getSpeakerphoneState(): unable to get the current speakerphone state, " + e.getMessage(), e);
                }
            } else
                Log.w("Dalnoria", "getSpeakerphoneState(): audioManager is null");
            return false;
        }
    }

    /**
     * Converts the voice-call stream level to a percentage with integer division, e.g. level 3 of
     * max 5 gives 60; with no AudioManager it reports 100.
     */
    public int getPlaybackVolume(){
        if(audioManager == null){
            Log.e("Dalnoria", "getPlaybackVolume(): AudioManager not created");
            return 100;
        }else
            return (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100) / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }
    public void setPlaybackVolume(int newVolumeAsPercentage){
        if(audioManager == null){
            Log.e("Dalnoria", "setPlaybackVolume(): AudioManager not created");
        } else{
            // Clamps to 0..100 and then scales down with integer division, e.g. 150 becomes 100
            // and maps to 5 of max 5, while 50 of max 7 gives 3.
            int targetVolume = newVolumeAsPercentage < 0? 0 : (newVolumeAsPercentage > 100? 100 : newVolumeAsPercentage);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * targetVolume ) / 100, 0);
        }
    }

    /** Mutes the local audio
     */
    public void mute() {
        AndroidMediaEngine.instance().mute();
    }
    public void unmute(){
        AndroidMediaEngine.instance().unmute();
    }
    public String getVersion() {
    	return nativeGetVersion();
    }
    public void turnCameraOff() {
    	CameraProcessor.instance().stop();
    }
    public void turnCameraOn() {
    	CameraProcessor.instance().start();
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //--------- PRIVATE PART -------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    native String nativeGetVersion();
    native void nativeConnect(String hostname, int port, int pt);
    native void nativeConnectAutoProtocol(String hostname, int port);
    native void nativeEnableAgc( boolean enable );
    native void nativeConnectUsingBalancer(String uri);
    native void nativeConnectUsingBalancerWithRegion( String uri, int region, boolean option );
    native void nativeDisconnect();


    //********************************************************************
    //Functions that native codes calls back
    //********************************************************************
    void onCallFailed(String call_id, int reason, String error_details) {
        // Failure ends the call, so it is removed from the map under the lock, and the listener is
        // invoked outside the lock.
        Call call = null;
        synchronized (calls) {
            call = calls.get(call_id);
            if(call != null){
                calls.remove(call_id);
            }
        }
        if (call != null) {
            // The listener runs after the lock is released, so it may call getCall or registerCall
            // without blocking.
            callback.onCallFailed(call, reason, error_details);
        } else {
            Log.e("Dalnoria", "Callback.onCallFailed(): call object not found!");
        }
    }
    /**
     * Looks the call up without removing it, because the call goes on after audio starts.
     */
    void onCallStartAudio(String call_id) {
        Call call;
        synchronized (calls) {
            call = calls.get(call_id);
        }
        if (call != null) {
            callback.onCallStartAudio(call);
        } else {
            Log.e("Dalnoria", "Callback.onCallStartAudio(): call object not found!");
        }
    }
    void onCallRinging(String call_id) {
        Call call;
        synchronized (calls) {
            call = calls.get(call_id);
        }
        if (call != null) {
            callback.onCallRinging(call);
        } else {
            Log.e("Dalnoria", "Callback.onCallRinging(): call object not found!");
        }
    }
    void onCallConnected(String call_id) {
        Call call;
        synchronized (calls) {
            call = calls.get(call_id);
        }
        if (call != null) {
            callback.onCallConnected(call);
        } else {
            Log.e("Dalnoria", "Callback.onCallConnected(): call object not found!");
        }
    }
    /**
     * Like onCallFailed, removes the call, so later events for this id only log that the call was
     * not found.
     */
    void onCallDisconnected(String call_id) {
        Call call;
        synchronized (calls) {
            call = calls.get(call_id);
            if(call != null){
                calls.remove(call_id);
            }
        }
        if (call != null) {
        	callback.onCallDisconnected(call);
        } else {
            Log.e("Dalnoria", "Callback.onCallDisconnected(): call object not found!");
        }
    }
    void onMessageReceived(String call_id, String body, String headersJson) {
        Call call;
        synchronized (calls) {
            call = calls.get(call_id);
        }
        if (call != null) {
        	try{
        		// If the headers are not valid JSON, the stack trace is printed and the listener
        		// is not called.
        		callback.onMessageReceived(call, body, parseHeaders(headersJson));
        	}catch(JSONException je){
        		je.printStackTrace();
        	}
        } else {
            Log.e("Dalnoria", "Callback.onMessageReceived(): call object not found!");
        }
    }
    void onSIPInfoReceived(String call_id, String infoType, String infoBody, String startTime, String headersJson) {
    	Call call;
        synchronized (calls) {
            call = calls.get(call_id);
        }
        if (call != null) {
        	try{
        		callback.onSIPInfoReceived(call, infoType, infoBody, startTime, parseHeaders(headersJson));
        	}catch(JSONException je){
        		je.printStackTrace();
        	}
        } else {
            Log.e("Dalnoria", "Callback.onSIPInfoReceived(): call object not found!");
        }
    }

    /**
     * Stretches the whole current bitmap over the full view size; the canvas is posted right after
     * drawing so the surface is released.
     */
    void drawVideo() {
        if (videoView == null)
            return;
        // lockCanvas returns null when the surface is not ready; that frame is skipped.
        Canvas c = videoView.getHolder().lockCanvas();
        if (c == null)
            return;
        int canvasWidth = videoView.getWidth();
        int canvasHeight = videoView.getHeight();
        c.drawBitmap(videoBitmap, null /*src*/, new RectF(0f, 0f, canvasWidth, canvasHeight) /*dest*/, null /*paint*/);
        videoView.getHolder().unlockCanvasAndPost(c);
    }
    Bitmap getBitmap(int width, int height) {
    	// Reuses the bitmap while the size matches and otherwise allocates a new ARGB_8888 one, 4
    	// bytes per pixel, e.g. 640x480 needs 1,228,800 bytes.
    	if ((videoBitmap == null) || (videoBitmap.getWidth() != width) || (videoBitmap.getHeight() != height)) {
    		videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	}
        return videoBitmap;
    }

    //********************************************************************
    //Java PhoneAPI internals
    //********************************************************************
    native boolean startCall(String accountId, String destination);
    native boolean acceptCall(String accountId, String callId);
    native boolean rejectCall(String accountId, String callId);
    native boolean disconnectCall(String accountId, String callId);
    native boolean attachAudio( String accountId);
    native void sendDTMF( String accountId, int dtmf);
    native void sendMessage( String accountId, String body, String headersJson );
    native void sendInfo( String accountId, String infoType, String infoBody, String startTime, String headersJson );
    public void startPlayingDigit( int digit) {
    	AndroidMediaEngine.instance().startPlayDigit(digit);
    }

    public void stopPlayingDigit() {
    	AndroidMediaEngine.instance().stopPlayDigit();
    }

    /**
     * Registered in setAndroidContext for ACL connect and disconnect broadcasts; it forwards the
     * action to the singleton.
     */
    private BroadcastReceiver blueToothStateListener = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            PhoneAPI.instance().onBluetoothAction(action);
        }
    }; 

    /**
     * Keeps blueToothDeviceAvailable current for onStartRecording and reroutes audio only while
     * recording is active.
     */
    void onBluetoothAction(String action){
        // Compares by value, since a system broadcast's action is another String object.
        if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
            blueToothDeviceAvailable = true;
                // First runs one second after the connect event. If no exception occurs, the task
                // cancels itself after that run. After an exception it runs again each second, and
                // the counter check stops the switch attempt from the third run on.
                timer.schedule(new TimerTask() {
                    private int counter = 0;
                    @Override
                    public void run() {
                        try{
                            // SCO starts only while recording is running, auto switching is
                            // enabled, SCO is not already on and the speakerphone is off.
                            if(++counter < 3 && AndroidMediaEngine.instance().isRecordingStarted() && PhoneAPI.instance().switchToBluetooth && !PhoneAPI.instance().audioManager.isBluetoothScoOn() && !PhoneAPI.instance().audioManager.isSpeakerphoneOn()){
                                PhoneAPI.instance().audioManager.setBluetoothScoOn(true);
                                PhoneAPI.instance().audioManager.startBluetoothSco();
                            }
                            cancel();
                        }catch(Exception e){
                               // Clears the SCO flag after a failed attempt, so the next timer run
                               // sees SCO off.
                               PhoneAPI.instance().audioManager.setBluetoothScoOn(false);
                        }
                    }
                }, 1000, 1000);
        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            // On headset loss during recording, stops SCO and turns the speakerphone off.
            blueToothDeviceAvailable = false;
            try{
                if(AndroidMediaEngine.instance().isRecordingStarted() &&
                        switchToBluetooth &&
                        audioManager.isBluetoothScoOn() ){
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(false);
                }
            }catch(Exception e){}
        }
    }
    
    /**
     * Starts SCO when recording begins and a headset is already known, unless the user has the
     * speaker on.
     */
    void onStartRecording(){
        if(blueToothDeviceAvailable && switchToBluetooth && !audioManager.isSpeakerphoneOn() ){
            try{
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }catch(Exception e){}
        }
    }
    
    /**
     * Stops SCO whenever it is on, whatever the Bluetooth setting; errors are ignored.
     */
    void onStopRecording(){
        try{
            if(audioManager.isBluetoothScoOn()){
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }catch(Exception e){}
    }
}
