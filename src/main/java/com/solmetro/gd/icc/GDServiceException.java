/*
 * A checked exception holding only a message; ICC failures are rewrapped into it by their message.
 */
package com.solmetro.gd.icc;

/**
 * A service request could not be sent, or a listener could not be set.
 */
public class GDServiceException extends Exception {

    public GDServiceException(String message) {
        super(message);
    }
}
