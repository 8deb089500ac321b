/*
 * Pins the contract of Utils.callWithRetry. A call is tried once plus the given retry count, and
 * the last exception propagates as the same object. With the ignore-exists flag set, an "already
 * exists" failure returns null without a retry and is recorded on the passed CompareResult.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void callWithRetryTriesOncePlusRetryTimesAndRethrowsTheLastExceptionAsItWas() {
        AtomicInteger calls = new AtomicInteger();
        IOException last = new IOException("timeout 3");
        // With 2 retries there are three calls, and the third throws last. assertSame shows it is
        // rethrown without wrapping.
        IOException thrown = assertThrows(IOException.class, () -> Utils.callWithRetry(() -> {
            int call = calls.incrementAndGet();
            throw call == 3 ? last : new IOException("timeout " + call);
        }, 2, false));
        assertSame(last, thrown);
        assertEquals(3, calls.get());

        calls.set(0);
        // A success on the second call ends the retries and its value is returned.
        assertEquals("ok", Utils.callWithRetry(() -> {
            if (calls.incrementAndGet() < 2) {
                throw new IllegalStateException("busy");
            }
            return "ok";
        }, 2, false));
        assertEquals(2, calls.get());
    }

    @Test
    void ignoreExistPassesOverAlreadyExistsAloneAndRecordsIt() {
        GlueToDLFIncrementApp.CompareResult result =
                new GlueToDLFIncrementApp(null, new Properties(), null, null, "glue", "dlf").new CompareResult("db", "database", "glueNew");
        AtomicInteger calls = new AtomicInteger();
        String exists = "code: 400, Database db already exists request id: 1";
        assertNull(Utils.callWithRetry(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException(exists);
        }, 2, true, result));
        assertEquals(1, calls.get());
        assertTrue(result.isSuccess());
        assertEquals(exists, result.getErrorMsg());

        // Without the flag, the same exists message is rethrown.
        assertThrows(IllegalStateException.class, () -> Utils.callWithRetry(() -> {
            throw new IllegalStateException(exists);
        }, 1, false));
        // Other failures are rethrown even with the flag set, after a single try for 0 retries,
        // and the recorded error message is left unchanged.
        RuntimeException other = assertThrows(RuntimeException.class, () -> Utils.callWithRetry(() -> {
            throw new RuntimeException("code: 404, Table d.t not found request id: 2");
        }, 0, true, result));
        assertEquals("code: 404, Table d.t not found request id: 2", other.getMessage());
        assertEquals(exists, result.getErrorMsg());
    }
}
