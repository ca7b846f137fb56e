/*
 * Moves single backup files between the local disk and a NAS target described by a NasConfig. For
 * SFTP targets it opens Hadoop FileSystem instances, local and the one at
 * NasFileSystem.getNasPrefix, with a fresh configuration filled from the NasConfig and copies with
 * FileUtil. For other types it maps the NAS path to a local path with BackupUtil.getLocalPath and
 * hands the copy to BackupUtil.cpdataProc. The SFTP upload follows the same steps as the HDFS
 * upload: an owner-only parent created when missing, an owner read-write file, then pruning of old
 * entries per maxSubFileCount.
 */
package com.huawei.hadoop.adapter.backup.util;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NasClient {
    private static final Logger LOG = LoggerFactory.getLogger(HdfsClient.class);

    public static void verifyNasConfig(NasConfig nasConfig) throws IOException {
        BackupUtil.verifyProc(nasConfig);
    }

    /**
     * For non-SFTP types only the destination is mapped through getLocalPath; the source is
     * already a local path.
     */
    public static void uploadFileToNas(NasConfig nasConfig, String srcLocalFile, String dstNasFile, int maxSubFileCount)
            throws IOException {
        if (nasConfig.isSftp()) {
            uploadFileToSftp(nasConfig, srcLocalFile, dstNasFile, maxSubFileCount);
        } else {
            copyFileBetweenLocalAndNas(nasConfig, srcLocalFile, BackupUtil.getLocalPath(nasConfig, dstNasFile),
                    maxSubFileCount);
        }
    }

    /**
     * Mirrors the upload with the mapping applied to the source, and passes -1 where the upload
     * passes the caller's maxSubFileCount.
     */
    public static void downloadFileFromNas(NasConfig nasConfig, String srcNasFile, String dstLocalFile)
            throws IOException {
        if (nasConfig.isSftp()) {
            downloadFileFromSftp(nasConfig, srcNasFile, dstLocalFile);
        } else {
            copyFileBetweenLocalAndNas(nasConfig, BackupUtil.getLocalPath(nasConfig, srcNasFile), dstLocalFile, -1);
        }
    }

    private static void copyFileBetweenLocalAndNas(NasConfig nasConfig, String srcFile, String dstFile,
            int maxSubFileCount) throws IOException {
        BackupUtil.cpdataProc(nasConfig, srcFile, dstFile, maxSubFileCount);
    }

    /**
     * Checks that the local source is an existing regular file, opens the NAS side by its URI
     * prefix, and creates the parent directory with owner-only access if missing. It then copies,
     * sets the file to owner read-write and deletes the old entries that getOldFileList reports.
     * Both file systems are closed in finally.
     */
    private static void uploadFileToSftp(NasConfig nasConfig, String srcLocalFile, String dstNasFile,
            int maxSubFileCount) throws IOException {
        LOG.info("=fun= uploadFileToSftp: nasConfig={}, srcLocalFile={}, dstNasFile={}, maxSubFileCount={}", nasConfig,
                srcLocalFile, dstNasFile, maxSubFileCount);

        FileSystem srcFs = null;
        FileSystem dstFs = null;
        try {
            // Built without defaults and filled only from the NasConfig, so no HDFS client
            // settings influence the SFTP connection.
            Configuration conf = new Configuration(false);
            BackupUtil.setNasConfig(conf, nasConfig);
            Path src = new Path(srcLocalFile);
            srcFs = FileSystem.getLocal(conf);
            if (!srcFs.exists(src) || srcFs.isDirectory(src)) {
                throw new IOException("srcLocalFile(" + srcLocalFile + ") is not existed or a directory");
            }

            Path dst = new Path(dstNasFile);
            dstFs = FileSystem.get(URI.create(NasFileSystem.getNasPrefix(nasConfig)), conf);
            Path parentDir = dst.getParent();
            if (!dstFs.exists(parentDir)) {
                dstFs.mkdirs(parentDir);
                dstFs.setPermission(parentDir, new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE));
            }
            // deleteSource is false, so the local file is kept after the copy.
            FileUtil.copy(srcFs, src, dstFs, dst, false, conf);
            dstFs.setPermission(dst, new FsPermission(FsAction.READ_WRITE, FsAction.NONE, FsAction.NONE));

            // Runs only when the copy and the permission change succeeded; a null or empty list
            // deletes nothing.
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
     * Opens the NAS side first and rejects a missing source or a directory, then creates the local
     * parent directory if needed and copies. It sets no permissions and prunes nothing.
     */
    private static void downloadFileFromSftp(NasConfig nasConfig, String srcNasFile, String dstLocalFile)
            throws IOException {
        LOG.info("=fun= downloadFileFromSftp: nasConfig={}, srcNasFile={}, dstLocalFile={}", nasConfig, srcNasFile,
                dstLocalFile);

        FileSystem srcFs = null;
        FileSystem dstFs = null;
        try {
            Configuration conf = new Configuration(false);
            BackupUtil.setNasConfig(conf, nasConfig);
            Path src = new Path(srcNasFile);
            srcFs = FileSystem.get(URI.create(NasFileSystem.getNasPrefix(nasConfig)), conf);
            if (!srcFs.exists(src) || srcFs.isDirectory(src)) {
                throw new IOException("srcNasFile(" + srcNasFile + ") does not exist or is not a file.");
            }

            Path dst = new Path(dstLocalFile);
            dstFs = FileSystem.getLocal(conf);
            Path parentDir = dst.getParent();
            if (!dstFs.exists(parentDir)) {
                dstFs.mkdirs(parentDir);
            }
            FileUtil.copy(srcFs, src, dstFs, dst, false, conf);
        } finally {
            IOUtils.closeStream(srcFs);
            IOUtils.closeStream(dstFs);
        }
    }
}
