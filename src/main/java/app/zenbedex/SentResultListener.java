package app.zenbedex;

import icc.MessageType;

/**
 * Receives the outcome of a queued send; ActivationSession treats status 1 as success.
 */
public interface SentResultListener {
    public void onMessageSent(MessageType type, int status);
}
