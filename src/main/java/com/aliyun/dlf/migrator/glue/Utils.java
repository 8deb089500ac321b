package com.aliyun.dlf.migrator.glue;

import com.aliyun.datalake20200710.Client;
import com.aliyun.teaopenapi.models.Config;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.glue.GlueClient;
import software.amazon.awssdk.services.glue.GlueClientBuilder;

/**
 * Builds the Glue and DLF clients from the job properties and retries their calls.
 */
public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    public static GlueClient buildGlueClient(Properties properties) {
        GlueClientBuilder builder = GlueClient.builder()
                .region(Region.of(properties.getProperty("aws.region")))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        properties.getProperty("aws.accessKeyId"), properties.getProperty("aws.secretAccessKey"))));
        // An endpoint override, such as a local stand-in of the Glue service.
        String endpoint = properties.getProperty("aws.endpoint");
        if (StringUtils.isNotBlank(endpoint)) {
            builder.endpointOverride(URI.create(endpoint));
        }
        return builder.build();
    }

    @SneakyThrows
    public static Client buildDlfClient(Properties properties) {
        String regionId = properties.getProperty("aliyun.regionId");
        Config config = new Config();
        config.accessKeyId = properties.getProperty("aliyun.accessKeyId");
        config.accessKeySecret = properties.getProperty("aliyun.accessKeySecret");
        config.regionId = regionId;
        config.endpoint = properties.getProperty("aliyun.endpoint", "datalake." + regionId + ".aliyuncs.com");
        String protocol = properties.getProperty("aliyun.protocol");
        if (StringUtils.isNotBlank(protocol)) {
            config.protocol = protocol;
        }
        config.connectTimeout = 60000;
        config.readTimeout = 60000;
        return new Client(config);
    }

    /**
     * The properties as text for the log, with the values of the access key settings masked.
     */
    public static String toLogString(Properties properties) {
        Properties shown = new Properties();
        shown.putAll(properties);
        for (String key : shown.stringPropertyNames()) {
            if (StringUtils.containsIgnoreCase(key, "accessKey") || StringUtils.containsIgnoreCase(key, "secret")) {
                shown.setProperty(key, "******");
            }
        }
        return shown.toString();
    }

    public static <T> T callWithRetry(Callable<T> callable, int retryTimes, boolean ignoreExist) {
        return callWithRetry(callable, retryTimes, ignoreExist, null);
    }

    /**
     * Calls once and then up to retryTimes more times, and rethrows the last exception unchanged.
     * With ignoreExist, an "already exists" error ends the call with null and is recorded as the
     * result's error message, while the result stays successful.
     */
    @SneakyThrows
    public static <T> T callWithRetry(Callable<T> callable, int retryTimes, boolean ignoreExist,
                                      GlueToDLFIncrementApp.CompareResult compareResult) {
        Exception lastException = null;
        for (int i = 0; i <= retryTimes; i++) {
            try {
                return callable.call();
            } catch (Exception e) {
                if (ignoreExist && e.getMessage() != null && e.getMessage().contains("already exists")) {
                    log.info("ignore exist: " + e.getMessage());
                    if (compareResult != null) {
                        compareResult.setErrorMsg(e.getMessage());
                    }
                    return null;
                }
                lastException = e;
                log.warn("call fail, tried " + (i + 1) + " of " + (retryTimes + 1) + ": " + e.getMessage());
                if (i < retryTimes) {
                    Thread.sleep(200);
                }
            }
        }
        throw lastException;
    }
}
