package com.huawei.hadoop.adapter.backup.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.QueueState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies backup files between the local file system and HDFS, and checks NameNode and YARN queue settings.
 */
public class HdfsClient {
    private static final Logger LOG = LoggerFactory.getLogger(HdfsClient.class);

    // Hadoop configuration
    private Configuration conf = null;

    /**
     * Adds each name in Constants.HDFS_CONF_FILE_NAMES that exists as a regular file under
     * confDir; missing files only log a warning. For example, if only one listed file exists, conf
     * holds just that file's settings plus the overrides below.
     */
    public HdfsClient(String confDir) throws IOException {
        // Load the HDFS config files found in confDir
        for (String confFileName : Constants.HDFS_CONF_FILE_NAMES) {
            String confFile = confDir + File.separator + confFileName;
            File f = new File(confFile);
            if (!f.isFile()) {
                LOG.warn("Missing HDFS config file: {}", confFile);
                continue;
            }
            // Created lazily so an empty directory leaves conf null and is rejected below; the
            // false argument skips Hadoop's default resources, so only the listed files and the
            // explicit settings apply.
            if (conf == null) {
                conf = new Configuration(false);
            }
            conf.addResource(new Path(confFile));
        }

        if (conf == null) {
            throw new IOException("No HDFS config files in " + confDir);
        }

        // Do not cache connections
        conf.setBoolean("fs.hdfs.impl.disable.cache", true);
        // With caching off, every FileSystem.get returns a fresh instance, so the closeStream
        // calls in the copy methods close only the instance they opened themselves.
        conf.setBoolean("fs.viewfs.impl.disable.cache", true);

        // Shorten connection retries and failover waits
        conf.setInt("dfs.client.failover.max.attempts", 4);
        // A ResourceManager connection is abandoned after 4000 ms, retrying every 2000 ms, so
        // checkQueueName and queryQueueNames fail within seconds when YARN is unreachable.
        conf.setInt("yarn.resourcemanager.connect.max-wait.ms", 4000);
        conf.setInt("yarn.resourcemanager.connect.retry-interval.ms", 2000);
        conf.setInt("yarn.client.failover-sleep-base-ms", 2000);
        conf.setInt("yarn.client.failover-max-attempts", 4);
    }

    /**
     * Returns true without logging in unless hadoop.security.authentication is "kerberos" in any
     * letter case; a missing key gives null and also skips login. Otherwise logs in from the
     * keytab named by system properties and reports an IOException as false instead of throwing.
     */
    private boolean loginHdfs() {
        String securityAuth = conf.get("hadoop.security.authentication", null);
        if (!StringUtils.equalsIgnoreCase(securityAuth, "kerberos")) {
            LOG.info("Auth type is {}, no need to login.", securityAuth);
            return true;
        }

        LOG.info("Start login kerberos...");
        // Must run before the login so UserGroupInformation picks up the security settings from
        // conf rather than from its own defaults.
        UserGroupInformation.setConfiguration(conf);
        try {
            String principal = System.getProperty("oms.security.principal");
            String keytabFile = System.getProperty("oms.security.keytab");
            UserGroupInformation.loginUserFromKeytab(principal, keytabFile);
            return true;
        } catch (IOException e) {
            LOG.error("Login kerberos failed, exception : ", e);
            return false;
        }
    }

    /**
     * Opens the file system with the current identity and probes it with getFileStatus on the
     * root; any exception counts as failure. On failure the instance is closed, a Kerberos login
     * is tried, and a second, unprobed instance is returned. The caller owns the returned instance
     * and must close it.
     */
    public FileSystem getFileSystem(URI uri) throws IOException {
        boolean isOK = false;
        FileSystem fs = null;
        try {
            fs = FileSystem.get(uri, conf);
            // The probe forces a round trip to the server, so an authentication failure surfaces
            // here instead of at the first real file operation.
            fs.getFileStatus(new Path("/"));
            isOK = true;
        } catch (Exception e) {
            LOG.error("Fail to get FileSystem of " + uri, e);
        } finally {
            if (!isOK) {
                IOUtils.closeStream(fs);
                fs = null;
            }
        }

        if (isOK) {
            return fs;
        }

        // A successful login does not guarantee the second FileSystem.get works; its exceptions
        // propagate to the caller.
        if (!loginHdfs()) {
            throw new IOException("Fail to login Kerberos");
        }

        fs = FileSystem.get(uri, conf);
        return fs;
    }

    public void uploadFileToLocalHDFS(String srcPath, String dstPath, String instanceName, int maxSubFileCount)
            throws IOException {
        LOG.info("uploadFileToLocalHDFS: srcPath={}, dstPath={}, instanceName={}, maxSubFileCount={}", srcPath, dstPath,
                instanceName, maxSubFileCount);
        uploadFileToHDFS(srcPath, dstPath, "hdfs://" + instanceName, maxSubFileCount);
    }

    /**
     * Both checks throw IllegalArgumentException before any file is touched. instanceName is only
     * logged; the copy targets remoteNameService, which must have HA NameNode entries in conf for
     * the NameNode check to pass.
     */
    public void uploadFileToRemoteHDFS(String srcPath, String dstPath, String instanceName, int maxSubFileCount,
            String nameNodeIP, String queueName, String remoteNameService) throws IOException {
        LOG.info(
                "uploadFileToRemoteHDFS: srcPath={}, dstPath={}, instanceName={}, maxSubFileCount={}, nameNodeIP={}, "
                        + "queueName={}, remoteNameService={}", srcPath, dstPath, instanceName, maxSubFileCount,
                nameNodeIP, queueName, remoteNameService);
        if (!checkNameNodeIP(nameNodeIP, remoteNameService)) {
            throw new IllegalArgumentException("NameNode IP or remote NameService is invalid.");
        }
        if (!checkQueueName(queueName)) {
            throw new IllegalArgumentException("Queue name is invalid.");
        }

        uploadFileToLocalHDFS(srcPath, dstPath, remoteNameService, maxSubFileCount);
    }

    public void downloadFileFromLocalHDFS(String srcPath, String dstPath, String instanceName) throws IOException {
        LOG.info("downloadFileFromLocalHDFS: srcPath={}, dstPath={}, instanceName={}", srcPath, dstPath, instanceName);
        downloadFileFromHDFS(srcPath, "hdfs://" + instanceName, dstPath);
    }

    public void downloadFileFromRemoteHDFS(String srcPath, String dstPath, String instanceName, String nameNodeIP,
            String queueName, String remoteNameService) throws IOException {
        LOG.info("downloadFileFromRemoteHDFS: srcPath={}, dstPath={}, instanceName={}, nameNodeIP={}, queueName={}, "
                        + "remoteNameService={}", srcPath, dstPath, instanceName, nameNodeIP, queueName,
                remoteNameService);
        if (!checkNameNodeIP(nameNodeIP, remoteNameService)) {
            throw new IllegalArgumentException("NameNode IP is invalid.");
        }
        if (!checkQueueName(queueName)) {
            throw new IllegalArgumentException("Queue name is invalid.");
        }
        downloadFileFromLocalHDFS(srcPath, dstPath, remoteNameService);
    }

    /**
     * Checks that the local source is an existing regular file and opens the target through
     * getFileSystem. It creates the parent directory if missing, copies the file, restricts it to
     * owner read-write, then deletes the old entries that BackupUtil.getOldFileList reports for
     * that directory. Both file systems are closed even when a step throws.
     */
    private void uploadFileToHDFS(String srcPath, String dstPath, String dstDefaultFs, int maxSubFileCount)
            throws IOException {
        LOG.info("=fun= uploadFileToHDFS: srcPath={}, dstPath={}, dstDefaultFs={}, maxSubFileCount={}", srcPath, dstPath,
                dstDefaultFs, maxSubFileCount);

        FileSystem srcFs = null;
        FileSystem dstFs = null;
        try {
            Path src = new Path(srcPath);
            srcFs = FileSystem.getLocal(conf);
            // A missing path and a directory are rejected alike with the same IOException.
            if (!srcFs.exists(src) || srcFs.isDirectory(src)) {
                throw new IOException("srcPath(" + srcPath + ") is not existed or a directory");
            }

            Path dst = new Path(dstPath);
            dstFs = getFileSystem(URI.create(dstDefaultFs));
            Path parentDir = dst.getParent();
            // Permissions are set only when this call creates the directory, and only on the
            // immediate parent; an existing directory keeps its mode.
            if (!dstFs.exists(parentDir)) {
                dstFs.mkdirs(parentDir);
                dstFs.setPermission(parentDir, new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE));
            }
            dstFs.copyFromLocalFile(src, dst);
            dstFs.setPermission(dst, new FsPermission(FsAction.READ_WRITE, FsAction.NONE, FsAction.NONE));

            // Pruning runs only after the copy succeeded; an exception from the copy or chmod
            // skips it.
            List<String> oldFileList = BackupUtil.getOldFileList(dstFs, parentDir, maxSubFileCount);
            if (oldFileList != null && !oldFileList.isEmpty()) {
                for (String oldFile : oldFileList) {
                    dstFs.delete(new Path(parentDir, oldFile), true);
                }
            }
        } finally {
            IOUtils.closeStream(srcFs);
            IOUtils.closeStream(dstFs);
        }
    }

    /**
     * Opens the HDFS side through getFileSystem and the local side directly; creates the local
     * parent directory if missing. Unlike the upload, it sets no permissions and prunes nothing.
     */
    private void downloadFileFromHDFS(String srcPath, String srcDefaultfs, String dstPath) throws IOException {
        LOG.info("=fun= downloadFileFromHDFS: srcPath={}, srcDefaultfs={}, dstPath={}", srcPath, srcDefaultfs, dstPath);

        FileSystem srcFs = null;
        FileSystem dstFs = null;
        try {
            Path src = new Path(srcPath);
            srcFs = getFileSystem(URI.create(srcDefaultfs));
            if (!srcFs.exists(src) || srcFs.isDirectory(src)) {
                throw new IOException("srcPath(" + srcPath + ") does not exist or is not a file.");
            }

            Path dst = new Path(dstPath);
            dstFs = FileSystem.getLocal(conf);
            Path parentDir = dst.getParent();
            if (!dstFs.exists(parentDir)) {
                dstFs.mkdirs(parentDir);
            }
            srcFs.copyToLocalFile(src, dst);
        } finally {
            IOUtils.closeStream(srcFs);
            IOUtils.closeStream(dstFs);
        }
    }

    /**
     * Check if NameNode IP belongs to HDFS cluster.
     *
     * @param nameNodeIP NameNode IP
     * @param remoteNameService Remote Name Service
     * @return true if NameNode IP belongs to HDFS cluster; otherwise false.
     */
    public boolean checkNameNodeIP(String nameNodeIP, String remoteNameService) {
        LOG.info("checkNameNodeIP: nameNodeIP={}, remoteNameService={}.", nameNodeIP, remoteNameService);
        // Blank input returns false before any configuration lookup.
        if (StringUtils.isBlank(nameNodeIP) || StringUtils.isBlank(remoteNameService)) {
            return false;
        }
        // Hadoop's normalizeHostName turns a host name into its IP address when it resolves, so
        // host-name and IP forms of the same NameNode compare equal.
        String normalizeNameNodeIP = NetUtils.normalizeHostName(nameNodeIP);
        String nnRpcAddressConfPrefix = "dfs.namenode.rpc-address." + remoteNameService;
        // For service "ns1" with dfs.ha.namenodes.ns1 = "nn1,nn2", the loop reads
        // dfs.namenode.rpc-address.ns1.nn1 and .nn2. An unset key gives an empty array and thus
        // false.
        String[] remoteNNIDs = conf.getTrimmedStrings("dfs.ha.namenodes." + remoteNameService, "");
        for (String remoteNNID : remoteNNIDs) {
            String nnRpcAddressConf = nnRpcAddressConfPrefix + "." + remoteNNID;
            String nnRpcAddress = conf.get(nnRpcAddressConf, "");
            String nnRpcIp = StringUtils.substringBeforeLast(nnRpcAddress, ":");
            if (StringUtils.isEmpty(nnRpcIp)) {
                continue;
            }
            nnRpcIp = NetUtils.normalizeHostName(nnRpcIp);
            if (normalizeNameNodeIP.equals(nnRpcIp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if queueName is a running leaf queue of the YARN cluster.
     *
     * @param queueName YARN queue name
     * @return true if queueName is a running leaf queue; otherwise false.
     */
    public boolean checkQueueName(String queueName) {
        // Asks a freshly started YarnClient for the queue. The name is valid only if the queue
        // exists, is RUNNING and has no child queues; any exception is logged and yields false.
        // The elapsed time is logged in whole seconds, so 1999 ms prints 1.
        boolean isValid = false;
        YarnClient yarnClient = null;

        long t1 = System.currentTimeMillis();
        try {
            yarnClient = YarnClient.createYarnClient();
            yarnClient.init(conf);
            yarnClient.start();

            QueueInfo queueInfo = yarnClient.getQueueInfo(queueName);
            if (queueInfo != null && QueueState.RUNNING.equals(queueInfo.getQueueState()) && (
                    queueInfo.getChildQueues() == null || queueInfo.getChildQueues().isEmpty())) {
                isValid = true;
            }
        } catch (Exception e) {
            LOG.error("Error occurs. ", e);
        } finally {
            IOUtils.closeStream(yarnClient);
        }
        long t2 = System.currentTimeMillis();
        LOG.info("time of checkQueueName: {}s", (t2 - t1) / 1000);
        return isValid;
    }

    /**
     * Query names of running leaf queues, skipping those ending with "-default".
     *
     * @return names of the matching queues.
     */
    public List<String> queryQueueNames() {
        // Lists all queues and keeps running leaf queues whose names do not end with "-default".
        // An exception is logged, and whatever was collected before it is returned, possibly an
        // empty list.
        List<String> queues = new ArrayList<>();
        YarnClient yarnClient = null;

        long t1 = System.currentTimeMillis();
        try {
            yarnClient = YarnClient.createYarnClient();
            yarnClient.init(conf);
            yarnClient.start();

            List<QueueInfo> queueInfos = yarnClient.getAllQueues();
            if (queueInfos == null || queueInfos.isEmpty()) {
                // The finally block still closes the client on this return, but the timing log
                // below is not reached.
                return queues;
            }

            for (QueueInfo queueInfo : queueInfos) {
                String queueName = queueInfo.getQueueName();
                if (StringUtils.endsWith(queueName, "-default")) {
                    continue;
                }
                if (!QueueState.RUNNING.equals(queueInfo.getQueueState())) {
                    continue;
                }
                List<QueueInfo> childQueues = queueInfo.getChildQueues();
                if (childQueues != null && !childQueues.isEmpty()) {
                    continue;
                }

                queues.add(queueName);
            }
        } catch (Exception e) {
            LOG.error("Error occurs. ", e);
        } finally {
            IOUtils.closeStream(yarnClient);
        }
        long t2 = System.currentTimeMillis();
        LOG.info("time of queryQueueNames: {}s", (t2 - t1) / 1000);
        return queues;
    }
}
