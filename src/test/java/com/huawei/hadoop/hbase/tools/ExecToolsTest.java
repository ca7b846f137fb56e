/*
 * Runs `ExecTools` through `ToolRunner` against an HBase mini cluster and checks the exit code of
 * each mode. `conf()` gives each test a copy of the cluster configuration with an external data
 * root and uncached HDFS clients. The tests cover the health check, directory preparation, the
 * system-table check before and after the index table exists, and role health checks aimed at the
 * running master and region server.
 */
package com.huawei.hadoop.hbase.tools;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cluster.LocalCluster;

public class ExecToolsTest {
    private static HBaseTestingUtility util;

    @BeforeClass
    public static void startCluster() throws Exception {
        util = new HBaseTestingUtility();
        util.startMiniCluster();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        util.shutdownMiniCluster();
    }

    /**
     * `ToolRunner` applies generic options to `conf` and then returns the tool's own exit code.
     */
    private static int exec(Configuration conf, String... args) throws Exception {
        return ToolRunner.run(conf, new ExecTools(), args);
    }

    private static Configuration conf() {
        // A copy, so settings made by one test never change the shared cluster configuration.
        Configuration conf = new Configuration(util.getConfiguration());
        conf.set("hbase.external.data.rootdir", "/hbase-ext");
        // the checks close their FileSystem: keep them off the cluster's cached one
        conf.setBoolean("fs.hdfs.impl.disable.cache", true);
        return conf;
    }

    @Test
    public void healthCheckPassesOnALiveCluster() throws Exception {
        assertEquals(0, exec(conf(), "-health"));
    }

    @Test
    public void prestartSetsOwnerAndModeOfBothDirectories() throws Exception {
        // Prestart is expected to set both the HBase root directory and the external root to owner
        // hbase, group hadoop.
        assertEquals(0, exec(conf(), "-prestart"));
        FileSystem fs = util.getTestFileSystem();
        for (Path dir : new Path[] {CommonFSUtils.getRootDir(conf()), new Path("/hbase-ext")}) {
            FileStatus st = fs.getFileStatus(dir);
            assertEquals("hbase", st.getOwner());
            assertEquals("hadoop", st.getGroup());
            // Masking with 01777 keeps the sticky bit and the nine permission bits; 01770 means
            // rwx for owner and group, none for others, with the sticky bit set.
            assertEquals(01770, st.getPermission().toExtendedShort() & 01777);
        }
    }

    @Test
    public void systemTableCheckNeedsTheIndexTable() throws Exception {
        // hbase:hindex has no directory yet: HINDEX_PATH_NOT_FOUND
        assertEquals(6, exec(conf(), "-syscheck"));
        // Once the index table's directory layout exists, the same check returns 0.
        LocalCluster.layOutHindexTable(util.getConfiguration());
        assertEquals(0, exec(conf(), "-syscheck"));
    }

    @Test
    public void roleHealthChecksTheRunningServers() throws Exception {
        Configuration conf = conf();
        ServerName master = util.getHBaseCluster().getMaster().getServerName();
        ServerName rs = util.getHBaseCluster().getRegionServer(0).getServerName();
        // The mini cluster's servers use random ports, so these settings aim the role checks at
        // the real master and region server.
        conf.setInt("hbase.master.port", master.getPort());
        conf.setInt("hbase.regionserver.port", rs.getPort());
        util.createTable(TableName.valueOf("probe"), "f");
        assertEquals(0, exec(conf, "-rolehealth", "master", master.getHostname()));
        assertEquals(0, exec(conf, "-rolehealth", "regionserver", rs.getHostname()));
        // unknown role, and a missing host: UNKNOWN_EXCEPTION
        assertEquals(3, exec(conf, "-rolehealth", "client", rs.getHostname()));
        assertEquals(3, exec(conf, "-rolehealth", "master"));
        // no recognised flag: nothing runs
        assertEquals(0, exec(conf, "-unknown"));
    }
}
