/*
 * Runs MakePartitions as a separate JVM pointed at a CloudStub loaded from
 * stubs/example-seed.json. It then checks the partitions registered in DLF for one day and, in the
 * copy test, the object copied into each partition location. runFirstDay reads the process's
 * merged output until an awaited line appears, then queries DLF, keeping only partitions for the
 * date printed on the first output line. The process is killed in a finally block rather than
 * waited on, and the class-level 300-second timeout also bounds blocking reads.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.datalake20200710.models.Partition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(300)
class MakePartitionsTest {
    private static final String BUCKET = "demo-bucket-eu-central-1";
    /**
     * Every checked partition location is this prefix followed by dt, etype and sv path segments.
     */
    private static final String TABLE_LOCATION = "oss://" + BUCKET + "/glue-migrate/user/hive/warehouse/big_metadata.db/big_table_300w/";

    @Test
    void makesFourThousandPartitionsADay() throws Exception {
        try (CloudStub stub = new CloudStub(new String(Files.readAllBytes(Paths.get("stubs/example-seed.json"))))) {
            List<Partition> firstDay = runFirstDay(stub, "partition process count = 4000");
            assertEquals(4000, firstDay.size());
        }
    }

    @Test
    void copiesTheExampleObjectIntoEveryNewPartition() throws Exception {
        try (CloudStub stub = new CloudStub(new String(Files.readAllBytes(Paths.get("stubs/example-seed.json"))))) {
            // The extra arguments name the example object key and the bucket, and the run waits
            // for the "copy finish" line.
            List<Partition> firstDay = runFirstDay(stub, "copy finish", "glue-migrate/example/part.snappy.parquet", BUCKET);
            HttpClient http = HttpClient.newHttpClient();
            for (Partition partition : firstDay) {
                String key = partition.getSd().getLocation().substring(("oss://" + BUCKET + "/").length()) + "/part.snappy.parquet";
                HttpResponse<String> object = http.send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + stub.port + "/" + BUCKET + "/" + key)).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals("example data file for every synthetic partition\n", object.body(), key);
            }
        }
    }

    /**
     * Starts MakePartitions as its own process against the stand-in, waits for the line, stops it,
     * checks the first day's partitions in DLF and returns them.
     */
    private static List<Partition> runFirstDay(CloudStub stub, String awaited, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test, and its system properties
        // point the DLF and OSS clients at the stub's port over http.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Daliyun.accessKeyId=LTAIEXAMPLE", "-Daliyun.accessKeySecret=secret",
                "-Daliyun.endpoint=127.0.0.1:" + stub.port, "-Daliyun.protocol=http",
                "-Daliyun.oss.endpoint=http://127.0.0.1:" + stub.port, MakePartitions.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means log lines are read from the same single stream as the
        // printed lines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> lines = new ArrayList<>();
            // A null line means the process ended before the awaited line, which fails with the
            // lines read so far.
            do {
                lines.add(out.readLine());
                assertNotNull(lines.get(lines.size() - 1), "ended early: " + lines);
            } while (!awaited.equals(lines.get(lines.size() - 1)));
            // Output is expected to be the date line, four OK lines, then the count line. When
            // that count line is the awaited one, the loop stops at index 5, so subList(1, 6) is
            // in range.
            assertEquals(Arrays.asList("OK", "OK", "OK", "OK", "partition process count = 4000"), lines.subList(1, 6));
            String date = lines.get(0).replace("date=", "");
            // The first line reads "date=" plus eight digits starting with 20.
            assertTrue(date.matches("20\\d{6}"), date);

            Properties properties = stub.properties();
            // dlfPartitions returns a map, and its values are filtered on the first partition
            // value matching the printed date.
            List<Partition> firstDay = CloudStub.dlfPartitions(Utils.buildDlfClient(properties), properties, "big_metadata", "big_table_300w")
                    .values().stream().filter(p -> p.getValues().get(0).equals(date)).collect(Collectors.toList());
            for (Partition partition : firstDay) {
                List<String> values = partition.getValues();
                // The second value is eight digits and the third is 1 or 2, and these form the
                // etype and sv segments of the location.
                assertTrue(values.get(1).matches("\\d{8}") && values.get(2).matches("[12]"), values.toString());
                assertEquals(TABLE_LOCATION + "dt=" + date + "/etype=" + values.get(1) + "/sv=" + values.get(2), partition.getSd().getLocation());
            }
            return firstDay;
        } finally {
            process.destroyForcibly();
        }
    }
}
