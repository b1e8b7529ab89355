/*
 * Holds an account's user name and API key and joins them into the credential string used in
 * request headers. Neither value is checked, so a null part shows up as the text "null".
 */
package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * The account's user name and API key.
 */
public class ApiKey {

    private final String mUsername;
    private final String mKey;

    public ApiKey(String username, String key) {
        mUsername = username;
        mKey = key;
    }

    /**
     * "username:key", the value after "ApiKey " in the Authorization header.
     */
    public String getAuthorization() {
        return mUsername + ":" + mKey;
    }
}
