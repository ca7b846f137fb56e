/*
 * Holds the configuration upload for one role instance: its name as an attribute and, under a
 * classes wrapper, the class configurations that apply to that instance alone. It is the lowest
 * level of the tree that ServiceConfigurations and RoleConfigurations build above it.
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
 * 服务角色实例配置实体，对应于配置信息上传接口xml中role下<roleinstance>元素的结构相同
 */
@XmlRootElement(name = "roleinstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstanceConfigurations {

  /**
   * Taken from the name attribute of the roleinstance element; the list getter returns the stored
   * field, which is null when nothing was set.
   */
  @XmlAttribute(name = "name")
  private String roleInstanceName;

  // class配置
  @XmlElementWrapper(name = "classes")
  @XmlElement(name = "class")
  private ArrayList<ClassConfigurations> classConfigurationsList;

  public String getRoleInstanceName() {
    return roleInstanceName;
  }

  public void setRoleInstanceName(String roleInstanceName) {
    this.roleInstanceName = roleInstanceName;
  }

  public ArrayList<ClassConfigurations> getClassConfigurationsList() {
    return classConfigurationsList;
  }

  public void setClassConfigurationsList(
      ArrayList<ClassConfigurations> classConfigurationsList) {
    this.classConfigurationsList = classConfigurationsList;
  }

}
