/*
 * Top of the component configuration tree for XML: a list of ComponentConfigurations, each holding
 * its roles and their instances, plus one boolean flag named restartAffectedComponents.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationsSummary implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "restartAffectedComponents")
	private boolean restartAffectedComponents;

	@XmlElementWrapper(name = "components")
	@XmlElement(name = "component")
	private List<ComponentConfigurations> components;

	public ConfigurationsSummary() {

	}

	public List<ComponentConfigurations> getComponents() {
		return components;
	}

	public void setComponents(List<ComponentConfigurations> components) {
		this.components = components;
	}

	@Override
	public String toString() {
		// Only the component list appears in this text; each component prints its own nested
		// lists.
		return "ConfigurationsSummary [components=" + components + "]";
	}

	public boolean isRestartAffectedComponents() {
		return restartAffectedComponents;
	}

	public void setRestartAffectedComponents(boolean restartAffectedComponents) {
		this.restartAffectedComponents = restartAffectedComponents;
	}

}
