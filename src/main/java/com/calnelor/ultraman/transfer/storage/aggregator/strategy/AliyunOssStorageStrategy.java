/*
 * Serves metadata for the OSS-only setup of strategy value 1 by passing every call straight to the
 * one IMetadataStorage it was given, with no caching, fallback or parsing.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.enums.MetadataStorageStrategy;

import java.util.List;

public class AliyunOssStorageStrategy implements IStorageStrategy {
    private IMetadataStorage metadataStorage;

    @Override
    public MetadataStorageStrategy metadataStorageStrategy() {
        // CLOUD identifies this OSS-only strategy; the OSS-with-MySQL strategy reports
        // CLOUD_WITH_MYSQL instead.
        return MetadataStorageStrategy.CLOUD;
    }

    public AliyunOssStorageStrategy(IMetadataStorage metadataStorage) {
        this.metadataStorage = metadataStorage;
    }

    @Override
    public String getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return metadataStorage.loadMetadataStr(appId, version, metadataType);
    }

    @Override
    public List<String> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        // Unlike the HTTP strategy, the list comes from the storage's own multi-item load rather
        // than from parsing one JSON string.
        return metadataStorage.loadMetadataStrs(appId, version, metadataType);
    }
}
