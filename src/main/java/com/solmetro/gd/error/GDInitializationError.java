package com.solmetro.gd.error;

/**
 * Thrown when initialization fails.
 */
public class GDInitializationError extends GDError
{
    /**
     * Constructs the exception with a message which may describe the reason for the exception.
     * @param message message describing the error
     */
    public GDInitializationError(String message)
    {
        // Subclass of GDError, so a handler catching GDError also receives initialization
        // failures.
        super(message);
    }

    /**
     * Constructs the exception with the associated Throwable cause.
     * @param cause cause of the exception
     */
    public GDInitializationError(Throwable cause)
    {
        super(cause);
    }
}
