package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

import static com.calnelor.ultraman.transfer.storage.aggregator.config.StorageTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * 需要 .ci/test 建好的MariaDB库 ultraman_test（用户 ultraman/ultraman）
 */
class AliyunOssWithMysqlStorageTest {
    private static final String INSERT = "INSERT INTO ultraman_metadata (app_id, version, metadata_type, metadata_id, metadata_str) VALUES (?, ?, ?, ?, ?)";

    @TempDir
    static Path bucket;

    static Process ossStub;

    static ApplicationContextRunner runner;

    @BeforeAll
    static void startOssStub() throws Exception {
        int port = freePort();
        ossStub = startStub("OssStub", port, bucket.toString());
        runner = runner(JdbcTemplateAutoConfiguration.class).withPropertyValues("ultraman.transfer.storage.strategy=2",
                "ultraman.transfer.storage.aliyun.cloud.oss.endpoint=http://127.0.0.1:" + port,
                "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/ultraman_test?useSSL=false&allowPublicKeyRetrieval=true",
                "spring.datasource.username=ultraman", "spring.datasource.password=ultraman");
    }

    @AfterAll
    static void stopOssStub() {
        ossStub.destroy();
    }

    @BeforeEach
    void storeAppInOssOnly() throws Exception {
        writeApp(bucket);
        runner.run(context -> context.getBean(JdbcTemplate.class).update("DELETE FROM ultraman_metadata WHERE app_id = ?", APP_ID));
    }

    @Test
    void documentsInMysqlComeBackWithoutReadingOss() {
        runner.run(context -> {
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            jdbcTemplate.update(INSERT, APP_ID, VERSION, "DICT", "", "[{\"code\":\"mysqlStatus\"}]");
            jdbcTemplate.update(INSERT, APP_ID, VERSION, "FLOW", "mysqlFlow", "{\"code\":\"mysqlFlow\"}");
            MetadataStorageRepository repository = context.getBean(MetadataStorageRepository.class);
            assertThat(repository.getMetadataDicts(APP_ID, VERSION)).extracting(dict -> dict.get("code")).containsExactly("mysqlStatus");
            assertThat(repository.getMetadataFlows(APP_ID, VERSION)).extracting(flow -> flow.get("code")).containsExactly("mysqlFlow");
        });
    }

    @Test
    void documentsOnlyInOssAreSavedIntoMysql() {
        runner.run(context -> {
            MetadataStorageRepository repository = context.getBean(MetadataStorageRepository.class);
            assertApp(repository);
            FileSystemUtils.deleteRecursively(bucket.resolve(String.valueOf(APP_ID)));
            assertApp(repository);
            assertThat(context.getBean(JdbcTemplate.class).queryForList("SELECT metadata_id FROM ultraman_metadata"
                    + " WHERE app_id = ? AND metadata_type = 'FLOW' ORDER BY metadata_id", String.class, APP_ID))
                    .containsExactly("approveFlow", "cancelFlow");
        });
    }
}
