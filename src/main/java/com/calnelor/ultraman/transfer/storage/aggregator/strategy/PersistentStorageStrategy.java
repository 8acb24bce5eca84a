/*
 * Reads metadata from a primary store first and, when nothing usable is found there, reads from a
 * secondary store and copies the result into the primary one. Each read method has the same shape:
 * load from persistentStorage, treat a null or empty result as a miss, load from
 * nonePersistentStorage, then write back inside a try. A failed save is only logged, and the
 * loaded data is still returned. App info lookups go only to the primary store, and saveAppInfo
 * writes the app record there unless it already exists.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.common.util.JsonUtils;
import com.calnelor.ultraman.transfer.domain.dto.AppInfo;
import com.calnelor.ultraman.transfer.domain.dto.MetadataEntityDTO;
import com.calnelor.ultraman.transfer.domain.dto.MetadataStr;
import com.calnelor.ultraman.transfer.domain.entity.TransferMessage;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持久化并加载新的存储策略（优先在持久化存储加载）
 */
public class PersistentStorageStrategy implements IStorageStrategy {

    private static final Logger log = LoggerFactory.getLogger(PersistentStorageStrategy.class);

    /**
     * Store that is read first and written back to after a miss.
     */
    private IMetadataStorage persistentStorage;

    /**
     * Fallback store; this class only reads from it and never writes to it.
     */
    private IMetadataStorage nonePersistentStorage;

    public PersistentStorageStrategy(IMetadataStorage persistentStorage, IMetadataStorage nonePersistentStorage) {
        this.persistentStorage = persistentStorage;
        this.nonePersistentStorage = nonePersistentStorage;
    }

    @Override
    public AppInfo getLatestAppInfo(Long appId) {
        return persistentStorage.getLatestAppInfo(appId);
    }

    @Override
    public MetadataStr getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        // A miss is a null result or null or empty JSON content. For example, a record with
        // content "" falls through to the secondary store.
        MetadataStr str = persistentStorage.loadMetadataStr(appId, version, metadataType);
        if (StringUtils.isEmpty(Optional.ofNullable(str).map(MetadataStr::getJsonContent).orElse(null))) {
            str = nonePersistentStorage.loadMetadataStr(appId, version, metadataType);
            if (!StringUtils.isEmpty(Optional.ofNullable(str).map(MetadataStr::getJsonContent).orElse(null))) {
                // The write-back is best effort: any exception is logged and swallowed, and str
                // from the secondary store is still returned.
                try {
                    // 保存到持久化存储
                    persistentStorage.saveMetadata(appId, version, metadataType, str.getJsonContent());
                } catch (Exception e) {
                    log.error("保存元数据到持久层失败 app {} version {} type {}", appId, version, metadataType, e);
                }
            }
        }
        return str;
    }


    @Override
    public List<MetadataStr> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        Collection<MetadataStr> strs = persistentStorage.loadMetadataStrs(appId, version, metadataType);
        if (null == strs || strs.isEmpty()) {
            strs = nonePersistentStorage.loadMetadataStrs(appId, version, metadataType);
            if (null != strs && !strs.isEmpty()) {
                try {
                    // Builds a metadataId to JSON map in which the first entry wins when two share
                    // an id. A null JSON content makes toMap throw, the catch logs it, and nothing
                    // from the batch is saved.
                    Map<String, String> mapping = strs.stream().collect(Collectors.toMap(MetadataStr::getMetadataId, MetadataStr::getJsonContent, (a, b) -> a));
                    persistentStorage.saveMetadata(appId, version, metadataType, mapping);
                } catch (Exception e) {
                    log.error("保存元数据到持久层失败 app {} version {} type {}", appId, version, metadataType, e);
                }
            }
        }
        // Returns a new mutable list, and a null from both stores becomes an empty list, so
        // callers never get null here.
        return null == strs ? Lists.newArrayList() : new ArrayList<>(strs);
    }

    @Override
    public MetadataStr getMetadataStr(Long stdAppId, Long tenantAppId, String tenantCode, String tenantAppVersion, SchemaMetadataType metadataType) {
        // The lookup uses both the standard and tenant app ids, but the write-back below keys the
        // record only by tenantAppId, tenantCode, tenantAppVersion and type.
        MetadataStr str = persistentStorage.loadMetadataStr(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
        if (StringUtils.isEmpty(Optional.ofNullable(str).map(MetadataStr::getJsonContent).orElse(null))) {
            str = nonePersistentStorage.loadMetadataStr(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
            if (!StringUtils.isEmpty(Optional.ofNullable(str).map(MetadataStr::getJsonContent).orElse(null))) {
                try {
                    // 保存到持久化存储
                    MetadataEntityDTO metadataEntityDTO = new MetadataEntityDTO();
                    // No metadataId is set for this single-record save; in this method stdAppId is
                    // used only in the lookups and the log line.
                    metadataEntityDTO.setAppId(tenantAppId);
                    metadataEntityDTO.setVersion(tenantAppVersion);
                    metadataEntityDTO.setTenantCode(tenantCode);
                    metadataEntityDTO.setMetadataType(metadataType);
                    persistentStorage.saveMetadata(metadataEntityDTO, str.getJsonContent());
                } catch (Exception e) {
                    log.error("保存元数据到持久层失败 app {} tenantCode {} version {} type {}", stdAppId, tenantCode, tenantAppVersion, metadataType, e);
                }
            }
        }
        return str;
    }

    @Override
    public List<MetadataStr> getMetadataStrs(Long stdAppId, Long tenantAppId, String tenantCode, String tenantAppVersion, SchemaMetadataType metadataType) {
        Collection<MetadataStr> strs = persistentStorage.loadMetadataStrs(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
        if (null == strs || strs.isEmpty()) {
            strs = nonePersistentStorage.loadMetadataStrs(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
            if (null != strs && !strs.isEmpty()) {
                try {
                    // Uses the same first-wins merge as the non-tenant batch, saved under a
                    // tenant-keyed MetadataEntityDTO.
                    Map<String, String> mapping = strs.stream().collect(Collectors.toMap(MetadataStr::getMetadataId, MetadataStr::getJsonContent, (a, b) -> a));
                    MetadataEntityDTO metadataEntityDTO = new MetadataEntityDTO();
                    metadataEntityDTO.setAppId(tenantAppId);
                    metadataEntityDTO.setVersion(tenantAppVersion);
                    metadataEntityDTO.setTenantCode(tenantCode);
                    metadataEntityDTO.setMetadataType(metadataType);
                    persistentStorage.saveMetadata(metadataEntityDTO, mapping);
                } catch (Exception e) {
                    log.error("保存元数据到持久层失败 app {} tenantCode {} version {} type {}", stdAppId, tenantCode, tenantAppVersion, metadataType, e);
                }
            }
        }
        return null == strs ? Lists.newArrayList() : new ArrayList<>(strs);
    }

    @Override
    public void saveAppInfo(TransferMessage message) {
        // Skips the write when an APP record for this appId and version already exists with
        // non-null content; unlike in the read methods, empty content counts as present here.
        // Otherwise the record is saved with appId as its metadataId and the whole message as
        // JSON, and a failed save is not caught.
        MetadataStr metadataStr = persistentStorage.loadMetadataStr(message.getAppId(), message.getVersion(), SchemaMetadataType.APP);
        if (metadataStr != null && metadataStr.getJsonContent() != null) {
            return;
        }
        MetadataEntityDTO entity = new MetadataEntityDTO();
        entity.setAppId(message.getAppId());
        entity.setVersion(message.getVersion());
        entity.setMetadataType(SchemaMetadataType.APP);
        entity.setMetadataId(message.getAppId());
        persistentStorage.saveMetadata(entity, JsonUtils.object2Json(message));
    }
}
