/*
 * Holds the return code and role from a role add, change or delete, which RoleOperationResponse
 * copies into its XML reply.
 */
package com.huawei.hadoop.om.model.security.aos.role.result;

import com.huawei.hadoop.om.model.security.aos.role.Role;

/**
 * 角色添加、修改和删除的操作结果。
 */
public class RoleOperationResult
{
    
    /**
     * 操作成功该值为0
     */
    private int returnCode = 0;
    
    /**
     * 操作对应的角色对象
     */
    private Role role = null;
    
    /**
     * The role is stored by reference and may be null.
     */
    public RoleOperationResult(int returnCode, Role role)
    {
        this.returnCode = returnCode;
        this.role = role;
    }
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
    public Role getRole()
    {
        return role;
    }
    
    public void setRole(Role role)
    {
        this.role = role;
    }
    
}
