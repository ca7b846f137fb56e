/*
 * Backs up and restores the HBase system-namespace tables named in META_TABLE_LIST through the
 * backup and recovery lifecycle of AbstractLocalBackupRecoveryPlugin. initializeBackup or
 * initializeRecovery must run first: they build conf from exported service configs and open the
 * HDFS and local FileSystem instances that every later step uses. Backup runs preStartBackup to
 * flush the tables, then createSnapshot and startBackup to copy table files (falling back to
 * archived copies) into a local directory, then postBackup to tar it. Recovery runs
 * verifyRecovery, then preStartRecovery to extract the package into an HDFS staging directory,
 * then startRecovery to swap each table directory, then recoveryCleanup. The destroy methods drop
 * conf and close both file systems.
 */
package com.huawei.hadoop.hbase.backup.adapter;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.backup.plugin.AbstractLocalBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.DataDirInfo;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecordDetail;
import com.huawei.bigdata.om.controller.api.common.backup.model.RecoveryDataPair;
import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.hbase.backup.BackupUtil;
import com.huawei.hadoop.hbase.backup.client.CTBaseBackupTool;
import com.huawei.hadoop.hbase.backup.util.BackupUtils;
import com.huawei.hadoop.om.hadoop.redundancy.HadoopRedundancyUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.hindex.common.Constants;
import org.apache.hadoop.hbase.quotas.QuotaTableUtil;
import org.apache.hadoop.hbase.quotas.QuotaUtil;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state (conf, fs, localFs, isInitialized) belongs to one object, while metaTablePath,
 * loadDataBasePath and serviceName are static, so every instance sees the values written by the
 * most recent initialization.
 */
public class MetaDataBackupPlugin extends AbstractLocalBackupRecoveryPlugin {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(MetaDataBackupPlugin.class);

    /**
     * meta table backup max retries times
     */
    protected static final int MAX_RETRIES_TIMES = 10;

    /**
     * All meta table name
     */
    private static final TableName[] META_TABLE_LIST =
            {TableName.META_TABLE_NAME, TableName.NAMESPACE_TABLE_NAME, AccessControlClient.ACL_TABLE_NAME,
             Constants.INDEX_META_TABLE, QuotaTableUtil.QUOTA_TABLE_NAME,
             TableName.valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR, "rsgroup")};

    /**
     * STD tar command
     */
    private static final String TAR_COMMAND = "/bin/tar";

    /**
     * STD backup data package suffix
     */
    private static final String BACKUP_DATA_PACKAGE_SUFFIX = ".tar.gz";

    /**
     * Files read from the export directory by loadConfiguration; Hadoop Configuration applies
     * resources in the order added, so a key in a later file overrides the same non-final key in
     * an earlier one.
     */
    private static final String[] CONFIGURATIONS = {"core-site.xml", "hbase-site.xml", "hdfs-site.xml",
                                                    "mapred-site.xml", "yarn-site.xml"};
    /**
     * Base directory used when EnvUtil.getBigdataTmp() returns an empty value; configs are then
     * exported to <base>/<clusterId>/<serviceName>.
     */
    private static final String DEFAULT_CONF_DIR = "/opt/huawei/Bigdata/tmp";

    /**
     * hbase config
     */
    private Configuration conf = null;

    /**
     * Set in initializePlugin to the system namespace directory under the HBase root directory.
     */
    private static Path metaTablePath = null;

    /**
     * The "staging" directory under the HBase root on HDFS; preStartRecovery uploads extracted
     * data to loadDataBasePath/<backupName>, startRecovery renames table directories out of it and
     * recoveryCleanup deletes whatever is left.
     */
    private static Path loadDataBasePath;

    /**
     * Resolved once in getConfiguration and defaulted to "HBase" when empty; it names the config
     * export subdirectory, appears in user messages and is passed to every CTBaseBackupTool call.
     */
    private static String serviceName = null;

    /**
     * hdfs filesystem
     */
    private FileSystem fs = null;

    /**
     * Local file system that holds the backup directory and package on this node; created together
     * with fs in initializeFileSystem and closed and nulled in closeFileSystem.
     */
    private FileSystem localFs = null;

    /**
     * Makes initializePlugin idempotent: once true, later calls return SUCCESS without reloading
     * anything, until destroyBackup or destroyRecovery sets it back to false.
     */
    private boolean isInitialized = false;

    private static Thread tgtDaemonThread;

    /**
     * Runs the whole setup and reports the outcome as an OperateResult instead of throwing. Any
     * IOException leaves isInitialized false, so the next call retries the steps; conf may already
     * be set by then, and getConfiguration will return that cached object rather than exporting
     * again.
     */
    private OperateResult initializePlugin(AbstractBackupRecoveryPlugin plugin) {
        if (isInitialized) {
            LOG.info("The configuration has been loaded last time.");
            return constructResult(OperateResult.ResultCode.SUCCESS,
                                   "The configuration has been initialized last time.", "");
        }

        if (null == plugin) {
            LOG.error("Failed to export configuration because the plugin object is null.");
            return constructResult(OperateResult.ResultCode.FAILURE,
                                   "Failed to export configuration because the plugin object is null.", "");
        }

        LOG.info("Start initialize hbase meta data backup plugin.");
        try {
            conf = getConfiguration(plugin);
            // Disables the HDFS FileSystem cache so instances created from this conf are not
            // shared with other users of FileSystem.get and can be closed here safely.
            conf.setBoolean("fs.hdfs.impl.disable.cache", true);
            // Bounds HBase client retries so Admin calls in preStartBackup, verifyRecovery and
            // startRecovery fail after MAX_RETRIES_TIMES attempts instead of the default count.
            conf.setInt("hbase.client.retries.number", MAX_RETRIES_TIMES);
            BackupUtil.checkSslEnabled(conf);
            LOG.info("HBASE_ZK_SSL_ENABLED is: {}", conf.getBoolean("HBASE_ZK_SSL_ENABLED", false));

            HadoopRedundancyUtils.getHDFSConf(this);

            metaTablePath = CommonFSUtils.getNamespaceDir(CommonFSUtils.getRootDir(conf),
                                                          NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);
            // Recovery data is staged on the same HDFS as the HBase root so that recoveryFromHDFS
            // can move it into place with a rename instead of a copy.
            loadDataBasePath = new Path(CommonFSUtils.getRootDir(conf), "staging");

            // Relogin from the keytab happens before the file systems are opened, so the new
            // instances and later HBase connections run with fresh Kerberos credentials.
            UserGroupInformation.getCurrentUser().forceReloginFromKeytab();
            LOG.info("Force relogin success.");
            initializeFileSystem(conf);
        } catch (IOException e) {
            LOG.error("Load hbase meta data backup plugin failed.");
            return constructResult(OperateResult.ResultCode.FAILURE, "Load hbase meta data backup plugin failed.", "");
        }

        // Set only after every step above has succeeded.
        isInitialized = true;

        LOG.info("Initialized hbase meta data backup plugin success.");

        return constructResult(OperateResult.ResultCode.SUCCESS, "The configuration has been initialized.", "");
    }

    /**
     * Synchronized with closeFileSystem; it creates only the instances that are null, so a
     * repeated call keeps open ones, and newInstance always returns an uncached instance.
     */
    private synchronized void initializeFileSystem(Configuration conf) throws IOException {
        if (fs == null) {
            fs = FileSystem.newInstance(conf);
        }
        if (localFs == null) {
            localFs = FileSystem.newInstanceLocal(conf);
        }
    }

    /**
     * closeQuietly ignores errors while closing; nulling both fields lets a later
     * initializeFileSystem open new instances instead of reusing closed ones.
     */
    private synchronized void closeFileSystem() {
        IOUtils.closeQuietly(new Closeable[]{fs, localFs});
        fs = null;
        localFs = null;
    }

    /**
     * Returns the cached conf when one exists, so configs are exported only once per object until
     * a destroy method nulls conf. For clusterId 3 and an empty service name the export goes to
     * <tmp>/3/HBase.
     */
    protected Configuration getConfiguration(AbstractBackupRecoveryPlugin plugin) throws IOException {
        if (null != conf) {
            return conf;
        }

        // Get service name
        serviceName = getServiceName();
        if (StringUtils.isEmpty(serviceName)) {
            serviceName = "HBase";
        }

        // Get bigdata tmp home
        String confDir = EnvUtil.getBigdataTmp();
        if (StringUtils.isEmpty(confDir)) {
            confDir = DEFAULT_CONF_DIR;
        }

        String clusterId = String.valueOf(plugin.getClusterId());
        String instanceConfDir = confDir + "/" + clusterId + "/" + serviceName;
        LOG.info("Export config for service name " + serviceName + " to " + instanceConfDir + ".");

        // The export must finish before loadConfiguration, which reads the exported files from the
        // same directory.
        plugin.exportConfigs(instanceConfDir, serviceName);
        Configuration hbaseConf = loadConfiguration(instanceConfDir);
        // The JAAS configuration is loaded only when the loaded configuration enables HBase
        // security.
        if (User.isHBaseSecurityEnabled(hbaseConf)) {
            // load jaas conf
            BackupUtils.loadJaasConf(serviceName);
        }
        // disable publishing of the cluster status
        hbaseConf.setBoolean("hbase.status.published", false);
        return hbaseConf;
    }

    /**
     * Starts from HBaseConfiguration defaults and layers each file in CONFIGURATIONS from confDir
     * on top.
     */
    private Configuration loadConfiguration(String confDir) {
        Configuration hbaseConf = HBaseConfiguration.create();
        for (String confFile : CONFIGURATIONS) {
            hbaseConf.addResource(new Path(confDir + "/" + confFile));
        }
        return hbaseConf;
    }

    /**
     * detail and resultMsg go to separate fields of the result; most callers here pass an empty
     * resultMsg and put the text only in detail.
     */
    private OperateResult constructResult(OperateResult.ResultCode code, String detail, String resultMsg) {
        OperateResult resultObj = new OperateResult();
        resultObj.setErrorCode(code);
        resultObj.setDetailInfo(detail);
        resultObj.setResult(resultMsg);
        return resultObj;
    }

    /**
     * Backup and recovery share one initialization, so the same object can run both without extra
     * setup.
     */
    @Override
    public OperateResult initializeBackup() {
        return initializePlugin(this);
    }

    @Override
    public OperateResult initializeRecovery() {
        return initializePlugin(this);
    }

    /**
     * Performs no checks and always reports success.
     */
    @Override
    public OperateResult verifyBackup(String checkPoint, List<String> dataList, BackupPath path) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Verify backup success.", "");
    }

    /**
     * Works in one of two modes. When isTaskRunning() is false it lists the package with tar -tf
     * and checks the listing in verifyPackage; otherwise it requires the HBase master to be
     * stopped, because startRecovery replaces table directories. Failing to open the connection
     * yields FAILURE in either mode.
     */
    @Override
    public OperateResult verifyRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
                                        String tanant, RecordDetail detail) {
        if (path == null || StringUtils.isEmpty(path.getPath())) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Backup data package not found.",
                                   "Backup data package not found.");
        }

        OperateResult result = null;
        // try-with-resources closes the Admin and then the Connection on every path, including the
        // early results.
        try (Connection conn = ConnectionFactory.createConnection(conf); Admin admin = conn.getAdmin()) {
            if (!isTaskRunning()) {
                result = HadoopRedundancyUtils.runShellCommand(
                        new String[]{TAR_COMMAND, "-tf", path.getPath()});
                // Only a successful tar listing is inspected; a failed tar result is returned as
                // is.
                if (OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                    result = verifyPackage(result.getResult());
                }
            } else {
                boolean isMasterRunning = isMasterRunning(admin);
                if (isMasterRunning) {
                    result = constructResult(OperateResult.ResultCode.FAILURE,
                            "Please stop " + serviceName + " service before recovery.",
                            "Please stop " + serviceName + " service before recovery.");
                } else {
                    result = constructResult(OperateResult.ResultCode.SUCCESS, "Verify recovery task success.",
                                             "Verify recovery task success.");
                }
            }
        } catch (IOException e) {
            LOG.error("Verify recovery task failed.", BackupUtils.fixExceptionToIOE(e));
            result = constructResult(OperateResult.ResultCode.FAILURE, "Failed to check " + serviceName + " service status.",
                    "Failed to check " + serviceName + " service status.");
        }

        return result;
    }

    /**
     * Counts table descriptor files in a tar listing and compares the count with the number of
     * tables the backup should hold.
     */
    private OperateResult verifyPackage(String packageResult) {
        // table descriptor is the flag to indicate a table has been exported.
        // namespace and acl is also a table in hbase, so the table descriptor file
        // of which should be exported along with the other tables' table descriptor,
        // except that acl and quota may not exist.

        String result = StringUtils.trimToEmpty(packageResult);
        // The listing is split into tokens using the characters of Shell.TOKEN_SEPARATOR_REGEX as
        // delimiters, so each archive entry is one token.
        StringTokenizer tokenizer = new StringTokenizer(result, Shell.TOKEN_SEPARATOR_REGEX);
        int totalHTD = 0;
        boolean isExistACL = false;
        boolean isExistQuota = false;
        while (tokenizer.hasMoreTokens()) {
            String currentStr = tokenizer.nextToken();
            // Checksum entries also contain ".tableinfo", so those with ".crc" are excluded.
            // Because of the else-if chain, a descriptor entry is only counted and never used for
            // the acl or quota detection below; those flags come from the tables' other entries,
            // such as their directories.
            if (currentStr.contains(".tableinfo") && !currentStr.contains(".crc")) {
                LOG.info("Found table descriptor:{}", currentStr);
                totalHTD++;
            } else if (currentStr.contains(AccessControlClient.ACL_TABLE_NAME.getQualifierAsString())) {
                isExistACL = true;
            } else if (currentStr.contains(QuotaTableUtil.QUOTA_TABLE_NAME.getQualifierAsString())) {
                isExistQuota = true;
            }
        }

        // META_TABLE_LIST has six tables. With acl and quota both present the expected count is 6;
        // with acl present and quota absent it is 5, as it is with acl absent and quota present;
        // with both absent it is 4.
        int expect = isExistACL ? META_TABLE_LIST.length : META_TABLE_LIST.length - 1;
        if (!isExistQuota) {
            expect--;
        }

        StringBuilder verifyMsg = new StringBuilder();
        // Any mismatch fails, so seven descriptors against an expected six is rejected just like
        // three.
        if (totalHTD != expect) {
            verifyMsg.append("Fail to verify recovery data. There are only ");
            verifyMsg.append(totalHTD);
            verifyMsg.append(" table decritpor file(s), expect ");
            verifyMsg.append(expect);
            verifyMsg.append(".");
            LOG.error(verifyMsg.toString());
        }
        if (verifyMsg.length() > 0) {
            return constructResult(OperateResult.ResultCode.FAILURE, verifyMsg.toString(), verifyMsg.toString());
        } else {
            return constructResult(OperateResult.ResultCode.SUCCESS, "Verify backup data success.",
                                   "Verify backup data success.");
        }
    }

    /**
     * Performs no checks and always reports success.
     */
    @Override
    public OperateResult verifyBackupConfig(BackupPath path,
                                            List<String> dataList) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Verify backup config success.", "");
    }

    /**
     * Requires initialization (non-null conf) and a non-empty checkpoint, which
     * CTBaseBackupTool.startBackup uses as the backup name.
     */
    @Override
    public OperateResult createSnapshot(String checkPoint, List<String> dataList) {
        OperateResult checkResult = verifyConfAndBackupName(checkPoint, conf);
        if (checkResult != null) {
            return checkResult;
        }

        try {
            CTBaseBackupTool.getInstance().startBackup(checkPoint, serviceName, conf);
        } catch (IOException e) {
            LOG.error("Backup CTBase meta data failed.", e);
            return constructResult(OperateResult.ResultCode.FAILURE,
                                   "Backup CTBase meta data for service " + serviceName + " failed.", "");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Create snapshot success.", "");
    }

    /**
     * Copies the system namespace from HDFS into the local backup path and then lets
     * CTBaseBackupTool copy its own data there; the first failure returns FAILURE.
     * IllegalArgumentException is caught along with IOException because building a Path from an
     * invalid string throws it.
     */
    @Override
    public OperateResult startBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental,
                                     List<String> dataList, BackupPath path, RecordDetail detail,
                                     List<String> oldDataList) {
        String verifyMsg = null;
        if (curCheckPoint == null) {
            verifyMsg = "BackupName is null.";
        } else if (path == null || StringUtils.isEmpty(path.getPath())) {
            verifyMsg = "Backup path is null.";
        }

        if (!StringUtils.isEmpty(verifyMsg)) {
            LOG.error(verifyMsg);
            return constructResult(OperateResult.ResultCode.FAILURE, verifyMsg, "");
        }

        LOG.info("Start backup for " + curCheckPoint + ".");

        try {
            Path systemNSDir = CommonFSUtils.getNamespaceDir(CommonFSUtils.getRootDir(conf),
                                                             NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);
            // Without the system namespace directory there is nothing to back up, so the backup
            // fails early.
            if (!fs.exists(systemNSDir)) {
                LOG.error("Dir of {} does not exist.", NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);
                return constructResult(OperateResult.ResultCode.FAILURE, "Could not find dir of hbase system tables.",
                                       "");
            }

            // The backup path may arrive as a URI; dropping scheme and authority leaves a plain
            // path that localFs can resolve.
            if (!copySystemTableToLocal(systemNSDir,
                                   Path.getPathWithoutSchemeAndAuthority(new Path(path.getPath())), fs, conf)) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Failed to copy hbase system tables.", "");
            }
            if (!CTBaseBackupTool.getInstance().copyDataToLocal(path, curCheckPoint, serviceName, conf, fs)) {
                LOG.error("Copy CTBase meta data to local {} failed.", path.getPath());
                return constructResult(OperateResult.ResultCode.FAILURE,
                                       "Failed to copy CTBase backup data to local path.", "");
            }
        } catch (IllegalArgumentException | IOException e) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to copy backup data to local path.", "");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Copy backup data to local path success.", "");
    }

    /**
     * Creates <localPath>/<namespace name> and copies each entry of the namespace directory into
     * it, pairing each one with its counterpart under the HFile archive. The first failed entry
     * stops the copy and returns false. For table meta the pair is (<root>/data/hbase/meta,
     * <archive>/data/hbase/meta) and the destination is <localPath>/hbase/meta.
     */
    private boolean copySystemTableToLocal(Path nsDir, Path localPath, FileSystem fs, Configuration conf)
            throws IOException {
        Path parentPath = new Path(localPath, nsDir.getName());
        // Failing to create the directory returns false rather than throwing.
        if (!localFs.exists(parentPath) && !localFs.mkdirs(parentPath)) {
            LOG.error("Failed to mkdir {} on local file system.", parentPath);
            return false;
        }

        for (Pair<Path, Path> tableDir : listSubDirsWithArchive(nsDir, CommonFSUtils
                .getNamespaceDir(HFileArchiveUtil.getArchivePath(conf), nsDir.getName()), fs)) {
            if (!copyFileRecursive(tableDir, parentPath, fs, localFs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each child of currentPath, file or directory, is paired with the same-named child of
     * archivePath whether or not that archive entry exists; copyFileRecursive checks for it only
     * when a copy fails. listStatus on a missing currentPath throws, and the exception reaches the
     * caller.
     */
    private List<Pair<Path, Path>> listSubDirsWithArchive(Path currentPath, Path archivePath, FileSystem fs)
            throws IOException {
        List<Pair<Path, Path>> subDirs = new ArrayList<>();
        Arrays.stream(fs.listStatus(currentPath)).forEach(
                tableDir -> subDirs.add(new Pair<>(tableDir.getPath(), new Path(archivePath, tableDir.getPath().getName()))));
        return subDirs;
    }

    /**
     * Copies one entry from srcFs to targetFs, recursing through directories. The archive half of
     * the pair is a fallback for HFiles that HBase moves to the archive while the copy runs, for
     * example after a compaction.
     */
    private boolean copyFileRecursive(Pair<Path, Path> srcPath, Path destParentPath, FileSystem srcFs,
                                       FileSystem targetFs) throws IOException {
        Path destPath = new Path(destParentPath, srcPath.getFirst().getName());
        boolean isDir = srcFs.getFileStatus(srcPath.getFirst()).isDirectory();
        if (!isDir) {
            boolean isCopySuccess = false;
            try {
                // deleteSource is false, so the live table file is left where it is; a copy error
                // is logged and treated as a failed copy so the archive fallback can run.
                isCopySuccess = FileUtil.copy(srcFs, srcPath.getFirst(), targetFs, destPath, false, srcFs.getConf());
            } catch (IOException e) {
                LOG.error("Copy {} failed. It maybe has been archvied.", srcPath.getFirst(), e);
            }

            //  The table file has already been archived, so only copying archived table file is acceptable.
            if (!isCopySuccess && !srcFs.exists(srcPath.getFirst()) && srcPath.getSecond() != null
                    && srcFs.exists(srcPath.getSecond())) {
                LOG.warn("{} has been archived while copying. Retry...", srcPath);
                isCopySuccess = FileUtil.copy(srcFs, srcPath.getSecond(), targetFs, destPath, false, srcFs.getConf());
            }

            if (!isCopySuccess && StoreFileInfo.isHFile(srcPath.getFirst())) {
                String tableName = srcPath.getFirst().getParent().getParent().getParent().getName();
                // a missing hfile of the meta table is tolerated, since meta can be rebuilt before recovering.
                if (tableName.equals(TableName.META_TABLE_NAME.getQualifierAsString())) {
                    LOG.warn("Copy hfile of meta table failed. Ignore it since we can rebuild it before recovering.");
                    isCopySuccess = true;
                }
            }

            return isCopySuccess;
        }

        // The destination directory is created before recursing so that children have a parent to
        // be copied into.
        if (!targetFs.exists(destPath)) {
            targetFs.mkdirs(destPath);
        }

        // The archive path is passed down as the parent for the children, so each level's archive
        // counterpart keeps the same relative layout as the live path.
        for (Pair<Path, Path> subDirPair : listSubDirsWithArchive(srcPath.getFirst(), srcPath.getSecond(), srcFs)) {
            if (!copyFileRecursive(subDirPair, destPath, srcFs, targetFs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * No progress is tracked; it always reports success.
     */
    @Override
    public OperateResult getBackupProgress(String taskId) {
        LOG.info("Get backup progress for " + taskId + ".");
        return constructResult(OperateResult.ResultCode.SUCCESS, "Copy backup progress success.", "");
    }

    /**
     * Returns the backup name taken from the package file name, or null when conf is null, the
     * path is empty or the name does not end with ".tar.gz". For /backup/dir/cp1.tar.gz the result
     * is "cp1"; lastIndexOf strips only the final suffix, so "a.tar.gz.tar.gz" gives "a.tar.gz".
     */
    private String verifyBackupPath(BackupPath path, Configuration conf) {
        String verifyMsg = null;
        if (conf == null) {
            verifyMsg = "Failed verify the input parameters and the conf is null.";
        } else if (path == null || StringUtils.isEmpty(path.getPath())) {
            verifyMsg = "Failed verify the input parameters and the backupName is null.";
        }

        if (!StringUtils.isEmpty(verifyMsg)) {
            LOG.error(verifyMsg);
        } else {
            String packageName = new Path(path.getPath()).getName();
            if (packageName.endsWith(BACKUP_DATA_PACKAGE_SUFFIX)) {
                return packageName
                        .substring(0, packageName.lastIndexOf(BACKUP_DATA_PACKAGE_SUFFIX));
            }
            LOG.error("The package name is invalid under " + path.getPath() + ".");
        }

        return null;
    }

    /**
     * null means both checks passed; a non-null result is a ready-made FAILURE for the caller to
     * return.
     */
    private OperateResult verifyConfAndBackupName(String backupName, Configuration conf) {
        String verifyMsg = null;
        if (conf == null) {
            verifyMsg = "Failed verify the input parameters and the conf is null.";
        } else if (StringUtils.isEmpty(backupName)) {
            verifyMsg = "Failed verify the input parameters and the backupName is null.";
        }

        if (!StringUtils.isEmpty(verifyMsg)) {
            LOG.error(verifyMsg);
            return constructResult(OperateResult.ResultCode.FAILURE, verifyMsg, "");
        }
        return null;
    }

    /**
     * Flushes memstores so recent edits are written to HFiles before startBackup copies the table
     * directories. Quota is skipped when quotas are disabled, and acl is flushed only when the
     * access controller is running. A flush error on meta is logged and ignored, while an error on
     * any other table aborts the loop.
     */
    @Override
    public OperateResult preStartBackup(String lastCheckPoint, String curCheckPoint, boolean isIncremental,
                                        List<String> dataList, BackupPath path, List<String> oldDataList) {
        OperateResult checkResult = verifyConfAndBackupName(curCheckPoint, conf);

        if (checkResult != null) {
            return checkResult;
        }

        // Read before connecting; verifyConfAndBackupName has already ensured conf is not null.
        boolean quotaEnable = QuotaUtil.isQuotaEnabled(conf);
        try (Connection conn = ConnectionFactory.createConnection(conf); Admin admin = conn.getAdmin()) {
            for (TableName table : META_TABLE_LIST) {
                if (!quotaEnable && QuotaTableUtil.QUOTA_TABLE_NAME.equals(table)) {
                    LOG.info("quota is disable, backup ignore hbase:quota");
                    continue;
                }
                if (AccessControlClient.ACL_TABLE_NAME.equals(table)) {
                    // acl can be disabled, so flush hbase:acl only when the access controller is running
                    if (AccessControlClient.isAccessControllerRunning(conn)) {
                        admin.flush(table);
                    }
                    continue;
                }
                try {
                    admin.flush(table);
                } catch (IOException e) {
                    if (!TableName.META_TABLE_NAME.equals(table)) {
                        // The error is rethrown as an IOException, which the outer catch turns
                        // into FAILURE carrying its message.
                        throw BackupUtils.fixExceptionToIOE(e);
                    } else {
                        //if memstore of meta is empty, this method will always fail.
                        LOG.warn("There is an IOException when flush hbase:meta if the memory is empty. Ignore it.");
                    }
                }
            }
        } catch (IOException e) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to flush table. Details=" + e.getMessage(),
                                   "");
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "Flush all table data success.", "");
    }

    /**
     * Nothing is stored per checkpoint here, so deletion is a no-op that reports success.
     */
    @Override
    public OperateResult deleteCheckPoint(String checkPoint, List<String> dataList) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Delete checkpoint success without doing anything.",
                               "");
    }

    /**
     * No-op; failedCheckPointList is never filled.
     */
    @Override
    public OperateResult deleteCheckPointList(List<String> checkPointList, List<String> dataList,
                                              List<String> failedCheckPointList) {
        return constructResult(OperateResult.ResultCode.SUCCESS,
                               "Delete all checkpoint success without doing anything.", "");
    }

    /**
     * Only CTBaseBackupTool data is cleaned here; the local package written by postBackup is left
     * in place.
     */
    @Override
    public OperateResult backupCleanup(String checkPoint, List<String> dataList,
                                       BackupPath path) {
        LOG.info("Start backup cleanup.");
        try {
            if (!CTBaseBackupTool.getInstance().cleanupData(checkPoint, serviceName, conf, fs)) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Cleanup CTBase backup data failed.", "");
            }
        } catch (IOException e) {
            String errorMsg = "Failed to cleanup backup data. Details=" + e.getMessage();
            LOG.error(errorMsg);
            return constructResult(OperateResult.ResultCode.FAILURE, errorMsg, "");
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "Cleanup backup data success.", "");
    }

    /**
     * The package is named after the checkpoint, so "cp1" becomes "cp1.tar.gz" inside the backup
     * path. On success compress's result is replaced by one that carries the package name; on
     * failure compress's result is returned unchanged.
     */
    @Override
    public OperateResult postBackup(String curCheckPoint, boolean isIncremental, List<String> dataList, BackupPath path,
                                    List<String> oldDataList) {
        String packageName = curCheckPoint + BACKUP_DATA_PACKAGE_SUFFIX;
        OperateResult result = compress(packageName, path);
        if (OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
            result = constructResult(OperateResult.ResultCode.SUCCESS,
                                     "Package backup data success under " + path.getPath() + ".", "");
            result.setPackageName(packageName);
        }
        return result;
    }

    /**
     * No recovery snapshot is taken; it always reports success.
     */
    @Override
    public OperateResult createRecoverySnapshot(String checkPoint, List<RecoveryDataPair> dataList) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Create recovery snapshot for path  success.", "");
    }

    /**
     * The backup path must point at the package file itself, because both the backup name and the
     * extraction directory are derived from it.
     */
    @Override
    public OperateResult preStartRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
                                          String tanant, RecordDetail detail) {
        String backupName = verifyBackupPath(path, conf);
        if (StringUtils.isEmpty(backupName)) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to verify parameters.", "");
        }
        return uncompress(backupName, backupName + BACKUP_DATA_PACKAGE_SUFFIX, path);
    }

    /**
     * Nulling conf forces the next initialization to export and load configs again. The static
     * paths and serviceName keep their values. A destroy error from the backup tool is only
     * logged, so this still reports success.
     */
    @Override
    public OperateResult destroyBackup() {
        LOG.info("Start destroy backup.");

        if (isInitialized) {
            conf = null;
            isInitialized = false;
        }
        try {
            CTBaseBackupTool.getInstance().destroy();
        } catch (IOException e) {
            LOG.error("Release resources for backup failed.", e);
        } finally {
            // The file systems are closed even if the backup tool's destroy throws.
            closeFileSystem();
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "Destroy backup success.", "");
    }

    /**
     * Same teardown as destroyBackup, used at the end of recovery.
     */
    @Override
    public OperateResult destroyRecovery() {
        LOG.info("Start destroy recovery.");

        if (isInitialized) {
            conf = null;
            isInitialized = false;
        }
        try {
            CTBaseBackupTool.getInstance().destroy();
        } catch (IOException e) {
            LOG.error("Release resources for recovery failed.", e);
        } finally {
            // As in destroyBackup, the file systems are closed even if the backup tool throws.
            closeFileSystem();
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "Destroy recovery success.", "");
    }

    /**
     * Returns null; no safe-mode handling is done here.
     */
    @Override
    public OperateResult enterSafeMode() {
        return null;
    }

    /**
     * Returns null, like enterSafeMode.
     */
    @Override
    public OperateResult exitSafeMode() {
        return null;
    }

    /**
     * Returns null instead of a list of data directories.
     */
    @Override
    public List<DataDirInfo> getDataList(String checkPoint) {
        return null;
    }

    /**
     * Returns null instead of a list.
     */
    @Override
    public List<String> getRecoveryDataList(BackupPath backupPath, String checkPoint) {
        return null;
    }

    /**
     * Returns null instead of a list.
     */
    @Override
    public List<String> getRecoveryDataSnapshots(BackupPath backupPath) {
        return null;
    }

    /**
     * No progress is tracked; it always reports success.
     */
    @Override
    public OperateResult getRecoveryProgress(String taskId) {
        LOG.info("Start to get recovery progress.");
        return constructResult(OperateResult.ResultCode.SUCCESS, "Get recovery progress success without do anything.",
                               "");
    }

    /**
     * No rollback progress is tracked; it always reports success.
     */
    @Override
    public OperateResult getRollbackProgress(String taskId) {
        LOG.info("Start to get rollback recovery progress.");
        return constructResult(OperateResult.ResultCode.SUCCESS,
                               "Get rollback recovery progress success without do anything.", "");
    }

    /**
     * Does nothing after recovery and always reports success.
     */
    @Override
    public OperateResult postRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath backupPath,
                                      String tanant, RecordDetail detail) {
        LOG.info("Post recovery start.");
        return constructResult(OperateResult.ResultCode.SUCCESS, "Post recovery success without do anything.", "");
    }

    /**
     * Removes the two recovery copies: staging/<backupName> on HDFS and the extracted namespace
     * directory next to the package on the local disk. For package /b/cp1.tar.gz that means
     * staging/cp1 and /b/hbase. The HDFS step runs first, and its failure returns before the local
     * step runs.
     */
    @Override
    public OperateResult recoveryCleanup(String checkPoint, List<RecoveryDataPair> dataList, BackupPath backupPath,
                                         String tanant, RecordDetail detail) {
        LOG.info("Start recovery cleanup.");

        String backupName = verifyBackupPath(backupPath, conf);
        if (StringUtils.isEmpty(backupName)) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to verify parameters.", "");
        }

        try {
            Path dataPath = new Path(loadDataBasePath, backupName);
            // A missing path is not an error; failure is reported only when a path exists and its
            // delete returns false.
            if (fs.exists(dataPath) && !fs.delete(dataPath, true)) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Cleanup recovery data failed.",
                                       "Cleanup recovery data failed.");
            }

            // remove the uncompressed data on the local file system
            Path uncompressPath = new Path(new Path(backupPath.getPath()).getParent(),
                                           NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);
            if (localFs.exists(uncompressPath) && !localFs.delete(uncompressPath, true)) {
                return constructResult(OperateResult.ResultCode.FAILURE,
                                       "Cleanup recovery data on local file system failed.",
                                       "Cleanup recovery data on local file system failed.");
            }
        } catch (IOException e) {
            String errorMsg = "Failed to cleanup backup data. Details=" + e.getMessage();
            LOG.error(errorMsg);
            return constructResult(OperateResult.ResultCode.FAILURE, errorMsg, errorMsg);
        }
        return constructResult(OperateResult.ResultCode.SUCCESS, "Cleanup recovery data success.",
                               "Cleanup recovery data success.");
    }

    /**
     * Nothing is undone; it always reports success.
     */
    @Override
    public OperateResult rollbackRecovery(String checkPoint, List<RecoveryDataPair> dataList, String tanant,
                                          RecordDetail detail) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Rollback recovery data success.", "");
    }

    /**
     * Replaces each system table directory in META_TABLE_LIST order with the staged copy, and only
     * while the master is stopped, since the files are swapped under a live cluster otherwise. The
     * first table that fails stops the loop, and tables earlier in the list stay replaced.
     */
    @Override
    public OperateResult startRecovery(String checkPoint, List<RecoveryDataPair> dataList, BackupPath path,
                                       String tanant, RecordDetail detail) {
        LOG.info("Start recovery.");
        String backupName = verifyBackupPath(path, conf);
        if (StringUtils.isEmpty(backupName)) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to verify parameters.", "");
        }

        try(Connection conn = ConnectionFactory.createConnection(conf); Admin admin = conn.getAdmin()){
            boolean isMasterRunning = isMasterRunning(admin);
            if(isMasterRunning){
                return constructResult(OperateResult.ResultCode.FAILURE,
                        "Please stop " + serviceName + " service before recovery.",
                        "Please stop " + serviceName + " service before recovery.");
            }
            for (TableName table : META_TABLE_LIST) {
                if (!recoveryFromHDFS(backupName, table)) {
                    return constructResult(OperateResult.ResultCode.FAILURE,
                                           "Recovery data failed for table " + table.getNameAsString() + ".", "");
                }
            }
        } catch (IOException e) {
            LOG.error("Recovery data failed.", BackupUtils.fixExceptionToIOE(e));
            return constructResult(OperateResult.ResultCode.FAILURE, "Recovery data failed.", "");
        }

        return constructResult(OperateResult.ResultCode.SUCCESS, "Recovery data success.", "");
    }

    /**
     * A positive master info port is taken as a running master. Any IOException, such as an
     * unreachable master after the configured retries, returns false and is therefore treated as
     * stopped.
     */
    private boolean isMasterRunning(Admin admin) {
        try {
            // For example, a reply of 16010 counts as running, while 0 or a negative value counts
            // as stopped.
            return admin.getMasterInfoPort() > 0;
        } catch (IOException e) {
            LOG.warn("Check master status failed.", BackupUtils.fixExceptionToIOE(e));
            return false;
        }
    }

    @Override
    public OperateResult stopBackup(String taskId) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Stop backup success.", "");
    }

    @Override
    public OperateResult stopRecovery(String taskId) {
        return constructResult(OperateResult.ResultCode.SUCCESS, "Stop recovery success.", "");
    }

    /**
     * Packs the top-level directories of the backup path into one tar.gz inside that same path.
     * For a local path it lists localFs and keeps only directory names; otherwise it asks
     * HadoopRedundancyUtils for the entries. An empty or null list fails, because tar would have
     * nothing to archive.
     */
    private OperateResult compress(String packageName, BackupPath backupPath) {
        List<String> subDirectory = null;

        if (BackupPathType.LOCAL_DIR.getValue().equals(backupPath.getPathType())) {
            try {
                FileStatus[] subFiles = localFs.listStatus(new Path(backupPath.getPath()));
                if (subFiles != null) {
                    subDirectory = Arrays.stream(subFiles).filter(f -> f.isDirectory())
                            .map(f -> Path.getPathWithoutSchemeAndAuthority(f.getPath()).getName())
                            .collect(Collectors.toList());
                }
            } catch (IOException e) {
                return constructResult(OperateResult.ResultCode.FAILURE, "Failed to generate package.", "");
            }
        } else {
            subDirectory = HadoopRedundancyUtils.getSubFilesInHDFS(getClusterId(), backupPath.toString(), true);
        }

        if (subDirectory == null || subDirectory.isEmpty()) {
            return constructResult(OperateResult.ResultCode.FAILURE, "Failed to generate package.", "");
        }

        Path fullPackagePath = new Path(backupPath.getPath(), packageName);
        // For path /b, package cp1.tar.gz and directories hbase and X the command is /bin/tar
        // -czPf /b/cp1.tar.gz -C /b hbase X --remove-files. -C keeps entry names relative to /b,
        // and --remove-files deletes the directories once archived, leaving only the package.
        List<String> command = new ArrayList<>(Arrays.asList(TAR_COMMAND, "-czPf", fullPackagePath.toString(),
                                                             "-C", backupPath.getPath()));
        command.addAll(subDirectory);
        command.add("--remove-files");
        return HadoopRedundancyUtils.runShellCommand(command.toArray(new String[0]));
    }

    /**
     * Succeeds only when the package exists as a regular file, tar extracts it into its parent
     * directory and a namespace directory is found there. That directory is then uploaded to
     * staging/<backupName> on HDFS, and the tar result is returned. Any other outcome, including
     * an IOException, gives the same generic FAILURE.
     */
    private OperateResult uncompress(String backupName, String packageName, BackupPath backupPath) {
        Path fullPackagePath = new Path(backupPath.getPath());
        try {
            if (localFs.exists(fullPackagePath) && localFs.getFileStatus(fullPackagePath).isFile()) {
                String parentDir = fullPackagePath.getParent().toString();
                OperateResult result = HadoopRedundancyUtils.runShellCommand(
                        new String[]{TAR_COMMAND, "-xzf", fullPackagePath.toString(), "-C", parentDir});
                if (OperateResult.ResultCode.SUCCESS.equals(result.getErrorCode())) {
                    // getBackupRootDir looks for the directory named after the system namespace,
                    // the same name copySystemTableToLocal created when the backup was taken.
                    Path localDataPath = getBackupRootDir(fullPackagePath.getParent(), localFs);
                    if (localFs.exists(localDataPath) && localFs.getFileStatus(localDataPath).isDirectory()) {
                        fs.copyFromLocalFile(localDataPath, new Path(loadDataBasePath, backupName));
                        return result;
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Uncompress file failed.", BackupUtils.fixExceptionToIOE(e));
        }
        return constructResult(OperateResult.ResultCode.FAILURE, "Failed to unpackage the backup data package.", "");
    }

    /**
     * set owner
     *
     * @param path  target Path
     * @param fs    FileSystem
     * @param owner the new owner
     * @param group the new group
     * @throws IOException if the file system operation fails
     */
    private void setPermissionRecursive(Path path, FileSystem fs, String owner, String group) throws IOException {
        // Ownership is set on the path before its children; only owner and group change, and
        // permission bits are kept.
        fs.setOwner(path, owner, group);

        if (fs.exists(path) && fs.getFileStatus(path).isDirectory()) {
            FileStatus[] subDirs = fs.listStatus(path);
            for (FileStatus dir : subDirs) {
                setPermissionRecursive(dir.getPath(), fs, owner, group);
            }
        }
    }

    /**
     * Moves the staged copy of one table into the live table directory. For hbase:acl and backup
     * cp1, <root>/data/hbase/acl is replaced by <loadDataBasePath>/cp1/acl. Returns false when a
     * delete or rename reports failure and throws on file-system errors.
     */
    private boolean recoveryFromHDFS(String backupName, TableName tableName) throws IOException {
        Path rootPath = CommonFSUtils.getRootDir(conf);
        Path tablePath = CommonFSUtils.getTableDir(rootPath, tableName);
        Path dataPath = new Path(new Path(loadDataBasePath, backupName), tableName.getQualifierAsString());

        // The live directory is deleted first, because an HDFS rename onto an existing directory
        // would move the data inside it instead of replacing it.
        if (fs.exists(tablePath)) {
            boolean isDeleteTableSuccess = fs.delete(tablePath, true);
            if (!isDeleteTableSuccess) {
                LOG.error("Failed to delete table path.");
                return false;
            }
        }

        // acl data is not in the backup when the access controller was not running, so its absence
        // is accepted.
        if (!fs.exists(dataPath) && tableName.equals(AccessControlClient.ACL_TABLE_NAME)) {
            // acl data is absent from the backup when the access controller was not running,
            // so skip recovery of the acl table instead of failing.
            LOG.warn("Skip recovery acl table since backup data does not exist, is access controller running?");
            return true;
        }
        if (!fs.exists(dataPath) && tableName.equals(QuotaTableUtil.QUOTA_TABLE_NAME)) {
            // here skip recovery for quota if backup data does not exist, means that quota are not enabled.
            LOG.info("Skip recovery quota table since backup data does not exist, is quota enable before backup?");
            return true;
        }

        // The root directory's status supplies the permission, owner and group applied to the
        // restored files below.
        FileStatus f = fs.getFileStatus(rootPath);
        if (f == null) {
            LOG.error("The root direcotory of hbase does not exists.");
            throw new IOException("The root direcotory of hbase does not exists.");
        }

        // The namespace parent is recreated when missing, with the root's permission and owner, so
        // the rename has a parent directory to move into.
        if (!fs.exists(tablePath.getParent())) {
            fs.mkdirs(tablePath.getParent(), f.getPermission());
            fs.setOwner(tablePath.getParent(), f.getOwner(), f.getGroup());
        }

        // The rename is a metadata move within HDFS, so the staged directory for this table is
        // consumed rather than copied.
        boolean isRenameSuccess = fs.rename(dataPath, tablePath);
        if (!isRenameSuccess) {
            LOG.error("Failed to rename the backup data to table dir.");
            return false;
        }

        // The uploaded data is owned by the plugin's user; ownership is reset to the root
        // directory's owner and group so the HBase service can read it.
        setPermissionRecursive(tablePath, fs, f.getOwner(), f.getGroup());
        return true;
    }

    /**
     * Returns the extracted directory named after the system namespace. It throws when the
     * directory has no entries or when no such subdirectory exists, and uncompress turns that into
     * a FAILURE.
     */
    private Path getBackupRootDir(Path backupPath, FileSystem fs) throws IOException {
        FileStatus[] subDirs = fs.listStatus(backupPath);
        if (subDirs == null || subDirs.length == 0) {
            throw new IOException("No sub dir found under path " + backupPath + ".");
        }

        for (FileStatus dir : subDirs) {
            if (dir.isDirectory() && dir.getPath().getName().equals(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR)) {
                return dir.getPath();
            }
        }
        throw new IOException("No backup directory found under path " + backupPath + ".");
    }

    /**
     * Returns null; no tenant list is provided.
     */
    @Override
    public List<String> getTenantList() {
        return null;
    }
}
