/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to ERR_INNER_ERR
 * (-2).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class InnerErrorException extends Exception
{
    
    private static final long serialVersionUID = 4046517047810854242L;
    
    public InnerErrorException(String message)
    {
        super(message);
    }
    
}
