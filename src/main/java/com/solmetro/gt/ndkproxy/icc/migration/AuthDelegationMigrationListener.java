/*
 * Callback that receives the auth key and enrolment address that start a migration.
 */
package com.solmetro.gt.ndkproxy.icc.migration;

/**
 * Told to start a container migration with the auth key and the enrolment address received.
 */
public interface AuthDelegationMigrationListener {
    void shouldStartMigration(byte[] authKey, String enrolAddress);
}
