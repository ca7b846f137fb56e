/*
 * Carries a FileStatus plus its source's ACL entries and extended attributes, so both can be
 * written to and read back from a DataOutput/DataInput stream. write emits the base status, then
 * the ACL block, then the xattr block, and readFields must consume them in exactly that order.
 * Each block begins with a count, where -1 stands for null, so "not set" and "empty" survive a
 * round trip. AdapterUtils builds instances from a live file system.
 */
package com.huawei.hadoop.adapter.backup.util.adapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.AclUtil;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.WritableUtils;

/**
 * A file status with the ACL entries and extended attributes of its source, in the Hadoop 2
 * copy-listing layout: the file status, then the ACL entries, then the xattrs.
 */
public class CopyListingFileStatusOld extends FileStatus {
    private static final long serialVersionUID = 1L;
    /**
     * Written as a single byte in place of the ACL count when aclEntries is null.
     */
    private static final byte NO_ACL_ENTRIES = -1;
    /**
     * Written as an int in place of the xattr count when xAttrs is null.
     */
    private static final int NO_XATTRS = -1;

    /**
     * Holds only the extended entries; the permission bits come from the base status.
     */
    private List<AclEntry> aclEntries;
    private Map<String, byte[]> xAttrs;

    /**
     * Needed so an empty instance can be created and then filled by readFields.
     */
    public CopyListingFileStatusOld() {
    }

    public CopyListingFileStatusOld(FileStatus fileStatus) throws IOException {
        super(fileStatus);
    }

    /**
     * FileStatus declares setPermission as protected; overriding it here makes it public.
     */
    @Override
    public void setPermission(FsPermission permission) {
        super.setPermission(permission);
    }

    /** The full ACL: the permission bits as entries plus the extended entries. */
    public List<AclEntry> getAclEntries() {
        // Merges the owner, group and other permission bits with the stored entries into one list,
        // and returns a new list each call.
        return new ArrayList<>(AclUtil.getAclFromPermAndEntries(getPermission(),
            aclEntries != null ? aclEntries : Collections.<AclEntry>emptyList()));
    }

    /** The extended ACL entries as stored, or null when none were set. */
    public List<AclEntry> getPureAclEntries() {
        return aclEntries;
    }

    public void setAclEntries(List<AclEntry> aclEntries) {
        this.aclEntries = aclEntries;
    }

    public Map<String, byte[]> getXAttrs() {
        return xAttrs != null ? xAttrs : Collections.<String, byte[]>emptyMap();
    }

    public void setXAttrs(Map<String, byte[]> xAttrs) {
        this.xAttrs = xAttrs;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        if (aclEntries != null) {
            // The count and each enum ordinal take one byte each; readFields decodes them with
            // values()[ordinal], so the enum order must match on both sides.
            out.writeByte(aclEntries.size());
            for (AclEntry entry : aclEntries) {
                out.writeByte(entry.getScope().ordinal());
                out.writeByte(entry.getType().ordinal());
                WritableUtils.writeString(out, entry.getName());
                out.writeByte(entry.getPermission().ordinal());
            }
        } else {
            out.writeByte(NO_ACL_ENTRIES);
        }
        if (xAttrs != null) {
            out.writeInt(xAttrs.size());
            for (Map.Entry<String, byte[]> entry : xAttrs.entrySet()) {
                WritableUtils.writeString(out, entry.getKey());
                byte[] value = entry.getValue();
                if (value != null) {
                    out.writeInt(value.length);
                    out.write(value);
                } else {
                    // A -1 length marks a null value, which keeps it distinct from an empty array
                    // of length 0.
                    out.writeInt(-1);
                }
            }
        } else {
            out.writeInt(NO_XATTRS);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        // Mirrors write: the base fields, then a byte ACL count or -1, then an int xattr count or
        // -1.
        byte aclEntriesSize = in.readByte();
        if (aclEntriesSize != NO_ACL_ENTRIES) {
            aclEntries = new ArrayList<>(aclEntriesSize);
            for (int i = 0; i < aclEntriesSize; ++i) {
                aclEntries.add(new AclEntry.Builder()
                    .setScope(AclEntryScope.values()[in.readByte()])
                    .setType(AclEntryType.values()[in.readByte()])
                    .setName(WritableUtils.readString(in))
                    .setPermission(FsAction.values()[in.readByte()])
                    .build());
            }
        } else {
            aclEntries = null;
        }
        int xAttrsSize = in.readInt();
        if (xAttrsSize != NO_XATTRS) {
            xAttrs = new HashMap<>(xAttrsSize);
            for (int i = 0; i < xAttrsSize; ++i) {
                String name = WritableUtils.readString(in);
                int valueLen = in.readInt();
                byte[] value = null;
                // A length of 0 gives an empty array, while -1 leaves the value null.
                if (valueLen > -1) {
                    value = new byte[valueLen];
                    in.readFully(value);
                }
                xAttrs.put(name, value);
            }
        } else {
            xAttrs = null;
        }
    }

    /**
     * Equality and hash come from FileStatus alone, so two statuses that differ only in ACLs or
     * xattrs compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
