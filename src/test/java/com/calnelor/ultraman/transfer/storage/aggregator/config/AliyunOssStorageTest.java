package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnelor.ultraman.transfer.storage.aggregator.config.StorageTestSupport.*;

class AliyunOssStorageTest {

    @TempDir
    static Path bucket;

    static Process ossStub;

    static String endpoint;

    @BeforeAll
    static void startOssStub() throws Exception {
        writeApp(bucket);
        int port = freePort();
        endpoint = "http://127.0.0.1:" + port;
        ossStub = startStub("OssStub", port, bucket.toString());
    }

    @AfterAll
    static void stopOssStub() {
        ossStub.destroy();
    }

    @Test
    void loadsTheAppFromOss() {
        runner().withPropertyValues("ultraman.transfer.storage.strategy=1", "ultraman.transfer.storage.aliyun.cloud.oss.endpoint=" + endpoint)
                .run(context -> {
                    MetadataStorageRepository repository = context.getBean(MetadataStorageRepository.class);
                    assertApp(repository);
                    assertNothingStored(repository, 2002L, VERSION);
                });
    }
}
