/*
 * Compares the Glue catalog with a DLF catalog and brings DLF in line with Glue, level by level:
 * databases on the driver, then functions and tables for each database, then partitions for each
 * table, in Spark tasks. At every level it lists both sides, splits the names into only-in-Glue,
 * only-in-DLF and in-both sets, creates the first set, deletes the second and updates those in the
 * third that GlueDLFConverter reports as different, unless compareOnly is set. Each create, delete
 * or update attempt records a CompareResult, per object or per partition batch. These results flow
 * back through MigrateTaskContext rows to glueDatabasesToDLF, which prints them as CSV, can save
 * them, and exits with a failure status when any attempt failed.
 */
package com.aliyun.dlf.migrator.glue;

import com.aliyun.datalake20200710.Client;
import com.aliyun.datalake20200710.models.BatchCreatePartitionsRequest;
import com.aliyun.datalake20200710.models.BatchDeletePartitionsRequest;
import com.aliyun.datalake20200710.models.BatchGetPartitionsRequest;
import com.aliyun.datalake20200710.models.BatchGetPartitionsResponse;
import com.aliyun.datalake20200710.models.BatchUpdatePartitionsRequest;
import com.aliyun.datalake20200710.models.CreateDatabaseRequest;
import com.aliyun.datalake20200710.models.CreateFunctionRequest;
import com.aliyun.datalake20200710.models.CreateTableRequest;
import com.aliyun.datalake20200710.models.DatabaseInput;
import com.aliyun.datalake20200710.models.DeleteDatabaseRequest;
import com.aliyun.datalake20200710.models.DeleteFunctionRequest;
import com.aliyun.datalake20200710.models.DeleteTableRequest;
import com.aliyun.datalake20200710.models.FunctionInput;
import com.aliyun.datalake20200710.models.GetTableRequest;
import com.aliyun.datalake20200710.models.ListDatabasesRequest;
import com.aliyun.datalake20200710.models.ListDatabasesResponse;
import com.aliyun.datalake20200710.models.ListFunctionsRequest;
import com.aliyun.datalake20200710.models.ListFunctionsResponse;
import com.aliyun.datalake20200710.models.ListPartitionsByFilterRequest;
import com.aliyun.datalake20200710.models.ListPartitionsByFilterResponse;
import com.aliyun.datalake20200710.models.ListPartitionsRequest;
import com.aliyun.datalake20200710.models.ListPartitionsResponse;
import com.aliyun.datalake20200710.models.ListTablesRequest;
import com.aliyun.datalake20200710.models.ListTablesResponse;
import com.aliyun.datalake20200710.models.Partition;
import com.aliyun.datalake20200710.models.PartitionInput;
import com.aliyun.datalake20200710.models.TableInput;
import com.aliyun.datalake20200710.models.UpdateDatabaseRequest;
import com.aliyun.datalake20200710.models.UpdateFunctionRequest;
import com.aliyun.datalake20200710.models.UpdateTableRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.glue.GlueClient;
import software.amazon.awssdk.services.glue.model.BatchGetPartitionRequest;
import software.amazon.awssdk.services.glue.model.BatchGetPartitionResponse;
import software.amazon.awssdk.services.glue.model.Database;
import software.amazon.awssdk.services.glue.model.GetDatabasesRequest;
import software.amazon.awssdk.services.glue.model.GetDatabasesResponse;
import software.amazon.awssdk.services.glue.model.GetPartitionsRequest;
import software.amazon.awssdk.services.glue.model.GetPartitionsResponse;
import software.amazon.awssdk.services.glue.model.GetTablesRequest;
import software.amazon.awssdk.services.glue.model.GetTablesResponse;
import software.amazon.awssdk.services.glue.model.GetUserDefinedFunctionsRequest;
import software.amazon.awssdk.services.glue.model.GetUserDefinedFunctionsResponse;
import software.amazon.awssdk.services.glue.model.PartitionValueList;
import software.amazon.awssdk.services.glue.model.Table;
import software.amazon.awssdk.services.glue.model.UserDefinedFunction;

/**
 * The instance is Serializable because the Spark lambdas in glueTablesToDLF read its fields
 * (properties, catalogs, flags, startTimeSecond) on executors. The fields marked transient arrive
 * there as null, so the executor code builds its own clients from properties.
 */
public class GlueToDLFIncrementApp implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(GlueToDLFIncrementApp.class);

    /**
     * One row of the final report: an object or partition batch, its MetaType name, its DiffType
     * name, and whether the action on it worked. It is an inner class, so each instance is created
     * through an app instance and serialized with the results Spark sends back.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    public class CompareResult implements Serializable {
        private String name;
        private String type;
        private String diffResult;
        /**
         * A result counts as a success unless a catch block or a lookup check sets it to false. A
         * compare-only run therefore reports only the lookup failures that the map stage and
         * compareDifferentPartition record themselves.
         */
        private boolean isSuccess = true;
        private String errorMsg;
        /**
         * Holds the non-blank reason string that GlueDLFConverter.isEqual gave for a needUpdate
         * database, table or function. Other results leave it null.
         */
        private String compareReason;

        public CompareResult(String name, String type, String diffResult) {
            this.name = name;
            this.type = type;
            this.diffResult = diffResult;
        }

        @Override
        public String toString() {
            // Builds one CSV line in the column order of the header printed in glueDatabasesToDLF.
            // Commas in the name become spaces. In the error message, commas and newlines become
            // spaces and double quotes are dropped, so a multi-line error still fits on one line.
            // A null error message prints as the text null.
            return getType() + "," + getName().replace(",", " ") + "," + getDiffResult() + "," + isSuccess() + "," + (getErrorMsg() == null ? null : getErrorMsg().replace(",", " ").replace("\"", "").replace("\n", " ")) + "," + compareReason;
        }
    }

    /**
     * A Spark row in glueTablesToDLF. The flatMap stage emits one database row whose results are
     * already filled in, plus one table row per Glue table with null results. The map stage then
     * fills in the results for the table rows.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public class MigrateTaskContext implements Serializable {
        private String name;
        private String type;
        /**
         * Stays null for a table that the map stage skips because DLF no longer has it.
         * glueDatabasesToDLF checks for null before merging.
         */
        private List<CompareResult> compareResults;
    }

    /**
     * dlfNew means the name exists only in DLF and is deleted. glueNew means it exists only in
     * Glue and is created. needUpdate means it exists in both but differs.
     */
    public enum DiffType {
        dlfNew,
        glueNew,
        needUpdate
    }

    /**
     * Its constant names are written into CompareResult.type and MigrateTaskContext.type. The map
     * stage tells database rows from table rows by comparing against database.name().
     */
    public enum MetaType {
        database,
        table,
        function,
        partition
    }

    /**
     * Raw value of the location.convertMap property. It is passed unchanged to every
     * GlueDLFConverter call for conversion and comparison.
     */
    private String locationConvertMap;
    /**
     * Transient: on executors these are null. The lambdas therefore call Utils.buildGlueClient and
     * Utils.buildDlfClient instead of using these fields.
     */
    private transient SparkSession spark;
    private Properties properties;
    private transient GlueClient glueClient;
    private transient Client dlfClient;
    private String glueCatalog;
    private String dlfCatalog;
    /**
     * When true, the run only lists, diffs and logs. Every create, drop and update step is
     * skipped, including the partition steps.
     */
    private boolean compareOnly;
    /**
     * Enables the slow per-partition comparison in the map stage. Without it, partitions present
     * on both sides are never compared, only added or dropped by name.
     */
    private boolean comparePartition;
    /**
     * Epoch seconds at construction. Every listing skips objects whose create time is later than
     * this, on both sides, so objects created while the run is in progress are neither created nor
     * dropped by it.
     */
    private long startTimeSecond;
    public GlueToDLFIncrementApp(
            SparkSession spark, Properties properties,
            GlueClient glueClient, Client dlfClient, String glueCatalog, String dlfCatalog) {
        this.spark = spark;
        this.properties = properties;
        this.glueClient = glueClient;
        this.dlfClient = dlfClient;
        this.glueCatalog = glueCatalog;
        this.dlfCatalog = dlfCatalog;
        // May be null when the property is absent. In that case null is passed on to
        // GlueDLFConverter as is.
        this.locationConvertMap = properties.getProperty("location.convertMap");
        // Only the exact string true turns a flag on. An absent property, TRUE, or true with
        // surrounding spaces all leave it false.
        this.compareOnly = "true".equals(properties.getProperty("compareOnly"));
        this.comparePartition = "true".equals(properties.getProperty("comparePartition"));
        this.startTimeSecond = System.currentTimeMillis() / 1000;
    }

    /**
     * Driver entry point. It syncs the databases first, then runs glueTablesToDLF for functions,
     * tables and partitions, then reports. Only databases present in Glue go on to the table
     * stage, so databases that exist only in DLF are just dropped.
     */
    public void glueDatabasesToDLF() {
        List<CompareResult> compareResultList = new ArrayList<>();
        Map<String, Database> glueDatabaseMap = new HashMap<>();
        Map<String, com.aliyun.datalake20200710.models.Database> dlfDatabaseMap = new HashMap<>();
        List<String> inputDatabaseList = new ArrayList<>();
        // Optional comma-separated whitelist. Entries are compared as written, so a space after a
        // comma becomes part of the name. A blank or missing value leaves the list empty, which
        // both listers treat as "take every database".
        String awsDbs = properties.getProperty("aws.databases");
        if (StringUtils.isNotBlank(awsDbs)) {
            inputDatabaseList = Arrays.asList(awsDbs.split(","));
        }
        getAllGlueDbs(glueDatabaseMap, inputDatabaseList);
        getAllDlfDbs(dlfDatabaseMap, inputDatabaseList);
        // Guava set views over the two key sets. For example, Glue {a, b} against DLF {b, c} gives
        // intersect {b}, glueNew {a} and dlfNew {c}. Only the intersection is compared for
        // changes.
        Set<String> intersectKeys = Sets.intersection(glueDatabaseMap.keySet(), dlfDatabaseMap.keySet());
        Set<String> glueNewKeys = Sets.difference(glueDatabaseMap.keySet(), dlfDatabaseMap.keySet());
        Set<String> dlfNewKeys = Sets.difference(dlfDatabaseMap.keySet(), glueDatabaseMap.keySet());
        Map<String, String> modifiedDatabases = compareDbModified(intersectKeys, glueDatabaseMap, dlfDatabaseMap);
        log.info("glueNew Database: " + glueNewKeys);
        log.info("dlfNew Database: " + dlfNewKeys);
        log.info("need update Database: " + modifiedDatabases);
        // Databases are created before glueTablesToDLF runs, because the table stage creates
        // functions and tables inside them.
        if (!compareOnly) {
            createDlfDatabase(glueNewKeys, glueDatabaseMap, compareResultList);
            dropDlfDatabase(dlfNewKeys, compareResultList);
            updateDlfDatabase(modifiedDatabases, glueDatabaseMap, compareResultList);
        }
        // Runs the Spark job over every database still present in Glue. It returns the
        // per-database and per-table contexts collected back to the driver.
        List<MigrateTaskContext> tablesResult = glueTablesToDLF(glueDatabaseMap);
        for (MigrateTaskContext migrateTaskContext : tablesResult) {
            // Table rows that were skipped because DLF had no such table still carry null results,
            // so they add nothing to the report.
            if (migrateTaskContext.getCompareResults() != null) {
                compareResultList.addAll(migrateTaskContext.getCompareResults());
            }
        }
        // Counts every result, including those from the Spark stages. failCount drives the exit
        // status below.
        int successCount = 0;
        int failCount = 0;
        System.out.println("============compare result============");
        System.out.println("itemType,itemName,diffResult,isSuccess,errorMsg,compareDiffReason");
        for (CompareResult compareResult : compareResultList) {
            System.out.println(compareResult.toString());
            if (compareResult.isSuccess()) {
                successCount++;
            } else {
                failCount++;
            }
        }
        System.out.println("============result end============");
        // When set, the report is also saved under <path>/migrate_result/. For example, /data/out
        // becomes /data/out/migrate_result/. parallelize with one slice writes the lines through
        // CompareResult.toString into a single part file.
        String resultPath = properties.getProperty("result.output.path");
        if (resultPath != null) {
            if (!resultPath.endsWith("/")) {
                resultPath = resultPath + "/";
            }
            resultPath = resultPath + "migrate_result/";
            JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());
            jsc.parallelize(compareResultList, 1).saveAsTextFile(resultPath);
        }
        log.info("success count=" + successCount + ", error count=" + failCount);
        // Exits the JVM with status -1 after everything has been printed and saved, so a calling
        // scheduler sees the run as failed if any single action failed.
        if (failCount > 0) {
            log.error("exit due to error count >0");
            System.exit(-1);
        }
    }

    /**
     * Two Spark stages. The first takes one task per database: it syncs that database's functions
     * and tables and fans out one row per Glue table. The second takes one task per table: it
     * syncs that table's partitions. Everything is collected back to the driver as
     * MigrateTaskContext rows.
     */
    private List<MigrateTaskContext> glueTablesToDLF(Map<String, Database> glueDatabaseMap) {
        JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());
        // repartition(200) spreads the database names over up to 200 tasks before the heavy
        // per-database work. repartition(2000) later spreads the much larger set of table rows
        // over up to 2000 tasks.
        List<MigrateTaskContext> result = jsc.parallelize(new ArrayList<>(glueDatabaseMap.keySet()))
                .repartition(200)
                .flatMap(dbName -> {
                    List<CompareResult> compareResultList = new ArrayList<>();
                    // Clients are built inside the task for each database, since the transient
                    // client fields are null once this object has been deserialized on an
                    // executor.
                    GlueClient glueClient = Utils.buildGlueClient(properties);
                    Client dlfClient = Utils.buildDlfClient(properties);
                    Map<String, UserDefinedFunction> glueFunctionsMap = new HashMap<>();
                    Map<String, com.aliyun.datalake20200710.models.Function> dlfFunctionsMap = new HashMap<>();
                    // Functions are keyed by bare function name, because each map only holds one
                    // database's functions.
                    getAllGlueFunctions(glueFunctionsMap, glueClient, dbName);
                    getAllDlfFunctions(dlfFunctionsMap, dlfClient, dbName);
                    Set<String> intersectFuncs = Sets.intersection(glueFunctionsMap.keySet(), dlfFunctionsMap.keySet());
                    Set<String> glueNewFuncs = Sets.difference(glueFunctionsMap.keySet(), dlfFunctionsMap.keySet());
                    Set<String> dlfNewFuncs = Sets.difference(dlfFunctionsMap.keySet(), glueFunctionsMap.keySet());
                    Map<String, String> modifiedFuncs = compareFuncModified(intersectFuncs, glueFunctionsMap, dlfFunctionsMap);
                    log.info("glueNew Function in " + dbName + ": " + glueNewFuncs);
                    log.info("dlfNew Function in " + dbName + ": " + dlfNewFuncs);
                    log.info("need update Function in " + dbName + ": " + modifiedFuncs);
                    // Within a database, functions are synced before tables. Each create, drop and
                    // update appends its own result to the list that becomes this database's
                    // context.
                    if (!compareOnly) {
                        createDlfFunction(dlfClient, glueNewFuncs, glueFunctionsMap, compareResultList);
                        dropDlfFunction(dlfClient, dbName, dlfNewFuncs, compareResultList);
                        updateDlfFunction(dlfClient, modifiedFuncs, glueFunctionsMap, compareResultList);
                    }
                    //get all table
                    Map<String, Table> glueTablesMap = new HashMap<>();
                    Map<String, com.aliyun.datalake20200710.models.Table> dlfTablesMap = new HashMap<>();
                    // Table keys are "db.tbl", matching the names of the table rows emitted below
                    // and the split in dropDlfTable and the map stage.
                    getAllGlueTables(glueTablesMap, glueClient, dbName);
                    getAllDlfTables(dlfTablesMap, dlfClient, dbName);
                    Set<String> intersectKeys = Sets.intersection(glueTablesMap.keySet(), dlfTablesMap.keySet());
                    Set<String> glueNewKeys = Sets.difference(glueTablesMap.keySet(), dlfTablesMap.keySet());
                    Set<String> dlfNewKeys = Sets.difference(dlfTablesMap.keySet(), glueTablesMap.keySet());
                    Map<String, String> modifiedTables = compareTblModified(intersectKeys, glueTablesMap, dlfTablesMap);
                    log.info("glueNew Table in " + dbName + ": " + glueNewKeys);
                    log.info("dlfNew Table in " + dbName + ": " + dlfNewKeys);
                    log.info("need update Table in " + dbName + ": " + modifiedTables);

                    // Tables are created before the map stage runs, so tables that only existed in
                    // Glue are present in DLF when their partitions are synced.
                    if (!compareOnly) {
                        createDlfTable(dlfClient, glueNewKeys, glueTablesMap, compareResultList);
                        dropDlfTable(dlfClient, dlfNewKeys, compareResultList);
                        updateDlfTable(dlfClient, modifiedTables, glueTablesMap, compareResultList);
                    }
                    // The database row carries all function and table results. Every Glue table
                    // gets its own row, including tables that were just created or updated, so
                    // each one's partitions are synced in the next stage.
                    List<MigrateTaskContext> contextList = new ArrayList<>();
                    contextList.add(new MigrateTaskContext(dbName, MetaType.database.name(), compareResultList));
                    // Iterates over Glue tables only. Tables that existed only in DLF were dropped
                    // above and get no partition work.
                    for (String glueTbl : glueTablesMap.keySet()) {
                        contextList.add(new MigrateTaskContext(glueTbl, MetaType.table.name(), null));
                    }
                    return contextList.iterator();
                }).repartition(2000)
                .map(migrateTaskContext -> {
                    // Database rows already hold their results and pass through unchanged.
                    if (MetaType.database.name().equals(migrateTaskContext.getType())) {
                        return migrateTaskContext;
                    }
                    // CopyOnWriteArrayList because the two consumer threads in createDlfPartition
                    // and compareAndUpdatePartitions both add results to it at the same time.
                    List<CompareResult> compareResultList = new CopyOnWriteArrayList<>();
                    // The key is "db.tbl", for example "sales.orders", which gives database sales
                    // and table orders. A name containing more dots keeps only the first two
                    // pieces.
                    String[] tblNameSplit = migrateTaskContext.getName().split("\\.");
                    String dbName = tblNameSplit[0];
                    String tblName = tblNameSplit[1];
                    GlueClient glueClient = Utils.buildGlueClient(properties);
                    Client dlfClient = Utils.buildDlfClient(properties);
                    //skip tables that are no longer in DLF
                    GetTableRequest dlfGetTable = new GetTableRequest();
                    dlfGetTable.setTableName(tblName);
                    dlfGetTable.setDatabaseName(dbName);
                    dlfGetTable.setCatalogId(dlfCatalog);
                    // A DLF "not found" error means the table is not in DLF, for example when its
                    // creation failed or in a compare-only run. The row returns with null results,
                    // and no partition work is done for it.
                    try {
                        Utils.callWithRetry(() -> {
                            return dlfClient.getTable(dlfGetTable);
                        }, 2, false);
                    } catch (Exception e) {
                        // Any other error is logged and rethrown. That fails the Spark task and,
                        // after Spark's own task retries, the whole job.
                        if (e.getMessage().contains("not found")) {
                            return migrateTaskContext;
                        }
                        log.error("get table fail", e);
                        throw e;
                    }
                    // Checks that the table still exists in Glue before its partitions are listed.
                    software.amazon.awssdk.services.glue.model.GetTableRequest glueGetTable =
                            software.amazon.awssdk.services.glue.model.GetTableRequest
                            .builder()
                            .catalogId(glueCatalog)
                            .databaseName(dbName)
                            .name(tblName)
                            .build();
                    try {
                        Utils.callWithRetry(() -> {
                            return glueClient.getTable(glueGetTable);
                        }, 2, false);
                    } catch (Exception e) {
                        // If the table is gone from Glue, this row's only result is a failed
                        // needUpdate result carrying the error text, and no partitions are
                        // touched.
                        if (e.getMessage().contains("not found")) {
                            CompareResult compareResult = new CompareResult(migrateTaskContext.getName(), MetaType.table.name(), DiffType.needUpdate.name());
                            compareResult.setSuccess(false);
                            compareResult.setErrorMsg(e.getMessage());
                            migrateTaskContext.setCompareResults(Arrays.asList(compareResult));
                            return migrateTaskContext;
                        } else {
                            log.error("get glue table fail", e);
                            throw e;
                        }
                    }
                    //get all partition
                    Set<List<String>> gluePartitionNames = getAllGluePartNames(glueClient, tblName, dbName);
                    // Partitions are identified by their value lists, for example [us, 01]. Set
                    // difference on these lists gives the partitions to create and to drop.
                    Set<List<String>> dlfPartitionNames = getAllDlfPartNames(dlfClient, tblName, dbName);
                    Set<List<String>> glueNewKeys = Sets.difference(gluePartitionNames, dlfPartitionNames);
                    Set<List<String>> dlfNewKeys = Sets.difference(dlfPartitionNames, gluePartitionNames);
                    log.info("glueNew Partitions in " + tblName + ": " + glueNewKeys);
                    log.info("dlfNew Partitions in " + tblName + ": " + dlfNewKeys);
                    // Creation runs first, then deletion, then the optional update of partitions
                    // present on both sides. Each of these steps adds its results to
                    // compareResultList.
                    if (!compareOnly) {
                        createDlfPartition(dlfClient, glueClient, dbName, tblName, glueNewKeys, compareResultList);
                        dropDlfPartition(dlfClient, dbName, tblName, dlfNewKeys, compareResultList);
                        // The intersection is only computed when needed, because comparing means
                        // fetching every shared partition from both catalogs.
                        if (comparePartition) {
                            Set<List<String>> intersectParts = Sets.intersection(gluePartitionNames, dlfPartitionNames);
                            compareAndUpdatePartitions(dlfClient, glueClient, dbName, tblName, intersectParts, compareResultList);
                        }
                    }
                    // The results replace the null list the flatMap stage gave this table row.
                    migrateTaskContext.setCompareResults(compareResultList);
                    return migrateTaskContext;
                }).collect();

        return result;
    }

    /**
     * Returns the value lists of every DLF partition of the table that was created no later than
     * startTimeSecond. When a filter property is set, only the partitions matching that filter are
     * listed.
     */
    private Set<List<String>> getAllDlfPartNames(Client dlfClient, String tblName, String databaseName) {
        // The same property, aws.partition.filter.<db>.<table>, is read by getAllGluePartNames, so
        // both sides are narrowed by the same expression.
        String expression = properties.getProperty("aws.partition.filter." + databaseName + "." + tblName);
        //get all partition
        Set<List<String>> partitionNames = new HashSet<>();
        // DLF paging starts with an empty token. The loop ends on an empty page or on a blank next
        // token.
        String nextToken = "";
        do {
            List<Partition> partitionList = null;
            // With no filter, the plain list call is used with an empty partial-values list. With
            // a filter, listPartitionsByFilter gets the expression in the else branch.
            if (StringUtils.isEmpty(expression)) {
                ListPartitionsRequest listReq = new ListPartitionsRequest();
                listReq.setCatalogId(dlfCatalog);
                listReq.setDatabaseName(databaseName);
                listReq.setTableName(tblName);
                listReq.setNextPageToken(nextToken);
                listReq.setPageSize(500);
                listReq.setPartialPartValues(new ArrayList<>());
                ListPartitionsResponse partitions = null;
                try {
                    partitions = Utils.callWithRetry(() -> {
                        return dlfClient.listPartitions(listReq);
                    }, 2, false);
                } catch (Exception e) {
                    // Wraps the failure with the table and database names, so the Spark task
                    // failure shows which table it was.
                    throw new RuntimeException(tblName + " " + databaseName + " " + e.getMessage());
                }
                if (CollectionUtils.isEmpty(partitions.getBody().getPartitions())) {
                    break;
                } else {
                    nextToken = partitions.getBody().getNextPageToken();
                    partitionList = partitions.getBody().getPartitions();
                }
            } else {
                ListPartitionsByFilterRequest listParByFilterReq = new ListPartitionsByFilterRequest();
                listParByFilterReq.setCatalogId(dlfCatalog);
                listParByFilterReq.setDatabaseName(databaseName);
                listParByFilterReq.setTableName(tblName);
                listParByFilterReq.setFilter(expression);
                listParByFilterReq.setNextPageToken(nextToken);
                listParByFilterReq.setPageSize(500);
                ListPartitionsByFilterResponse partitions = Utils.callWithRetry(() -> {
                    return dlfClient.listPartitionsByFilter(listParByFilterReq);
                }, 2, false);
                if (CollectionUtils.isEmpty(partitions.getBody().getPartitions())) {
                    break;
                } else {
                    nextToken = partitions.getBody().getNextPageToken();
                    partitionList = partitions.getBody().getPartitions();
                }
            }

            // The creation-time check matches the one used for Glue, so partitions added during
            // the run are left out on both sides.
            partitionList.stream().forEach(partition -> {
                if (partition.getCreateTime() != null && partition.getCreateTime() > startTimeSecond) {
                    return;
                }
                partitionNames.add(partition.getValues());
            });
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All dlf partition for " + tblName + " success, size=" + partitionNames.size());
        return partitionNames;
    }

    /**
     * Returns the value lists of every Glue partition created no later than startTimeSecond, pages
     * of up to 800. When no filter property is set, the expression is null and the request is
     * unfiltered.
     */
    private Set<List<String>> getAllGluePartNames(GlueClient glueClient, String tblName, String databaseName) {
        String expression = properties.getProperty("aws.partition.filter." + databaseName + "." + tblName);
        //get all partition
        String nextToken = null;
        Set<List<String>> partitionNames = new HashSet<>();
        do {
            // excludeColumnSchema(true) keeps the column schema out of each returned partition,
            // since only its values are read here.
            GetPartitionsRequest parRequest = GetPartitionsRequest
                    .builder()
                    .catalogId(glueCatalog)
                    .databaseName(databaseName).tableName(tblName)
                    .excludeColumnSchema(true)
                    .expression(expression)
                    .nextToken(nextToken).maxResults(800)
                    .build();
            GetPartitionsResponse partitions = Utils.callWithRetry(() -> {
                return glueClient.getPartitions(parRequest);
            }, 2, false);
            // A page without a partition list ends the loop. Otherwise the next token is followed
            // until it comes back blank.
            if (!partitions.hasPartitions()) {
                break;
            }
            nextToken = partitions.nextToken();
            for (software.amazon.awssdk.services.glue.model.Partition partition : partitions.partitions()) {
                if (partition.creationTime() != null && partition.creationTime().getEpochSecond() > startTimeSecond) {
                    continue;
                }
                partitionNames.add(partition.values());
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue partition for " + tblName + " success, size=" + partitionNames.size());
        return partitionNames;
    }

    /**
     * Fills dlfDatabaseMap with DLF databases by name, 200 per page. It applies the same whitelist
     * and start-time cut as getAllGlueDbs, so both sides are filtered the same way before the sets
     * are diffed.
     */
    private void getAllDlfDbs(Map<String, com.aliyun.datalake20200710.models.Database> dlfDatabaseMap, List<String> inputDatabaseList) {
        String nextToken = "";
        do {
            ListDatabasesRequest dbRequest = new ListDatabasesRequest();
            dbRequest.setCatalogId(dlfCatalog);
            dbRequest.setNextPageToken(nextToken);
            dbRequest.setPageSize(200);
            ListDatabasesResponse dbs = Utils.callWithRetry(() -> {
                return dlfClient.listDatabases(dbRequest);
            }, 2, false);
            if (CollectionUtils.isEmpty(dbs.getBody().getDatabases())) {
                break;
            }
            nextToken = dbs.getBody().getNextPageToken();
            dbs.getBody().getDatabases().forEach(database -> {
                // A database is skipped if a whitelist is given and the name is not on it, or if
                // it was created after the run started.
                if ((inputDatabaseList.size() > 0 && !inputDatabaseList.contains(database.getName()))
                        || (database.getCreateTime() != null && database.getCreateTime() > startTimeSecond)) {
                    return;
                }
                dlfDatabaseMap.put(database.getName(), database);
            });
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All dlf database success, size=" + dlfDatabaseMap.size());
    }

    /**
     * Fills glueDatabaseMap with Glue databases by name, 200 per page. Paging starts with a null
     * token, which the builder leaves unset for the first request.
     */
    private void getAllGlueDbs(Map<String, Database> glueDatabaseMap, List<String> inputDatabaseList) {
        String nextToken = null;
        do {
            GetDatabasesRequest dbRequest = GetDatabasesRequest
                    .builder()
                    .catalogId(glueCatalog)
                    .nextToken(nextToken).maxResults(200)
                    .build();

            GetDatabasesResponse dbs = Utils.callWithRetry(() -> {
                return glueClient.getDatabases(dbRequest);
            }, 2, false);
            // Ends on a page without a database list, or, through the loop condition, when the
            // next token is blank.
            if (!dbs.hasDatabaseList()) {
                break;
            }
            nextToken = dbs.nextToken();
            for (Database database : dbs.databaseList()) {
                if ((inputDatabaseList.size() > 0 && !inputDatabaseList.contains(database.name()))
                        || (database.createTime() != null && database.createTime().getEpochSecond() > startTimeSecond)) {
                    continue;
                }
                glueDatabaseMap.put(database.name(), database);
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue database success, size=" + glueDatabaseMap.size());
    }

    /**
     * Collects one database's Glue tables under "db.tbl" keys, 300 per page. It skips tables
     * created after the run started and tables whose names start with any configured prefix.
     */
    private void getAllGlueTables(Map<String, Table> glueTablesMap, GlueClient glueClient, String dbName) {
        // aws.table.filter.prefix is a comma-separated list. For example, "tmp_,bak_" skips both
        // tmp_x and bak_y. The prefix filter is applied on the Glue side only.
        String tableFilterPrefix = properties.getProperty("aws.table.filter.prefix");
        String[] tableFilterPrefixArr = null;
        if (StringUtils.isNotBlank(tableFilterPrefix)) {
            tableFilterPrefixArr = tableFilterPrefix.split(",");
        }
        String nextToken = null;
        do {
            GetTablesRequest tableRequest = GetTablesRequest
                    .builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .nextToken(nextToken).maxResults(300)
                    .build();
            GetTablesResponse tables = Utils.callWithRetry(() -> {
                return glueClient.getTables(tableRequest);
            }, 2, false);
            if (!tables.hasTableList()) {
                break;
            }
            nextToken = tables.nextToken();
            for (Table tbl : tables.tableList()) {
                if (tbl.createTime() != null && tbl.createTime().getEpochSecond() > startTimeSecond) {
                    continue;
                }
                // A match on any one prefix is enough to skip the table. The inner break stops
                // checking further prefixes.
                if (tableFilterPrefixArr != null) {
                    boolean isSkip = false;
                    for (String prefix : tableFilterPrefixArr) {
                        if (tbl.name().startsWith(prefix)) {
                            isSkip = true;
                            break;
                        }
                    }
                    if (isSkip) {
                        continue;
                    }
                }
                glueTablesMap.put(dbName + "." + tbl.name(), tbl);
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue tables success, size=" + glueTablesMap.size());
    }

    /**
     * DLF counterpart of getAllGlueTables: same "db.tbl" keys, same page size and same start-time
     * cut, but without the prefix filter.
     */
    private void getAllDlfTables(Map<String, com.aliyun.datalake20200710.models.Table> dlfTablesMap, Client dlfClient, String dbName) {
        String nextToken = "";
        do {
            ListTablesRequest tableRequest = new ListTablesRequest();
            tableRequest.setCatalogId(dlfCatalog);
            tableRequest.setDatabaseName(dbName);
            tableRequest.setNextPageToken(nextToken);
            tableRequest.setPageSize(300);
            ListTablesResponse tables = Utils.callWithRetry(() -> {
                return dlfClient.listTables(tableRequest);
            }, 2, false);
            // An empty page ends paging. This also covers the case where DLF returns a last page
            // with no tables.
            if (CollectionUtils.isEmpty(tables.getBody().getTables())) {
                break;
            }
            nextToken = tables.getBody().getNextPageToken();
            for (com.aliyun.datalake20200710.models.Table tbl : tables.getBody().getTables()) {
                if (tbl.getCreateTime() != null && tbl.getCreateTime() > startTimeSecond) {
                    continue;
                }
                dlfTablesMap.put(dbName + "." + tbl.getTableName(), tbl);
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All dlf tables success, size=" + dlfTablesMap.size());
    }

    /**
     * Collects one database's Glue user-defined functions by name, 200 per page. The pattern ".*"
     * is passed so the listing is not narrowed by name.
     */
    private void getAllGlueFunctions(Map<String, UserDefinedFunction> glueFunctionsMap, GlueClient glueClient, String dbName) {
        String nextToken = null;
        do {
            GetUserDefinedFunctionsRequest request = GetUserDefinedFunctionsRequest.builder()
                    .catalogId(glueCatalog).databaseName(dbName).pattern(".*")
                    .maxResults(200)
                    .nextToken(nextToken)
                    .build();
            GetUserDefinedFunctionsResponse funcs = Utils.callWithRetry(() -> glueClient.getUserDefinedFunctions(request), 2, false);
            // Ends on a page without functions. Otherwise it follows the next token until blank.
            if (!funcs.hasUserDefinedFunctions()) {
                break;
            }
            nextToken = funcs.nextToken();
            for (UserDefinedFunction func : funcs.userDefinedFunctions()) {
                if (func.createTime() != null && func.createTime().getEpochSecond() > startTimeSecond) {
                    continue;
                }
                glueFunctionsMap.put(func.functionName(), func);
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All glue functions success, size=" + glueFunctionsMap.size());
    }

    /**
     * DLF counterpart of getAllGlueFunctions: 300 per page, keyed by function name, with the same
     * start-time cut.
     */
    private void getAllDlfFunctions(Map<String, com.aliyun.datalake20200710.models.Function> dlfFunctionsMap, Client dlfClient,
                                    String dbName) {
        String nextToken = "";
        do {
            ListFunctionsRequest request = new ListFunctionsRequest();
            request.setCatalogId(dlfCatalog);
            request.setDatabaseName(dbName);
            request.setNextPageToken(nextToken);
            request.setPageSize(300);
            ListFunctionsResponse functions = Utils.callWithRetry(() -> {
                return dlfClient.listFunctions(request);
            }, 2, false);
            if (CollectionUtils.isEmpty(functions.getBody().getFunctions())) {
                break;
            }
            nextToken = functions.getBody().getNextPageToken();
            for (com.aliyun.datalake20200710.models.Function func : functions.getBody().getFunctions()) {
                if (func.getCreateTime() != null && func.getCreateTime() > startTimeSecond) {
                    continue;
                }
                dlfFunctionsMap.put(func.getFunctionName(), func);
            }
        } while (!StringUtils.isBlank(nextToken));
        log.info("get All dlf tables success, size=" + dlfFunctionsMap.size());
    }

    /**
     * Keeps only databases for which GlueDLFConverter.isEqual returns a non-blank reason. A blank
     * or null reason counts as equal. The reason becomes the CompareResult's compareReason in
     * updateDlfDatabase.
     */
    private Map<String, String> compareDbModified(Set<String> intersectKeys,
                                                  Map<String, Database> glueDatabaseMap,
                                                  Map<String, com.aliyun.datalake20200710.models.Database> dlfDatabaseMap) {
        Map<String, String> modifiedDbs = new HashMap<>();
        for (String dbName : intersectKeys) {
            String reason = GlueDLFConverter.isEqual(glueDatabaseMap.get(dbName), dlfDatabaseMap.get(dbName), locationConvertMap);
            if (StringUtils.isNotBlank(reason)) {
                modifiedDbs.put(dbName, reason);
            }
        }
        return modifiedDbs;
    }

    /**
     * Same rule as compareDbModified, over "db.tbl" keys. The result maps each changed table to
     * its reason.
     */
    private Map<String, String> compareTblModified(Set<String> intersectKeys,
                                                   Map<String, Table> glueTableMap,
                                                   Map<String, com.aliyun.datalake20200710.models.Table> dlfTableMap) {
        Map<String, String> modifiedTbls = new HashMap<>();
        for (String tbName : intersectKeys) {
            String reason = GlueDLFConverter.isEqual(glueTableMap.get(tbName), dlfTableMap.get(tbName), locationConvertMap);
            if (StringUtils.isNotBlank(reason)) {
                modifiedTbls.put(tbName, reason);
            }
        }
        return modifiedTbls;
    }

    /**
     * Same rule as compareDbModified, over the function names of one database.
     */
    private Map<String, String> compareFuncModified(Set<String> intersectFuncs,
                                                    Map<String, UserDefinedFunction> glueFunctionsMap,
                                                    Map<String, com.aliyun.datalake20200710.models.Function> dlfFunctionsMap) {
        Map<String, String> modifiedFuncs = new HashMap<>();
        for (String funcName : intersectFuncs) {
            String reason = GlueDLFConverter.isEqual(glueFunctionsMap.get(funcName), dlfFunctionsMap.get(funcName), locationConvertMap);
            if (StringUtils.isNotBlank(reason)) {
                modifiedFuncs.put(funcName, reason);
            }
        }
        return modifiedFuncs;
    }

    /**
     * Creates each Glue-only database in DLF from a converted DatabaseInput. A failure in
     * conversion or in the call marks that database's result as failed without stopping the
     * others. The result is added in every case.
     */
    private void createDlfDatabase(Set<String> glueDbKeys, Map<String, Database> glueDatabaseMap, List<CompareResult> compareResultList) {
        for (String glueDbName : glueDbKeys) {
            CompareResult compareResult = new CompareResult(glueDbName, MetaType.database.name(), DiffType.glueNew.name());
            log.info("begin create database " + glueDbName);
            try {
                Database database = glueDatabaseMap.get(glueDbName);
                DatabaseInput dbInput = GlueDLFConverter.glue2DLFDatabase(database, locationConvertMap);
                CreateDatabaseRequest createDatabaseRequest = new CreateDatabaseRequest();
                createDatabaseRequest.setCatalogId(dlfCatalog);
                createDatabaseRequest.setDatabaseInput(dbInput);
                // The CompareResult is passed into Utils.callWithRetry along with the retry count.
                // The catch below still marks the result as failed if an exception escapes.
                Utils.callWithRetry(() -> {
                    return dlfClient.createDatabase(createDatabaseRequest);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish create database " + glueDbName);
        }
    }

    /**
     * Deletes each DLF-only database. Its result is added whether the delete worked or not.
     */
    private void dropDlfDatabase(Set<String> dlfNewKeys, List<CompareResult> compareResultList) {
        for (String dlfNewDb : dlfNewKeys) {
            CompareResult compareResult = new CompareResult(dlfNewDb, MetaType.database.name(), DiffType.dlfNew.name());
            log.info("begin delete database " + dlfNewDb);
            try {
                DeleteDatabaseRequest req = new DeleteDatabaseRequest();
                // The request has cascade set, so the delete is asked to remove what the database
                // contains as well.
                req.setCascade(true);
                req.setCatalogId(dlfCatalog);
                req.setName(dlfNewDb);
                Utils.callWithRetry(() -> {
                    return dlfClient.deleteDatabase(req);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish delete database " + dlfNewDb);
        }
    }

    /**
     * Overwrites each changed DLF database with the converted Glue definition. The compare reason
     * is recorded before the call, so it appears in the report even when the update fails.
     */
    private void updateDlfDatabase(Map<String, String> modifiedDatabases, Map<String, Database> glueDatabaseMap, List<CompareResult> compareResultList) {
        for (String modifiedDatabase : modifiedDatabases.keySet()) {
            CompareResult compareResult = new CompareResult(modifiedDatabase, MetaType.database.name(), DiffType.needUpdate.name());
            compareResult.setCompareReason(modifiedDatabases.get(modifiedDatabase));
            try {
                log.info("begin modify database " + modifiedDatabase);
                Database database = glueDatabaseMap.get(modifiedDatabase);
                DatabaseInput dbInput = GlueDLFConverter.glue2DLFDatabase(database, locationConvertMap);
                UpdateDatabaseRequest databaseRequest = new UpdateDatabaseRequest();
                databaseRequest.setCatalogId(dlfCatalog);
                databaseRequest.setDatabaseInput(dbInput);
                databaseRequest.setName(modifiedDatabase);
                Utils.callWithRetry(() -> {
                    return dlfClient.updateDatabase(databaseRequest);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish modify database " + modifiedDatabase);
        }
    }

    /**
     * Creates each Glue-only table in DLF. The database name comes from the Glue table itself, not
     * from the "db.tbl" key.
     */
    private void createDlfTable(Client dlfClient, Set<String> glueNewKeys, Map<String, Table> glueTablesMap, List<CompareResult> compareResultList) {
        for (String glueTbl : glueNewKeys) {
            CompareResult compareResult = new CompareResult(glueTbl, MetaType.table.name(), DiffType.glueNew.name());
            log.info("begin create table " + glueTbl);
            try {
                Table table = glueTablesMap.get(glueTbl);
                TableInput dlfInputTable = GlueDLFConverter.glue2DLFTable(table, locationConvertMap);
                CreateTableRequest createTableRequest = new CreateTableRequest();
                createTableRequest.setCatalogId(dlfCatalog);
                createTableRequest.setDatabaseName(table.databaseName());
                createTableRequest.setTableInput(dlfInputTable);
                Utils.callWithRetry(() -> {
                    return dlfClient.createTable(createTableRequest);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish create table " + glueTbl);
        }
    }

    /**
     * Updates each changed table from its Glue definition. If DLF rejects the update with a
     * message containing "can not be changed", the table is deleted and created again from the
     * same Glue definition. Any error in that fallback, or any other update error, marks the
     * result as failed.
     */
    private void updateDlfTable(Client dlfClient, Map<String, String> modifiedTables, Map<String, Table> glueTablesMap,
                                List<CompareResult> compareResultList) {
        for (String modifiedTable : modifiedTables.keySet()) {
            CompareResult compareResult = new CompareResult(modifiedTable, MetaType.table.name(), DiffType.needUpdate.name());
            compareResult.setCompareReason(modifiedTables.get(modifiedTable));
            log.info("begin update table " + modifiedTable);
            // Looked up outside the try, because the fallback in the catch block needs the same
            // table.
            Table table = glueTablesMap.get(modifiedTable);
            try {
                TableInput dlfInputTable = GlueDLFConverter.glue2DLFTable(table, locationConvertMap);
                UpdateTableRequest updateTableRequest = new UpdateTableRequest();
                updateTableRequest.setCatalogId(dlfCatalog);
                updateTableRequest.setDatabaseName(table.databaseName());
                updateTableRequest.setTableInput(dlfInputTable);
                updateTableRequest.setTableName(table.name());
                Utils.callWithRetry(() -> {
                    return dlfClient.updateTable(updateTableRequest);
                }, 2, false, compareResult);
            } catch (Exception e) {
                // Only this error text triggers the drop-and-recreate path. All other errors go to
                // the else branch and are reported as failures.
                if (e.getMessage().contains("can not be changed")) {
                    //drop
                    try {
                        // The delete must finish before the create, since both use the same
                        // database and table name.
                        DeleteTableRequest req = new DeleteTableRequest();
                        req.setCatalogId(dlfCatalog);
                        req.setDatabaseName(table.databaseName());
                        req.setTableName(table.name());
                        Utils.callWithRetry(() -> {
                            return dlfClient.deleteTable(req);
                        }, 2, false, compareResult);
                        //create new
                        CreateTableRequest createTableRequest = new CreateTableRequest();
                        createTableRequest.setCatalogId(dlfCatalog);
                        createTableRequest.setDatabaseName(table.databaseName());
                        TableInput dlfInputTable = GlueDLFConverter.glue2DLFTable(table, locationConvertMap);
                        createTableRequest.setTableInput(dlfInputTable);
                        Utils.callWithRetry(() -> {
                            return dlfClient.createTable(createTableRequest);
                        }, 2, false, compareResult);
                    } catch (Exception e1) {
                        compareResult.setSuccess(false);
                        compareResult.setErrorMsg(e1.getMessage());
                        log.error("convert error", e1);
                    }
                } else {
                    compareResult.setSuccess(false);
                    compareResult.setErrorMsg(e.getMessage());
                    log.error("convert error", e);
                }
            }
            compareResultList.add(compareResult);
            log.info("finish update table " + modifiedTable);
        }
    }

    /**
     * Deletes each DLF-only table. The "db.tbl" key is split back into its database and table, for
     * example "sales.orders" into sales and orders.
     */
    private void dropDlfTable(Client dlfClient, Set<String> dlfNewKeys, List<CompareResult> compareResultList) {
        for (String tblFullName : dlfNewKeys) {
            CompareResult compareResult = new CompareResult(tblFullName, MetaType.table.name(), DiffType.dlfNew.name());
            log.info("begin delete table " + tblFullName);
            try {
                String[] tblNameSplit = tblFullName.split("\\.");
                String dbName = tblNameSplit[0];
                String tblName = tblNameSplit[1];
                DeleteTableRequest req = new DeleteTableRequest();
                req.setCatalogId(dlfCatalog);
                req.setDatabaseName(dbName);
                req.setTableName(tblName);
                Utils.callWithRetry(() -> {
                    return dlfClient.deleteTable(req);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish delete table " + tblFullName);
        }
    }

    /**
     * Creates each Glue-only function in the database named on the Glue function, with one result
     * per function.
     */
    private void createDlfFunction(Client dlfClient, Set<String> glueNewFuncs, Map<String, UserDefinedFunction> glueFunctionsMap, List<CompareResult> compareResultList) {
        for (String glueFunc : glueNewFuncs) {
            CompareResult compareResult = new CompareResult(glueFunc, MetaType.function.name(), DiffType.glueNew.name());
            log.info("begin create function " + glueFunc);
            try {
                UserDefinedFunction function = glueFunctionsMap.get(glueFunc);
                FunctionInput fcInput = GlueDLFConverter.glue2DLFFunction(function, locationConvertMap);
                CreateFunctionRequest functionRequest = new CreateFunctionRequest();
                functionRequest.setCatalogId(dlfCatalog);
                functionRequest.setDatabaseName(function.databaseName());
                functionRequest.setFunctionInput(fcInput);
                Utils.callWithRetry(() -> {
                    return dlfClient.createFunction(functionRequest);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish create function " + glueFunc);
        }
    }

    /**
     * Updates each changed function by name from the converted Glue definition. The compare reason
     * is recorded on the result before the call.
     */
    private void updateDlfFunction(Client dlfClient, Map<String, String> modifiedFuncs, Map<String, UserDefinedFunction> glueFunctionsMap,
                                   List<CompareResult> compareResultList) {
        for (String modifiedFunc : modifiedFuncs.keySet()) {
            CompareResult compareResult = new CompareResult(modifiedFunc, MetaType.function.name(), DiffType.needUpdate.name());
            compareResult.setCompareReason(modifiedFuncs.get(modifiedFunc));
            log.info("begin update function " + modifiedFunc);
            try {
                UserDefinedFunction function = glueFunctionsMap.get(modifiedFunc);
                FunctionInput fcInput = GlueDLFConverter.glue2DLFFunction(function, locationConvertMap);
                UpdateFunctionRequest functionRequest = new UpdateFunctionRequest();
                functionRequest.setCatalogId(dlfCatalog);
                functionRequest.setDatabaseName(function.databaseName());
                functionRequest.setFunctionInput(fcInput);
                functionRequest.setFunctionName(modifiedFunc);
                Utils.callWithRetry(() -> {
                    return dlfClient.updateFunction(functionRequest);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish update function " + modifiedFunc);
        }
    }

    /**
     * Deletes each DLF-only function from the given database, with one result per function.
     */
    private void dropDlfFunction(Client dlfClient, String dbName, Set<String> dlfNewFuncs, List<CompareResult> compareResultList) {
        for (String funcName : dlfNewFuncs) {
            CompareResult compareResult = new CompareResult(funcName, MetaType.function.name(), DiffType.dlfNew.name());
            log.info("begin delete function " + funcName);
            try {
                DeleteFunctionRequest req = new DeleteFunctionRequest();
                req.setCatalogId(dlfCatalog);
                req.setDatabaseName(dbName);
                req.setFunctionName(funcName);
                Utils.callWithRetry(() -> {
                    return dlfClient.deleteFunction(req);
                }, 2, true, compareResult);
            } catch (Exception e) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                log.error("convert error", e);
            }
            compareResultList.add(compareResult);
            log.info("finish delete function " + funcName);
        }
    }

    @SneakyThrows
    private void createDlfPartition(Client dlfClient, GlueClient glueClient,
                                    String dbName, String tblName,
                                    Set<List<String>> glueNewKeys, List<CompareResult> compareResultList) {
        // Group size for each Glue batch fetch and therefore the largest DLF batch. For example,
        // 1000 new partitions are sent as batches of 400, 400 and 200.
        int fetchGroup = 400;
        // Holds at most 20 batches. A producer put blocks when the queue is full, so fetching from
        // Glue cannot run ahead of the DLF writes by more than that.
        BlockingQueue<List<PartitionInput>> queue = new ArrayBlockingQueue<>(20);
        // Signals the consumers that no more batches will arrive. The consumers stop only once
        // this is set and the queue is empty.
        AtomicBoolean producerFinish = new AtomicBoolean(false);

        Callable<Void> consumer = () -> {
            // The poll times out after 10 seconds, so a consumer re-checks the flag even when no
            // batch arrives. An interrupt is swallowed and the loop simply continues.
            while (!producerFinish.get() || !queue.isEmpty()) {
                try {
                    List<PartitionInput> inputList = queue.poll(10, TimeUnit.SECONDS);
                    if (inputList != null) {
                        log.info("batchCreatePartitions " + inputList.hashCode());
                        List<List<String>> partitionKeys = new ArrayList<>();
                        for (PartitionInput partitionInput : inputList) {
                            partitionKeys.add(partitionInput.getValues());
                        }
                        // One result covers the whole batch. It is named by table and the list of
                        // partition value lists.
                        CompareResult compareResult =
                                new CompareResult(dbName + "." + tblName + "." + partitionKeys.toString(),
                                        MetaType.partition.name(), DiffType.glueNew.name());
                        BatchCreatePartitionsRequest partitionCreateReq = new BatchCreatePartitionsRequest();
                        partitionCreateReq.setCatalogId(dlfCatalog);
                        partitionCreateReq.setDatabaseName(dbName);
                        partitionCreateReq.setTableName(tblName);
                        partitionCreateReq.setIfNotExists(true);
                        partitionCreateReq.setPartitionInputs(inputList);
                        partitionCreateReq.setNeedResult(false);
                        try {

                            // The result is added before the call, so it appears in the report
                            // even if the create fails.
                            compareResultList.add(compareResult);
                            try {
                                Utils.callWithRetry(() -> {
                                    return dlfClient.batchCreatePartitions(partitionCreateReq);
                                }, 2, false, compareResult);
                            } catch (Exception e) {
                                // If DLF rejects the batch as too large, the same request is
                                // resent in slices of 10 partitions. For example, 400 partitions
                                // become 40 calls. A failure in any slice marks the whole batch as
                                // failed.
                                if (e.getMessage().contains("Entity Too Large")) {
                                    for (List<PartitionInput> partitionInputs : Lists.partition(inputList, 10)) {
                                        partitionCreateReq.setPartitionInputs(partitionInputs);
                                        Utils.callWithRetry(() -> {
                                            return dlfClient.batchCreatePartitions(partitionCreateReq);
                                        }, 2, false, compareResult);
                                    }
                                } else {
                                    throw e;
                                }
                            }

                        } catch (Exception e) {
                            // Marks the batch result as failed instead of ending the consumer, so
                            // the other batches in the queue still get processed.
                            compareResult.setSuccess(false);
                            compareResult.setErrorMsg(e.getMessage());
                            log.error("convert error", e);
                        }
                        log.info("batchUpdatePartitions success " + inputList.hashCode());
                    }
                } catch (InterruptedException ignore) {
                }
            }
            log.info("consumer thread finish");
            return null;
        };
        // Both tasks wrap the same Callable, so the two threads share the queue and the flag and
        // each takes whatever batch it polls first.
        FutureTask<Void> futureTask1 = new FutureTask<>(consumer);
        FutureTask<Void> futureTask2 = new FutureTask<>(consumer);
        new Thread(futureTask1).start();
        new Thread(futureTask2).start();

        // The DLF value list is built alongside the Glue one and passed to
        // putCreatePartitionToQueue. Only the Glue list is used to fetch.
        List<PartitionValueList> awsParValues = new ArrayList<>();
        List<BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList> dlfParValues = new ArrayList<>();
        try {
            for (List<String> partitionKeys : glueNewKeys) {
                awsParValues.add(PartitionValueList.builder().values(partitionKeys).build());
                BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList dlfParVal =
                        new BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList();
                dlfParVal.setValues(partitionKeys);
                dlfParValues.add(dlfParVal);
                // When a group reaches the size, it is fetched and queued, and both lists are
                // started fresh. The leftover tail is sent after the loop.
                if (awsParValues.size() >= fetchGroup) {
                    putCreatePartitionToQueue(glueClient, dbName, tblName, awsParValues, dlfParValues, queue, compareResultList);
                    awsParValues = new ArrayList<>();
                    dlfParValues = new ArrayList<>();
                }
            }
            if (awsParValues.size() > 0) {
                putCreatePartitionToQueue(glueClient, dbName, tblName, awsParValues, dlfParValues, queue, compareResultList);
            }
        } finally {
            // Must come after the final putCreatePartitionToQueue, or consumers could stop while a
            // batch is still on its way into the queue. Set also when fetching fails, so the
            // consumers always stop.
            producerFinish.set(true);
            futureTask1.get();
            futureTask2.get();
        }
    }

    /**
     * Fetches full Glue partitions for one group of value lists, converts them to DLF
     * PartitionInputs and puts them on the queue as a single batch. It blocks while the queue is
     * full.
     */
    @SneakyThrows
    private void putCreatePartitionToQueue(GlueClient glueClient, String dbName, String tblName,
                                           List<PartitionValueList> awsParValues,
                                           List<BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList> dlfParValues,
                                           BlockingQueue<List<PartitionInput>> queue, List<CompareResult> compareResultList) {
        List<PartitionInput> dlfInput = new ArrayList<>();
        // Glue may return some requested keys as unprocessed. Those are requested again until none
        // remain, so every partition Glue can return ends up in dlfInput.
        while (CollectionUtils.isNotEmpty(awsParValues)) {
            BatchGetPartitionRequest batchGetPartitionRequest = BatchGetPartitionRequest
                    .builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .tableName(tblName)
                    .partitionsToGet(awsParValues)
                    .build();
            BatchGetPartitionResponse gluePars =
                    Utils.callWithRetry(() -> {
                        return glueClient.batchGetPartition(batchGetPartitionRequest);
                    }, 3, false);
            for (software.amazon.awssdk.services.glue.model.Partition partition : gluePars.partitions()) {
                dlfInput.add(GlueDLFConverter.glue2DLFPartition(partition, locationConvertMap));
            }
            // An empty list of unprocessed keys ends the loop. Partitions that Glue does not
            // return at all are simply missing from the batch.
            awsParValues = gluePars.unprocessedKeys();
        }
        // Nothing is queued when Glue returned no partitions for the group, so consumers never
        // receive an empty batch.
        if (dlfInput.size() > 0) {
            queue.put(dlfInput);
            log.info("put into queue {}", dlfInput.hashCode());
        }
    }

    /**
     * Synchronous form of the partition copy: it fetches the Glue partitions for the given value
     * lists, converts them, and creates them in DLF in one batch. Any failure marks one result for
     * the whole group as failed.
     */
    private void addDlfPartitions(Client dlfClient, GlueClient glueClient,
                                  String dbName, String tblName,
                                  List<PartitionValueList> awsParValues, List<CompareResult> compareResultList) {
        List<List<String>> partitionKeys = new ArrayList<>();
        for (PartitionValueList partitionValue : awsParValues) {
            partitionKeys.add(partitionValue.values());
        }
        CompareResult compareResult =
                new CompareResult(dbName + "." + tblName + "." + partitionKeys.toString(),
                        MetaType.partition.name(), DiffType.glueNew.name());
        log.info("begin create partition " + partitionKeys);
        try {
            List<PartitionInput> dlfInput = new ArrayList<>();
            // Re-requests Glue's unprocessed keys until none are left, as
            // putCreatePartitionToQueue does.
            while (CollectionUtils.isNotEmpty(awsParValues)) {
                BatchGetPartitionRequest batchGetPartitionRequest = BatchGetPartitionRequest
                        .builder()
                        .catalogId(glueCatalog)
                        .databaseName(dbName)
                        .tableName(tblName)
                        .partitionsToGet(awsParValues)
                        .build();
                BatchGetPartitionResponse gluePars =
                        Utils.callWithRetry(() -> {
                            return glueClient.batchGetPartition(batchGetPartitionRequest);
                        }, 3, false);
                for (software.amazon.awssdk.services.glue.model.Partition partition : gluePars.partitions()) {
                    dlfInput.add(GlueDLFConverter.glue2DLFPartition(partition, locationConvertMap));
                }
                awsParValues = gluePars.unprocessedKeys();
            }

            BatchCreatePartitionsRequest partitionCreateReq = new BatchCreatePartitionsRequest();
            partitionCreateReq.setCatalogId(dlfCatalog);
            partitionCreateReq.setDatabaseName(dbName);
            partitionCreateReq.setTableName(tblName);
            partitionCreateReq.setIfNotExists(true);
            partitionCreateReq.setPartitionInputs(dlfInput);
            partitionCreateReq.setNeedResult(false);
            try {
                Utils.callWithRetry(() -> {
                    return dlfClient.batchCreatePartitions(partitionCreateReq);
                }, 2, false, compareResult);
            } catch (Exception e) {
                // On a too-large batch, this path falls back to one partition per call rather than
                // slices of 10.
                if (e.getMessage().contains("Entity Too Large")) {
                    for (PartitionInput partitionInput : dlfInput) {
                        partitionCreateReq.setPartitionInputs(Arrays.asList(partitionInput));
                        Utils.callWithRetry(() -> {
                            return dlfClient.batchCreatePartitions(partitionCreateReq);
                        }, 2, false, compareResult);
                    }
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            compareResult.setSuccess(false);
            compareResult.setErrorMsg(e.getMessage());
            log.error("convert error", e);
        }
        // Added after the work, so one result per call describes the whole group, whether it
        // succeeded or failed.
        compareResultList.add(compareResult);
        log.info("finish create partition " + partitionKeys);
    }

    /**
     * Producer and consumer for updating partitions present in both catalogs. This thread compares
     * groups of up to 200 partitions and queues only those that differ. Two consumer threads send
     * each queued batch to DLF as a batch update.
     */
    @SneakyThrows
    private void compareAndUpdatePartitions(Client dlfClient, GlueClient glueClient, String dbName,
                                            String tblName, Set<List<String>> intersectParts, List<CompareResult> compareResultList) {
        // Smaller than the 400 used for creation, because each group is fetched from both Glue and
        // DLF before anything is queued.
        int fetchGroup = 200;
        BlockingQueue<List<PartitionInput>> queue = new ArrayBlockingQueue<>(20);
        AtomicBoolean producerFinish = new AtomicBoolean(false);

        // Same loop and exit rule as the consumer in createDlfPartition. It stops once
        // producerFinish is set and the queue is empty, and it re-checks every 10 seconds.
        Callable<Void> consumer = () -> {
            while (!producerFinish.get() || !queue.isEmpty()) {
                try {
                    List<PartitionInput> inputList = queue.poll(10, TimeUnit.SECONDS);
                    if (inputList != null) {
                        log.info("batchUpdatePartitions " + inputList.hashCode());
                        List<List<String>> partitionKeys = new ArrayList<>();
                        for (PartitionInput partitionInput : inputList) {
                            partitionKeys.add(partitionInput.getValues());
                        }
                        CompareResult compareResult =
                                new CompareResult(dbName + "." + tblName + "." + partitionKeys.toString(),
                                        MetaType.partition.name(), DiffType.needUpdate.name());
                        // The update carries the converted Glue definitions of only the partitions
                        // that compareDifferentPartition found to differ.
                        BatchUpdatePartitionsRequest partitionUpdateReq = new BatchUpdatePartitionsRequest();
                        partitionUpdateReq.setCatalogId(dlfCatalog);
                        partitionUpdateReq.setDatabaseName(dbName);
                        partitionUpdateReq.setTableName(tblName);
                        partitionUpdateReq.setPartitionInputs(inputList);

                        try {
                            // Added before the call, so a failed update still shows up with its
                            // error.
                            compareResultList.add(compareResult);
                            Utils.callWithRetry(() -> {
                                return dlfClient.batchUpdatePartitions(partitionUpdateReq);
                            }, 2, true, compareResult);

                        } catch (Exception e) {
                            compareResult.setSuccess(false);
                            compareResult.setErrorMsg(e.getMessage());
                            log.error("convert error", e);
                        }
                        log.info("batchUpdatePartitions success " + inputList.hashCode());
                    }
                } catch (InterruptedException ignore) {
                }
            }
            log.info("consumer thread finish");
            return null;
        };
        FutureTask<Void> futureTask1 = new FutureTask<>(consumer);
        FutureTask<Void> futureTask2 = new FutureTask<>(consumer);
        new Thread(futureTask1).start();
        new Thread(futureTask2).start();

        List<PartitionValueList> awsParValues = new ArrayList<>();
        List<BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList>
                dlfParValues = new ArrayList<>();
        try {
            // Groups the shared partitions into lists of up to 200. For example, 450 shared
            // partitions are compared as 200, 200 and 50.
            for (List<String> partitionKeys : intersectParts) {
                awsParValues.add(PartitionValueList.builder().values(partitionKeys).build());
                BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList dlfParVal =
                        new BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList();
                dlfParVal.setValues(partitionKeys);
                dlfParValues.add(dlfParVal);
                if (awsParValues.size() >= fetchGroup) {
                    compareDifferentPartition(dlfClient, glueClient, dbName, tblName,
                            awsParValues, dlfParValues, queue, compareResultList);
                    awsParValues = new ArrayList<>();
                    dlfParValues = new ArrayList<>();
                }
            }
            if (awsParValues.size() > 0) {
                compareDifferentPartition(dlfClient, glueClient, dbName, tblName, awsParValues,
                        dlfParValues, queue, compareResultList);
            }
        } finally {
            // Set after the last compareDifferentPartition call, which is the last put into the
            // queue, or when a read fails, so the consumers always stop.
            producerFinish.set(true);
            futureTask1.get();
            futureTask2.get();
        }
    }

    /**
     * For one group, fetches the partitions from Glue, following unprocessed keys, and from DLF in
     * one batch get. For each DLF partition it looks up the Glue partition with equal values,
     * queues converted Glue definitions for those that differ, and records failures for any that
     * are missing or fail to compare.
     */
    @SneakyThrows
    private void compareDifferentPartition(Client dlfClient, GlueClient glueClient,
                                           String dbName, String tblName,
                                           List<PartitionValueList> awsParValues,
                                           List<BatchGetPartitionsRequest.BatchGetPartitionsRequestPartitionValueList> dlfParValues,
                                           BlockingQueue<List<PartitionInput>> queue, List<CompareResult> compareResultList) {
        // Keyed by value list, so a DLF partition finds its Glue counterpart by equal values. List
        // equality is by element, so [us, 01] matches any list holding the same strings in the
        // same order.
        Map<List<String>, software.amazon.awssdk.services.glue.model.Partition> glueParMap = new HashMap<>();
        while (CollectionUtils.isNotEmpty(awsParValues)) {
            BatchGetPartitionRequest batchGetPartitionRequest = BatchGetPartitionRequest
                    .builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .tableName(tblName)
                    .partitionsToGet(awsParValues)
                    .build();
            BatchGetPartitionResponse gluePars =
                    Utils.callWithRetry(() -> {
                        return glueClient.batchGetPartition(batchGetPartitionRequest);
                    }, 3, false);
            for (software.amazon.awssdk.services.glue.model.Partition partition : gluePars.partitions()) {
                glueParMap.put(partition.values(), partition);
            }
            awsParValues = gluePars.unprocessedKeys();
        }
        // DLF is read only once per group, with no unprocessed-key loop. The iteration below
        // covers only the partitions DLF returns.
        BatchGetPartitionsRequest batchGetPartitionsRequest = new BatchGetPartitionsRequest();
        batchGetPartitionsRequest.setCatalogId(dlfCatalog);
        batchGetPartitionsRequest.setDatabaseName(dbName);
        batchGetPartitionsRequest.setTableName(tblName);
        batchGetPartitionsRequest.setPartitionValueList(dlfParValues);
        BatchGetPartitionsResponse dlfPars =
                Utils.callWithRetry(() -> {
                    return dlfClient.batchGetPartitions(batchGetPartitionsRequest);
                }, 3, false);
        List<PartitionInput> partitionInputList = new ArrayList<>();
        for (Partition partition : dlfPars.getBody().getPartitions()) {
            CompareResult compareResult =
                    new CompareResult(dbName + "." + tblName + "." + partition.getValues(),
                            MetaType.partition.name(), DiffType.needUpdate.name());
            // A partition listed on both sides earlier but not returned by Glue now gets a failed
            // result, and nothing is written for it.
            if (glueParMap.get(partition.getValues()) == null) {
                compareResult.setSuccess(false);
                compareResult.setErrorMsg("aws partition not found!");
                compareResultList.add(compareResult);
                continue;
            }
            try {
                // Here isEqual returns a boolean. Only partitions that compare unequal are
                // converted and queued.
                if (!GlueDLFConverter.isEqual(glueParMap.get(partition.getValues()), partition, locationConvertMap)) {
                    PartitionInput dlfPartition = GlueDLFConverter.glue2DLFPartition(
                            glueParMap.get(partition.getValues()), locationConvertMap);
                    log.info("different partition found {}", partition.getValues());
                    partitionInputList.add(dlfPartition);
                }
            } catch (Exception e) {
                // A comparison or conversion error records a failed result for that partition
                // alone. The rest of the group is still queued.
                log.error("convert error", e);
                compareResult.setSuccess(false);
                compareResult.setErrorMsg(e.getMessage());
                compareResultList.add(compareResult);
            }
        }
        // Queues one batch per group. A group where every partition matched puts nothing on the
        // queue.
        if (partitionInputList.size() > 0) {
            queue.put(partitionInputList);
            log.info("put into queue {}", partitionInputList.hashCode());
        }
    }

    /**
     * Deletes DLF-only partitions synchronously, in batches of up to 2000 value lists. For
     * example, 4500 partitions become deletes of 2000, 2000 and 500.
     */
    private void dropDlfPartition(Client dlfClient, String dbName, String tblName,
                                  Set<List<String>> dlfNewKeys, List<CompareResult> compareResultList) {
        int fetchGroup = 2000;
        List<BatchDeletePartitionsRequest.BatchDeletePartitionsRequestPartitionValueList> dlfParValues = new ArrayList<>();
        for (List<String> dlfNewKey : dlfNewKeys) {
            BatchDeletePartitionsRequest.BatchDeletePartitionsRequestPartitionValueList valList =
                    new BatchDeletePartitionsRequest.BatchDeletePartitionsRequestPartitionValueList();
            valList.setValues(dlfNewKey);
            dlfParValues.add(valList);
            // A full group is sent right away and a new list started. The remaining tail is sent
            // after the loop.
            if (dlfParValues.size() >= fetchGroup) {
                dropDlfPartitions(dlfClient, glueClient, dbName, tblName, dlfParValues, compareResultList);
                dlfParValues = new ArrayList<>();
            }
        }
        if (dlfParValues.size() > 0) {
            dropDlfPartitions(dlfClient, glueClient, dbName, tblName, dlfParValues, compareResultList);
        }
    }

    /**
     * Deletes one batch of partitions by value list, with one result for the whole batch.
     */
    private void dropDlfPartitions(Client dlfClient, GlueClient glueClient,
                                   String dbName, String tblName,
                                   List<BatchDeletePartitionsRequest.BatchDeletePartitionsRequestPartitionValueList> dlfParValues, List<CompareResult> compareResultList) {
        List<List<String>> partitionKeys = new ArrayList<>();
        for (BatchDeletePartitionsRequest.BatchDeletePartitionsRequestPartitionValueList partitionValue : dlfParValues) {
            partitionKeys.add(partitionValue.getValues());
        }
        CompareResult compareResult =
                new CompareResult(dbName + "." + tblName + "." + partitionKeys, MetaType.partition.name(), DiffType.dlfNew.name());
        try {
            BatchDeletePartitionsRequest deletePartitionRequest = new BatchDeletePartitionsRequest();
            deletePartitionRequest.setCatalogId(dlfCatalog);
            deletePartitionRequest.setDatabaseName(dbName);
            deletePartitionRequest.setTableName(tblName);
            // The request is flagged ifExists. The batch name on the result lists every value list
            // in it.
            deletePartitionRequest.setIfExists(true);
            deletePartitionRequest.setPartitionValueList(dlfParValues);
            Utils.callWithRetry(() -> {
                return dlfClient.batchDeletePartitions(deletePartitionRequest);
            }, 2, true);
        } catch (Exception e) {
            compareResult.setSuccess(false);
            compareResult.setErrorMsg(e.getMessage());
            log.error("convert error", e);
        }
        // Added whether the delete succeeded or not, so every batch appears in the report.
        compareResultList.add(compareResult);
        log.info("finish delete partition " + partitionKeys);
    }
}
