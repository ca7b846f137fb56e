/*
 * Describes one monitored service: its name, its own monitor configuration groups and a list of
 * per-role configurations. It sits between MonitorConfigurations, which clones it, and
 * MonitorRoleConfigurations, which it clones. clone gives the copy new group and role lists whose
 * entries are clones of the originals, so the recursion reaches each role's groups as well.
 */
package com.huawei.hadoop.om.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorService")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorServiceConfigurations implements Cloneable{
    @XmlElement(name = "name")
    private String serviceName;

    @XmlElementWrapper(name = "monitor-configuration-groups")
    @XmlElement(name = "monitor-configuration-group")
    private ArrayList<MonitorGroupDefinition> groups;

    @XmlElementWrapper(name = "monitorRoles")
    @XmlElement(name = "monitorRole")
    private ArrayList<MonitorRoleConfigurations> roleConfigs;

    public MonitorServiceConfigurations()
    {

    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public ArrayList<MonitorGroupDefinition> getGroups()
    {
        return groups;
    }

    public void setGroups(ArrayList<MonitorGroupDefinition> groups)
    {
        this.groups = groups;
    }

    public ArrayList<MonitorRoleConfigurations> getRoleConfigs()
    {
        return roleConfigs;
    }

    public void setRoleConfigs(ArrayList<MonitorRoleConfigurations> roleConfigs)
    {
        this.roleConfigs = roleConfigs;
    }

    @Override
    public String toString()
    {
        return "MonitorServiceConfigurations: serviceName=" + serviceName;
    }

    @Override
    public MonitorServiceConfigurations clone() throws CloneNotSupportedException
    {
        // super.clone copies only references, so the two lists below replace the shared ones
        // before any entry is copied.
        MonitorServiceConfigurations configs = (MonitorServiceConfigurations) super.clone();
        ArrayList<MonitorGroupDefinition> groupList = new ArrayList<MonitorGroupDefinition>();
        ArrayList<MonitorRoleConfigurations> roleList = new ArrayList<MonitorRoleConfigurations>();
        configs.setGroups(groupList);
        configs.setRoleConfigs(roleList);
        // Each source list is handled on its own, and a null list leaves the matching copy list
        // empty rather than null. For example, a service with two groups and a null role list
        // clones to two cloned groups and an empty role list.
        if (null != getGroups())
        {
            for (MonitorGroupDefinition group : getGroups())
            {
                MonitorGroupDefinition tempGroup = group.clone();
                groupList.add(tempGroup);
            }
        }
        if (null != getRoleConfigs())
        {
            // A CloneNotSupportedException from any role or group clone stops the copy and reaches
            // the caller.
            for (MonitorRoleConfigurations role : getRoleConfigs())
            {
                MonitorRoleConfigurations tempRole = role.clone();
                roleList.add(tempRole);
            }
        }
        return configs;
    }

}
