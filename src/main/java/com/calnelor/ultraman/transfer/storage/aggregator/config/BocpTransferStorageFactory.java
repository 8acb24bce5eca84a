/*
 * Builds the metadata read/write strategy for a transfer from a properties object. The constructor
 * registers five named builders (oss, http, janus, local, mysql), and each one turns the
 * properties into a new IMetadataStorage. getStorageStrategy picks one or two of them from the
 * strategy code, or from the persistent flags when the code is not recognised, and wraps them in a
 * SimpleStorageStrategy or a PersistentStorageStrategy. Gateway and Janus settings come from the
 * @Value fields, while OSS, local-file and database settings come from the properties passed in.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.calnelor.ultraman.transfer.storage.aggregator.properties.BocpTransferStorageProperties;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.IStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.PersistentStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.SimpleStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aliyunoss.api.AliyunOssMetadataStorage;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.http.api.HttpMetadataStorage;
import com.calnelor.ultraman.transfer.storage.http.api.JanusHttpStorage;
import com.calnelor.ultraman.transfer.storage.http.interceptor.MetadataHeadInterceptor;
import com.calnelor.ultraman.transfer.storage.http.token.BocpGatewayTokenClient;
import com.calnelor.ultraman.transfer.storage.http.token.TokenManager;
import com.calnelor.ultraman.transfer.storage.localfile.api.LocalFileMetadataStorage;
import com.calnelor.ultraman.transfer.storage.mysql.api.MysqlMetadataStorage;
import com.calnelor.ultraman.transfer.storage.mysql.datasource.BocpTransferDataSource;
import com.calnelor.ultraman.transfer.storage.mysql.repository.MetadataDbRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

public class BocpTransferStorageFactory {

    /**
     * Only the http and janus builders read these fields. The lambdas capture this rather than
     * copying the values, so they read the fields when a builder is applied, and values set after
     * construction are the ones used.
     */
    @Value("${ultraman.transfer.bocp.host:storage-host.example/bocp}")
    String bocpHost;

    @Value("${ultraman.transfer.bocp.useSsl:true}")
    Boolean useSsl;

    @Value("${ultraman.transfer.bocp.apiPrefix:api/global/bocp}")
    String apiPrefix;

    @Value("${ultraman.transfer.bocp.authUrl:https://auth-host.example}")
    String authUrl;

    @Value("${ultraman.transfer.bocp.clientId:your-client-id}")
    String clientId;

    @Value("${ultraman.transfer.bocp.secret:your-secret}")
    String secret;

    @Value("${janus.url:https://gateway-host.example}")
    String janusBase;

    @Value("${janus.authentication:dummy}")
    String authentication;

    @Value("${janus.action.bocp-metadata:dummy}")
    String action;

    @Value("${janus.uiaSign.bocp-metadata:dummy}")
    String uiaSign;

    /**
     * Keyed by storage type name; these five keys are the only names that persistentType and
     * nonePersistentType can resolve to.
     */
    private Map<String, Function<BocpTransferStorageProperties, IMetadataStorage>> storageMapping = new ConcurrentHashMap<>();

    public BocpTransferStorageFactory() {
        storageMapping.put("oss", config -> {
            // A new OSS client is built on every apply, so each strategy gets its own client from
            // the endpoint and keys in config.
            OSS ossClient = new OSSClientBuilder().build(config.getAliyunossEndpoint(), config.getAliyunossAccessKey(), config.getAliyunossSecretKey());
            return new AliyunOssMetadataStorage(ossClient);
        });

        storageMapping.put("http", config -> {
            // The interceptor handed to the HTTP storage draws on a token manager that wraps a
            // client built from authUrl, clientId and secret; the whole chain is rebuilt on each
            // apply.
            BocpGatewayTokenClient bocpGatewayTokenClient = new BocpGatewayTokenClient(authUrl, clientId, secret);
            TokenManager tokenManager = new TokenManager(bocpGatewayTokenClient);
            MetadataHeadInterceptor metadataHeadInterceptor = new MetadataHeadInterceptor(tokenManager);
            return new HttpMetadataStorage(bocpHost, useSsl, apiPrefix, metadataHeadInterceptor);
        });

        storageMapping.put("janus", config -> {
            return new JanusHttpStorage(janusBase, authentication, uiaSign, action, useSsl);
        });

        storageMapping.put("local", config -> new LocalFileMetadataStorage(config.getLocalFilePath()));

        storageMapping.put("mysql", config -> {
            // A new data source, JdbcTemplate and repository are built per apply from the
            // datasource settings; nothing in this factory reuses them across calls.
            BocpTransferDataSource dataSource = new BocpTransferDataSource();
            dataSource.setDriverClassName(config.getDatasourceDriverClassName());
            dataSource.setUrl(config.getDatasourceUrl());
            dataSource.setUsername(config.getDatasourceUsername());
            dataSource.setPassword(config.getDatasourcePassword());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            MetadataDbRepository metadataDbRepository = new MetadataDbRepository(jdbcTemplate);
            return new MysqlMetadataStorage(metadataDbRepository);
        });
    }

    /**
     * Each call builds new storages and caches nothing. Codes are compared with equals on
     * config.getStrategy(), so a null code throws NullPointerException. For example, code "2"
     * makes OSS the store read first with MySQL as the fallback, and code "0" uses the http
     * builder, not janus.
     */
    public IStorageStrategy getStorageStrategy(BocpTransferStorageProperties config) {
        // - '0': 从BOCP加载 。
        // - '1': 从OSS加载，这个模式下不会和bocp交互
        // - '2': 优先从OSS加载，没有时从mysql加载并保存到OSS
        // - '3': 从本地文件加载
        if (config.getStrategy().equals("0")) {
            IMetadataStorage http = storageMapping.get("http").apply(config);
            return new SimpleStorageStrategy(http);
        } else if (config.getStrategy().equals("1")) {
            IMetadataStorage oss = storageMapping.get("oss").apply(config);
            return new SimpleStorageStrategy(oss);
        } else if (config.getStrategy().equals("2")) {
            IMetadataStorage oss = storageMapping.get("oss").apply(config);
            IMetadataStorage mysql = storageMapping.get("mysql").apply(config);
            return new PersistentStorageStrategy(oss, mysql);
        } else if (config.getStrategy().equals("3")) {
            IMetadataStorage local = storageMapping.get("local").apply(config);
            return new SimpleStorageStrategy(local);
        } else {
            // Any other code takes the flag-driven path. getPersistent() is unboxed, so a null
            // flag throws. A type name missing from storageMapping makes get return null, and
            // apply then throws NullPointerException. For example, persistent=true, persistentType
            // "oss" and nonePersistentType "janus" reads OSS first and fills it from Janus.
            Boolean persistent = config.getPersistent();
            if (persistent) {
                String persistentType = config.getPersistentType();
                IMetadataStorage persistentStorage = storageMapping.get(persistentType).apply(config);
                String nonePersistentType = config.getNonePersistentType();
                IMetadataStorage nonePersistent = storageMapping.get(nonePersistentType).apply(config);
                return new PersistentStorageStrategy(persistentStorage, nonePersistent);
            } else {
                String nonePersistentType = config.getNonePersistentType();
                IMetadataStorage nonePersistent = storageMapping.get(nonePersistentType).apply(config);
                return new SimpleStorageStrategy(nonePersistent);
            }
        }
    }
}
