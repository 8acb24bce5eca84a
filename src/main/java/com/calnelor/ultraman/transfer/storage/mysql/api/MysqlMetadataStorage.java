/*
 * Maps IMetadataStorage onto MetadataDbRepository, passing the type name as metadata_type. A
 * type's single document is the row whose metadata_id is TYPE_METADATA_ID. Single and per-id
 * documents therefore share one table and one upsert path.
 */
package com.calnelor.ultraman.transfer.storage.mysql.api;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.mysql.repository.MetadataDbRepository;

import java.util.Collections;
import java.util.Map;

/**
 * MySQL存储
 */
public class MysqlMetadataStorage implements IMetadataStorage {
    /**
     * Id reserved for the type-level document, kept apart from per-id ids.
     */
    private static final String TYPE_METADATA_ID = "";
    private MetadataDbRepository metadataDbRepository;

    public MysqlMetadataStorage(MetadataDbRepository metadataDbRepository) {
        this.metadataDbRepository = metadataDbRepository;
    }

    @Override
    public String loadMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return metadataDbRepository.findMetadataStr(appId, version, metadataType.name(), TYPE_METADATA_ID);
    }

    @Override
    public Map<String, String> loadMetadataMap(Long appId, String version, SchemaMetadataType metadataType) {
        return metadataDbRepository.findMetadataMap(appId, version, metadataType.name());
    }

    @Override
    public void saveMetadata(Long appId, String version, SchemaMetadataType metadataType, String metadataStr) {
        // Goes through the map save so a single document is upserted too: saving twice for the
        // same app, version and type replaces metadata_str.
        saveMetadata(appId, version, metadataType, Collections.singletonMap(TYPE_METADATA_ID, metadataStr));
    }

    @Override
    public void saveMetadata(Long appId, String version, SchemaMetadataType metadataType, Map<String, String> metadataMap) {
        metadataDbRepository.saveMetadata(appId, version, metadataType.name(), metadataMap);
    }
}
