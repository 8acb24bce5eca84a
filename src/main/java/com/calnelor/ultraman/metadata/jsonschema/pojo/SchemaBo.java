package com.calnelor.ultraman.metadata.jsonschema.pojo;

import java.util.LinkedHashMap;

/**
 * BO元数据，保留JSON中的全部属性
 */
public class SchemaBo extends LinkedHashMap<String, Object> {
}
