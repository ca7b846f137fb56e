/*
 * Unchecked error thrown when a version string fails to parse.
 */
package com.huawei.hadoop.om.common.patch;

public class VersionFormatException extends RuntimeException {
    private static final long serialVersionUID = 5887424362135733500L;
}
