/*
 * One flattened (node, parameter, result) triple used by ResultMapAdapter; the empty constructor
 * lets JAXB create instances while unmarshaling.
 */
package com.huawei.hadoop.om.model.progress;

import javax.xml.bind.annotation.XmlElement;

public class ResultMapElements {
  @XmlElement
  public String node;
  @XmlElement
  public String parameter;
  @XmlElement
  public String result;

  public ResultMapElements() {
  }

  public ResultMapElements(String node, String parameter, String result) {
    super();
    this.node = node;
    this.parameter = parameter;
    this.result = result;
  }
}
