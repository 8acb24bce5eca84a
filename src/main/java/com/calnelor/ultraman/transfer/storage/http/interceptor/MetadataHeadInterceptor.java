/*
 * Asks TokenManager for a token on every request, so a renewed token is picked up without
 * rebuilding the RestTemplate.
 */
package com.calnelor.ultraman.transfer.storage.http.interceptor;

import com.calnelor.ultraman.transfer.storage.http.token.TokenManager;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 为元数据请求加上 Authorization: Bearer {token}
 */
public class MetadataHeadInterceptor implements ClientHttpRequestInterceptor {
    private TokenManager tokenManager;

    public MetadataHeadInterceptor(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // setBearerAuth replaces any Authorization header already set. If getToken throws, the
        // request is never sent.
        request.getHeaders().setBearerAuth(tokenManager.getToken());
        return execution.execute(request, body);
    }
}
