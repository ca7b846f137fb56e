/*
 * Checks that colocation groups are created through whichever NameNode of an HA pair is active,
 * using an embedded ZooKeeper from Curator's TestingServer. MiniDFSCluster starts HA NameNodes in
 * standby, so the test first expects a failure, then makes NameNode 1 active and expects success.
 */
package com.huawei.hadoop.oi.colocation;

import static org.junit.Assert.assertEquals;

import org.apache.curator.test.TestingServer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.server.namenode.ha.HATestUtil;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Groups are made from the DataNodes the active one of several NameNodes reports. */
public class ColocationHaTest {
  private static TestingServer zk;
  private static MiniDFSCluster cluster;
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    zk = new TestingServer();
    conf = new HdfsConfiguration();
    conf.set(ColocationConstants.ZK_QUORUM_KEY, zk.getConnectString());
    conf.setInt("dfs.replication", 2);
    cluster = new MiniDFSCluster.Builder(conf).nnTopology(MiniDFSNNTopology.simpleHATopology()).numDataNodes(2).build();
    cluster.waitActive();
    // Adds the client failover settings to conf, so the admin reaches the NameNodes through the
    // logical nameservice.
    HATestUtil.setFailoverConfigurations(cluster, conf);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.shutdown();
    zk.close();
  }

  @Test
  public void groupsNeedAnActiveNameNode() throws Exception {
    // Neither NameNode is active yet, so creating the group is expected to fail with -1.
    assertEquals(-1, ToolRunner.run(new DFSColocationAdmin(new Configuration(conf)),
        new String[] {"-createGroup", "-groupId", "g", "-locatorIds", "a"}));
    cluster.transitionToActive(1);
    assertEquals(0, ToolRunner.run(new DFSColocationAdmin(new Configuration(conf)),
        new String[] {"-createGroup", "-groupId", "g", "-locatorIds", "a"}));
    try (DFSColocationAdmin api = new DFSColocationAdmin(conf)) {
      // With dfs.replication 2 and two DataNodes, the locator is expected to get both nodes.
      assertEquals(2, api.getNodesForLocator("g", "a").size());
    }
  }
}
