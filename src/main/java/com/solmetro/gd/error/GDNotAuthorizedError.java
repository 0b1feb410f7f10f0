/*
 * An error type that carries only a message, passed unchanged to GDError.
 */
package com.solmetro.gd.error;

/** Thrown when the library is used before it has been authorized. */
public class GDNotAuthorizedError extends GDError {

    public GDNotAuthorizedError(String message) {
        super(message);
    }
}
