/*
 * Defines the integer status codes placed in responses and maps a caught exception to one of them.
 * getReturnCode tests the exception against seven exception classes in turn and falls back to
 * ERR_UNKNOWN_ERR for anything else. The codes are grouped by range: 0 for success, -1, -2 and -99
 * for general errors, -100 to -105 for role errors, and -151 to -154 for data access errors.
 */
package com.huawei.hadoop.om.model.security.aos.common;

import com.huawei.hadoop.om.model.security.aos.common.exception.InnerErrorException;
import com.huawei.hadoop.om.model.security.aos.common.exception.InvalidInputParamException;
import com.huawei.hadoop.om.model.security.aos.common.exception.InvalidRoleDescriptionException;
import com.huawei.hadoop.om.model.security.aos.common.exception.InvalidRoleNameException;
import com.huawei.hadoop.om.model.security.aos.common.exception.RoleExistException;
import com.huawei.hadoop.om.model.security.aos.common.exception.RoleNotExistException;
import com.huawei.hadoop.om.model.security.aos.common.exception.RoleNumberLimitException;

public class ReturnCode
{
    public static final int OPERATION_SUCCESS = 0;
    public static final int ERR_INVALID_INPUT_PARAM = -1;
    public static final int ERR_INNER_ERR = -2;
    public static final int ERR_UNKNOWN_ERR = -99;
    
    public static final int ERR_INVALID_ROLE_NAME = -100;
    public static final int ERR_INVALID_ROLE_DESCRIPTION = -101;
    public static final int ERR_ROLE_EXIST = -102;
    public static final int ERR_ROLE_NUM_LIMIT = -103;
    public static final int ERR_ROLE_NOT_EXIST = -104;
    public static final int ERR_DEFAULT_ROLE_NOT_SUPPORT = -105;
    
    public static final int ERR_INSERT_DATA = -151;
    public static final int ERR_UPDATE_DATA = -152;
    public static final int ERR_QUERY_DATA = -153;
    public static final int ERR_DELETE_DATA = -154;
    
    /**
     * None of the seven checked classes extends another, so the order of the tests does not change
     * the result. For example, a RoleExistException returns -102. Any other exception, including
     * LoadRoleFailedException, or a null argument, returns -99. This method never returns
     * ERR_DEFAULT_ROLE_NOT_SUPPORT or any of the -15x codes.
     */
    public static int getReturnCode(Exception e)
    {
        int statusCode = ERR_UNKNOWN_ERR;
        
        if (e instanceof InnerErrorException)
        {
            statusCode = ERR_INNER_ERR;
        }
        else if (e instanceof InvalidInputParamException)
        {
            statusCode = ERR_INVALID_INPUT_PARAM;
        }
        else if (e instanceof InvalidRoleDescriptionException)
        {
            statusCode = ERR_INVALID_ROLE_DESCRIPTION;
        }
        else if (e instanceof InvalidRoleNameException)
        {
            statusCode = ERR_INVALID_ROLE_NAME;
        }
        else if (e instanceof RoleExistException)
        {
            statusCode = ERR_ROLE_EXIST;
        }
        else if (e instanceof RoleNotExistException)
        {
            statusCode = ERR_ROLE_NOT_EXIST;
        }
        else if (e instanceof RoleNumberLimitException)
        {
            statusCode = ERR_ROLE_NUM_LIMIT;
        }
        
        return statusCode;
    }
}
