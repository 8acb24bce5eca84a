-- 元数据表：一行一个文档，类型的文档 metadata_id 为空串
CREATE TABLE IF NOT EXISTS ultraman_metadata (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    app_id        BIGINT       NOT NULL,
    version       VARCHAR(64)  NOT NULL,
    metadata_type VARCHAR(32)  NOT NULL,
    metadata_id   VARCHAR(128) NOT NULL DEFAULT '',
    metadata_str  LONGTEXT     NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_metadata (app_id, version, metadata_type, metadata_id)
) DEFAULT CHARSET = utf8mb4;
