/*
 * Three containers each create a key pair. Client and server swap public keys and must derive the
 * same key. The third container pairs its own private key with the server's public key, so its
 * derived key differs. A package the server seals opens for the client but decrypts to null for
 * the third container, signatures verify or fail the same way, and a malformed peer key must
 * throw.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The per-peer DH container the auth, activation, CSR and reauth packages rest on: both sides
 * derive one key, and a package sealed for another container opens to null, which is what makes
 * processConResp fall back to its backup container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GTContainerCryptoTest {

    @Test
    public void peersShareAKeyAndOtherContainersCannotOpenTheirPackages() throws Exception {
        GTContainerCrypto client = new GTContainerCrypto();
        GTContainerCrypto server = new GTContainerCrypto();
        GTContainerCrypto stale = new GTContainerCrypto();
        // No derived key exists until setRemotePublicKey has been called.
        assertNull(client.getDerivedKey());
        server.setRemotePublicKey(client.getPublicKey());
        client.setRemotePublicKey(server.getPublicKey());
        // stale combines its own private key with the server's public key, so its result cannot
        // match the client's.
        stale.setRemotePublicKey(server.getPublicKey());
        assertArrayEquals(client.getDerivedKey(), server.getDerivedKey());

        byte[] message = "{\"authKey\":\"a2V5\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = server.encryptDataUsingDerivedKey(message, server.getDerivedKey());
        assertArrayEquals(message, client.decryptDataUsingDerivedKey(sealed, client.getDerivedKey()));
        // A wrong key gives null, not an exception; callers test for null to try another
        // container.
        assertNull(stale.decryptDataUsingDerivedKey(sealed, stale.getDerivedKey()));

        String signature = client.createSignature(client.getDerivedKey(), message);
        assertTrue(server.verifyRemoteSignature(signature, message, server.getDerivedKey()));
        assertFalse(stale.verifyRemoteSignature(signature, message, stale.getDerivedKey()));

        // Any exception passes; the test fails only if fail is reached.
        try {
            client.setRemotePublicKey("not a key".getBytes(StandardCharsets.UTF_8));
            fail("a malformed peer key must be refused");
        } catch (Exception expected) {
        }
    }
}
