/*
 * Command-line example for Spring Boot. It starts the context and takes the injected
 * MetadataStorageRepository. For each SchemaMetadataType it prints what getMetadatas returns for
 * the appId and version given as the first two non-option arguments.
 */
package com.calnelor.ultraman.transfer.example;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例：打印自动配置的MetadataStorageRepository对 {appId} {version} 返回的四类元数据
 */
@SpringBootApplication
public class MetadataExampleApplication implements ApplicationRunner {

    @Autowired
    MetadataStorageRepository metadataStorageRepository;

    public static void main(String[] args) {
        SpringApplication.run(MetadataExampleApplication.class, args);
    }

    @Override
    public void run(ApplicationArguments args) {
        // Fewer than two non-option arguments make get throw IndexOutOfBoundsException. A
        // non-numeric first argument makes Long.valueOf throw NumberFormatException. Either way
        // the application fails, because Spring Boot runs this ApplicationRunner as part of
        // startup.
        Long appId = Long.valueOf(args.getNonOptionArgs().get(0));
        String version = args.getNonOptionArgs().get(1);
        for (SchemaMetadataType metadataType : SchemaMetadataType.values()) {
            System.out.println(metadataType + ": " + metadataStorageRepository.getMetadatas(appId, version, metadataType, Object.class));
        }
    }
}
