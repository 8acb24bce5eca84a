/*
 * Holds the connection settings for the OSS, database and local-file stores as a
 * configuration-properties bean under the ultraman.transfer.storage prefix. Each field also
 * carries a @Value placeholder with its own default after the colon. The aggregator configuration
 * reads this bean through the getters when it builds the OSS client, the fallback DataSource and
 * the local-file storage.
 */
package com.calnelor.ultraman.transfer.storage.aggregator.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(
        prefix = "ultraman.transfer.storage"
)
public class BocpTransferStorageProperties {

    /**
     * The access key, secret key and endpoint below are passed to OSSClientBuilder.build as
     * endpoint, access key and secret for strategies 1 and 2.
     */
    @Value("${ultraman.transfer.storage.aliyun.cloud.access-key:your-access-key}")
    String aliyunossAccessKey;

    @Value("${ultraman.transfer.storage.aliyun.cloud.secret-key:your-secret-key}")
    String aliyunossSecretKey;

    @Value("${ultraman.transfer.storage.aliyun.cloud.oss.endpoint:oss-cn-hangzhou.aliyuncs.com}")
    String aliyunossEndpoint;

    @Value("${ultraman.transfer.storage.db.schema:}")
    String dbSchema;

    /**
     * These datasource fields read the standard spring.datasource keys rather than this class's
     * prefix. They are used only when strategy 2 has to build its own DataSource.
     */
    @Value("${spring.datasource.url:}")
    String datasourceUrl;

    @Value("${spring.datasource.username:}")
    String datasourceUsername;

    @Value("${spring.datasource.password:}")
    String datasourcePassword;

    /**
     * Passed to DriverManagerDataSource.setDriverClassName, which loads that class when the
     * DataSource bean is built, so a wrong name fails at bean creation.
     */
    @Value("${spring.datasource.driver-class-name:com.mysql.jdbc.Driver}")
    String datasourceDriverClassName;

    /**
     * Directory handed to LocalFileMetadataStorage for strategy 3.
     */
    @Value("${ultraman.transfer.storage.local.filePath:/tmp/ultraman}")
    String localFilePath;

    public String getAliyunossAccessKey() {
        return aliyunossAccessKey;
    }

    public void setAliyunossAccessKey(String aliyunossAccessKey) {
        this.aliyunossAccessKey = aliyunossAccessKey;
    }

    public String getAliyunossSecretKey() {
        return aliyunossSecretKey;
    }

    public void setAliyunossSecretKey(String aliyunossSecretKey) {
        this.aliyunossSecretKey = aliyunossSecretKey;
    }

    public String getAliyunossEndpoint() {
        return aliyunossEndpoint;
    }

    public void setAliyunossEndpoint(String aliyunossEndpoint) {
        this.aliyunossEndpoint = aliyunossEndpoint;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public String getDatasourceUrl() {
        return datasourceUrl;
    }

    public void setDatasourceUrl(String datasourceUrl) {
        this.datasourceUrl = datasourceUrl;
    }

    public String getDatasourceUsername() {
        return datasourceUsername;
    }

    public void setDatasourceUsername(String datasourceUsername) {
        this.datasourceUsername = datasourceUsername;
    }

    public String getDatasourcePassword() {
        return datasourcePassword;
    }

    public void setDatasourcePassword(String datasourcePassword) {
        this.datasourcePassword = datasourcePassword;
    }

    public String getDatasourceDriverClassName() {
        return datasourceDriverClassName;
    }

    public void setDatasourceDriverClassName(String datasourceDriverClassName) {
        this.datasourceDriverClassName = datasourceDriverClassName;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }
}
