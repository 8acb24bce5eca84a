/*
 * Serves metadata for strategy 3 by passing both calls unchanged to the local-file storage built
 * from the configured directory.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.enums.MetadataStorageStrategy;

import java.util.List;

public class LocalFileStorageStrategy implements IStorageStrategy {
    private IMetadataStorage localFileMetadataStorage;

    @Override
    public MetadataStorageStrategy metadataStorageStrategy() {
        // LOCAL tags this as the file-based store.
        return MetadataStorageStrategy.LOCAL;
    }

    public LocalFileStorageStrategy(IMetadataStorage localFileMetadataStorage) {
        this.localFileMetadataStorage = localFileMetadataStorage;
    }

    @Override
    public String getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return localFileMetadataStorage.loadMetadataStr(appId, version, metadataType);
    }

    @Override
    public List<String> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        // MetadataStorageRepository uses this list path for flows and parses each element as one
        // SchemaFlow, so the storage must return one JSON document per flow.
        return localFileMetadataStorage.loadMetadataStrs(appId, version, metadataType);
    }
}
