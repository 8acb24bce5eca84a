/*
 * Serves metadata through the HTTP storage of strategy 0, where one call returns everything of a
 * type as a single JSON string.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.common.util.JsonUtils;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.enums.MetadataStorageStrategy;

import java.util.List;

public class HttpStorageStrategy implements IStorageStrategy {
    private IMetadataStorage httpMetadataStorage;

    @Override
    public MetadataStorageStrategy metadataStorageStrategy() {
        return MetadataStorageStrategy.HTTP;
    }

    public HttpStorageStrategy(IMetadataStorage httpMetadataStorage) {
        this.httpMetadataStorage = httpMetadataStorage;
    }

    @Override
    public String getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return httpMetadataStorage.loadMetadataStr(appId, version, metadataType);
    }

    @Override
    public List<String> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        // The single response is parsed as a JSON array of strings, so ["a","b"] becomes a
        // two-element list. When this strategy is active, MetadataStorageRepository reads flows
        // through getMetadataStr instead.
        String flowsStr = httpMetadataStorage.loadMetadataStr(appId, version, metadataType);
        return JsonUtils.json2ObjectList(flowsStr, String.class);
    }
}
