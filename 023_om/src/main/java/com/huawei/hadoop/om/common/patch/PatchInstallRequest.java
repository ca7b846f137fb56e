/*
 * JAXB request body naming the patch package to install, together with a user name and password.
 * Each field maps to an element of the same name under patchInstallRequest, and each getter and
 * setter only reads or writes its field.
 */
package com.huawei.hadoop.om.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patchInstallRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchInstallRequest {
  
  @XmlElement(name = "patchPackageName")
  private String patchPackageName;
  
  @XmlElement(name = "userName")
  private String userName;
  
  @XmlElement(name = "password")
  private String password;
  
  public String getPassword()
  {
    return password;
  }
  
  public String getPatchPackageName()
  {
    return patchPackageName;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public void setPatchPackageName(String patchPackageName)
  {
    this.patchPackageName = patchPackageName;
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
}
