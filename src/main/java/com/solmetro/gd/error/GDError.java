package com.solmetro.gd.error;

/**
 * Base error class for the SDK's errors.
 */
public class GDError extends Error
{
    /**
     * Creates a GDError with the associated message.
     * @param message error message describing the encountered error
     */
    public GDError(String message)
    {
        // Extends Error, not Exception, so callers need not declare or catch it.
        super(message);
    }

    /**
     * Creates a GDError with the associated Throwable cause.
     * @param cause cause of the exception
     */
    public GDError(Throwable cause)
    {
        // The cause's message becomes this error's message, as in Error(Throwable).
        super(cause);
    }
}
