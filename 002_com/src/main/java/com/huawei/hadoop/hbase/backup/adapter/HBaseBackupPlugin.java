/*
 * Adapts HBase to a plugin-driven backup and recovery lifecycle, turning each framework call into
 * calls on an HBaseBackupInterface implementation, an optional ctbaseProxy and a set of HDFS
 * helpers. initializePlugin must run first: it exports and loads the cluster configuration into
 * conf, picks the backup implementation, and opens the shared FileSystem fs, and the other methods
 * dereference these fields. A backup runs as verifyBackup, preStartBackup (writes backup.info),
 * startBackup (full remote copy or incremental), getBackupProgress, postBackup and backupCleanup.
 * A recovery runs as verifyRecovery, createRecoverySnapshot, preStartRecovery (blocks requests),
 * startRecovery, getRecoveryProgress and postRecovery (unblocks requests, refreshes ACLs), and can
 * be undone by rollbackRecovery and deleteRecoverySnapshot. startBackup and startRecovery record
 * backupPath, which the progress calls then read.
 */
package com.huawei.hadoop.hbase.backup.adapter;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.DataDirInfo;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryType;
import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.hbase.backup.BackupInfo;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.CheckPointInfo;
import com.huawei.hadoop.hbase.backup.impl.CTBaseBackupProxy;
import com.huawei.hadoop.hbase.backup.impl.DefaultHBaseBackupImpl;
import com.huawei.hadoop.hbase.backup.protobuf.generated.RecoveryServiceProtos;
import com.huawei.hadoop.hbase.backup.services.RecoverySwitch;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;
import com.huawei.hadoop.hbase.tools.TaskType;
import com.huawei.hadoop.hbase.tools.backup.AbstractHBaseBackup;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupConstants;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupInterface;
import com.huawei.hadoop.hbase.tools.backup.HBaseBackupResult;
import com.huawei.hadoop.hbase.tools.backup.TaskInfo;
import com.huawei.hadoop.om.hadoop.redundancy.HadoopRedundancyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.PermissionStorage;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.springframework.util.CollectionUtils;

/**
 * HBase plugin class.
 */
public class HBaseBackupPlugin extends AbstractBackupRecoveryPlugin {
    /**
     * RPC retry times.
     */
    protected static final int MAX_RETRIES_TIMES = 10;

    private static final Log LOG = LogFactory.getLog(HBaseBackupPlugin.class);

    /**
     * Fallback root for exported configuration files when EnvUtil.getBigdataTmp returns an empty
     * value; getConfiguration appends "/<clusterId>/<serviceName>" to it.
     */
    private static final String DEFAULT_CONF_DIR = "/opt/huawei/Bigdata/tmp";

    /**
     * Configuration key naming the HBaseBackupInterface class to instantiate; when the key is
     * absent, initializePlugin uses DefaultHBaseBackupImpl.
     */
    private static final String HBASE_BACKUP_PLUGIN_IMPL = "hbase.backup.plugin.impl";

    /**
     * Separates a table name from a trailing marker in a data-list entry, such as "ns:t1
     * (CTBase)"; parseTableString cuts an entry at the first occurrence, and getCTBaseList treats
     * any entry that contains it as marked.
     */
    private static final String CTBASE_FLAG_SPLIT_STRING = " ";

    /**
     * Site files loaded in this order, so with Hadoop Configuration a later file overrides an
     * earlier one for the same key; the split literal concatenates to "mapred-site.xml".
     */
    private static final String[] CONFIGURATIONS = {"core-site.xml", "hbase-site.xml", "hdfs-site.xml", "mapred-site"
            + ".xml", "yarn-site.xml"};

    /**
     * Appended to display names of tables that ctbaseProxy lists. It begins with
     * CTBASE_FLAG_SPLIT_STRING, so parseTableString strips it off again: "ns:t1 (CTBase)" parses
     * back to "ns:t1".
     */
    private static final String CTBASE_SUFFIX = " (CTBase)";

    /*
     * Configuration Object.
     */
    public Configuration conf;

    /**
     * Configuration from HadoopRedundancyUtils.getHDFSConf; only restoreLastCheckPoint reads this
     * field (writeBackupInfo has a parameter of the same name that shadows it).
     */
    private Configuration hdfsConf;

    /**
     * Created reflectively in initializePlugin and set to null by destroyBackup, so any operation
     * that reaches it before initialization or after destruction fails with a
     * NullPointerException.
     */
    private HBaseBackupInterface backupTools;

    /**
     * Wraps the optional table implementation when its class can be loaded, otherwise built with
     * the no-argument constructor; destroyBackup does not clear it.
     */
    private CTBaseBackupProxy ctbaseProxy;

    /**
     * Makes initializePlugin idempotent; it is set only after every initialization step succeeds
     * and is cleared by destroyBackup.
     */
    private boolean isInitialized = false;

    /**
     * Set by startBackup and startRecovery and read by getProgress and getRollbackProgress; while
     * it is null, setQueueName adds no backup-path resources to the cloned configuration.
     */
    private BackupPath backupPath = null;

    /**
     * Opened once from conf by initializeFileSystem; getProgress and verifyRecovery use it to
     * probe and read local files, and closeFileSystem closes it and resets it to null.
     */
    private FileSystem fs = null;

    /**
     * Returns the cached conf when one exists, so a later call ignores the plugin argument.
     * Otherwise it exports the service's site files into a per-cluster directory and loads them.
     * Example: an empty service name, an empty tmp dir and cluster id 3 give DEFAULT_CONF_DIR +
     * "/3/HBase".
     */
    protected Configuration getConfiguration(AbstractBackupRecoveryPlugin plugin) throws IOException {
        if (null != conf) {
            return conf;
        }

        String serviceName = getServiceName();

        if (StringUtils.isEmpty(serviceName)) {
            serviceName = "HBase";
        }

        String confDir = EnvUtil.getBigdataTmp();
        if (StringUtils.isEmpty(confDir)) {
            confDir = DEFAULT_CONF_DIR;
        }

        // The cluster id and the export both come from the passed plugin, which may be another
        // object than this one.
        String clusterId = String.valueOf(plugin.getClusterId());
        String instanceConfDir = confDir + "/" + clusterId + "/" + serviceName;
        LOG.info("Export config for service name " + serviceName + "to " + instanceConfDir + ".");

        // Must run before loadConfiguration, which reads the site files from instanceConfDir.
        plugin.exportConfigs(instanceConfDir, serviceName);

        // load config
        Configuration hbaseConf = loadConfiguration(instanceConfDir);

        // JAAS settings are loaded only when the just-loaded configuration enables HBase security,
        // so the security decision follows the exported files.
        if (User.isHBaseSecurityEnabled(hbaseConf)) {
            BackupUtils.loadJaasConf(serviceName);
        }

        // Switches off the status-published setting on the client configuration that every later
        // connection in this class is built from.
        hbaseConf.setBoolean("hbase.status.published", false);
        return hbaseConf;
    }

    /**
     * Starts from HBaseConfiguration.create(), so HBase defaults apply, then layers each file from
     * CONFIGURATIONS found under confDir.
     */
    private Configuration loadConfiguration(String confDir) {
        Configuration hbaseConf = HBaseConfiguration.create();

        for (String confFile : CONFIGURATIONS) {
            hbaseConf.addResource(new Path(confDir + "/" + confFile));
        }

        return hbaseConf;
    }

    /**
     * Plugin initialize method. It loads configuration and creates the backup tools.
     * 
     * @param plugin
     *            AbstractBackupRecoveryPlugin
     * @return OperateResult
     */
    public OperateResult initializePlugin(AbstractBackupRecoveryPlugin plugin) {
        // A repeat call returns SUCCESS without reloading anything, even if a different plugin
        // object is passed this time.
        if (isInitialized) {
            LOG.info("The configuration has been loaded last time.");
            return constructResult(OperateResult.ResultCode.SUCCESS,
                "The configuration has been initialized last time.", "");
        }

        if (null == plugin) {
            LOG.error("Failed to export configuration because the plugin object is null.");
            return constructResult(OperateResult.ResultCode.FAILURE,
                "The configuration has been initialized last time.", "");
        }

        // When an outer plugin object drives this one, its tenant, recovery type and force flag
        // are copied so that getTanant, getRecoveryType and isForceRecovery answer the same on
        // this instance.
        if (plugin != this) {
            setTanant(plugin.getTanant());
            setRecoveryType(plugin.getRecoveryType());
            setForceRecovery(plugin.isForceRecovery());
        }

        LOG.info("Start initialize hbase backup plugin.");
        try {
            conf = getConfiguration(plugin);
            // With the HDFS cache disabled, each FileSystem.get returns a fresh instance, so
            // closing one here cannot close an instance shared elsewhere in the JVM.
            conf.setBoolean("fs.hdfs.impl.disable.cache", true);
            // Sets the default of 10 client retries for normal operations; setClientRetries clones
            // conf with 1 retry for browsing calls.
            conf.setInt("hbase.client.retries.number", MAX_RETRIES_TIMES);

            // BackupUtil.checkSslEnabled runs against conf before the next line reads
            // HBASE_ZK_SSL_ENABLED from it, which defaults to false when absent.
            BackupUtil.checkSslEnabled(conf);
            LOG.info("HBASE_ZK_SSL_ENABLED is: " + conf.getBoolean("HBASE_ZK_SSL_ENABLED", false));

            Class<?> clazz = conf.getClass(HBASE_BACKUP_PLUGIN_IMPL, DefaultHBaseBackupImpl.class);

            // Class.newInstance needs an accessible no-argument constructor;
            // InstantiationException and IllegalAccessException are caught below and turned into a
            // FAILURE result.
            backupTools = (HBaseBackupInterface) clazz.newInstance();

            // The optional implementation is loaded by name; when it is not on the classpath, the
            // proxy is built without a delegate, and other reflective errors go to the outer
            // catch.
            try {
                Class<?> ctbaseBackupImpl =
                    Class.forName("org.apache.hadoop.hbase.clustertable.tools.CTBaseBackupImpl");
                LOG.debug("Initialize CTBase backup plugin.");
                ctbaseProxy = new CTBaseBackupProxy((AbstractHBaseBackup) ctbaseBackupImpl.newInstance());
            } catch (ClassNotFoundException e) {
                ctbaseProxy = new CTBaseBackupProxy();
            }

            // If any step from here back to getConfiguration throws, isInitialized stays false, so
            // the next call retries them all; it reuses the already-assigned conf because
            // getConfiguration returns the cached value.
            hdfsConf = HadoopRedundancyUtils.getHDFSConf(plugin);
            initializeFileSystem(conf);
        } catch (InstantiationException | IllegalAccessException | IOException e) {
            LOG.error("Load hbase backup plugin failed.");
            return constructResult(OperateResult.ResultCode.FAILURE, "Load hbase backup plugin failed.", "");
        }

        // Set only after backupTools, ctbaseProxy, hdfsConf and fs are all in place.
        isInitialized = true;
        LOG.info("Initialized hbase backup plugin success.");
        return constructResult(OperateResult.ResultCode.SUCCESS, "The configuration has been initialized.", "");
    }

    /**
     * Both the backup and the recovery entry points initialize with this object as the plugin, so
     * the tenant-copy step in initializePlugin is skipped.
     */
    public OperateResult initializeBackup() {
        return initializePlugin(this);
    }

    public OperateResult initializeRecovery() {
        return initializePlugin(this);
    }

    /**
     * A parentName of "/ns" lists the tables of namespace ns as leaves; null, empty, "/" or a name
     * without a leading slash lists the namespaces instead. Example: "/" gives ns "" and therefore
     * a namespace listing. Returns an empty list when the backend returns null, and null on
     * IOException.
     */
    public List<DataDirInfo> getDataList(String parentName) {
        LOG.info("Start getDataList.");

        boolean listNamespace = false;
        String ns = null;
        if (!StringUtils.isEmpty(parentName) && parentName.startsWith("/")) {
            ns = parentName.substring(1);
            debug("Get table list for namespace: " + ns + ".");
        }

        if (StringUtils.isEmpty(ns)) {
            listNamespace = true;
            debug("Get namespace list.");
        }

        // A single client retry makes this UI browse call fail fast instead of waiting through the
        // 10 retries set on conf.
        Configuration cloneConf = setClientRetries(1);
        List<DataDirInfo> dataList = Lists.newArrayList();
        try {
            List<String> tables = backupTools.listTables(cloneConf, ns, listNamespace, null);
            if (null == tables) {
                LOG.error("Failed to get available table list cause the table is null.");
                return dataList;
            }

            List<String> ctbaseTables = null;
            // The marker list is fetched only for a table listing; a namespace listing never gets
            // CTBASE_SUFFIX.
            if (!listNamespace) {
                ctbaseTables = ctbaseProxy.listTables(cloneConf);
                if (CollectionUtils.isEmpty(ctbaseTables)) {
                    LOG.warn("CTBase table list is empty.");
                }
            }

            // Removes an entry equal to "_ctmeta_" so that the metadata table is never offered for
            // selection.
            tables.remove("_ctmeta_");
            for (String table : tables) {
                DataDirInfo data = new DataDirInfo();
                // The comparison uses names exactly as the two listTables calls return them, with
                // no TableName normalization.
                if (!listNamespace && null != ctbaseTables && ctbaseTables.contains(table)) {
                    data.setName(table + CTBASE_SUFFIX);
                } else {
                    data.setName(table);
                }

                // Tables are leaves and namespaces are branches; snapshotEnable is set whenever ns
                // is non-empty, which here is the same as a table listing.
                data.setLeaf(!listNamespace);
                data.setSnapshotEnable(StringUtils.isNotEmpty(ns));
                dataList.add(data);
            }
        } catch (IOException e) {
            LOG.error("Failed to get available table list.", BackupUtils.fixExceptionToIOE(e));
            return null;
        }

        LOG.info("getDataList success.");
        return dataList;
    }

    /**
     * Parses the requested names strictly, snapshots them through backupTools, then runs a full
     * backup through ctbaseProxy for the requested marked tables that exist. The result code comes
     * from the backupTools result alone, and the details of both results are joined.
     */
    public OperateResult createSnapshot(String checkPoint, List<String> dataList) {
        LOG.info("Start createSnapshot.");
        HBaseBackupResult result = null;
        HBaseBackupResult ctbaseResult = null;
        try {
            // Strict parsing: one malformed name throws and the whole call returns FAILURE.
            List<String> tables = getTableList(dataList, false);
            result = backupTools.createsnapshot(getClusterId(), checkPoint, tables, conf);
            if (null == result) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                    "Failed to create snapshot cause the return result is null.", checkPoint);
            }

            // getCTBaseList keeps only the entries that carry the space marker, and
            // getExistCTBaseTables then drops those that ctbaseProxy does not list or that are not
            // in the cluster.
            List<String> ctTables = getExistCTBaseTables(getCTBaseList(dataList));
            // Null here means ctbaseProxy.listTables returned null, which getExistCTBaseTables
            // passes through unchanged.
            if (null == ctTables) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                    "Failed to create snapshot cause can't get tables of CTBase.", checkPoint);
            }

            // The flag stays set on the shared conf after this call until setCTBaseFlag rewrites
            // it.
            if (!CollectionUtils.isEmpty(ctTables)) {
                conf.setBoolean("ctbase.backup.flag", true);
                ctbaseResult = ctbaseProxy.fullBackup(getClusterId(), checkPoint, ctTables, conf);
                if (null == ctbaseResult) {
                    return constructResult(OperateResult.ResultCode.FAILURE,
                        "Failed to create snapshot cause the return result of CTBase backup is null.", checkPoint);
                }
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to create snapshot.", ne);
            return constructResult(OperateResult.ResultCode.FAILURE, checkPoint,
                "Failed to create snapshot. Details=" + ne.getMessage());
        }

        LOG.info("createSnapshot exit.");
        // Details take the form "<hbase details>. <proxy details>", and the first part and its
        // separator are left out when the first result has no details.
        StringBuilder details = new StringBuilder();
        if (StringUtils.isNotEmpty(result.getDetails())) {
            details.append(result.getDetails());
            details.append(". ");
        }

        if (ctbaseResult != null && StringUtils.isNotEmpty(ctbaseResult.getDetails())) {
            details.append(ctbaseResult.getDetails());
        }

        // constructResult takes the detail before the result message, so the backup name goes into
        // detailInfo and the joined details into result.
        return constructResult(result.isSuccess() ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.FAILURE,
            result.getBackupName(), details.toString());
    }

    /**
     * Filters backupTables in place and returns the same list object, so the caller's list is
     * changed. When ctbaseProxy lists nothing, that null or empty list is returned as-is. Example:
     * requested ["default:t1","ns:t2"], proxy lists "t1" and both exist: the result is
     * ["default:t1"].
     */
    private List<String> getExistCTBaseTables(List<String> backupTables) throws IOException {
        List<String> ctbaseTables = ctbaseProxy.listTables(conf);
        if (CollectionUtils.isEmpty(ctbaseTables)) {
            return ctbaseTables;
        }

        List<String> existTable = getExistedTables(backupTables);

        Iterator<String> itx = backupTables.iterator();
        while (itx.hasNext()) {
            String table = itx.next();

            // TableName.getNameAsString drops the default namespace, so "default:t1" is compared
            // as "t1", matching the short form the listings use for default tables.
            if (ctbaseTables.contains(TableName.valueOf(table).getNameAsString()) && existTable.contains(table)) {
                continue;
            }

            itx.remove();
        }

        return backupTables;
    }

    /**
     * Converts each raw entry with parseTableString; null or empty input gives an empty list. With
     * ignoreInvalidTable true, entries whose parsing throws IOException are skipped (used when
     * deleting); with false, the first one aborts the call.
     */
    private List<String> getTableList(List<String> dataList, boolean ignoreInvalidTable) throws IOException {
        List<String> tables = new ArrayList<>();
        if (null != dataList && dataList.size() > 0) {
            for (String table : dataList) {
                try {
                    tables.add(parseTableString(table, null));
                } catch (IOException e) {
                    if (!ignoreInvalidTable) {
                        throw e;
                    }
                }
            }
        }

        return tables;
    }

    /**
     * Keeps only entries that contain the space marker and returns them in parsed "ns:table" form.
     */
    private List<String> getCTBaseList(List<String> dataList) throws IOException {
        List<String> tables = new ArrayList<>();
        if (null != dataList && dataList.size() > 0) {
            for (String table : dataList) {
                if (table.contains(CTBASE_FLAG_SPLIT_STRING)) {
                    tables.add(parseTableString(table, null));
                }
            }
        }

        return tables;
    }

    /**
     * Normalizes a data-list entry to "ns:table". "/ns/t" gives "ns:t"; "ns:t" is kept; a bare "t"
     * gives "default:t". A non-empty targetNs replaces the namespace. Text from the first space on
     * is dropped first, so "/ns1/t1 (CTBase)" gives "ns1:t1". An empty entry returns "", and "/t1"
     * throws IOException.
     */
    private String parseTableString(String tableString, String targetNs) throws IOException {
        if (StringUtils.isEmpty(tableString)) {
            return "";
        }

        int pos = tableString.indexOf(CTBASE_FLAG_SPLIT_STRING);
        // Only a space after the first character cuts the string; an entry that begins with a
        // space keeps it.
        if (pos > 0) {
            tableString = tableString.substring(0, pos);
        }

        String parsedString = null;
        if (tableString.startsWith("/")) {
            // Segments after the second are ignored: "/ns/t/x" parses to "ns:t".
            String[] splitStr = tableString.substring(1).split("/");
            if (splitStr.length == 1) {
                LOG.error("Invalid table name: " + BackupUtils.replaceBlank(splitStr[0]));
                throw new IOException("Invalid table name: " + BackupUtils.replaceBlank(splitStr[0]));
            }

            if (StringUtils.isEmpty(targetNs)) {
                parsedString = splitStr[0] + ':' + splitStr[1];
            } else {
                parsedString = targetNs + ':' + splitStr[1];
            }
        } else if (tableString.contains(Character.toString(':'))) {
            String[] splitStr = tableString.split(Character.toString(':'));
            // The namespace is replaced only for exactly one colon; "a:b:c" splits into three
            // parts and is returned unchanged even with a target namespace.
            if (splitStr.length == 2 && StringUtils.isNotEmpty(targetNs)) {
                parsedString = targetNs + ':' + splitStr[1];
            } else {
                parsedString = tableString;
            }
        } else {
            // HBase rejects an illegal qualifier here by throwing IllegalArgumentException.
            TableName.isLegalTableQualifierName(Bytes.toBytes(tableString));
            if (StringUtils.isNotEmpty(targetNs)) {
                parsedString = targetNs + ':' + tableString;
            } else {
                parsedString =
                    NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR + ':' + tableString;
            }
        }

        return parsedString;
    }

    /**
     * The argument order is code, detailInfo, result; callers pass the human-readable text in
     * either slot, so check each call site before changing what it reports.
     */
    private OperateResult constructResult(OperateResult.ResultCode code, String detail, String resultMsg) {
        OperateResult resultObj = new OperateResult();
        resultObj.setErrorCode(code);
        resultObj.setDetailInfo(detail);
        resultObj.setResult(resultMsg);
        return resultObj;
    }

    /**
     * Rejects an unknown tenant queue, then requires a non-empty data list of which at least one
     * strictly parsed table exists in the cluster; a malformed name ends up in the IOException
     * branch.
     */
    public OperateResult verifyBackup(String checkPoint, List<String> dataList, BackupPath path) {
        LOG.info("Start verifyBackup.");

        // Verify queue.
        if (!StringUtils.isEmpty(getTanant()) && !HadoopRedundancyUtils.checkQueueName(getClusterId(), getTanant())) {
            return constructResult(OperateResult.ResultCode.FAILURE,
                "Verify specified queue name " + getTanant() + " failed.", "");
        }

        // Verify tables to backup.
        try {
            if (CollectionUtils.isEmpty(dataList)
                || CollectionUtils.isEmpty(getExistedTables(getTableList(dataList, false)))) {
                return constructResult(OperateResult.ResultCode.FAILURE, "There is no existed table to backup.", "");
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to get exist table list.", ne);
            return constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to get exist table list. Details=" + ne.getMessage(), "");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "", "Verify backup success.");
    }

    /**
     * Keeps the requested names, in their given form, that appear in the cluster-wide table
     * listing; an empty listing yields an empty list. Both sides are compared through
     * getNameAsString, so "default:t1" matches a listed "t1".
     */
    private List<String> getExistedTables(List<String> tableList) throws IOException {
        List<String> allTables = backupTools.listTables(conf, "", false, null);
        List<String> existedTables = new ArrayList<>();
        if (CollectionUtils.isEmpty(allTables)) {
            return existedTables;
        }

        for (String table : tableList) {
            TableName tableName = TableName.valueOf(table);
            if (allTables.contains(tableName.getNameAsString())) {
                existedTables.add(table);
            }
        }

        return existedTables;
    }

    /**
     * Writes the remote copy first with configuration derived from the backup path, then the local
     * copy with conf; if the remote write throws, the local one is not attempted.
     */
    private void preStartWriteBackupInfo(BackupInfo remoteBackupInfo, BackupInfo localBackupInfo, BackupPath backupPath,
        boolean isIncremental, boolean overwrite) throws IOException {
        writeBackupInfo(remoteBackupInfo, isIncremental,
            HadoopRedundancyUtils.getConfWithBackupInfo(getClusterId(), backupPath), overwrite);

        writeBackupInfo(localBackupInfo, isIncremental, conf, overwrite);
    }

    /**
     * Only DISTCP targets are emptied before a full backup; other path types use a per-checkpoint
     * directory that preStartBackup computes.
     */
    private void preCleanFullBackupDir(BackupPath path) {
        if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
            HadoopRedundancyUtils.deleteSubFilesInHDFS(getClusterId(),
                HadoopRedundancyUtils.getFullPath(path));
        }
    }

    /**
     * Prepares an incremental run. Tables in both dataList and oldDataList get an incremental
     * backup.info record; tables new to dataList get an appended full record. preIncBackup is
     * called before oldDataList is checked, so it runs even when the call then fails.
     */
    private OperateResult preStartIncBackup(CheckPointInfo cpInfo, String targetPath, List<String> dataList,
        List<String> oldDataList, List<String> existedTables) {
        try {
            backupTools.preIncBackup(cpInfo.getCurCheckPoint(), targetPath, dataList, conf);

            // when task is incremental and old table list is empty we should return fail
            if (CollectionUtils.isEmpty(oldDataList)) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                    "Backup Task is incremental, but old data list is empty.", "Prestart backup failed.");
            }

            // Matching is on raw entry strings, so "t1" and "default:t1" count as different.
            // Example: dataList [a,b,c], oldDataList [b,c,d] give the incremental list [b,c] and
            // the new full list [a].
            List<String> realIncDataList = dataList.stream()
                .filter(oldDataList::contains)
                .collect(Collectors.toList());

            String lastCheckPoint = cpInfo.getLastCheckPoint();
            BackupPath path = cpInfo.getBackupPath();

            // For DISTCP targets, the previous incremental markers (.snapshotinfo and
            // data.manifest under each table's inc directory) are deleted before the new run.
            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                restoreLastCheckPoint(lastCheckPoint, new Path(targetPath), lastCheckPoint,
                    getTableList(realIncDataList, false));
            }

            // so backup.info can't contain the table which is not in dataList param
            List<String> tables = getTableList(realIncDataList, false);
            // The incremental record is written with overwrite true, which replaces any existing
            // backup.info at both the remote and the local location.
            BackupInfo remoteIncBackupInfo = new BackupInfo(targetPath, lastCheckPoint, tables, existedTables);
            BackupInfo localIncBackupInfo = new BackupInfo(BackupUtils.getLocalBackupDir(cpInfo.getCurCheckPoint(), conf),
                lastCheckPoint, tables, existedTables);

            // execute the prestart backup operation
            preStartWriteBackupInfo(remoteIncBackupInfo, localIncBackupInfo, path, true, true);

            // real full backup table list = dataList - old backup table list
            List<String> newFullDataList = dataList.stream()
                .filter(dl -> !oldDataList.contains(dl))
                .collect(Collectors.toList());

            // The full record is appended (overwrite false) with isIncremental false, so its
            // checkpoint field is empty and backup.info then holds two ";"-terminated records.
            if (!newFullDataList.isEmpty()) {
                List<String> newTables = getTableList(newFullDataList, false);
                BackupInfo remoteFullBackupInfo = new BackupInfo(targetPath, lastCheckPoint, newTables, existedTables);
                BackupInfo localFullBackupInfo =
                    new BackupInfo(BackupUtils.getLocalBackupDir(cpInfo.getCurCheckPoint(), conf), lastCheckPoint,
                        newTables, existedTables);
                preStartWriteBackupInfo(remoteFullBackupInfo, localFullBackupInfo, path, false, false);
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Prestart backup failed.", ne);
            return constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Prestart backup failed.");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "", "Prestart backup success.");
    }

    /**
     * Computes the target directory, lists the existing tables once, and either delegates to
     * preStartIncBackup or, for a full backup, empties a DISTCP target and writes fresh
     * backup.info files. The existing-table list is passed on so writeBackupInfo skips tables that
     * are gone.
     */
    public OperateResult preStartBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental,
        List<String> dataList, BackupPath path, List<String> oldDataList) {
        LOG.info("Start preStartBackup.");

        if (path == null || StringUtils.isEmpty(path.getPath())) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Backup path is empty.", "Backup path is empty.");
        }

        String targetPath = null;
        // DISTCP writes directly into the full backup path; other path types get a directory
        // specific to curCheckPoint.
        if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
            targetPath = HadoopRedundancyUtils.getFullPath(path);
        } else {
            targetPath = BackupUtils.getTargetPath(path, HadoopRedundancyUtils.getFullPath(path), curCheckPoint);
        }

        CheckPointInfo checkPointInfo = new CheckPointInfo(path, lastCheckPoint, curCheckPoint);
        try {
            List<String> existedTables = backupTools.listTables(conf, "", false, null);
            // A cluster without any table fails before anything is written.
            if (CollectionUtils.isEmpty(existedTables)) {
                LOG.error("There is no available table to backup.");
                return constructResult(OperateResult.ResultCode.FAILURE, "", "Prestart backup failed.");
            }

            if (isIncremental) {
                return preStartIncBackup(checkPointInfo, targetPath, dataList, oldDataList, existedTables);
            }

            // The directory is emptied before backup.info is written into it, so the new file
            // survives the clean.
            preCleanFullBackupDir(path);
            List<String> tables = getTableList(dataList, false);
            BackupInfo remoteFullBackupInfo = new BackupInfo(targetPath, lastCheckPoint, tables, existedTables);
            BackupInfo localFullBackupInfo = new BackupInfo(BackupUtils.getLocalBackupDir(curCheckPoint, conf),
                lastCheckPoint, tables, existedTables);
            preStartWriteBackupInfo(remoteFullBackupInfo, localFullBackupInfo, path, false, true);
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            return constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(),
                "Failed to create backup information.");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "", "Prestart backup success.");
    }

    /**
     * Opens a separate FileSystem for backPath's URI with hdfsConf and closes it afterwards; for
     * each table it deletes the two incremental marker files under "<backPath>/<fixed table
     * name>/inc".
     */
    private void restoreLastCheckPoint(String lastCheckPoint, Path backPath, String checkPoint, List<String> tableList)
        throws IOException {
        try (FileSystem fs = FileSystem.newInstance(backPath.toUri(), hdfsConf)) {
            if (!CollectionUtils.isEmpty(tableList)) {
                for (String table : tableList) {
                    Path tablePath = new Path(backPath, BackupUtils.fixTableName(table));
                    Path incPath = new Path(tablePath, "inc");
                    BackupUtils.deleteFile(fs, incPath, ".snapshotinfo");
                    BackupUtils.deleteFile(fs, incPath, "data.manifest");
                }
            }
        }
    }

    private void writeBackupInfo(BackupInfo backupInfo, boolean isIncremental, Configuration hdfsConf,
        boolean overwrite) throws IOException {
        Path targetPath = new Path(backupInfo.getBackupInfoPath());
        FsPermission perms = HBaseBackupConstants.DEFAULT_PERMISSION;

        // With overwrite, create replaces backup.info; otherwise append adds to the existing file,
        // as preStartIncBackup does for the second record.
        try (FileSystem fs = FileSystem.newInstance(targetPath.toUri(), hdfsConf);
             FSDataOutputStream outStream = overwrite ? fs.create(new Path(targetPath, "backup.info"), true)
                 : fs.append(new Path(targetPath, "backup.info"))) {
            // write last checkpoint and table info to file
            outStream.writeBytes(!StringUtils.isEmpty(backupInfo.getLastCheckPoint()) && isIncremental
                ? backupInfo.getLastCheckPoint() : "");
            outStream.writeBytes(",");

            List<String> ctbaseTables = ctbaseProxy.listTables(conf);

            for (String table : backupInfo.getTables()) {
                // only exist table can enter backup
                TableName tableName = TableName.valueOf(table);
                // Tables that are absent from the existing-table list are left out of the record.
                if (!backupInfo.getExistedTables().contains(tableName.getNameAsString())) {
                    continue;
                }

                if (null != ctbaseTables && ctbaseTables.contains(tableName.getNameAsString())) {
                    outStream.writeBytes(table + CTBASE_SUFFIX);
                } else {
                    outStream.writeBytes(table);
                }

                outStream.writeBytes(",");
            }

            // The secondary-index list is derived from every existing table passed in, not only
            // from the tables selected for this backup.
            List<String> secIndexTables = backupTools.getSecIndexTableList(backupInfo.getExistedTables(), conf);

            if (!CollectionUtils.isEmpty(secIndexTables)) {
                outStream.writeBytes("@");
                for (String table : secIndexTables) {
                    outStream.writeBytes(parseTableString(table, null) + ",");
                }
            }

            outStream.writeBytes(";");

            // The directory gets the backup folders' permission, rwxrwx--- (0770), after the file
            // is closed.
            fs.setPermission(targetPath, perms);
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to create backup information.", ne);
            throw ne;
        }
    }

    /**
     * A successful start is reported as RUNNING because the copy job continues, and progress is
     * polled afterwards; the details go into both fields.
     */
    private OperateResult hbaseResToOpRes(HBaseBackupResult ret) {
        return constructResult(
            ret.isSuccess() ? OperateResult.ResultCode.RUNNING : OperateResult.ResultCode.FAILURE,
            ret.getDetails(), ret.getDetails());
    }

    /**
     * Starts an incremental backup for the tables in both lists, then, if it succeeded, a full
     * remote copy for the tables new in dataList. When both run, the returned result is the full
     * copy's, so the incremental outcome is seen only when it fails or when no new table exists.
     */
    private OperateResult startIncBackup(CheckPointInfo cpInfo, List<String> dataList, List<String> oldDataList) {
        if (CollectionUtils.isEmpty(oldDataList)) {
            return constructResult(OperateResult.ResultCode.FAILURE,
                "Backup Task is incremental, but old data list is empty.", "Start backup failed.");
        }

        OperateResult result = null;
        BackupPath path = cpInfo.getBackupPath();
        List<String> realIncDataList = dataList.stream()
            .filter(oldDataList::contains)
            .collect(Collectors.toList());

        List<String> newFullDataList = dataList.stream()
            .filter(dl -> !oldDataList.contains(dl))
            .collect(Collectors.toList());

        try {
            // Only tables that still exist in the cluster are passed to the incremental backup.
            List<String> existIncTables = getExistedTables(getTableList(realIncDataList, false));
            HBaseBackupResult retInc = backupTools.incBackup(cpInfo.getLastCheckPoint(), cpInfo.getCurCheckPoint(),
                existIncTables, setQueueName(path));
            if (null == retInc) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Start backup failed.",
                    "Return result is null.");
            }

            result = hbaseResToOpRes(retInc);

            if (!retInc.isSuccess()) {
                return result;
            }

            if (newFullDataList.isEmpty()) {
                return result;
            }

            // The new tables are copied like a full backup, to the same kind of target directory
            // that startBackup uses.
            TaskInfo task = new TaskInfo();
            task.setTaskType(TaskType.BACKUP);
            List<String> existNewFullTables = getExistedTables(getTableList(newFullDataList, false));

            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                task.setTargetPath(BackupUtils.getHDFSXPath(path.getPath(), path));
            } else {
                task.setTargetPath(
                    BackupUtils.getTargetPath(path, HadoopRedundancyUtils.getFullPath(path),
                        cpInfo.getCurCheckPoint()));
            }

            task.setBackupName(cpInfo.getCurCheckPoint());
            task.setTableList(existNewFullTables);
            task.setBackupPath(path);
            HBaseBackupResult retFull = backupTools.remoteCopy(getClusterId(), task, setQueueName(path), false);
            if (null != retFull) {
                result = hbaseResToOpRes(retFull);
                return result;
            }

            return constructResult(OperateResult.ResultCode.FAILURE, "Start backup failed.", "Return result is null.");
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Start backup failed.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Start backup failed.");
            return result;
        }
    }

    /**
     * Records the path for later progress polling, then delegates incremental runs to
     * startIncBackup or starts one remote copy of the existing selected tables with ACL copying
     * on. A null return from the backend becomes FAILURE.
     */
    public OperateResult startBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental,
        List<String> dataList, BackupPath path, RecordDetail detail, List<String> oldDataList) {
        LOG.info("Start backup.");
        if (path == null || StringUtils.isEmpty(path.getPath())) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Backup path is empty.", "Backup path is empty.");
        }

        // Stored before any check that may fail, so getBackupProgress uses this path even if the
        // start fails.
        backupPath = path;
        OperateResult result = null;
        try {
            HBaseBackupResult ret = null;
            CheckPointInfo checkPointInfo = new CheckPointInfo(path, lastCheckPoint, curCheckPoint);
            if (isIncremental) {
                return startIncBackup(checkPointInfo, dataList, oldDataList);
            }

            TaskInfo task = new TaskInfo();
            task.setTaskType(TaskType.BACKUP);
            List<String> existTables = getExistedTables(getTableList(dataList, false));
            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                task.setTargetPath(BackupUtils.getHDFSXPath(path.getPath(), path));
            } else {
                task.setTargetPath(
                    BackupUtils.getTargetPath(path, HadoopRedundancyUtils.getFullPath(path), curCheckPoint));
            }

            task.setBackupName(curCheckPoint);
            task.setTableList(existTables);
            task.setBackupPath(path);
            // Only the full path requests ACL copying; the copy task built in startIncBackup does
            // not set it.
            task.setCopyACL(true);
            ret = backupTools.remoteCopy(getClusterId(), task, setQueueName(path), false);

            if (null != ret) {
                result = hbaseResToOpRes(ret);
            } else {
                result =
                    constructResult(OperateResult.ResultCode.FAILURE, "Start backup failed.", "Return result is null.");
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Start backup failed.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Start backup failed.");
        }

        return result;
    }

    /**
     * Builds a fresh configuration without default resources, adds the backup path's settings,
     * then merges conf on top so that plugin settings win on shared keys, and finally sets the
     * MapReduce queue to the tenant. conf itself is never modified.
     */
    private Configuration setQueueName(BackupPath path) {
        Configuration cloneConf = new Configuration(false);
        if (path != null) {
            cloneConf.addResource(HadoopRedundancyUtils.getConfWithBackupInfo(getClusterId(), path));
        }

        HBaseConfiguration.merge(cloneConf, conf);

        if (!StringUtils.isEmpty(getTanant())) {
            cloneConf.set("mapreduce.job.queuename", getTanant());
        }

        return cloneConf;
    }

    public OperateResult getBackupProgress(String taskId) {
        return getProgress(taskId, false);
    }

    /**
     * Finalizes the backup through completeBackup, then per path type: DISTCP snapshots the target
     * named after curCheckPoint and prunes snapshots to getMaxCopies; OBS needs nothing; any other
     * type unmounts its NAS mounts.
     */
    public OperateResult postBackup(String curCheckPoint, boolean isIncremental, List<String> dataList, BackupPath path,
        List<String> oldDataList) {
        LOG.info("Start postBackup.");

        String targetPath = BackupUtils.getTargetPath(path, path.getPath());

        OperateResult result = null;
        try {
            BackupUtils.completeBackup(getClusterId(), curCheckPoint, getMaxCopies(), isIncremental, path, conf);

            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                List<String> snapshotRoot = new ArrayList<>();
                snapshotRoot.add(targetPath);
                result = HadoopRedundancyUtils.createSnapshotInHDFS(getClusterId(), snapshotRoot, curCheckPoint);
                // Pruning happens only after the new snapshot is created; a creation failure is
                // logged and its result returned.
                if (OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                    result = HadoopRedundancyUtils.deleteSnapshotInHDFS(getClusterId(), targetPath, getMaxCopies());
                } else {
                    LOG.error("Failed to create snapshot on backup path. Details=" + result.getDetailInfo());
                }
            } else if (BackupPathType.OBS.getValue().equals(path.getPathType())) {
                result = constructResult(OperateResult.ResultCode.SUCCESS, "Post backup success.", "Post backup success.");
            } else {
                com.huawei.hadoop.adapter.backup.util.BackupUtil.umountAllProc(
                    HadoopRedundancyUtils.getNasConfig(path));
                result = constructResult(OperateResult.ResultCode.SUCCESS, "Post backup success.", "Post backup success.");
            }
        } catch (IOException e) {
            LOG.warn("Error occurs in postBackup: ", e);
        }

        return result;
    }

    /**
     * Lenient parsing drops malformed names, so a deletion still removes the snapshots of the
     * valid tables.
     */
    public OperateResult deleteCheckPoint(String checkPoint, List<String> dataList) {
        LOG.info("Start delete checkpoint.");
        OperateResult result = null;
        try {
            boolean isSuccess = backupTools.removeSnapshots(getClusterId(), checkPoint,
                getTableList(dataList, true), conf);

            result = constructResult(
                isSuccess ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.FAILURE, "",
                "Delete checkpoint " + (isSuccess ? "success." : "failed."));
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Delete checkpoint failed.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Delete checkpoint failed.");
        }

        return result;
    }

    /**
     * Same as deleteCheckPoint but passes all checkpoints to removeSnapshots in one call, again
     * with lenient parsing.
     */
    public OperateResult deleteCheckPointList(List<String> checkPointList, List<String> dataList,
        List<String> failedCheckPointList) {
        LOG.info("Start delete checkpoint list.");
        OperateResult result = null;
        try {
            boolean isSuccess =
                backupTools.removeSnapshots(getClusterId(), checkPointList, getTableList(dataList, true), conf);
            result = constructResult(
                isSuccess ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.FAILURE, "",
                "Delete checkpoint " + (isSuccess ? "success." : "failed."));
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Delete checkpoint failed.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Delete checkpoint failed.");
        }

        return result;
    }

    /**
     * Removes the rollback snapshots taken by createRecoverySnapshot, named with the recovery's
     * target namespaces, then cleans the temporary data and refreshes the ACL cache. The result
     * follows the cleanup; the updateACL result is not used.
     */
    public OperateResult deleteRecoverySnapshot(String checkPoint, List<RecoveryDataPair> dataList) {
        LOG.info("Start delete recovery snapshot.");
        OperateResult result = null;
        try {
            boolean isSuccess = backupTools.removeSnapshots(getClusterId(), checkPoint,
                getTables(dataList, true), conf);
            // Cleanup and the ACL refresh run only after the snapshots were removed.
            if (isSuccess) {
                HBaseBackupResult ret = backupTools.cleanup(getClusterId(), checkPoint, conf);
                
                // update ACL cache
                updateACL(dataList);
                
                if (null != ret && ret.isSuccess()) {
                    LOG.info("Delete recovery snapshot for checkpoint " + checkPoint + " success.");
                    result = constructResult(OperateResult.ResultCode.SUCCESS,
                        "Delete recovery snapshot for checkpoint " + checkPoint + " success.", checkPoint);
                } else {
                    LOG.error(new StringBuilder().append("Failed to delete temporary path for rollback checkpoint ")
                        .append(checkPoint).append(". Path=")
                        .append("/user/hbase/backup").append("/")
                        .append(checkPoint).toString());
                    result = constructResult(OperateResult.ResultCode.FAILURE,
                        new StringBuilder().append("Failed to delete temporary path for rollback checkpoint ")
                            .append(checkPoint).append(". Path=")
                            .append("/user/hbase/backup").append("/")
                            .append(checkPoint).toString(),
                        checkPoint);
                }
            } else {
                LOG.error("Failed to delete recovery snapshot for rollback checkpoint " + checkPoint + ".");
                result =
                    constructResult(OperateResult.ResultCode.FAILURE, "Failed to delete recovery snapshot for checkpoint "
                        + checkPoint + ".", checkPoint);
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Delete recovery snapshot failed.", ne);
            result =
                constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Delete recovery snapshot failed.");
        }

        // The catch block does not return, so the helper file systems are closed on every path.
        closeHadoopUtilsInnerFs();
        return result;
    }

    /**
     * Removes the temporary data of a checkpoint. Each failure is added to the message without
     * stopping later steps, except that an exception ends the sequence. Example: a failed backend
     * cleanup plus a failed target delete gives a message with both texts and FAILURE.
     */
    public OperateResult backupCleanup(String checkPoint, List<String> dataList, BackupPath path) {
        LOG.info("Start delete checkpoint.");
        if (path == null || StringUtils.isEmpty(path.getPath())) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Backup path is empty.", "Backup path is empty.");
        }

        StringBuilder msg = new StringBuilder();
        boolean isSuccess = true;
        try {
            HBaseBackupResult ret = backupTools.cleanup(getClusterId(), checkPoint, conf);
            if (null == ret || !ret.isSuccess()) {
                isSuccess = false;
                msg.append("Failed to clean up temporal data.");
            }

            OperateResult deleteResult = null;
            String targetPathStr = HadoopRedundancyUtils.getFullPath(path);
            // DISTCP targets are kept, because postBackup snapshots them in place.
            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                deleteResult = constructResult(OperateResult.ResultCode.SUCCESS, "Skip delete target path for distcp.",
                    "Skip delete target path for distcp.");
            } else {
                deleteResult = HadoopRedundancyUtils.deleteDirInHDFS(getClusterId(),
                    BackupUtils.getTargetPath(path, targetPathStr, checkPoint), path);
            }

            if (OperateResult.ResultCode.FAILURE.equals(deleteResult.getErrorCode())) {
                isSuccess = false;
                msg.append(deleteResult.getResult());
            }

            // Strict parsing here: a malformed name throws and skips the local directory removal
            // that follows.
            cleanHDFSSnapshot(checkPoint, getTableList(dataList, false));

            // The local backup directory is deleted only when the existence check returns SUCCESS;
            // the result of the delete is not checked.
            if (OperateResult.ResultCode.SUCCESS.equals(
                HadoopRedundancyUtils.isExistedFileInHDFS(getClusterId(), BackupUtils.getLocalBackupDir(checkPoint, conf))
                    .getErrorCode())) {
                HadoopRedundancyUtils.deleteDirInHDFS(getClusterId(),
                    BackupUtils.getLocalBackupDir(checkPoint, conf));
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to cleanup temporal data.", ne);
            isSuccess = false;
            msg.append("Failed to cleanup temporal data. Details=" + ne.getMessage());
        }

        closeHadoopUtilsInnerFs();

        OperateResult result = null;
        if (isSuccess) {
            result =
                constructResult(OperateResult.ResultCode.SUCCESS, null, "Cleanup backup temporal data success.");
        } else {
            result =
                constructResult(OperateResult.ResultCode.FAILURE, msg.toString(), "Failed to cleanup temporal data.");
        }

        return result;
    }

    /**
     * Deletes each table's checkpoint snapshot from the HBase root directory; the first failure
     * throws, and later tables are not processed.
     */
    private void cleanHDFSSnapshot(String checkPoint, List<String> tableList) throws IOException {
        LOG.debug("Start cleanup HDFS snapshot after backup");
        for (String tableName : tableList) {
            OperateResult result = HadoopRedundancyUtils.deleteSnapshotInHDFS(getClusterId(),
                CommonFSUtils.getRootDir(conf).toString(), BackupUtils.getSnapshotName(checkPoint, tableName));
            if (!OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                throw new IOException(
                    "Failed to delete HDFS snapshot on local HDFS. Snapshot name: " + BackupUtils.getSnapshotName(
                        checkPoint, tableName) + ".");
            }
        }

        LOG.debug("Cleanup HDFS snapshot successed.");
    }

    public OperateResult stopBackup(String taskId) {
        LOG.info("Start stop backup.");
        return stopTask(taskId);
    }

    /**
     * Shared by stopBackup and stopRecovery; on success the backup name goes into detailInfo and
     * the backend details into result.
     */
    public OperateResult stopTask(String taskId) {
        OperateResult result = null;

        if (StringUtils.isEmpty(taskId)) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Task id should not be empty.", "");
        }

        try {
            HBaseBackupResult ret = backupTools.stopTask(taskId, conf);
            if (null != ret) {
                if (ret.isSuccess()) {
                    result = constructResult(OperateResult.ResultCode.SUCCESS, ret.getBackupName(), ret.getDetails());
                } else {
                    result = constructResult(OperateResult.ResultCode.FAILURE,
                        "Failed to stop task(s). Details=" + ret.getDetails(), "");
                }
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to stop task(s).", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Failed to stop task(s).");
        }

        return result;
    }

    public OperateResult getRecoveryProgress(String taskId) {
        return getProgress(taskId, true);
    }

    public OperateResult stopRecovery(String taskId) {
        LOG.info("Start stop recovery.");
        return stopTask(taskId);
    }

    /**
     * Cleans the checkpoint's temporary data, then unblocks requests to undo preStartRecovery,
     * even when cleanup reported failure. If cleanup throws, the unblock call is skipped.
     */
    public OperateResult recoveryCleanup(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String tanant, RecordDetail detail) {
        LOG.info("Start recovery cleanup.");
        OperateResult result = null;
        
        // set default detail
        if (detail == null) {
            detail = new RecordDetail();
        }

        try {
            HBaseBackupResult ret = backupTools.cleanup(getClusterId(), checkPoint, conf);
            if (null != ret) {
                result = constructResult(
                    ret.isSuccess() ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.FAILURE,
                    ret.getDetails(), ret.getBackupName());
            } else {
                result = constructResult(OperateResult.ResultCode.FAILURE,
                    "Failed to cleanup temporal data cause the return result is null.",
                    "Failed to cleanup temporal data cause the return result is null.");
            }

            RecoverySwitch switcher = new RecoverySwitch(conf);
            switcher.unblockRequests();

        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to cleanup temporal data.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Failed to cleanup temporal data.");
        }
        
        // The outcome text goes into the record as an error on FAILURE and as information
        // otherwise.
        if (OperateResult.ResultCode.FAILURE.equals(result.getErrorCode())) {
            detail.appendError(result.getDetailInfo());
        } else {
            detail.appendInfo(result.getDetailInfo());
        }
        return result;
    }

    /**
     * Polls the backend task with the stored backupPath. A non-success result, including a null
     * one, maps to RUNNING, so callers keep polling. After a finished restore it also restores
     * marked-table metadata through ctbaseProxy, with the tables named in the task's DISTCP file.
     */
    public OperateResult getProgress(String taskId, boolean isRestore) {
        HBaseBackupResult progress = null;
        OperateResult result = null;
        try {
            progress = backupTools.getProgress(getClusterId(), taskId, isRestore, setQueueName(backupPath), backupPath);
            result = constructResult(
                null != progress && progress.isSuccess()
                    ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.RUNNING,
                null != progress ? progress.getDetails() : "Progress is null.", taskId);

            if (isRestore && OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                List<String> tableList = new ArrayList<>();
                Path dataPath = null;
                // Snapshot recovery points at "<local backup dir>/.snapshot/<taskId>/<fixed
                // _ctmeta_ name>/ctmeta.dat"; file recovery leaves dataPath null.
                if (RecoveryType.SNAPSHOT_RECOVERY.equals(getRecoveryType())) {
                    String rootDir = BackupUtils.getLocalBackupDir(taskId, conf);
                    dataPath = new Path(new StringBuilder().append(rootDir).append("/")
                        .append(".snapshot").append("/").append(taskId)
                        .append("/")
                        .append(BackupUtils.fixTableName("_ctmeta_"))
                        .append("/").append("ctmeta.dat").toString());
                }

                // The task id also names the task directory under /user/hbase/backup from which
                // the restored table names are read.
                Path path = new Path("/user/hbase/backup", taskId);
                List<String> tmpList = BackupUtils.getTablesFromTaskFile(path, fs, TaskType.DISTCP);
                for (String table : tmpList) {
                    tableList.add(TableName.valueOf(table).getNameAsString());
                }

                // With file recovery the proxy is called with a null path; with snapshot recovery
                // only when the metadata file exists in fs.
                if (null == dataPath || fs.exists(dataPath)) {
                    ctbaseProxy.restore(taskId, dataPath, tableList, conf);
                }
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to get progress. task id = " + taskId + ".", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to get progress. task id = " + taskId + ". Details=" + ne.getMessage(), "");
        }
        return result;
    }

    public OperateResult enterSafeMode() {
        LOG.info("Start enter safemode.");
        return constructResult(OperateResult.ResultCode.SUCCESS, "", "Enter safemode success.");
    }

    public OperateResult exitSafeMode() {
        LOG.info("Start exit safemode.");
        return constructResult(OperateResult.ResultCode.SUCCESS, "", "Exit safemode success.");
    }

    /**
     * A null path gives an empty list, while a backend IOException gives null, so callers must
     * handle both.
     */
    public List<String> getRecoveryDataSnapshots(BackupPath path) {
        LOG.info("Start get recovery data snapshots.");
        if (null == path) {
            LOG.error("Backup path should not be null.");
            return Collections.emptyList();
        }

        List<String> snapshotList = null;
        try {
            snapshotList = backupTools.getCheckPoint(getClusterId(), path, conf);
            return snapshotList;
        } catch (IOException e) {
            LOG.error("Failed to get recovery data snapshot(s).", BackupUtils.fixExceptionToIOE(e));
            return null;
        }
    }

    /**
     * Blocks client requests for the recovery; the block is lifted by postRecovery or
     * recoveryCleanup, so one of them must follow.
     */
    public OperateResult preStartRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String tanant, RecordDetail detail) {
        LOG.info("Start prestart recovery.");
        RecoverySwitch switcher = new RecoverySwitch(conf);
        try {
            switcher.blockRequests();
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to prestart recovery.", ne);
            return constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Failed to prestart recovery.");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Prestart recovery success.",
            "Prestart recovery success.");
    }

    public OperateResult startRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String tanant, RecordDetail detail) {
        LOG.info("Start recovery data.");
        // The five-argument form starts the recovery with no relative path.
        return startRecovery(checkPoint, dataList, path, null, tanant, detail);
    }

    /**
     * Validates the inputs, builds a RESTORE task mapping each parsed source name to its target
     * namespace, then either copies from the backup location (file recovery) or restores the
     * checkpoint snapshots and copies from the local snapshot area. Duplicate parsed names
     * collapse into one map entry, and the last pair wins.
     */
    public OperateResult startRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String relativePath, String tanant, RecordDetail detail) {
        // Stored before validation so that getRecoveryProgress polls with this path.
        backupPath = path;
        Optional<OperateResult> checkResult = checkParamsBeforeRecovery(checkPoint, dataList, path);
        if (checkResult.isPresent()) {
            return checkResult.get();
        }

        TaskInfo task = buildTaskInfo(TaskType.RESTORE, RecoveryType.FILE_RECOVERY.equals(getRecoveryType()),
            checkPoint, null, null);
        task.setBackupPath(path);
        OperateResult result = null;
        try {
            Map<String, String> sourceDataMap = new HashMap<>();
            List<String> originalList = new ArrayList<>();
            for (RecoveryDataPair table : dataList) {
                String tableName = parseTableString(table.getSourceData(), null);
                sourceDataMap.put(tableName, table.getTargetNamespace());
                task.setNamespaceMap(sourceDataMap);
                originalList.add(table.getSourceData());
            }
            task.setTableList(new ArrayList<>(sourceDataMap.keySet()));

            HBaseBackupResult ret = null;
            // Uses the raw entries, so a CTBASE_SUFFIX marker is still visible; the flag written
            // to conf is read later by checkACLAndCTMeta.
            setCTBaseFlag(originalList);
            if (RecoveryType.FILE_RECOVERY.equals(getRecoveryType())) {
                result = startCopyTaskForRecovery(checkPoint, path, relativePath, task);
                return result;
            }

            // use snapshot to do recovery
            task.setSourcePath(BackupUtils.getPathForSnapshotRecovery(checkPoint, null, conf).toString());
            // The copy starts only after the snapshot restore reports SUCCESS; otherwise that
            // restore result is returned unchanged.
            result = restoreSnapshot(checkPoint, task.getTableList());
            if (OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                ret = backupTools.remoteCopy(getClusterId(), task, setQueueName(path), false);
                if (null != ret && ret.isSuccess()) {
                    result = constructResult(OperateResult.ResultCode.RUNNING, "Start copy data to recovery.", checkPoint);
                    return result;
                }

                result = constructResult(OperateResult.ResultCode.FAILURE, "Failed to copy data to recovery.",
                    checkPoint);
                return result;
            }

            LOG.error("Failed to restore snapshot for snapshot recovery. Details=" + result.getDetailInfo());
            return result;
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to copy data to recovery.",ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, "Failed to copy data to recovery. Details=" + ne.getMessage(), "");
            return result;
        }
    }

    /**
     * Points the task at the backup location and starts the copy; unlike the backup path, the
     * non-DISTCP source uses the checkpoint-free form of getTargetPath, and relativePath may be
     * null.
     */
    private OperateResult startCopyTaskForRecovery(String checkPoint, BackupPath path, String relativePath, TaskInfo task)
        throws IOException {
        OperateResult result;
        if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
            task.setSourcePath(BackupUtils.getHDFSXPath(path.getPath(), path));
        } else {
            task.setSourcePath(
                BackupUtils.getTargetPath(path, HadoopRedundancyUtils.getFullPath(path)));
        }

        task.setRelativePath(relativePath);
        task.setBackupPath(path);
        HBaseBackupResult ret = backupTools.remoteCopy(getClusterId(), task, setQueueName(path), false);
        if (null != ret && ret.isSuccess()) {
            result = constructResult(OperateResult.ResultCode.RUNNING, "Start copy data to recovery.",
                checkPoint);
        } else {
            result = constructResult(OperateResult.ResultCode.FAILURE, "Failed to copy data to recovery.",
                checkPoint);
        }
        return result;
    }

    /**
     * Both checks run; if both fail, the data-list message is the one returned.
     */
    private Optional<OperateResult> checkParamsBeforeRecovery(String checkPoint, List<RecoveryDataPair> dataList,
        BackupPath path) {
        OperateResult result = null;
        if (null == checkPoint || null == path) {
            LOG.error("Failed to get checkpoint and backup path.");
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to get checkpoint and backup path.", "");
        }

        if (CollectionUtils.isEmpty(dataList)) {
            LOG.error("Failed to get recovery table(s).");
            result = constructResult(OperateResult.ResultCode.FAILURE, "Failed to get recovery table(s).", "");
        }

        return result == null ? Optional.empty() : Optional.of(result);
    }

    /**
     * Synchronized, and creates the instance only when none is open, so repeated initialization
     * reuses fs; FileSystem.newInstance returns an uncached instance for conf's default file
     * system.
     */
    private synchronized void initializeFileSystem(Configuration conf) throws IOException {
        if (fs == null) {
            fs = FileSystem.newInstance(conf);
        }
    }

    /**
     * closeQuietly ignores close errors, and resetting to null lets initializeFileSystem open a
     * new instance next time.
     */
    private synchronized void closeFileSystem() {
        IOUtils.closeQuietly(fs);
        fs = null;
    }

    /**
     * Clearing conf makes the next initializePlugin re-export and reload the configuration;
     * ctbaseProxy and backupPath are kept. A call when not initialized only reports success.
     */
    public OperateResult destroyBackup() {
        if (isInitialized) {
            conf = null;
            hdfsConf = null;
            backupTools = null;
            isInitialized = false;
            closeFileSystem();
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "HBase backup plugin destroyed.", "");
    }

    /**
     * Failures are only logged, so callers that run this in their cleanup path keep their own
     * result.
     */
    private void closeHadoopUtilsInnerFs() {
        try {
            HadoopRedundancyUtils.closeAllFileSystem(getClusterId());
        } catch (IOException e) {
            LOG.warn("Close all fs in HadoopRedundancyUtils failed.", e);
        }
    }

    public OperateResult destroyRecovery() {
        return destroyBackup();
    }

    public List<String> getTenantList() {
        return null;
    }

    /**
     * Returns the table names stored in a backup. File recovery reads them from the given
     * location; snapshot recovery reads a copy of tmpPath redirected to the local
     * snapshot-recovery directory as LOCAL_HDFS, leaving tmpPath unchanged. The list also sets the
     * marker flag on conf.
     */
    public List<String> getRecoveryDataList(BackupPath tmpPath, String snapShot) {
        LOG.info("Start get recovery data list.");
        if (null == tmpPath || null == snapShot) {
            LOG.error("BackupPath and snapshot should not be empty.");
            return new ArrayList<>();
        }

        List<String> tableList = null;
        try {
            if (RecoveryType.FILE_RECOVERY.equals(getRecoveryType())) {
                tableList = backupTools.getBackupTableList(getClusterId(), tmpPath, snapShot, conf);
            } else {
                BackupPath newPath = tmpPath.newCopy();
                newPath.setPath(BackupUtils.getPathForSnapshotRecovery(snapShot, null, conf).toString());
                newPath.setPathType(BackupPathType.LOCAL_HDFS.getValue());
                tableList = backupTools.getBackupTableList(getClusterId(), newPath, snapShot, conf);
            }

            if (null != tableList) {
                setCTBaseFlag(tableList);
            }

            return tableList;
        } catch (IOException e) {
            LOG.error("Failed to get recovery table list.", BackupUtils.fixExceptionToIOE(e));
            return null;
        }
    }

    /**
     * Returns true when any entry ends with CTBASE_SUFFIX or its normalized name is one that
     * ctbaseProxy lists, and always writes the answer to conf, so a false result clears an earlier
     * true. Example: ["ns:a", "ns:b (CTBase)"] gives true through the suffix alone.
     */
    private boolean setCTBaseFlag(List<String> tableList) throws IOException {
        List<String> ctbaseTables = ctbaseProxy.listTables(conf);
        boolean isCTBaseRestore = false;
        for (String table : tableList) {
            if (table.endsWith(CTBASE_SUFFIX)
                || null != ctbaseTables && ctbaseTables.contains(TableName.valueOf(table).getNameAsString())) {
                isCTBaseRestore = true;
                break;
            }
        }

        conf.setBoolean("ctbase.backup.flag", isCTBaseRestore);
        return isCTBaseRestore;
    }

    /**
     * Runs checks in this order and stops at the first failure: checkpoint and list, tenant queue,
     * non-empty target names, ACL and metadata presence (warn only), existing tables unless
     * forced, target namespaces, marked tables with a target namespace, and standby cluster state.
     * Only namespace, marked-table, existing-table and standby failures are written into detail.
     */
    public OperateResult verifyRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String tanant, RecordDetail detail) {
        LOG.info("Start verify recovery.");

        Optional<OperateResult> checkResult = checkCheckPointAndDataList(checkPoint, dataList);
        if (checkResult.isPresent()) {
            return checkResult.get();
        }
        
        // set default detail
        if (detail == null) {
            detail = new RecordDetail();
        }

        // Verify tanant.
        if (!StringUtils.isEmpty(getTanant()) && !HadoopRedundancyUtils.checkQueueName(getClusterId(), getTanant())) {
            return constructResult(OperateResult.ResultCode.FAILURE,
                "Verify specified queue name " + getTanant() + " failed.", "");
        }

        try {
            // Names are those the recovery writes (the target namespace, except for snapshot
            // recovery), so the existence check covers them.
            List<String> tableList = getTables(dataList, true);
            if (CollectionUtils.isEmpty(tableList)) {
                LOG.error("Not specify any table to recovery.");
                return constructResult(OperateResult.ResultCode.FAILURE, "Not specify any table to recovery.",
                    "");
            }

            // The shared fs is used to probe the local snapshot paths; missing ACL or metadata
            // data only adds a warning.
            if (!checkACLAndCTMeta(checkPoint, path, fs)) {
                LOG.warn("There is no permission data to be recoveried.");
                detail.appendWarn("There is no permission data to be recoveried.");
            }

            // A forced recovery may overwrite existing tables, so the existence check runs only
            // without force.
            if (!isForceRecovery()) {
                // Check table exist, not allow to overwrite
                Optional<OperateResult> checkTableResult = checkTableExist(tableList, detail);
                if (checkTableResult.isPresent()) {
                    return checkTableResult.get();
                }
            }

            // Check namespace exist.
            Optional<OperateResult> checkNSResult = checkTargetNS(dataList, detail);
            if (checkNSResult.isPresent()) {
                return checkNSResult.get();
            }

            // Verify recovery table for CTBase.
            Optional<OperateResult> ctbaseResult = verifyCTBaseTable(dataList, detail);
            if (ctbaseResult.isPresent()) {
                return ctbaseResult.get();
            }

            String clusterState = backupTools.getClusterState(conf);

            // Refuses when the backend reports the cluster state "Standby".
            if ("Standby".equals(clusterState)) {
                return buildResult(detail, "Recovering is not allowed in standby cluster.");
            }
        } catch (IOException e) {
            LOG.error("Verify recovery failed.", e);
            return constructResult(OperateResult.ResultCode.FAILURE, e.getMessage(), null);
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Verify recovery successed.", null);
    }
    
    /**
     * Logs the message, records it as an error in detail and returns it as a FAILURE.
     */
    private OperateResult buildResult(RecordDetail detail, String errorMsg) {
        LOG.error(errorMsg);
        detail.appendError(errorMsg);
        return constructResult(OperateResult.ResultCode.FAILURE, errorMsg, "");
    }

    /**
     * Both checks run; if both fail, the data-list message is the one returned.
     */
    private Optional<OperateResult> checkCheckPointAndDataList(String checkPoint, List<RecoveryDataPair> dataList) {
        // Verify check point.
        OperateResult result = null;
        if (null == checkPoint) {
            LOG.error("Not specify checkpoint.");
            result = constructResult(OperateResult.ResultCode.FAILURE, "Not specify checkpoint.", "");
        }

        // Verify table name to recovery.
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.error("Not specify any table to recovery.");
            result = constructResult(OperateResult.ResultCode.FAILURE, "Not specify any table to recovery.",
                "");
        }

        return result == null ? Optional.empty() : Optional.of(result);
    }

    /**
     * Lists the namespaces once and collects every target namespace that is neither empty nor
     * "default" and is missing from that list. A target of "hbase" throws IOException, which
     * verifyRecovery turns into a FAILURE with this message. When the listing is null, no
     * namespace is flagged.
     */
    private Optional<OperateResult> checkTargetNS(List<RecoveryDataPair> dataList, RecordDetail detail)
        throws IOException {
        StringBuilder namespaceString = new StringBuilder();
        if (CollectionUtils.isEmpty(dataList)) {
            return Optional.empty();
        }

        List<String> namespaceList = backupTools.listTables(conf, null, true, null);
        for (RecoveryDataPair data : dataList) {
            String targetNs = data.getTargetNamespace();
            if (NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR.equals(targetNs)) {
                throw new IOException("Recovering table to namespace[hbase] is not allowed.");
            }

            if (StringUtils.isNotEmpty(targetNs) && !NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR.equals(targetNs)
                && null != namespaceList && !namespaceList.contains(targetNs)) {
                if (namespaceString.length() > 0) {
                    namespaceString.append(", ");
                }

                namespaceString.append(targetNs);
            }
        }

        if (StringUtils.isNotEmpty(namespaceString.toString())) {
            LOG.error("Following target namespace(s) not exist: " + namespaceString.toString());
            detail.appendError("Following target namespace(s) not exist: " + namespaceString.toString() + ".");
            return Optional.of(constructResult(OperateResult.ResultCode.FAILURE,
                "Following target namespace(s) not exist: " + namespaceString.toString()
                + ".", ""));
        }

        return Optional.empty();
    }

    /**
     * Checks that a backup holds the ACL data, when the cluster's access controller runs, and the
     * "_ctmeta_" data, when conf's marker flag is set. Snapshot recovery probes local paths
     * through fs; other recoveries list the backup's top-level entries. Returns false when a
     * required entry is missing, and throws when the listing could not be read.
     */
    private boolean checkACLAndCTMeta(String checkPoint, BackupPath path, FileSystem fs) throws IOException {
        boolean isACLExist = false;
        try (Connection conn = ConnectionFactory.createConnection(conf);
             Admin admin = conn.getAdmin()) {
            isACLExist = AccessControlClient.isAccessControllerRunning(conn);
        } catch (IOException e) {
            LOG.error("Failed to check ACL backup data.", BackupUtils.fixExceptionToIOE(e));
            throw e;
        }

        boolean passed = true;
        if (RecoveryType.SNAPSHOT_RECOVERY.equals(getRecoveryType())) {
            Path localACLPath = BackupUtils.getPathForSnapshotRecovery(checkPoint,
                AccessControlClient.ACL_TABLE_NAME.getNameAsString(), conf);
            // Without an access controller, ACL data is not required and passed starts as true.
            passed = isACLExist ? fs.exists(localACLPath) : true;
            if (conf.getBoolean("ctbase.backup.flag", false)) {
                Path localCTMetaPath = BackupUtils.getPathForSnapshotRecovery(checkPoint, "_ctmeta_",
                    conf);
                passed = passed && fs.exists(localCTMetaPath);
            }
        } else {
            List<String> subDirs = null;
            if (BackupPathType.DISTCP.getValue().equals(path.getPathType())) {
                // DISTCP backups are listed through the checkpoint snapshot; other types through
                // the per-checkpoint target directory.
                subDirs = HadoopRedundancyUtils.getSubFilesInSnapshot(getClusterId(),
                    BackupUtils.getHDFSXPath(path.getPath(), path), checkPoint, true);
            } else {
                subDirs = HadoopRedundancyUtils.getSubFilesInHDFS(getClusterId(),
                    BackupUtils.getTargetPath(path, HadoopRedundancyUtils.getFullPath(path), checkPoint), true, path);
            }

            if (isACLExist) {
                if (null == subDirs) {
                    throw new IOException("Get backup files of ACL failed.");
                }

                passed = subDirs.contains(
                    BackupUtils.fixTableName(AccessControlClient.ACL_TABLE_NAME.getNameAsString()));
            }

            if (!passed) {
                return false;
            }

            if (conf.getBoolean("ctbase.backup.flag", false)) {
                if (null == subDirs) {
                    throw new IOException("Get backup files of ctmeta failed.");
                }

                passed = subDirs.contains("_ctmeta_");
            }
        }

        return passed;
    }

    /**
     * Rejects marked entries (a space after the first character) that come with a target
     * namespace, listing their names in the target namespace. Example: source "/ns/t (CTBase)"
     * with target "ns2" is reported as "ns2:t".
     */
    private Optional<OperateResult> verifyCTBaseTable(List<RecoveryDataPair> dataList, RecordDetail detail) throws IOException {
        StringBuilder invalidTables = new StringBuilder();
        for (RecoveryDataPair data : dataList) {
            String dataString = data.getSourceData();
            
            if (StringUtils.isNotEmpty(data.getTargetNamespace()) && StringUtils.isNotEmpty(dataString)) {
                int pos = dataString.indexOf(CTBASE_FLAG_SPLIT_STRING);
                if (pos > 0) {
                    if (invalidTables.length() > 0) {
                        invalidTables.append(", ");
                    }

                    invalidTables.append(parseTableString(dataString, data.getTargetNamespace()));
                }
            }
        }

        if (StringUtils.isNotEmpty(invalidTables.toString())) {
            LOG.error("Do not specify namespace to following CTBase tables: " + invalidTables.toString());
            detail.appendError(
                "Do not specify namespace to following CTBase tables: " + invalidTables.toString());
            return Optional.of(
                constructResult(OperateResult.ResultCode.FAILURE,
                    "Do not specify namespace to following CTBase tables: " + invalidTables.toString(), ""));
        }

        return Optional.empty();
    }

    /**
     * Fails when any target table already exists in the cluster and names each one; an empty
     * cluster listing passes without comparing.
     */
    private Optional<OperateResult> checkTableExist(List<String> tableList, RecordDetail detail) throws IOException {
        List<String> allTables = backupTools.listTables(conf, "", false, null);
        if (CollectionUtils.isEmpty(allTables)) {
            return Optional.empty();
        }

        StringBuilder existTables = new StringBuilder();
        for (String tableName : tableList) {
            if (allTables.contains(TableName.valueOf(tableName).getNameAsString())) {
                if (existTables.length() != 0) {
                    existTables.append(", ");
                }
                existTables.append(tableName);
            }
        }

        if (!StringUtils.isEmpty(existTables.toString())) {
            LOG.error("Recovery is not allowed because table exist.");
            detail.appendError("Recovery is not allowed because table exist.");
            return Optional.of(constructResult(OperateResult.ResultCode.FAILURE,
                "Recovery is not allowed because table exist. Exist table(s)=" + existTables.toString(), ""));
        }

        return Optional.empty();
    }

    /**
     * Unblocks requests first, so a later ACL failure leaves the cluster unblocked; then refreshes
     * the ACL cache, and for file recovery from a path that is neither DISTCP nor OBS unmounts the
     * NAS mounts, where an unmount error only logs a warning.
     */
    public OperateResult postRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
        String tanant, RecordDetail detail) {
        LOG.info("Start post recovery.");
        RecoverySwitch switcher = new RecoverySwitch(conf);
        try {
            switcher.unblockRequests();
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to post recovery.", ne);
            return constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "Failed to post recovery.");
        }

        OperateResult result = updateACL(dataList);
        if (OperateResult.ResultCode.FAILURE.equals(result.getErrorCode())) {
            LOG.error("Failed to update ACL. Details=" + result.getResult());
            return result;
        }

        if (!BackupPathType.DISTCP.getValue().equals(path.getPathType()) &&
                !BackupPathType.OBS.getValue().equals(path.getPathType()) &&
                RecoveryType.FILE_RECOVERY.equals(getRecoveryType())) {
            try {
                com.huawei.hadoop.adapter.backup.util.BackupUtil.umountAllProc(
                    HadoopRedundancyUtils.getNasConfig(path));
            } catch (IOException e) {
                LOG.warn("umountAll in postRecovery: ", e);
            }
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Post recovery success.", "Post recovery success.");
    }

    /**
     * Tells the recovery coprocessor on the ACL table to refresh its cache for the recovered
     * target tables. An empty list, or a cluster without an access controller, succeeds without
     * any RPC. The first connection only checks the controller; the second makes the call.
     */
    public OperateResult updateACL(List<RecoveryDataPair> dataList) {
        LOG.info("Start to update ACL.");
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("There is not table restored and no ACL have to be updated.");
            return constructResult(OperateResult.ResultCode.SUCCESS, "",
                "There is not table restored and no ACL have to be updated.");
        }

        RecoveryServiceProtos.RecoveryServiceResponse response = null;
        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            if (!AccessControlClient.isAccessControllerRunning(conn)) {
                LOG.info("There is no hbase:acl table and no ACL have to be updated.");
                return constructResult(OperateResult.ResultCode.SUCCESS, "",
                    "There is no hbase:acl table and no ACL have to be updated.");
            }
        } catch (IOException e) {
            LOG.error("Failed to update ACL cache.", e);
            return constructResult(OperateResult.ResultCode.FAILURE, "",
                "Failed to update ACL cache. Details=" + e.getMessage());
        }

        try (Connection conn = ConnectionFactory.createConnection(conf);
             Table table = conn.getTable(PermissionStorage.ACL_TABLE_NAME)) {
            List<String> tableList = getTables(dataList, true);
            // The channel goes to the region holding the empty start row, which is the table's
            // first region.
            CoprocessorRpcChannel channel = table.coprocessorService(HConstants.EMPTY_START_ROW);
            RecoveryServiceProtos.RecoveryService instance =
                ProtobufUtil.newServiceStub(RecoveryServiceProtos.RecoveryService.class, channel);
            ServerRpcController controller = new ServerRpcController();
            CoprocessorRpcUtils.BlockingRpcCallback<RecoveryServiceProtos.RecoveryServiceResponse> rpcCallback =
                new CoprocessorRpcUtils.BlockingRpcCallback<>();
            RecoveryServiceProtos.RecoveryServiceRequest.Builder request =
                RecoveryServiceProtos.RecoveryServiceRequest.newBuilder();
            tableList.forEach(t -> request.addTable(t));
            instance.updateACL(controller, request.build(), rpcCallback);
            // Waits until the server answers; a controller-side failure is then rethrown so the
            // catch block reports it.
            response = rpcCallback.get();
            if (controller.failedOnException()) {
                throw controller.getFailedOn();
            }
        } catch (Exception e) {
            LOG.error("Failed to update ACL cache.", e);
            return constructResult(OperateResult.ResultCode.FAILURE, "",
                "Failed to update ACL cache. Details=" + e.getMessage());
        }

        OperateResult result = null;
        if (null != response) {
            result = checkResponse(response);
        } else {
            result =
                constructResult(OperateResult.ResultCode.FAILURE, "", "Failed to update ACL cache without response.");
        }

        return result;
    }

    /**
     * The server message is passed through BackupUtil.replaceBlank before logging, and the
     * response's boolean decides SUCCESS or FAILURE.
     */
    private OperateResult checkResponse(RecoveryServiceProtos.RecoveryServiceResponse response) {
        String msg = StringUtils.isEmpty(response.getMessage())
            ? ""
            : BackupUtil.replaceBlank(response.getMessage());

        OperateResult result;
        if (response.getResult()) {
            LOG.info(msg);
            result = constructResult(OperateResult.ResultCode.SUCCESS, "", "Update ACL success.");
        } else {
            LOG.error(msg);
            result = constructResult(OperateResult.ResultCode.FAILURE, "",
                "Failed to update ACL cache. Details=" + msg);
        }

        return result;
    }

    /**
     * Undoes a recovery with the snapshots from createRecoverySnapshot. It restores "_ctmeta_" if
     * snapshotted, deletes target tables that have no snapshot for this checkpoint, restores the
     * rest that still exist, and, when an access controller runs, starts an ACL table copy
     * (RUNNING). Example: targets ns2:a and ns2:b with only ns2:a snapshotted: ns2:b is deleted
     * and ns2:a restored.
     */
    public OperateResult rollbackRecovery(String checkPoint, List<RecoveryDataPair> dataList, String tanant,
        RecordDetail detail) {
        LOG.info("Start rollback recovery.");
        if (StringUtils.isEmpty(checkPoint) || CollectionUtils.isEmpty(dataList)) {
            LOG.error("Must specify checkpoint and data list");
            return constructResult(OperateResult.ResultCode.FAILURE, "Must specify checkpoint and data list", "");
        }

        try {
            // Table names are those the recovery wrote to (see getTables) and that
            // createRecoverySnapshot captured.
            List<String> tables = getTables(dataList, true);
            if (setCTBaseFlag(tables)) {
                tables.add("_ctmeta_");
            }

            List<String> deletedTables = new ArrayList<>();
            boolean isACLExist = false;
            try (Connection conn = ConnectionFactory.createConnection(conf);
                 Admin admin = conn.getAdmin()) {
                isACLExist = AccessControlClient.isAccessControllerRunning(conn);
                Set<String> snapshotNames = BackupUtils.getSnapshotNames(admin).keySet();

                checkAndRollbackCTMeta(checkPoint, admin, snapshotNames);
                rollbackNewTables(checkPoint, tables, deletedTables, admin, snapshotNames);
                // Deleted tables are removed from the list so that no snapshot restore is
                // attempted for them.
                tables.removeAll(deletedTables);
            } catch (IOException e) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                        "Failed to rollback user table data. " + e.getMessage(), checkPoint);
            }

            // Drops tables that no longer exist before the snapshot restore.
            tables = BackupUtils.removeNotExistsTable(tables, conf);
            HBaseBackupResult ret = null;

            // Rollback to original tables.
            ret = rollbackupUserTables(checkPoint, tables);
            if (null == ret || !ret.isSuccess()) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                    "Failed to rollback user table data without details.", checkPoint);
            }

            if (isACLExist) {
                if (!ret.isSuccess()) {
                    return constructResult(OperateResult.ResultCode.FAILURE,
                        "Failed to rollback user table data. Details=" + ret.getDetails(), ret.getBackupName());
                }

                ret = rollbackupACLTable(checkPoint, dataList);
            } else {
                ret = new HBaseBackupResult(true, "Table hbase:acl does not exit.");
            }

            if (null == ret) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Failed to rollback ACL data without details.", checkPoint);
            }

            return checkResult(isACLExist, ret);
        } catch (IOException e) {
            LOG.error("Failed to rollback.", e);
            return constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to create rollback snapshot. Details=" + e.getMessage(), "");
        }
    }

    /**
     * Builds a RESTORE task that copies from the checkpoint's local backup directory for the
     * target tables; with a null path, setQueueName uses only conf plus the tenant queue.
     */
    private HBaseBackupResult rollbackupACLTable(String checkPoint, List<RecoveryDataPair> dataList)
        throws IOException {
        List<String> tableList = getTables(dataList, true);
        TaskInfo task = buildTaskInfo(TaskType.RESTORE, false, checkPoint,
            BackupUtils.getLocalBackupDir(checkPoint, conf), tableList);

        return backupTools.remoteCopy(getClusterId(), task, setQueueName(null), false);
    }

    /**
     * An empty list, such as when every target table was newly created and deleted, counts as
     * success without calling the backend.
     */
    private HBaseBackupResult rollbackupUserTables(String checkPoint, List<String> tables) throws IOException {
        HBaseBackupResult ret;
        if (CollectionUtils.isEmpty(tables)) {
            ret = new HBaseBackupResult(true, "");
        } else {
            ret = backupTools.restoreSnapshot(checkPoint, tables, conf);
        }

        return ret;
    }

    /**
     * Runs before rollbackNewTables; because a "_ctmeta_" snapshot exists in that case, the
     * deletion loop skips that table.
     */
    private void checkAndRollbackCTMeta(String checkPoint, Admin admin, Set<String> snapshotNames) throws IOException {
        String ctmetaSnapshot = BackupUtils.getSnapshotName(checkPoint, "_ctmeta_");
        if (snapshotNames.contains(ctmetaSnapshot)) {
            TableName ctmetaTable = TableName.valueOf("_ctmeta_");
            restoreTableSnapshot(admin, ctmetaSnapshot, ctmetaTable);
        }
    }

    /**
     * Leaves every other TaskInfo setting at its default, so callers add the backup path or
     * namespace map themselves.
     */
    private TaskInfo buildTaskInfo(TaskType taskType, boolean isFileRecovery, String checkPoint, String sourcePath, List<String> tableList) {
        TaskInfo task = new TaskInfo();
        task.setTaskType(taskType);
        task.setFileRecovery(isFileRecovery);
        task.setBackupName(checkPoint);
        task.setSourcePath(sourcePath);
        task.setTableList(tableList);
        return task;
    }

    /**
     * The table is disabled for the snapshot restore and re-enabled afterwards if it is still
     * disabled.
     */
    private void restoreTableSnapshot(Admin admin, String snapshotName, TableName tableName) throws IOException {
        if (admin.isTableEnabled(tableName)) {
            admin.disableTable(tableName);
        }

        admin.restoreSnapshot(snapshotName);
        if (admin.isTableDisabled(tableName)) {
            admin.enableTable(tableName);
        }
    }

    /**
     * An ACL copy still has to finish, so a successful start is RUNNING; with no access controller
     * the rollback is already complete and reports SUCCESS.
     */
    private OperateResult checkResult(boolean isACLExist, HBaseBackupResult ret) {
        OperateResult result;
        if (ret.isSuccess()) {
            if (isACLExist) {
                result = constructResult(OperateResult.ResultCode.RUNNING,
                    "Start rollback recovery success.", ret.getBackupName());
            } else {
                result = constructResult(OperateResult.ResultCode.SUCCESS,
                    "Rollback recovery success.", ret.getBackupName());
            }
        } else {
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to rollback ACL data. Details=" + ret.getDetails(), ret.getBackupName());
        }
        return result;
    }

    /**
     * Deletes target tables that have neither system status nor a snapshot for this checkpoint and
     * that exist now, collecting their names in deletedTables. Tables with a snapshot are left for
     * the snapshot restore.
     */
    private void rollbackNewTables(String checkPoint, List<String> tables, List<String> deletedTables, Admin admin, Set<String> snapshotNames) throws IOException {
        for (String t : tables) {
            TableName tableName = TableName.valueOf(t);

            // System table(the table under hbase namespace) can not be deleted and need to be rollback.
            if (tableName.isSystemTable() || snapshotNames.contains(BackupUtils.getSnapshotName(checkPoint, t))) {
                continue;
            }

            // new table
            if (admin.tableExists(tableName)) {
                admin.disableTable(tableName);
                admin.deleteTable(tableName);
                deletedTables.add(t);
            }
        }
    }

    /**
     * Same polling and status mapping as getProgress in restore mode, without the metadata restore
     * step.
     */
    public OperateResult getRollbackProgress(String taskId) {
        LOG.info("Start get rollback progress.");
        HBaseBackupResult progress = null;
        OperateResult result = null;
        try {
            progress = backupTools.getProgress(getClusterId(), taskId, true, setQueueName(backupPath), backupPath);
            result = constructResult(
                null != progress && progress.isSuccess()
                    ? OperateResult.ResultCode.SUCCESS : OperateResult.ResultCode.RUNNING,
                null != progress ? progress.getDetails() : "Progress is null.", taskId);
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to get rollback progress. task id = " + taskId + ".", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to get rollback progress. task id = " + taskId + ". Details=" + ne.getMessage(), "");
        }

        return result;
    }

    /**
     * The snapshots taken here are what rollbackRecovery restores and checks table existence
     * against, and what deleteRecoverySnapshot removes. Names are those the recovery writes (see
     * getTables), and _ctmeta_ is added for CTBase data.
     */
    public OperateResult createRecoverySnapshot(String checkPoint, List<RecoveryDataPair> dataList) {
        LOG.info("Start create rollback snapshot.");
        if (StringUtils.isEmpty(checkPoint) || CollectionUtils.isEmpty(dataList)) {
            LOG.error("Must specify checkpoint and data list");
            return constructResult(OperateResult.ResultCode.FAILURE, "Must specify checkpoint and data list",
                "");
        }

        OperateResult result = null;
        try {
            // Target names are snapshotted so that rollbackRecovery and deleteRecoverySnapshot,
            // which compute the same names, find these snapshots.
            List<String> tables = getTables(dataList, true);
            // setCTBaseFlag also records the marker flag on conf for the calls that follow.
            if (setCTBaseFlag(tables)) {
                tables.add("_ctmeta_");
            }

            HBaseBackupResult ret = backupTools.createsnapshot(getClusterId(), checkPoint, tables, conf);

            if (null != ret && ret.isSuccess()) {
                result = constructResult(OperateResult.ResultCode.SUCCESS, "Create rollback snapshot success.",
                    checkPoint);
            } else {
                result =
                    constructResult(OperateResult.ResultCode.FAILURE, "Failed to create rollback snapshot.", checkPoint);
            }
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to create rollback snapshot.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Failed to create rollback snapshot. Details=" + ne.getMessage(), "");
        }

        return result;
    }

    /** Snapshot recovery writes the tables under their source names, so it ignores the target namespace. */
    private List<String> getTables(List<RecoveryDataPair> dataList, boolean updateNs) throws IOException {
        List<String> tables = new ArrayList<>();
        for (RecoveryDataPair table : dataList) {
            // With updateNs true, every recovery type except snapshot recovery maps to the target
            // namespace. Example: source "/ns/t" with target "ns2" gives "ns2:t" for file recovery
            // and "ns:t" for snapshot recovery.
            if (updateNs && !RecoveryType.SNAPSHOT_RECOVERY.equals(getRecoveryType())) {
                tables.add(parseTableString(table.getSourceData(), table.getTargetNamespace()));
            } else {
                tables.add(parseTableString(table.getSourceData(), null));
            }
        }

        return tables;
    }

    /**
     * Restores the backup's snapshots for the given tables; an empty name or list fails without
     * calling the backend, and a null backend result counts as failure.
     */
    public OperateResult restoreSnapshot(String backupName, List<String> tables) {
        OperateResult result = null;
        if (StringUtils.isEmpty(backupName) || CollectionUtils.isEmpty(tables)) {
            LOG.error("Backup name and table list should not be empty.");
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Backup name and table list should not be empty.", "");
        } else {
            try {
                HBaseBackupResult backupResult = backupTools.restoreSnapshot(backupName, tables, conf);
                if (null != backupResult && backupResult.isSuccess()) {
                    result = constructResult(OperateResult.ResultCode.SUCCESS, "Restore snapshot successed.", "");
                } else {
                    result = constructResult(OperateResult.ResultCode.FAILURE, "Restore snapshot failed.", "");
                }
            } catch (IOException e) {
                IOException ne = BackupUtils.fixExceptionToIOE(e);
                LOG.error("Failed to restore snapshot for " + backupName + ".",
                    ne);
                result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "");
            }
        }

        return result;
    }

    /**
     * Requires tables and a tenant, then validates every name strictly, and a parse failure
     * replaces any earlier message. The queue check runs only when all of these pass. An empty or
     * null list parses to an empty list without error.
     */
    public OperateResult verifyBackupConfig(BackupPath path, List<String> dataList) {
        OperateResult result = null;

        // Check table list to backup
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.error("No table specified to backup task.");
            result = constructResult(OperateResult.ResultCode.FAILURE, "No table specified to backup.", "");
        } else if (StringUtils.isEmpty(getTanant())) {
            LOG.error("No tanat specified to backup task.");
            result = constructResult(OperateResult.ResultCode.FAILURE, "No tanat specified to backup task.", "");
        }

        // Verify table names.
        try {
            getTableList(dataList, false);
        } catch (IOException e) {
            IOException ne = BackupUtils.fixExceptionToIOE(e);
            LOG.error("Failed to verify table name.", ne);
            result = constructResult(OperateResult.ResultCode.FAILURE, ne.getMessage(), "");
        }

        if (result != null) {
            return result;
        }

        // Verify queue.
        if (!HadoopRedundancyUtils.checkQueueName(getClusterId(), getTanant())) {
            result = constructResult(OperateResult.ResultCode.FAILURE,
                "Verify specified queue name " + getTanant() + " failed.", "");
        } else {
            result = constructResult(OperateResult.ResultCode.SUCCESS, "Verfiy backup config success.", "");
        }

        return result;
    }

    /**
     * Returns a copy so that the retry count on the shared conf (10) stays as it is.
     */
    private Configuration setClientRetries(int retries) {
        Configuration cloneConf = new Configuration(conf);
        cloneConf.setInt("hbase.client.retries.number", retries);
        return cloneConf;
    }

    /**
     * An empty or "/"-prefixed parentName falls back to getDataList and ignores the regex;
     * otherwise parentName is taken as a namespace, validated, and its tables matching regex are
     * listed as leaves showing only the qualifier. Example: namespace "ns1" and table "t1" show as
     * "t1", or "t1 (CTBase)" when marked.
     */
    public List<DataDirInfo> getDataListByRegexp(String parentName, String regex) {
        LOG.info("Start getDataListByRegexp.");
        List<DataDirInfo> dataList = Lists.newArrayList();
        String ns = parentName;

        try {
            if (StringUtils.isEmpty(ns) || parentName.startsWith("/")) {
                return getDataList(parentName);
            }

            // HBase rejects an illegal namespace by throwing IllegalArgumentException, which the
            // catch turns into an empty list.
            TableName.isLegalNamespaceName(Bytes.toBytes(ns));
        } catch (IllegalArgumentException e) {
            LOG.error("Invalid namespace: " + ns);
            return dataList;
        }

        // One retry keeps this browse call fast, as in getDataList.
        Configuration cloneConf = setClientRetries(1);

        try {
            List<String> tables = backupTools.listTables(cloneConf, ns, false, regex);
            if (null == tables) {
                LOG.warn("Table list is empty.");
                return dataList;
            }

            List<String> ctbaseTables = null;
            ctbaseTables = ctbaseProxy.listTables(cloneConf);
            if (CollectionUtils.isEmpty(ctbaseTables)) {
                LOG.warn("CTBase table list is empty.");
            }

            tables.remove("_ctmeta_");
            for (String table : tables) {
                DataDirInfo data = new DataDirInfo();
                TableName tableName = null;
                if (StringUtils.isNotEmpty(ns)) {
                    // TableName.valueOf(ns, table) treats the listed name as the qualifier inside
                    // ns before comparing with the marker list.
                    tableName = TableName.valueOf(ns, table);
                } else {
                    tableName = TableName.valueOf(table);
                }

                if (null != ctbaseTables && ctbaseTables.contains(tableName.getNameAsString())) {
                    data.setName(tableName.getQualifierAsString() + CTBASE_SUFFIX);
                } else {
                    data.setName(tableName.getQualifierAsString());
                }

                data.setLeaf(true);
                dataList.add(data);
            }
        } catch (IOException e) {
            LOG.error("Failed to get available table list.", BackupUtils.fixExceptionToIOE(e));
            return null;
        }

        LOG.info("getDataListByRegexp success.");
        return dataList;
    }

    /**
     * Checks the debug level before logging, so disabled debug output is skipped.
     */
    private void debug(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
    }
}
