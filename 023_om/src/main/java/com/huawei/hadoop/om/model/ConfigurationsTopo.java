/*
 * Root of the services document: each service child element, with no wrapper around them, becomes
 * one ServiceConfigurations entry. The list is handed out and replaced by reference, so it is null
 * until it is set or filled.
 */
package com.huawei.hadoop.om.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "services")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationsTopo {
  @XmlElement(name = "service")
  private ArrayList<ServiceConfigurations> serviceConfigurationsList;

  public ArrayList<ServiceConfigurations> getServiceConfigurationsList() {
    return serviceConfigurationsList;
  }

  public void setServiceConfigurationsList(
      ArrayList<ServiceConfigurations> serviceConfigurationsList) {
    this.serviceConfigurationsList = serviceConfigurationsList;
  }  
}
