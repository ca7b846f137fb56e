package com.huawei.hadoop.hbase.hindex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.protobuf.generated.ValuePartitionProtos;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.tool.BulkLoadHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.huawei.hadoop.hbase.tools.bulkload.IndexImportData;

/**
 * The index tools (IndexImportData, HIndexDataMigrationTool, DropIndexTables, TableIndexer,
 * HIndexDataRollbackTool) against an in-process HBase, jobs on the local MapReduce runner.
 */
public class IndexToolsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    static Admin admin;

    @BeforeClass
    public static void setUp() throws Exception {
        UTIL.startMiniCluster(1);
        admin = UTIL.getAdmin();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    static String[] withCluster(String... args) {
        List<String> all = new ArrayList<>();
        all.add("-Dhbase.zookeeper.property.clientPort=" + UTIL.getConfiguration().get("hbase.zookeeper.property.clientPort"));
        all.add("-Dfs.defaultFS=" + UTIL.getConfiguration().get("fs.defaultFS"));
        all.add("-Dhbase.rootdir=" + UTIL.getConfiguration().get("hbase.rootdir"));
        for (String arg : args) {
            all.add(arg);
        }
        return all.toArray(new String[0]);
    }

    /** INDEX_SPEC of the old index: one index on f:qualifier, a separator partition (part 1 before '-') if asked */
    static byte[] oldSpec(String name, String qualifier, boolean separator) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        Bytes.writeByteArray(out, Bytes.toBytes(name));
        out.writeInt(1);
        Bytes.writeByteArray(out, Bytes.toBytes("f"));
        Bytes.writeByteArray(out, Bytes.toBytes(qualifier));
        Bytes.writeByteArray(out, Bytes.toBytes("String"));
        out.writeInt(10);
        if (separator) {
            out.writeUTF("SEPARATOR");
            Bytes.writeByteArray(out, ValuePartitionProtos.ValuePartition.newBuilder()
                .setPartitionType(ValuePartitionProtos.ValuePartition.PartitionType.SEPARATOR)
                .setExtension(ValuePartitionProtos.SeparatorPartition.separator, com.google.protobuf.ByteString.copyFromUtf8("-"))
                .setExtension(ValuePartitionProtos.SeparatorPartition.position, 1).build().toByteArray());
        } else {
            out.writeUTF("NONE");
        }
        out.writeInt(1);
        out.writeLong(Integer.MAX_VALUE);
        out.flush();
        return bytes.toByteArray();
    }

    /** a user table indexed the old way, with its _idx table of the given storage type */
    static Table oldIndexed(String table, String storage, byte[] spec) throws Exception {
        admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(table))
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).setValue(Bytes.toBytes("INDEX_SPEC"), spec).build());
        TableDescriptorBuilder idx = TableDescriptorBuilder.newBuilder(TableName.valueOf(table + "_idx"))
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("d"));
        if (storage != null) {
            idx.setValue("INDEX_STORAGE_TYPE", storage);
        }
        admin.createTable(idx.build());
        return UTIL.getConnection().getTable(TableName.valueOf(table));
    }

    static Put put(String row, String family, String qualifier, String value) {
        return new Put(Bytes.toBytes(row)).addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes(value));
    }

    /** row -> "family:qualifier=value ..." */
    static Map<String, String> rows(String table) throws Exception {
        Map<String, String> rows = new TreeMap<>();
        try (ResultScanner scanner = UTIL.getConnection().getTable(TableName.valueOf(table)).getScanner(new Scan())) {
            for (Result result : scanner) {
                StringBuilder cells = new StringBuilder();
                for (Cell cell : result.rawCells()) {
                    cells.append(cells.length() == 0 ? "" : " ").append(Bytes.toString(CellUtil.cloneFamily(cell))).append(':')
                        .append(Bytes.toString(CellUtil.cloneQualifier(cell))).append('=').append(Bytes.toString(CellUtil.cloneValue(cell)));
                }
                rows.put(Bytes.toStringBinary(result.getRow()), cells.toString());
            }
        }
        return rows;
    }

    static Map<String, HIndexManager.IndexState> states(String table) throws Exception {
        Map<String, HIndexManager.IndexState> states = new TreeMap<>();
        for (Pair<HIndexSpecification, HIndexManager.IndexState> index
                : new HIndexAdmin(UTIL.getConnection().getAdmin()).listIndices(TableName.valueOf(table))) {
            states.put(index.getFirst().getNameAsString(), index.getSecond());
        }
        return states;
    }

    @Test
    public void indexImportDataLoadsDataAndIndexRows() throws Exception {
        UTIL.createTable(TableName.valueOf("person"), "f");
        // two schemas, told apart by their column count
        String xml = "<configuration><import id='p' column_num='3'><columns><column index='1' type='string'>id</column>"
            + "<column index='2' type='string'>name</column><column index='3' type='string'>city</column></columns>"
            + "<rowkey>id</rowkey><qualifiers><normal family='f'><qualifier column='name'>n</qualifier>"
            + "<qualifier column='city'>c</qualifier></normal></qualifiers><indices><index name='idx_city'>"
            + "<index_column family='f'><qualifier type='string'>c</qualifier></index_column></index>"
            + "<index name='idx_name_city'><index_column family='f'><qualifier>n</qualifier><qualifier>c</qualifier>"
            + "</index_column></index></indices></import>"
            + "<import id='q' column_num='2'><columns><column index='1' type='string'>id</column>"
            + "<column index='2' type='string'>city</column></columns><rowkey>id</rowkey><qualifiers><normal family='f'>"
            + "<qualifier column='city'>c</qualifier></normal></qualifiers><indices><index name='idx_city'>"
            + "<index_column family='f'><qualifier>c</qualifier></index_column></index></indices></import></configuration>";
        File xmlFile = tmp.newFile("index.xml");
        Files.write(xmlFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = UTIL.getTestFileSystem().create(new Path("/pin/data.txt"))) {
            out.write(Bytes.toBytes("r1,alice,paris\nr2,oslo\n"));
        }
        assertEquals(0, ToolRunner.run(new Configuration(UTIL.getConfiguration()), new IndexImportData(),
            new String[] {"-Dimport.hfile.output=/iout", "-Dimport.separator=,", xmlFile.getPath(), "person", "/pin"}));
        BulkLoadHFiles.create(UTIL.getConfiguration()).bulkLoad(TableName.valueOf("person"), new Path("/iout"));
        Map<String, String> expected = new TreeMap<>();
        expected.put("idx_city\\x00oslo\\x00r2", "d:q=");
        expected.put("idx_city\\x00paris\\x00r1", "d:q=");
        expected.put("idx_name_city\\x00alice\\x00paris\\x00r1", "d:q=");
        expected.put("r1", "f:c=paris f:n=alice");
        expected.put("r2", "f:c=oslo");
        assertEquals(expected, rows("person"));
        assertEquals("{idx_city=ACTIVE, idx_name_city=ACTIVE}", states("person").toString());
    }

    @Test
    public void migrationRedefinesIndicesAndMigratesTheirData() throws Exception {
        // DELIMITED: the _idx table's files are loaded as they are
        Table delimited = oldIndexed("m1", "DELIMITED", oldSpec("i1", "c", false));
        delimited.put(put("r1", "f", "c", "paris"));
        UTIL.getConnection().getTable(TableName.valueOf("m1_idx")).put(put("i1\u0000paris\u0000r1", "d", "q", ""));
        admin.flush(TableName.valueOf("m1_idx"));
        // PADDED: the index is built again from the rows
        Table padded = oldIndexed("m2", "PADDED", oldSpec("i2", "c", true));
        padded.put(put("s1", "f", "c", "oslo-no"));
        // an INDEX_SPEC that can't be read is skipped with exit code 1
        oldIndexed("m3", "PADDED", Bytes.toBytes(1));

        assertEquals(1, ToolRunner.run(new HIndexDataMigrationTool(), withCluster("-Dthreadpool.size=2")));
        assertEquals("{i1\\x00paris\\x00r1=d:q=, r1=f:c=paris}", rows("m1").toString());
        assertEquals("{i2\\x00oslo\\x00s1=d:q=, s1=f:c=oslo-no}", rows("m2").toString());
        assertEquals("{i1=ACTIVE}", states("m1").toString());
        assertEquals("{i2=ACTIVE}", states("m2").toString());
        assertTrue(states("m3").isEmpty());
        UTIL.deleteTable(TableName.valueOf("m3_idx"));
    }

    @Test
    public void dropIndexTablesDropsTheNamedTablesIndexTables() throws Exception {
        oldIndexed("d1", "PADDED", oldSpec("i", "c", false));
        oldIndexed("d2", null, oldSpec("i", "c", false));
        // -D settings reach the tool: the cluster is only found through them
        assertEquals(0, ToolRunner.run(new DropIndexTables(), withCluster("d1")));
        assertFalse(admin.tableExists(TableName.valueOf("d1_idx")));
        assertTrue(admin.tableExists(TableName.valueOf("d2_idx")));
        assertTrue(admin.tableExists(TableName.valueOf("d1")));
    }

    @Test
    public void tableIndexerBuildsPaddedIndexRows() throws Exception {
        // the separator partition indexes the part before '-'
        Table table = oldIndexed("p1", "PADDED", oldSpec("ip", "c", true));
        table.put(put("b1", "f", "c", "rome-it"));
        table.put(put("b2", "f", "x", "no c"));
        assertEquals(0, ToolRunner.run(new TableIndexer(), withCluster("-Dtablename.to.index=p1")));
        assertEquals("{ip\\x00rome\\x00\\x00\\x00\\x00\\x00\\x00b1=d:q=}", rows("p1_idx").toString());
    }

    @Test
    public void rollbackRemovesSplitPolicyThenRebuildsTheOldIndex() throws Exception {
        Table table = oldIndexed("rb", "DELIMITED", oldSpec("ir", "c", false));
        table.put(put("c1", "f", "c", "kyiv"));
        org.apache.hadoop.hbase.hindex.common.TableIndices indices = new org.apache.hadoop.hbase.hindex.common.TableIndices();
        indices.addIndex(HIndexMigrationUtils.readFieldsForTI(oldSpec("ir", "c", false)).getIndices().get(0));
        new HIndexAdmin(UTIL.getConnection().getAdmin()).addIndices(TableName.valueOf("rb"), indices);
        assertTrue(admin.tableExists(TableName.valueOf("hbase:hindex")));

        // first pass: the split policy goes, the user restarts and runs the tool again
        assertEquals(-1, ToolRunner.run(new HIndexDataRollbackTool(), withCluster()));
        assertEquals(null, admin.getDescriptor(TableName.valueOf("rb")).getRegionSplitPolicyClassName());
        assertEquals(0, ToolRunner.run(new HIndexDataRollbackTool(), withCluster("-Dthreadpool.size=2")));
        assertEquals("{ir\\x00kyiv\\x00c1=d:q=}", rows("rb_idx").toString());
        assertFalse(admin.getDescriptor(TableName.valueOf("rb")).hasColumnFamily(Bytes.toBytes("d")));
        assertEquals(null, admin.getDescriptor(TableName.valueOf("rb")).getValue(HIndexAdmin.attributeKey(new HIndexSpecification("ir"))));
        assertFalse(admin.tableExists(TableName.valueOf("hbase:hindex")));
    }
}
