/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to
 * ERR_INVALID_ROLE_NAME (-100).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class InvalidRoleNameException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public InvalidRoleNameException(String message)
    {
        super(message);
    }
}
