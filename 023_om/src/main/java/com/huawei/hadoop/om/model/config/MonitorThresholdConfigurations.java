/*
 * Root of the monitor threshold tree: a list of MonitorConfigurations, one per monitor type, each
 * nesting services, roles and groups. clone copies the whole tree by cloning each type, which
 * clones its services, which in turn clone their groups and roles.
 */
package com.huawei.hadoop.om.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 集群阈值配置类
 * 
 *
 */
@XmlRootElement(name = "monitorThreshold")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdConfigurations implements Cloneable {
	@XmlElementWrapper(name = "monitorType-configurations")
	@XmlElement(name = "monitorType-configuration")
	private ArrayList<MonitorConfigurations> monitorTypes;

	public MonitorThresholdConfigurations() {

	}

	public ArrayList<MonitorConfigurations> getMonitorTypes() {
		return monitorTypes;
	}

	public void setMonitorTypes(ArrayList<MonitorConfigurations> monitorTypes) {
		this.monitorTypes = monitorTypes;
	}

	@Override
	public String toString() {
		// This is fixed text with none of the contents, so logs show only the class name.
		return "MonitorThresholdConfigurations";
	}

	@Override
	public MonitorThresholdConfigurations clone()
			throws CloneNotSupportedException {
		MonitorThresholdConfigurations configs = (MonitorThresholdConfigurations) super
				.clone();
		// The list is filled before it is attached. A null source list still ends as an empty list
		// in the copy.
		ArrayList<MonitorConfigurations> typeList = new ArrayList<MonitorConfigurations>();

		if (null != getMonitorTypes()) {
			for (MonitorConfigurations type : getMonitorTypes()) {
				MonitorConfigurations tempType = type.clone();
				typeList.add(tempType);
			}
		}
		configs.setMonitorTypes(typeList);
		return configs;
	}
}
