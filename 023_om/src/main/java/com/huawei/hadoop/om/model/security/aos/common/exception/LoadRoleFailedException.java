/*
 * Checked exception carrying only a message; ReturnCode.getReturnCode has no case for it, so it
 * gives ERR_UNKNOWN_ERR (-99).
 */
package com.huawei.hadoop.om.model.security.aos.common.exception;

public class LoadRoleFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LoadRoleFailedException(String message)
    {
        super(message);
    }
}
