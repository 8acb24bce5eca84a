/*
 * Fetches a type's metadata document over HTTP using a RestTemplate whose only interceptor adds
 * the bearer token. The URL template is built once in the constructor and filled with appId,
 * version and type name on each call. A 404 becomes null and other errors propagate. Per-id
 * loading and saving fall to the interface defaults, which throw.
 */
package com.calnelor.ultraman.transfer.storage.http.api;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.http.interceptor.MetadataHeadInterceptor;

import java.util.Collections;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * BOCP元数据服务：GET {host}/{apiPrefix}/metadata/{appId}/{version}/{TYPE}，FLOW返回全部flow的JSON数组
 */
public class HttpMetadataStorage implements IMetadataStorage {
    private String metadataUrl;
    private RestTemplate restTemplate = new RestTemplate();

    public HttpMetadataStorage(String host, Boolean useSsl, String apiPrefix, MetadataHeadInterceptor metadataHeadInterceptor) {
        this.metadataUrl = (Boolean.TRUE.equals(useSsl) ? "https" : "http") + "://" + host + "/" + apiPrefix
                + "/metadata/{appId}/{version}/{type}";
        this.restTemplate.setInterceptors(Collections.singletonList(metadataHeadInterceptor));
    }

    @Override
    public String loadMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        try {
            // The three arguments are expanded into the placeholders in order.
            return restTemplate.getForObject(metadataUrl, String.class, appId, version, metadataType.name());
        } catch (HttpClientErrorException.NotFound e) {
            return null;
        }
    }
}
