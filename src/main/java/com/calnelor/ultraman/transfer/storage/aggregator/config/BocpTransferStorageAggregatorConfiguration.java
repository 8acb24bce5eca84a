/*
 * Builds the Spring beans that read app metadata from one backing store, chosen by the number in
 * ultraman.transfer.storage.strategy, and does so only when ultraman.transfer.enabled is true.
 * Value 0 chains a gateway token client, a token manager and a header interceptor into an HTTP
 * storage. Value 1 uses an Aliyun OSS storage, value 2 pairs that OSS storage with a MySQL storage
 * behind a JdbcTemplate repository, and value 3 reads local files. Each value from 0 to 3 yields
 * exactly one IStorageStrategy, which the unconditional last bean wraps in
 * MetadataStorageRepository. Any other value leaves that bean with no IStorageStrategy from this
 * class to inject.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.config;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.calnelor.ultraman.transfer.storage.aggregator.properties.BocpTransferStorageProperties;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.AliyunOssStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.AliyunOssWithMysqlStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.HttpStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.IStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.LocalFileStorageStrategy;
import com.calnelor.ultraman.transfer.storage.aggregator.strategy.MetadataStorageRepository;
import com.calnelor.ultraman.transfer.storage.aliyunoss.api.AliyunOssMetadataStorage;
import com.calnelor.ultraman.transfer.storage.api.IMetadataStorage;
import com.calnelor.ultraman.transfer.storage.http.api.HttpMetadataStorage;
import com.calnelor.ultraman.transfer.storage.http.interceptor.MetadataHeadInterceptor;
import com.calnelor.ultraman.transfer.storage.http.token.GatewayTokenClient;
import com.calnelor.ultraman.transfer.storage.http.token.TokenManager;
import com.calnelor.ultraman.transfer.storage.localfile.api.LocalFileMetadataStorage;
import com.calnelor.ultraman.transfer.storage.mysql.api.MysqlMetadataStorage;
import com.calnelor.ultraman.transfer.storage.mysql.repository.MetadataDbRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * matchIfMissing is false, so an absent enabled flag switches off every bean below, including the
 * repository.
 */
@Configuration
@ConditionalOnProperty(
        prefix = "ultraman.transfer",
        name = "enabled",
        matchIfMissing = false
)
@EnableConfigurationProperties(BocpTransferStorageProperties.class)
public class BocpTransferStorageAggregatorConfiguration {

    /**
     * The six values below feed only the HTTP beans of strategy 0, and each falls back to the text
     * after the colon when its property is not set.
     */
    @Value("${ultraman.transfer.bocp.host:metadata.example/bocp}")
    String bocpHost;

    @Value("${ultraman.transfer.bocp.useSsl:true}")
    Boolean useSsl;

    @Value("${ultraman.transfer.bocp.apiPrefix:api/global/bocp}")
    String apiPrefix;

    @Value("${ultraman.transfer.bocp.authUrl:https://auth.example}")
    String authUrl;

    @Value("${ultraman.transfer.bocp.clientId:your-client-id}")
    String clientId;

    @Value("${ultraman.transfer.bocp.secret:your-client-secret}")
    String secret;

    /**
     * Each HTTP-side bean takes the previous one as a parameter, so Spring builds them in the
     * order token client, token manager, interceptor, storage.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 0")
    @Bean
    public GatewayTokenClient gatewayTokenClient() {
        return new GatewayTokenClient(authUrl, clientId, secret);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 0")
    @Bean
    public TokenManager tokenManager(GatewayTokenClient gatewayTokenClient) {
        return new TokenManager(gatewayTokenClient);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 0")
    @Bean
    public MetadataHeadInterceptor metadataHeadInterceptor(TokenManager tokenManager) {
        return new MetadataHeadInterceptor(tokenManager);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 0")
    @Bean
    public IMetadataStorage httpMetadataStorage(MetadataHeadInterceptor metadataHeadInterceptor) {
        return new HttpMetadataStorage(bocpHost, useSsl, apiPrefix, metadataHeadInterceptor);
    }

    /**
     * Registered for both 1 and 2, since value 2 falls back to OSS when the database has nothing.
     * The OSS client is built from the endpoint and key pair held in
     * BocpTransferStorageProperties.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} <= 2 && ${ultraman.transfer.storage.strategy} >= 1")
    @Bean
    public IMetadataStorage aliyunOssMetadataStorage(BocpTransferStorageProperties storageProperties) {
        OSS ossClient = new OSSClientBuilder().build(storageProperties.getAliyunossEndpoint(), storageProperties.getAliyunossAccessKey(),
                storageProperties.getAliyunossSecretKey());
        return new AliyunOssMetadataStorage(ossClient);
    }

    /**
     * Value 3 reads from the directory in localFilePath, which is /tmp/ultraman unless configured.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 3")
    @Bean
    public IMetadataStorage localFileMetadataStorage(BocpTransferStorageProperties storageProperties) {
        return new LocalFileMetadataStorage(storageProperties.getLocalFilePath());
    }

    /**
     * Used only for value 2, and only when the context holds no other DataSource.
     * DriverManagerDataSource opens a fresh JDBC connection on each request rather than pooling,
     * and its settings come from the spring.datasource keys read by the properties class.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 2")
    @ConditionalOnMissingBean({DataSource.class})
    @Bean
    public DataSource dataSource(BocpTransferStorageProperties storageProperties) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(storageProperties.getDatasourceDriverClassName());
        dataSource.setUrl(storageProperties.getDatasourceUrl());
        dataSource.setUsername(storageProperties.getDatasourceUsername());
        dataSource.setPassword(storageProperties.getDatasourcePassword());
        return dataSource;
    }

    /**
     * The JdbcTemplate is not declared in this class and is taken from the context.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 2")
    @Bean
    public MetadataDbRepository metadataDbRepository(JdbcTemplate jdbcTemplate) {
        return new MetadataDbRepository(jdbcTemplate);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 2")
    @Bean
    public IMetadataStorage mysqlMetadataStorage(MetadataDbRepository metadataDbRepository) {
        return new MysqlMetadataStorage(metadataDbRepository);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 0")
    @Bean
    public IStorageStrategy httpStorageStrategy(IMetadataStorage httpMetadataStorage) {
        return new HttpStorageStrategy(httpMetadataStorage);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 1")
    @Bean
    public IStorageStrategy aliyunOssStorageStrategy(IMetadataStorage aliyunOssMetadataStorage) {
        return new AliyunOssStorageStrategy(aliyunOssMetadataStorage);
    }

    /**
     * With value 2 there are two IMetadataStorage beans, so Spring tells them apart by matching
     * these parameter names to the bean method names aliyunOssMetadataStorage and
     * mysqlMetadataStorage. Renaming either side breaks the injection.
     */
    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 2")
    @Bean
    public IStorageStrategy aliyunOssWithMysqlStorageStrategy(IMetadataStorage aliyunOssMetadataStorage,
                                                              IMetadataStorage mysqlMetadataStorage) {
        return new AliyunOssWithMysqlStorageStrategy(aliyunOssMetadataStorage, mysqlMetadataStorage);
    }

    @ConditionalOnExpression("${ultraman.transfer.storage.strategy} == 3")
    @Bean
    public IStorageStrategy localFileStorageStrategy(IMetadataStorage localFileMetadataStorage) {
        return new LocalFileStorageStrategy(localFileMetadataStorage);
    }

    /**
     * Built for every strategy value; it injects the single IStorageStrategy that the matching
     * condition above produced.
     */
    @Bean
    public MetadataStorageRepository metadataStorageRepository(IStorageStrategy storageStrategy) {
        return new MetadataStorageRepository(storageStrategy);
    }
}
