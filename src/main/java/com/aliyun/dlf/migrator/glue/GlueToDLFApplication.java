/*
 * Copies metadata from an AWS Glue catalog into an Aliyun DLF catalog as a Spark job. The entry
 * point reads a properties file through the Hadoop filesystem and fills in ${key} placeholders
 * from an optional JSON argument. It then builds both clients and either hands off to the
 * increment app or, in full mode, walks Glue databases page by page, creating each database, its
 * tables and its functions in DLF. Table batches that have partition keys pass through a bounded
 * stage queue to three driver threads, which spread the table names over Spark executors. Each
 * executor task lists partitions and feeds them through a second queue to three writer threads,
 * and finish flags plus waits make every producer outlast its consumers.
 */
package com.aliyun.dlf.migrator.glue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.datalake20200710.Client;
import com.aliyun.datalake20200710.models.BatchCreatePartitionsRequest;
import com.aliyun.datalake20200710.models.BatchCreateTablesRequest;
import com.aliyun.datalake20200710.models.CreateDatabaseRequest;
import com.aliyun.datalake20200710.models.CreateFunctionRequest;
import com.aliyun.datalake20200710.models.DatabaseInput;
import com.aliyun.datalake20200710.models.FunctionInput;
import com.aliyun.datalake20200710.models.PartitionInput;
import com.aliyun.datalake20200710.models.TableInput;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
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
import software.amazon.awssdk.services.glue.model.GetUserDefinedFunctionsRequest;
import software.amazon.awssdk.services.glue.model.GetUserDefinedFunctionsResponse;
import software.amazon.awssdk.services.glue.model.Partition;
import software.amazon.awssdk.services.glue.model.Table;
import software.amazon.awssdk.services.glue.model.UserDefinedFunction;

/**
 * The stage queue and its finish flag are instance state, and the flag is never cleared, so one
 * instance serves a single full-mode run.
 */
public class GlueToDLFApplication implements Serializable {

    private static final Logger log = Logger.getLogger(GlueToDLFApplication.class);

    /**
     * Capacity 3 means the table walk blocks in put once three partition batches are waiting, so
     * listing tables cannot run far ahead of partition copying.
     */
    private BlockingQueue<StageConsumeEntity> stageQueue = new ArrayBlockingQueue<>(3);

    /**
     * Set only in the finally block of glueDatabasesToDLF. Stage consumers leave their loop once
     * it is true and the queue is empty.
     */
    private final AtomicBoolean stageProducerFinish = new AtomicBoolean(false);

    public static void main(String[] args) {
        // args[0] is the properties path and is required. args[1] is an optional JSON object of
        // placeholder values used by readProperties.
        if(args.length<1){
            throw new RuntimeException("please set config file path!");
        }
        String configFile = args[0];
        String configParam = null;
        if(args.length>1){
            configParam = args[1];
        }
        GlueToDLFApplication application = new GlueToDLFApplication();
        application.start(configFile, configParam);
    }

    /**
     * Every Throwable is caught and logged here, so a failed migration still returns normally and
     * logs the finish line. The Glue client is closed in all cases.
     */
    public void start(String propertiesPath, String configParam) {
        GlueClient glueClient = null;
        try {

            // The default parallelism of 50 later decides how parallelize splits a batch of table
            // names when no slice count is given.
            SparkSession spark = SparkSession.builder()
                    .config("spark.default.parallelism", "50")
                    .config("spark.hadoop.validateOutputSpecs", "false")
                    .appName("GlueMigratorApplication")
                    .getOrCreate();

            // Read after the session is built because the file is opened with the session's Hadoop
            // configuration, so any filesystem Hadoop can reach works as the path.
            Properties properties = readProperties(spark, propertiesPath, configParam);

            Logger.getRootLogger().setLevel(Level.INFO);

            log.info("starting...");

            glueClient = Utils.buildGlueClient(properties);
            Client dlfClient = Utils.buildDlfClient(properties);
            // A missing mode gives null, which matches neither branch and ends in the "unknown
            // mode: null" exception, caught just below.
            if("increment".equals(properties.getProperty("mode"))){
                GlueToDLFIncrementApp incrementApp = new GlueToDLFIncrementApp(spark, properties, glueClient, dlfClient, properties.getProperty("aws.catalogId"), properties.getProperty("aliyun.catalogId"));
                incrementApp.glueDatabasesToDLF();
            }else if("full".equals(properties.getProperty("mode"))){
                glueDatabasesToDLF(spark, properties, glueClient, dlfClient, properties.getProperty("aws.catalogId"), properties.getProperty("aliyun.catalogId"));
            }else{
                throw new RuntimeException("unknown mode: " + properties.getProperty("mode"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("GlueToDLFApplication fail", t);
        } finally {
            if (glueClient != null) {
                glueClient.close();
            }
        }
        log.info("finish GlueToDLFApplication");
    }

    /**
     * SneakyThrows lets the checked exceptions from FutureTask.get escape without a throws clause.
     */
    @SneakyThrows
    private void glueDatabasesToDLF(
            SparkSession spark,
            Properties properties,
            GlueClient glueClient,
            Client dlfClient,
            String glueCatalog,
            String dlfCatalog
    ) {

        Callable<Void> stageConsumerCallable = () -> {
            log.info("begin stageConsumerCallable");
            while (true) {
                // The exit test runs before each poll. A thread already inside poll can wait up to
                // 30 seconds after the flag is set before it sees it.
                if (stageProducerFinish.get() && stageQueue.isEmpty()) {
                    break;
                }
                try {
                    // The timed poll, rather than take, is what lets an idle consumer loop back
                    // and notice the finish flag.
                    StageConsumeEntity entity = stageQueue.poll(30, TimeUnit.SECONDS);
                    if (entity != null) {
                        // Wraps the session's existing SparkContext on the driver. The foreach
                        // below blocks this thread until every table in the batch has been handled
                        // on the executors.
                        JavaSparkContext jsc = new JavaSparkContext(entity.getSpark().sparkContext());
                        JavaRDD<String> tblsRDD = jsc.parallelize(entity.getTblNames());
                        // Runs on the executors, so the lambda, the entity and this application
                        // instance are serialized. That is why both classes implement
                        // Serializable.
                        tblsRDD.foreach(
                                tblName -> gluePartitionsToDLF(entity.getProperties(), tblName, entity.getDbName(), entity.getGlueCatalog(), entity.getDlfCatalog())
                        );
                        log.info("batchCreateTablePartitions success");
                    }
                } catch (Throwable e) {
                    log.error("consumer error", e);
                }
            }
            log.info("finish stageConsumerCallable");
            return null;
        };

        // One callable is wrapped in three tasks, each on its own thread, so up to three table
        // batches are copied to DLF at the same time.
        FutureTask<Void> futureTask1 = new FutureTask<>(stageConsumerCallable);
        FutureTask<Void> futureTask2 = new FutureTask<>(stageConsumerCallable);
        FutureTask<Void> futureTask3 = new FutureTask<>(stageConsumerCallable);

        new Thread(futureTask1).start();
        new Thread(futureTask2).start();
        new Thread(futureTask3).start();

        // An empty list means every database is copied. Names come from a plain comma split, so
        // they must match exactly, spaces included.
        List<String> inputDatabaseList = new ArrayList<String>();
        String awsDbs = properties.getProperty("aws.databases");
        if(StringUtils.isNotBlank(awsDbs)) {
            inputDatabaseList = Arrays.asList(awsDbs.split(","));
        }

        String nextToken = null;
        try {
            do {
                // Pages hold at most 200 databases, and the next token drives the do-while.
                GetDatabasesRequest dbRequest = GetDatabasesRequest.builder().catalogId(glueCatalog).nextToken(nextToken).maxResults(200).build();
                GetDatabasesResponse dbs = Utils.callWithRetry(() -> {
                    return glueClient.getDatabases(dbRequest);
                }, 2, false);
                // A page without a database list ends the walk early. The finally block still
                // releases the consumers.
                if(!dbs.hasDatabaseList()){
                    break;
                }
                nextToken = dbs.nextToken();

                for (Database database : dbs.databaseList()) {

                    if(inputDatabaseList.size()>0 && !inputDatabaseList.contains(database.name())){
                        continue;
                    }

                    log.info("begin transform database " + database.name());
                    // location.convertMap is passed unchanged to every converter call, so
                    // databases, tables, partitions and functions all get the same location
                    // mapping.
                    DatabaseInput dbInput = GlueDLFConverter.glue2DLFDatabase(database, properties.getProperty("location.convertMap"));

                    CreateDatabaseRequest createDatabaseRequest = new CreateDatabaseRequest();
                    createDatabaseRequest.setCatalogId(dlfCatalog);
                    createDatabaseRequest.setDatabaseInput(dbInput);
                    Utils.callWithRetry(() -> {
                        return dlfClient.createDatabase(createDatabaseRequest);
                    }, 2, true);
                    log.info("finish transform database " + database.name());
                    // Tables are created before functions in each database. Partitions are only
                    // queued here, so they may land in DLF after the functions.
                    glueTablesToDLF(spark, properties, glueClient, dlfClient, database.name(), glueCatalog, dlfCatalog);

                    glueFunctionsToDLF(properties, glueClient, dlfClient, database.name(), glueCatalog, dlfCatalog);
                }
                log.info("glueDatabasesToDLF success");
            } while (!StringUtils.isBlank(nextToken));
        } finally {
            // Set after every database page has been walked, or when the walk fails, so the
            // consumers always stop. The get calls then wait until all three consumers have
            // drained the stage queue.
            stageProducerFinish.set(true);
            futureTask1.get();
            futureTask2.get();
            futureTask3.get();
        }
    }

    /**
     * Lists functions 100 at a time with the pattern ".*", which matches every name. The listing
     * call is made directly, without callWithRetry, so a Glue error stops the whole database walk.
     */
    private void glueFunctionsToDLF(Properties properties, GlueClient glueClient, Client dlfClient, String dbName, String glueCatalog, String dlfCatalog) {
        String nextToken = null;
        do {
            GetUserDefinedFunctionsRequest request = GetUserDefinedFunctionsRequest.builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .pattern(".*")
                    .maxResults(100)
                    .nextToken(nextToken)
                    .build();
            GetUserDefinedFunctionsResponse result = glueClient.getUserDefinedFunctions(request);
            // A page with no functions ends the loop, and the next token is read only after the
            // page has been copied.
            if(!result.hasUserDefinedFunctions()){
                break;
            }
            for (UserDefinedFunction userDefinedFunction : result.userDefinedFunctions()) {
                FunctionInput fcInput = GlueDLFConverter.glue2DLFFunction(userDefinedFunction, properties.getProperty("location.convertMap"));

                CreateFunctionRequest functionRequest = new CreateFunctionRequest();
                functionRequest.setCatalogId(dlfCatalog);
                functionRequest.setDatabaseName(dbName);
                functionRequest.setFunctionInput(fcInput);
                Utils.callWithRetry(() -> {
                    return dlfClient.createFunction(functionRequest);
                }, 2, true);
                log.info("finish transform function " + userDefinedFunction.functionName());
            }
            nextToken = result.nextToken();
        }while (!StringUtils.isBlank(nextToken));
    }

    /**
     * SneakyThrows lets the IOException from opening or reading the file escape unchecked.
     */
    @SneakyThrows
    private Properties readProperties(SparkSession spark, String path, String configParam) {
        Properties properties = new Properties();
        // read file through the hadoop filesystem
        Path pt = new Path(path);
        FileSystem fs = pt.getFileSystem(spark.sparkContext().hadoopConfiguration());
        try (InputStream inputStream = fs.open(pt)) {
            properties.load(inputStream);
        }

        if(configParam != null){
            JSONObject configParamMap = JSON.parseObject(configParam);
            // stringPropertyNames returns a set that is not backed by the Properties, so calling
            // setProperty inside this loop does not disturb the iteration.
            Set<String> propertyNames = properties.stringPropertyNames();
            for (String key : propertyNames) {
                String val = properties.getProperty(key);
                if(val != null){
                    String newVal = val;
                    for(Map.Entry<String, Object> paramEntry : configParamMap.entrySet()){
                        newVal = newVal.replace("${"+paramEntry.getKey()+"}", paramEntry.getValue().toString());
                    }
                    properties.setProperty(key, newVal);
                }
            }
        }

        log.info("properties:"+Utils.toLogString(properties));
        return properties;
    }

    /**
     * Called once per database while the stage consumers run. A full stage queue blocks this
     * method, and so the database walk, in put.
     */
    @SneakyThrows
    private void glueTablesToDLF(
            SparkSession spark,
            Properties properties,
            GlueClient glueClient, Client dlfClient,
            String dbName,
            String glueCatalog,
            String dlfCatalog
    ) {

        // The prefix list excludes tables. With "tmp_,bak_", a table named tmp_orders is skipped,
        // while orders is copied.
        String tableFilterPrefix = properties.getProperty("aws.table.filter.prefix");
        String[] tableFilterPrefixArr = null;
        if(StringUtils.isNotBlank(tableFilterPrefix)){
            tableFilterPrefixArr = tableFilterPrefix.split(",");
        }

        String nextToken = null;
        do {
            GetTablesRequest tableRequest = GetTablesRequest.builder()
                    .catalogId(glueCatalog)
                    .databaseName(dbName)
                    .nextToken(nextToken)
                    .maxResults(300).build();

            GetTablesResponse tables = Utils.callWithRetry(() -> {
                return glueClient.getTables(tableRequest);
            }, 2, false);
            if(!tables.hasTableList()){
                break;
            }
            nextToken = tables.nextToken();

            BatchCreateTablesRequest request = new BatchCreateTablesRequest();
            List<TableInput> targets = new ArrayList<TableInput>();
            request.setTableInputs(targets);
            List<String> tblNames = new ArrayList<String>();
            // The label lets a prefix match in the inner loop skip straight to the next table.
            out:
            for (Table table : tables.tableList()) {

                if(tableFilterPrefixArr != null) {
                    for(String prefix : tableFilterPrefixArr) {
                        if(table.name().startsWith(prefix)){
                            continue out;
                        }
                    }
                }

                // transform table
                log.info("transform table " + dbName + "." + table.name());
                TableInput dlfInputTable = GlueDLFConverter.glue2DLFTable(table, properties.getProperty("location.convertMap"));
                targets.add(dlfInputTable);
                // Only tables with partition keys go to the partition stage. Tables without them
                // are finished by the batch create alone.
                if(CollectionUtils.isNotEmpty(table.partitionKeys())){
                    tblNames.add(table.name());
                }
            }
            request.setDatabaseName(dbName);
            request.setCatalogId(dlfCatalog);

            request.setIfNotExists(true);
            // The batch is sent even when every table on the page was filtered out, in which case
            // the list is empty.
            Utils.callWithRetry(() -> {
                return dlfClient.batchCreateTables(request);
            }, 2, true);
            log.info("batchCreateTables success");

            if(tblNames.size()>0){
                // transform partition
                StageConsumeEntity entity = new StageConsumeEntity(tblNames, properties, dbName, glueCatalog, dlfCatalog, spark);
                // The tables of this page are created before their names are queued, so partition
                // copying never starts on a table that does not exist yet.
                stageQueue.put(entity);
            }
        } while (!StringUtils.isBlank(nextToken));
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the enclosing application
     * and is serialized with it when the foreach closure goes to the executors. Lombok supplies
     * the getters used by the consumer.
     */
    @Data
    @AllArgsConstructor
    class StageConsumeEntity implements Serializable {
        List<String> tblNames;
        Properties properties;
        String dbName;
        String glueCatalog;
        String dlfCatalog;
        SparkSession spark;
    }

    /**
     * Runs on a Spark executor once per partitioned table. It builds its own Glue and DLF clients
     * from the shipped properties instead of using the driver's clients.
     */
    @SneakyThrows
    private void gluePartitionsToDLF(
            Properties properties,
            String tblName,
            String dbName,
            String glueCatalog,
            String dlfCatalog
    ) {

        GlueClient glueClient = Utils.buildGlueClient(properties);
        Client dlfClient = Utils.buildDlfClient(properties);

        // Holds at most 10 batches of up to 500 partitions each. Listing blocks in put when the
        // writers fall that far behind.
        BlockingQueue<BatchCreatePartitionsRequest> queue = new ArrayBlockingQueue<>(10);
        final AtomicBoolean producerFinish = new AtomicBoolean(false);

        // An exception from callWithRetry is logged and the writer goes on with the next batch.
        // The short poll lets idle writers see the finish flag soon, since the task waits for them.
        Runnable consumer = () -> {
            // A writer stops only when listing is finished and the queue is empty, so no queued
            // batch is left unsent.
            while (true) {
                if (producerFinish.get() && queue.isEmpty()) {
                    break;
                }
                try {
                    BatchCreatePartitionsRequest batchRequest = queue.poll(1, TimeUnit.SECONDS);
                    if (batchRequest != null) {
                        log.info("batchCreatePartitions " + batchRequest.hashCode());
                        // This call allows 3 attempts, where the table and database calls allow 2.
                        Utils.callWithRetry(() -> {
                            return dlfClient.batchCreatePartitions(batchRequest);
                        }, 3, true);
                        log.info("batchCreatePartitions success " + batchRequest.hashCode());
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    log.error("batchCreatePartitions fail " + dbName + "." + tblName, e);
                }
            }
            log.info("consumer thread finish");
        };
        // Three writers per table task, each sharing this task's DLF client and queue.
        Thread consumerThread1 = new Thread(consumer);
        consumerThread1.start();
        Thread consumerThread2 = new Thread(consumer);
        consumerThread2.start();
        Thread consumerThread3 = new Thread(consumer);
        consumerThread3.start();

        // An optional Glue filter expression per table, under a key such as
        // aws.partition.filter.sales.orders. When the key is absent the expression is null and all
        // partitions are listed.
        String expression = properties.getProperty("aws.partition.filter." + dbName +"." + tblName);
        String nextToken = null;
        try {
            do {
                GetPartitionsRequest parRequest = GetPartitionsRequest.builder()
                        .catalogId(glueCatalog).databaseName(dbName)
                        .tableName(tblName)
                        .expression(expression)
                        .nextToken(nextToken)
                        .maxResults(500).build();
                // Pages hold at most 500 partitions, and each page becomes exactly one DLF batch
                // request.
                GetPartitionsResponse partitions = Utils.callWithRetry(() -> {
                    return glueClient.getPartitions(parRequest);
                }, 2, false);

                // A page without partitions ends the listing. The finally block still stops and
                // joins the writers.
                if(!partitions.hasPartitions()){
                    break;
                }
                nextToken = partitions.nextToken();

                BatchCreatePartitionsRequest request = new BatchCreatePartitionsRequest();
                List<PartitionInput> targets = new ArrayList<PartitionInput>();
                request.setPartitionInputs(targets);
                for (Partition partition : partitions.partitions()) {
                    PartitionInput parInput = GlueDLFConverter.glue2DLFPartition(partition, properties.getProperty("location.convertMap"));
                    targets.add(parInput);
                }

                // Each request is fully filled in before put, because a writer may take it and
                // send it at once.
                request.setNeedResult(false);
                request.setTableName(tblName);
                request.setDatabaseName(dbName);
                request.setCatalogId(dlfCatalog);
                request.setIfNotExists(true);
                queue.put(request);
                log.info("put partitions request into queue " + dbName+"."+tblName + "  " + request.hashCode());
            } while (!StringUtils.isBlank(nextToken));
        } finally {
            // Set also when listing fails, so the writers always stop. The task ends only after
            // they have sent every queued batch.
            producerFinish.set(true);
            consumerThread1.join();
            consumerThread2.join();
            consumerThread3.join();
            // The Glue client is closed only after the writers have finished, since listing is
            // over by then.
            glueClient.close();
        }
    }
}
