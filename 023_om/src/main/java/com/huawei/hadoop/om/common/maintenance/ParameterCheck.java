/*
 * Shared singleton that passes IP checks to ValidateUtil.checkIp, which rejects null and accepts
 * only a trimmed dotted IPv4 address.
 */
package com.huawei.hadoop.om.common.maintenance;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

/**
 * Checks of maintenance parameters.
 */
public class ParameterCheck {
    private static final ParameterCheck INSTANCE = new ParameterCheck();

    public static ParameterCheck getInstance() {
        return INSTANCE;
    }

    public boolean isValidIP(String ip) {
        return ValidateUtil.checkIp(ip);
    }
}
