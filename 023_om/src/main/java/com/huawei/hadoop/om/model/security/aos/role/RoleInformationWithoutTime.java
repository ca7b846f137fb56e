/*
 * Holds the same role information as RoleInformation except the creation time, bound to the XML
 * element role_information_without_time. RoleWithoutTime nests it and calls its cloneInfor.
 */
package com.huawei.hadoop.om.model.security.aos.role;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * role information
 * 
 */

@XmlRootElement(name = "role_information_without_time")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInformationWithoutTime
{
    // role name
    private String name = "";

    // description for user
    private String description = "";

    // default role or not
    @XmlElement(required = false)
    private boolean defaultFlag = false;

    // identity list
    @XmlElement(required = false)
    private UsersAndGroups usersAndGroups = new UsersAndGroups();

    /**
     * Clone infor.
     * 
     * @return the role information without time
     */
    public RoleInformationWithoutTime cloneInfor()
    {
        // As in RoleInformation.cloneInfor, a null name or description becomes "" in the copy. For
        // example, a source whose description is null yields a copy whose description is "".
        RoleInformationWithoutTime cloneRoleInfo = new RoleInformationWithoutTime();
        if (null != name)
        {
            cloneRoleInfo.name = name;
        }
        else
        {
            cloneRoleInfo.name = "";
        }
        if (null != description)
        {
            cloneRoleInfo.description = description;
        }
        else
        {
            cloneRoleInfo.description = "";
        }
        // A null usersAndGroups is not carried over; the copy keeps the UsersAndGroups that its
        // own initializer created. Otherwise the copy gets the result of cloneUsersAndGroups.
        if (null != usersAndGroups)
        {
            cloneRoleInfo.usersAndGroups = usersAndGroups.cloneUsersAndGroups();
        }
        // defaultFlag is a primitive, so assignment copies its value, and there is no time field
        // to copy.
        cloneRoleInfo.defaultFlag = defaultFlag;
        return cloneRoleInfo;
    }

    /**
     * Returns false when the optional element was absent from the XML, since that is the field's
     * default.
     */
    public boolean getDefaultFlag()
    {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public UsersAndGroups getUsersAndGroups()
    {
        return usersAndGroups;
    }

    public void setUsersAndGroups(UsersAndGroups usersAndGroups)
    {
        this.usersAndGroups = usersAndGroups;
    }
}
