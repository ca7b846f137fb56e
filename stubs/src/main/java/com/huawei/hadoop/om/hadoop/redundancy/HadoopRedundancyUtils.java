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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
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

    public static Configuration getConfWithBackupInfo(int clusterId, BackupPath path) {
        return HBaseConfiguration.create();
    }

    /** Reads root/backupName/subPath (root/subPath when backupName is null) as the result text. */
    public static OperateResult readFileInHDFS(int clusterId, String root, String subPath, String backupName) {
        Path file = backupName == null ? new Path(root, subPath) : new Path(new Path(root, backupName), subPath);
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
}
