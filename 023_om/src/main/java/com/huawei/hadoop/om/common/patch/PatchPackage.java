/*
 * JAXB record of one patch package: its name, status, install time and the name of the package it
 * follows. Field access also binds prePackageName as an element of that name, even though it has
 * no XmlElement annotation. Defaults give an empty name, UNAVILABLE status, zero time and an empty
 * predecessor, so an unmarshalled instance keeps these values for any element that is absent.
 */
package com.huawei.hadoop.om.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patchpackage")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchPackage {
  
  @XmlElement(name = "packageName")
  private String packageName = "";
  
  @XmlElement(name = "entityState")
  private PackageStatus status = PackageStatus.UNAVILABLE;
  
  @XmlElement(name = "installedTime")
  private long installedTime = 0;
  
  private String prePackageName = "";
  
  public PatchPackage()
  {
    
  }
  
  /**
   * Leaves installedTime at zero.
   */
  public PatchPackage(String packageName, String prePackageName, PackageStatus status)
  {
    this.packageName = packageName;
    this.prePackageName = prePackageName;
    this.status = status;
  }
  
  /**
   * Fills every field; its parameter order differs from the three-argument form.
   */
  public PatchPackage(String packageName, PackageStatus status,
                      long installedTime, String prePackageName)
  {
    this.packageName = packageName;
    this.status = status;
    this.installedTime = installedTime;
    this.prePackageName = prePackageName;
  }
  
  public long getInstalledTime()
  {
    return installedTime;
  }
  
  public void setInstalledTime(long installedTime)
  {
    this.installedTime = installedTime;
  }
  
  public String getPackageName()
  {
    return packageName;
  }
  

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }
  
  public PackageStatus getStatus()
  {
    return status;
  }
  
  public void setStatus(PackageStatus status)
  {
    this.status = status;
  }

  public String getPrePackageName() {
    return prePackageName;
  }

  public void setPrePackageName(String prePackageName) {
    this.prePackageName = prePackageName;
  }
}
