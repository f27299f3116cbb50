package com.dalnoria;

/**
 * Base of the checked exceptions that PhoneAPI throws
 */
public class DalnoriaException extends Exception {
    /**
     * Checked, so callers of setAndroidContext must catch it or declare it.
     */
    public DalnoriaException(String message) {
        super(message);
    }
}
