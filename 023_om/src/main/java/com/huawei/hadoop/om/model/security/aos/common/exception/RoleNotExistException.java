/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to
 * ERR_ROLE_NOT_EXIST (-104).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class RoleNotExistException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    
    public RoleNotExistException(String message)
    {
        super(message);
    }

}
