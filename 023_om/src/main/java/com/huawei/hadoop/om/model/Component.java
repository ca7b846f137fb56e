/*
 * Models one component for JAXB binding to a component element: identifiers and flags, the roles
 * it contains, the names it depends on, and its operational, health and configuration status.
 * Access is by field, so every non-static field is bound, and fields without annotations become
 * elements named after the field itself, not after their accessors. Status fields start at UNKNOWN
 * and configuration status at a fresh ConfigurationStatus, so a new or partly unmarshalled
 * component does not report null for them.
 */
package com.huawei.hadoop.om.model;

import com.huawei.hadoop.om.common.conf.ConfigurationStatus;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 服务实体，对应于actions.xml的<component>元素，与<topology>下<components>元素下的<component>结构相同
 */
@XmlRootElement(name = "component")
@XmlAccessorType(XmlAccessType.FIELD)
public class Component {
  private int id;
  private String name;
  private String codename;
  private String description;
  private boolean configsExportable;
  /**
   * Bound as an element named type, after the field name, even though its accessors are
   * getServiceType and setServiceType.
   */
  private ServiceType type;
  private boolean necessary;
  private boolean operationMyself = false;
  private boolean isRestarted = false;
  
  public boolean isOperationMyself() {
    return operationMyself;
  }

  public void setOperationMyself(boolean operationMyself) {
    this.operationMyself = operationMyself;
  }

  /**
   * Written as a roles wrapper holding one role element per entry; the field is null until it is
   * set, unmarshalled or first read through getRoleList.
   */
  @XmlElementWrapper(name = "roles")
  @XmlElement(name = "role")
  private ArrayList<Role> roleList;

  /**
   * The wrapper and each entry both use the element name dependencies, so two names appear as one
   * dependencies element holding two dependencies elements.
   */
  @XmlElementWrapper(name = "dependencies")
  @XmlElement(name = "dependencies")
  private ArrayList<String> dependencies;



  @XmlElement(name = "entityState")
  private EntityState operationalStatus = EntityState.UNKNOWN;
  @XmlElement(name = "healthStatus")
  private EntityHealthState healthStatus = EntityHealthState.UNKNOWN;
  
  @XmlElement(name = "configurationStatus")
  private ConfigurationStatus configStatus = new ConfigurationStatus();
  private boolean isInstalled = false;
  private boolean isModifyPwd = false;

  public boolean isNecessary() {
    return necessary;
  }

  public void setNecessary(boolean necessary) {
    this.necessary = necessary;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * On the first call with no list set, creates and stores an empty list, so callers can add roles
   * directly; getDependencies has no such step and can return null.
   */
  public ArrayList<Role> getRoleList() {
    if (roleList == null) {
      roleList = new ArrayList<Role>();
    }
    return roleList;
  }

  public void setRoleList(ArrayList<Role> roleList) {
    this.roleList = roleList;
  }

  public ArrayList<String> getDependencies() {
    return dependencies;
  }

  public void setDependencies(ArrayList<String> dependencies) {
    this.dependencies = dependencies;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    // Covers only name, description, roles, dependencies and isModifyPwd; id, codename, the other
    // flags and the status fields are left out.
    return "Component [name=" + name + ", description=" + description 
        + ", roleList=" + roleList + ", dependencies=" + dependencies+",isModifyPwd="+isModifyPwd + " ]";
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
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

  public boolean isConfigsExportable() {
    return configsExportable;
  }

  public void setConfigsExportable(boolean configsExportable) {
    this.configsExportable = configsExportable;
  }

  public static enum ServiceType {
    SERVICE, NON_SERVICE;
  }

  public ServiceType getServiceType() {
    return type;
  }

  public void setServiceType(ServiceType type) {
    this.type = type;
  }
  
  public EntityHealthState getHealthStatus() {
    return healthStatus;
  }
  
  public void setHealthStatus(EntityHealthState healthStatus) {
    this.healthStatus = healthStatus;
  }
  
  public ConfigurationStatus getConfigStatus() {
    return configStatus;
  }

  public void setConfigStatus(ConfigurationStatus configStatus) {
    this.configStatus = configStatus;
  }
  
  public boolean isInstalled() {
    return isInstalled;
  }

  public void setInstalled(boolean isInstalled) {
    this.isInstalled = isInstalled;
  }

  public boolean isRestarted() {
      return isRestarted;
  }

  public void setRestarted(boolean isRestarted) {
      this.isRestarted = isRestarted;
  }
  
  public boolean isModifyPwd() {
    return isModifyPwd;
  }

  public void setModifyPwd(boolean isModifyPwd) {
    this.isModifyPwd = isModifyPwd;
  }
}
