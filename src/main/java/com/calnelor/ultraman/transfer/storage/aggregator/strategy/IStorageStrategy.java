/*
 * Contract that the repository reads metadata through: one JSON string per type or a list of
 * strings, plus the tag naming which store backs it.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.enums.MetadataStorageStrategy;

import java.util.List;

public interface IStorageStrategy {
    MetadataStorageStrategy metadataStorageStrategy();

    String getMetadataStr(Long appId, String version, SchemaMetadataType metadataType);

    List<String> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType);
}
