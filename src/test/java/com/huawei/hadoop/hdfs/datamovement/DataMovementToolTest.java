/*
 * Runs the data movement tool end to end on a two-DataNode MiniDFSCluster in which each node has
 * one DISK and one ARCHIVE volume. Each test builds a policy XML with policy and param, then
 * runTool runs the tool's Cli through ToolRunner with that XML as the classpath's
 * default-datamovement-policy.xml. The test then checks the exit code and the state of the file
 * system. The cluster, conf and fs are shared by every test, so each test works under its own root
 * (/dm, /bad, /revert). Each test also leaves /out, the configured output directory, ready for the
 * next run: there the tool keeps its report, the redo file and datamovement.id, and an open
 * datamovement.id makes a second run exit as a duplicate.
 */
package com.huawei.hadoop.hdfs.datamovement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hdfs.datamovement.policy.DeleteAction;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataMovementToolTest {
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  /**
   * Far older than the 1W2D age rule and the 30D atime rule, so any time set to this value counts
   * as old to both rules.
   */
  private static final long OLD = 1577836800000L; // 2020-01-01
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static FileSystem fs;

  /** A custom action type registered through dfs.auto.data.mover.custome.actions. */
  public static class PurgeAction extends DeleteAction {
    public PurgeAction(Configuration conf, FileSystem fs) {
      super(conf, fs);
    }

    /**
     * The policy's type element must say PURGE to pick this class, and the test expects
     * /dm/purge/p to be deleted, because the deleting behaviour is inherited unchanged from
     * DeleteAction.
     */
    @Override
    public String getActionType() {
      return "PURGE";
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    conf = new HdfsConfiguration();
    // One-second heartbeat and redundancy intervals let the NameNode see block moves and
    // replication changes quickly enough for the asserts after the run.
    conf.setInt("dfs.heartbeat.interval", 1);
    conf.setInt("dfs.namenode.redundancy.interval.seconds", 1);
    // With the cache off, each FileSystem.get returns a new instance, so the tool can close its
    // own file systems without closing the shared fs.
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    conf.set(HDFSAutoDataMovementTool.DATAMOVEMENT_SYSTEM_OUTPUT_DIR, "/out");
    // This one-dimensional storageTypes array applies to every DataNode, so each node gets one
    // DISK and one ARCHIVE volume; a file with replication 2 can then have both replicas on
    // ARCHIVE.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2)
        .storageTypes(new StorageType[] {StorageType.DISK, StorageType.ARCHIVE}).build();
    cluster.waitActive();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void tearDown() {
    cluster.shutdown();
  }

  private static String policy(String attrs, String file, String rule, String type, String params) {
    return "<policy " + attrs + "><fileset><file>" + file + "</file></fileset><rules><rule>" + rule + "<action><type>"
        + type + "</type>" + (params.isEmpty() ? "" : "<params>" + params + "</params>") + "</action></rule></rules></policy>";
  }

  private static String param(String name, String value) {
    return "<param><name>" + name + "</name><value>" + value + "</value></param>";
  }

  /** Runs the tool as main does, with the given policy as the classpath's policy file. */
  private static int runTool(String policies, String... args) throws Exception {
    // A new folder for each run, so a policy file from an earlier run can never be picked up.
    File dir = TMP.newFolder();
    Files.write(new File(dir, "default-datamovement-policy.xml").toPath(),
        ("<policies>" + policies + "</policies>").getBytes(StandardCharsets.UTF_8));
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    // URLClassLoader normally asks the parent first; calling findResource first makes this
    // folder's policy file win over any file of the same name elsewhere on the classpath.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, old) {
      @Override
      public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
      }
    });
    try {
      // A copy of conf, so -D options in args never leak into the shared configuration used by
      // later runs.
      return ToolRunner.run(new Configuration(conf), new HDFSAutoDataMovementTool.Cli(), args);
    } finally {
      // Restored in finally, so a tool failure can't leave the custom loader on the test thread.
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  private static Path file(String name, long mtime, long atime) throws IOException {
    Path path = new Path(name);
    // A 100-byte file with replication 2 and seed 0: one block, with one replica on each of the
    // two DataNodes.
    DFSTestUtil.createFile(fs, path, 100, (short) 2, 0L);
    // Times are set after the write, because creating the file stamps them with the current time.
    fs.setTimes(path, mtime, atime);
    return path;
  }

  /**
   * Looks only at the first block's storage types; the 100-byte files made by file have a single
   * block, so that block stands for the whole file.
   */
  private static int archiveReplicas(Path path) throws IOException {
    int n = 0;
    for (StorageType type : fs.getFileBlockLocations(path, 0, 100)[0].getStorageTypes()) {
      n += type == StorageType.ARCHIVE ? 1 : 0;
    }
    return n;
  }

  @Test
  public void toolRunsEveryActionTypeAndWritesTheReport() throws Exception {
    long now = System.currentTimeMillis();
    Path cold = file("/dm/cold/old", OLD, now);
    Path kept = file("/dm/cold/x.keep", OLD, now);
    Path young = file("/dm/cold/young", now, now);
    Path warm = file("/dm/warm/w", now, now);
    Path repl = file("/dm/repl/r", now, now);
    Path inbox = file("/dm/inbox/i", now, now);
    // Modification time is new and access time is old, so only the atime rule can select this
    // file.
    Path unread = file("/dm/tmp/t", now, OLD);
    Path never = file("/dm/never/n", now, now);
    Path purge = file("/dm/purge/p", now, now);
    fs.mkdirs(new Path("/dm/done"));
    // a redo file left by an earlier run: its path already has the COLD policy
    Path redo = file("/dm/redo/f", now, now);
    fs.setStoragePolicy(redo, "COLD");
    // writeUTF stores the path as one redo entry. The test expects the tool to apply the COLD
    // policy to this path (two ARCHIVE replicas) and then remove the redo file.
    try (FSDataOutputStream out = fs.create(new Path("/out/1.redo"))) {
      out.writeUTF(redo.toString());
    }
    // Twelve hours away from now, so the /dm/never policy falls outside its allowed hour. For
    // example, at 14h it gets hours_allowed="2" and its DELETE is skipped.
    int otherHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
    // Expected outcomes: cold matches the age rule while *.keep is excluded and young is too new;
    // the lowercase tier warm is expected to become the WARM policy; repl, created just now,
    // passes "lt 1H"; inbox is moved to /dm/done; tmp is deleted by atime; purge runs through
    // PurgeAction.
    String policies = policy("", "<name>/dm/cold</name><excludes><name>/dm/cold/*.keep</name></excludes>",
        "<age operator=\"gt\">1W2D</age>", "MOVE", param("targettier", "COLD"))
        + policy("idempotent=\"false\"", "<name>/dm/warm</name>", "", "MARK", param("targettier", "warm"))
        + policy("", "<name>/dm/repl/*</name>", "<age operator=\"lt\">1H</age>", "SET_REPL", param("replcount", "1"))
        + policy("", "<name>/dm/inbox</name>", "", "MOVE_TO_FOLDER", param("target", "/dm/done"))
        + policy("", "<name>/dm/tmp</name>", "<atime>30D</atime>", "DELETE", "")
        + policy("hours_allowed=\"" + otherHour + "\"", "<name>/dm/never</name>", "", "DELETE", "")
        + policy("hours_allowed=\"0-23\"", "<name>/dm/purge</name>", "", "PURGE", "");
    // r1 names the report file under /out, and the second option registers PurgeAction as a custom
    // action type.
    assertEquals(0, runTool(policies, "-D" + HDFSAutoDataMovementTool.DATAMOVEMENT_SYSTEM_OUTPUT_FILE + "=r1",
        "-D" + HDFSAutoDataMovementTool.DFS_AUTO_DATAMOVEMENT_PROPERTY_NAME + "=" + PurgeAction.class.getName()));

    // Both replicas of cold are on ARCHIVE, while the excluded and the too-young files are
    // untouched.
    assertEquals(2, archiveReplicas(cold));
    assertEquals(0, archiveReplicas(kept));
    assertEquals(0, archiveReplicas(young));
    assertEquals(2, archiveReplicas(redo));
    assertEquals("WARM", fs.getStoragePolicy(warm).getName());
    assertEquals(1, fs.getFileStatus(repl).getReplication());
    assertTrue(fs.exists(new Path("/dm/done/i")) && !fs.exists(inbox));
    assertFalse(fs.exists(unread) || fs.exists(purge));
    assertTrue(fs.exists(never));
    // After a clean run, neither the consumed redo file nor the instance id file is expected to
    // remain.
    assertFalse(fs.exists(new Path("/out/1.redo")) || fs.exists(new Path("/out/datamovement.id")));
    String report = DFSTestUtil.readFile(fs, new Path("/out/r1"));
    // split returns one more piece than there are markers, hence the minus one. Six of the seven
    // policies succeed and /dm/never is skipped. This count relies on the report not ending with
    // the marker, since split drops trailing empty pieces.
    assertEquals(6, report.split("action result=\"SUCCESS\"").length - 1);
    // The report is passed as the message so that a failed check shows its full text.
    assertTrue(report, report.contains("hours_allowed=\"" + otherHour + "\" result=\"SKIPPED\""));
  }

  @Test
  public void toolRefusesBadInputAndASecondInstance() throws Exception {
    Path path = file("/bad/f", System.currentTimeMillis(), System.currentTimeMillis());
    // This policy is well formed, but its target folder does not exist, so it passes validation
    // and then fails when it runs.
    String good = policy("", "<name>/bad</name>", "", "MOVE_TO_FOLDER", param("target", "/no/such/dir"));
    // Each of the following runs has one kind of bad input: an extra positional argument, an
    // unknown tier, a reversed hour range, a relative path and an unknown action type.
    assertEquals(DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode(), runTool(good, "extra"));
    assertEquals(DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode(),
        runTool(policy("", "<name>/bad</name>", "", "MARK", param("targettier", "LUKEWARM"))));
    assertEquals(DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode(),
        runTool(policy("hours_allowed=\"7-5\"", "<name>/bad</name>", "", "DELETE", "")));
    assertEquals(DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode(),
        runTool(policy("", "<name>bad</name>", "", "DELETE", "")));
    assertEquals(DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode(),
        runTool(policy("", "<name>/bad</name>", "", "NO_SUCH_TYPE", "")));

    // Keeping datamovement.id open for writing makes the tool see another instance as running.
    FSDataOutputStream running = fs.create(new Path("/out/datamovement.id"));
    try {
      assertEquals(DataMovementExitStatus.DUPLICATE_DATA_MOVEMENT_TOOL.getCode(), runTool(good));
    } finally {
      // Closing the stream here lets the next run get past the instance check.
      IOUtils.closeStream(running);
    }
    // the only action fails: the target folder does not exist
    assertEquals(DataMovementExitStatus.ALL_ACTIONS_FAILED.getCode(), runTool(good));
    // The failed MOVE_TO_FOLDER must leave the source file in place.
    assertTrue(fs.exists(path));
  }

  @Test
  public void moveRestoresTheOldPolicyWhenTheMoverFails() throws Exception {
    Path path = file("/revert/f", OLD, OLD);
    // WARM is set first, so a restored policy can be told apart from the default one.
    fs.setStoragePolicy(path, "WARM");
    // An open /system/mover.id looks to the HDFS Mover like another Mover already running, so the
    // mover step of the MOVE action fails.
    FSDataOutputStream otherMover = fs.create(new Path("/system/mover.id"));
    try {
      assertEquals(DataMovementExitStatus.ALL_ACTIONS_FAILED.getCode(),
          runTool(policy("", "<name>/revert</name>", "", "MOVE", param("targettier", "COLD"))));
    } finally {
      IOUtils.closeStream(otherMover);
    }
    // After that failure, the tool is expected to put back the policy the file had before, not
    // leave COLD.
    assertEquals("WARM", fs.getStoragePolicy(path).getName());
  }
}
