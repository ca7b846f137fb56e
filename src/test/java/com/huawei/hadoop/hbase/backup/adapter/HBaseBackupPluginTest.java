/*
 * Drives HBaseBackupPlugin through the call order the platform uses, against a LocalCluster
 * cluster running the AccessController and a stub recovery endpoint. One test backs up default:pt
 * to a DISTCP path on the test file system, recovers it into namespace rns, and rolls that
 * recovery back. It then checks that snapshot recovery is refused while default:pt exists, and
 * that recovery with no target namespace passes verification once the source table is dropped.
 * Each phase uses a fresh plug-in instance and ends with its destroy call. Steps that return
 * RUNNING are polled with until.
 */
package com.huawei.hadoop.hbase.backup.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryType;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cluster.LocalCluster;

public class HBaseBackupPluginTest {
    private static final byte[] F = Bytes.toBytes("f");
    private static HBaseTestingUtility util;
    private static Configuration conf;

    /**
     * With the AccessController the plug-in backs up, imports and reloads hbase:acl as well. The
     * forked test JVM exits after the class and takes the mini clusters with it.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // Configuration(false) holds only these overrides, on top of whatever LocalCluster adds.
        Configuration settings = new Configuration(false);
        String ac = "org.apache.hadoop.hbase.security.access.AccessController";
        settings.set("hbase.coprocessor.master.classes", ac);
        // Every region loads the stub endpoint next to the AccessController.
        settings.set("hbase.coprocessor.region.classes", ac + ",stubs.backup.RecoveryServiceEndpoint");
        settings.set("hbase.security.authorization", "true");
        // the mini cluster's RegionServers run as <user>.hfs.<n> in group supergroup; only a
        // superuser may open hbase:acl and, under the AccessController, any region
        settings.set("hbase.superuser", System.getProperty("user.name") + ",@supergroup");
        util = LocalCluster.start(settings);
        conf = util.getConfiguration();
    }

    /**
     * Polls once a second while the result is RUNNING, up to 300 more times, about five minutes.
     * It returns the last result even if that is still RUNNING, so the caller's assertion then
     * fails and prints it.
     */
    private static OperateResult until(java.util.function.Supplier<OperateResult> progress) throws Exception {
        OperateResult result = progress.get();
        for (int i = 0; i < 300 && OperateResult.ResultCode.RUNNING.equals(result.getErrorCode()); i++) {
            Thread.sleep(1000);
            result = progress.get();
        }
        return result;
    }

    /**
     * HBaseBackupPlugin as the platform drives it: full backup of a table (HBase + HDFS snapshots,
     * DistCp to a remote HDFS path, hbase:acl with it), then file recovery of it into another
     * namespace, and the rollback of that recovery, which drops the table the recovery made.
     */
    @Test
    public void testPluginBackupAndFileRecovery() throws Exception {
        TableName src = TableName.valueOf("pt");
        util.createTable(src, F);
        try (Table t = util.getConnection().getTable(src)) {
            for (int i = 0; i < 5; i++) {
                t.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, F, Bytes.toBytes(i)));
            }
        }
        util.getAdmin().createNamespace(NamespaceDescriptor.create("rns").build());
        BackupPath path = new BackupPath();
        path.setPath("/plugin-backup");
        path.setPathType(BackupPathType.DISTCP.getValue());
        // The remote HDFS instance is the test file system's own authority, so DistCp copies
        // within the same cluster.
        path.setRemoteHdfsInstance(util.getTestFileSystem().getUri().getAuthority());
        // Data items are given as /namespace/table, while getRecoveryDataList returns the
        // namespace:table form.
        List<String> data = Collections.singletonList("/default/pt");
        String cp = "cp20260101";
        String rollbackId = cp + "_rollback";

        HBaseBackupPlugin backup = new HBaseBackupPlugin();
        backup.setClientConfiguration(conf);
        // Backup order: initialize, verify, preStart, snapshot, start (returns RUNNING), poll
        // progress, post, cleanup, destroy.
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.initializeBackup().getErrorCode());
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.verifyBackup(cp, data, path).getErrorCode());
        assertEquals(OperateResult.ResultCode.SUCCESS,
            backup.preStartBackup(null, cp, false, data, path, data).getErrorCode());
        // the folders that hold backup.info are not open to other users
        assertEquals(FsAction.NONE, util.getTestFileSystem().getFileStatus(new Path(path.getPath())).getPermission()
            .getOtherAction());
        // The snapshot is taken before startBackup, which then copies from it.
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.createSnapshot(cp, data).getErrorCode());
        OperateResult started = backup.startBackup(null, cp, false, data, path, new RecordDetail(), data);
        assertEquals(started.toString(), OperateResult.ResultCode.RUNNING, started.getErrorCode());
        OperateResult done = until(() -> backup.getBackupProgress(cp));
        assertEquals(done.toString(), OperateResult.ResultCode.SUCCESS, done.getErrorCode());
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.postBackup(cp, false, data, path, data).getErrorCode());
        backup.backupCleanup(cp, data, path);
        backup.destroyBackup();

        HBaseBackupPlugin recovery = new HBaseBackupPlugin();
        recovery.setClientConfiguration(conf);
        recovery.initializeRecovery();
        List<String> tables = recovery.getRecoveryDataList(path, cp);
        assertEquals(Collections.singletonList("default:pt"), tables);
        // The pair moves default:pt into namespace rns, so recovery creates rns:pt and leaves
        // default:pt alone.
        List<RecoveryDataPair> pairs = Collections.singletonList(new RecoveryDataPair(tables.get(0), "rns"));
        RecordDetail detail = new RecordDetail();
        assertEquals(OperateResult.ResultCode.SUCCESS,
            recovery.verifyRecovery(cp, pairs, path, null, detail).getErrorCode());
        // The rollback snapshot is taken under rollbackId before recovery starts, and
        // rollbackRecovery later uses the same id.
        assertEquals(OperateResult.ResultCode.SUCCESS, recovery.createRecoverySnapshot(rollbackId, pairs).getErrorCode());
        started = recovery.startRecovery(cp, pairs, path, null, detail);
        assertEquals(started.toString(), OperateResult.ResultCode.RUNNING, started.getErrorCode());
        done = until(() -> recovery.getRecoveryProgress(cp));
        assertEquals(done.toString(), OperateResult.ResultCode.SUCCESS, done.getErrorCode());
        assertEquals(OperateResult.ResultCode.SUCCESS,
            recovery.postRecovery(cp, pairs, path, null, detail).getErrorCode());
        // The 5 rows are r0 to r4, written before the backup.
        assertEquals(5, util.countRows(TableName.valueOf("rns:pt")));
        // Rollback drops rns:pt, the table the recovery created.
        started = recovery.rollbackRecovery(rollbackId, pairs, null, detail);
        assertEquals(started.toString(), OperateResult.ResultCode.RUNNING, started.getErrorCode());
        done = until(() -> recovery.getRollbackProgress(rollbackId));
        assertEquals(done.toString(), OperateResult.ResultCode.SUCCESS, done.getErrorCode());
        assertFalse(util.getAdmin().tableExists(TableName.valueOf("rns:pt")));
        recovery.recoveryCleanup(cp, pairs, path, null, detail);
        recovery.destroyRecovery();

        // snapshot recovery writes default:pt whatever the target namespace: it exists, so it is refused
        HBaseBackupPlugin snapshot = new HBaseBackupPlugin();
        snapshot.setClientConfiguration(conf);
        snapshot.initializeRecovery();
        snapshot.setRecoveryType(RecoveryType.SNAPSHOT_RECOVERY);
        OperateResult refused = snapshot.verifyRecovery(cp, pairs, path, null, new RecordDetail());
        assertTrue(refused.toString(), refused.toString().contains("Exist table(s)=default:pt"));
        snapshot.destroyRecovery();

        // no target namespace: the table keeps its own, once that is free
        util.deleteTable(src);
        HBaseBackupPlugin sameNamespace = new HBaseBackupPlugin();
        sameNamespace.setClientConfiguration(conf);
        sameNamespace.initializeRecovery();
        // A null target namespace keeps default, which verification accepts only because pt was
        // just deleted.
        assertEquals(OperateResult.ResultCode.SUCCESS, sameNamespace.verifyRecovery(cp,
            Collections.singletonList(new RecoveryDataPair(tables.get(0), null)), path, null, new RecordDetail())
            .getErrorCode());
        sameNamespace.destroyRecovery();
    }
}
