/*
 * Runs the backup client against one cluster started by LocalCluster, with table bt split at r5.
 * The first test takes a full and then an incremental backup, restores that chain into a dropped
 * table, passes the backups to an ETL shell script, and removes the records. The other tests check
 * that a backup is refused while the ZooKeeper lock node exists, and follow the recovery flag
 * through RecoveryTracker. All three tests share the cluster and table, and none of them shuts the
 * cluster down.
 */
package com.huawei.hadoop.hbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.hbase.backup.client.BackupAdmin;
import com.huawei.hadoop.hbase.backup.client.BackupAndTransferAdmin;
import com.huawei.hadoop.hbase.backup.client.RestoreDescriptor;
import com.huawei.hadoop.hbase.backup.exception.BackupRunningException;
import com.huawei.hadoop.hbase.backup.services.RecoverySwitch;
import com.huawei.hadoop.hbase.backup.services.RecoveryTracker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cluster.LocalCluster;

public class BackupAdminTest {
    private static final TableName T = TableName.valueOf("bt");
    private static final byte[] F = Bytes.toBytes("f");
    private static HBaseTestingUtility util;
    private static Configuration conf;

    /** The forked test JVM exits after the class; a mini-cluster shutdown here can hang for minutes. */
    @BeforeClass
    public static void setUp() throws Exception {
        // Configuration(false) loads no default resources, so only what LocalCluster sets is
        // passed in.
        util = LocalCluster.start(new Configuration(false));
        conf = util.getConfiguration();
        // The split key r5 gives two regions, and the order is by bytes: r0 to r4 and r10 to r14
        // fall in the first region, r5 to r9 in the second.
        util.createTable(T, F, new byte[][] {Bytes.toBytes("r5")});
    }

    /**
     * Writes rows r<from> up to r<to - 1>, each with its index stored as a 4-byte int in f:f.
     */
    private static void put(int from, int to) throws Exception {
        try (Table t = util.getConnection().getTable(T)) {
            for (int i = from; i < to; i++) {
                t.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, F, Bytes.toBytes(i)));
            }
        }
    }

    /**
     * Full + incremental backup, restore of the chain into a dropped table, the table-exists
     * check, backupandtransfer handing the untransferred backups to the ETL script, list, remove.
     */
    @Test(timeout = 600000)
    public void testBackupRestoreTransferRemove() throws Exception {
        put(0, 10);
        try (BackupAdmin admin = new BackupAdmin(conf)) {
            // The full backup covers rows r0 to r9 and the incremental adds r10 to r14, so
            // restoring the incremental chain must give back 15 rows.
            assertTrue(admin.backup("full"));
            put(10, 15);
            assertTrue(admin.backup("inc"));
            List<BackupResult> results = admin.listBackupResult();
            assertEquals(2, results.size());
            // list(true) puts the full backup at index 0 and the incremental at index 1.
            String inc = admin.list(true).get(1);
            assertTrue(inc, inc.startsWith("inc_"));

            // The table is dropped first, because a restore into an existing table is refused.
            util.deleteTable(T);
            assertTrue(admin.restore(inc, new RestoreDescriptor()));
            assertEquals(15, util.countRows(T));
            // an existing table fails the restore by default
            try {
                admin.restore(inc, new RestoreDescriptor());
                fail("restore over an existing table");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("user tables"));
            }

            // The script appends its arguments as one space-separated line to the .out file, then
            // writes 200000 bytes to stdout and 200000 to stderr.
            File script = File.createTempFile("etl", ".sh");
            File out = new File(script.getPath() + ".out");
            // the script's own output, more than a pipe holds, must not stall the transfer
            Files.write(script.toPath(), ("#!/bin/sh\nprintf '%s ' \"$@\" >> " + out + "\necho >> " + out + "\n"
                + "head -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\n")
                .getBytes(StandardCharsets.UTF_8));
            assertTrue(script.setExecutable(true));
            Configuration c = new Configuration(conf);
            c.set("hbase.backupandtransfer.etl.script", script.getPath());
            c.set("hbase.backupandtransfer.etl.output", "/sftp/out");
            c.set("hbase.backupandtransfer.etl.jobname", "job1");
            assertTrue(new BackupAndTransferAdmin(c).backupAndTransfer("inc"));
            List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
            // Two lines mean the script ran once for each untransferred backup, full and
            // incremental, with the full one first.
            assertEquals(2, lines.size());
            String full = admin.list(true).get(0);
            // The trailing space in the pattern comes from printf '%s ', which ends every argument
            // with a space.
            assertTrue(lines.get(0), lines.get(0).matches("-n job1 .*--outputPath /sftp/out/" + full + " .*"
                + "--inputDirectory /user/hbase/hbaseBackup/" + full + " "));

            // After removing the incremental record the list is empty, so the full backup it was
            // built on is removed with it.
            admin.removeBackupRecord(inc);
            assertTrue(admin.listBackupResult().isEmpty());
        }
    }

    /** A backup is refused while another holds the lock. */
    @Test
    public void testSecondBackupRefused() throws Exception {
        // Fetched before the admin exists, so it can be checked after the admin is closed.
        FileSystem shared = FileSystem.get(conf);
        try (BackupAdmin admin = new BackupAdmin(conf)) {
            // Creating the lock node by hand makes the admin see a backup already running.
            ZKUtil.createSetData(admin.getWatcher(), admin.getWatcher().getLock(), Bytes.toBytes("backup"));
            try {
                admin.backup("full");
                fail("second backup ran");
            } catch (BackupRunningException expected) {
                // refused
            } finally {
                // The node is deleted in finally so that a failure here cannot leave later backups
                // locked out.
                ZKUtil.deleteNode(admin.getWatcher(), admin.getWatcher().getLock());
            }
        }
        // closing the admin leaves the shared file system open
        assertTrue(shared.exists(new Path("/")));
    }

    /** RecoveryTracker reports recovering while RecoverySwitch blocks requests, and not after. */
    @Test
    public void testRecoveryTracker() throws Exception {
        // Any abort fails the test at once, carrying its reason.
        Abortable abortable = new Abortable() {
            @Override
            public void abort(String why, Throwable e) {
                throw new AssertionError(why, e);
            }

            @Override
            public boolean isAborted() {
                return false;
            }
        };
        try (ZKWatcher zkw = new ZKWatcher(conf, "tracker", abortable)) {
            RecoveryTracker tracker = RecoveryTracker.getInstance(zkw, abortable, conf);
            RecoverySwitch recoverySwitch = new RecoverySwitch(conf);
            assertFalse(tracker.isRecovering());
            recoverySwitch.blockRequests();
            // waitFor polls for up to 10 seconds, because the tracker may not see the switch
            // change right away.
            util.waitFor(10000, tracker::isRecovering);
            recoverySwitch.unblockRequests();
            util.waitFor(10000, () -> !tracker.isRecovering());
        }
    }
}
