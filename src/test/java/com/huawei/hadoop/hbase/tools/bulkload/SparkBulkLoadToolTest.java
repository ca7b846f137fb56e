/*
 * Runs `SparkBulkLoadTool.main` in Spark local mode against a one-server HBase mini cluster, and
 * calls the row-key and value helpers of `SparkBulkLoadUtils` directly. `setUp` sets Spark system
 * properties, starts the cluster, and copies its configuration into the tool's static `CONF` by
 * reflection. The tool tests check region counts, stored cells, the emptied output directory and
 * option validation. The helper tests build rows with `GenericRowWithSchema` and compare the bytes
 * produced for each column type.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.org.apache.commons.cli.MissingOptionException;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.collection.JavaConverters;

/**
 * SparkBulkLoadTool in Spark local mode against an HBase mini cluster, and the row-key and value
 * conversion rules of SparkBulkLoadUtils.
 */
public class SparkBulkLoadToolTest {
    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    /**
     * Four rows with an int id, a string name, an int age and a double score, produced by Spark
     * SQL's inline VALUES.
     */
    private static final String PEOPLE = "SELECT * FROM VALUES (1,'alice',30,1.5D),(2,'bob',41,2.25D),"
        + "(3,'carol',25,3.0D),(4,'dave',35,4.75D) AS t(id,name,age,score)";

    @BeforeClass
    public static void setUp() throws Exception {
        // These properties must be set before the tool builds its Spark session: two local
        // threads, a loopback driver host and no web UI.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.driver.host", "127.0.0.1");
        System.setProperty("spark.ui.enabled", "false");
        UTIL.startMiniCluster(1);
        // The tool reads its client settings from the static CONF (hbase-site.xml); point it at the mini cluster.
        Field field = SparkBulkLoadTool.class.getDeclaredField("CONF");
        field.setAccessible(true);
        Configuration toolConf = (Configuration) field.get(null);
        for (Map.Entry<String, String> e : UTIL.getConfiguration()) {
            toolConf.set(e.getKey(), e.getValue());
        }
        // The tool closes its FileSystem at the end; keep it from closing the mini cluster's cached one.
        toolConf.setBoolean("fs.hdfs.impl.disable.cache", true);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    private static void run(String... args) throws Exception {
        SparkBulkLoadTool.main(args);
    }

    @Test
    public void loadsNewPreSplitTableThenAddsToExistingOne() throws Exception {
        // 4 rows with 3 regions wanted (one sampled key used to make the split-point loop never end).
        run("-sql", PEOPLE, "-tb", "ns1:people", "-rc", "id,name", "-op", "/tmp/sbl-test", "-comp", "NONE",
            "-rn", "3");
        TableName people = TableName.valueOf("ns1:people");
        assertEquals(3, UTIL.getAdmin().getRegions(people).size());
        try (Table table = UTIL.getConnection().getTable(people)) {
            assertEquals(4, UTIL.countRows(table));
            // With key columns id and name, the key is the 4-byte int 2, then the separator '#',
            // then "bob".
            Result r = table.get(new Get(Bytes.add(Bytes.toBytes(2), Bytes.toBytes("#bob"))));
            byte[] cf = Bytes.toBytes("info");
            // Numeric columns are stored in fixed-width binary form under the family "info", and
            // strings as their bytes.
            assertArrayEquals(Bytes.toBytes(41), r.getValue(cf, Bytes.toBytes("age")));
            assertArrayEquals(Bytes.toBytes(2.25D), r.getValue(cf, Bytes.toBytes("score")));
            assertEquals("bob", Bytes.toString(r.getValue(cf, Bytes.toBytes("name"))));
        }
        // The output directory is left empty after a successful load.
        assertEquals(0, UTIL.getTestFileSystem().listStatus(new org.apache.hadoop.fs.Path("/tmp/sbl-test")).length);

        // Second run into the existing table: string key columns, a new family, key columns not stored.
        run("-sql", "SELECT * FROM VALUES ('x','y','v') AS t(a,b,c)", "-tb", "ns1:people", "-rc", "a,b",
            "-sp", "|", "-sr", "-cf", "extra", "-op", "/tmp/sbl-test");
        // With separator "|" the key is "x|y". The -sr flag keeps a and b out of the cells, so
        // only c is stored, in family "extra".
        try (Table table = UTIL.getConnection().getTable(people)) {
            Result r = table.get(new Get(Bytes.toBytes("x|y")));
            assertEquals(1, r.size());
            assertEquals("v", Bytes.toString(r.getValue(Bytes.toBytes("extra"), Bytes.toBytes("c"))));
        }
    }

    @Test
    public void twoRegionsAreSampledAndOptionsChecked() throws Exception {
        // Two wanted regions: the sampling interval used to equal the row count, so nothing was sampled.
        run("-sql", PEOPLE, "-tb", "two", "-rc", "name", "-op", "/tmp/sbl-test", "-comp", "NONE", "-rn", "2");
        // Two wanted regions give two regions, and all four rows are still loaded.
        assertEquals(2, UTIL.getAdmin().getRegions(TableName.valueOf("two")).size());
        try (Table table = UTIL.getConnection().getTable(TableName.valueOf("two"))) {
            assertEquals(4, UTIL.countRows(table));
        }
        // Leaving out -op fails parsing with `MissingOptionException`, whose message names the
        // option.
        try {
            run("-sql", PEOPLE, "-tb", "t2", "-rc", "id");
            fail("missing -op");
        } catch (MissingOptionException e) {
            assertTrue(e.getMessage().contains("op"));
        }
        // Each bad value makes the tool throw `IllegalArgumentException` before any table is
        // created, so "t2" never exists.
        for (String[] bad : new String[][] {{"-comp", "snappy"}, {"-sp", "##"}, {"-sm", "11"}, {"-rn", "0"}}) {
            try {
                run("-sql", PEOPLE, "-tb", "t2", "-rc", "id", "-op", "/tmp/sbl-test", bad[0], bad[1]);
                fail(bad[0]);
            } catch (IllegalArgumentException e) {
                assertFalse(UTIL.getAdmin().tableExists(TableName.valueOf("t2")));
            }
        }
    }

    /**
     * Builds a row that carries its schema, so columns can be looked up by name.
     */
    private static Row row(StructType schema, Object... values) {
        return new GenericRowWithSchema(values, schema);
    }

    @Test
    public void rowkeyRules() {
        StructType schema = new StructType().add("i", DataTypes.IntegerType).add("n", DataTypes.StringType)
            .add("s", DataTypes.StringType);
        Row r = row(schema, 1, null, "ab");
        // A null column keeps its separator; numbers are fixed-width.
        assertArrayEquals(Bytes.add(Bytes.toBytes(1), Bytes.toBytes("||ab")),
            SparkBulkLoadUtils.generateRowkey(r, Arrays.asList("i", "n", "s"), (byte) '|'));
        // The string form joins values with "," and renders null as empty text and the int as "1";
        // order follows the column list, giving "ab,,1".
        assertEquals("ab,,1", Bytes.toString(
            SparkBulkLoadUtils.generateRowkeyFromStringCols(r, Arrays.asList("s", "n", "i"), ",")));
        try {
            // A column absent from the schema makes Spark's name lookup throw
            // `IllegalArgumentException`.
            SparkBulkLoadUtils.generateRowkey(r, Collections.singletonList("missing"), (byte) '#');
            fail("unknown column");
        } catch (IllegalArgumentException expected) {
            // Spark's fieldIndex
        }
    }

    @Test
    public void valueRules() {
        // One column per conversion case: boolean, byte, short, long, float, decimal, binary,
        // string array and a null string.
        StructType schema = new StructType().add("b", DataTypes.BooleanType).add("y", DataTypes.ByteType)
            .add("h", DataTypes.ShortType).add("l", DataTypes.LongType).add("f", DataTypes.FloatType)
            .add("d", DataTypes.createDecimalType(5, 2)).add("bin", DataTypes.BinaryType)
            .add("arr", DataTypes.createArrayType(DataTypes.StringType)).add("nul", DataTypes.StringType);
        byte[] bin = {9, 8};
        List<String> list = Arrays.asList("p", "q");
        Row r = row(schema, true, (byte) 7, (short) 3, 5L, 1.5F, new BigDecimal("1.25"), bin,
            JavaConverters.asScalaBuffer(list).toSeq(), null);
        assertArrayEquals(Bytes.toBytes(true), SparkBulkLoadUtils.convertRowValueToByteArray(r, 0));
        // A byte becomes a single-element array, while the other numbers use `Bytes.toBytes` with
        // their fixed widths.
        assertArrayEquals(new byte[] {7}, SparkBulkLoadUtils.convertRowValueToByteArray(r, 1));
        assertArrayEquals(Bytes.toBytes((short) 3), SparkBulkLoadUtils.convertRowValueToByteArray(r, 2));
        assertArrayEquals(Bytes.toBytes(5L), SparkBulkLoadUtils.convertRowValueToByteArray(r, 3));
        assertArrayEquals(Bytes.toBytes(1.5F), SparkBulkLoadUtils.convertRowValueToByteArray(r, 4));
        assertArrayEquals(Bytes.toBytes(new BigDecimal("1.25")), SparkBulkLoadUtils.convertRowValueToByteArray(r, 5));
        // The binary column comes back as the very same array, not a copy.
        assertTrue(bin == SparkBulkLoadUtils.convertRowValueToByteArray(r, 6));
        // An array column is stored as its text form, "[p, q]".
        assertEquals("[p, q]", Bytes.toString(SparkBulkLoadUtils.convertRowValueToByteArray(r, 7)));
        // A null value gives null instead of an empty array.
        assertNull(SparkBulkLoadUtils.convertRowValueToByteArray(r, 8));
    }
}
