/*
 * Overrides setSuffix to assign the inherited suffix field SUFFIX_1, the string "1".
 */
package com.huawei.hadoop.fm.security.aos.plugin;

/**
 * HBase permission manager.
 */
public class HBasePermissionManager1 extends AbstractHBasePermissionManager {

    @Override
    protected void setSuffix() {
        suffix = PermissionConstants.SUFFIX_1;
    }

}
