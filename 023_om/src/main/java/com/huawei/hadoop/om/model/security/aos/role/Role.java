/*
 * Joins a role's descriptive information with its permissions and binds them to the XML element
 * role, using the child element names role_information and role_permission.
 */
package com.huawei.hadoop.om.model.security.aos.role;

import com.huawei.hadoop.om.model.security.aos.permission.RolePermission;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * role struct
 * 
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class Role
{
    // information
    @XmlElement(name = "role_information")
    private RoleInformation roleInfo = null;

    // role permission
    @XmlElement(name = "role_permission")
    private RolePermission rolePerm = null;

    /**
     * Clone role.
     * 
     * @return the role
     */
    public Role cloneRole()
    {
        // The copy receives only roleInfo, produced by RoleInformation.cloneInfor, and its
        // rolePerm stays null. roleInfo must be non-null here, otherwise the call throws
        // NullPointerException.
        Role cloneRole = new Role();
        cloneRole.roleInfo = roleInfo.cloneInfor();
        return cloneRole;
    }

    public RoleInformation getRoleInfo()
    {
        return roleInfo;
    }

    public void setRoleInfo(RoleInformation roleInfo)
    {
        this.roleInfo = roleInfo;
    }

    public RolePermission getRolePerm()
    {
        return rolePerm;
    }

    public void setRolePerm(RolePermission rolePerm)
    {
        this.rolePerm = rolePerm;
    }

}
