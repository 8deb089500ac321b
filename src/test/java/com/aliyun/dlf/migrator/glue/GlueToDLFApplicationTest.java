/*
 * Runs GlueToDLFApplication's main against seeded stubs and checks the DLF result, the log lines
 * the run writes, and how it handles a bad start. Each test uses CloudStub's LogCapture to find or
 * count messages such as "finish GlueToDLFApplication".
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;

class GlueToDLFApplicationTest {

    @Test
    void fullCopyTakesWhatTheRulesKeepAndARerunChangesNothing() throws Exception {
        try (CloudStub stub = new CloudStub(new String(Files.readAllBytes(Paths.get("stubs/example-seed.json"))));
             CloudStub.LogCapture log = new CloudStub.LogCapture()) {
            // The file holds ${mode}, and the JSON second argument to main supplies full for it.
            Properties properties = stub.properties("mode", "${mode}",
                    "aws.databases", "sales,logs",
                    "aws.table.filter.prefix", "tmp_",
                    "aws.partition.filter.sales.orders", "dt >= '2024-01-02'",
                    "location.convertMap", "{\"s3://lake-bucket/\":\"oss://lake-bucket/\"}");
            String file = CloudStub.write(properties);

            GlueToDLFApplication.main(new String[]{file, "{\"mode\":\"full\"}"});
            CloudStub.assertDlfMatchesGlue(properties);
            String afterFirstRun = CloudStub.dlfSnapshot(properties);
            // This partition passes the dt filter, and its location went through convertMap.
            assertTrue(afterFirstRun.contains("oss://lake-bucket/warehouse/sales.db/orders/dt=2024-01-02/region=eu"));

            GlueToDLFApplication.main(new String[]{file, "{\"mode\":\"full\"}"});
            // A second full run must leave DLF's snapshot unchanged, and each of the two runs logs
            // one finish.
            assertEquals(afterFirstRun, CloudStub.dlfSnapshot(properties));
            assertEquals(2, log.messages.stream().filter("finish GlueToDLFApplication"::equals).count());
            assertFalse(log.messages.stream().anyMatch(m -> m.startsWith("GlueToDLFApplication fail")));
            log.assertPropertiesLoggedWithoutKeys();
        }
    }

    @Test
    void failedWritesAreLoggedAndAFailedCreateStillStopsTheStageConsumers() {
        // The 9000-character class name and the forty partitions both exceed the 8000-byte bodies
        // the stub accepts here.
        String seed = "{\"glue\":{\"databases\":[{\"Name\":\"d\"}]," + CloudStub.fortyPartitionTable()
                + ",\"functions\":[{\"FunctionName\":\"f\",\"DatabaseName\":\"d\",\"ClassName\":\"" + StringUtils.repeat("C", 9000) + "\"}]}}";
        try (CloudStub stub = new CloudStub(seed, "--max-body", "8000"); CloudStub.LogCapture log = new CloudStub.LogCapture()) {
            GlueToDLFApplication.main(new String[]{CloudStub.write(stub.properties("mode", "full"))});
            assertTrue(log.messages.stream().anyMatch(m -> m.startsWith("batchCreatePartitions fail d.t")), log.messages.toString());
            // Even with failed creates, each of the three stage consumers logs its finish, and the
            // run ends with a fail line.
            assertEquals(3, log.messages.stream().filter("finish stageConsumerCallable"::equals).count(), log.messages.toString());
            assertTrue(log.messages.stream().anyMatch(m -> m.startsWith("GlueToDLFApplication fail")), log.messages.toString());
        }
    }

    @Test
    void wrongStartIsRefusedOrLogged() {
        // Without a config path, main throws instead of logging.
        RuntimeException noArgs = assertThrows(RuntimeException.class, () -> GlueToDLFApplication.main(new String[0]));
        assertEquals("please set config file path!", noArgs.getMessage());

        try (CloudStub stub = new CloudStub("{}"); CloudStub.LogCapture log = new CloudStub.LogCapture()) {
            GlueToDLFApplication.main(new String[]{CloudStub.write(stub.properties("mode", "copy"))});
            int unknown = log.messages.indexOf("GlueToDLFApplication fail unknown mode: copy");
            assertTrue(unknown >= 0, log.messages.toString());
            // The finish line comes right after the failure line, so finish is logged even for an
            // unknown mode.
            assertEquals(unknown + 1, log.messages.indexOf("finish GlueToDLFApplication"), log.messages.toString());
        }
    }
}
