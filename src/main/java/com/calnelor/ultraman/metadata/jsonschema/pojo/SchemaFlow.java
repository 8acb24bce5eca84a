package com.calnelor.ultraman.metadata.jsonschema.pojo;

import java.util.LinkedHashMap;

/**
 * flow元数据，保留JSON中的全部属性
 */
public class SchemaFlow extends LinkedHashMap<String, Object> {
}
