package com.dalnoria;

/**
 * The audio manager or the audio recorder could not be had
 */
public class AudioDeviceException extends DalnoriaException {
    /**
     * A DalnoriaException, so catching the base class also catches this one.
     */
    public AudioDeviceException(String message) {
        super(message);
    }
}
