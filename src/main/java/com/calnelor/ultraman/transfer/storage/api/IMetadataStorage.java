/*
 * Storage contract for metadata documents keyed by appId, version and type. Only loadMetadataStr
 * must be implemented. loadMetadataStrs is derived from loadMetadataMap. The map load and both
 * saves throw UnsupportedOperationException unless an implementation overrides them, so callers
 * depend on which backend they hold.
 */
package com.calnelor.ultraman.transfer.storage.api;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 元数据存储
 */
public interface IMetadataStorage {

    /**
     * 某类型的元数据文档，没有时返回null
     */
    String loadMetadataStr(Long appId, String version, SchemaMetadataType metadataType);

    /**
     * 某类型的逐条元数据文档（如每个flow一个），没有时返回空列表
     */
    default List<String> loadMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        // Copies the values in the map's iteration order, so ordering follows the implementation:
        // sorted by id in the OSS and MySQL storages.
        return new ArrayList<>(loadMetadataMap(appId, version, metadataType).values());
    }

    /**
     * 逐条元数据文档，以元数据id为key
     */
    default Map<String, String> loadMetadataMap(Long appId, String version, SchemaMetadataType metadataType) {
        // The simple class name in the message shows which backend lacked the operation.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持逐条加载元数据");
    }

    default void saveMetadata(Long appId, String version, SchemaMetadataType metadataType, String metadataStr) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持保存元数据");
    }

    /**
     * Map keys are metadata ids and values are the documents.
     */
    default void saveMetadata(Long appId, String version, SchemaMetadataType metadataType, Map<String, String> metadataMap) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持保存元数据");
    }
}
