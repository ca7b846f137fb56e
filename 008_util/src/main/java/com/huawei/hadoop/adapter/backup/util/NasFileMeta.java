/*
 * Holds one file's copy-listing status, an optional MD5-of-CRC32 checksum and a quota usage
 * record, and serializes them as a Hadoop Writable. write emits the status, the permission as an
 * extended short, a type-tagged checksum and then the quota, if one is set; readFields reads them
 * back in that same order. readFields also rebuilds the permission and strips the
 * permission-derived base entries from the ACL list. A stream that ends before the quota is
 * accepted. getFileStatus turns the stored status into a FileStatus for a caller-supplied path.
 */
package com.huawei.hadoop.adapter.backup.util;

import com.huawei.hadoop.adapter.backup.util.adapter.AdapterUtils;
import com.huawei.hadoop.adapter.backup.util.adapter.CopyListingFileStatusOld;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.MD5MD5CRC32CastagnoliFileChecksum;
import org.apache.hadoop.fs.MD5MD5CRC32FileChecksum;
import org.apache.hadoop.fs.MD5MD5CRC32GzipFileChecksum;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.protocol.FsPermissionExtension;
import org.apache.hadoop.io.Writable;

public class NasFileMeta implements Writable {
    private static final Log LOG = LogFactory.getLog(NasFileMeta.class);

    /**
     * One shared instance; fileQuota starts at it so a record read from a stream without quota
     * data still returns a non-null quota.
     */
    public static final QuotaUsage DEFAULT_QUOTA = new QuotaUsage.Builder().build();

    private CopyListingFileStatusOld fileStatus;

    private MD5MD5CRC32FileChecksum fileChecksum;

    private QuotaUsage fileQuota = DEFAULT_QUOTA;

    public NasFileMeta() {

    }

    public NasFileMeta(
            CopyListingFileStatusOld fileStatus,
            FileChecksum fileChecksum,
            QuotaUsage fileQuota) {
        this.fileStatus = fileStatus;
        // The cast accepts null but throws ClassCastException for any checksum that is not an
        // MD5MD5CRC32FileChecksum subtype.
        this.fileChecksum = (MD5MD5CRC32FileChecksum) fileChecksum;
        this.fileQuota = fileQuota;
    }

    public FileStatus getFileStatus(Path realPath) {
        return AdapterUtils.toFileStatusNew(fileStatus, realPath);
    }

    public Map<String, byte[]> getXAttrs() {
        return fileStatus.getXAttrs();
    }

    public QuotaUsage getQuotaUsage() {
        return this.fileQuota;
    }

    public FileChecksum getFileChecksum() {
        return this.fileChecksum;
    }

    /**
     * Prefers the pure ACL list already held by the status; only when that is null does it derive
     * one from the full ACL list and the permission.
     */
    public List<AclEntry> getPureAclEntries() throws IOException {
        List<AclEntry> aclEntries = fileStatus.getPureAclEntries();
        if (aclEntries == null) {
            aclEntries = getPureAclEntriesInternal();
        }
        return aclEntries;
    }

    /**
     * 从权限和完整的ACL中去掉由权限表示的基本项，得到纯ACL，是反向转换的过程
     */
    private List<AclEntry> getPureAclEntriesInternal() throws IOException {
        // permission例如：rw-r--r--t
        // user for rw-；group for r--；other for r--；sticy for t
        FsPermission perm = fileStatus.getPermission();
        List<AclEntry> aclEntries = fileStatus.getAclEntries();
        // Without a permission there is nothing to subtract, so the full list is returned as is.
        if (perm == null) {
            return aclEntries;
        }
        // 删除不存在的Acl不会报错
        // / userAcl => user::rw-
        AclEntry userAcl = new AclEntry.Builder()
                .setScope(AclEntryScope.ACCESS)
                .setType(AclEntryType.USER)
                .setPermission(perm.getUserAction())
                .build();
        // List.remove matches on AclEntry equality (scope, type, name and permission), so a base
        // entry is removed only if its bits equal the permission's user bits.
        aclEntries.remove(userAcl);

        // /groupAcl can be group or mask,depends if there are a mask
        boolean hasAccessAcl = false;
        // Sets hasAccessAcl when any entry comes before the first DEFAULT-scope entry, so it
        // relies on access entries being listed first. For example, [user:alice:r--, mask::r-x,
        // default:user::rwx] gives true, and the group bits are then matched against a mask entry.
        for (AclEntry entry : aclEntries) {
            if (entry.getScope() == AclEntryScope.DEFAULT) {
                break;
            }
            hasAccessAcl = true;
        }
        AclEntry groupOrMaskAcl = new AclEntry.Builder()
                .setScope(AclEntryScope.ACCESS)
                .setType(hasAccessAcl ? AclEntryType.MASK : AclEntryType.GROUP) // group::rw-
                .setPermission(perm.getGroupAction())
                .build();
        aclEntries.remove(groupOrMaskAcl);

        // otherAcl => other::r--
        AclEntry otherAcl = new AclEntry.Builder()
                .setScope(AclEntryScope.ACCESS)
                .setType(AclEntryType.OTHER)
                .setPermission(perm.getOtherAction())
                .build();
        aclEntries.remove(otherAcl);

        return aclEntries;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        fileStatus.write(out);

        // Written right after the status; readFields reads this short before the checksum, so the
        // two must stay in this order.
        out.writeShort(fileStatus.getPermission().toExtendedShort());
        // hdfs的MD5MD5CRC32FileChecksum同时处理空类型和存在类型
        ChecksumType.writeChecksum(out, fileChecksum);
        // 写入文件夹的quota
        writeQuota(out);
    }

    private void writeQuota(DataOutput out) throws IOException {
        // A null quota writes nothing, so a reader hits end of stream in readQuota and keeps its
        // existing quota.
        if (this.fileQuota == null) {
            return;
        }

        out.writeLong(this.fileQuota.getQuota());
        out.writeLong(this.fileQuota.getFileAndDirectoryCount());
        out.writeLong(this.fileQuota.getSpaceQuota());
        out.writeLong(this.fileQuota.getSpaceConsumed());
        // Type quotas are indexed by StorageType ordinal, with the count written first so the
        // reader can size its array.
        long[] typesQuota = new long[StorageType.values().length];
        for (StorageType type : StorageType.values()) {
            typesQuota[type.ordinal()] = this.fileQuota.getTypeQuota(type);
        }
        // cannot be null
        out.writeInt(typesQuota.length);
        for (long tq : typesQuota) {
            out.writeLong(tq);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.fileStatus = new CopyListingFileStatusOld();
        this.fileStatus.readFields(in);

        // hdfs的PermissionStatus
        short permissionNum = in.readShort();
        this.fileChecksum = ChecksumType.readChecksum(in);
        // 更新PermissionStatus
        FsPermission filePermission = new FsPermissionExtension(permissionNum);
        this.fileStatus.setPermission(filePermission);
        // 更新acl
        this.fileStatus.setAclEntries(getPureAclEntries());

        // 读取文件夹的quota
        readQuota(in);
    }

    private void readQuota(DataInput in) throws IOException {
        long quota;
        try {
            // An EOFException here means the stream carries only status and checksum, so fileQuota
            // keeps its current value; on a reused instance that is the previously read quota, not
            // DEFAULT_QUOTA.
            quota = in.readLong();
        } catch (EOFException e) {
            // this it old version, only have fields: fileStatus and
            // fileChecksum
            return;
        }
        QuotaUsage.Builder builder = new QuotaUsage.Builder();
        builder.quota(quota)
                .fileAndDirectoryCount(in.readLong())
                .spaceQuota(in.readLong())
                .spaceConsumed(in.readLong());
        // The array length comes from the stream and is not checked against the local StorageType
        // count.
        int typesQuotaLen = in.readInt();
        long[] typesQuota = new long[typesQuotaLen];
        for (int i = 0; i < typesQuotaLen; i++) {
            typesQuota[i] = in.readLong();
        }
        builder.typeQuota(typesQuota);
        this.fileQuota = builder.build();
    }

    @Override
    public String toString() {
        // The quota is left out of this text.
        return "NasFileMeta{"
                + "fileStatus=" + fileStatus
                + ", fileChecksum=" + fileChecksum
                + '}';
    }

    /**
     * Maps each checksum kind to an int tag that is written before the checksum body, so
     * readChecksum knows which class to create.
     */
    private enum ChecksumType {
        // is null
        NULL(0),
        // type is  MD5MD5CRC32GzipFileChecksum
        CRC32(1),
        // type is MD5MD5CRC32CastagnoliFileChecksum
        CRC32C(2);

        private int index;

        private ChecksumType(int index) {
            this.index = index;
        }

        /**
         * Reads the tag, then lets the chosen class read its own fields; tag 0 yields null and any
         * tag outside 0 to 2 throws IllegalStateException.
         */
        public static MD5MD5CRC32FileChecksum readChecksum(DataInput in) throws IOException {
            MD5MD5CRC32FileChecksum checksum;
            int index = in.readInt();
            if (index == NULL.index) {
                checksum = null;
            } else if (index == CRC32.index) {
                checksum = new MD5MD5CRC32GzipFileChecksum();
                checksum.readFields(in);
            } else if (index == CRC32C.index) {
                checksum = new MD5MD5CRC32CastagnoliFileChecksum();
                checksum.readFields(in);
            } else {
                throw new IllegalStateException("Error type index: " + index);
            }
            return checksum;
        }

        /**
         * For example, a Castagnoli checksum writes the int 2 followed by its own serialized
         * fields, while null writes only 0. Any other MD5MD5CRC32FileChecksum subclass throws
         * IllegalArgumentException before anything is written.
         */
        public static void writeChecksum(DataOutput out, MD5MD5CRC32FileChecksum checksum) throws IOException {
            ChecksumType type;
            if (checksum == null) {
                type = NULL;
            } else if (checksum instanceof MD5MD5CRC32GzipFileChecksum) {
                type = CRC32;
            } else if (checksum instanceof MD5MD5CRC32CastagnoliFileChecksum) {
                type = CRC32C;
            } else {
                throw new IllegalArgumentException("Error type index: " + checksum);
            }
            out.writeInt(type.index);

            switch (type) {
                case NULL:
                    break;
                case CRC32:
                case CRC32C:
                    checksum.write(out);
                    break;
                default:
                    throw new IllegalStateException("Error type: " + type);
            }
        }
    }
}
