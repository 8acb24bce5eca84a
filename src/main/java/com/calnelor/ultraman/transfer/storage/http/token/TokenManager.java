/*
 * Caches one token from GatewayTokenClient and fetches a new one when none is held or its expiry
 * has passed. synchronized makes concurrent callers share one refresh.
 */
package com.calnelor.ultraman.transfer.storage.http.token;

/**
 * 持有当前token，没有或已过期时重新获取
 */
public class TokenManager {
    private GatewayTokenClient gatewayTokenClient;
    private String token;
    private long expiresAt;

    public TokenManager(GatewayTokenClient gatewayTokenClient) {
        this.gatewayTokenClient = gatewayTokenClient;
    }

    public synchronized String getToken() {
        long now = System.currentTimeMillis();
        if (token == null || now >= expiresAt) {
            GatewayTokenClient.AccessToken accessToken = gatewayTokenClient.getAccessToken();
            token = accessToken.token;
            // Expiry is measured from before the fetch: expires_in 3600 at time t gives t+3600000
            // ms. An expires_in of 0 makes the next call fetch again.
            expiresAt = now + accessToken.expiresIn * 1000;
        }
        return token;
    }
}
