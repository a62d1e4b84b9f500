/*
 * Checked exception with a fixed message, raised when connection info is null.
 */
package com.rensazo.cloud.cam.exceptions;

public class NoConnectionInfoException extends Exception {
    private static final String MESSAGE = "Connection info is null";

    public NoConnectionInfoException() {
        super(MESSAGE);
    }
}
