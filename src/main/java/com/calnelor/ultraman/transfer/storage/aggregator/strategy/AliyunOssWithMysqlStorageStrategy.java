/*
 * Reads metadata from a MySQL storage first and, when that has nothing, from Aliyun OSS. Whatever
 * OSS returns is written back into MySQL so that later reads hit the database. A failed write-back
 * is only logged, so the caller still gets the OSS data.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.strategy;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.enums.MetadataStorageStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliyunOssWithMysqlStorageStrategy implements IStorageStrategy {
    private static final Logger log = LoggerFactory.getLogger(AliyunOssWithMysqlStorageStrategy.class);
    private IMetadataStorage aliyunOssMetadataStorage;
    private IMetadataStorage mysqlMetadataStorage;

    @Override
    public MetadataStorageStrategy metadataStorageStrategy() {
        return MetadataStorageStrategy.CLOUD_WITH_MYSQL;
    }

    public AliyunOssWithMysqlStorageStrategy(IMetadataStorage aliyunOssMetadataStorage,
                                             IMetadataStorage mysqlMetadataStorage) {
        this.aliyunOssMetadataStorage = aliyunOssMetadataStorage;
        this.mysqlMetadataStorage = mysqlMetadataStorage;
    }

    @Override
    public String getMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        // StringUtils.isEmpty treats both null and an empty string as a miss, so either sends the
        // read to OSS. If OSS is empty too, that empty result is returned unchanged and nothing is
        // saved.
        String str = mysqlMetadataStorage.loadMetadataStr(appId, version, metadataType);
        if (StringUtils.isEmpty(str)) {
            str = aliyunOssMetadataStorage.loadMetadataStr(appId, version, metadataType);
            if (!StringUtils.isEmpty(str)) {
                try {
                    mysqlMetadataStorage.saveMetadata(appId, version, metadataType, str);
                } catch (Exception e) {
                    // The trailing exception has no matching placeholder, so SLF4J logs it as the
                    // throwable together with its stack trace.
                    log.error("保存元数据到数据库失败 app {} version {} type {}", appId, version, metadataType, e);
                }
            }
        }
        return str;
    }

    @Override
    public List<String> getMetadataStrs(Long appId, String version, SchemaMetadataType metadataType) {
        Map<String, String> strsMap = new HashMap<>();
        List<String> strs = mysqlMetadataStorage.loadMetadataStrs(appId, version, metadataType);
        if (null == strs || strs.isEmpty()) {
            // On a database miss, the OSS side is read as a map and the whole map is saved in one
            // call.
            strsMap = aliyunOssMetadataStorage.loadMetadataMap(appId, version, metadataType);
            if (null != strsMap && !strsMap.isEmpty()) {
                try {
                    mysqlMetadataStorage.saveMetadata(appId, version, metadataType, strsMap);
                } catch (Exception e) {
                    log.error("保存元数据到数据库失败 app {} version {} type {}", appId, version, metadataType, e);
                }
            }
        } else {
            // A database hit returns the stored list as is and skips OSS.
            return strs;
        }
        // The OSS path returns the map's values in that map's iteration order, so a map of two
        // entries becomes a two-element list. A null map becomes an empty list.
        return null == strsMap ? Lists.newArrayList() : strsMap.values().stream().collect(Collectors.toList());
    }
}
