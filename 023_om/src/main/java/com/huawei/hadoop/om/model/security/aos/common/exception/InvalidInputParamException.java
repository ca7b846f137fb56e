/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to
 * ERR_INVALID_INPUT_PARAM (-1).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class InvalidInputParamException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public InvalidInputParamException(String message)
    {
        super(message);
    }
}
