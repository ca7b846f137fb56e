package com.huawei.hadoop.hbase.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import com.huawei.hadoop.hbase.backup.util.BackupUtils;

/**
 * Description: common helpers of the HBase tools
 */
public final class Utils {
    private Utils() {
    }

    /**
     * An IOException is returned as it is; anything else is wrapped in one.
     *
     * @param e the exception to log or throw
     * @return the IOException, null when e is null
     */
    public static IOException fixExceptionToIOE(Throwable e) {
        return BackupUtils.fixExceptionToIOE(e);
    }

    /**
     * The permissions a tool gives a file or directory that it creates: owner only.
     *
     * @param file the file or directory to create
     * @param isFile true for a file (rw-------), false for a directory (rwx------)
     * @return the attribute to pass to the create call
     */
    public static FileAttribute<Set<PosixFilePermission>> getDefaultFileAttribute(File file, boolean isFile) {
        return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(isFile ? "rw-------" : "rwx------"));
    }
}
