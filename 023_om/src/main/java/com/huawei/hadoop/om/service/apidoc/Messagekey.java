package com.huawei.hadoop.om.service.apidoc;

/**
 * Message key enum class for exception.
 *
 */
public enum Messagekey {

    /**
     * Sample error message.
     */
    SAMPLE_ERRORMESSAGE("Sample error message.");

    /**
     * Message for key.
     */
    private String message;

    /**
     *
     * Constructor to assign message to enum.
     *
     */
    Messagekey(String message) {
        // The text is fixed for each constant when the enum class is initialised.
        this.message = message;
    }

    /**
     *
     * This method returns message for the passed key.
     *
     * @return String
     *
     */
    public String getMessage() {
        // Returns the constant's text unchanged. There is no lookup or formatting.
        return this.message;
    }

}
