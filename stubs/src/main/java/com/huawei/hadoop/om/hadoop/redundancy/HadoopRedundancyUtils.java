package com.huawei.hadoop.om.hadoop.redundancy;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;
import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPathType;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult.ResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.tools.DistCp;
import org.apache.hadoop.tools.DistCpOptions;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.api.records.QueueInfo;

import com.huawei.hadoop.adapter.backup.util.BackupUtil;
import com.huawei.hadoop.adapter.backup.util.NasConfig;
import org.apache.hadoop.util.Shell;

/**
 * Stand-in for the management platform's HDFS/DistCp helper library (not available): the same
 * calls done with the HDFS API on the cluster named by the client configuration on the classpath.
 * The cluster id is not used: there is one cluster.
 */
public final class HadoopRedundancyUtils {
    private HadoopRedundancyUtils() {
    }

    /** The backup root: a DISTCP path is put on its remote name service when it has no scheme. */
    public static String getFullPath(BackupPath path) {
        String p = path.getPath();
        if (BackupPathType.DISTCP.getValue().equals(path.getPathType()) && !p.contains("://")
            && path.getRemoteHdfsInstance() != null && !path.getRemoteHdfsInstance().isEmpty()) {
            return "hdfs://" + path.getRemoteHdfsInstance() + p;
        }
        return p;
    }

    private static Configuration clusterConf;

    /** The cluster's client configuration, as the host hands it to its plug-ins. */
    public static void setClusterConfiguration(Configuration conf) {
        clusterConf = conf;
    }

    /** The configuration the host gave (see setClusterConfiguration), else the one on the classpath. */
    public static Configuration getConfWithBackupInfo(int clusterId, BackupPath path) {
        return clusterConf != null ? new Configuration(clusterConf) : HBaseConfiguration.create();
    }

    /**
     * Reads root/subPath as it stands in root's HDFS snapshot named backupName (root/subPath when
     * backupName is null) as the result text.
     */
    public static OperateResult readFileInHDFS(int clusterId, String root, String subPath, String backupName) {
        Path file = backupName == null ? new Path(root, subPath)
            : new Path(new Path(new Path(root, HdfsConstants.DOT_SNAPSHOT_DIR), backupName), subPath);
        return readFileInHDFS(clusterId, file.toString(), null);
    }

    public static OperateResult readFileInHDFS(int clusterId, String file, BackupPath path) {
        Path p = new Path(file);
        try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, path));
             InputStream in = fs.open(p)) {
            OperateResult result = new OperateResult();
            result.setResult(IOUtils.toString(in, StandardCharsets.UTF_8));
            return result;
        } catch (IOException e) {
            return new OperateResult(ResultCode.FAILURE, "Failed to read " + file + ": " + e.getMessage());
        }
    }

    /** Allows and takes an HDFS snapshot of each root under the same name. */
    public static OperateResult createSnapshotInHDFS(int clusterId, List<String> roots, String snapshotName) {
        for (String root : roots) {
            Path p = new Path(root);
            try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, null))) {
                ((org.apache.hadoop.hdfs.DistributedFileSystem) fs).allowSnapshot(p);
                fs.createSnapshot(p, snapshotName);
            } catch (IOException | ClassCastException e) {
                return new OperateResult(ResultCode.FAILURE, "Failed to snapshot " + root + ": " + e.getMessage());
            }
        }
        return new OperateResult();
    }

    /** Names (dirsOnly: of directories only) directly under dir; empty when dir is absent. */
    public static List<String> getSubFilesInHDFS(int clusterId, String dir, boolean dirsOnly, BackupPath path)
        throws IOException {
        List<String> names = new ArrayList<>();
        Path p = new Path(dir);
        try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, path))) {
            if (!fs.exists(p)) {
                return names;
            }
            for (FileStatus status : fs.listStatus(p)) {
                if (!dirsOnly || status.isDirectory()) {
                    names.add(status.getPath().getName());
                }
            }
        }
        return names;
    }

    public static OperateResult deleteDirInHDFS(int clusterId, List<String> dirs, BackupPath path) {
        for (String dir : dirs) {
            Path p = new Path(dir);
            try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, path))) {
                fs.delete(p, true);
            } catch (IOException e) {
                return new OperateResult(ResultCode.FAILURE, "Failed to delete " + dir + ": " + e.getMessage());
            }
        }
        return new OperateResult();
    }

    /** The HDFS client configuration of the plug-in's cluster. */
    public static Configuration getHDFSConf(AbstractBackupRecoveryPlugin plugin) {
        return getConfWithBackupInfo(plugin.getClusterId(), null);
    }

    /** As the four-argument form; null when the folder cannot be listed. */
    public static List<String> getSubFilesInHDFS(int clusterId, String dir, boolean dirsOnly) {
        try {
            return getSubFilesInHDFS(clusterId, dir, dirsOnly, null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the command; SUCCESS with its output as the result when it exits 0. */
    public static OperateResult runShellCommand(String[] command) {
        try {
            OperateResult result = new OperateResult();
            result.setResult(Shell.execCommand(command));
            return result;
        } catch (IOException e) {
            return new OperateResult(ResultCode.FAILURE, String.join(" ", command) + ": " + e.getMessage());
        }
    }

    /** Single-path forms of deleteDirInHDFS. */
    public static OperateResult deleteDirInHDFS(int clusterId, String dir) {
        return deleteDirInHDFS(clusterId, dir, null);
    }

    public static OperateResult deleteDirInHDFS(int clusterId, String dir, BackupPath path) {
        return deleteDirInHDFS(clusterId, Collections.singletonList(dir), path);
    }

    /** SUCCESS when the file or folder exists, FAILURE otherwise. */
    public static OperateResult isExistedFileInHDFS(int clusterId, String file) {
        return isExistedFileInHDFS(clusterId, file, null);
    }

    public static OperateResult isExistedFileInHDFS(int clusterId, String file, BackupPath path) {
        Path p = new Path(file);
        try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, path))) {
            return fs.exists(p) ? new OperateResult() : new OperateResult(ResultCode.FAILURE, file + " does not exist.");
        } catch (IOException e) {
            return new OperateResult(ResultCode.FAILURE, "Failed to check " + file + ": " + e.getMessage());
        }
    }

    /** Deletes everything under dir, keeping dir. */
    public static OperateResult deleteSubFilesInHDFS(int clusterId, String dir) {
        List<String> subFiles = getSubFilesInHDFS(clusterId, dir, false);
        if (subFiles == null) {
            return new OperateResult(ResultCode.FAILURE, "Failed to list " + dir + ".");
        }
        List<String> dirs = new ArrayList<>();
        subFiles.forEach(name -> dirs.add(new Path(dir, name).toString()));
        return deleteDirInHDFS(clusterId, dirs, null);
    }

    /** Names of the HDFS snapshots of root, oldest first. */
    public static List<String> querySnapshotInHDFS(int clusterId, String root) throws IOException {
        Path snapshotDir = new Path(root, HdfsConstants.DOT_SNAPSHOT_DIR);
        List<String> names = new ArrayList<>();
        try (FileSystem fs = FileSystem.newInstance(snapshotDir.toUri(), getConfWithBackupInfo(clusterId, null))) {
            if (!fs.exists(new Path(root))) {
                return names;
            }
            FileStatus[] snapshots = fs.listStatus(snapshotDir);
            Arrays.sort(snapshots, Comparator.comparingLong(FileStatus::getModificationTime));
            for (FileStatus status : snapshots) {
                names.add(status.getPath().getName());
            }
        }
        return names;
    }

    /** Deletes the named HDFS snapshot of root; one that is not there counts as deleted. */
    public static OperateResult deleteSnapshotInHDFS(int clusterId, String root, String snapshotName) {
        Path p = new Path(root);
        try (FileSystem fs = FileSystem.newInstance(p.toUri(), getConfWithBackupInfo(clusterId, null))) {
            if (fs.exists(new Path(new Path(p, HdfsConstants.DOT_SNAPSHOT_DIR), snapshotName))) {
                fs.deleteSnapshot(p, snapshotName);
            }
            return new OperateResult();
        } catch (IOException e) {
            return new OperateResult(ResultCode.FAILURE, "Failed to delete snapshot " + snapshotName + ": " + e.getMessage());
        }
    }

    /** Keeps the newest maxCopies HDFS snapshots of root and deletes the older ones. */
    public static OperateResult deleteSnapshotInHDFS(int clusterId, String root, int maxCopies) {
        try {
            List<String> names = querySnapshotInHDFS(clusterId, root);
            for (int i = 0; i < names.size() - maxCopies; i++) {
                OperateResult result = deleteSnapshotInHDFS(clusterId, root, names.get(i));
                if (!ResultCode.SUCCESS.equals(result.getErrorCode())) {
                    return result;
                }
            }
            return new OperateResult();
        } catch (IOException e) {
            return new OperateResult(ResultCode.FAILURE, "Failed to list snapshots of " + root + ": " + e.getMessage());
        }
    }

    /** Names under root/.snapshot/snapshotName; null when they cannot be listed. */
    public static List<String> getSubFilesInSnapshot(int clusterId, String root, String snapshotName, boolean dirsOnly) {
        return getSubFilesInHDFS(clusterId, new Path(new Path(root, HdfsConstants.DOT_SNAPSHOT_DIR), snapshotName).toString(),
            dirsOnly);
    }

    /** True when YARN knows the queue. */
    public static boolean checkQueueName(int clusterId, String queueName) {
        try (YarnClient client = YarnClient.createYarnClient()) {
            client.init(getConfWithBackupInfo(clusterId, null));
            client.start();
            QueueInfo queue = client.getQueueInfo(queueName);
            return queue != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** File systems are opened per call here, so there is nothing left open. */
    public static void closeAllFileSystem(int clusterId) throws IOException {
    }

    /** The NAS settings of the backup path, read from the client configuration. */
    public static NasConfig getNasConfig(BackupPath path) {
        return BackupUtil.getNasConfig(getConfWithBackupInfo(0, path));
    }

    /**
     * Submits a DistCp of the contents of root[/.snapshot/snapshotName][/subPath] into target. RUNNING with the job
     * id as the result once submitted.
     */
    public static OperateResult copyBetweenCluster(int clusterId, String root, String snapshotName, String subPath,
        String target, boolean overwrite, String queueName, BackupPath path) {
        Path src = new Path(root);
        if (snapshotName != null && !snapshotName.isEmpty()) {
            src = new Path(new Path(src, HdfsConstants.DOT_SNAPSHOT_DIR), snapshotName);
        }
        if (subPath != null && !subPath.isEmpty()) {
            src = new Path(src, subPath);
        }
        // The contents of src land in target, whether target exists or not.
        return submitDistCp(clusterId, new DistCpOptions.Builder(Collections.singletonList(src), new Path(target))
            .withOverwrite(overwrite).withSyncFolder(!overwrite), queueName, path);
    }

    /** Submits one DistCp of all srcDirs (each under subPath when given) into target. */
    public static OperateResult copyBetweenCluster(int clusterId, List<String> srcDirs, String subPath, String target,
        String queueName, BackupPath path) {
        List<Path> sources = new ArrayList<>();
        for (String dir : srcDirs) {
            sources.add(subPath == null || subPath.isEmpty() ? new Path(dir) : new Path(dir, subPath));
        }
        return submitDistCp(clusterId, new DistCpOptions.Builder(sources, new Path(target)), queueName, path);
    }

    /** Submits a DistCp of the files listed in listingFile into target. */
    public static OperateResult copyBetweenClusterBasedFile(int clusterId, String listingFile, String target,
        String queueName, BackupPath path) {
        return submitDistCp(clusterId, new DistCpOptions.Builder(new Path(listingFile), new Path(target)), queueName,
            path);
    }

    private static OperateResult submitDistCp(int clusterId, DistCpOptions.Builder options, String queueName,
        BackupPath path) {
        Configuration conf = getConfWithBackupInfo(clusterId, path);
        if (queueName != null && !queueName.isEmpty()) {
            conf.set(MRJobConfig.QUEUE_NAME, queueName);
        }
        try {
            Job job = new DistCp(conf, options.build()).createAndSubmitJob();
            OperateResult result = new OperateResult(ResultCode.RUNNING, "DistCp submitted.");
            result.setResult(job.getJobID().toString());
            return result;
        } catch (Exception e) {
            return new OperateResult(ResultCode.FAILURE, "Failed to submit DistCp: " + e.getMessage());
        }
    }
}
