/*
 * Overrides setSuffix to assign the inherited suffix field SUFFIX_4, the string "4".
 */
package com.huawei.hadoop.fm.security.aos.plugin;

/**
 * HBase permission manager.
 */
public class HBasePermissionManager4 extends AbstractHBasePermissionManager {

    @Override
    protected void setSuffix() {
        suffix = PermissionConstants.SUFFIX_4;
    }

}
