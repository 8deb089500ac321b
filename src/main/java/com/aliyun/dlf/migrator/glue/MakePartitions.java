/*
 * Bulk-creates three-level partitions (date, etype, sv) for one table in DLF, and can also copy
 * one sample data object into each partition's directory in OSS. main builds a DLF client from
 * system properties and picks a routine by argument count: two or more arguments run the
 * partition-plus-copy routine, fewer run the partition-only routine. Both routines walk
 * consecutive dates. For each date they build 4000 partition inputs from the same JSON template
 * and push them to DLF in four batch calls. The copy routine then queues each partition's object
 * directory and drains the queue with ten threads before moving to the next date.
 */
package com.aliyun.dlf.migrator.glue;

import com.alibaba.fastjson.JSON;
import com.aliyun.datalake20200710.Client;
import com.aliyun.datalake20200710.models.BatchCreatePartitionsRequest;
import com.aliyun.datalake20200710.models.BatchCreatePartitionsResponse;
import com.aliyun.datalake20200710.models.PartitionInput;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.teaopenapi.models.Config;
import lombok.SneakyThrows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods, and all target settings are local variables of main, so changing the
 * target means editing those values or passing system properties.
 */
public class MakePartitions {

    public static void main(String[] args) {
        // 此处填写DLF服务所在的region
        String regionId="cn-heyuan";
        // DLF的表所在的OSS地址
        String tableLocationPath="oss://demo-bucket-eu-central-1/glue-migrate/user/hive/warehouse/big_metadata.db/big_table_300w/";
        // 此处填写DLF的AccountId
        String catalogId="YOUR_CATALOG_ID";
        // DLF的数据库名
        String database="big_metadata";
        // DLF的表名
        String table="big_table_300w";
        // AccessKey pair from -Daliyun.accessKeyId and -Daliyun.accessKeySecret
        String accessKeyId=System.getProperty("aliyun.accessKeyId");
        String accessKeySecret=System.getProperty("aliyun.accessKeySecret");
        // The client is built before the branch so both routines share it; accessKeyId and
        // accessKeySecret are null when the matching -D properties are not passed.
        Client dlfClient=buildDlfClient(accessKeyId,accessKeySecret,regionId);
        // 不带参数只生成分区；带两个参数（样例数据的Object、Bucket）时同时复制样例数据
        if (args.length>1){
            // args[0] is the sample object's key and args[1] is the bucket used as both copy
            // source and copy destination; any further arguments are ignored.
            makePartitionAndData(dlfClient,accessKeyId,accessKeySecret,regionId,args[0],args[1],tableLocationPath,catalogId,database,table);
        }else{
            // Reached with zero or one argument; a single argument is not used.
            makePartitions(dlfClient,tableLocationPath,catalogId,database,table);
        }
    }

    // 生成大批量的分区数据
    private static void makePartitions(Client dlfClient, String tableLocationPath, String catalogId, String database, String table){

        // 分区日期从2020年9月开始往后生成780天
        Calendar calendar = Calendar.getInstance();
        // Only year and month are set, so the day of month and the time of day stay as read from
        // the current clock when the Calendar was created.
        calendar.set(Calendar.YEAR, 2020); // 这里设置年份
        // Calendar months are zero-based, so 8 is September.
        calendar.set(Calendar.MONTH, 8); // 这里设置月份
        long totalPartition=0;
        // 780 dates times 4000 partitions per date gives 3,120,000 partitions when every batch
        // call succeeds.
        for (int z=0;z<780;z++){
            // The day is advanced before formatting, so the first date is one day after the
            // starting day; a start of 20200915 yields 20200916 first.
            calendar.add(Calendar.DAY_OF_MONTH,1);
            // The yyyyMMdd pattern gives the eight-digit value used both as the first partition
            // value and as the dt= directory name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String date = sdf.format(calendar.getTime());
            System.out.println("date="+date);
            // A new Random per date means the same i draws a different etype on each date.
            Random r=new Random();
            // Each of the four lists ends with 500 etype values times 2 sv values, which is 1000
            // partitions.
            List<PartitionInput> inputList1=new ArrayList<>();
            List<PartitionInput> inputList2=new ArrayList<>();
            List<PartitionInput> inputList3=new ArrayList<>();
            List<PartitionInput> inputList4=new ArrayList<>();
            // 每个日期的分区，第二级分区配置2000个
            for(int i=0;i<2000;i++){
                // Range is i*40000 + [10,000,000, 10,040,000), so always 8 digits: i=0 gives
                // 10,000,000..10,039,999 and i=1999 gives 89,960,000..89,999,999. The random span
                // stays within the 40000 stride, so no two values of i draw the same etype.
                String etype=i*40000+r.nextInt(40000)+10000000+"";
                // 生成第三级分区，每个第二级目录下生成2个第三级目录
                for(int j=1;j<3;j++){
                    // The template is reparsed for every partition, so each PartitionInput is a
                    // distinct object. Only Values and Sd.Location are replaced below; every other
                    // template field, including its own table and database names, is sent as
                    // parsed.
                    String jsonExample = "{\"CatalogId\":\"YOUR_CATALOG_ID\",\"CreateTime\":1670991239,\"DatabaseName\":\"big_metadata\",\"LastAccessTime\":0,\"LastAnalyzedTime\":0,\"Parameters\":{\"transient_lastDdlTime\":\"1670991239\"},\"Sd\":{\"BucketCols\":[],\"Cols\":[{\"Comment\":\" \",\"Id\":\"server_time\",\"Name\":\"server_time\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"ip\",\"Name\":\"ip\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"uuid\",\"Name\":\"uuid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"upload_time\",\"Name\":\"upload_time\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"tz\",\"Name\":\"tz\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"iuid\",\"Name\":\"iuid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"gazj\",\"Name\":\"gazj\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"account_type\",\"Name\":\"account_type\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"account_id\",\"Name\":\"account_id\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"tran_os_ver\",\"Name\":\"tran_os_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"android_ver\",\"Name\":\"android_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"rom_ver\",\"Name\":\"rom_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang_ori\",\"Name\":\"lang_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"brand_ori\",\"Name\":\"brand_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"model_ori\",\"Name\":\"model_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"upload_network\",\"Name\":\"upload_network\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"mcc\",\"Name\":\"mcc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"mnc\",\"Name\":\"mnc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"host_app_id\",\"Name\":\"host_app_id\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"app_id\",\"Name\":\"app_id\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"app_pkg\",\"Name\":\"app_pkg\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"vid\",\"Name\":\"vid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"app_vc\",\"Name\":\"app_vc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"sdk_ver\",\"Name\":\"sdk_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"install_channel\",\"Name\":\"install_channel\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"is_init\",\"Name\":\"is_init\",\"Type\":\"boolean\"},{\"Comment\":\" \",\"Id\":\"tid\",\"Name\":\"tid\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"event\",\"Name\":\"event\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"ts\",\"Name\":\"ts\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"event_network\",\"Name\":\"event_network\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"eparam\",\"Name\":\"eparam\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"country\",\"Name\":\"country\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"country_zh\",\"Name\":\"country_zh\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"model\",\"Name\":\"model\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"brand\",\"Name\":\"brand\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang\",\"Name\":\"lang\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang_zh\",\"Name\":\"lang_zh\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"os_sv\",\"Name\":\"os_sv\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"os_bv\",\"Name\":\"os_bv\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"operator\",\"Name\":\"operator\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"ekey\",\"Name\":\"ekey\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"odid\",\"Name\":\"odid\",\"Type\":\"string\"}],\"Compressed\":false,\"InputFormat\":\"org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat\",\"Location\":\"oss://demo-hz-ack-test/c-13fdc1bcb6711ccf/db/dwd_log_athena_bu_di/dt=20221218/etype=xxxxxxxx/sv=1\",\"NumBuckets\":-1,\"OutputFormat\":\"org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat\",\"Parameters\":{},\"SerDeInfo\":{\"Parameters\":{\"serialization.format\":\"1\"},\"SerializationLib\":\"org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe\"},\"SkewedInfo\":{\"SkewedColNames\":[],\"SkewedColValueLocationMaps\":{},\"SkewedColValues\":[]},\"SortCols\":[],\"StoredAsSubDirectories\":false},\"TableName\":\"dwd_log_athena_bu_di\",\"Values\":[\"20221218\",\"xxxxxxxx\",\"1\"]}";
                    PartitionInput obj = JSON.parseObject(jsonExample, PartitionInput.class);
                    // Values are ordered date, etype, then sv of 1 or 2, which must match the
                    // order of the table's partition keys.
                    obj.setValues(Arrays.asList(date,etype,String.valueOf(j)));
                    // tableLocationPath needs its trailing slash because dt= is appended directly;
                    // date 20200916, etype 10012345 and j 1 give the suffix
                    // dt=20200916/etype=10012345/sv=1.
                    obj.getSd().setLocation(tableLocationPath+ "dt=" + date + "/etype=" + etype + "/sv=" + j);
                    // 把获取的分区配置拆成4份，分4批推送
                    if (i%4==0)
                        inputList1.add(obj);
                    if (i%4==1)
                        inputList2.add(obj);
                    if (i%4==2)
                        inputList3.add(obj);
                    if (i%4==3)
                        inputList4.add(obj);
                }
            }
            // One request object is reused for all four calls; only its partition list changes
            // between them.
            BatchCreatePartitionsRequest request=new BatchCreatePartitionsRequest();
            request.setTableName(table);
            request.setDatabaseName(database);
            request.setCatalogId(catalogId);
            // 每次循环是一个日期分区，把一天的分区分批推送给DLF
            request.setPartitionInputs(inputList1);
            request.setIfNotExists(false);
            request.setNeedResult(false);
            try {
                // If any of the four calls throws, the remaining batches for that date are
                // skipped, the count is not advanced, and the loop moves on to the next date.
                BatchCreatePartitionsResponse result = dlfClient.batchCreatePartitions(request);
                // The response code is only printed; it affects neither the count nor the loop.
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList2);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList3);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList4);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                // Sizes are added only after all four calls return, so the printed total counts
                // partitions sent for dates whose four batches were all submitted.
                totalPartition=totalPartition+inputList1.size();
                totalPartition=totalPartition+inputList2.size();
                totalPartition=totalPartition+inputList3.size();
                totalPartition=totalPartition+inputList4.size();
                System.out.println("partition process count = "+totalPartition);
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }

    }

    // 生成大批量的分区数据，并把样例数据复制到每个分区的OSS目录下
    private static void makePartitionAndData(Client dlfClient, String accessKeyId, String accessKeySecret, String regionId,String exampleData, String bucketName, String tableLocationPath, String catalogId, String database, String table){

        // OSS的访问地址
        String endpoint = System.getProperty("aliyun.oss.endpoint", "https://oss-"+regionId+".aliyuncs.com");
        // 源Bucket 就是DLF数据在OSS中的位置
        String sourceBucketName = bucketName;
        // 源Object 就是DLF样例数据在OSS中的位置
        String sourceKey = exampleData;
        // 目标Bucket
        String destinationBucketName = bucketName;
        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);

        // 分区日期从2022年3月开始往后生成200天
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2022); // 这里设置年份
        // Zero-based month 2 is March; as in the other routine, the day and time come from the
        // current clock.
        calendar.set(Calendar.MONTH, 2); // 这里设置月份
        long totalPartition=0;
        // 200 dates times 4000 partitions gives 800,000 partitions and the same number of object
        // copies.
        for (int z=0;z<200;z++){
            calendar.add(Calendar.DAY_OF_MONTH,1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String date = sdf.format(calendar.getTime());
            System.out.println("date="+date);
            Random r=new Random();
            List<PartitionInput> inputList1=new ArrayList<>();
            List<PartitionInput> inputList2=new ArrayList<>();
            List<PartitionInput> inputList3=new ArrayList<>();
            List<PartitionInput> inputList4=new ArrayList<>();
            // Capacity 5000 exceeds the 4000 locations added per date, so add never throws for
            // lack of room. A fresh queue per date keeps each day's copies apart.
            BlockingQueue<String> locationQueue = new ArrayBlockingQueue<>(5000);
            // 每个日期的分区，第二级分区配置2000个,默认配置里面有个etype参数，所以在一级分区目录下生成2000个目录
            for(int i=0;i<2000;i++){
                // This uses the same etype range as the partition-only routine: eight digits, with
                // one distinct 40000-wide slot per i.
                String etype=i*40000+r.nextInt(40000)+10000000+"";
                // 生成第三级分区，每个第二级目录下生成2个第三级目录
                for(int j=1;j<3;j++){
                    String jsonExample = "{\"CatalogId\":\"YOUR_CATALOG_ID\",\"CreateTime\":1670991239,\"DatabaseName\":\"big_metadata\",\"LastAccessTime\":0,\"LastAnalyzedTime\":0,\"Parameters\":{\"transient_lastDdlTime\":\"1670991239\"},\"Sd\":{\"BucketCols\":[],\"Cols\":[{\"Comment\":\" \",\"Id\":\"server_time\",\"Name\":\"server_time\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"ip\",\"Name\":\"ip\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"uuid\",\"Name\":\"uuid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"upload_time\",\"Name\":\"upload_time\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"tz\",\"Name\":\"tz\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"iuid\",\"Name\":\"iuid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"gazj\",\"Name\":\"gazj\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"account_type\",\"Name\":\"account_type\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"account_id\",\"Name\":\"account_id\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"tran_os_ver\",\"Name\":\"tran_os_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"android_ver\",\"Name\":\"android_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"rom_ver\",\"Name\":\"rom_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang_ori\",\"Name\":\"lang_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"brand_ori\",\"Name\":\"brand_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"model_ori\",\"Name\":\"model_ori\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"upload_network\",\"Name\":\"upload_network\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"mcc\",\"Name\":\"mcc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"mnc\",\"Name\":\"mnc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"host_app_id\",\"Name\":\"host_app_id\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"app_id\",\"Name\":\"app_id\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"app_pkg\",\"Name\":\"app_pkg\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"vid\",\"Name\":\"vid\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"app_vc\",\"Name\":\"app_vc\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"sdk_ver\",\"Name\":\"sdk_ver\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"install_channel\",\"Name\":\"install_channel\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"is_init\",\"Name\":\"is_init\",\"Type\":\"boolean\"},{\"Comment\":\" \",\"Id\":\"tid\",\"Name\":\"tid\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"event\",\"Name\":\"event\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"ts\",\"Name\":\"ts\",\"Type\":\"bigint\"},{\"Comment\":\" \",\"Id\":\"event_network\",\"Name\":\"event_network\",\"Type\":\"int\"},{\"Comment\":\" \",\"Id\":\"eparam\",\"Name\":\"eparam\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"country\",\"Name\":\"country\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"country_zh\",\"Name\":\"country_zh\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"model\",\"Name\":\"model\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"brand\",\"Name\":\"brand\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang\",\"Name\":\"lang\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"lang_zh\",\"Name\":\"lang_zh\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"os_sv\",\"Name\":\"os_sv\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"os_bv\",\"Name\":\"os_bv\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"operator\",\"Name\":\"operator\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"ekey\",\"Name\":\"ekey\",\"Type\":\"string\"},{\"Comment\":\" \",\"Id\":\"odid\",\"Name\":\"odid\",\"Type\":\"string\"}],\"Compressed\":false,\"InputFormat\":\"org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat\",\"Location\":\"oss://demo-hz-ack-test/c-13fdc1bcb6711ccf/db/dwd_log_athena_bu_di/dt=20221218/etype=xxxxxxxx/sv=1\",\"NumBuckets\":-1,\"OutputFormat\":\"org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat\",\"Parameters\":{},\"SerDeInfo\":{\"Parameters\":{\"serialization.format\":\"1\"},\"SerializationLib\":\"org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe\"},\"SkewedInfo\":{\"SkewedColNames\":[],\"SkewedColValueLocationMaps\":{},\"SkewedColValues\":[]},\"SortCols\":[],\"StoredAsSubDirectories\":false},\"TableName\":\"dwd_log_athena_bu_di\",\"Values\":[\"20221218\",\"xxxxxxxx\",\"1\"]}";
                    PartitionInput obj = JSON.parseObject(jsonExample, PartitionInput.class);
                    obj.setValues(Arrays.asList(date,etype,String.valueOf(j)));
                    String location=tableLocationPath+ "dt=" + date + "/etype=" + etype + "/sv=" + j;
                    obj.getSd().setLocation(location);
                    // 去掉"oss://bucket/"前缀，得到OSS中的目录
                    locationQueue.add(location.substring(location.indexOf("/" ,6)+1));
                    // 把获取的分区配置拆成4份，分4批推送
                    if (i%4==0)
                        inputList1.add(obj);
                    // This is the same i%4 split as before, giving 1000 partitions per list.
                    if (i%4==1)
                        inputList2.add(obj);
                    if (i%4==2)
                        inputList3.add(obj);
                    if (i%4==3)
                        inputList4.add(obj);
                }
            }
            // As in the other routine, one request is reused and only its partition list changes
            // between calls.
            BatchCreatePartitionsRequest request=new BatchCreatePartitionsRequest();
            request.setTableName(table);
            request.setDatabaseName(database);
            request.setCatalogId(catalogId);
            // 每次循环是一个日期分区，把一天的分区分批推送给DLF
            request.setPartitionInputs(inputList1);
            request.setIfNotExists(false);
            request.setNeedResult(false);
            try {
                // A throw here also skips this date's copies and its count, because the copy
                // threads start only after all four batches have returned.
                BatchCreatePartitionsResponse result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList2);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList3);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                request.setPartitionInputs(inputList4);
                result = dlfClient.batchCreatePartitions(request);
                System.out.println(result.body.getCode());

                totalPartition=totalPartition+inputList1.size();
                totalPartition=totalPartition+inputList2.size();
                totalPartition=totalPartition+inputList3.size();
                totalPartition=totalPartition+inputList4.size();
                System.out.println("partition process count = "+totalPartition);

                // 10个线程去消费
                Callable<Void> consumer = () -> {
                    // The queue is filled completely before any thread starts, so an empty queue
                    // means the day's work is taken. The timed poll returns null when other
                    // threads took the last items between the isEmpty check and the poll, and that
                    // ends this thread.
                    while (!locationQueue.isEmpty()) {
                        String location = locationQueue.poll(2, TimeUnit.SECONDS);
                        if (location == null) {
                            break;
                        }
                        // Each copy writes the one sample object under the fixed name
                        // part.snappy.parquet in the partition directory, so every partition gets
                        // identical data. An exception here ends this thread's loop and is
                        // rethrown, wrapped in an ExecutionException, by this task's get below.
                        ossClient.copyObject(sourceBucketName, sourceKey, destinationBucketName, location+"/part.snappy.parquet");
                    }
                    return null;
                };

                // All ten tasks wrap the same lambda; it keeps no state besides the shared queue
                // and OSS client.
                FutureTask<Void> futureTask1 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask2 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask3 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask4 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask5 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask6 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask7 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask8 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask9 = new FutureTask<>(consumer);
                FutureTask<Void> futureTask0 = new FutureTask<>(consumer);

                // Each date starts ten new plain threads, one per task, and none of them is
                // reused.
                new Thread(futureTask1).start();
                new Thread(futureTask2).start();
                new Thread(futureTask3).start();
                new Thread(futureTask4).start();
                new Thread(futureTask5).start();
                new Thread(futureTask6).start();
                new Thread(futureTask7).start();
                new Thread(futureTask8).start();
                new Thread(futureTask9).start();
                new Thread(futureTask0).start();

                // The gets wait in turn for all ten tasks before the next date begins. If one
                // throws ExecutionException, the catch below prints it and the loop moves on
                // without waiting for the tasks after it.
                futureTask1.get();
                futureTask2.get();
                futureTask3.get();
                futureTask4.get();
                futureTask5.get();
                futureTask6.get();
                futureTask7.get();
                futureTask8.get();
                futureTask9.get();
                futureTask0.get();

                // This is reached only when every get has returned normally.
                System.out.println("copy finish");

            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
        ossClient.shutdown();

    }
    /**
     * 构建DLF客户端
     */
    @SneakyThrows
    private static Client buildDlfClient(String accessKeyId,String accessKeySecret, String regionId) {
        // @SneakyThrows lets the checked exception from the Client constructor leave this method
        // undeclared, so main calls it without a try block. Both timeouts are 60000.
        int connectTimeout = 60000;
        int readTimeout = 60000;
        Config config = new Config();
        config.accessKeyId = accessKeyId;
        config.accessKeySecret = accessKeySecret;
        // -Daliyun.endpoint and -Daliyun.protocol point the client elsewhere, such as a local stand-in.
        config.endpoint = System.getProperty("aliyun.endpoint", "datalake" + "." + regionId + ".aliyuncs.com");
        // protocol stays null when -Daliyun.protocol is absent; unlike the endpoint, no default is
        // supplied here.
        config.protocol = System.getProperty("aliyun.protocol");
        config.regionId = regionId;
        config.connectTimeout = connectTimeout;
        config.readTimeout = readTimeout;
        // regionId cn-heyuan with no -Daliyun.endpoint gives the endpoint
        // datalake.cn-heyuan.aliyuncs.com.
        Client client = new Client(config);
        return client;
    }
}
