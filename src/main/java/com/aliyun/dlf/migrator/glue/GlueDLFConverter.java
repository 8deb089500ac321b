/*
 * Converts Glue catalog objects (databases, tables, partitions and functions) into DLF input
 * models, and later checks whether DLF objects read back match their Glue sources. The glue2DLF
 * methods copy fields one by one and hand nested parts to private helpers for storage descriptors,
 * columns, sort orders, SerDe and skew info, resource URIs and timestamps. Every location string
 * goes through convertLocation with the caller's JSON replacement map. The isEqual methods apply
 * the same rewrite to the Glue side before comparing, so conversion and checking must get the same
 * map. The database, table and function checks return an empty string on a match and otherwise a
 * message naming the first differing field, while the partition check returns a boolean; all
 * methods are static and share only the logger and a compiled pattern.
 */
package com.aliyun.dlf.migrator.glue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.datalake20200710.models.DatabaseInput;
import com.aliyun.datalake20200710.models.FieldSchema;
import com.aliyun.datalake20200710.models.Function;
import com.aliyun.datalake20200710.models.FunctionInput;
import com.aliyun.datalake20200710.models.PartitionInput;
import com.aliyun.datalake20200710.models.TableInput;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.glue.model.Column;
import software.amazon.awssdk.services.glue.model.Database;
import software.amazon.awssdk.services.glue.model.Order;
import software.amazon.awssdk.services.glue.model.Partition;
import software.amazon.awssdk.services.glue.model.ResourceUri;
import software.amazon.awssdk.services.glue.model.Table;
import software.amazon.awssdk.services.glue.model.UserDefinedFunction;

public class GlueDLFConverter implements Serializable {
  /**
   * Messages from this class are logged under the GlueToDLFApplication logger name, not under this
   * class.
   */
  private static final Logger log = LoggerFactory.getLogger(GlueToDLFApplication.class);

  /**
   * Only the location is rewritten and the create time is reduced to epoch seconds by convertTime;
   * a null Glue field stays null in the DLF input.
   */
  public static DatabaseInput glue2DLFDatabase(Database glueDb, String locationConvertMap) {
    DatabaseInput dlfDb = new DatabaseInput();
    dlfDb.setCreateTime(convertTime(glueDb.createTime()));
    dlfDb.setDescription(glueDb.description());
    dlfDb.setLocationUri(convertLocation(glueDb.locationUri(), locationConvertMap));
    dlfDb.setName(glueDb.name());
    dlfDb.setParameters(glueDb.parameters());
    return dlfDb;
  }

  private static String convertLocation(String locationUri, String locationConvertMap) {
    if (StringUtils.isBlank(locationConvertMap)) {
      return locationUri;
    }
    if (locationUri == null) {
      return null;
    }
    JSONObject convertMap = JSON.parseObject(locationConvertMap);
    for (Map.Entry<String, Object> convertEntry : convertMap.entrySet()) {
      // Entries are applied one after another to the already rewritten string, so a later key can
      // match text produced by an earlier value. Every occurrence of a key is replaced, not only a
      // leading prefix, and an entry whose JSON value is null throws NullPointerException here.
      locationUri = locationUri.replace(convertEntry.getKey(), convertEntry.getValue().toString());
    }
    return locationUri;
  }

  /**
   * The partition values list is passed through as given; convertSd reads the storage descriptor
   * without a null check, so the partition must carry one.
   */
  public static PartitionInput glue2DLFPartition(Partition gluePartition, String locationConvertMap) {
    PartitionInput dlfPartition = new PartitionInput();
    dlfPartition.setCreateTime(convertTime(gluePartition.creationTime()));
    dlfPartition.setDatabaseName(gluePartition.databaseName());
    dlfPartition.setLastAccessTime(convertTime(gluePartition.lastAccessTime()));
    dlfPartition.setLastAnalyzedTime(convertTime(gluePartition.lastAnalyzedTime()));
    dlfPartition.setParameters(gluePartition.parameters());
    dlfPartition.setSd(convertSd(gluePartition.storageDescriptor(), locationConvertMap));
    dlfPartition.setTableName(gluePartition.tableName());
    dlfPartition.setValues(gluePartition.values());
    return dlfPartition;
  }

  public static FunctionInput glue2DLFFunction(UserDefinedFunction glueFunc, String locationConvertMap) {
    FunctionInput dlfFunc = new FunctionInput();
    dlfFunc.setClassName(glueFunc.className());
    dlfFunc.setCreateTime(convertTime(glueFunc.createTime()));
    dlfFunc.setFunctionName(glueFunc.functionName());
    dlfFunc.setOwnerName(glueFunc.ownerName());
    // The type is set to "JAVA" for every function; nothing on the Glue function decides it.
    dlfFunc.setFunctionType("JAVA");
    dlfFunc.setResourceUri(convertUri(glueFunc.resourceUris(), locationConvertMap));
    dlfFunc.setOwnerType(glueFunc.ownerTypeAsString());
    return dlfFunc;
  }

  /**
   * A null list maps to null rather than to an empty list, which is what lets isResourceEqual see
   * a null Glue list and a null DLF list as matching.
   */
  private static List<com.aliyun.datalake20200710.models.ResourceUri> convertUri(
      List<ResourceUri> resourceUris, String locationConvertMap) {
    if (resourceUris == null) {
      return null;
    }
    List<com.aliyun.datalake20200710.models.ResourceUri> resultList = new ArrayList<>();
    for (ResourceUri uri : resourceUris) {
      resultList.add(convertUri(uri, locationConvertMap));
    }
    return resultList;
  }

  /**
   * The resource type is copied as its raw string form, so a value outside the Glue enum still
   * passes through unchanged.
   */
  private static com.aliyun.datalake20200710.models.ResourceUri convertUri(
      ResourceUri uri, String locationConvertMap) {
    com.aliyun.datalake20200710.models.ResourceUri dlfUri
        = new com.aliyun.datalake20200710.models.ResourceUri();
    dlfUri.setResourceType(uri.resourceTypeAsString());
    dlfUri.setUri(convertLocation(uri.uri(), locationConvertMap));
    return dlfUri;
  }

  /**
   * Owner, table type and the three timestamps are copied here, but the table isEqual never
   * compares them, so a mismatch in those fields goes unreported.
   */
  public static TableInput glue2DLFTable(Table glueTbl, String locationConvertMap) {
    TableInput dlfTable = new TableInput();
    dlfTable.setCreateTime(convertTime(glueTbl.createTime()));
    dlfTable.setDatabaseName(glueTbl.databaseName());
    dlfTable.setLastAccessTime(convertTime(glueTbl.lastAccessTime()));
    dlfTable.setLastAnalyzedTime(convertTime(glueTbl.lastAnalyzedTime()));
    dlfTable.setOwner(glueTbl.owner());
    dlfTable.setParameters(glueTbl.parameters());
    dlfTable.setPartitionKeys(convertColList(glueTbl.partitionKeys()));
    dlfTable.setRetention(glueTbl.retention());
    dlfTable.setSd(convertSd(glueTbl.storageDescriptor(), locationConvertMap));
    dlfTable.setTableName(glueTbl.name());
    dlfTable.setTableType(glueTbl.tableType());
    dlfTable.setViewExpandedText(glueTbl.viewExpandedText());
    dlfTable.setViewOriginalText(glueTbl.viewOriginalText());
    return dlfTable;
  }

  /**
   * glueSd must be non-null because its fields are read directly. Location is the only field
   * rewritten, and the nested SerDe, skew, sort and column parts go through helpers that turn null
   * into null.
   */
  private static com.aliyun.datalake20200710.models.StorageDescriptor convertSd(
      software.amazon.awssdk.services.glue.model.StorageDescriptor glueSd, String locationConvertMap) {
    com.aliyun.datalake20200710.models.StorageDescriptor sd =
        new com.aliyun.datalake20200710.models.StorageDescriptor();
    sd.setBucketCols(glueSd.bucketColumns());
    sd.setCols(convertColList(glueSd.columns()));
    sd.setCompressed(glueSd.compressed());
    sd.setInputFormat(glueSd.inputFormat());
    sd.setLocation(convertLocation(glueSd.location(), locationConvertMap));
    sd.setNumBuckets(glueSd.numberOfBuckets());
    sd.setOutputFormat(glueSd.outputFormat());
    sd.setParameters(glueSd.parameters());
    sd.setSerDeInfo(convert(glueSd.serdeInfo()));
    sd.setSkewedInfo(convert(glueSd.skewedInfo()));
    sd.setSortCols(convertList(glueSd.sortColumns()));
    sd.setStoredAsSubDirectories(glueSd.storedAsSubDirectories());
    return sd;
  }

  /**
   * Keeps the Glue order of sort columns, one DLF Order per position, which isOrderEqual then
   * compares index by index.
   */
  private static List<com.aliyun.datalake20200710.models.Order> convertList(List<Order> sortColumns) {
    if (sortColumns == null) {
      return null;
    }
    List<com.aliyun.datalake20200710.models.Order> resultList = new ArrayList<>();
    for (Order column : sortColumns) {
      resultList.add(convertOrder(column));
    }
    return resultList;
  }

  private static com.aliyun.datalake20200710.models.Order convertOrder(Order column) {
    com.aliyun.datalake20200710.models.Order o
        = new com.aliyun.datalake20200710.models.Order();
    o.setCol(column.column());
    o.setOrder(column.sortOrder());
    return o;
  }

  /**
   * Column names and the value-to-location map pass through; only the skewed values change shape,
   * from encoded strings to lists of segments.
   */
  private static com.aliyun.datalake20200710.models.SkewedInfo convert(
      software.amazon.awssdk.services.glue.model.SkewedInfo skewedInfo) {
    if (skewedInfo == null) {
      return null;
    }
    com.aliyun.datalake20200710.models.SkewedInfo s =
        new com.aliyun.datalake20200710.models.SkewedInfo();
    s.setSkewedColNames(skewedInfo.skewedColumnNames());
    s.setSkewedColValueLocationMaps(skewedInfo.skewedColumnValueLocationMaps());
    s.setSkewedColValues(convertSkewedColValues(skewedInfo.skewedColumnValues()));
    return s;
  }

  /**
   * Matches a run of digits followed by a literal '$', which is the length header of one segment;
   * group 1 holds the digits.
   */
  private static Pattern skewedColumnPattern = Pattern.compile("(\\d+)\\$");

  // Each value is a sequence of "<length>$<content>" segments; split it into its contents.
  private static List<List<String>> convertSkewedColValues(List<String> skewedColumnValues) {
    if (skewedColumnValues == null) {
      return null;
    }
    try {
      List<List<String>> result = new ArrayList<>();
      for (String skewedColumnValue : skewedColumnValues) {
        List<String> list = new ArrayList<>();
        // Each pass builds a fresh matcher on the shortened string, so find() starts from the
        // beginning of what remains. Example "3$abc2$de": header "3" gives nextIndex 1+1+3 = 5 and
        // content "abc", leaving "2$de"; then nextIndex 4 and content "de", leaving "", where
        // find() fails and the list is ["abc","de"].
        for (Matcher m = skewedColumnPattern.matcher(skewedColumnValue); m.find(); m = skewedColumnPattern.matcher(skewedColumnValue)) {
          String charLength = m.group(1);
          // The offsets count from index 0 of the remaining text: the digits, one '$', then
          // exactly that many characters of content.
          int nextIndex = charLength.length() + 1 + Integer.valueOf(charLength);
          String content = skewedColumnValue.substring(charLength.length() + 1, nextIndex);
          list.add(content);
          skewedColumnValue = skewedColumnValue.substring(nextIndex);
        }
        result.add(list);
      }
      return result;
    } catch (Exception e) {
      log.error("convertSkewedColValues error", e);
    }
    return null;
  }

  /**
   * A null SerDe maps to null, and the SerDe isEqual treats that null as an empty instance.
   */
  private static com.aliyun.datalake20200710.models.SerDeInfo convert(
      software.amazon.awssdk.services.glue.model.SerDeInfo serdeInfo) {
    if (serdeInfo == null) {
      return null;
    }
    com.aliyun.datalake20200710.models.SerDeInfo s =
        new com.aliyun.datalake20200710.models.SerDeInfo();
    s.setName(serdeInfo.name());
    s.setParameters(serdeInfo.parameters());
    s.setSerializationLib(serdeInfo.serializationLibrary());
    return s;
  }

  /**
   * Used both for storage descriptor columns and for table partition keys; the order is kept, so
   * the positional column comparison lines up.
   */
  private static List<FieldSchema> convertColList(List<Column> columnList) {
    if (columnList == null) {
      return null;
    }
    List<FieldSchema> resultList = new ArrayList<>();
    for (Column column : columnList) {
      resultList.add(convertCol(column));
    }
    return resultList;
  }

  private static FieldSchema convertCol(Column column) {
    FieldSchema f = new FieldSchema();
    f.setName(column.name());
    f.setComment(column.comment());
    f.setParameters(column.parameters());
    f.setType(column.type());
    return f;
  }

  /**
   * Drops sub-second precision and narrows to int. The cast keeps only the low 32 bits, so epoch
   * seconds above Integer.MAX_VALUE (2147483647) wrap to negative numbers.
   */
  private static Integer convertTime(Instant time) {
    if (time == null) {
      return null;
    }
    return (int) time.getEpochSecond();
  }

  /**
   * Checks name, description, location and parameters in that order, and the first mismatch wins.
   * Description, location and parameters count as equal when both sides are null or empty, so null
   * on one side and "" on the other match. The Glue location is rewritten with the map before
   * comparing, so DLF is expected to hold the converted form; create time is not compared.
   */
  public static String isEqual(Database database1, com.aliyun.datalake20200710.models.Database database2, String locationConvertMap) {
    if (!Objects.equals(database1.name(), database2.getName())) {
      return "db name not equal:" + database1.name() + " " + database2.getName();
    }
    // The empty if-body marks a match and lets the checks continue.
    if ((StringUtils.isEmpty(database1.description())
         && StringUtils.isEmpty(database2.getDescription()))
          || Objects.equals(database1.description(), database2.getDescription())) {
    } else {
      return "db description not equal:" + database1.description() + " " + database2.getDescription();
    }
    if ((StringUtils.isEmpty(database1.locationUri())
         && StringUtils.isEmpty(database2.getLocationUri()))
          || Objects.equals(convertLocation(database1.locationUri(), locationConvertMap), database2.getLocationUri())) {
    } else {
      return "db location not equal:" + convertLocation(database1.locationUri(), locationConvertMap)
                                      + " " + database2.getLocationUri();
    }
    // This is the last check, so the "" returned here means all four fields matched.
    if ((MapUtils.isEmpty(database1.parameters())
         && MapUtils.isEmpty(database2.getParameters()))
          || Objects.equals(database1.parameters(), database2.getParameters())) {
      return "";
    } else {
      return "db parameters not equal:" + database1.parameters() + " " + database2.getParameters();
    }
  }

  /**
   * Only the storage descriptor is compared; names, values and parameters are not. The
   * descriptor's mismatch message is discarded and only a boolean is returned.
   */
  public static boolean isEqual(Partition partition1, com.aliyun.datalake20200710.models.Partition partition2, String locationConvertMap) {
    String sdEquals = isEqual(partition1.storageDescriptor(), partition2.getSd(), locationConvertMap);
    if (StringUtils.isNotBlank(sdEquals)) {
      return false;
    }
    return true;
  }

  public static String isEqual(Table table1, com.aliyun.datalake20200710.models.Table table2, String locationConvertMap) {
    if (!Objects.equals(table1.name(), table2.getTableName())) {
      return "table name not equal:" + table1.name() +" " + table2.getTableName();
    }
    // Both maps are copied into new HashMaps so the key removals below leave the models' own maps
    // untouched, and null parameters are treated as empty.
    Map<String, String> tbl1Param = new HashMap<>(table1.parameters() == null ?
          new HashMap<>() : table1.parameters());
    Map<String, String> tbl2Param = new HashMap<>(table2.getParameters() == null ?
          new HashMap<>() : table2.getParameters());
    // Differences only in these two keys are ignored. For example, {a=1,
    // transient_lastDdlTime=100} and {a=1, transient_lastDdlTime=200} compare equal.
    tbl1Param.remove("last_modified_time");
    tbl2Param.remove("last_modified_time");
    tbl1Param.remove("transient_lastDdlTime");
    tbl2Param.remove("transient_lastDdlTime");
    if (!Objects.equals(tbl1Param, tbl2Param)) {
      return "table Param not equal:" +  tbl1Param
                                          +" " + tbl2Param;
    }
    // Partition keys must match position by position; a null list against an empty one counts as a
    // mismatch.
    if (!isEqual(table1.partitionKeys(), table2.getPartitionKeys())) {
      return "table partitionKeys not equal:" +  table1.partitionKeys()
                                                 +" " + table2.getPartitionKeys();
    }
    // The descriptor check's message, which starts with "sd", is returned as is.
    String sdEquals = isEqual(table1.storageDescriptor(), table2.getSd(), locationConvertMap);
    if (StringUtils.isNotBlank(sdEquals)) {
      return sdEquals;
    }
    if (!Objects.equals(table1.retention(), table2.getRetention())) {
      return "table retention not equal:" +  table1.retention()
                                          +" " + table2.getRetention();
    }
    if (!Objects.equals(table1.viewExpandedText(), table2.getViewExpandedText())) {
      return "table viewExpandedText not equal:" +  table1.viewExpandedText()
                                                  +" " + table2.getViewExpandedText();
    }
    if (!Objects.equals(table1.viewOriginalText(), table2.getViewOriginalText())) {
      return "table viewOriginalText not equal:" +  table1.viewOriginalText()
                                                  +" " + table2.getViewOriginalText();
    }
    return "";
  }

  /**
   * Both descriptors must be non-null, since fields are read from each without a check. Bucket
   * columns, compressed, formats, bucket count and stored-as-subdirectories use plain
   * Objects.equals, so null and empty differ there. Location and parameters instead treat
   * both-empty as equal.
   */
  private static String isEqual(
      software.amazon.awssdk.services.glue.model.StorageDescriptor storageDescriptor,
      com.aliyun.datalake20200710.models.StorageDescriptor sd,
      String locationConvertMap) {
    if (!Objects.equals(storageDescriptor.bucketColumns(), sd.getBucketCols())) {
      return "sd bucketColumns not equal:" + storageDescriptor.bucketColumns() + " " + sd.getBucketCols();
    }
    if (!isEqual(storageDescriptor.columns(), sd.getCols())) {
      return "sd columns not equal:" + storageDescriptor.columns() + " " + sd.getCols();
    }
    if (!Objects.equals(storageDescriptor.compressed(), sd.getCompressed())) {
      return "sd compressed not equal:" + storageDescriptor.compressed() + " " + sd.getCompressed();
    }
    if (!Objects.equals(storageDescriptor.inputFormat(), sd.getInputFormat())) {
      return "sd inputFormat not equal:" + storageDescriptor.inputFormat() + " " + sd.getInputFormat();
    }
    if ((StringUtils.isEmpty(storageDescriptor.location())
         && StringUtils.isEmpty(sd.getLocation()))
          || Objects.equals(convertLocation(storageDescriptor.location(), locationConvertMap), sd.getLocation())) {
    } else {
      return "sd location not equal:" + convertLocation(storageDescriptor.location(), locationConvertMap)
                                      + " " + sd.getLocation();
    }
    if (!Objects.equals(storageDescriptor.numberOfBuckets(), sd.getNumBuckets())) {
      return "sd numberOfBuckets not equal:" + storageDescriptor.numberOfBuckets() + " " + sd.getNumBuckets();
    }
    if (!Objects.equals(storageDescriptor.outputFormat(), sd.getOutputFormat())) {
      return "sd outputFormat not equal:" + storageDescriptor.outputFormat() + " " + sd.getOutputFormat();
    }
    if ((MapUtils.isEmpty(storageDescriptor.parameters()) && MapUtils.isEmpty(sd.getParameters()))
          || Objects.equals(storageDescriptor.parameters(), sd.getParameters())) {
    } else {
      return "sd parameters not equal:" + storageDescriptor.parameters() + " " + sd.getParameters();
    }
    if (!isEqual(storageDescriptor.serdeInfo(), sd.getSerDeInfo())) {
      return "sd serdeInfo not equal:" + JSON.toJSONString(storageDescriptor.serdeInfo())
                                       + " " + JSON.toJSONString(sd.getSerDeInfo());
    }
    if (!isEqual(storageDescriptor.skewedInfo(), sd.getSkewedInfo())) {
      return "sd skewedInfo not equal:" + JSON.toJSONString(storageDescriptor.skewedInfo())
                                        + " " + JSON.toJSONString(sd.getSkewedInfo());
    }
    if (!isOrderEqual(storageDescriptor.sortColumns(), sd.getSortCols())) {
      return "sd getSortCols not equal:" + JSON.toJSONString(storageDescriptor.sortColumns())
                                            + " " + JSON.toJSONString(sd.getSortCols());
    }
    if (!Objects.equals(storageDescriptor.storedAsSubDirectories(), sd.getStoredAsSubDirectories())) {
      return "sd storedAsSubDirectories not equal:" + storageDescriptor.storedAsSubDirectories()
                                                       + " " + sd.getStoredAsSubDirectories();
    }
    return "";
  }

  /**
   * Null equals only null, so a null list and an empty list are unequal; otherwise sizes must
   * match and each position is compared by column name and sort order.
   */
  private static boolean isOrderEqual(List<Order> sortCols1, List<com.aliyun.datalake20200710.models.Order> sortCols2) {
    if (sortCols1 == null && sortCols2 != null) {
      return false;
    }
    if (sortCols1 != null && sortCols2 == null) {
      return false;
    }
    if (sortCols1 == null && sortCols2 == null) {
      return true;
    }
    if (sortCols1.size() != sortCols2.size()) {
      return false;
    }
    for (int i = 0; i < sortCols1.size(); i++) {
      if (!isEqual(sortCols1.get(i), sortCols2.get(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isEqual(Order order1, com.aliyun.datalake20200710.models.Order order2) {
    if (!Objects.equals(order1.column(), order2.getCol())) {
      return false;
    }
    if (!Objects.equals(order1.sortOrder(), order2.getOrder())) {
      return false;
    }
    return true;
  }

  private static boolean isEqual(software.amazon.awssdk.services.glue.model.SkewedInfo skewedInfo1,
                                 com.aliyun.datalake20200710.models.SkewedInfo skewedInfo2) {
    // A missing SkewedInfo on either side is replaced by an empty instance, so an absent block is
    // compared field by field against empty defaults instead of failing on null. The DLF one is
    // converted from the Glue one, so both hold the same empty lists.
    if (skewedInfo1 == null) {
      skewedInfo1 = software.amazon.awssdk.services.glue.model.SkewedInfo.builder().build();
    }
    if (skewedInfo2 == null) {
      skewedInfo2 = convert(software.amazon.awssdk.services.glue.model.SkewedInfo.builder().build());
    }
    if (!Objects.equals(skewedInfo1.skewedColumnNames(), skewedInfo2.getSkewedColNames())) {
      return false;
    }
    // The empty if-body means that both maps being null or empty counts as equal.
    if (MapUtils.isEmpty(skewedInfo1.skewedColumnValueLocationMaps()) &&
          MapUtils.isEmpty(skewedInfo2.getSkewedColValueLocationMaps())) {
    } else if (!Objects.equals(
        skewedInfo1.skewedColumnValueLocationMaps(), skewedInfo2.getSkewedColValueLocationMaps())) {
      return false;
    }
    // The Glue values are decoded with the same parser the converter uses, so ["3$abc"] is
    // compared with [["abc"]]. If decoding fails it yields null, which matches only a null DLF
    // value.
    if (!Objects.equals(
        convertSkewedColValues(skewedInfo1.skewedColumnValues()),
        skewedInfo2.getSkewedColValues())) {
      return false;
    }
    return true;
  }

  private static boolean isEqual(software.amazon.awssdk.services.glue.model.SerDeInfo serDeInfo1,
                                 com.aliyun.datalake20200710.models.SerDeInfo serDeInfo2) {
    // A missing SerDeInfo on either side, which the converter maps to null, is compared as an
    // empty one instead of failing on null.
    if (serDeInfo1 == null) {
      serDeInfo1 = software.amazon.awssdk.services.glue.model.SerDeInfo.builder().build();
    }
    if (serDeInfo2 == null) {
      serDeInfo2 = new com.aliyun.datalake20200710.models.SerDeInfo();
    }
    if (!Objects.equals(serDeInfo1.name(), serDeInfo2.getName())) {
      return false;
    }
    if (!Objects.equals(serDeInfo1.serializationLibrary(), serDeInfo2.getSerializationLib())) {
      return false;
    }

    // Null and empty parameter maps count as equal; otherwise the maps must be equal entry for
    // entry.
    if ((MapUtils.isEmpty(serDeInfo1.parameters())
         && MapUtils.isEmpty(serDeInfo2.getParameters()))
          || Objects.equals(serDeInfo1.parameters(), serDeInfo2.getParameters())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Serves both partition keys and storage descriptor columns; null equals only null, and elements
   * are compared by position.
   */
  private static boolean isEqual(List<Column> partitionKeys1, List<FieldSchema> partitionKeys2) {
    if (partitionKeys1 == null && partitionKeys2 != null) {
      return false;
    }
    if (partitionKeys1 != null && partitionKeys2 == null) {
      return false;
    }
    if (partitionKeys1 == null && partitionKeys2 == null) {
      return true;
    }
    if (partitionKeys1.size() != partitionKeys2.size()) {
      return false;
    }
    for (int i = 0; i < partitionKeys1.size(); i++) {
      if (!isEqual(partitionKeys1.get(i), partitionKeys2.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The caller's message prints only the whole lists, so these info logs are what name the single
   * differing attribute of one column.
   */
  private static boolean isEqual(Column column, FieldSchema field) {
    if (!Objects.equals(column.name(), field.getName())) {
      log.info("name not equal {} {}", column.name(), field.getName());
      return false;
    }
    if ((StringUtils.isEmpty(column.comment())
         && StringUtils.isEmpty(field.getComment()))
          || Objects.equals(column.comment(), field.getComment())) {
    } else {
      log.info("comment not equal {} {}", column.comment(), field.getComment());
      return false;
    }
    if ((MapUtils.isEmpty(column.parameters())
         && MapUtils.isEmpty(field.getParameters()))
          || Objects.equals(column.parameters(), field.getParameters())) {
    } else {
      log.info("parameters not equal {} {}", column.parameters(), field.getParameters());
      return false;
    }
    // Types are compared as exact strings, so any difference in case or spacing counts as a
    // mismatch.
    if (!Objects.equals(column.type(), field.getType())) {
      log.info("type not equal {} {}", column.type(), field.getType());
      return false;
    }
    return true;
  }

  /**
   * Checks name, class and resource URIs in that order; owner, owner type, function type and
   * create time are not compared, and the map is used only for the URIs.
   */
  public static String isEqual(UserDefinedFunction userDefinedFunction, Function function, String locationConvertMap) {
    if (!Objects.equals(userDefinedFunction.functionName(), function.getFunctionName())) {
      return "functionName not equal:" + userDefinedFunction.functionName()
                                      +" " + function.getFunctionName();
    }
    if (!Objects.equals(userDefinedFunction.className(), function.getClassName())) {
      return "className not equal:" + userDefinedFunction.className()
                                       +" " + function.getClassName();
    }
    if (!isResourceEqual(userDefinedFunction.resourceUris(), function.getResourceUri(), locationConvertMap)) {
      return "resourceUris not equal:" + JSON.toJSONString(userDefinedFunction.resourceUris())
                                       +" " + JSON.toJSONString(function.getResourceUri());
    }
    return "";
  }

  /**
   * Same null rules as the other list checks: null equals only null, and the lists must have equal
   * size with matching entries at each index.
   */
  private static boolean isResourceEqual(List<ResourceUri> resourceUri1,
                                         List<com.aliyun.datalake20200710.models.ResourceUri> resourceUri2, String locationConvertMap) {
    if (resourceUri1 == null && resourceUri2 != null) {
      return false;
    }
    if (resourceUri1 != null && resourceUri2 == null) {
      return false;
    }
    if (resourceUri1 == null && resourceUri2 == null) {
      return true;
    }
    if (resourceUri1.size() != resourceUri2.size()) {
      return false;
    }
    for (int i = 0; i < resourceUri1.size(); i++) {
      if (!isEqual(resourceUri1.get(i), resourceUri2.get(i), locationConvertMap)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The type is compared as a raw string. The URI is compared after rewriting the Glue side, and
   * both sides null or empty counts as equal.
   */
  private static boolean isEqual(ResourceUri resourceUri1,
                                  com.aliyun.datalake20200710.models.ResourceUri resourceUri2, String locationConvertMap) {
    if (!Objects.equals(resourceUri1.resourceTypeAsString(), resourceUri2.getResourceType())) {
      return false;
    }
    if ((StringUtils.isEmpty(resourceUri1.uri())
         && StringUtils.isEmpty(resourceUri2.getUri()))
          || Objects.equals(convertLocation(resourceUri1.uri(), locationConvertMap), resourceUri2.getUri())) {
    } else {
      return false;
    }
    return true;
  }

}
