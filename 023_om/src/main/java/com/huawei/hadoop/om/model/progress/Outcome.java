/*
 * Pairs a list of nodes with a list of roles, marshaled as <node-infos>/<node-info> and
 * <roles>/<role>. It has no root element, so it is only written nested, as in
 * StepExecutionProgress's success and failure lists, where Step.updateFailureDetail reads its node
 * names.
 */
package com.huawei.hadoop.om.model.progress;

import com.huawei.hadoop.om.model.Node;
import com.huawei.hadoop.om.model.Role;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class Outcome implements Serializable {
  private static final long serialVersionUID = 1L;

  @XmlElementWrapper(name = "node-infos")
  @XmlElement(name = "node-info")
  private ArrayList<Node> nodeInfos;

  @XmlElementWrapper(name = "roles")
  @XmlElement(name = "role")
  private ArrayList<Role> roles;

  public ArrayList<Role> getRoles() {
    return roles;
  }

  public void setRoles(ArrayList<Role> roles) {
    this.roles = roles;
  }

  public ArrayList<Node> getNodeInfos() {
    return nodeInfos;
  }

  public void setNodeInfos(ArrayList<Node> nodeInfos) {
    this.nodeInfos = nodeInfos;
  }

  @Override
  public String toString() {
    return "Outcome [nodeInfos=" + nodeInfos + ", roles=" + roles + "]";
  }
}
