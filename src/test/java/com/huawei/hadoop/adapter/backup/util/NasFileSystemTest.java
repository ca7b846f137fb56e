/*
 * Integration tests that run against one single-DataNode MiniDFSCluster and a one-node
 * MiniYARNCluster, both started once for the class. The YARN configuration is written as
 * core-site, hdfs-site and yarn-site into a conf folder that HdfsClient is given. An NFS NasConfig
 * maps /share onto the local mnt folder, so the tests check files sent to the NAS on local disk.
 * Each test builds its configuration through nasConf, which layers the NAS settings onto the HDFS
 * configuration and sets the local MapReduce framework, so DistCp jobs run in the test JVM.
 */
package com.huawei.hadoop.adapter.backup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.tools.DistCp;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.BeforeClass;
import org.junit.Test;

public class NasFileSystemTest {
    private static final File WORK = new File("target/nas-test").getAbsoluteFile();
    private static MiniDFSCluster dfs;
    private static FileSystem hdfs;
    private static File confDir;
    private static NasConfig nas;

    /** The forked test JVM exits after the class and takes the mini clusters with it. */
    @BeforeClass
    public static void setUp() throws Exception {
        // Deleting the work folder first keeps files from an earlier run out of the listings and
        // counts that the tests assert.
        FileUtils.deleteDirectory(WORK);
        Configuration conf = new Configuration();
        dfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        hdfs = dfs.getFileSystem();
        MiniYARNCluster yarn = new MiniYARNCluster("nas", 1, 1, 1);
        // YARN starts from a copy of the HDFS cluster configuration, so the configuration written
        // below also points at the mini HDFS.
        yarn.init(new Configuration(dfs.getConfiguration(0)));
        yarn.start();
        confDir = new File(WORK, "conf");
        assertTrue(confDir.mkdirs());
        for (String name : Arrays.asList("core-site.xml", "hdfs-site.xml", "yarn-site.xml")) {
            try (OutputStream out = new FileOutputStream(new File(confDir, name))) {
                // The same full YARN configuration goes into all three files, so each holds every
                // key.
                yarn.getConfig().writeXml(out);
            }
        }
        // The mount point is mnt under WORK; the tests read NAS files there directly.
        nas = new NasConfig(Constants.NasType.NFS, "127.0.0.1", 2049, "rw", "u", "p", "/share",
            new File(WORK, "mnt").getPath());
    }

    private Configuration nasConf() {
        Configuration conf = new Configuration(dfs.getConfiguration(0));
        BackupUtil.setNasConfig(conf, nas);
        conf.set("mapreduce.framework.name", "local");
        return conf;
    }

    private static File localFile(String name, String text) throws Exception {
        File f = new File(WORK, name);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        return f;
    }

    /** DistCp copies an HDFS tree to backupnas:// and back, keeping status and permissions. */
    @Test
    public void testDistCpRoundTrip() throws Exception {
        Path src = new Path("/src/d1/f1");
        hdfs.copyFromLocalFile(new Path(localFile("f1", "hello").getPath()), src);
        // 0640 is set so the -pugp copies can be checked for keeping the permission in both
        // directions.
        hdfs.setPermission(src, new FsPermission((short) 0640));
        String root = hdfs.getUri() + "/src";
        String nasRoot = NasFileSystem.getNasPrefix(nas) + "/share/dst";
        Configuration conf = nasConf();
        // The source and destination roots are given to the NAS file system as fs.nas.* keys in
        // addition to the DistCp arguments.
        conf.set("fs.nas.src.root.dir", root);
        conf.set("fs.nas.dst.root.dir", "/share/dst");
        // -p with u, g and p preserves user, group and permission; ToolRunner returns DistCp's
        // exit code, 0 on success.
        assertEquals(0, ToolRunner.run(conf, new DistCp(conf, null), new String[] {"-pugp", root, nasRoot}));

        FileSystem nasFs = new Path(nasRoot).getFileSystem(conf);
        FileStatus onNas = nasFs.getFileStatus(new Path(nasRoot + "/d1/f1"));
        assertEquals(new FsPermission((short) 0640), onNas.getPermission());
        assertEquals(1, nasFs.listStatus(new Path(nasRoot + "/d1")).length);
        // The assertion expects the NAS side to keep a hidden sibling file named .<name>.nas-meta
        // next to the copied file on the mounted folder.
        assertTrue(new File(WORK, "mnt/dst/d1/.f1.nas-meta").isFile());

        // A fresh configuration is used for the way back, without the root-dir keys set for the
        // first copy.
        Configuration back = nasConf();
        assertEquals(0, ToolRunner.run(back, new DistCp(back, null),
            new String[] {"-pugp", nasRoot, hdfs.getUri() + "/back"}));
        FileStatus restored = hdfs.getFileStatus(new Path("/back/d1/f1"));
        assertEquals(new FsPermission((short) 0640), restored.getPermission());
        // 5 is the byte length of hello.
        assertEquals(5, restored.getLen());
    }

    /** NasClient and HdfsClient upload keeping the newest N, download, and check YARN queues. */
    @Test
    public void testClients() throws Exception {
        File up = localFile("up.txt", "data");
        for (int i = 0; i < 3; i++) {
            // Keep count 2: the times set below are 1000000 ms times i+1, so f0 is oldest when f2
            // arrives and only f1 and f2 are expected to remain.
            NasClient.uploadFileToNas(nas, up.getPath(), "/share/bk/f" + i, 2);
            assertTrue(new File(WORK, "mnt/bk/f" + i).setLastModified(1000000L * (i + 1)));
        }
        // File.list returns names in no set order, so they are sorted before comparing.
        assertEquals(Arrays.asList("f1", "f2"), sortedNames(new File(WORK, "mnt/bk").list()));
        File down = new File(WORK, "down.txt");
        NasClient.downloadFileFromNas(nas, "/share/bk/f2", down.getPath());
        assertEquals("data", FileUtils.readFileToString(down, StandardCharsets.UTF_8));

        HdfsClient client = new HdfsClient(confDir.getPath());
        // The nameservice passed is the mini NameNode's authority, host:port.
        String nn = hdfs.getUri().getAuthority();
        for (int i = 0; i < 3; i++) {
            client.uploadFileToLocalHDFS(up.getPath(), "/hbk/f" + i, nn, 2);
            // A value of -1 leaves the access time unchanged; as on the NAS side, the modification
            // times age the files so the keep-2 rule leaves two.
            hdfs.setTimes(new Path("/hbk/f" + i), 1000000L * (i + 1), -1);
        }
        assertEquals(2, hdfs.listStatus(new Path("/hbk")).length);
        client.downloadFileFromLocalHDFS("/hbk/f2", new File(WORK, "hdown.txt").getPath(), nn);
        assertTrue(new File(WORK, "hdown.txt").isFile());
        assertTrue(client.checkQueueName("default"));
        assertFalse(client.checkQueueName("nosuch"));
    }

    private static java.util.List<String> sortedNames(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** HBaseRolloverStrategy renumbers the rolled files, keeps max of them, sets their permissions. */
    @Test
    public void testRolloverStrategy() throws Exception {
        File dir = new File(WORK, "roll");
        // The property is set before the configuration loads, and the rolled files are then looked
        // for under dir.
        System.setProperty("rollover.dir", dir.getPath());
        try (LoggerContext context = Configurator.initialize("rollover",
            "examples/src/main/resources/examples/log/log4j2-rollover.xml")) {
            Logger log = context.getLogger("test");
            for (int i = 0; i < 200; i++) {
                log.info("line {} of the rollover test, padded to fill the log files faster ..........", i);
            }
        }
        // The .log.zip suffix filter counts only compressed rolled files and leaves out the active
        // log file.
        String[] rolled = dir.list((d, n) -> n.endsWith(".log.zip"));
        assertEquals(3, rolled.length);
        for (String name : rolled) {
            // Each name needs an index from 1 to 3 in square brackets between the date part and
            // the suffix.
            assertTrue(name, name.matches("hbase\\.[-_0-9]+\\.\\[[123]\\]\\.log\\.zip"));
            // rw-r----- is mode 0640, expected on every rolled file.
            assertEquals("rw-r-----", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(dir, name).toPath())));
        }
    }
}
