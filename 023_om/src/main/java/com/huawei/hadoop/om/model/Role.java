/*
 * Models one role of a component for JAXB binding to a role element: its nodes, actions,
 * dependency names, instance limits, health and operation summaries, status and pairing data.
 * Access is by field, so every non-static field is marshalled from its stored value rather than
 * through getters, including deployAll, step, stepMin and pairs, which are declared further down.
 * getNodeName and getPairs derive views from the node list, and getPairs also overwrites the
 * stored pairs with what it computes.
 */
package com.huawei.hadoop.om.model;

import com.huawei.hadoop.om.common.conf.ConfigurationStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * 组件角色实体，对应于actions.xml的<role>元素，与<topology>下<components>元素下的<component>下<roles>元素下的<role>结构相同
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class Role implements Serializable {
  private static final long serialVersionUID = 1L;

private String name;

  private String codename;

  private List<Node> nodes;

  private List<Action> actions;

  private ArrayList<String> dependencies;

  private int minInstances;

  private int maxInstances;
  
  private int instanceMinimality;
  
  private int instanceCount;

  /**
   * Both summaries start as empty lists, so their getters return non-null values unless a setter
   * passes null.
   */
  private List<CountEntry> healthSummary = new ArrayList<CountEntry>();
  private List<CountEntry> operationSummary = new ArrayList<CountEntry>();

  @XmlElement(name = "entityState")
  private EntityState operationalStatus = EntityState.UNKNOWN;
  
  @XmlElement(name = "configurationStatus")
  private ConfigurationStatus configStatus = new ConfigurationStatus();
  
  private String supportHA;
  private String linkGroup;
  private String mutexResource;
  
  public String getMutexResource() {
    return mutexResource;
  }

  public void setMutexResource(String mutexResource) {
    this.mutexResource = mutexResource;
  }

  public String getLinkGroup() {
    return linkGroup;
  }

  public void setLinkGroup(String linkGroup) {
    this.linkGroup = linkGroup;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Node> getNodes() {
    return nodes;
  }

  public void setNodes(List<Node> nodes) {
    this.nodes = nodes;
  }

  public ArrayList<String> getDependencies() {
    return dependencies;
  }

  public void setDependencies(ArrayList<String> dependencies) {
    this.dependencies = dependencies;
  }

  public List<Action> getActions() {
    return actions;
  }

  public void setActions(List<Action> actions) {
    this.actions = actions;
  }

  @Override
  public String toString() {
    return "Role [name=" + name + ", nodes=" + nodes
        + ", dependencies=" + dependencies + "]";
  }

  public EntityState getOperationalStatus() {
    return operationalStatus;
  }

  public void setOperationalStatus(EntityState operationalStatus) {
    this.operationalStatus = operationalStatus;
  }
  
  public ConfigurationStatus getConfigStatus() {
    return configStatus;
  }

  public void setConfigStatus(ConfigurationStatus configStatus) {
    this.configStatus = configStatus;
  }
  
  public int getMinInstances() {
    return minInstances;
  }

  public void setMinInstances(int minInstances) {
    this.minInstances = minInstances;
  }

  public int getMaxInstances() {
    return maxInstances;
  }

  public void setMaxInstances(int maxInstances) {
    this.maxInstances = maxInstances;
  }

  public String getCodename() {
      return codename;
  }

  public void setCodename(String codename) {
      this.codename = codename;
  }

  public int getInstanceMinimality() {
    return instanceMinimality;
  }

  public void setInstanceMinimality(int instanceMinimality) {
    this.instanceMinimality = instanceMinimality;
  }

  public int getInstanceCount() {
    return instanceCount;
  }

  public void setInstanceCount(int instanceCount) {
    this.instanceCount = instanceCount;
  }

  public static long getSerialversionuid() {
    return serialVersionUID;
  }
  
  public String getSupportHA() {
    return supportHA;
  }

  public void setSupportHA(String supportHA) {
    this.supportHA = supportHA;
  }

  public List<CountEntry> getHealthSummary() {
    return healthSummary;
  }

  public void setHealthSummary(List<CountEntry> healthSummary) {
    this.healthSummary = healthSummary;
  }

  public List<CountEntry> getOperationSummary() {
    return operationSummary;
  }

  public void setOperationSummary(List<CountEntry> operationSummary) {
    this.operationSummary = operationSummary;
  }

  /**
   * Returns null, not an empty list, when nodes is null or empty; otherwise returns one host name
   * per node in list order, with duplicates kept.
   */
  public List<String> getNodeName() {
    
    if (this.nodes == null || this.nodes.isEmpty()) {
      return null;
    }
    List<String> nodeName = new ArrayList<String>();
    for (Node node : this.nodes) {
      nodeName.add(node.getHostName());
    }
    return nodeName;
  }
  
  /**
   * 是否全分布 
   */
  private boolean deployAll = false;
  
  public boolean isDeployAll() {
    return deployAll;
  }

  public void setDeployAll(boolean deployAll) {
    this.deployAll = deployAll;
  }

  /**
   * RoleInstance 默认步长
   */
  private int step;

  /**
   * RoleInstance 最小值
   */
  private int stepMin;
  
  public int getStep() {
    return step;
  }

  public void setStep(int step) {
    this.step = step;
  }

  public int getStepMin() {
    return stepMin;
  }

  public void setStepMin(int stepMin) {
    this.stepMin = stepMin;
  }

  /**
   * Starts empty and setPairs replaces it, but getPairs recomputes and overwrites it whenever
   * nodes is non-null; marshalling reads whatever was stored last.
   */
  private List<Pair> pairs = new ArrayList<Pair>();

  public List<Pair> getPairs() {
    
    // Without nodes there is nothing to derive, so the stored list is returned unchanged: either
    // the initial empty list or the list setPairs gave.
    if (getNodes() == null) {
      return pairs;
    }
    
    // 直接从nodes中获取
    Map<String, Pair> pairMap = new LinkedHashMap<String, Pair>();
    // The LinkedHashMap keeps pairs in the order their names first appear across the nodes. For
    // example, nodes holding instances 1 (pair p), 2 (pair q) and 3 (pair p) yield two pairs: p
    // with [1, 3], then q with [2].
    for (Node node : getNodes()) {
      // Nodes with no instances add nothing.
      if (node.getInstances() == null || node.getInstances().isEmpty()) {
        continue;
      }
      // Only the first instance each node's collection yields is considered, and the cast expects
      // that element to be a RoleInstance.
      RoleInstance instance = (RoleInstance) node.getInstances().iterator().next();
      // Instances whose pair name is null or empty are left out of every pair.
      if (StringUtils.isNotEmpty(instance.getPairName())) {
        // A pair is created the first time its name is seen and is reused for later instances with
        // the same name.
        if (!pairMap.containsKey(instance.getPairName())) {
          Pair pair = new Pair();
          pairMap.put(instance.getPairName(), pair);
        }
        pairMap.get(instance.getPairName()).getRoleInstances()
            .add(instance.getId());
      }
    }
    
    // Replaces the stored list, so a node list with no named pairs leaves pairs empty even if
    // setPairs gave values earlier.
    pairs = new ArrayList<Pair>(pairMap.values());
    
    return pairs;
  }

  public void setPairs(List<Pair> pairs) {
    this.pairs = pairs;
  }
}
