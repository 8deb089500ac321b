/*
 * Checks GlueDLFConverter's conversions from Glue models to DLF models and its isEqual
 * comparisons. Most tests convert a Glue object, rebuild it as a DLF model, change one field, and
 * check which difference is named. The string forms of isEqual return "" when equal and otherwise
 * "<what> not equal:<glue> <dlf>", naming only the first difference found; the partition form
 * returns a boolean. The helpers at the end build one shared table shape, so each test varies a
 * single field.
 */
package com.aliyun.dlf.migrator.glue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.datalake20200710.models.Function;
import com.aliyun.tea.TeaModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.glue.model.Column;
import software.amazon.awssdk.services.glue.model.Database;
import software.amazon.awssdk.services.glue.model.Partition;
import software.amazon.awssdk.services.glue.model.ResourceUri;
import software.amazon.awssdk.services.glue.model.SerDeInfo;
import software.amazon.awssdk.services.glue.model.SkewedInfo;
import software.amazon.awssdk.services.glue.model.StorageDescriptor;
import software.amazon.awssdk.services.glue.model.Table;
import software.amazon.awssdk.services.glue.model.UserDefinedFunction;

class GlueDLFConverterTest {
    private static final String MAP = "{\"s3://lake/\":\"oss://lake/\"}";

    @Test
    void locationsPassThroughTheMapAndTimesLoseTheirSubSeconds() {
        // A time of 1600000000.999 seconds converts to 1600000000, so sub-seconds are dropped, not
        // rounded.
        Database db = Database.builder().name("d").locationUri("s3://lake/d.db")
                .createTime(Instant.ofEpochSecond(1600000000, 999000000)).build();
        assertEquals("oss://lake/d.db", GlueDLFConverter.glue2DLFDatabase(db, MAP).getLocationUri());
        // A blank map leaves the location unchanged, and a missing location stays null.
        assertEquals("s3://lake/d.db", GlueDLFConverter.glue2DLFDatabase(db, " ").getLocationUri());
        assertNull(GlueDLFConverter.glue2DLFDatabase(Database.builder().name("d").build(), MAP).getLocationUri());
        assertEquals(1600000000, GlueDLFConverter.glue2DLFDatabase(db, MAP).getCreateTime());
    }

    @Test
    void skewedColumnValuesAreSplitIntoTheirLengthPrefixedParts() {
        // Each value is split into parts of the form <length>$<text>: "3$abc2$de" gives abc then
        // de, and "" gives an empty list.
        assertEquals(Arrays.asList(Arrays.asList("abc", "de"), Collections.emptyList()), skewed("3$abc2$de", ""));
        // "9$ab" declares nine characters but holds two, and the whole skewed value list then
        // comes back null, not just that entry.
        assertNull(skewed("3$abc", "9$ab"));
    }

    @Test
    void databasesTreatNullAndEmptyAlikeAndNameTheFirstDifference() throws Exception {
        Database glue = Database.builder().name("d").locationUri("s3://lake/d").parameters(Collections.singletonMap("a", "1")).build();
        assertEquals("", GlueDLFConverter.isEqual(glue, dlfDb().setParameters(Collections.singletonMap("a", "1")), MAP));
        // Null Glue parameters equal an empty DLF map.
        assertEquals("", GlueDLFConverter.isEqual(glue.toBuilder().parameters(null).build(), dlfDb().setParameters(new HashMap<>()), MAP));
        assertEquals("db name not equal:d e", GlueDLFConverter.isEqual(glue, dlfDb().setName("e"), MAP));
        // The DLF description "" against Glue's "x" prints as "x ", with the empty value after the
        // space.
        assertEquals("db description not equal:x ", GlueDLFConverter.isEqual(glue.toBuilder().description("x").build(), dlfDb(), MAP));
        // The DLF side has both a different location and null parameters, yet only location is
        // named, so location is compared before parameters.
        assertEquals("db location not equal:oss://lake/d s3://lake/d",
                GlueDLFConverter.isEqual(glue, dlfDb().setLocationUri("s3://lake/d").setParameters(null), MAP));
        assertEquals("db parameters not equal:{a=1} null", GlueDLFConverter.isEqual(glue, dlfDb(), MAP));
    }

    @Test
    void tablesIgnoreDdlTimesAndNameTheFirstDifferingField() throws Exception {
        Table glue = table().build();
        assertEquals("", GlueDLFConverter.isEqual(glue, dlf(glue), MAP));
        Map<String, String> touched = new HashMap<>(glue.parameters());
        // The two DDL times differ between sides (5 against 7, 6 against 8) and the tables still
        // compare equal, so these keys are left out of the comparison.
        touched.put("transient_lastDdlTime", "5");
        touched.put("last_modified_time", "6");
        Map<String, String> touchedLater = new HashMap<>(glue.parameters());
        touchedLater.put("transient_lastDdlTime", "7");
        touchedLater.put("last_modified_time", "8");
        assertEquals("", GlueDLFConverter.isEqual(glue.toBuilder().parameters(touched).build(), dlf(glue).setParameters(touchedLater), MAP));

        // Parameters and partition keys both differ here and the message names parameters, so
        // parameters are compared first.
        com.aliyun.datalake20200710.models.Table other = dlf(glue).setParameters(Collections.singletonMap("a", "2")).setPartitionKeys(null);
        assertEquals("table Param not equal:{a=1} {a=2}", GlueDLFConverter.isEqual(glue, other, MAP));
        Table unpartitioned = table().partitionKeys(Collections.emptyList()).build();
        assertEquals("", GlueDLFConverter.isEqual(unpartitioned, dlf(unpartitioned), MAP));
        // An empty Glue partition key list equals its converted form but not a null DLF list.
        assertEquals("table partitionKeys not equal:[] null",
                GlueDLFConverter.isEqual(unpartitioned, dlf(unpartitioned).setPartitionKeys(null), MAP));

        com.aliyun.datalake20200710.models.Table reordered = dlf(glue);
        // Reversing the columns makes the tables unequal, so column order counts.
        Collections.reverse(reordered.getSd().getCols());
        assertTrue(GlueDLFConverter.isEqual(glue, reordered, MAP).startsWith("sd columns not equal:"));
        com.aliyun.datalake20200710.models.Table noBuckets = dlf(glue);
        // The Glue descriptor sets no bucket or sort columns yet prints them as [], so DLF must
        // hold empty lists, not null.
        noBuckets.getSd().setBucketCols(null);
        assertEquals("sd bucketColumns not equal:[] null", GlueDLFConverter.isEqual(glue, noBuckets, MAP));
        com.aliyun.datalake20200710.models.Table noSort = dlf(glue);
        noSort.getSd().setSortCols(null);
        assertEquals("sd getSortCols not equal:[] null", GlueDLFConverter.isEqual(glue, noSort, MAP));
        com.aliyun.datalake20200710.models.Table moved = dlf(glue);
        moved.getSd().setLocation("s3://lake/t");
        assertEquals("sd location not equal:oss://lake/t s3://lake/t", GlueDLFConverter.isEqual(glue, moved, MAP));
        assertEquals("table retention not equal:null 7", GlueDLFConverter.isEqual(glue, dlf(glue).setRetention(7), MAP));
    }

    @Test
    void partitionsCompareTheirStorageAndFunctionsTheirNameClassAndResources() throws Exception {
        Partition glue = Partition.builder().values("1").storageDescriptor(sd().build()).build();
        com.aliyun.datalake20200710.models.Partition dlf = TeaModel.toModel(
                GlueDLFConverter.glue2DLFPartition(glue, MAP).toMap(), new com.aliyun.datalake20200710.models.Partition());
        // Different values and parameters still compare equal, so partitions are compared on their
        // storage descriptor.
        dlf.setValues(Arrays.asList("2")).setParameters(Collections.singletonMap("x", "y"));
        assertTrue(GlueDLFConverter.isEqual(glue, dlf, MAP));
        dlf.getSd().setLocation("oss://lake/elsewhere");
        assertFalse(GlueDLFConverter.isEqual(glue, dlf, MAP));

        UserDefinedFunction function = UserDefinedFunction.builder().functionName("f").className("C").ownerName("me")
                .resourceUris(ResourceUri.builder().resourceType("JAR").uri("s3://lake/f.jar").build()).build();
        Function dlfFunction = TeaModel.toModel(GlueDLFConverter.glue2DLFFunction(function, MAP).toMap(), new Function());
        // Owner name is not compared. The function model is changed in place, so each following
        // check keeps the earlier changes.
        assertEquals("", GlueDLFConverter.isEqual(function, dlfFunction.setOwnerName("other"), MAP));
        assertEquals("className not equal:C D", GlueDLFConverter.isEqual(function, dlfFunction.setClassName("D"), MAP));
        dlfFunction.setClassName("C").getResourceUri().get(0).setUri("s3://lake/f.jar");
        assertTrue(GlueDLFConverter.isEqual(function, dlfFunction, MAP).startsWith("resourceUris not equal:"));
        assertEquals("functionName not equal:f g", GlueDLFConverter.isEqual(function, dlfFunction.setFunctionName("g"), MAP));
    }

    @Test
    void serDeAndSkewedInfoAbsentOnBothSidesAreEqual() throws Exception {
        // Both SerDe and skewed info are null on the Glue side; the casts pick the builder
        // overloads that take the model object.
        Table glue = table().storageDescriptor(sd().serdeInfo((SerDeInfo) null).skewedInfo((SkewedInfo) null).build()).build();
        assertEquals("", GlueDLFConverter.isEqual(glue, dlf(glue), MAP));
        // SerDe info present on only one side counts as a difference.
        assertTrue(GlueDLFConverter.isEqual(glue, dlf(table().build()), MAP).startsWith("sd serdeInfo not equal:"));
        Partition partition = Partition.builder().values("1").storageDescriptor(glue.storageDescriptor()).build();
        assertTrue(GlueDLFConverter.isEqual(partition, TeaModel.toModel(GlueDLFConverter.glue2DLFPartition(partition, MAP).toMap(),
                new com.aliyun.datalake20200710.models.Partition()), MAP));
    }

    private static StorageDescriptor.Builder sd() {
        return StorageDescriptor.builder().columns(column("id", "bigint"), column("name", "string")).location("s3://lake/t")
                .serdeInfo(SerDeInfo.builder().serializationLibrary("lib").build()).skewedInfo(SkewedInfo.builder().build());
    }

    private static Column column(String name, String type) {
        return Column.builder().name(name).type(type).build();
    }

    private static Table.Builder table() {
        return Table.builder().name("t").databaseName("d").parameters(Collections.singletonMap("a", "1"))
                .partitionKeys(column("dt", "string")).storageDescriptor(sd().build());
    }

    /**
     * Converts with MAP and rebuilds the result as a DLF Table through its map form, the type
     * isEqual compares against.
     */
    private static com.aliyun.datalake20200710.models.Table dlf(Table glue) throws Exception {
        return TeaModel.toModel(GlueDLFConverter.glue2DLFTable(glue, MAP).toMap(), new com.aliyun.datalake20200710.models.Table());
    }

    private static com.aliyun.datalake20200710.models.Database dlfDb() {
        // The location is already in mapped form and the description is empty, matching the Glue
        // database in the database test; parameters stay null.
        return new com.aliyun.datalake20200710.models.Database().setName("d").setDescription("").setLocationUri("oss://lake/d");
    }

    private static List<List<String>> skewed(String... values) {
        Table glue = table().storageDescriptor(sd().skewedInfo(SkewedInfo.builder().skewedColumnValues(values).build()).build()).build();
        // Converts with a null map, since only the skewed values are read back.
        return GlueDLFConverter.glue2DLFTable(glue, null).getSd().getSkewedInfo().getSkewedColValues();
    }
}
