package com.dalnoria;

/**
 * The application lacks a permission that PhoneAPI needs; the message names it
 */
public class MissingPermissionException extends DalnoriaException {
    /**
     * For RECORD_AUDIO, the message is "Missing permission: android.permission.RECORD_AUDIO".
     */
    public MissingPermissionException(String permission) {
        super("Missing permission: " + permission);
    }
}
