package com.huawei.hadoop.hbase.backup.client;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.clustertable.client.CTBase;
import org.apache.hadoop.hbase.clustertable.common.CTConstants;
import org.apache.hadoop.hbase.clustertable.schema.ClusterTableInfo;
import org.apache.hadoop.hbase.clustertable.schema.SchemaManager;
import org.apache.hadoop.hbase.clustertable.tools.CTMetaExport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for CTBase data export and cleanup.
 */
public class CTBaseBackupTool {
    /**
     * TOOL_LOCK guards lazy creation of the singleton; the instance lock guards the client map. The
     * field below is volatile so the double-checked read never sees a partly built instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CTBaseBackupTool.class);
    private static final Object TOOL_LOCK = new Object();
    private static volatile CTBaseBackupTool tools;
    public static final String BACKUP_PATH_IDENTIFIER = "_ctbase";
    private static final String META_DATA_FILE_NAME = "_ctmeta_data.meta";
    private final Map<String, CTBase> ctBaseClientMap = new HashMap<>();

    private CTBaseBackupTool() {
    }

    /**
     * Gets the singleton CTBaseBackupTool instance
     *
     * @return CTBaseBackupTool instance
     */
    public static CTBaseBackupTool getInstance() throws IOException {
        // Fast path once the instance exists. Only the first callers contend for the lock.
        if (tools != null) {
            return tools;
        }
        synchronized (TOOL_LOCK) {
            if (tools == null) {
                tools = new CTBaseBackupTool();
            }
        }
        return tools;
    }

    /**
     * Close all CTBase client
     */
    public void destroy() {
        synchronized (this) {
            // Only clients not already stopped are stopped. Entries stay in the map, so a later
            // lookup for the same service returns the stopped client.
            ctBaseClientMap.forEach((serviceName, ctbase) -> {
                if (!ctbase.isStopped()) {
                    ctbase.stop("Shutdown");
                }
            });
        }
    }

    /**
     * Gets the CTBase client by service name
     *
     * @param serviceName    peer or local service name
     * @param conf           HBase Configuration
     * @return CTBase client
     */
    private synchronized CTBase getCTBaseClient(String serviceName, Configuration conf) throws IOException {
        CTBase ctbase;
        // One client per service name, built from the conf of the first call. Later calls ignore
        // their conf for the client but refresh the SchemaManager local cache for it.
        if (ctBaseClientMap.get(serviceName) == null) {
            ctbase = new CTBase(conf, true);
            ctBaseClientMap.put(serviceName, ctbase);
        } else {
            ctbase = ctBaseClientMap.get(serviceName);
            SchemaManager.getInstance(conf).initOrRefreshLocalCache(true);
        }
        return ctbase;
    }

    /**
     * Gets all cluster table name by service name
     *
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     * @return All cluster table names
     */
    private Set<String> getAllClusterTable(String serviceName, Configuration conf) throws IOException {
        // Table names are collected into a Set, so duplicates collapse. The set is empty when the
        // service has no cluster tables.
        return getCTBaseClient(serviceName, conf).listClusterTables().stream().map(ClusterTableInfo::getTableName).collect(Collectors.toSet());
    }

    /**
     * Check CTBase enabled.
     *
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     * @return true indicates CTBase enabled
     */
    private boolean isCTBaseEnabled(String serviceName, Configuration conf) throws IOException {
        // A new connection is opened for each check and closed by try-with-resources.
        try (Connection conn = ConnectionFactory.createConnection(conf); Admin admin = conn.getAdmin()) {
            // A missing meta table means CTBase is absent and yields false. A present but disabled
            // table throws instead, so callers stop rather than skip the service.
            if (admin.tableExists(CTConstants.CTBASE_META_TABLE)) {
                if (admin.isTableEnabled(CTConstants.CTBASE_META_TABLE)) {
                    return true;
                }
                LOGGER.error("{} in {} is not enabled.", CTConstants.CTBASE_META_TABLE, serviceName);
                throw new TableNotEnabledException(CTConstants.CTBASE_META_TABLE.getNameAsString() + "is not enabled.");
            }
            LOGGER.debug("{} does not enable CTBase.", serviceName);
            return false;
        }
    }

    /**
     * Gets the CTBase meta backup data path.
     *
     * @param backupName the backup task name
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     * @return CTBase meta backup data path
     */
    public static String getCTBaseBackupPath(String backupName, String serviceName, Configuration conf) throws IOException {
        String backupPath = BackupUtils.getLocalBackupDir(backupName, conf);
        // The service name gets the suffix and goes under the local backup dir, e.g. service
        // "hbase" gives <localBackupDir>/hbase_ctbase.
        return new Path(backupPath, serviceName + BACKUP_PATH_IDENTIFIER).toString();
    }

    /**
     * Create CTBase meta backup data on HDFS path, excepting the cluster table HBase meta data.
     * Prepare for exporting hbase meta data
     *
     * @param backupName the backup task name
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     */
    public void startBackup(String backupName, String serviceName, Configuration conf) throws IOException {
        // Nothing is written when CTBase is absent. cleanupData and copyDataToLocal then find no
        // directory and still report success.
        if (!isCTBaseEnabled(serviceName, conf)) {
            return;
        }
        Set<String> clusterTableList = getAllClusterTable(serviceName, conf);
        // With no cluster tables, no export runs and no backup directory is created.
        if (!clusterTableList.isEmpty()) {
            try {
                CTMetaExport export = new CTMetaExport(conf);
                export.exportCTMeta(clusterTableList, getCTBaseBackupPath(backupName, serviceName, conf), META_DATA_FILE_NAME, null);
            } catch (IOException e) {
                LOGGER.error("Export meta data of service {} failed.", serviceName, e);
                throw e;
            }
        } else {
            LOGGER.info("No cluster table found in service {}.", serviceName);
        }
    }

    /**
     * Clean up CTBase meta data backup directory on HDFS.
     *
     * @param backupName the backup task name
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     * @param  fs         HDFS client
     * @return true means clean up successfully.
     */
    public boolean cleanupData(String backupName, String serviceName, Configuration conf, FileSystem fs) throws IOException {
        Path backupPath = new Path(getCTBaseBackupPath(backupName, serviceName, conf));
        // A directory that does not exist counts as cleaned. Deletion is recursive, and false is
        // returned only when delete reports failure.
        if (fs.exists(backupPath) && !fs.delete(backupPath, true)) {
            LOGGER.error("Clean CTBase meta backup data {} failed.", backupPath);
            return false;
        }
        return true;
    }

    /**
     * Copy cluster table HBase meta data from HDFS to local
     *
     * @param localPath local data temp path
     * @param backupName the backup task name
     * @param serviceName peer or local service name
     * @param conf        HBase Configuration
     * @param  fs         HDFS client
     * @return Successful or not
     */
    public boolean copyDataToLocal(BackupPath localPath, String backupName, String serviceName, Configuration conf,
        FileSystem fs) throws IOException {
        // When CTBase is absent, the copy is skipped and counted as a success.
        if (!isCTBaseEnabled(serviceName, conf)) {
            return true;
        }
        Path backupPath = new Path(getCTBaseBackupPath(backupName, serviceName, conf));
        if (fs.exists(backupPath)) {
            // Scheme and authority are stripped so the target is used as a plain local path.
            fs.copyToLocalFile(backupPath, Path.getPathWithoutSchemeAndAuthority(new Path(localPath.getPath())));
        } else {
            LOGGER.warn("Backup data {} does not exist. Maybe there is no cluster table present.", backupPath);
        }
        return true;
    }
}
