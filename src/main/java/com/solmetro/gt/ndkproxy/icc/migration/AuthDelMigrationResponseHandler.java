/*
 * Maps an auth key from a migration response to one action: migrate, lock or authenticate.
 */
package com.solmetro.gt.ndkproxy.icc.migration;

/**
 * Decides what an auth key received in a migration response is used for.
 */
public interface AuthDelMigrationResponseHandler {
    enum ACTION_ON_RESPONSE {
        MIGRATE,
        LOCK,
        AUTHENTICATE
    }

    ACTION_ON_RESPONSE onMigrationResponse(byte[] authKey);
}
