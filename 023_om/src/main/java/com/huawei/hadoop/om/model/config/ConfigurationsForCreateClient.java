/*
 * Bundles what is sent to create a client configuration: a list of configuration definitions plus
 * two plain strings. It is marshalled under the root element configurations, with the definitions
 * inside a configuration-definitions wrapper. Fields are bound directly, so no setter runs during
 * unmarshalling.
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
public class ConfigurationsForCreateClient implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElementWrapper(name = "configuration-definitions")
	@XmlElement(name = "configuration-definition")
	private List<ConfigurationDefinition> configurations;

	/**
	 * The field name differs from its XML element, which is dir.
	 */
	@XmlElement(name = "dir")
	private String compConfDir;

	@XmlElement(name = "stack")
	private String stack;

	public ConfigurationsForCreateClient() {
	}

	public List<ConfigurationDefinition> getConfigurations() {
		return configurations;
	}

	public void setConfigurations(List<ConfigurationDefinition> configurations) {
		this.configurations = configurations;
	}

	public String getCompConfDir() {
		return compConfDir;
	}

	public void setCompConfDir(String compConfDir) {
		this.compConfDir = compConfDir;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

}
