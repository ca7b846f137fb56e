/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to
 * ERR_INVALID_ROLE_DESCRIPTION (-101).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class InvalidRoleDescriptionException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public InvalidRoleDescriptionException(String message)
    {
        super(message);
    }
}
