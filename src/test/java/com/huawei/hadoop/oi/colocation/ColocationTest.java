/*
 * Tests the colocation admin command line and API, DFSColocationClient writes, and
 * PathPatternBasedExcludeBlockPolicy through stub balancer helpers, on a three-DataNode cluster
 * with an embedded ZooKeeper. Group data lives in that ZooKeeper for the whole class, so each test
 * uses its own group ids (g1, g2, dup, gc) to stay clear of the others.
 */
package com.huawei.hadoop.oi.colocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.curator.test.TestingServer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.balancer.ExcludeBlockPolicyHost;
import stubs.balancer.FileNameNameNodeConnector;

public class ColocationTest {
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  private static TestingServer zk;
  private static MiniDFSCluster cluster;
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    zk = new TestingServer();
    conf = new HdfsConfiguration();
    conf.set(ColocationConstants.ZK_QUORUM_KEY, zk.getConnectString());
    // Replication 2 out of three DataNodes means each locator is expected to get a subset of two
    // nodes.
    conf.setInt("dfs.replication", 2);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    cluster.waitActive();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    cluster.shutdown();
    zk.close();
  }

  private static int admin(String... args) throws Exception {
    // A fresh Configuration for each run, so generic options parsed by ToolRunner don't change the
    // shared conf.
    return ToolRunner.run(new DFSColocationAdmin(new Configuration(conf)), args);
  }

  @Test
  public void adminCreatesQueriesListsAndDeletesGroups() throws Exception {
    File locators = TMP.newFile();
    // Mixes comma-separated ids, a line break and a blank line. The expected set {l3, l4, l5}
    // shows that blanks are skipped and spaces are trimmed.
    Files.write(locators.toPath(), "l3, l4\n\nl5\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(0, admin("-createGroup", "-groupId", "g1", "-locatorIds", "l1,l2"));
    assertEquals(0, admin("-createGroup", "-groupId", "g2", "-file", locators.getPath()));
    assertEquals(0, admin("-queryGroup", "g2"));
    assertEquals(0, admin("-listGroups"));
    try (DFSColocationAdmin api = new DFSColocationAdmin(conf)) {
      assertTrue(api.listColocationGroups().containsAll(Arrays.asList("g1", "g2")));
      // Table keys are the locator ids read from the file.
      assertEquals(new HashSet<>(Arrays.asList("l3", "l4", "l5")), api.getColocationGroupTable("g2").keySet());
      assertEquals(2, api.getNodesForLocator("g1", "l1").size());
      assertEquals(2, api.queryColocationGroupTable("g2").get("l5").size());
    }
    assertEquals(0, admin("-deleteGroup", "g2"));
    try (DFSColocationAdmin api = new DFSColocationAdmin(conf)) {
      // A deleted group is expected to read back as an empty table, not to throw.
      assertTrue(api.getColocationGroupTable("g2").isEmpty());
    }
  }

  @Test
  public void adminRefusesBadCommands() throws Exception {
    // Created once so that the next line hits a duplicate id. The lines after it cover a missing
    // group id, missing locators, an unknown group, an unknown command and no arguments; each is
    // expected to return -1.
    assertEquals(0, admin("-createGroup", "-groupId", "dup", "-locatorIds", "l1"));
    assertEquals(-1, admin("-createGroup", "-groupId", "dup", "-locatorIds", "l9"));
    assertEquals(-1, admin("-createGroup", "-locatorIds", "l1", "-file", "unused"));
    assertEquals(-1, admin("-createGroup", "-groupId", "g"));
    assertEquals(-1, admin("-deleteGroup", "no-such-group"));
    assertEquals(-1, admin("-help", "-noSuchCommand"));
    assertEquals(-1, admin());
  }

  @Test
  public void clientWritesBlocksToTheLocatorsNodes() throws Exception {
    assertEquals(0, admin("-createGroup", "-groupId", "gc", "-locatorIds", "a,b"));
    DFSColocationClient fs = new DFSColocationClient();
    // Initialized with conf so that the client gets the ZooKeeper quorum and the cluster's default
    // URI.
    fs.initialize(FileSystem.getDefaultUri(conf), conf);
    try (DFSColocationAdmin api = new DFSColocationAdmin(conf)) {
      for (String locator : new String[] {"a", "b"}) {
        Path path = new Path("/colo/" + locator);
        // Arguments are path, overwrite, group id and locator id; the block should go to the
        // DataNodes assigned to that locator.
        try (FSDataOutputStream out = fs.create(path, true, "gc", locator)) {
          out.write(new byte[1000]);
        }
        Set<String> expected = new HashSet<>();
        for (DatanodeInfo dn : api.getNodesForLocator("gc", locator)) {
          // BlockLocation names are DataNode transfer addresses, so the expected set is built from
          // getXferAddr.
          expected.add(dn.getXferAddr());
        }
        assertEquals(expected, new HashSet<>(Arrays.asList(fs.getFileBlockLocations(path, 0, 1000)[0].getNames())));
      }
      try {
        // A null group id with an unknown locator is expected to be refused with an IOException.
        fs.create(new Path("/colo/x"), true, null, "not-a-locator");
        fail("a locator of no group was accepted");
      } catch (IOException expected) {
        // the newest group has no such locator
      }
    } finally {
      // The client is closed in finally even if an assertion fails.
      fs.close();
    }
  }

  @Test
  public void balancerPolicyKeepsBlocksOfColocatedFilesOnly() throws Exception {
    FileSystem fs = cluster.getFileSystem();
    DFSTestUtil.createFile(fs, new Path("/keep/f"), 10, (short) 2, 0L);
    DFSTestUtil.createFile(fs, new Path("/free/f"), 10, (short) 2, 0L);
    // the pattern policy runs first: a run leaves the deleted block of its id file behind for a while,
    // and a block of no file is kept in place
    Configuration c = new Configuration(conf);
    c.set(ColocationConstants.COLOCATION_EXCLUDE_BLOCK_POLICY_CLASS, PathPatternBasedExcludeBlockPolicy.class.getName());
    c.set(ColocationConstants.COLOCATION_FILE_PATTERN_KEY, "/keep");
    // Run with the pattern policy and the /keep pattern, and then with no policy class configured,
    // where the host is expected to report 0.
    assertEquals(2, ExcludeBlockPolicyHost.run(c));
    assertEquals(0, ExcludeBlockPolicyHost.run(new Configuration(conf)));

    // a block whose file can't be found is kept in place
    PathPatternBasedExcludeBlockPolicy policy = new PathPatternBasedExcludeBlockPolicy();
    try (FileNameNameNodeConnector nnc = new FileNameNameNodeConnector("Balancer", FileSystem.getDefaultUri(c),
        new Path("/system/balancer.id"), Collections.<Path>emptyList(), c, 5)) {
      policy.init(c, nnc);
      // Block id 1L << 40 is far beyond anything this small cluster allocates, so no file owns it,
      // and the policy is expected to treat it as colocated.
      assertTrue(policy.isBlockColocated(new ExtendedBlock(nnc.getBlockpoolID(), 1L << 40)));
    }
  }
}
