/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to ERR_ROLE_EXIST
 * (-102).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class RoleExistException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public RoleExistException(String message)
    {
        super(message);
    }
}
