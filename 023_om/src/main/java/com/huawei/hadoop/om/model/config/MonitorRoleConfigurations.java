/*
 * Holds one monitored role's name and its monitor configuration groups, and is nested inside
 * MonitorServiceConfigurations. clone gives a copy with its own group list, filled by cloning each
 * group, so the copy's list can change without touching the original's.
 */
package com.huawei.hadoop.om.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Role配置类，记录Role配置
 * 
 */
@XmlRootElement(name = "monitorRole")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorRoleConfigurations implements Cloneable {

	/**
	 * 角色名
	 */
	@XmlElement(name = "name")
	private String roleName;

	/**
	 * 监控组定义集合
	 */
	@XmlElementWrapper(name = "monitor-configuration-groups")
	@XmlElement(name = "monitor-configuration-group")
	private ArrayList<MonitorGroupDefinition> groups;

	public MonitorRoleConfigurations() {

	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public ArrayList<MonitorGroupDefinition> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<MonitorGroupDefinition> groups) {
		this.groups = groups;
	}

	@Override
	public String toString() {
		return "MonitorRoleConfigurations: roleName=" + roleName;
	}

	@Override
	public MonitorRoleConfigurations clone() throws CloneNotSupportedException {
		// This makes a shallow copy first: roleName is shared, and the groups reference is
		// replaced by the new list below.
		MonitorRoleConfigurations configs = (MonitorRoleConfigurations) super
				.clone();
		ArrayList<MonitorGroupDefinition> groupList = new ArrayList<MonitorGroupDefinition>();
		configs.setGroups(groupList);
		// A null group list becomes an empty list in the copy. A null entry would throw
		// NullPointerException, and an exception from a group clone propagates to the caller.
		if (null != getGroups()) {
			for (MonitorGroupDefinition group : getGroups()) {
				MonitorGroupDefinition tempGroup = group.clone();
				groupList.add(tempGroup);
			}
		}
		return configs;
	}
}
