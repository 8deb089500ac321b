/*
 * Starts a Python stub for both catalogs as a child process, learns its port from the first line
 * the stub prints, and gives tests job properties that point the Glue and DLF clients at that
 * port. A test builds one from a seed JSON, writes its properties with write, and runs a job's
 * main on that file. It then checks DLF with assertDlfMatchesGlue or dlfSnapshot, using the same
 * Utils builders the jobs use. LogCapture records the jobs' log output for inspection, and both
 * types are AutoCloseable, so try-with-resources stops the process and detaches the appender.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.aliyun.datalake20200710.Client;
import com.aliyun.datalake20200710.models.ListDatabasesRequest;
import com.aliyun.datalake20200710.models.ListFunctionsRequest;
import com.aliyun.datalake20200710.models.ListPartitionsRequest;
import com.aliyun.datalake20200710.models.ListTablesRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.spark.sql.SparkSession;

import software.amazon.awssdk.services.glue.GlueClient;
import software.amazon.awssdk.services.glue.model.Database;
import software.amazon.awssdk.services.glue.model.Partition;
import software.amazon.awssdk.services.glue.model.Table;
import software.amazon.awssdk.services.glue.model.UserDefinedFunction;

/**
 * Test helper: runs stubs/cloud_stub.py on a free port, builds the job properties that point at it,
 * and compares the two catalogs through the programs' own clients.
 */
class CloudStub implements AutoCloseable {
    static {
        // These are set in a static block so they are in place before the first SparkSession in
        // the test JVM is built. Spark copies spark.* system properties into its configuration, so
        // the jobs run on two local threads, with no web UI and with the driver bound to the
        // loopback address.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.ui.enabled", "false");
        System.setProperty("spark.driver.host", "127.0.0.1");
        System.setProperty("spark.driver.bindAddress", "127.0.0.1");
    }

    /**
     * The stub process; close and the shutdown hook both destroy it.
     */
    final Process process;
    /**
     * The port parsed from the stub's first output line; every endpoint set in properties uses it.
     */
    final int port;

    @SneakyThrows
    CloudStub(String seedJson, String... args) {
        // The seed goes through a temp file because the stub takes it as a path after --seed.
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, seedJson.getBytes(StandardCharsets.UTF_8));
        // The script path is relative, so it resolves against the working directory. Extra args,
        // such as --max-body 8000, follow the fixed ones.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/cloud_stub.py", "--port", "0", "--seed", seed.toString()));
        command.addAll(Arrays.asList(args));
        // Stderr is inherited so stub errors show in the test output, while stdout stays piped for
        // the port line.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // A job that ends the JVM with System.exit would otherwise leave the stand-in holding the test's output.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the stub prints its first line; if the stub exits first, readLine gives
        // null and the next line throws NullPointerException.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // Expects text like "listening on 54321", which gives port 54321.
        port = Integer.parseInt(line.replace("listening on ", ""));
    }

    @SneakyThrows
    static String resource(String name) {
        // Reads a classpath resource such as count-seed.json as UTF-8; an unknown name makes
        // getResourceAsStream return null, and the read then throws NullPointerException.
        return new String(CloudStub.class.getResourceAsStream("/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The job properties for this stand-in, then the given key and value pairs. */
    Properties properties(String... keyValues) {
        Properties properties = new Properties();
        properties.setProperty("aws.region", "us-east-1");
        properties.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
        properties.setProperty("aws.secretAccessKey", "secret");
        // Glue takes a full URL here because Utils passes it to URI.create, while aliyun.endpoint
        // is only host:port and its scheme comes from aliyun.protocol.
        properties.setProperty("aws.endpoint", "http://127.0.0.1:" + port);
        properties.setProperty("aliyun.regionId", "cn-hangzhou");
        properties.setProperty("aliyun.accessKeyId", "LTAIEXAMPLE");
        properties.setProperty("aliyun.accessKeySecret", "secret");
        properties.setProperty("aliyun.endpoint", "127.0.0.1:" + port);
        properties.setProperty("aliyun.protocol", "http");
        properties.setProperty("aws.catalogId", "123456789012");
        properties.setProperty("aliyun.catalogId", "YOUR_CATALOG_ID");
        // keyValues are read as key, value pairs, and later pairs override these defaults (for
        // example "mode", "full"); an odd count throws ArrayIndexOutOfBoundsException at the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return properties;
    }

    @SneakyThrows
    static String write(Properties properties) {
        // Writes to a new temp file and returns its path, the form the jobs' main takes as its
        // first argument.
        Path file = Files.createTempFile("job", ".properties");
        try (java.io.Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }
        return file.toString();
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** Glue table d.t and its 40 partitions, more than one DLF request of 8000 bytes holds. */
    static String fortyPartitionTable() {
        StringBuilder partitions = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            partitions.append(i == 0 ? "" : ",").append("{\"DatabaseName\":\"d\",\"TableName\":\"t\",\"Values\":[\"" + i + "\"],"
                    + "\"StorageDescriptor\":{\"Columns\":[{\"Name\":\"id\",\"Type\":\"bigint\"}],\"Location\":\"s3://lake/d/t/n=" + i + "\","
                    + "\"SerdeInfo\":{\"SerializationLibrary\":\"org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe\"},\"SkewedInfo\":{}}}");
        }
        // Returns two JSON members rather than a whole object, so callers splice it into their
        // seed's "glue" object next to "databases".
        return "\"tables\":[{\"Name\":\"t\",\"DatabaseName\":\"d\","
                + "\"PartitionKeys\":[{\"Name\":\"n\",\"Type\":\"int\"}],\"StorageDescriptor\":{\"Columns\":[],\"SerdeInfo\":{},\"SkewedInfo\":{}}}],"
                + "\"partitions\":[" + partitions + "]";
    }

    /** Every DLF database, table, partition and function, as one text for before/after checks. */
    @SneakyThrows
    static String dlfSnapshot(Properties properties) {
        // The TreeMap sorts the keys, such as "d", "d.t", "d.t partitions" and "d functions", so
        // the top-level order does not depend on listing order. Functions enter by name only, so a
        // change inside a function leaves the snapshot unchanged.
        Client dlf = Utils.buildDlfClient(properties);
        Map<String, Object> all = new TreeMap<>();
        for (com.aliyun.datalake20200710.models.Database db : dlfDatabases(dlf, properties).values()) {
            all.put(db.getName(), db.toMap());
            for (com.aliyun.datalake20200710.models.Table table : dlfTables(dlf, properties, db.getName()).values()) {
                all.put(db.getName() + "." + table.getTableName(), table.toMap());
                all.put(db.getName() + "." + table.getTableName() + " partitions", dlfPartitions(dlf, properties, db.getName(), table.getTableName()));
            }
            all.put(db.getName() + " functions", dlfFunctions(dlf, properties, db.getName()).keySet());
        }
        return JSON.toJSONString(all);
    }

    /**
     * Asserts that DLF holds what Glue holds under the job's rules (aws.databases,
     * aws.table.filter.prefix, aws.partition.filter.*), equal by GlueDLFConverter.isEqual.
     */
    @SneakyThrows
    static void assertDlfMatchesGlue(Properties properties) {
        GlueClient glue = Utils.buildGlueClient(properties);
        Client dlf = Utils.buildDlfClient(properties);
        String convertMap = properties.getProperty("location.convertMap");
        // When aws.databases is unset this yields [""], but it is only used under the non-blank
        // check below.
        List<String> only = Arrays.asList(StringUtils.defaultString(properties.getProperty("aws.databases")).split(","));
        // Tables whose name starts with any listed prefix, such as tmp_, are left off Glue's side
        // only, so DLF must not hold them either.
        String[] prefixes = StringUtils.isBlank(properties.getProperty("aws.table.filter.prefix"))
                ? new String[0] : properties.getProperty("aws.table.filter.prefix").split(",");
        Map<String, Database> glueDbs = new TreeMap<>();
        // Each listing reads a single page of up to 1000 items (10000 for DLF partitions), so the
        // check covers catalogs within those sizes.
        glue.getDatabases(r -> r.maxResults(1000)).databaseList().forEach(db -> glueDbs.put(db.name(), db));
        Map<String, com.aliyun.datalake20200710.models.Database> dlfDbs = dlfDatabases(dlf, properties);
        if (StringUtils.isNotBlank(properties.getProperty("aws.databases"))) {
            // retainAll on a keySet removes the dropped entries from the map itself, on both
            // sides.
            glueDbs.keySet().retainAll(only);
            dlfDbs.keySet().retainAll(only);
        }
        assertEquals(glueDbs.keySet(), dlfDbs.keySet());
        for (String db : glueDbs.keySet()) {
            // For databases, tables and functions, isEqual returns "" when they are equal and
            // otherwise names the first difference, which then shows in the assertion failure.
            assertEquals("", GlueDLFConverter.isEqual(glueDbs.get(db), dlfDbs.get(db), convertMap));
            Map<String, Table> glueTables = new TreeMap<>();
            for (Table table : glue.getTables(r -> r.databaseName(db).maxResults(1000)).tableList()) {
                if (Arrays.stream(prefixes).noneMatch(table.name()::startsWith)) {
                    glueTables.put(table.name(), table);
                }
            }
            Map<String, com.aliyun.datalake20200710.models.Table> dlfTables = dlfTables(dlf, properties, db);
            assertEquals(glueTables.keySet(), dlfTables.keySet());
            for (Table table : glueTables.values()) {
                assertEquals("", GlueDLFConverter.isEqual(table, dlfTables.get(table.name()), convertMap));
                Map<List<String>, Partition> glueParts = new HashMap<>();
                // Glue's side is listed with this table's aws.partition.filter expression, or with
                // a null expression when the property is absent, while DLF partitions are listed
                // unfiltered.
                glue.getPartitions(r -> r.databaseName(db).tableName(table.name()).maxResults(1000)
                        .expression(properties.getProperty("aws.partition.filter." + db + "." + table.name())))
                        .partitions().forEach(p -> glueParts.put(p.values(), p));
                Map<List<String>, com.aliyun.datalake20200710.models.Partition> dlfParts = dlfPartitions(dlf, properties, db, table.name());
                assertEquals(glueParts.keySet(), dlfParts.keySet(), db + "." + table.name());
                // Partitions are matched by their value lists, and this isEqual returns a boolean,
                // so the failure message gives the values instead.
                glueParts.forEach((values, p) -> assertEquals(true, GlueDLFConverter.isEqual(p, dlfParts.get(values), convertMap), values.toString()));
            }
            Map<String, UserDefinedFunction> glueFuncs = new TreeMap<>();
            glue.getUserDefinedFunctions(r -> r.databaseName(db).pattern(".*")).userDefinedFunctions()
                    .forEach(f -> glueFuncs.put(f.functionName(), f));
            Map<String, com.aliyun.datalake20200710.models.Function> dlfFuncs = dlfFunctions(dlf, properties, db);
            assertEquals(glueFuncs.keySet(), dlfFuncs.keySet());
            glueFuncs.forEach((name, f) -> assertEquals("", GlueDLFConverter.isEqual(f, dlfFuncs.get(name), convertMap)));
        }
    }

    /**
     * Like the other DLF helpers, this sends one list request in aliyun.catalogId and keys the
     * result by name.
     */
    private static Map<String, com.aliyun.datalake20200710.models.Database> dlfDatabases(Client dlf, Properties properties) throws Exception {
        ListDatabasesRequest request = new ListDatabasesRequest().setCatalogId(properties.getProperty("aliyun.catalogId")).setPageSize(1000);
        Map<String, com.aliyun.datalake20200710.models.Database> result = new TreeMap<>();
        dlf.listDatabases(request).getBody().getDatabases().forEach(db -> result.put(db.getName(), db));
        return result;
    }

    private static Map<String, com.aliyun.datalake20200710.models.Table> dlfTables(Client dlf, Properties properties, String db) throws Exception {
        ListTablesRequest request = new ListTablesRequest().setCatalogId(properties.getProperty("aliyun.catalogId"))
                .setDatabaseName(db).setPageSize(1000);
        Map<String, com.aliyun.datalake20200710.models.Table> result = new TreeMap<>();
        dlf.listTables(request).getBody().getTables().forEach(t -> result.put(t.getTableName(), t));
        return result;
    }

    /**
     * Keyed by value list in a HashMap so it lines up with Glue's partitions; it reads one page of
     * up to 10000.
     */
    static Map<List<String>, com.aliyun.datalake20200710.models.Partition> dlfPartitions(Client dlf, Properties properties, String db, String table) throws Exception {
        ListPartitionsRequest request = new ListPartitionsRequest().setCatalogId(properties.getProperty("aliyun.catalogId"))
                .setDatabaseName(db).setTableName(table).setPageSize(10000);
        Map<List<String>, com.aliyun.datalake20200710.models.Partition> result = new HashMap<>();
        dlf.listPartitions(request).getBody().getPartitions().forEach(p -> result.put(p.getValues(), p));
        return result;
    }

    private static Map<String, com.aliyun.datalake20200710.models.Function> dlfFunctions(Client dlf, Properties properties, String db) throws Exception {
        ListFunctionsRequest request = new ListFunctionsRequest().setCatalogId(properties.getProperty("aliyun.catalogId"))
                .setDatabaseName(db).setPageSize(1000);
        Map<String, com.aliyun.datalake20200710.models.Function> result = new TreeMap<>();
        dlf.listFunctions(request).getBody().getFunctions().forEach(f -> result.put(f.getFunctionName(), f));
        return result;
    }

    /** Collects the messages of every log event, with the message of its exception, while open. */
    static class LogCapture extends AbstractAppender implements AutoCloseable {
        /**
         * Copy-on-write so the job's threads can append while the test thread streams the list.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        LogCapture() {
            // Named "capture", with no filter or layout; true tells log4j to ignore exceptions
            // thrown while appending.
            super("capture", null, null, true, Property.EMPTY_ARRAY);
            // Spark sets its default log levels only while nothing else has been added to log4j.
            SparkSession.builder().getOrCreate();
            // Started before it is attached, because log4j does not pass events to an appender
            // that has not been started.
            start();
            ((Logger) LogManager.getRootLogger()).addAppender(this);
        }

        @Override
        public void append(LogEvent event) {
            // The exception's message is added after a space, so a test can match a failure line
            // whose cause appears only in the exception.
            messages.add(event.getMessage().getFormattedMessage()
                    + (event.getThrown() == null ? "" : " " + event.getThrown().getMessage()));
        }

        /** Asserts that the job logged its properties, with no access key among them. */
        void assertPropertiesLoggedWithoutKeys() {
            // At least one "properties:" line must exist. None may contain "=secret", which is how
            // the two secret values would appear in Properties text, or "EXAMPLE", which occurs in
            // both access key ids set by properties().
            List<String> logged = messages.stream().filter(m -> m.startsWith("properties:")).collect(Collectors.toList());
            assertTrue(!logged.isEmpty() && logged.stream().noneMatch(m -> m.contains("=secret") || m.contains("EXAMPLE")), logged.toString());
        }

        @Override
        public void close() {
            ((Logger) LogManager.getRootLogger()).removeAppender(this);
        }
    }
}
