package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaFlow;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.support.SpringFactoriesLoader;

import static com.calnelor.ultraman.transfer.storage.aggregator.config.StorageTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;

class LocalFileStorageTest {

    @TempDir
    Path folder;

    @Test
    void loadsTheAppWrittenUnderTheFolder() throws Exception {
        writeApp(folder);
        runner().withPropertyValues("ultraman.transfer.storage.strategy=3", "ultraman.transfer.storage.local.filePath=" + folder)
                .run(context -> {
                    MetadataStorageRepository repository = context.getBean(MetadataStorageRepository.class);
                    assertApp(repository);
                    assertThat(repository.getMetadatas(APP_ID, VERSION, SchemaMetadataType.FLOW, SchemaFlow.class))
                            .isEqualTo(repository.getMetadataFlows(APP_ID, VERSION));
                    assertThat(repository.getMetadatas(APP_ID, VERSION, SchemaMetadataType.ENTITY, Object.class))
                            .isEqualTo(repository.getMetadataBos(APP_ID, VERSION));
                    assertNothingStored(repository, APP_ID, "v2");
                });
    }

    @Test
    void isRegisteredAndOffUnlessEnabled() {
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()))
                .contains(BocpTransferStorageAggregatorConfiguration.class.getName());
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(BocpTransferStorageAggregatorConfiguration.class))
                .withPropertyValues("ultraman.transfer.storage.strategy=3")
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(MetadataStorageRepository.class));
    }
}
