/*
 * Lifecycle states of a software package; PatchPackage starts at UNAVILABLE, and JAXB marshals
 * each value by its constant name.
 */
package com.huawei.hadoop.om.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 软件包状态枚举类
 *
 */
@XmlRootElement(name = "packageStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public enum PackageStatus {

    INSTALLED, INSTALLING, INSTALL_FAILED, UNINSTALL_FAILED, UNINSTALLING, UNAVILABLE

}
