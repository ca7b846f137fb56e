/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode maps it to
 * ERR_ROLE_NUM_LIMIT (-103).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class RoleNumberLimitException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public RoleNumberLimitException(String message)
    {
        super(message);
    }

}
