/*
 * Turns a serialized table-index byte stream into HIndexSpecification and TableIndices objects.
 * readFieldsForTI reads an index count and calls readFieldsForIS once per index. readFieldsForIS
 * reads the index name and a column count, reads each column through readFieldsForCQ, then reads a
 * max-versions int and a TTL long that go onto the family descriptor of the last column.
 * readFieldsForCQ maps the tool's value type name to the specification's type and decodes a
 * protobuf value partition when the type calls for one. Two helpers then turn a list of
 * specifications into their names and join those names with '#'.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.hindex.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.protobuf.generated.ValuePartitionProtos;
import org.apache.hadoop.hbase.hindex.server.builder.SeparatorPartition;
import org.apache.hadoop.hbase.hindex.server.builder.SpatialPartition;
import org.apache.hadoop.hbase.hindex.server.builder.ValuePartition;
import org.apache.hadoop.hbase.util.Bytes;

public final class HIndexMigrationUtils {

  private static final Log LOG = LogFactory.getLog(HIndexMigrationUtils.class);

  private HIndexMigrationUtils() {
  }

  /**
   * Each of the eight tool constants maps to the specification type of the same meaning, with Int
   * becoming INTEGER. A null argument fails in the switch itself with a NullPointerException.
   */
  static HIndexSpecification.ValueType convertValueType(ToolConstants.ValueType valueType) {
    switch (valueType) {
    case String:
      return HIndexSpecification.ValueType.STRING;
    case Int:
      return HIndexSpecification.ValueType.INTEGER;
    case Float:
      return HIndexSpecification.ValueType.FLOAT;
    case Long:
      return HIndexSpecification.ValueType.LONG;
    case Double:
      return HIndexSpecification.ValueType.DOUBLE;
    case Short:
      return HIndexSpecification.ValueType.SHORT;
    case Byte:
      return HIndexSpecification.ValueType.BYTE;
    case Char:
      return HIndexSpecification.ValueType.CHAR;
    default:
      throw new IllegalArgumentException("Unknown ValueType " + valueType);
    }
  }

  /**
   * The separator and position fields are protobuf extensions, so both must be registered before
   * parsing. Without that, they would be kept as unknown fields and getExtension would return
   * their defaults.
   */
  public static ValuePartition parseFromSeparatorPartition(final byte[] serializedSepPartBytes)
      throws DeserializationException {
    ValuePartitionProtos.ValuePartition valuePartition = null;
    try {
      ExtensionRegistry registry = ExtensionRegistry.newInstance();
      registry.add(ValuePartitionProtos.SeparatorPartition.separator);
      registry.add(ValuePartitionProtos.SeparatorPartition.position);
      valuePartition = ValuePartitionProtos.ValuePartition.parseFrom(serializedSepPartBytes,
          registry);
    } catch (InvalidProtocolBufferException e) {
      // Parse errors are logged and rethrown as DeserializationException with the protobuf
      // exception as the cause.
      String msg = "Error in de-serializing value partition bytes of type separator partition";
      LOG.error(msg);
      throw new DeserializationException(msg, e);
    }
    // The separator ByteString is turned into a plain byte array for SeparatorPartition.
    return new SeparatorPartition(valuePartition
        .getExtension(ValuePartitionProtos.SeparatorPartition.separator).toByteArray(),
        valuePartition.getExtension(ValuePartitionProtos.SeparatorPartition.position));
  }

  /**
   * Works like the separator parser but registers the offset and length extensions, and builds the
   * message through a builder's mergeFrom.
   */
  public static ValuePartition parseFromSpatialPartition(final byte[] serializedSpatPartBytes)
      throws DeserializationException {
    ValuePartitionProtos.ValuePartition valuePartition = null;
    try {
      ExtensionRegistry registry = ExtensionRegistry.newInstance();
      registry.add(ValuePartitionProtos.SpatialPartition.offset);
      registry.add(ValuePartitionProtos.SpatialPartition.length);
      valuePartition = ValuePartitionProtos.ValuePartition.newBuilder()
          .mergeFrom(serializedSpatPartBytes, registry).build();
    } catch (InvalidProtocolBufferException e) {
      String msg = "Error in de-serializing value partition bytes of type spatial partition";
      LOG.error(msg);
      throw new DeserializationException(msg, e);
    }
    return new SpatialPartition(
        valuePartition.getExtension(ValuePartitionProtos.SpatialPartition.offset),
        valuePartition.getExtension(ValuePartitionProtos.SpatialPartition.length));
  }

  /**
   * Fields are read in this order: family bytes, qualifier bytes, value type name, an int max
   * length, a UTF partition type name, then partition bytes only for SEPARATOR or SPATIAL.
   */
  static ColumnQualifier readFieldsForCQ(DataInput serializedCQ, String indexName)
      throws IOException {
    // isLegalFamilyName returns the bytes unchanged when they are valid and throws
    // IllegalArgumentException when they are not; readFieldsForIS turns that exception into an
    // EOFException.
    byte[] cfBytes = HColumnDescriptor.isLegalFamilyName(Bytes.readByteArray(serializedCQ));
    byte[] qualifierBytes = Bytes.readByteArray(serializedCQ);
    // valueOf matches the enum's mixed-case names exactly, so "Int" resolves but "INTEGER" throws
    // IllegalArgumentException.
    HIndexSpecification.ValueType valueType = convertValueType(ToolConstants.ValueType.valueOf(Bytes.toString(Bytes
        .readByteArray(serializedCQ))));
    // The int has to be read even though it is only logged, because skipping it would shift every
    // later field.
    int maxValueLength = serializedCQ.readInt();
    LOG.warn("Specified maxValueLength: " + maxValueLength + " will not be used for index: "
        + indexName);

    // For any partition type other than SEPARATOR or SPATIAL, no partition bytes are read and
    // valuePartition stays null.
    ValuePartitionProtos.ValuePartition.PartitionType p = ValuePartitionProtos.ValuePartition.PartitionType
        .valueOf(serializedCQ.readUTF());
    ValuePartition valuePartition = null;

    try {
      if (p.equals(ValuePartitionProtos.ValuePartition.PartitionType.SEPARATOR)) {
        valuePartition = parseFromSeparatorPartition(Bytes.readByteArray(serializedCQ));
      } else if (p.equals(ValuePartitionProtos.ValuePartition.PartitionType.SPATIAL)) {
        valuePartition = parseFromSpatialPartition(Bytes.readByteArray(serializedCQ));
      }
    } catch (DeserializationException e) {
      // Wrapped so that callers only need to handle IOException.
      throw new IOException(e);
    }

    return new ColumnQualifier(cfBytes, qualifierBytes, valueType, valuePartition);
  }

  private static HColumnDescriptor getIndexedHCD(byte[] family, int maxVersions, int timeToLive) {
    HColumnDescriptor hcd = new HColumnDescriptor(family);
    hcd.setTimeToLive(timeToLive);
    hcd.setMaxVersions(maxVersions);
    return hcd;
  }

  /**
   * Reads the name, an int count, that many columns, then an int for max versions and a long for
   * TTL.
   */
  static HIndexSpecification readFieldsForIS(DataInput serializedISpec) throws IOException {
    byte[] indexName = Bytes.readByteArray(serializedISpec);
    HIndexSpecification indexSpec = null;
    try {
      indexSpec = new HIndexSpecification(indexName);
    } catch (IllegalArgumentException e) {
      String msg = "Received unexpected data while parsing the column qualifiers: Index name "
          + Bytes.toString(indexName) + " is not valid.";
      LOG.error(msg);
      // An invalid name is reported as EOFException so it reaches callers as an IOException.
      throw new EOFException(msg);
    }
    int numOfIndexCols = serializedISpec.readInt();
    ColumnQualifier cq = null;
    for (int i = 0; i < numOfIndexCols; i++) {
      try {
        cq = readFieldsForCQ(serializedISpec, indexSpec.getNameAsString());
      } catch (IllegalArgumentException e) {
        String msg = "Received unexpected data while parsing the column qualifiers.";
        LOG.error(msg);
        throw new EOFException(msg);
      }
      // Every column except the last is added with a default family descriptor. The last one stays
      // in cq until versions and TTL have been read. For example, with a count of 3, columns 0 and
      // 1 are added here and column 2 is added after the loop with hcd.
      if (i < (numOfIndexCols - 1)) {
        indexSpec.addIndexColumn(new HColumnDescriptor(cq.getColumnFamily()),
            cq.getQualifierString(), cq.getValueType(), cq.getValuePartition());
      }
    }
    int maxVersions = serializedISpec.readInt();
    // The TTL is stored as a long and narrowed to an int here.
    int timeToLive = (int) serializedISpec.readLong();
    HColumnDescriptor hcd = getIndexedHCD(cq.getColumnFamily(), maxVersions, timeToLive);
    indexSpec.addIndexColumn(hcd, cq.getQualifierString(), cq.getValueType(),
        cq.getValuePartition());
    return indexSpec;
  }

  /**
   * Reads the index count, then that many specifications in order from the same stream.
   */
  static TableIndices readFieldsForTI(byte[] serializedTableIndicesBytes) throws IOException {
    ByteArrayDataInput serializedTableIndices = ByteStreams
        .newDataInput(serializedTableIndicesBytes);

    int numOfIndices = serializedTableIndices.readInt();
    TableIndices deserializedTableIndices = new TableIndices();
    HIndexSpecification deserializedIndexSpec = null;
    for (int i = 0; i < numOfIndices; i++) {
      deserializedIndexSpec = readFieldsForIS(serializedTableIndices);
      deserializedTableIndices.addIndex(deserializedIndexSpec);
    }
    return deserializedTableIndices;
  }

  /**
   * Keeps the order of the list and sizes the result to match it.
   */
  static ArrayList<String> getIndexNameList(final List<HIndexSpecification> indexSpecs) {
    ArrayList<String> indexNames = new ArrayList<String>(indexSpecs.size());
    for (HIndexSpecification indexSpec : indexSpecs) {
      indexNames.add(indexSpec.getNameAsString());
    }
    return indexNames;
  }

  /**
   * Joins the names without a trailing '#', so [a, b, c] gives "a#b#c" and [a] gives "a". The list
   * must not be empty.
   */
  static String getFormattedBuildList(final ArrayList<String> indexNameList) {
    StringBuilder buildList = new StringBuilder();
    int indexOfLastElement = indexNameList.size() - 1;
    for (int i = 0; i < indexOfLastElement; i++) {
      buildList.append(indexNameList.get(i));
      buildList.append("#");
    }
    buildList.append(indexNameList.get(indexOfLastElement));
    return buildList.toString();
  }
}
