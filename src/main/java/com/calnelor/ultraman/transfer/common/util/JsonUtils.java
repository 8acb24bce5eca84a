/*
 * Static JSON helpers over one shared Jackson ObjectMapper. They turn text into a typed object or
 * list and rethrow parse failures as IllegalArgumentException with the offending text.
 */
package com.calnelor.ultraman.transfer.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * JSON数组转列表，为空时返回空列表；String类型时每个元素为其JSON文本
     */
    public static <T> List<T> json2ObjectList(String json, Class<T> clazz) {
        // A new mutable list is returned even for blank input, so callers may add to it.
        List<T> list = Lists.newArrayList();
        if (StringUtils.isBlank(json)) {
            return list;
        }
        try {
            // Reading into JsonNode first lets each element be converted on its own.
            List<JsonNode> nodes = OBJECT_MAPPER.readValue(json, new TypeReference<List<JsonNode>>() {
            });
            for (JsonNode node : nodes) {
                // For String targets each element keeps its JSON text: [{"a":1},"x"] gives {"a":1}
                // and "x" with its quotes. Other types are bound by treeToValue.
                list.add(String.class == clazz ? clazz.cast(node.toString()) : OBJECT_MAPPER.treeToValue(node, clazz));
            }
            return list;
        } catch (IOException e) {
            throw new IllegalArgumentException("JSON解析失败: " + json, e);
        }
    }

    /**
     * Unlike json2ObjectList there is no blank check, so empty text fails as a parse error instead
     * of giving null.
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("JSON解析失败: " + json, e);
        }
    }
}
