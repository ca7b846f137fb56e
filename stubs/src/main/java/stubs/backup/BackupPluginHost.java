package stubs.backup;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.backup.plugin.AbstractLocalBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.DataDirInfo;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the management platform's backup framework (not rebuilt): loads a backup plug-in
 * by class name, as the framework does, and drives its lifecycle for one backup or recovery,
 * printing each step's result.
 * Usage: BackupPluginHost <plugin class> backup <checkPoint> <localDir>
 *        | recover <checkPoint> <package file>
 */
public class BackupPluginHost {
    public static void main(String[] args) throws Exception {
        AbstractBackupRecoveryPlugin plugin =
            (AbstractBackupRecoveryPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String checkPoint = args[2];
        BackupPath path = new BackupPath();
        path.setPath(args[3]);
        path.setPathType(BackupPathType.LOCAL_DIR.getValue());
        RecordDetail detail = new RecordDetail();
        boolean ok;
        if ("backup".equals(args[1])) {
            ok = step("initializeBackup", plugin.initializeBackup());
            List<String> data = new ArrayList<>();
            List<DataDirInfo> infos = plugin.getDataList(checkPoint);
            for (DataDirInfo info : infos == null ? new ArrayList<DataDirInfo>() : infos) {
                data.add(info.getName());
            }
            System.out.println("getDataList: " + data);
            List<String> old = new ArrayList<>();
            ok = ok && step("verifyBackup", plugin.verifyBackup(checkPoint, data, path));
            ok = ok && step("preStartBackup", plugin.preStartBackup(null, checkPoint, false, data, path, old));
            ok = ok && step("createSnapshot", plugin.createSnapshot(checkPoint, data));
            ok = ok && step("startBackup", plugin.startBackup(null, checkPoint, false, data, path, detail, old));
            ok = ok && step("postBackup", plugin.postBackup(checkPoint, false, data, path, old));
            step("backupCleanup", plugin.backupCleanup(checkPoint, data, path));
            step("destroyBackup", plugin.destroyBackup());
        } else {
            ok = step("initializeRecovery", plugin.initializeRecovery());
            List<RecoveryDataPair> data = new ArrayList<>();
            List<String> items = plugin.getRecoveryDataList(path, checkPoint);
            for (String item : items == null ? new ArrayList<String>() : items) {
                data.add(new RecoveryDataPair(item, null));
            }
            System.out.println("getRecoveryDataList: " + data.size() + " item(s)");
            ok = ok && step("verifyRecovery", plugin.verifyRecovery(checkPoint, data, path, null, detail));
            if (plugin instanceof AbstractLocalBackupRecoveryPlugin) {
                ((AbstractLocalBackupRecoveryPlugin) plugin).setTaskRunning(true);
            }
            ok = ok && step("verifyRecovery (task running)", plugin.verifyRecovery(checkPoint, data, path, null, detail));
            ok = ok && step("preStartRecovery", plugin.preStartRecovery(checkPoint, data, path, null, detail));
            ok = ok && step("startRecovery", plugin.startRecovery(checkPoint, data, path, null, detail));
            ok = ok && step("postRecovery", plugin.postRecovery(checkPoint, data, path, null, detail));
            step("recoveryCleanup", plugin.recoveryCleanup(checkPoint, data, path, null, detail));
            step("destroyRecovery", plugin.destroyRecovery());
        }
        System.out.print(detail);
        System.out.println(ok ? "SUCCESS" : "FAILURE");
        System.exit(ok ? 0 : 1);
    }

    private static boolean step(String name, OperateResult result) {
        System.out.println(name + ": " + result);
        return result != null && !OperateResult.ResultCode.FAILURE.equals(result.getErrorCode());
    }
}
