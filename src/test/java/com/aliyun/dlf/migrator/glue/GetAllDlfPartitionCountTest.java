/*
 * Runs GetAllDlfPartitionCount against a seeded stub with database, table-prefix and partition
 * filters, then reads each output folder's part file and compares its sorted rows.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

class GetAllDlfPartitionCountTest {

    @Test
    void countsBothCatalogsUnderTheSameRulesAndNamesTheDifferences() throws Exception {
        try (CloudStub stub = new CloudStub(CloudStub.resource("count-seed.json")); CloudStub.LogCapture log = new CloudStub.LogCapture()) {
            Path out = Files.createTempDirectory("count");
            // Only databases a and b are counted, tables starting with tmp_ are skipped, and a.t3
            // counts only the Glue partitions with n >= 10.
            Properties properties = stub.properties("aws.databases", "a,b", "aws.table.filter.prefix", "tmp_",
                    "aws.partition.filter.a.t3", "n >= 10", "result.output.path", out.toString());
            GetAllDlfPartitionCount.main(new String[]{CloudStub.write(properties)});

            // Row a,3,2,[t2] gives Glue's 3 tables in a, DLF's 2, and t2 as the one only Glue
            // holds. a.t2 then shows null for its DLF count in the partition diff, and a.t3 and b
            // are absent from the diffs because their counts match.
            assertEquals(Arrays.asList("a,3,2,[t2]"), lines(out, "table_count_diff"));
            assertEquals(Arrays.asList("a.t1,3,2,null", "a.t2,0,null,null"), lines(out, "partition_count_diff"));
            assertEquals(Arrays.asList("a,3", "b,1"), lines(out, "glue_table_count"));
            assertEquals(Arrays.asList("a,2", "b,1"), lines(out, "dlf_table_count"));
            assertEquals(Arrays.asList("a.t1,3", "a.t2,0", "a.t3,2", "b.u,1"), lines(out, "glue_partition_count"));
            assertEquals(Arrays.asList("a.t1,2", "a.t3,2", "b.u,1"), lines(out, "dlf_partition_count"));
            log.assertPropertiesLoggedWithoutKeys();
        }
    }

    @SneakyThrows
    private static List<String> lines(Path out, String folder) {
        // Sorted so the checks do not depend on the order of rows in the file.
        return Files.readAllLines(out.resolve(folder).resolve("part-00000")).stream().sorted().collect(Collectors.toList());
    }
}
