/*
 * Holds the shared string, byte, char and long constants of the HBase permission plugin, including
 * the suffixes that the numbered HBasePermissionManager classes assign in setSuffix.
 */
package com.huawei.hadoop.fm.security.aos.plugin;

import org.apache.hadoop.hbase.util.Bytes;

public class PermissionConstants {
    public static final String HBASE_META_TABLE = "hbase:meta";
    public static final String TENANT_SERVICE_HBASE = "HBase";
    public static final String TENANT_ASSOTYPE_SHARE = "share";
    public static final String TENANT_ASSOTYPE_EXCLUSIVE = "exclusive";
    public static final String COMPONENT = "HBase";

    public static final String ROLE_HMASTER = "HMaster";
    public static final String ROLE_REGIONSERVER = "RegionServer";
    
    public static final String HBASE_ACL_TABLE = "hbase:acl";
    public static final String ACL_LIST_FAMILY_STR = "l";
    /**
     * Holds the same "l" as ACL_LIST_FAMILY_STR, encoded as UTF-8 bytes by HBase's Bytes.toBytes;
     * the array is public, so its contents are not protected from change.
     */
    public static final byte[] ACL_LIST_FAMILY = Bytes.toBytes("l");
    public static final char ACL_KEY_DELIMITER = ',';
    public static final char ROLE_PREFIX = '@';
    public static final long CONNECTION_TIMEOUT = 60000L;
    
    public static final String MSG_SHARED_TO_OTHER_TENANT = "1";
    public static final String MSG_EXCLUSIVE_TO_OTHER_TENANT = "2";
    public static final String MSG_TENANT_GRANT_FAILED = "3";
    public static final String MSG_INIT_FAILED_OR_NOSEC = "4";
    public static final String MSG_DELETE_PERMISSION_FAILED = "5";

    /**
     * SUFFIX_0 is empty, so HBasePermissionManager gets no suffix, while managers 1 to 4 get their
     * own digit.
     */
    public static final String SUFFIX_0 = "";
    public static final String SUFFIX_1 = "1";
    public static final String SUFFIX_2 = "2";
    public static final String SUFFIX_3 = "3";
    public static final String SUFFIX_4 = "4";
}
