/*
 * Enumerates outcomes of certificate operations, each pairing a State with a message text. It
 * carries JAXB root-element and field-access annotations. Callers test isSuccess to separate the
 * one completed outcome from the failures, and read getMessage for the text.
 */
package com.huawei.hadoop.om.common.certificate;

import com.huawei.hadoop.om.common.data.State;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CertResponse")
@XmlAccessorType(XmlAccessType.FIELD) public enum CertResponse {
    /**
     * The only constant built with State.COMPLETE, so isSuccess is true here and false for every
     * other constant.
     */
    OPERATE_SUCCESS(State.COMPLETE, "Operate success"),
    READ_CERTIFICATE_FAILED(State.FAILED, "An error occurred when reading the certificate file."),
    IMPORT_CERTIFICATE_FAILED(State.FAILED, "An error occurred when importing the certificate file."),
    FILE_SIZE_TOO_LARGER(State.FAILED,
            "Failed to import the certificate file because the size of the certificate file too larger."),
    IMPORT_FILE_IS_EMPTY(State.FAILED,
            "Failed to import the certificate file because the certificate file is empty."),
    VALIDATE_CERTIFICATE_FAILED(State.FAILED,
            "Failed to import the certificate file because of the certificate file verification failure."),
    ACTIVE_CERTIFICATE_FAILED(State.FAILED, "Failed to activate the certificate file."),
    FAILED_UPLOAD_CERT_FILE(State.FAILED, "Failed to upload the certificate file"),
    UNABLE_UNZIP_TAR_FILE(State.FAILED, "Unable to unzip the tar file"),
    FAILED_GET_CERT_INFO(State.FAILED, "Failed to get cert file info"),
    PROVIDER_TYPE_NOT_SUPPORT(State.FAILED,
            "Provider supports a CertificateFactorySpi implementation for the specified type."),
    INVALID_CERTIFICATE_FILE(State.FAILED, "Invalid certificate file"),
    INVALID_KEYSTORE_FILE(State.FAILED, "Invalid keystore file"),
    CERTIFICATE_FILE_NOT_MATCH(State.FAILED, "key file and cert file not match"),
    CERTIFICATE_EXPIRED(State.FAILED, "Certificate has been expired"),
    CERTIFICATE_NOT_VALID(State.FAILED, "The certificate is not yet valid"),
    DISTRIBUTE_FILE_FAILED(State.FAILED,
        "Failed to connect to a node. Please check the network and try again.");

    private final State state;
    /**
     * Left non-final so that setMessage can replace it.
     */
    private String message;

    private CertResponse(State state, String message) {
        this.state = state;
        this.message = message;
    }

    public boolean isSuccess() {
        return State.COMPLETE.equals(state);
    }

    public String getMessage() {
        return message;
    }

    public State getSate() {
        return state;
    }

    /**
     * Each constant is a single shared instance, so a new text is seen by every later user of that
     * constant; the original text is not kept, so it cannot be restored from the enum itself.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
