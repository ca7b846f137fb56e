/*
 * Backs up HBase system tables with MetaDataBackupPlugin into a local archive named after the
 * backup id. It then stops HBase, deletes the hbase:rsgroup table directory, recovers from the
 * archive, and checks that the directory's .tabledesc is back. Only the HBase part of the mini
 * cluster is stopped, so the test file system is still usable for the delete and for the final
 * check.
 */
package com.huawei.hadoop.hbase.backup.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaDataBackupPluginTest {
    private static HBaseTestingUtility util;

    /** The forked test JVM exits after the class and takes the mini cluster with it. */
    @BeforeClass
    public static void setUp() throws Exception {
        util = new HBaseTestingUtility();
        util.startMiniCluster();
        // the system tables of the vendor's index and rsgroup features, which the plug-in flushes
        util.createTable(TableName.valueOf("hbase:hindex"), "d");
        util.createTable(TableName.valueOf("hbase:rsgroup"), "m");
    }

    private static boolean ok(OperateResult result) {
        return OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode());
    }

    /** System tables backed up to a local archive, then recovered from it with HBase stopped. */
    @Test
    public void testBackupAndRecovery() throws Exception {
        // The directory is emptied and created again so that an archive left from an earlier run
        // cannot satisfy the isFile check.
        File dir = new File("target/meta-backup").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        assertTrue(dir.mkdirs());
        BackupPath path = new BackupPath();
        path.setPath(dir.getPath());
        path.setPathType(BackupPathType.LOCAL_DIR.getValue());
        List<String> data = new ArrayList<>();
        // The backup id is also the archive's base name, so the archive is expected as <id>.tar.gz
        // in dir.
        String cp = "20260101000000";

        MetaDataBackupPlugin backup = new MetaDataBackupPlugin();
        backup.setClientConfiguration(util.getConfiguration());
        assertTrue(ok(backup.initializeBackup()));
        assertTrue(ok(backup.preStartBackup(null, cp, false, data, path, data)));
        assertTrue(ok(backup.startBackup(null, cp, false, data, path, new RecordDetail(), data)));
        assertTrue(ok(backup.postBackup(cp, false, data, path, data)));
        File archive = new File(dir, cp + ".tar.gz");
        assertTrue(archive.isFile());
        backup.destroyBackup();

        FileSystem fs = util.getTestFileSystem();
        Path rsgroupDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(util.getConfiguration()),
            TableName.valueOf("hbase:rsgroup"));
        // Stops the HBase servers but keeps DFS, because the recovery runs with HBase stopped
        // while the files remain reachable.
        util.shutdownMiniHBaseCluster();
        fs.delete(rsgroupDir, true);

        BackupPath pkg = new BackupPath();
        // For recovery the path points at the archive file itself, not at the directory that holds
        // it.
        pkg.setPath(archive.getPath());
        pkg.setPathType(BackupPathType.LOCAL_DIR.getValue());
        List<RecoveryDataPair> pairs = new ArrayList<>();
        RecordDetail detail = new RecordDetail();
        MetaDataBackupPlugin recovery = new MetaDataBackupPlugin();
        recovery.setClientConfiguration(util.getConfiguration());
        assertTrue(ok(recovery.initializeRecovery()));
        assertTrue(ok(recovery.verifyRecovery(cp, pairs, pkg, null, detail)));
        // verifyRecovery must succeed both before and after the task is marked as running.
        recovery.setTaskRunning(true);
        assertTrue(ok(recovery.verifyRecovery(cp, pairs, pkg, null, detail)));
        assertTrue(ok(recovery.preStartRecovery(cp, pairs, pkg, null, detail)));
        OperateResult started = recovery.startRecovery(cp, pairs, pkg, null, detail);
        assertTrue(started + " " + detail, ok(started));
        assertTrue(ok(recovery.postRecovery(cp, pairs, pkg, null, detail)));
        assertTrue(fs.exists(new Path(rsgroupDir, ".tabledesc")));
        // An empty detail means recovery recorded no problems.
        assertEquals("", detail.toString());
    }
}
