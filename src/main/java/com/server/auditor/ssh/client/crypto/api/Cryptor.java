/*
 * A pair of string transforms in which decrypt takes what encrypt returned.
 */
package com.server.auditor.ssh.client.crypto.api;

public interface Cryptor {
    String encrypt(String plainText);

    String decrypt(String cipherText);
}
