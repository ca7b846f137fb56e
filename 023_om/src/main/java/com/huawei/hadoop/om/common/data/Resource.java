/*
 * Holds shared message strings as constants; it keeps no state and has no methods.
 */
package com.huawei.hadoop.om.common.data;

public class Resource {
    // Extra configuration item
    public static final String CONFIG_ITEM_IS_EXCESS = "This configuration item is superfluous.";

    public static final String INTENAL_ERROR = "Internal Error.";
}
