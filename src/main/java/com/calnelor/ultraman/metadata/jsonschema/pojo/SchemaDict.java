package com.calnelor.ultraman.metadata.jsonschema.pojo;

import java.util.LinkedHashMap;

/**
 * 字典元数据，保留JSON中的全部属性
 */
public class SchemaDict extends LinkedHashMap<String, Object> {
}
