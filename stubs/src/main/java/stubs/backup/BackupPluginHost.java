package stubs.backup;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.backup.plugin.AbstractLocalBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.DataDirInfo;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the management platform's backup framework (not rebuilt): loads a backup plug-in
 * by class name, as the framework does, and drives its lifecycle for one backup or recovery,
 * printing each step's result.
 * Usage: BackupPluginHost <plugin class> backup <[lastCheckPoint:]checkPoint> <localDir>
 *        | recover|rollback <checkPoint> <package file>
 *   [<path type> [<data, comma-separated, or -> [<FILE_RECOVERY|SNAPSHOT_RECOVERY> [<target namespace>]]]]
 * With a last checkpoint the backup is incremental over the same data. Only a step that answers
 * RUNNING is polled for its progress, until it ends. A recovery takes rollback snapshots first; when
 * it fails, or the action is rollback, it is rolled back, and the rollback snapshots are deleted.
 * -Dbackup.force=true makes it a forced recovery (existing target tables are overwritten).
 */
public class BackupPluginHost {
    public static void main(String[] args) throws Exception {
        AbstractBackupRecoveryPlugin plugin =
            (AbstractBackupRecoveryPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String checkPoint = args[2].substring(args[2].indexOf(':') + 1);
        String last = args[2].contains(":") ? args[2].substring(0, args[2].indexOf(':')) : null;
        boolean inc = last != null;
        BackupPath path = new BackupPath();
        path.setPath(args[3]);
        if (args[3].startsWith("hdfs://")) {
            // A remote HDFS path: its name service and its path on it.
            java.net.URI uri = java.net.URI.create(args[3]);
            path.setRemoteHdfsInstance(uri.getAuthority());
            path.setPath(uri.getPath());
        }
        path.setPathType(args.length > 4 ? args[4] : BackupPathType.LOCAL_DIR.getValue());
        List<String> given = args.length > 5 && !"-".equals(args[5]) ? Arrays.asList(args[5].split(",")) : null;
        if (args.length > 6) {
            plugin.setRecoveryType(RecoveryType.valueOf(args[6]));
        }
        String targetNs = args.length > 7 ? args[7] : null;
        plugin.setForceRecovery(Boolean.getBoolean("backup.force"));
        RecordDetail detail = new RecordDetail();
        boolean ok;
        if ("backup".equals(args[1])) {
            ok = step("initializeBackup", plugin.initializeBackup());
            List<String> data = new ArrayList<>();
            List<DataDirInfo> infos = plugin.getDataList(checkPoint);
            for (DataDirInfo info : infos == null ? new ArrayList<DataDirInfo>() : infos) {
                data.add(info.getName());
            }
            if (given != null) {
                data = new ArrayList<>(given);
            }
            System.out.println("getDataList: " + data);
            List<String> old = inc ? data : new ArrayList<>();
            ok = ok && step("verifyBackup", plugin.verifyBackup(checkPoint, data, path));
            ok = ok && step("preStartBackup", plugin.preStartBackup(last, checkPoint, inc, data, path, old));
            ok = ok && step("createSnapshot", plugin.createSnapshot(checkPoint, data));
            ok = ok && step("startBackup", plugin.startBackup(last, checkPoint, inc, data, path, detail, old),
                "getBackupProgress", () -> plugin.getBackupProgress(checkPoint));
            ok = ok && step("postBackup", plugin.postBackup(checkPoint, inc, data, path, old));
            step("backupCleanup", plugin.backupCleanup(checkPoint, data, path));
            step("destroyBackup", plugin.destroyBackup());
        } else {
            ok = step("initializeRecovery", plugin.initializeRecovery());
            List<RecoveryDataPair> data = new ArrayList<>();
            List<String> items = plugin.getRecoveryDataList(path, checkPoint);
            for (String item : given != null ? given : items == null ? new ArrayList<String>() : items) {
                data.add(new RecoveryDataPair(item, targetNs));
            }
            System.out.println("getRecoveryDataList: " + data.size() + " item(s)");
            ok = ok && step("verifyRecovery", plugin.verifyRecovery(checkPoint, data, path, null, detail));
            if (plugin instanceof AbstractLocalBackupRecoveryPlugin) {
                ((AbstractLocalBackupRecoveryPlugin) plugin).setTaskRunning(true);
            }
            ok = ok && step("verifyRecovery (task running)", plugin.verifyRecovery(checkPoint, data, path, null, detail));
            ok = ok && step("preStartRecovery", plugin.preStartRecovery(checkPoint, data, path, null, detail));
            // The rollback has an id of its own, so its snapshots and ACL copy don't meet the backup's.
            String rollbackId = checkPoint + "_rollback";
            boolean snapshot = ok && step("createRecoverySnapshot", plugin.createRecoverySnapshot(rollbackId, data));
            ok = snapshot && step("startRecovery", plugin.startRecovery(checkPoint, data, path, null, detail),
                "getRecoveryProgress", () -> plugin.getRecoveryProgress(checkPoint));
            ok = ok && step("postRecovery", plugin.postRecovery(checkPoint, data, path, null, detail));
            if (snapshot && (!ok || "rollback".equals(args[1]))) {
                boolean rolledBack = step("rollbackRecovery", plugin.rollbackRecovery(rollbackId, data, null, detail),
                    "getRollbackProgress", () -> plugin.getRollbackProgress(rollbackId));
                ok = ok && rolledBack;
            }
            if (snapshot) {
                // Not every plug-in keeps rollback snapshots; the framework deletes them where it does.
                try {
                    step("deleteRecoverySnapshot", (OperateResult) plugin.getClass()
                        .getMethod("deleteRecoverySnapshot", String.class, List.class).invoke(plugin, rollbackId, data));
                } catch (NoSuchMethodException e) {
                    System.out.println("deleteRecoverySnapshot: none");
                }
            }
            step("recoveryCleanup", plugin.recoveryCleanup(checkPoint, data, path, null, detail));
            step("destroyRecovery", plugin.destroyRecovery());
        }
        System.out.print(detail);
        System.out.println(ok ? "SUCCESS" : "FAILURE");
        System.exit(ok ? 0 : 1);
    }

    /**
     * A step that may answer RUNNING: only then is its progress call polled every second, up to 10
     * minutes, until it is no longer RUNNING.
     */
    private static boolean step(String name, OperateResult result, String progressName,
        Supplier<OperateResult> progress) throws InterruptedException {
        boolean ok = step(name, result);
        if (!ok || !OperateResult.ResultCode.RUNNING.equals(result.getErrorCode())) {
            return ok;
        }
        for (int i = 0; i < 600; i++) {
            result = progress.get();
            if (result == null || !OperateResult.ResultCode.RUNNING.equals(result.getErrorCode())) {
                return step(progressName, result);
            }
            Thread.sleep(1000);
        }
        return false;
    }

    private static boolean step(String name, OperateResult result) {
        System.out.println(name + ": " + result);
        return result != null && !OperateResult.ResultCode.FAILURE.equals(result.getErrorCode());
    }
}
