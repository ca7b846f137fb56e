/*
 * Overrides setSuffix to assign the inherited suffix field the empty SUFFIX_0 constant.
 */
package com.huawei.hadoop.fm.security.aos.plugin;

/**
 * HBase permission manager.
 */
public class HBasePermissionManager extends AbstractHBasePermissionManager {

    @Override
    protected void setSuffix() {
        suffix = PermissionConstants.SUFFIX_0;
    }

}
