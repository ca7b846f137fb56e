/*
 * Shared constants for the backup adapter: Hadoop configuration key names, HDFS and YARN client
 * settings, the NAS key names read and written by BackupUtil, the shell command that locates the
 * nas operator script, and its timeout. Two enums map lower-case NAS type names and operator flags
 * to values, and their toString output is what goes into configuration values and script
 * arguments.
 */
package com.huawei.hadoop.adapter.backup.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Constants {
    /**
     * The list cannot be modified, so callers cannot change the shared file names.
     */
    public static final List<String> HDFS_CONF_FILE_NAMES =
            Collections.unmodifiableList(Arrays.asList(
                    "core-site.xml", "hdfs-site.xml", "yarn-site.xml", "mapred-site.xml", "distcp-default.xml"));

    public static final String AUTH_TYPE_KEY = "hadoop.security.authentication";
    public static final String KERBEROS_AUTH_TYPE = "kerberos";

    public static final String OMS_PRINCIPAL_KEY = "oms.security.principal";
    public static final String OMS_KEYTAB_KEY = "oms.security.keytab";

    public static final String HDFS_CONF_HDFS_DISABLE_CACHE = "fs.hdfs.impl.disable.cache";
    public static final String HDFS_CONF_VIEWFS_DISABLE_CACHE = "fs.viewfs.impl.disable.cache";

    public static final String HDFS_SCHEME = "hdfs://";
    public static final String HDFS_CONF_CLIENT_MAX_ATTEMPTS = "dfs.client.failover.max.attempts";
    public static final String HDFS_CONF_REMOTE_NN_RPC_ADDRESS_PREFIX = "dfs.namenode.rpc-address";
    public static final String HDFS_CONF_HA_NAMENODES_PREFIX = "dfs.ha.namenodes";
    public static final String HDFS_CONF_SEPARATOR = ".";

    public static final String YARN_CONF_RM_MAX_WAIT_MS = "yarn.resourcemanager.connect.max-wait.ms";
    public static final String YARN_CONF_RM_RETRY_INTERVAL_MS = "yarn.resourcemanager.connect.retry-interval.ms";
    public static final String YARN_CONF_CLIENT_SLEEP_MS = "yarn.client.failover-sleep-base-ms";
    public static final String YARN_CONF_CLIENT_MAX_ATTEMPTS = "yarn.client.failover-max-attempts";

    /**
     * Timeout for each shell command run by BackupUtil: 600000 ms, which is ten minutes.
     */
    public static final long SHELL_CMD_TIMEOUT_MS = 600000L;

    /**
     * Sources the user profile so that BIGDATA_COMMON is set. It then prints the script path and
     * exits 0 when the file exists, or prints a message and exits 1, which makes Shell report a
     * failure.
     */
    public static final String NAS_OPERATOR_SCRIPT =
            "source /home/omm/.profile >/dev/null 2>&1; " +
                    "ls -d ${BIGDATA_COMMON}/tools/nas-operator.sh 2>/dev/null && exit 0;" +
                    " echo 'Nas operator script file is not found.'; exit 1";

    /**
     * Keys under which BackupUtil.setNasConfig stores a NasConfig and getNasConfig reads it back.
     */
    public static final String NAS_TYPE_KEY = "fs.nas.type";
    public static final String NAS_SERVER_IP_KEY = "fs.nas.server.ip";
    public static final String NAS_SERVER_PORT_KEY = "fs.nas.server.port";
    public static final String NAS_MOUNT_OPTS_KEY = "fs.nas.mount.opts";
    public static final String NAS_SERVER_USERNAME_KEY = "fs.nas.server.username";
    public static final String NAS_SERVER_PASSWOED_KEY = "fs.nas.server.password";
    public static final String NAS_SHARE_DIR_KEY = "fs.nas.share.dir";
    public static final String NAS_MOUNT_POINT_KEY = "fs.nas.mountpoint";
    public static final String NAS_SRC_ROOT_KEY = "fs.nas.src.root.dir";
    public static final String NAS_DST_ROOT_KEY = "fs.nas.dst.root.dir";

    public enum NasType {
        CIFS("cifs"), NFS("nfs"), SFTP("sftp");

        private String type;

        private NasType(String type) {
            this.type = type;
        }

        /**
         * Case-insensitive match against the lower-case names, so "NFS" and "nfs" both give NFS. A
         * null or unknown value throws IllegalArgumentException.
         */
        public static NasType parse(String type) {
            for (NasType nasType : NasType.values()) {
                if (StringUtils.equalsIgnoreCase(nasType.type, type)) {
                    return nasType;
                }
            }
            throw new IllegalArgumentException("The type " + type + " can not be supported.");
        }

        /**
         * Same matching as parse, but answers false instead of throwing.
         */
        public static boolean isNasType(String type) {
            for (NasType nasType : NasType.values()) {
                if (StringUtils.equalsIgnoreCase(nasType.type, type)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return type;
        }
    }


    /**
     * Operator flags passed to the nas operator script as its first argument after the script
     * path.
     */
    public enum OperatorType {
        MOUNT("-mount"),
        UMOUNT("-umount"),
        UMOUNT_ALL("-umountAll"),
        VERIFY("-verify"),
        CPDATA("-cpdata"),
        DECRPT("-decrpt");

        private String cmd;

        private OperatorType(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public String toString() {
            return this.cmd;
        }
    }
}
