/*
 * Wraps the outcome of adding, changing or deleting a role for XML output under
 * role_operation_response, with the role written as a role element. It is built from an operation
 * result, from a bare code with no role, or empty with code 0.
 */
package com.huawei.hadoop.om.model.security.aos.role.response;

import com.huawei.hadoop.om.model.security.aos.role.Role;
import com.huawei.hadoop.om.model.security.aos.role.result.RoleOperationResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 角色添加、修改和删除调用后的响应。
 */
@XmlRootElement(name = "role_operation_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleOperationResponse
{
    /**
     * 操作成功该值为0
     */
    private int returnCode;
    
    /**
     * 返回的角色信息
     */
    @XmlElement(name = "role")
    private Role role;
    
    public RoleOperationResponse()
    {
        this.returnCode = 0;
        this.role = null;
    }
    
    /**
     * @param result
     *            集群操作结果
     */
    public RoleOperationResponse(RoleOperationResult result)
    {
        // With no result there is no role to return, so only the code is set.
        if (null == result)
        {
            // internal error code
            this.returnCode = -2;
            this.role = null;
        }
        else
        {
            this.returnCode = result.getReturnCode();
            this.role = result.getRole();
        }
    }
    
    /**
     * Used when only a status code is known; the role stays null.
     */
    public RoleOperationResponse(int retCode)
    {
        this.returnCode = retCode;
        this.role = null;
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
