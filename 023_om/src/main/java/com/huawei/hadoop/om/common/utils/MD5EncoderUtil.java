package com.huawei.hadoop.om.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest of a string as lower-case hex.
 */
public class MD5EncoderUtil {
    public static String getMd5Encode(String value) {
        if (value == null) {
            return null;
        }
        return DigestUtils.md5Hex(value);
    }
}
