/*
 * Holds fixed failure texts for certificate import, activation, upload and tar extraction as
 * string constants; several match word for word the messages of the CertResponse constants with
 * the same names.
 */
package com.huawei.hadoop.om.common.certificate;

/**
 * Certificate Error Message
 */
public interface CertErrorMessage {
    String IMPORT_CERTIFICATE_FAILED = "An error occurred when importing the certificate file.";
    String FILE_SIZE_TOO_LARGER =
            "Failed to import the certificate file because the size of the certificate file too larger.";
    String IMPORT_FILE_IS_EMPTY =
            "Failed to import the certificate file because the certificate file is empty.";
    String VALIDATE_CERTIFICATE_FAILED =
            "Failed to import the certificate file because of the certificate file verification failure.";
    String ACTIVE_CERTIFICATE_FAILED = "Failed to activate the certificate file.";
    /**
     * Unlike the other constants, the upload and unzip texts end without a period.
     */
    String FAILED_UPLOAD_CERT_FILE = "Failed to upload the certificate file";
    String UNABLE_UNZIP_TAR_FILE = "Unable to unzip the tar file";
}
