/*
 * Four metadata kinds whose name() forms storage keys, URL segments and column values.
 */
package com.calnelor.ultraman.metadata.jsonschema.enums;

/**
 * 元数据类型，名称即存储中的文件名/目录名
 */
public enum SchemaMetadataType {
    ENTITY,
    DICT,
    ACTION,
    FLOW
}
