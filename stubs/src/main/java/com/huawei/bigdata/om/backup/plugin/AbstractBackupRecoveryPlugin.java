package com.huawei.bigdata.om.backup.plugin;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.DataDirInfo;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Stand-in for the management platform's backup/recovery plug-in base class (the platform is not
 * rebuilt): the settings the host gives a plug-in (cluster id, service, tenant, recovery type,
 * copies to keep) and the configuration export, which writes the client configuration found on
 * the classpath as the service's *-site.xml files. The lifecycle calls are the plug-in's.
 */
public abstract class AbstractBackupRecoveryPlugin {
    private int clusterId = 1;
    private String serviceName = "HBase";
    private String tanant;
    private RecoveryType recoveryType = RecoveryType.FILE_RECOVERY;
    private boolean forceRecovery;
    private int maxCopies = 3;
    private Configuration clientConf;

    /** The configuration exportConfigs writes; by default the one on the classpath. */
    public void setClientConfiguration(Configuration clientConf) {
        this.clientConf = clientConf;
        com.huawei.hadoop.om.hadoop.redundancy.HadoopRedundancyUtils.setClusterConfiguration(clientConf);
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTanant() {
        return tanant;
    }

    public void setTanant(String tanant) {
        this.tanant = tanant;
    }

    public RecoveryType getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(RecoveryType recoveryType) {
        this.recoveryType = recoveryType;
    }

    public boolean isForceRecovery() {
        return forceRecovery;
    }

    public void setForceRecovery(boolean forceRecovery) {
        this.forceRecovery = forceRecovery;
    }

    public int getMaxCopies() {
        return maxCopies;
    }

    public void setMaxCopies(int maxCopies) {
        this.maxCopies = maxCopies;
    }

    /** Writes the client configuration (see setClientConfiguration) as core-site.xml, hdfs-site.xml and hbase-site.xml in dir. */
    public void exportConfigs(String dir, String service) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Configuration conf = clientConf != null ? clientConf : HBaseConfiguration.create();
        for (String name : new String[] {"core-site.xml", "hdfs-site.xml", "hbase-site.xml"}) {
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                conf.writeXml(out);
            }
        }
    }

    public abstract OperateResult initializeBackup();

    public abstract OperateResult initializeRecovery();

    public abstract OperateResult verifyBackup(String checkPoint, List<String> dataList, BackupPath path);

    public abstract OperateResult verifyRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path, String tanant, RecordDetail detail);

    public abstract OperateResult verifyBackupConfig(BackupPath path, List<String> dataList);

    public abstract OperateResult createSnapshot(String checkPoint, List<String> dataList);

    public abstract OperateResult startBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental, List<String> dataList, BackupPath path, RecordDetail detail, List<String> oldDataList);

    public abstract OperateResult getBackupProgress(String taskId);

    public abstract OperateResult preStartBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental, List<String> dataList, BackupPath path, List<String> oldDataList);

    public abstract OperateResult deleteCheckPoint(String checkPoint, List<String> dataList);

    public abstract OperateResult deleteCheckPointList(List<String> checkPointList, List<String> dataList, List<String> failedCheckPointList);

    public abstract OperateResult backupCleanup(String checkPoint, List<String> dataList, BackupPath path);

    public abstract OperateResult postBackup(String curCheckPoint, boolean isIncremental, List<String> dataList, BackupPath path, List<String> oldDataList);

    public abstract OperateResult createRecoverySnapshot(String checkPoint, List<RecoveryDataPair> dataList);

    public abstract OperateResult preStartRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path, String tanant, RecordDetail detail);

    public abstract OperateResult destroyBackup();

    public abstract OperateResult destroyRecovery();

    public abstract OperateResult enterSafeMode();

    public abstract OperateResult exitSafeMode();

    public abstract List<DataDirInfo> getDataList(String checkPoint);

    public abstract List<String> getRecoveryDataList(BackupPath backupPath, String checkPoint);

    public abstract List<String> getRecoveryDataSnapshots(BackupPath backupPath);

    public abstract OperateResult getRecoveryProgress(String taskId);

    public abstract OperateResult getRollbackProgress(String taskId);

    public abstract OperateResult postRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath backupPath, String tanant, RecordDetail detail);

    public abstract OperateResult recoveryCleanup(String checkPoint, List<RecoveryDataPair> dataList, BackupPath backupPath, String tanant, RecordDetail detail);

    public abstract OperateResult rollbackRecovery(String checkPoint, List<RecoveryDataPair> dataList, String tanant, RecordDetail detail);

    public abstract OperateResult startRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path, String tanant, RecordDetail detail);

    public abstract OperateResult stopBackup(String taskId);

    public abstract OperateResult stopRecovery(String taskId);

    public abstract List<String> getTenantList();
}
