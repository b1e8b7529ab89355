package com.server.auditor.ssh.client.synchronization.retrofit;

/**
 * The sync API as Retrofit binds it. Nothing calls an endpoint yet, so none is declared.
 */
public interface SyncRestInterface {
}
