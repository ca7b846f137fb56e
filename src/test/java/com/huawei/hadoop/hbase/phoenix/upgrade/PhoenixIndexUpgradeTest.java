/*
 * Runs `PhoenixIndexUpgrade` against a one-server HBase mini cluster and checks it through Phoenix
 * JDBC. `setUp` starts the cluster with Phoenix's WAL codec and writes the cluster configuration
 * as hbase-site.xml into the classpath root. The main test creates a table with two ASYNC local
 * indexes, runs the upgrade, and checks that queries use and return the indexed data and that the
 * index states have changed. A second test checks that `RebuildIndexTool` rejects bad option sets.
 */
package com.huawei.hadoop.hbase.phoenix.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.util.ToolRunner;
import org.apache.phoenix.mapreduce.index.RebuildIndexTool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PhoenixIndexUpgrade on an HBase mini cluster with Phoenix's server side loaded; MapReduce runs
 * in the local job runner.
 */
public class PhoenixIndexUpgradeTest {
    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

    private static File siteFile;

    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        // The codec has to be in the configuration before the mini cluster starts, because region
        // servers read it when they open their WALs.
        UTIL.getConfiguration().set("hbase.regionserver.wal.codec",
            "org.apache.hadoop.hbase.regionserver.wal.IndexedWALEditCodec");
        UTIL.startMiniCluster(1);
        // The upgrade reads its client settings from hbase-site.xml on the classpath.
        siteFile = new File(PhoenixIndexUpgradeTest.class.getResource("/").toURI().getPath(), "hbase-site.xml");
        // Writes the live mini cluster settings, including its ZooKeeper port, so the upgrade
        // connects to this cluster.
        try (OutputStream out = new FileOutputStream(siteFile)) {
            UTIL.getConfiguration().writeXml(out);
        }
        // The JDBC URL points Phoenix at the mini cluster's ZooKeeper client port.
        url = "jdbc:phoenix:localhost:" + UTIL.getZkCluster().getClientPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Removes the generated site file, so it does not outlast this cluster on the shared
        // classpath.
        siteFile.delete();
        UTIL.shutdownMiniCluster();
    }

    /**
     * Concatenates the first column of each row with a ';' after each value, for example "a;c;";
     * an empty result gives "".
     */
    private static String query(Statement stmt, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void rebuildsLocalIndexesOfTheGivenTable() throws Exception {
        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
            // Of the three rows, 'a' and 'c' have V1 = 'red' and 'b' has V2 = 2; the queries after
            // the upgrade rely on these values.
            stmt.execute("CREATE TABLE T1 (K VARCHAR PRIMARY KEY, V1 VARCHAR, V2 INTEGER)");
            stmt.execute("UPSERT INTO T1 VALUES ('a', 'red', 1)");
            stmt.execute("UPSERT INTO T1 VALUES ('b', 'blue', 2)");
            stmt.execute("UPSERT INTO T1 VALUES ('c', 'red', 3)");
            conn.commit();
            // ASYNC creates the index definitions without building them, which leaves the rebuild
            // to the upgrade.
            stmt.execute("CREATE LOCAL INDEX I1 ON T1(V1) ASYNC");
            stmt.execute("CREATE LOCAL INDEX I2 ON T1(V2) INCLUDE (V1) ASYNC");
            // ASYNC indexes wait in BUILDING until they are built.
            assertEquals("b;b;", query(stmt, "SELECT INDEX_STATE FROM SYSTEM.CATALOG WHERE TABLE_NAME IN ('I1', 'I2') "
                + "AND COLUMN_NAME IS NULL AND COLUMN_FAMILY IS NULL"));
        }

        // Limits the upgrade to T1, so only that table's local indexes are rebuilt.
        PhoenixIndexUpgrade.main(new String[] {"--tables=T1"});

        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
            // The plan names I1, so the 'red' lookup goes through the rebuilt index.
            assertTrue(query(stmt, "EXPLAIN SELECT K FROM T1 WHERE V1 = 'red'").contains("I1"));
            assertEquals("a;c;", query(stmt, "SELECT K FROM T1 WHERE V1 = 'red' ORDER BY K"));
            // I2 covers V1 through INCLUDE, so this lookup by V2 can answer from the index alone.
            assertEquals("blue;", query(stmt, "SELECT V1 FROM T1 WHERE V2 = 2"));
            // The state of both indexes changes from 'b' to 'a' once they are built.
            assertEquals("a;a;", query(stmt, "SELECT INDEX_STATE FROM SYSTEM.CATALOG WHERE TABLE_NAME IN ('I1', 'I2') "
                + "AND COLUMN_NAME IS NULL AND COLUMN_FAMILY IS NULL"));
        }
        // The backup file and the job output are removed at the end.
        assertEquals(0, UTIL.getTestFileSystem().listStatus(new Path("/user/phoenix/backup")).length);
    }

    @Test
    public void wrongOptionsGiveUsage() throws Exception {
        // Each argument set gives -1 from `ToolRunner`: the first has an unknown option, the
        // second has `--output-path` alongside `--data-table`.
        assertEquals(-1, ToolRunner.run(UTIL.getConfiguration(), new RebuildIndexTool(),
            new String[] {"--data-table", "T1", "--bad", "x"}));
        assertEquals(-1, ToolRunner.run(UTIL.getConfiguration(), new RebuildIndexTool(),
            new String[] {"--data-table", "T1", "--output-path", "/tmp/x"}));
    }
}
