/*
 * Counts databases, tables and partitions in a DLF catalog and in a Glue catalog, prints the
 * results and reports where the two catalogs disagree. start reads the properties and lists
 * database names on each side, optionally limited by aws.databases. It expands those into
 * "db.table" names, skipping excluded prefixes, and then spreads the tables over Spark so each
 * task pages through one table's partitions with its own client. The collected counts are printed,
 * optionally saved under result.output.path, and then compared using the Glue side's database and
 * table names as keys. CountResult holds both the plain count rows and the comparison rows.
 */
package com.aliyun.dlf.migrator.glue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.datalake20200710.Client;
import com.aliyun.datalake20200710.models.ListDatabasesRequest;
import com.aliyun.datalake20200710.models.ListDatabasesResponse;
import com.aliyun.datalake20200710.models.ListPartitionNamesRequest;
import com.aliyun.datalake20200710.models.ListPartitionNamesResponse;
import com.aliyun.datalake20200710.models.ListPartitionsByFilterRequest;
import com.aliyun.datalake20200710.models.ListPartitionsByFilterResponse;
import com.aliyun.datalake20200710.models.ListTablesRequest;
import com.aliyun.datalake20200710.models.ListTablesResponse;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.Data;
import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

import software.amazon.awssdk.services.glue.GlueClient;
import software.amazon.awssdk.services.glue.model.Database;
import software.amazon.awssdk.services.glue.model.GetDatabasesRequest;
import software.amazon.awssdk.services.glue.model.GetDatabasesResponse;
import software.amazon.awssdk.services.glue.model.GetPartitionsRequest;
import software.amazon.awssdk.services.glue.model.GetPartitionsResponse;
import software.amazon.awssdk.services.glue.model.GetTablesRequest;
import software.amazon.awssdk.services.glue.model.GetTablesResponse;
import software.amazon.awssdk.services.glue.model.Partition;
import software.amazon.awssdk.services.glue.model.Table;

/**
 * Serializable because the Spark map lambdas in start call instance methods, so they capture this,
 * and Spark must serialize it into each task.
 */
public class GetAllDlfPartitionCount implements Serializable {

    private static final Logger log = Logger.getLogger(GlueToDLFApplication.class);

    /**
     * args[0] is the properties file path, opened through the Hadoop FileSystem. The optional
     * args[1] is a JSON object whose entries fill ${key} placeholders in property values.
     */
    public static void main(String[] args) {

        if (args.length < 1) {
            throw new RuntimeException("please set config file path!");
        }
        String configFile = args[0];
        String configParam = null;
        if (args.length > 1) {
            configParam = args[1];
        }

        GetAllDlfPartitionCount application = new GetAllDlfPartitionCount();
        application.start(configFile, configParam);
    }

    public void start(String propertiesPath, String configParam) {

        // validateOutputSpecs=false turns off Spark's check that an output directory does not
        // already exist, so the saveAsTextFile calls below can target existing paths.
        // default.parallelism sets the slice count for parallelize calls that give none.
        SparkSession spark = SparkSession
                .builder()
                .config("spark.default.parallelism", "100")
                .config("spark.hadoop.validateOutputSpecs", "false")
                .appName("GetAllPartitionCount").getOrCreate();
        JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());
        // Properties are read after the session exists because readProperties resolves the path
        // with the session's Hadoop configuration.
        Properties properties = readProperties(spark, propertiesPath, configParam);
        Logger.getRootLogger().setLevel(Level.INFO);
        log.info("starting...");

        Client dlfClient = Utils.buildDlfClient(properties);
        String dlfCatalog = properties.getProperty("aliyun.catalogId");
        String glueCatalog = properties.getProperty("aws.catalogId");


        // Table names travel as "db.table" strings. Every later split on "." relies on the
        // database being the text before the first dot and the table the text after it.
        List<String> allDlfDbName = getAllDlfDbName(dlfClient, properties, dlfCatalog);
        List<String> allDlfTblName = getAllDlfTblName(dlfClient, dlfCatalog, properties, allDlfDbName);
        // Each task builds its own client from the captured properties rather than using dlfClient
        // from the driver. collect brings every CountResult back to the driver, one per table.
        List<CountResult> partCountResults = jsc.parallelize(allDlfTblName)
                .map(tblFullName -> {
                    Client client = Utils.buildDlfClient(properties);
                    return getDlfParCount(client, properties, dlfCatalog, tblFullName);
                })
                .collect();
        // Counts tables per DLF database by comparing the text before the first dot. A database
        // with no tables still gets an entry of 0. The cost grows as databases times tables.
        Map<String, Integer> dbTblCount = new HashMap<>();
        for (String dbName : allDlfDbName) {
            int tblCount = 0;
            for (String tblFullName : allDlfTblName) {
                String[] tblNameSplit = tblFullName.split("\\.");
                String db = tblNameSplit[0];
                if (db.equals(dbName)) {
                    tblCount++;
                }
            }
            dbTblCount.put(dbName, tblCount);
        }

        // Repeats the DLF steps against Glue with the same database filter and table prefix
        // properties, so both sides are listed under identical rules.
        GlueClient glueClient = Utils.buildGlueClient(properties);
        List<String> allGlueDbName = getAllGlueDbName(glueClient, properties, glueCatalog);
        List<String> allGlueTblName = getAllGlueTblName(glueClient, glueCatalog, properties, allGlueDbName);
        List<CountResult> gluePartCountResults = jsc.parallelize(allGlueTblName)
                .map(tblFullName -> {
                    GlueClient client = Utils.buildGlueClient(properties);
                    return getGlueParCount(client, properties, glueCatalog, tblFullName);
                })
                .collect();

        Map<String, Integer> glueDbTblCount = new HashMap<>();
        for (String dbName : allGlueDbName) {
            int tblCount = 0;
            for (String tblFullName : allGlueTblName) {
                String[] tblNameSplit = tblFullName.split("\\.");
                String db = tblNameSplit[0];
                if (db.equals(dbName)) {
                    tblCount++;
                }
            }
            glueDbTblCount.put(dbName, tblCount);
        }


        // tblPartCount maps "db.table" to its DLF partition count and is filled while printing. It
        // is the lookup used by the partition comparison further down.
        Map<String, Integer> tblPartCount = new HashMap<>();
        List<CountResult> tblCountResults = new ArrayList<>();
        System.out.println("=========dlf db result start=========");
        System.out.println("dbName,tableCount");
        for (Map.Entry<String, Integer> stringIntegerEntry : dbTblCount.entrySet()) {
            System.out.println(stringIntegerEntry.getKey() + "," + stringIntegerEntry.getValue());
            tblCountResults.add(new CountResult(stringIntegerEntry.getKey(), stringIntegerEntry.getValue()));
        }
        System.out.println("=========dlf db result end=========");

        System.out.println("=========dlf tbl result start=========");
        System.out.println("tableName,partitionCount");
        for (CountResult countResult : partCountResults) {
            tblPartCount.put(countResult.getName(), countResult.getCount());
            System.out.println(countResult.getName() + "," + countResult.getCount());
        }
        System.out.println("=========dlf tbl result end=========");

        // glueTblPartCount is the Glue counterpart. Its keys drive the partition comparison.
        Map<String, Integer> glueTblPartCount = new HashMap<>();
        List<CountResult> glueTblCountResults = new ArrayList<>();
        System.out.println("=========glue db result start=========");
        System.out.println("dbName,tableCount");
        for (Map.Entry<String, Integer> stringIntegerEntry : glueDbTblCount.entrySet()) {
            System.out.println(stringIntegerEntry.getKey() + "," + stringIntegerEntry.getValue());
            glueTblCountResults.add(new CountResult(stringIntegerEntry.getKey(), stringIntegerEntry.getValue()));
        }
        System.out.println("=========glue db result end=========");

        System.out.println("=========glue tbl result start=========");
        System.out.println("tableName,partitionCount");
        for (CountResult countResult : gluePartCountResults) {
            glueTblPartCount.put(countResult.getName(), countResult.getCount());
            System.out.println(countResult.getName() + "," + countResult.getCount());
        }
        System.out.println("=========glue tbl result end=========");

        // Files are written only when result.output.path is set. A trailing slash is added so
        // that, for example, "out" becomes "out/" and the table counts land in
        // "out/dlf_table_count/".
        String resultPath = properties.getProperty("result.output.path");
        if (resultPath != null) {
            if (!resultPath.endsWith("/")) {
                resultPath = resultPath + "/";
            }
            String tblResultPath = resultPath + "dlf_table_count/";
            // A single slice yields one part file per directory. Each line is
            // CountResult.toString, which here is "name,count".
            jsc.parallelize(tblCountResults, 1).saveAsTextFile(tblResultPath);
            String partResultPath = resultPath + "dlf_partition_count/";
            jsc.parallelize(partCountResults, 1).saveAsTextFile(partResultPath);

            String glueTblResultPath = resultPath + "glue_table_count/";
            jsc.parallelize(glueTblCountResults, 1).saveAsTextFile(glueTblResultPath);
            String gluePartResultPath = resultPath + "glue_partition_count/";
            jsc.parallelize(gluePartCountResults, 1).saveAsTextFile(gluePartResultPath);
        }

        // 比较

        List<CountResult> tableCountDiff = new ArrayList<>();
        // Only databases listed from Glue are checked. If DLF lacks the database, dlfTblCount is
        // null, equals returns false, and the row is reported with a null DLF count.
        for (String glueDb : glueDbTblCount.keySet()) {
            Integer glueTblCount = glueDbTblCount.get(glueDb);
            Integer dlfTblCount = dbTblCount.get(glueDb);
            if (!glueTblCount.equals(dlfTblCount)) {
                // Gathers the bare table names for this database on each side and keeps the names
                // found on only one side. For example, Glue {a,b} and DLF {b,c} give a and c, in
                // HashSet order.
                Set<String> glueTbls = new HashSet<>();
                for (String tblFullName : allGlueTblName) {
                    String[] tblNameSplit = tblFullName.split("\\.");
                    String db = tblNameSplit[0];
                    if (db.equals(glueDb)) {
                        glueTbls.add(tblNameSplit[1]);
                    }
                }

                Set<String> dlfTbls = new HashSet<>();
                for (String tblFullName : allDlfTblName) {
                    String[] tblNameSplit = tblFullName.split("\\.");
                    String db = tblNameSplit[0];
                    if (db.equals(glueDb)) {
                        dlfTbls.add(tblNameSplit[1]);
                    }
                }
                Set<String> diff = new HashSet<>();
                diff.addAll(Sets.difference(glueTbls, dlfTbls));
                diff.addAll(Sets.difference(dlfTbls, glueTbls));
                // The argument order is the Glue count, then the DLF count. The constructor stores
                // the DLF count in count.
                tableCountDiff.add(new CountResult(glueDb, glueTblCount, dlfTblCount, diff.toString()));
            }
        }
        System.out.println("table diff:");
        // Prints through List.toString, so a row shows as "[db1,3,2,[a, c]]".
        System.out.println(tableCountDiff);

        List<CountResult> partitionCountDiff = new ArrayList<>();
        // Iterates Glue tables only, so a table listed only in DLF is never compared. A Glue table
        // missing from DLF gets a null DLF count and is reported.
        for (String tblName : glueTblPartCount.keySet()) {
            Integer gluePartCount = glueTblPartCount.get(tblName);
            Integer dlfPartCount = tblPartCount.get(tblName);
            if (!gluePartCount.equals(dlfPartCount)) {
                partitionCountDiff.add(new CountResult(tblName, gluePartCount, dlfPartCount, null));
            }
        }
        System.out.println("partition diff:");
        System.out.println(partitionCountDiff);

        // resultPath already ends in "/" here, since it was normalised above.
        if (resultPath != null) {
            String tblResultPath = resultPath + "table_count_diff/";
            jsc.parallelize(tableCountDiff, 1).saveAsTextFile(tblResultPath);

            String partResultPath = resultPath + "partition_count_diff/";
            jsc.parallelize(partitionCountDiff, 1).saveAsTextFile(partResultPath);
        }
    }

    /**
     * Pages through GetPartitions 800 at a time and counts the entries. The filter expression
     * comes from aws.partition.filter.<db>.<table> and stays null when that property is unset.
     * excludeColumnSchema leaves column schemas out of each partition, since only the number of
     * partitions is used.
     */
    private CountResult getGlueParCount(GlueClient glueClient, Properties properties, String glueCatalog, String tblFullName) {
        String[] tblNameSplit = tblFullName.split("\\.");
        String dbName = tblNameSplit[0];
        String tblName = tblNameSplit[1];
        String expression = properties.getProperty("aws.partition.filter." + dbName + "." + tblName);
        String nextToken = null;
        int parCount = 0;

        do {
            GetPartitionsRequest parRequest = GetPartitionsRequest.builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .tableName(tblName)
                    .excludeColumnSchema(true)
                    .expression(expression)
                    .nextToken(nextToken)
                    .maxResults(800)
                    .build();
            GetPartitionsResponse partitions = Utils.callWithRetry(() -> glueClient.getPartitions(parRequest), 2, false);
            // A page without a partition list ends the count even if a token came back.
            if (!partitions.hasPartitions()) {
                break;
            }
            // The loop goes on while the returned token is non-blank. A null or empty token ends
            // it after this page.
            nextToken = partitions.nextToken();
            for (Partition partition : partitions.partitions()) {
                parCount++;
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue partition for " + tblName + " success, size=" + parCount);
        return new CountResult(tblFullName, parCount);
    }

    /**
     * For each database, pages GetTables 300 at a time and returns "db.table" strings. A table
     * whose name starts with any of the comma-separated aws.table.filter.prefix values is skipped.
     * For example, "tmp_,bak_" drops tmp_x and bak_y but keeps x_tmp.
     */
    private List<String> getAllGlueTblName(GlueClient glueClient, String glueCatalog, Properties properties, List<String> allGlueDbName) {
        List<String> result = new ArrayList<>();
        for (String db : allGlueDbName) {
            // The property is read again for each database, but it gives the same prefixes every
            // time.
            String tableFilterPrefix = properties.getProperty("aws.table.filter.prefix");
            String[] tableFilterPrefixArr = null;
            if (StringUtils.isNotBlank(tableFilterPrefix)) {
                tableFilterPrefixArr = tableFilterPrefix.split(",");
            }
            String nextToken = null;
            do {
                GetTablesRequest tableRequest = GetTablesRequest.builder()
                        .catalogId(glueCatalog)
                        .databaseName(db)
                        .nextToken(nextToken)
                        .maxResults(300)
                        .build();
                GetTablesResponse tables = Utils.callWithRetry(() -> glueClient.getTables(tableRequest), 2, false);
                if (!tables.hasTableList()) {
                    break;
                }
                nextToken = tables.nextToken();
                // continue out moves on to the next table and skips the add for any table that
                // matched a prefix.
                out:
                for (Table tbl : tables.tableList()) {

                    if (tableFilterPrefixArr != null) {
                        for (String prefix : tableFilterPrefixArr) {
                            if (tbl.name().startsWith(prefix)) {
                                continue out;
                            }
                        }
                    }
                    result.add(db + "." + tbl.name());
                }
            } while (!StringUtils.isBlank(nextToken));

        }
        log.info("get All glue tables success, size=" + result.size());
        return result;
    }

    /**
     * Returns every Glue database name, or, when aws.databases holds a comma list, only the names
     * in that list. Names are matched exactly, including any spaces left around the commas.
     */
    private List<String> getAllGlueDbName(GlueClient glueClient, Properties properties, String glueCatalog) {
        List<String> result = new ArrayList<>();
        List<String> inputDatabaseList = new ArrayList<>();
        String awsDbs = properties.getProperty("aws.databases");
        if (StringUtils.isNotBlank(awsDbs)) {
            inputDatabaseList = Arrays.asList(awsDbs.split(","));
        }
        String nextToken = null;
        do {
            GetDatabasesRequest dbRequest = GetDatabasesRequest.builder()
                    .catalogId(glueCatalog)
                    .nextToken(nextToken)
                    .maxResults(200)
                    .build();
            GetDatabasesResponse dbs = Utils.callWithRetry(() -> glueClient.getDatabases(dbRequest), 2, false);
            // A page without a database list stops the paging.
            if (!dbs.hasDatabaseList()) {
                break;
            }
            nextToken = dbs.nextToken();
            for (Database database : dbs.databaseList()) {

                if (inputDatabaseList.size() > 0 && !inputDatabaseList.contains(database.name())) {
                    continue;
                }
                result.add(database.name());
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue database success, size=" + result.size());
        return result;
    }

    /**
     * Without a filter expression, counts names through ListPartitionNames at 10000 per page. With
     * one, uses ListPartitionsByFilter at 500 per page. The filter is read from the same
     * aws.partition.filter.<db>.<table> key as on the Glue side. nextToken starts empty to request
     * the first page.
     */
    private CountResult getDlfParCount(Client dlfClient, Properties properties, String dlfCatalog, String tblFullName) {
        String[] tblNameSplit = tblFullName.split("\\.");
        String dbName = tblNameSplit[0];
        String tblName = tblNameSplit[1];
        String expression = properties.getProperty("aws.partition.filter." + dbName + "." + tblName);
        int parCount = 0;

        String nextToken = "";
        while (true) {
            // The choice is made on every pass, but expression never changes inside the loop, so
            // all pages go through the same API.
            if (StringUtils.isEmpty(expression)) {
                ListPartitionNamesRequest request = new ListPartitionNamesRequest();
                request.setCatalogId(dlfCatalog);
                request.setDatabaseName(dbName);
                request.setNextPageToken(nextToken);
                request.setTableName(tblName);
                request.setPageSize(10000);
                request.setPartialPartValues(new ArrayList<>());
                ListPartitionNamesResponse partitionNamesResponse = Utils.callWithRetry(() -> dlfClient.listPartitionNames(request), 2, false);
                // A null name list adds nothing rather than failing. Only the list size is used.
                if (partitionNamesResponse.getBody().getPartitionNames() != null) {
                    parCount += partitionNamesResponse.getBody().getPartitionNames().size();
                }
                // Another page is requested only when the returned token is non-null and
                // non-empty. Otherwise the loop exits with the running total.
                if (partitionNamesResponse.getBody().getNextPageToken() != null && partitionNamesResponse.getBody().getNextPageToken().length() != 0) {
                    nextToken = partitionNamesResponse.getBody().getNextPageToken();
                } else {
                    break;
                }
            } else {
                ListPartitionsByFilterRequest listParByFilterReq = new ListPartitionsByFilterRequest();
                listParByFilterReq.setCatalogId(dlfCatalog);
                listParByFilterReq.setDatabaseName(dbName);
                listParByFilterReq.setTableName(tblName);
                listParByFilterReq.setFilter(expression);
                listParByFilterReq.setNextPageToken(nextToken);
                listParByFilterReq.setPageSize(500);
                ListPartitionsByFilterResponse partitions = Utils.callWithRetry(() -> dlfClient.listPartitionsByFilter(listParByFilterReq), 2, false);
                if (partitions.getBody().getPartitions() != null) {
                    parCount += partitions.getBody().getPartitions().size();
                }
                // isBlank also treats a whitespace-only token as the end of the listing.
                if (!StringUtils.isBlank(partitions.getBody().getNextPageToken())) {
                    nextToken = partitions.getBody().getNextPageToken();
                } else {
                    break;
                }
            }
        }
        return new CountResult(tblFullName, parCount);
    }

    /**
     * DLF counterpart of getAllGlueTblName with the same prefix exclusion, but here the prefixes
     * are parsed once, outside the database loop. An empty or null table page ends the listing for
     * that database.
     */
    private List<String> getAllDlfTblName(Client dlfClient, String dlfCatalog, Properties properties, List<String> allDlfDbName) {
        List<String> result = new ArrayList<>();
        String tableFilterPrefix = properties.getProperty("aws.table.filter.prefix");
        String[] tableFilterPrefixArr = null;
        if (StringUtils.isNotBlank(tableFilterPrefix)) {
            tableFilterPrefixArr = tableFilterPrefix.split(",");
        }
        for (String db : allDlfDbName) {
            String nextToken = "";
            do {
                ListTablesRequest tableRequest = new ListTablesRequest();
                tableRequest.setCatalogId(dlfCatalog);
                tableRequest.setDatabaseName(db);
                tableRequest.setNextPageToken(nextToken);
                tableRequest.setPageSize(300);
                ListTablesResponse tables = Utils.callWithRetry(() -> dlfClient.listTables(tableRequest), 2, false);
                if (CollectionUtils.isEmpty(tables.getBody().getTables())) {
                    break;
                }
                // A blank next token ends the do-while for this database after its tables are
                // added.
                nextToken = tables.getBody().getNextPageToken();
                out:
                for (com.aliyun.datalake20200710.models.Table tbl : tables.getBody().getTables()) {

                    if (tableFilterPrefixArr != null) {
                        for (String prefix : tableFilterPrefixArr) {
                            if (tbl.getTableName().startsWith(prefix)) {
                                continue out;
                            }
                        }
                    }
                    result.add(db + "." + tbl.getTableName());
                }
            } while (!StringUtils.isBlank(nextToken));

        }
        log.info("get All dlf tables success, size=" + result.size());
        return result;
    }

    /**
     * DLF counterpart of getAllGlueDbName. It applies the same aws.databases list with exact
     * matching and pages 200 databases at a time, starting from an empty token.
     */
    private List<String> getAllDlfDbName(Client dlfClient, Properties properties, String dlfCatalog) {
        List<String> result = new ArrayList<>();
        List<String> inputDatabaseList = new ArrayList<>();
        String awsDbs = properties.getProperty("aws.databases");
        if (StringUtils.isNotBlank(awsDbs)) {
            inputDatabaseList = Arrays.asList(awsDbs.split(","));
        }
        String nextToken = "";
        do {
            ListDatabasesRequest dbRequest = new ListDatabasesRequest();
            dbRequest.setCatalogId(dlfCatalog);
            dbRequest.setNextPageToken(nextToken);
            dbRequest.setPageSize(200);
            ListDatabasesResponse dbs = Utils.callWithRetry(() -> dlfClient.listDatabases(dbRequest), 2, false);
            // An empty or null database page stops the paging, even if an earlier page returned a
            // token.
            if (CollectionUtils.isEmpty(dbs.getBody().getDatabases())) {
                break;
            }
            nextToken = dbs.getBody().getNextPageToken();
            for (com.aliyun.datalake20200710.models.Database database : dbs.getBody().getDatabases()) {

                if (inputDatabaseList.size() > 0 && !inputDatabaseList.contains(database.getName())) {
                    continue;
                }
                result.add(database.getName());
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All dlf database success, size=" + result.size());

        return result;

    }

    /**
     * SneakyThrows lets an IOException from opening or reading the file escape without being
     * declared. The path can use any filesystem the session's Hadoop configuration supports.
     */
    @SneakyThrows
    private Properties readProperties(SparkSession spark, String path, String configParam) {
        Properties properties = new Properties();
        Path pt = new Path(path);
        FileSystem fs = pt.getFileSystem(spark.sparkContext().hadoopConfiguration());
        try (InputStream inputStream = fs.open(pt)) {
            properties.load(inputStream);
        }

        // With a JSON argument, each property value has every "${key}" replaced by that entry's
        // value. For example, "${env}/data" with {"env":"prod"} becomes "prod/data". Keys are
        // never rewritten, and placeholders with no matching entry stay as they are.
        if (configParam != null) {
            JSONObject configParamMap = JSON.parseObject(configParam);
            for (String key : properties.stringPropertyNames()) {
                String val = properties.getProperty(key);
                if (val != null) {

                    String newVal = val;
                    // The entries are applied one after another to the running value, so a
                    // replacement's text is itself open to later entries.
                    for (Map.Entry<String, Object> paramEntry : configParamMap.entrySet()) {
                        newVal = newVal.replace("${" + paramEntry.getKey() + "}", paramEntry.getValue().toString());
                    }
                    properties.setProperty(key, newVal);
                }

            }
        }
        log.info("properties:" + Utils.toLogString(properties));
        return properties;
    }


    @Data
    public class CountResult implements Serializable {
        private String name;
        /**
         * In two-argument rows, count holds the single catalog's count, DLF or Glue. In comparison
         * rows, it holds the DLF count.
         */
        private Integer count;
        private Integer glueCount;

        private String diff;

        /**
         * Leaves glueCount and diff null, which makes toString use the short form.
         */
        public CountResult(String name, int count) {
            this.name = name;
            this.count = count;
        }

        /**
         * Used for comparison rows. dlfCount may be null when DLF lacks the name, and diff is null
         * for partition rows.
         */
        public CountResult(String name, Integer glueCount, Integer dlfCount, String diff) {
            this.name = name;
            this.count = dlfCount;
            this.glueCount = glueCount;
            this.diff = diff;
        }

        @Override
        public String toString() {
            if (glueCount != null) {
                return this.name + "," + glueCount + "," + count + "," + diff;
            }
            return this.name + "," + count;
        }
    }
}
