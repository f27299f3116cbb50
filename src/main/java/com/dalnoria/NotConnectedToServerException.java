package com.dalnoria;

/**
 * There are no connection established to DalnoriaServer yet
 */
public class NotConnectedToServerException extends DalnoriaException {
    public NotConnectedToServerException() {
        // Fixed message for every instance; the constructor takes no arguments.
        super("Not connected to Dalnoria server");
    };
}
