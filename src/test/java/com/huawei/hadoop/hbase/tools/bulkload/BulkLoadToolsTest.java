/*
 * Tests the bulk load tools against a one-server HBase mini cluster with a mini MapReduce cluster,
 * all writing to the table "user" with family f. `ImportData`, `UpdateData` and `DeleteData` write
 * HFiles to a given directory, which `load` then bulk loads. Values are read back with `value`.
 * `args` puts the cluster's ZooKeeper port and filesystem in front of each tool's own arguments.
 * Further tests cover XML schema checks, expression rewriting by `AssembleHandler`, and the
 * composite-handler jar built by `ProtoUtil`.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.tool.BulkLoadHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;

/**
 * ImportData, DeleteData, UpdateData and ProtoUtil against an in-process HBase; ImportData runs on
 * an in-process YARN, the others on the local MapReduce runner.
 */
public class BulkLoadToolsTest {
    /**
     * The class-level temporary folder holds the XML files and the generated jar directories, and
     * is removed after all tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    private static final byte[] F = Bytes.toBytes("f");
    private static Table table;
    /**
     * These -D options point a tool at the mini cluster's ZooKeeper port and default filesystem;
     * they are filled in by `setUp`.
     */
    private static String[] clusterArgs;

    // two schemas told apart by their column count; both give alice the row 100_alice
    static final String XML = "<configuration>"
        + "<import id='a' column_num='4'><columns><column index='1' type='string'>id</column>"
        + "<column index='2' type='string'>name</column><column index='3' type='INT'>age</column>"
        + "<column index='4' type='string'>city</column></columns>"
        + "<rowkey>reverse(id) + '_' + name</rowkey><badlines>age &lt; 0</badlines>"
        + "<qualifiers><normal family='f'><qualifier column='name'>n</qualifier><qualifier column='city'>c</qualifier></normal>"
        + "<composite family='f'><qualifier class='t.bulk.AgeCity'>ac</qualifier><columns><column>age</column>"
        + "<column>city</column></columns></composite></qualifiers></import>"
        + "<import id='b' column_num='3'><columns><column index='1' type='string'>id</column>"
        + "<column index='2' type='string'>name</column><column index='3' type='long'>score</column></columns>"
        + "<rowkey>reverse(id) + '_' + name</rowkey>"
        + "<qualifiers><normal family='f'><qualifier column='score'>s</qualifier></normal></qualifiers></import>"
        + "</configuration>";

    @BeforeClass
    public static void setUp() throws Exception {
        // the async WAL hangs at shutdown once the YARN cluster has stopped
        UTIL.getConfiguration().set("hbase.wal.provider", "filesystem");
        UTIL.startMiniCluster(1);
        // on YARN, as the generated composite class is found through the job's jars only there
        UTIL.startMiniMapReduceCluster();
        table = UTIL.createTable(TableName.valueOf("user"), F);
        Configuration conf = UTIL.getConfiguration();
        // Reads the ports and filesystem URI only after both mini clusters have started, so the
        // values are final.
        clusterArgs = new String[] {"-Dhbase.zookeeper.property.clientPort=" + conf.get("hbase.zookeeper.property.clientPort"),
            "-Dfs.defaultFS=" + conf.get("fs.defaultFS")};
    }

    @AfterClass
    public static void tearDown() throws Exception {
        UTIL.shutdownMiniMapReduceCluster();
        UTIL.shutdownMiniCluster();
    }

    /**
     * Writes the text as UTF-8 into the temporary folder and returns the absolute local path,
     * which the tools take as the XML argument.
     */
    static String write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * Puts the cluster -D options first, because `ToolRunner`'s generic option parsing takes -D
     * options before the positional arguments.
     */
    static String[] args(String... more) {
        List<String> all = new ArrayList<>();
        for (String a : clusterArgs) {
            all.add(a);
        }
        for (String a : more) {
            all.add(a);
        }
        return all.toArray(new String[0]);
    }

    /**
     * Moves the HFiles under `dir` into the "user" table, which makes a tool's output visible to
     * reads.
     */
    static void load(String dir) throws Exception {
        BulkLoadHFiles.create(UTIL.getConfiguration()).bulkLoad(TableName.valueOf("user"), new Path(dir));
    }

    /**
     * Reads one cell of family f and returns null when the row or qualifier is missing.
     */
    static String value(String row, String qualifier) throws Exception {
        Result result = table.get(new Get(Bytes.toBytes(row)));
        byte[] value = result.getValue(F, Bytes.toBytes(qualifier));
        return value == null ? null : Bytes.toString(value);
    }

    @Test
    public void importDataWritesRowsCompositesAndBadLines() throws Exception {
        FileSystem fs = UTIL.getTestFileSystem();
        fs.mkdirs(new Path("/in"));
        try (java.io.OutputStream out = fs.create(new Path("/in/data.txt"))) {
            // The five lines are handled as follows. "001|alice|30|paris" fits schema a and
            // becomes row 100_alice. "001|alice|9" has three fields, so it fits schema b and adds
            // score 9 to the same row. The bob line fails the badlines rule (age -4 < 0). "broken"
            // fits neither column count. The carol line has the non-INT age "4x".
            out.write(Bytes.toBytes("001|alice|30|paris\n001|alice|9\n002|bob|-4|rome\nbroken\n003|carol|4x|oslo\n"));
        }
        String xml = write("import.xml", XML);
        // 0x7C is the '|' character, the same separator the input lines use.
        int ret = ToolRunner.run(UTIL.getConfiguration(), new ImportData(), args("-Dimport.hfile.output=/out",
            "-Dimport.separator=0x7C", "-Dimport.bad.lines.output=/bad",
            "-Dhbase.composite.jar.path=" + tmp.newFolder("proto"), xml, "user", "/in"));
        assertEquals(0, ret);
        load("/out");
        assertEquals("alice", value("100_alice", "n"));
        assertEquals("paris", value("100_alice", "c"));
        // the second schema's cell of the same row is kept too
        assertEquals("9", value("100_alice", "s"));
        // age 30 (field 1, varint) and city (field 2) in protobuf wire form
        assertArrayEquals(Bytes.add(new byte[] {8, 30, 18, 5}, Bytes.toBytes("paris")),
            table.get(new Get(Bytes.toBytes("100_alice"))).getValue(F, Bytes.toBytes("ac")));
        // Bob's line went to the bad-lines output, so no row 200_bob was written.
        assertTrue(table.get(new Get(Bytes.toBytes("200_bob"))).isEmpty());
        StringBuilder bad = new StringBuilder();
        // Bad lines are stored as files under subdirectories of /bad; reading them all back in
        // listing order gives the three rejected lines.
        for (org.apache.hadoop.fs.FileStatus dir : fs.listStatus(new Path("/bad"))) {
            for (org.apache.hadoop.fs.FileStatus file : fs.listStatus(dir.getPath())) {
                bad.append(Bytes.toString(org.apache.commons.io.IOUtils.toByteArray(fs.open(file.getPath()))));
            }
        }
        assertEquals("002|bob|-4|rome\nbroken\n003|carol|4x|oslo\n", bad.toString());
    }

    @Test
    public void importDataRefusesBadXmlAndUnknownFamily() throws Exception {
        // Removing `column_num` from schema b leaves an invalid schema, so the tool returns -1.
        String noColumnNum = write("bad.xml", XML.replace(" column_num='3'", ""));
        assertEquals(-1, ToolRunner.run(UTIL.getConfiguration(), new ImportData(),
            args("-Dimport.hfile.output=/o1", noColumnNum, "user", "/in")));
        // Renaming every family to g points the qualifiers at a family that table "user" does not
        // have.
        String otherFamily = write("fam.xml", XML.replace("family='f'", "family='g'"));
        assertEquals(-1, ToolRunner.run(UTIL.getConfiguration(), new ImportData(),
            args("-Dimport.hfile.output=/o2", otherFamily, "user", "/in")));
        try {
            // `checkXML` reports the missing family through `UsageException` with this exact
            // message.
            new XMLChecker().checkXML(otherFamily, "user", new Configuration(UTIL.getConfiguration()), false);
        } catch (UsageException e) {
            assertEquals("Column family g does not exist in table user.", e.getMessage());
        }
    }

    @Test
    public void assembleKeepsLiteralsFunctionsAndMembers() {
        List<String> types = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> replacers = new ArrayList<>();
        List<String> columns = java.util.Arrays.asList("id", "name", "reverse");
        // Trace of the rewrite. "reverse(" stays a function call, even though "reverse" is also a
        // column name. The literal 'id' and the member x.name are kept. The bare id and name are
        // replaced by col_ plus their given index strings "1" and "2".
        String expr = new AssembleHandler().assemble("reverse(id) + 'id' + name + id + x.name", columns,
            java.util.Arrays.asList("string", "string", "int"), java.util.Arrays.asList("1", "2", "3"),
            types, indexes, replacers);
        assertEquals("reverse(col_1) + 'id' + col_2 + col_1 + x.name", expr);
        // `indexes` holds the positions in `columns` of the columns that were used, each listed
        // once, even though id appears twice.
        assertEquals(java.util.Arrays.asList(0, 1), indexes);
        // A malformed expression makes `assemble` return null.
        assertNull(new AssembleHandler().assemble("id +* )", columns, columns, columns, types, indexes, replacers));
    }

    @Test
    public void updateThenDeleteMatchingCells() throws Exception {
        // Sets up rows k1, k2 and m3. The range k to n covers all three, so only the row-key
        // filters decide which rows change.
        table.put(new org.apache.hadoop.hbase.client.Put(Bytes.toBytes("k1")).addColumn(F, Bytes.toBytes("n"), Bytes.toBytes("x"))
            .addColumn(F, Bytes.toBytes("c"), Bytes.toBytes("rome")));
        table.put(new org.apache.hadoop.hbase.client.Put(Bytes.toBytes("k2")).addColumn(F, Bytes.toBytes("n"), Bytes.toBytes("y"))
            .addColumn(F, Bytes.toBytes("c"), Bytes.toBytes("oslo")));
        table.put(new org.apache.hadoop.hbase.client.Put(Bytes.toBytes("m3")).addColumn(F, Bytes.toBytes("n"), Bytes.toBytes("z")));
        // Trace of the update. `f:c:rome` matches column c only where its value is rome; `f:n`
        // matches any value. The new values ROME and N are applied in that order. The filter keeps
        // only rows starting with "k", so k1 gets c=ROME, k2 keeps c=oslo, both get n=N, and m3 is
        // untouched.
        UpdateData.main(args("-Dupdate.rowkey.start=k", "-Dupdate.rowkey.stop=n", "-Dupdate.qualifier=f:c:rome,f:n",
            "-Dupdate.qualifier.new.value=ROME,N", "-Dupdate.rowkey.value=substring(0,1) == 'k'",
            "-Dupdate.hfile.output=/upd", "user"));
        load("/upd");
        assertEquals("ROME", value("k1", "c"));
        assertEquals("oslo", value("k2", "c"));
        assertEquals("N", value("k2", "n"));
        assertEquals("z", value("m3", "n"));
        // Trace of the delete. The filter matches k2 and m3 but not k1. k2 loses c (its value is
        // oslo) and n, leaving the row empty. m3 loses n, and k1 keeps its updated n.
        DeleteData.main(args("-Ddelete.rowkey.start=k", "-Ddelete.rowkey.stop=n", "-Ddelete.qualifier=f:c:oslo,f:n",
            "-Ddelete.rowkey.value=substring(0,2) == 'k2' || substring(0,1) == 'm'", "-Ddelete.hfile.output=/del", "user"));
        load("/del");
        assertEquals("N", value("k1", "n"));
        assertTrue(table.get(new Get(Bytes.toBytes("k2"))).isEmpty());
        assertNull(value("m3", "n"));
    }

    @Test
    public void protoUtilBuildsTheCompositeHandlerJar() throws Exception {
        File dir = tmp.newFolder("jar");
        // Generates c.jar holding the compiled composite handler classes named in the XML,
        // including t.bulk.AgeCity.
        ProtoUtil.main(new String[] {"-Dhbase.composite.jar.path=" + dir, "-Dhbase.composite.jar.name=c.jar", write("p.xml", XML)});
        File jar = new File(dir, "c.jar");
        assertTrue(jar.isFile());
        // The test's class loader is the parent, so the interface in the jar resolves to the same
        // `CompositeHandlerInterface` the cast uses.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())) {
            CompositeHandlerInterface handler = (CompositeHandlerInterface) loader.loadClass("t.bulk.AgeCity").newInstance();
            // The indexes {2, 0} take "7" as the age and "ab" as the city. In protobuf wire form
            // this is tag 8 (field 1, varint) with value 7, then tag 18 (field 2,
            // length-delimited) with length 2 and "ab".
            assertArrayEquals(Bytes.add(new byte[] {8, 7, 18, 2}, Bytes.toBytes("ab")),
                handler.getCompositeColsBytes(new String[] {"ab", "x", "7"}, new Integer[] {2, 0}));
            try {
                // "seven" is not an integer age, so the handler raises `BadlinesException`;
                // reaching the next line would fail the test.
                handler.getCompositeColsBytes(new String[] {"ab", "x", "seven"}, new Integer[] {2, 0});
                assertFalse(true);
            } catch (BadlinesException e) {
                assertNotNull(e.getMessage());
            }
        }
    }
}
