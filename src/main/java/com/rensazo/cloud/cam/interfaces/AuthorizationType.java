/*
 * Lists the ways a user can be authorized, including none and unknown.
 */
package com.rensazo.cloud.cam.interfaces;

public enum AuthorizationType {
    NONE,
    UNKNOWN,
    GOOGLE,
    EMAIL
}
