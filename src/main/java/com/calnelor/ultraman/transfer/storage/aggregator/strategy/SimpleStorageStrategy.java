/*
 * Wraps one IMetadataStorage and forwards every read straight to it, with no fallback, no null
 * handling and no copying of results. Only saveAppInfo adds logic: it writes the app record only
 * when the wrapped storage reports itself persistent, and otherwise does nothing.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.common.util.JsonUtils;
import com.calnelor.ultraman.transfer.domain.dto.AppInfo;
import com.calnelor.ultraman.transfer.domain.dto.MetadataEntityDTO;
import com.calnelor.ultraman.transfer.domain.dto.MetadataStr;
import com.calnelor.ultraman.transfer.domain.entity.TransferMessage;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;

import java.util.List;

/**
 * 简单存储策略，只有单一的存储器
 */
public class SimpleStorageStrategy implements IStorageStrategy {

    private IMetadataStorage metadataStorage;

    public SimpleStorageStrategy(IMetadataStorage metadataStorage) {
        this.metadataStorage = metadataStorage;
    }

    @Override
    public AppInfo getLatestAppInfo(Long appId) {
        return metadataStorage.getLatestAppInfo(appId);
    }

    @Override
    public MetadataStr getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return metadataStorage.loadMetadataStr(appId, version, metadataType);
    }

    @Override
    public List<MetadataStr> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType){
        // Passes the storage result through unchanged; unlike PersistentStorageStrategy, it does
        // not turn null into an empty list.
        return metadataStorage.loadMetadataStrs(appId, version, metadataType);
    }


    @Override
    public MetadataStr getMetadataStr(Long stdAppId, Long tenantAppId, String tenantCode, String tenantAppVersion, SchemaMetadataType metadataType) {
        return metadataStorage.loadMetadataStr(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
    }

    @Override
    public List<MetadataStr> getMetadataStrs(Long stdAppId, Long tenantAppId, String tenantCode, String tenantAppVersion, SchemaMetadataType metadataType) {
        return metadataStorage.loadMetadataStrs(stdAppId, tenantAppId, tenantCode, tenantAppVersion, metadataType);
    }

    @Override
    public void saveAppInfo(TransferMessage message) {
        // Non-persistent storages get no write. There is no existence check, so each call issues a
        // save with appId as the metadataId and the message as JSON, whereas
        // PersistentStorageStrategy skips a record that already exists.
        if (metadataStorage.isPersistent()) {
            MetadataEntityDTO entity = new MetadataEntityDTO();
            entity.setAppId(message.getAppId());
            entity.setVersion(message.getVersion());
            entity.setMetadataType(SchemaMetadataType.APP);
            entity.setMetadataId(message.getAppId());
            metadataStorage.saveMetadata(entity, JsonUtils.object2Json(message));
        }
    }
}
