package com.microsoft.aad.adal;

/** Stand-in for ADAL's prompt behaviour. */
public enum PromptBehavior {
    /**
     * ADAL also defines Auto, REFRESH_SESSION and FORCE_PROMPT.
     */
    Always
}
