/*
 * Checks DefaultNameSpaceCalculater on a federated MiniDFSCluster with two namespaces and no
 * DataNodes, where only namespace entries are counted. The source path it picks should be the
 * fullest directory of the busiest namespace, and the destination should be the least used
 * namespace. The max and average used-percentage thresholds passed to init decide whether either
 * one is picked at all.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NameSpaceCalculaterTest {
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static String nameServices;

  @BeforeClass
  public static void setUp() throws Exception {
    conf = new HdfsConfiguration();
    // No DataNodes are started, since only directory entries count towards usage here.
    cluster = new MiniDFSCluster.Builder(conf).nnTopology(MiniDFSNNTopology.simpleFederatedTopology(2))
        .numDataNodes(0).build();
    cluster.waitActive();
    // namespace 0: /, /big, /big/a, /big/b, /big/c, /small (6); namespace 1: /, /x (2)
    for (String dir : new String[] {"/big/a", "/big/b", "/big/c", "/small"}) {
      cluster.getFileSystem(0).mkdirs(new Path(dir));
    }
    cluster.getFileSystem(1).mkdirs(new Path("/x"));
    // Comma-separated host:port list of both NameNodes, in the form the hdfs.nameservices
    // parameter takes.
    nameServices = address(0) + "," + address(1);
  }

  @AfterClass
  public static void tearDown() {
    cluster.shutdown();
  }

  private static String address(int nn) {
    InetSocketAddress addr = cluster.getNameNode(nn).getNameNodeAddress();
    // getHostString returns the literal host without a reverse lookup, so the address matches how
    // the NameNode was bound.
    return addr.getHostString() + ":" + addr.getPort();
  }

  private static DefaultNameSpaceCalculater calculate(String maxUsedPercent, String avgUsedPercent) throws Exception {
    Map<String, String> params = new HashMap<>();
    // A capacity of 10 entries puts namespace 0 at 6/10 = 60% and namespace 1 at 2/10 = 20%.
    params.put("namespace.max.capacity", "10");
    params.put("namespace.max.used.percentage", maxUsedPercent);
    params.put("namespace.average.used.percentage", avgUsedPercent);
    params.put("hdfs.nameservices", nameServices);
    DefaultNameSpaceCalculater calculater = new DefaultNameSpaceCalculater(conf);
    calculater.init(params);
    return calculater;
  }

  @Test
  public void picksTheBusiestDirectoryAndTheLeastUsedNamespace() throws Exception {
    // 60% is above the 50% max, so /big (4 entries) is chosen. Namespace 1 would reach 60%, which
    // does not exceed the 60% average limit, so a destination is expected.
    DefaultNameSpaceCalculater calculater = calculate("50", "60");
    assertEquals("/big", calculater.getSourcePath().toUri().getPath());
    // Both NameNodes run on the same host, so only the port tells the namespaces apart.
    assertEquals(FileSystem.get(cluster.getURI(1), conf).getUri().getPort(),
        calculater.getDestinationPath().toUri().getPort());
  }

  @Test
  public void thresholdsLimitTheChoice() throws Exception {
    // 60% used is below 70%: nothing to move
    assertNull(calculate("70", "60").getSourcePath());
    // namespace 1 would reach (2 + 4) / 10 = 60%, above 50%: no destination
    DefaultNameSpaceCalculater calculater = calculate("50", "50");
    assertEquals("/big", calculater.getSourcePath().toUri().getPath());
    assertNull(calculater.getDestinationPath());
  }
}
