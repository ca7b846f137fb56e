/*
 * Carries a role information query's outcome to RoleInforQueryResponse, which reads the code,
 * total and list and counts the list itself.
 */
package com.huawei.hadoop.om.model.security.aos.role.result;

import com.huawei.hadoop.om.model.security.aos.role.RoleInformation;

import java.util.List;

/**
 * 角色信息查询结果。
 */
public class RoleInforQueryResult
{
    /**
     * 角色信息列表。
     */
    private List<RoleInformation> roleInformations;
    
    /**
     * 操作结果，成功返回0，失败返回错误码。
     */
    private int retCode;
    
    /**
     * Kept apart from the list size, since the response reports both the total and the entries
     * carried.
     */
    private int totalCount;

    /**
     * @param retCode 操作结果，成功返回0，失败返回错误码。
     */
    public RoleInforQueryResult(int retCode)
    {
        // totalCount is not set here and stays 0, so a result built only from a code reports zero
        // roles and no list.
        this.roleInformations = null;
        this.retCode = retCode;
    }
    
    /**
     * @param retCode 操作结果，成功返回0，失败返回错误码。
     * @param totalCount 角色总数。
     * @param roleInformations 角色信息列表。
     */
    public RoleInforQueryResult(int retCode, int totalCount, List<RoleInformation> roleInformations)
    {
        // The list reference is stored as given, not copied.
        this.retCode = retCode;
        this.totalCount = totalCount;
        this.roleInformations = roleInformations;
    }
    
    public List<RoleInformation> getRoleInformations()
    {
        return roleInformations;
    }
    
    public void setRoleInformations(List<RoleInformation> roleInformations)
    {
        this.roleInformations = roleInformations;
    }
    
    public int getRetCode()
    {
        return retCode;
    }
    
    public void setRetCode(int retCode)
    {
        this.retCode = retCode;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }

}
