package com.huawei.hadoop.adapter.backup.util.adapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Converts between Hadoop's file statuses and the copy-listing status kept in the NAS meta files.
 */
public final class AdapterUtils {
    private static final String RAW_NAMESPACE_PREFIX = "raw.";

    private AdapterUtils() {
    }

    /** The status as a plain FileStatus (no file-system specific subclass). */
    public static FileStatus toFileStatusOld(FileStatus status) throws IOException {
        return new FileStatus(status);
    }

    /** The stored status as a FileStatus at realPath. */
    public static FileStatus toFileStatusNew(CopyListingFileStatusOld status, Path realPath) {
        return replacePathOfFileStatus(status, realPath);
    }

    public static FileStatus replacePathOfFileStatus(FileStatus status, Path path) {
        FileStatus copy = new FileStatus(status.getLen(), status.isDirectory(), status.getReplication(),
            status.getBlockSize(), status.getModificationTime(), status.getAccessTime(), status.getPermission(),
            status.getOwner(), status.getGroup(), null, path, status.hasAcl(), status.isEncrypted(),
            status.isErasureCoded());
        return copy;
    }

    /**
     * The status with its source's ACL entries (preserveAcls, when the ACL bit is set) and extended
     * attributes (all with preserveXAttrs and preserveRawXAttrs, else only the raw or only the
     * other ones).
     */
    public static CopyListingFileStatusOld toCopyListingFileStatus(FileSystem fileSystem, FileStatus fileStatus,
        boolean preserveAcls, boolean preserveXAttrs, boolean preserveRawXAttrs) throws IOException {
        CopyListingFileStatusOld status = new CopyListingFileStatusOld(fileStatus);
        if (preserveAcls && fileStatus.hasAcl()) {
            status.setAclEntries(fileSystem.getAclStatus(fileStatus.getPath()).getEntries());
        }
        if (preserveXAttrs || preserveRawXAttrs) {
            Map<String, byte[]> srcXAttrs = fileSystem.getXAttrs(fileStatus.getPath());
            if (preserveXAttrs && preserveRawXAttrs) {
                status.setXAttrs(srcXAttrs);
            } else {
                Map<String, byte[]> trgXAttrs = new HashMap<>();
                for (Map.Entry<String, byte[]> entry : srcXAttrs.entrySet()) {
                    if (entry.getKey().startsWith(RAW_NAMESPACE_PREFIX) == preserveRawXAttrs) {
                        trgXAttrs.put(entry.getKey(), entry.getValue());
                    }
                }
                status.setXAttrs(trgXAttrs);
            }
        }
        return status;
    }
}
