/*
 * Starts a one-node MiniMRYarnCluster whose NodeManager uses ThreadLocalizedLinuxContainerExecutor
 * with the container-executor at stubs/bin/container-executor, then runs a map-only job over local
 * files and checks its output. The configuration must be complete before cluster.init, which reads
 * it. The job takes cluster.getConfig() after start, so it submits to the running cluster.
 */
package com.huawei.hadoop.yarn.server.nodemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.junit.Test;

public class ThreadLocalizedLinuxContainerExecutorTest {

  @Test
  public void mapReduceJobRunsThroughTheExecutor() throws Exception {
    // MiniMRYarnCluster sets DefaultContainerExecutor in its serviceInit: keep the NodeManager's
    // executor as given here
    Configuration conf = new YarnConfiguration() {
      @Override
      public void setClass(String name, Class<?> theClass, Class<?> xface) {
        // Only setClass is filtered; conf.set is untouched, so the executor class set just after
        // this still takes effect.
        if (!NM_CONTAINER_EXECUTOR.equals(name)) {
          super.setClass(name, theClass, xface);
        }
      }
    };
    conf.set(YarnConfiguration.NM_CONTAINER_EXECUTOR, ThreadLocalizedLinuxContainerExecutor.class.getName());
    conf.set(YarnConfiguration.NM_LINUX_CONTAINER_EXECUTOR_PATH,
        new File("stubs/bin/container-executor").getAbsolutePath());
    // With limit-users off, non-secure containers run as the submitting user instead of one fixed
    // local user.
    conf.setBoolean(YarnConfiguration.NM_NONSECURE_MODE_LIMIT_USERS, false);
    // The crypto-nm.opens system property replaces the default --add-opens flags; -Xmx256m is
    // always kept, and the same options go to the AM, map and reduce JVMs.
    String opts = "-Xmx256m " + System.getProperty("crypto-nm.opens",
        "--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED");
    conf.set("yarn.app.mapreduce.am.command-opts", opts);
    conf.set("mapreduce.map.java.opts", opts);
    conf.set("mapreduce.reduce.java.opts", opts);
    MiniMRYarnCluster cluster = new MiniMRYarnCluster("tllce", 1);
    cluster.init(conf);
    cluster.start();
    try {
      // Checks that the setClass override worked and the NodeManager did not fall back to another
      // executor.
      assertEquals(ThreadLocalizedLinuxContainerExecutor.class,
          cluster.getNodeManager(0).getNMContext().getContainerExecutor().getClass());
      File dir = Files.createTempDirectory("tllce").toFile();
      File in = new File(dir, "in");
      assertTrue(in.mkdir());
      Files.write(new File(in, "a.txt").toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
      Job job = Job.getInstance(cluster.getConfig());
      FileInputFormat.addInputPath(job, new Path(in.toURI()));
      FileOutputFormat.setOutputPath(job, new Path(new File(dir, "out").toURI()));
      // With no reducers the mappers write part-m-00000 directly.
      job.setNumReduceTasks(0);
      assertTrue(job.waitForCompletion(true));
      // The default input format and identity mapper give byte offsets as keys: "one\n" is 4
      // bytes, so "two" starts at offset 4; key and value are separated by a tab.
      assertEquals("0\tone\n4\ttwo\n", new String(
          Files.readAllBytes(new File(dir, "out/part-m-00000").toPath()), StandardCharsets.UTF_8));
    } finally {
      // Stopped in finally so a failed assertion does not leave the cluster running.
      cluster.stop();
    }
  }
}
