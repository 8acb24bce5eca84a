package com.calnelor.ultraman.transfer.storage.enums;

public enum MetadataStorageStrategy {
    HTTP,
    CLOUD,
    CLOUD_WITH_MYSQL,
    LOCAL
}
