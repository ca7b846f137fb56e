/*
 * Holds the configuration upload for one role within a service: the role name as an attribute,
 * class configurations that apply to the whole role, and per-instance configurations. Each
 * per-instance entry is a RoleInstanceConfigurations that carries its own classes, so class
 * settings can be given at both role and instance level. Lists are stored and returned by
 * reference with no defaults, so any getter may return null.
 */
package com.huawei.hadoop.om.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 服务角色配置实体，对应于配置信息上传接口xml中service下<role>元素的结构相同
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleConfigurations {
  /**
   * Read from and written to the name attribute of the role element rather than a child element.
   */
  @XmlAttribute(name = "name")
  private String roleName;
  // role下<class>元素
  @XmlElementWrapper(name = "classes")
  @XmlElement(name = "class")
  private ArrayList<ClassConfigurations> classConfigurationsList;

  // role下<roleinstances>元素
  @XmlElementWrapper(name = "roleinstances")
  @XmlElement(name = "roleinstance")
  private ArrayList<RoleInstanceConfigurations> roleInstanceConfigurationsList;

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public ArrayList<ClassConfigurations> getClassConfigurationsList() {
    return classConfigurationsList;
  }

  public void setClassConfigurationsList(
      ArrayList<ClassConfigurations> classConfigurationsList) {
    this.classConfigurationsList = classConfigurationsList;
  }

  public ArrayList<RoleInstanceConfigurations> getRoleInstanceConfigurationsList() {
    return roleInstanceConfigurationsList;
  }

  public void setRoleInstanceConfigurationsList(
      ArrayList<RoleInstanceConfigurations> roleInstanceConfigurationsList) {
    this.roleInstanceConfigurationsList = roleInstanceConfigurationsList;
  }

}
