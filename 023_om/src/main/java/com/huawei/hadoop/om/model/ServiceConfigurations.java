/*
 * Holds the configuration upload for one service, one of the entries under the services root in
 * ConfigurationsTopo: the service name as an attribute, class configurations that apply
 * service-wide, and one RoleConfigurations per role. Class configurations can therefore appear at
 * service, role and role-instance level. Lists are passed by reference with no default, so the
 * getters may return null.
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
 * 服务配置实体，对应于配置信息上传接口xml中<service>元素的结构相同
 */
@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceConfigurations {
  /**
   * Read from the name attribute of the service element; roles arrive as role elements inside a
   * roles wrapper.
   */
  @XmlAttribute(name = "name")
  private String serviceName;
  // <service>下的<class>元素
  @XmlElementWrapper(name = "classes")
  @XmlElement(name = "class")
  private ArrayList<ClassConfigurations> classConfigurationsList;
  // <service>下<roles>元素
  @XmlElementWrapper(name = "roles")
  @XmlElement(name = "role")
  private ArrayList<RoleConfigurations> roleConfigurationsList;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public ArrayList<ClassConfigurations> getClassConfigurationsList() {
    return classConfigurationsList;
  }

  public void setClassConfigurationsList(
      ArrayList<ClassConfigurations> classConfigurationsList) {
    this.classConfigurationsList = classConfigurationsList;
  }

  public ArrayList<RoleConfigurations> getRoleConfigurationsList() {
    return roleConfigurationsList;
  }

  public void setRoleConfigurationsList(
      ArrayList<RoleConfigurations> roleConfigurationsList) {
    this.roleConfigurationsList = roleConfigurationsList;
  }

}
