/*
 * Turns the raw strings from the configured IStorageStrategy into schema objects. Entities, dicts
 * and actions are each read as one JSON array string and parsed into a list. Flows take a
 * different path depending on whether the strategy is the HTTP one. getMetadatas picks among these
 * by metadata type.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaAction;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaBo;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaDict;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaFlow;
import com.calnelor.ultraman.transfer.common.util.JsonUtils;

import java.util.List;
import java.util.stream.Collectors;

public class MetadataStorageRepository {
    private IStorageStrategy storageStrategy;

    public MetadataStorageRepository(IStorageStrategy storageStrategy) {
        this.storageStrategy = storageStrategy;
    }

    /**
     * The returned element type is fixed by metadataType, so FLOW always yields SchemaFlow objects
     * whatever clazz says. Because the casts are unchecked, a mismatch surfaces as
     * ClassCastException only when an element is read.
     */
    public <T> List<T> getMetadatas(Long appId, String version, SchemaMetadataType metadataType, Class<T> clazz) {
        switch (metadataType) {
            case ENTITY:
                return (List<T>) getMetadataBos(appId, version);
            case DICT:
                return (List<T>) getMetadataDicts(appId, version);
            case ACTION:
                return (List<T>) getMetadataActions(appId, version);
            case FLOW:
                return (List<T>) getMetadataFlows(appId, version);
            // Any other metadata type throws UnsupportedOperationException, and a null type throws
            // NullPointerException at the switch.
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * 获取BO元数据
     *
     * @param appId
     * @return
     */
    public List<SchemaBo> getMetadataBos(Long appId, String version) {
        // Parsing relies on the strategy returning the whole entity list as one JSON array.
        String entityStr = storageStrategy.getMetadataStr(appId, version, SchemaMetadataType.ENTITY);
        return JsonUtils.json2ObjectList(entityStr, SchemaBo.class);
    }

    /**
     * 获取字典
     *
     * @param appId
     * @param version
     * @return
     */
    public List<SchemaDict> getMetadataDicts(Long appId, String version) {
        String dictStr = storageStrategy.getMetadataStr(appId, version, SchemaMetadataType.DICT);
        return JsonUtils.json2ObjectList(dictStr, SchemaDict.class);
    }

    /**
     * 获取flow
     *
     * @param appId
     * @param version
     * @return
     */
    public List<SchemaFlow> getMetadataFlows(Long appId, String version) {
        // The HTTP strategy returns all flows as one JSON array of flow objects. The other
        // strategies return one JSON document per flow, so each element is parsed on its own.
        if (storageStrategy instanceof HttpStorageStrategy) {
            String flowStr = storageStrategy.getMetadataStr(appId, version, SchemaMetadataType.FLOW);
            return JsonUtils.json2ObjectList(flowStr, SchemaFlow.class);
        } else {
            List<String> flowStrs = storageStrategy.getMetadataStrs(appId, version, SchemaMetadataType.FLOW);
            return flowStrs.stream().map(f -> JsonUtils.json2Object(f, SchemaFlow.class)).collect(Collectors.toList());
        }
    }

    /**
     * 获取action
     * @param appId
     * @param version
     * @return
     */
    public List<SchemaAction> getMetadataActions(Long appId, String version) {
        String actionStr = storageStrategy.getMetadataStr(appId, version, SchemaMetadataType.ACTION);
        return JsonUtils.json2ObjectList(actionStr, SchemaAction.class);
    }
}
