package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 测试共用：按README的数据布局写一个app、断言读回的内容、启动stubs/下的替身
 */
final class StorageTestSupport {
    static final Long APP_ID = 1001L;
    static final String VERSION = "v1";

    private StorageTestSupport() {
    }

    static ApplicationContextRunner runner(Class<?>... autoConfigurations) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(BocpTransferStorageAggregatorConfiguration.class))
                .withConfiguration(AutoConfigurations.of(autoConfigurations))
                .withPropertyValues("ultraman.transfer.enabled=true");
    }

    static void writeApp(Path root) throws IOException {
        Path dir = root.resolve(APP_ID + "/" + VERSION);
        write(dir.resolve("ENTITY.json"), "[{\"code\":\"order\",\"name\":\"订单\"},{\"code\":\"customer\"}]");
        write(dir.resolve("DICT.json"), "[{\"code\":\"status\"}]");
        write(dir.resolve("ACTION.json"), "[{\"code\":\"approve\"}]");
        write(dir.resolve("FLOW/approveFlow.json"), "{\"code\":\"approveFlow\"}");
        write(dir.resolve("FLOW/cancelFlow.json"), "{\"code\":\"cancelFlow\"}");
    }

    static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    static void assertApp(MetadataStorageRepository repository) {
        assertThat(repository.getMetadataBos(APP_ID, VERSION)).extracting(bo -> bo.get("code")).containsExactly("order", "customer");
        assertThat(repository.getMetadataBos(APP_ID, VERSION).get(0)).containsEntry("name", "订单");
        assertThat(repository.getMetadataDicts(APP_ID, VERSION)).extracting(dict -> dict.get("code")).containsExactly("status");
        assertThat(repository.getMetadataActions(APP_ID, VERSION)).extracting(action -> action.get("code")).containsExactly("approve");
        assertThat(repository.getMetadataFlows(APP_ID, VERSION)).extracting(flow -> flow.get("code"))
                .containsExactlyInAnyOrder("approveFlow", "cancelFlow");
    }

    static void assertNothingStored(MetadataStorageRepository repository, Long appId, String version) {
        assertThat(repository.getMetadataBos(appId, version)).isEmpty();
        assertThat(repository.getMetadataDicts(appId, version)).isEmpty();
        assertThat(repository.getMetadataActions(appId, version)).isEmpty();
        assertThat(repository.getMetadataFlows(appId, version)).isEmpty();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * 以 java stubs/{name}.java {port} {args} 启动替身，等到端口可连；输出在 target/{name}.log
     */
    static Process startStub(String name, int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/" + name + ".java", String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target", name + ".log"))).start();
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new IllegalStateException(name + " 未能启动");
    }
}
