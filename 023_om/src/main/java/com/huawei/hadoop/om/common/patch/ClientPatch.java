/*
 * JAXB-mapped pair of a client patch version and its directory, bound through fields into a
 * clientPatch element whose child elements are named after the fields.
 */
package com.huawei.hadoop.om.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clientPatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientPatch {

  private String patchVersion;

  private String clientPatchDir;

  public String getPatchVersion() {
    return patchVersion;
  }

  public void setPatchVersion(String patchVersion) {
    this.patchVersion = patchVersion;
  }

  public String getClientPatchDir() {
    return clientPatchDir;
  }

  public void setClientPatchDir(String clientPatchDir) {
    this.clientPatchDir = clientPatchDir;
  }

}
