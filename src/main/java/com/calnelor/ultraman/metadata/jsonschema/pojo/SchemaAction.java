package com.calnelor.ultraman.metadata.jsonschema.pojo;

import java.util.LinkedHashMap;

/**
 * action元数据，保留JSON中的全部属性
 */
public class SchemaAction extends LinkedHashMap<String, Object> {
}
