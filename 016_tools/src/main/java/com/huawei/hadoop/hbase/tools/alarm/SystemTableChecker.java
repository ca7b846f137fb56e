/*
 * Checks the on-disk layout of HBase's system tables and turns the first problem found into a
 * distinct exit code. run opens a connection, admin and filesystem, and confirms the root dir. It
 * then adjusts the external data dir and the root dir permission when they are configured. After
 * that it checks the system namespace dir, the version file and each system table in turn,
 * stopping at the first failure. checkTable reports table-level failures through getReturnCode,
 * which looks codes up in a static map filled on first use. run itself returns codes 1, 2, 15 and
 * 16, the map holds 3 to 14, and 0 means every check passed.
 */
package com.huawei.hadoop.hbase.tools.alarm;

import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.common.Constants;
import com.huawei.hadoop.hbase.tools.common.ErrorType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;

/**
 * Description: SystemTableChecker
 */
public class SystemTableChecker extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(SystemTableChecker.class);

    private static final int HBASE_ROOT_PATH_NOT_FOUND = 1;

    private static final int NAMESPACE_HBASE_PATH_NOT_FOUND = 2;

    private static final int CHECK_SUCCESS = 0;

    private static final int UNKONWN_EXCEPTION = 15;

    private static final int HBASE_VERSION_NOT_FOUND = 16;

    /**
     * Shared by all instances and filled lazily, so getReturnCode must call checkResultMap before
     * reading it.
     */
    private static Map<String, Integer> resultMap = null;

    public int run(String[] args) throws Exception {
        LOG.info("Start check system table.");
        Configuration conf = getConf();
        // Set before the connection is created so that the connection picks it up.
        conf.setInt("hbase.client.retries.number", 7);
        // All three resources are closed when the block exits, including on the early returns
        // below.
        try (Connection conn = ConnectionFactory.createConnection(conf);
                Admin admin = conn.getAdmin();
                FileSystem fs = FileSystem.get(conf)) {

            Path rootDir = CommonFSUtils.getRootDir(conf);
            // Resolves to the system namespace's dir in the root dir's data area, the parent of
            // the hbase:meta and hbase:namespace table dirs.
            Path nsDir = CommonFSUtils.getNamespaceDir(rootDir,
                    NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);

            if (!fs.exists(rootDir)) {
                LOG.error(rootDir + " does not exist.");
                return HBASE_ROOT_PATH_NOT_FOUND;
            }

            // Its result is not inspected; failures there are only logged and the remaining checks
            // still run.
            checkAndSetExtDataDir(conf, fs);

            // Never throws: permission errors are logged inside the helper.
            checkPermission(conf, rootDir, fs);

            if (!fs.exists(nsDir)) {
                LOG.error(nsDir + " does not exist.");
                return NAMESPACE_HBASE_PATH_NOT_FOUND;
            }

            Path versionPath = new Path(rootDir, HConstants.VERSION_FILE_NAME);

            if (!fs.exists(versionPath)) {
                LOG.error(HConstants.VERSION_FILE_NAME + " does not exist.");
                return HBASE_VERSION_NOT_FOUND;
            }

            // Tables are checked in a fixed order and the first nonzero code is returned, so a
            // broken meta table hides any problem in later tables.
            int retCode = checkTable(conf, TableName.META_TABLE_NAME, fs);
            // Codes from checkTable are never negative, so a value above 0 means failure.
            if (retCode > 0) {
                LOG.error("Check " + TableName.META_TABLE_NAME + " failed.");
                return retCode;
            }

            retCode = checkTable(conf, TableName.NAMESPACE_TABLE_NAME, fs);
            if (retCode > 0) {
                LOG.error("Check " + TableName.NAMESPACE_TABLE_NAME
                        + " failed.");
                return retCode;
            }
            retCode = checkTable(conf, Constants.HINDEX_TABLE_NAME, fs);
            if (retCode > 0) {
                LOG.error("Check " + Constants.HINDEX_TABLE_NAME + " failed.");
                return retCode;
            }

            // The ACL table is checked only when the access controller is running, so a cluster
            // without it is not failed for lacking that table.
            if (AccessControlClient.isAccessControllerRunning(conn)) {
                retCode = checkTable(conf, Constants.ACL_TABLE_NAME, fs);
                if (retCode > 0) {
                    LOG.error("Check " + Constants.ACL_TABLE_NAME + " failed.");
                    return retCode;
                }
            }
        } catch (IOException e) {
            // Any IOException from connecting or from filesystem calls maps to code 15, not to a
            // table-specific code.
            LOG.error("Catch unknown exception", Utils.fixExceptionToIOE(e));
            return UNKONWN_EXCEPTION;
        }

        return CHECK_SUCCESS;
    }

    /**
     * Check system table, i.e: hbase:meta/hbase:namespace/hbase:acl, it
     * includes: 1. The path of system table exist or not, i.e: /hbase/data/
     * {NAMESPACE}/{TABLE}/ 2. .tableinfo exist or not. 3. .regioninfo exist or
     * not.
     */
    private int checkTable(Configuration conf, TableName tableName, FileSystem fs)
            throws IOException {
        // The table dir is root/data/<namespace>/<qualifier>; if it is missing, the check ends
        // before the descriptor or regions are read.
        Path rootDir = CommonFSUtils.getRootDir(conf);
        Path tablePath = CommonFSUtils.getTableDir(rootDir, tableName);

        if (!fs.exists(tablePath)) {
            LOG.error(tablePath + " does not exist.");
            // Set exit code.
            return getReturnCode(tableName, ErrorType.PATH_NOT_FOUND);
        } else {
            try {
                // Only whether the read succeeds matters: the descriptor is discarded, and an
                // IOException is reported as a missing .tableinfo.
                FSTableDescriptors.getTableDescriptorFromFs(fs, tablePath);
            } catch (IOException e) {
                LOG.error("'.tableinfo' file of table " + tableName
                        + " was not found.", Utils.fixExceptionToIOE(e));
                // Set exit code.
                return getReturnCode(tableName, ErrorType.TABLEINFO_NOT_FOUND);
            }
            // Each region dir must hold a .regioninfo file and the first missing one ends the
            // check; a null or empty region list gets the same REGIONINFO_NOT_FOUND code.
            List<Path> regionPaths = FSUtils.getRegionDirs(fs, tablePath);
            if (regionPaths != null && regionPaths.size() > 0) {
                for (Path path : regionPaths) {
                    if (!fs.exists(new Path(path, ".regioninfo"))) {
                        LOG.error("'.regioninfo' file of under path: " + path
                                + " was not found.");
                        // Set exit code.
                        return getReturnCode(tableName, ErrorType.REGIONINFO_NOT_FOUND);
                    }
                }
            } else {
                LOG.error("Region path of table " + tableName
                        + " was not found.");
                // Set exit code.
                return getReturnCode(tableName, ErrorType.REGIONINFO_NOT_FOUND);
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * Get the return code by given tablename and error type.
     */
    private int getReturnCode(TableName tableName, ErrorType type) {
        int resultCode = 0;
        checkResultMap();
        // The key is the upper-cased table qualifier, an underscore and the enum name: hbase:meta
        // with PATH_NOT_FOUND gives META_PATH_NOT_FOUND, which maps to 4.
        String resultKey = StringUtils.toUpperCase(tableName
                .getQualifierAsString()) + "_" + type.name();
        if (resultMap.containsKey(resultKey)) {
            resultCode = resultMap.get(resultKey);
        } else {
            LOG.error("Invalid result key " + resultKey
                    + ". Ignore the check result.");
            // An unknown key yields 0, which run treats as success, so a failure for a table
            // missing from the map is only logged here.
            resultCode = CHECK_SUCCESS;
        }
        return resultCode;
    }

    /**
     * Fills the map only while it is empty, so repeated calls add nothing.
     */
    private void checkResultMap() {
        if (resultMap == null) {
            resultMap = new HashMap<String, Integer>();
        }

        // Codes are grouped by error type: 3-6 for a missing path, 7-10 for a missing .tableinfo
        // and 11-14 for a missing .regioninfo, each group ordered ACL, META, NAMESPACE, HINDEX.
        if (resultMap.isEmpty()) {
            // If path of system table is not exist, make the corresponding
            // return code.
            resultMap.put("ACL_PATH_NOT_FOUND", 3);
            resultMap.put("META_PATH_NOT_FOUND", 4);
            resultMap.put("NAMESPACE_PATH_NOT_FOUND", 5);
            resultMap.put("HINDEX_PATH_NOT_FOUND", 6);

            // If tableinfo file of system table is not exist, make the
            // corresponding return code.
            resultMap.put("ACL_TABLEINFO_NOT_FOUND", 7);
            resultMap.put("META_TABLEINFO_NOT_FOUND", 8);
            resultMap.put("NAMESPACE_TABLEINFO_NOT_FOUND", 9);
            resultMap.put("HINDEX_TABLEINFO_NOT_FOUND", 10);

            // If regioninfo file of system table is not exist, make the
            // corresponding return code.
            resultMap.put("ACL_REGIONINFO_NOT_FOUND", 11);
            resultMap.put("META_REGIONINFO_NOT_FOUND", 12);
            resultMap.put("NAMESPACE_REGIONINFO_NOT_FOUND", 13);
            resultMap.put("HINDEX_REGIONINFO_NOT_FOUND", 14);
        }
    }

    /**
     * For HBase HFile encryption, check that the root dir permission is 1770
     * and update it if it is not.
     */
    private void checkPermission(Configuration conf, Path rootDir, FileSystem fs) {
        String keyProviderPath = conf
                .get("hadoop.security.key.provider.path");
        // The permission check runs only when a key provider path is configured; otherwise the
        // root dir is left as it is.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(keyProviderPath)) {
            LOG.info("hadoop.security.key.provider.path"
                    + " is not empty, check the root dir permission.");
            try {
                FileStatus s = fs.getFileStatus(rootDir);
                FsPermission perm = s.getPermission();
                // 1770 means the sticky bit plus rwx for owner and group and nothing for others.
                // Only the group bits and the sticky bit are tested, so 1775 passes unchanged
                // while 0770 is rewritten.
                if (!FsAction.ALL.equals(perm.getGroupAction())
                        || !perm.getStickyBit()) {
                    LOG.warn("Permission of root dir NOT match expected 1770, try to update it.");
                    // The replacement sets every bit, so the owner and other bits are also forced
                    // to the values in 1770.
                    perm = new FsPermission(FsAction.ALL, FsAction.ALL,
                            FsAction.NONE, true);
                    fs.setPermission(rootDir, perm);
                    LOG.info("Permission of root dir has been updated to 1770.");
                }

            } catch (IOException e) {
                // The error is logged and swallowed so that the caller's checks go on.
                LOG.error(
                        "Failed to check/update the permission of hbase root dir.",
                        Utils.fixExceptionToIOE(e));
            }
            LOG.info("Check the root dir permission success.");
        }
    }

    /**
     * Set the owner for the dir of data encryption, creating the dir first if
     * it does not exist.
     */
    private int checkAndSetExtDataDir(Configuration conf, FileSystem fs) {
        int resultCode = 0;
        String extDataDir = conf.get("hbase.external.data.rootdir");
        // Nothing to check when the external data root dir is not configured.
        if (org.apache.commons.lang.StringUtils.isEmpty(extDataDir)) {
            return resultCode;
        }
        Path extDataDirPath = new Path(extDataDir);
        try {
            if (!fs.exists(extDataDirPath)) {
                // may be the data dir not exist when data encryption loading
                // failed before.
                LOG.info(extDataDirPath
                        + " is not existed and try to create it.");

                // A newly created dir gets the same 1770 permission that the root dir gets under
                // encryption.
                fs.mkdirs(extDataDirPath);
                FsPermission perm = new FsPermission(FsAction.ALL,
                        FsAction.ALL, FsAction.NONE, true);
                fs.setPermission(extDataDirPath, perm);
            }
        } catch (IOException e) {
            LOG.error("Failed to check the dir: " + extDataDirPath);
            // Failure to check for or create the dir returns 4 without trying to set the owner.
            return 4;
        }

        FileStatus extDataDirStatus = null;
        String groupName = conf.get("hadoop.groupname");
        // The group defaults to hadoop when hadoop.groupname is unset or empty.
        if (org.apache.commons.lang.StringUtils.isEmpty(groupName)) {
            groupName = "hadoop";
        }
        try {
            extDataDirStatus = fs.getFileStatus(extDataDirPath);
            // A dir already owned by hbase with the expected group needs no change.
            if (extDataDirStatus != null
                    && "hbase".equals(extDataDirStatus.getOwner())
                    && groupName.equals(extDataDirStatus.getGroup())) {
                return 0;
            }
        } catch (IOException e) {
            // A failed status lookup is logged and falls through to setOwner instead of returning.
            LOG.error("Failed to get the permission of dir: " + extDataDirPath);
        }

        try {
            fs.setOwner(extDataDirPath, "hbase", groupName);
        } catch (IOException e) {
            LOG.error("Failed to update the group of dir: " + extDataDirPath);
            // 2 marks a failed owner change; 0 is returned when setOwner succeeds.
            resultCode = 2;
        }

        return resultCode;
    }
}
