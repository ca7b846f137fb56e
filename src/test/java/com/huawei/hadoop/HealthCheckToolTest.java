/*
 * Starts a two-DataNode MiniDFSCluster and runs HealthCheckTool's main through MainRunner against
 * the NameNode's hdfs URI. It expects exit code 0 and a report counting two DataNodes. The cluster
 * is shut down in finally.
 */
package com.huawei.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import testutil.MainRunner;

public class HealthCheckToolTest {
    @Test
    public void reportsTheDataNodes() throws Exception {
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).numDataNodes(2).build();
        try {
            // waitActive makes both DataNodes register before the tool counts them.
            cluster.waitActive();
            MainRunner.Result r = MainRunner.run(HealthCheckTool.class.getName(),
                "-fs", "hdfs://localhost:" + cluster.getNameNodePort());
            assertEquals(r.output, 0, r.exitCode);
            assertTrue(r.output, r.output.contains("There is(are) 2 datanode(s)."));
        } finally {
            cluster.shutdown();
        }
    }
}
