package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.calnelor.ultraman.metadata.jsonschema.enums.SchemaMetadataType;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.IStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;
import com.calnelor.ultraman.transfer.storage.http.token.TokenManager;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static com.calnelor.ultraman.transfer.storage.aggregator.config.StorageTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class HttpStorageTest {

    @TempDir
    static Path folder;

    static Process bocpStub;

    static Process shortTokenBocpStub;

    static int port;

    static int shortTokenPort;

    @BeforeAll
    static void startBocpStubs() throws Exception {
        writeApp(folder);
        port = freePort();
        bocpStub = startStub("BocpStub", port, folder.toString(), "transfer-client", "transfer-secret", "300");
        shortTokenPort = freePort();
        shortTokenBocpStub = startStub("BocpStub", shortTokenPort, folder.toString(), "transfer-client", "transfer-secret", "1");
    }

    @AfterAll
    static void stopBocpStubs() {
        bocpStub.destroy();
        shortTokenBocpStub.destroy();
    }

    static ApplicationContextRunner httpRunner(int port, String secret) {
        return runner().withPropertyValues("ultraman.transfer.storage.strategy=0", "ultraman.transfer.bocp.useSsl=false",
                "ultraman.transfer.bocp.host=127.0.0.1:" + port, "ultraman.transfer.bocp.authUrl=http://127.0.0.1:" + port + "/oauth/token",
                "ultraman.transfer.bocp.clientId=transfer-client", "ultraman.transfer.bocp.secret=" + secret);
    }

    @Test
    void loadsTheAppWithOneToken() {
        httpRunner(port, "transfer-secret").run(context -> {
            String token = context.getBean(TokenManager.class).getToken();
            MetadataStorageRepository repository = context.getBean(MetadataStorageRepository.class);
            assertApp(repository);
            assertNothingStored(repository, 2002L, VERSION);
            assertThat(context.getBean(IStorageStrategy.class).getMetadataStrs(APP_ID, VERSION, SchemaMetadataType.FLOW))
                    .containsExactly("{\"code\":\"approveFlow\"}", "{\"code\":\"cancelFlow\"}");
            assertThat(context.getBean(TokenManager.class).getToken()).isEqualTo(token);
        });
    }

    @Test
    void wrongSecretFailsWithTheRefusal() {
        httpRunner(port, "wrong-secret").run(context -> assertThatThrownBy(() -> context.getBean(MetadataStorageRepository.class)
                .getMetadataBos(APP_ID, VERSION)).hasMessageContaining("401"));
    }

    @Test
    void expiredTokenIsFetchedAnew() {
        httpRunner(shortTokenPort, "transfer-secret").run(context -> {
            String token = context.getBean(TokenManager.class).getToken();
            Thread.sleep(1100);
            assertApp(context.getBean(MetadataStorageRepository.class));
            assertThat(context.getBean(TokenManager.class).getToken()).isNotEqualTo(token);
        });
    }
}
