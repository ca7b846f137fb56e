/*
 * Models one role instance for JAXB binding: its name, owning node, action, id, role and service
 * names, web UI address, status values, cluster id and pair name. Access is by field, so every
 * non-static field is bound, and isServiceRole and clusterId appear as elements named after the
 * fields. Operational and health status default to UNKNOWN, HA status to NONE and configuration
 * status to a fresh object, so these stay non-null until a setter passes null.
 */
package com.huawei.hadoop.om.model;

import com.huawei.hadoop.om.common.conf.ConfigurationStatus;
import com.huawei.hadoop.om.common.process.ProcessHAState;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 角色实例实体，对应于actions.xml的<roleinstance>元素，与<topology>下<components>元素下的<component>下
 * <roles> 元素下的 <role> 元素下<roleinstances> 元素下的 <roleinstance>结构相同
 */
@XmlRootElement(name = "roleInstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstance implements Serializable {
  private static final long serialVersionUID = 1L;
private String name;
	private String codename;

	private Node node;

	private Action action;
	
	private String id;

	@XmlElement(name = "entityState")
	private EntityState operationalStatus = EntityState.UNKNOWN;
	@XmlElement(name = "healthStatus")
	private EntityHealthState healthStatus = EntityHealthState.UNKNOWN;
	
	@XmlElement(name = "haStatus")
	private ProcessHAState haStatus = ProcessHAState.NONE;
	
	/**
	 * Each instance builds its own ConfigurationStatus, so two instances share one only if a
	 * setter assigns the same object.
	 */
	@XmlElement(name = "configurationStatus")
  private ConfigurationStatus configStatus = new ConfigurationStatus();

	private String roleName;
	
	private String serviceName;
	private String webUIAddress;

	/**
	 * Starts true, and clusterId below starts at -1, until their setters run.
	 */
	private boolean isServiceRole = true;
	private int clusterId = -1;
	
	/**
	 * Role.getPairs groups instances by this name; a null or empty value keeps the instance out of
	 * every pair, and only the first instance of each node is read there.
	 */
	private String pairName;
	
  public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "RoleInstance [name=" + name + ", node=" + node
				+ "]";
	}

	public EntityState getOperationalStatus() {
		return operationalStatus;
	}

	public void setOperationalStatus(EntityState operationalStatus) {
		this.operationalStatus = operationalStatus;
	}

	public String getCodename() {
		return codename;
	}

	public void setCodename(String codename) {
		this.codename = codename;
	}

  public static long getSerialversionuid() {
    return serialVersionUID;
  }
  
  public EntityHealthState getHealthStatus() {
    return healthStatus;
  }

  public void setHealthStatus(EntityHealthState healthStatus) {
    this.healthStatus = healthStatus;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }
  
  public ProcessHAState getHaStatus() {
    return haStatus;
  }

  public void setHaStatus(ProcessHAState haStatus) {
    this.haStatus = haStatus;
  }
  
  
  public String getWebUIAddress() {
    return webUIAddress;
  }

  public void setWebUIAddress(String webUIAddress) {
    this.webUIAddress = webUIAddress;
  }
  
  public ConfigurationStatus getConfigStatus() {
    return configStatus;
  }

  public void setConfigStatus(ConfigurationStatus configStatus) {
    this.configStatus = configStatus;
  }
  
  public String getServiceName() {
    return serviceName;
  }

  public boolean isServiceRole() {
		return isServiceRole;
	}

  public void setServiceName(String servicename) {
		this.serviceName = servicename;
	}

  public void setServiceRole(boolean isServiceRole) {
		this.isServiceRole = isServiceRole;
	}

  public int getClusterId() {
    return clusterId;
  }

  public void setClusterId(int clusterId) {
    this.clusterId = clusterId;
  }

  public String getPairName() {
    return pairName;
  }

  public void setPairName(String pairName) {
    this.pairName = pairName;
  }
}
