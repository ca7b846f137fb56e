package org.apache.hadoop.hbase.hindex.client;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.hindex.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.common.Constants;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.regionserver.HIndexSplitPolicy;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the vendor HBase secondary index's admin (not on Maven Central). An index is kept
 * in its table's descriptor (attribute "IDX#" + hex of its name, holding the definition); its
 * rows go to the table's index family (the family with IS_INDEXED=true, "d" when added here); its
 * state is kept in the meta table hbase:hindex (row = table, column d:name). Indexed tables get
 * the split policy HIndexSplitPolicy.
 */
public class HIndexAdmin implements Closeable {
    public static final String IDX_ATTR_PREFIX = "IDX#";
    static final byte[] META_FAMILY = Bytes.toBytes("d");

    private final Admin admin;

    public HIndexAdmin(Admin admin) {
        this.admin = admin;
    }

    public static String attributeKey(HIndexSpecification spec) {
        return IDX_ATTR_PREFIX + spec.getName().toString();
    }

    public void addIndices(TableName tableName, TableIndices indices) throws IOException {
        TableDescriptor desc = admin.getDescriptor(tableName);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(desc);
        for (HIndexSpecification spec : indices.getIndices()) {
            if (desc.getValue(attributeKey(spec)) != null) {
                throw new DoNotRetryIOException("Index " + spec.getNameAsString() + " already exists in " + tableName);
            }
            for (ColumnQualifier column : spec.getIndexColumns()) {
                if (!desc.hasColumnFamily(column.getColumnFamily())) {
                    throw new DoNotRetryIOException("Index " + spec.getNameAsString() + ": no family "
                        + Bytes.toString(column.getColumnFamily()) + " in " + tableName);
                }
            }
            builder.setValue(Bytes.toBytes(attributeKey(spec)), spec.toBytes());
        }
        if (HIndexUtils.getIndexColumnFamily(desc) == null) {
            String family = desc.hasColumnFamily(META_FAMILY) ? "hidx" : "d";
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes(family))
                .setValue(HIndexUtils.IS_INDEXED, "true").build());
        }
        builder.setRegionSplitPolicyClassName(HIndexSplitPolicy.class.getName());
        admin.modifyTable(builder.build());
        if (!admin.tableExists(Constants.INDEX_META_TABLE)) {
            admin.createTable(TableDescriptorBuilder.newBuilder(Constants.INDEX_META_TABLE)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(META_FAMILY)).build());
        }
        List<String> names = new ArrayList<>();
        for (HIndexSpecification spec : indices.getIndices()) {
            names.add(spec.getNameAsString());
        }
        setState(tableName, names, HIndexManager.IndexState.INACTIVE);
    }

    public List<Pair<HIndexSpecification, HIndexManager.IndexState>> listIndices(TableName tableName)
            throws IOException {
        List<Pair<HIndexSpecification, HIndexManager.IndexState>> result = new ArrayList<>();
        Result states = new Result();
        if (admin.tableExists(Constants.INDEX_META_TABLE)) {
            try (Table meta = admin.getConnection().getTable(Constants.INDEX_META_TABLE)) {
                states = meta.get(new Get(tableName.getName()));
            }
        }
        for (Map.Entry<org.apache.hadoop.hbase.util.Bytes, org.apache.hadoop.hbase.util.Bytes> value
                : admin.getDescriptor(tableName).getValues().entrySet()) {
            if (value.getKey().toString().startsWith(IDX_ATTR_PREFIX)) {
                HIndexSpecification spec = HIndexSpecification.parseFrom(
                    new DataInputStream(new ByteArrayInputStream(value.getValue().copyBytes())));
                byte[] state = states.getValue(META_FAMILY, spec.getName().copyBytes());
                result.add(new Pair<>(spec, state == null ? HIndexManager.IndexState.INACTIVE
                    : HIndexManager.IndexState.valueOf(Bytes.toString(state))));
            }
        }
        return result;
    }

    public void enableIndices(TableName tableName, List<String> indexNames) throws IOException {
        setState(tableName, indexNames, HIndexManager.IndexState.ACTIVE);
    }

    private void setState(TableName tableName, List<String> indexNames, HIndexManager.IndexState state)
            throws IOException {
        Put put = new Put(tableName.getName());
        for (String name : indexNames) {
            put.addColumn(META_FAMILY, Bytes.toBytes(name), Bytes.toBytes(state.name()));
        }
        try (Table meta = admin.getConnection().getTable(Constants.INDEX_META_TABLE)) {
            meta.put(put);
        }
    }

    @Override
    public void close() throws IOException {
        admin.close();
    }
}
