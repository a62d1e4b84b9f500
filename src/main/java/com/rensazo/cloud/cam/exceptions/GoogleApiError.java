/*
 * Checked exception raised when GoogleApi is used before its create() step.
 */
package com.rensazo.cloud.cam.exceptions;

public class GoogleApiError extends Exception {

    private static final String MESSAGE = "Illegal use of GoogleApi. You should first create()";

    public GoogleApiError() {
        super(MESSAGE);
    }
}
