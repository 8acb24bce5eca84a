/*
 * Posts a form-encoded client_credentials grant with client_id and client_secret to authUrl and
 * binds the JSON reply to AccessToken. A request rejected with an error status surfaces as
 * IllegalStateException carrying the status and body. TokenManager calls this whenever its cached
 * token is missing or expired.
 */
package com.calnelor.ultraman.transfer.storage.http.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * 网关token客户端：以client credentials方式从authUrl获取access token
 */
public class GatewayTokenClient {
    private String authUrl;
    private String clientId;
    private String secret;
    private RestTemplate restTemplate = new RestTemplate();

    public GatewayTokenClient(String authUrl, String clientId, String secret) {
        this.authUrl = authUrl;
        this.clientId = clientId;
        this.secret = secret;
    }

    public AccessToken getAccessToken() {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        form.add("client_id", clientId);
        form.add("client_secret", secret);
        try {
            // A MultiValueMap body makes RestTemplate send application/x-www-form-urlencoded.
            return restTemplate.postForObject(authUrl, form, AccessToken.class);
        } catch (RestClientResponseException e) {
            // Connection failures are not RestClientResponseException and propagate unchanged.
            throw new IllegalStateException("获取网关token被拒绝: " + e.getRawStatusCode() + " " + e.getResponseBodyAsString(), e);
        }
    }

    /**
     * Other reply fields are ignored. TokenManager reads expires_in as seconds, and it stays 0
     * when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccessToken {
        @JsonProperty("access_token")
        public String token;

        @JsonProperty("expires_in")
        public long expiresIn;
    }
}
