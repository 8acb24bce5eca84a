/*
 * JdbcTemplate access to the ultraman_metadata table, one row per document identified by app_id,
 * version, metadata_type and metadata_id. It reads either one document by all four columns or
 * every per-id document of a type ordered by id. Writes upsert a whole map in one JDBC batch.
 */
package com.calnelor.ultraman.transfer.storage.mysql.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 元数据表 ultraman_metadata（见 ultraman_metadata.sql），一行一个文档；类型的文档 metadata_id 为空串
 */
public class MetadataDbRepository {
    private JdbcTemplate jdbcTemplate;

    public MetadataDbRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public String findMetadataStr(Long appId, String version, String metadataType, String metadataId) {
        List<String> strs = jdbcTemplate.queryForList("SELECT metadata_str FROM ultraman_metadata"
                + " WHERE app_id = ? AND version = ? AND metadata_type = ? AND metadata_id = ?",
                String.class, appId, version, metadataType, metadataId);
        // queryForList gives an empty list rather than throwing when no row matches, which becomes
        // null here. If several rows match, the first is returned.
        return strs.isEmpty() ? null : strs.get(0);
    }

    public Map<String, String> findMetadataMap(Long appId, String version, String metadataType) {
        // The LinkedHashMap keeps the ORDER BY metadata_id order that loadMetadataStrs passes on.
        Map<String, String> metadataMap = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT metadata_id, metadata_str FROM ultraman_metadata"
                + " WHERE app_id = ? AND version = ? AND metadata_type = ? AND metadata_id <> '' ORDER BY metadata_id",
                rs -> {
                    // The row callback fills the map in query order, and a repeated id would
                    // overwrite the earlier value.
                    metadataMap.put(rs.getString(1), rs.getString(2));
                }, appId, version, metadataType);
        return metadataMap;
    }

    public void saveMetadata(Long appId, String version, String metadataType, Map<String, String> metadataMap) {
        List<Object[]> rows = new ArrayList<>();
        // Each entry becomes one parameter row in the INSERT's column order.
        metadataMap.forEach((metadataId, metadataStr) -> rows.add(new Object[]{appId, version, metadataType, metadataId, metadataStr}));
        // ON DUPLICATE KEY UPDATE is MySQL syntax. A row whose unique key already exists has its
        // metadata_str replaced; otherwise a new row is inserted. The table definition decides
        // which columns form that key.
        jdbcTemplate.batchUpdate("INSERT INTO ultraman_metadata (app_id, version, metadata_type, metadata_id, metadata_str)"
                + " VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE metadata_str = VALUES(metadata_str)", rows);
    }
}
