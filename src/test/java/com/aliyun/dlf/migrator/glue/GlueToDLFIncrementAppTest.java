/*
 * Runs GlueToDLFApplication end to end in increment mode against a CloudStub seeded with Glue and
 * DLF catalogs, then checks the saved report rows, the resulting DLF contents and the log. Each
 * run builds properties from the stub and writes them to a file whose path is the only argument to
 * main. The report is read from migrate_result/part-00000 under result.output.path through rows.
 * The last test builds a CompareResult directly to pin the report line format.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

class GlueToDLFIncrementAppTest {

    @Test
    void incrementBringsDlfInStepWithGlueAndASecondRunHasNothingToDo() throws Exception {
        try (CloudStub stub = new CloudStub(CloudStub.resource("increment-seed.json"))) {
            Path out = Files.createTempDirectory("result");
            Properties properties = stub.properties("mode", "increment", "comparePartition", "true",
                    "location.convertMap", "{\"s3://\":\"oss://\"}", "result.output.path", out.toString());
            GlueToDLFApplication.main(new String[]{CloudStub.write(properties)});

            // Partition keys show their values with each comma turned into a space, so the values
            // 2024-01-02 and eu appear as [[2024-01-02  eu]].
            assertEquals(Arrays.asList(
                    "database,legacy,dlfNew,true", "database,logs,glueNew,true", "database,sales,needUpdate,true",
                    "function,mask_email,needUpdate,true", "function,new_fn,glueNew,true", "function,old_fn,dlfNew,true",
                    "function,parse_ua,glueNew,true",
                    "partition,logs.events.[[1]],glueNew,true", "partition,sales.clicks.[[2024-01-01]],glueNew,true",
                    "partition,sales.orders.[[2023-12-31  eu]],dlfNew,true", "partition,sales.orders.[[2024-01-02  eu]],needUpdate,true",
                    "partition,sales.orders.[[2024-01-03  eu]],glueNew,true", "partition,sales.returns.[[2024-01-01]],glueNew,true",
                    "table,logs.events,glueNew,true", "table,sales.clicks,needUpdate,true", "table,sales.customers,needUpdate,true",
                    "table,sales.old_stuff,dlfNew,true", "table,sales.returns,glueNew,true"), rows(out));
            CloudStub.assertDlfMatchesGlue(properties);

            // The second run writes to its own directory, so the empty result is read from its
            // report and not from the first run's.
            properties.setProperty("result.output.path", out.resolve("second").toString());
            GlueToDLFApplication.main(new String[]{CloudStub.write(properties)});
            assertEquals(Collections.emptyList(), rows(out.resolve("second")));
        }
    }

    @Test
    void compareOnlyListsTheDifferencesAndChangesNothing() throws Exception {
        try (CloudStub stub = new CloudStub(CloudStub.resource("increment-seed.json"));
             CloudStub.LogCapture log = new CloudStub.LogCapture()) {
            Path out = Files.createTempDirectory("result");
            Properties properties = stub.properties("mode", "increment", "compareOnly", "true", "comparePartition", "true",
                    "location.convertMap", "{\"s3://\":\"oss://\"}", "result.output.path", out.toString());
            // The snapshot taken before the run and compared afterwards shows that compareOnly
            // leaves DLF unchanged. The differences then appear only in the log, with partition
            // values still comma separated.
            String before = CloudStub.dlfSnapshot(properties);
            GlueToDLFApplication.main(new String[]{CloudStub.write(properties)});

            assertEquals(before, CloudStub.dlfSnapshot(properties));
            assertEquals(Collections.emptyList(), rows(out));
            assertTrue(log.messages.containsAll(Arrays.asList("glueNew Database: [logs]", "dlfNew Database: [legacy]",
                    "need update Database: {sales=db description not equal:orders v2 orders v1}",
                    "glueNew Function in sales: [new_fn]", "dlfNew Function in sales: [old_fn]",
                    "glueNew Table in sales: [sales.returns]", "dlfNew Table in sales: [sales.old_stuff]",
                    "glueNew Partitions in orders: [[2024-01-03, eu]]", "dlfNew Partitions in orders: [[2023-12-31, eu]]")),
                    log.messages.toString());
        }
    }

    @Test
    void aBatchTooLargeForOneRequestIsSentInPiecesAndReportedSuccessful() throws Exception {
        // Glue holds database d with a forty-partition table, while DLF holds only the database,
        // so the table and all its partitions are new.
        String seed = "{\"glue\":{\"databases\":[{\"Name\":\"d\"}]," + CloudStub.fortyPartitionTable() + "},\"dlf\":{\"databases\":[{\"Name\":\"d\"}]}}";
        // The max-body argument caps the request size, so the forty partitions cannot go in one
        // request.
        try (CloudStub stub = new CloudStub(seed, "--max-body", "8000")) {
            Path out = Files.createTempDirectory("result");
            Properties properties = stub.properties("mode", "increment", "result.output.path", out.toString());
            GlueToDLFApplication.main(new String[]{CloudStub.write(properties)});

            List<String> rows = rows(out);
            // The forty partitions make up one report row whose key lists them all, beside the
            // table row. Sorting puts the partition row first.
            assertEquals(2, rows.size(), rows.toString());
            assertEquals("table,d.t,glueNew,true", rows.get(1));
            assertTrue(rows.get(0).startsWith("partition,d.t.[[") && rows.get(0).endsWith("]],glueNew,true"), rows.get(0));
            CloudStub.assertDlfMatchesGlue(properties);
        }
    }

    @Test
    void compareResultLineKeepsItsSixColumns() {
        // Nulls and empty properties are enough here, because only the formatting of CompareResult
        // is exercised.
        GlueToDLFIncrementApp app = new GlueToDLFIncrementApp(null, new Properties(), null, null, "glue", "dlf");
        GlueToDLFIncrementApp.CompareResult result = app.new CompareResult("db1.t1.[a, b]", "partition", "glueNew");
        // The comma in the name becomes a space, so "[a, b]" prints as "[a  b]" and the line keeps
        // six columns. An unset error message and reason print as null.
        assertEquals("partition,db1.t1.[a  b],glueNew,true,null,null", result.toString());
        result.setSuccess(false);
        result.setErrorMsg("code: 400, \"bad\", value\nnext line");
        result.setCompareReason("reason");
        // In the error message each comma becomes a space, the quotes are dropped and the newline
        // becomes a space, so the six columns survive.
        assertEquals("partition,db1.t1.[a  b],glueNew,false,code: 400  bad  value next line,reason", result.toString());
    }

    /** The first four columns of each saved report row, sorted. */
    @SneakyThrows
    private static List<String> rows(Path out) {
        // A split limit of 5 keeps the first four columns whole and drops the error message and
        // reason. Sorting makes the comparison independent of write order.
        return Files.readAllLines(out.resolve("migrate_result/part-00000")).stream()
                .map(line -> String.join(",", Arrays.asList(line.split(",", 5)).subList(0, 4)))
                .sorted().collect(Collectors.toList());
    }
}
