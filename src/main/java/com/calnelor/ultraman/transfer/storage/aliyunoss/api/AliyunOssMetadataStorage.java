/*
 * Reads metadata documents from a fixed OSS bucket through the supplied client. A type's single
 * document is one getObject. Per-id documents are listed page by page and each is fetched with the
 * same read helper, which turns a missing key into null. Saving is not overridden, so the
 * interface defaults throw.
 */
package com.calnelor.ultraman.transfer.storage.aliyunoss.api;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSErrorCode;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.StreamUtils;

/**
 * 阿里云OSS存储：对象key为 {appId}/{version}/{TYPE}.json 及 {appId}/{version}/{TYPE}/{metadataId}.json
 */
public class AliyunOssMetadataStorage implements IMetadataStorage {
    public static final String BUCKET_NAME = "ultraman-metadata";
    private static final String SUFFIX = ".json";
    private OSS ossClient;

    public AliyunOssMetadataStorage(OSS ossClient) {
        this.ossClient = ossClient;
    }

    @Override
    public String loadMetadataStr(Long appId, String version, SchemaMetadataType metadataType) {
        return read(appId + "/" + version + "/" + metadataType.name() + SUFFIX);
    }

    @Override
    public Map<String, String> loadMetadataMap(Long appId, String version, SchemaMetadataType metadataType) {
        String prefix = appId + "/" + version + "/" + metadataType.name() + "/";
        Map<String, String> metadataMap = new TreeMap<>();
        // Each page holds at most 1000 keys. The marker set after each page makes the next
        // listObjects call resume after the last key returned.
        ListObjectsRequest request = new ListObjectsRequest(BUCKET_NAME).withPrefix(prefix).withMaxKeys(1000);
        ObjectListing listing;
        do {
            listing = ossClient.listObjects(request);
            for (OSSObjectSummary summary : listing.getObjectSummaries()) {
                String key = summary.getKey();
                if (key.endsWith(SUFFIX)) {
                    // No delimiter is set, so nested keys are listed too, and the map key is
                    // everything between prefix and suffix: prefix 7/v1/FLOW/ with key
                    // 7/v1/FLOW/a/b.json gives a/b. Keys not ending in .json are skipped, and the
                    // TreeMap keeps ids sorted.
                    metadataMap.put(key.substring(prefix.length(), key.length() - SUFFIX.length()), read(key));
                }
            }
            request.setMarker(listing.getNextMarker());
        } while (listing.isTruncated());
        return metadataMap;
    }

    private String read(String key) {
        // try-with-resources closes the OSSObject, so its stream is released even when copying
        // fails.
        try (OSSObject object = ossClient.getObject(BUCKET_NAME, key)) {
            return StreamUtils.copyToString(object.getObjectContent(), StandardCharsets.UTF_8);
        } catch (OSSException e) {
            // Only NoSuchKey becomes null, which gives the interface's missing-document result.
            // Any other OSS error is rethrown.
            if (OSSErrorCode.NO_SUCH_KEY.equals(e.getErrorCode())) {
                return null;
            }
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
