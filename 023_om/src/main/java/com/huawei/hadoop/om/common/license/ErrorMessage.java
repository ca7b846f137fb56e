/*
 * Holds fixed English messages for failed license operations: importing, validating, activating
 * and reading a license file, and reading the ESN. Each message is a public constant string, so
 * callers can use it directly without creating an instance.
 */
package com.huawei.hadoop.om.common.license;

/**
 * Error message of lihence management.
 */
public class ErrorMessage {
    
    public static final String IMPORT_LICENSE_FAILED="An error occurred when importing the license file.";
    /**
     * The 2 MB limit appears only in this message text, so the size check that uses it must keep
     * the same limit.
     */
    public static final String FILE_SIZE_OVER_2M="Failed to import the license file because the size of the license file exceeds 2 MB.";
    public static final String FILE_TYPE_INVALID="Failed to import the license file because the type of the license file is is invalid.";
    public static final String IMPORT_FILE_ISNULL="Failed to import the license file because the license file is empty.";
    public static final String VALIDATE_LICENSE_FAILED="Failed to import the license file because of the license file verification failure.";
    /**
     * Used when the ESN in an imported license does not agree with the one the import is checked
     * against.
     */
    public static final String ESN_MISMATH="Failed to import the license file because the ESN number in the license file is inconsistent. Please check the ESN number.";
    public static final String VERSION_MISMATH="Failed to import the license file because the license file does not match the product version.";
    public static final String ACTIVE_LICENSE_FAILED="Failed to activate the license file.";
    public static final String GET_LICENSE_FAILED="Failed to obtain the license information.";
    public static final String GET_ESN_FAILED="Failed to obtain the ESN information.";
    /**
     * Separate from IMPORT_FILE_ISNULL, which covers an empty file rather than one that cannot be
     * found.
     */
    public static final String FILED_NOT_FOUND="License file not Found.";
    
}
