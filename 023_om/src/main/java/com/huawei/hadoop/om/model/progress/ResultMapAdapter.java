/*
 * Converts the two-level node-to-parameter-to-result map of StepExecutionProgress into a flat
 * array of ResultMapElements for XML, and back again. marshal emits one element per inner entry,
 * and unmarshal regroups the elements by node into ConcurrentHashMaps.
 */
package com.huawei.hadoop.om.model.progress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ResultMapAdapter extends
    XmlAdapter<ResultMapElements[], Map<String, Map<String, String>>> {
  @Override
  public ResultMapElements[] marshal(Map<String, Map<String, String>> arg0)
      throws Exception {
    // one element per (node, parameter) pair
    int size = 0;
    for (Map<String, String> value : arg0.values()) {
      if (value != null) {
        size += value.size();
      }
    }
    // Sized from the first pass so that every slot is filled. For example, {n1:{a,b}, n2:null}
    // gives size 2, and n2 produces no element.
    ResultMapElements[] finalResult = new ResultMapElements[size];
    int i = 0;
    for (Map.Entry<String, Map<String, String>> e : arg0.entrySet()) {
      Map<String, String> value = e.getValue();
      if (value != null && !value.isEmpty()) {
        for (Map.Entry<String, String> e2 : value.entrySet()) {
          String parameter = e2.getKey();
          String result = e2.getValue();
          finalResult[i] = new ResultMapElements(e.getKey(), parameter, result);
          i++;
        }
      }
    }
    return finalResult;
  }

  @Override
  public Map<String, Map<String, String>> unmarshal(ResultMapElements[] arg0)
      throws Exception {
    // ConcurrentHashMap rejects null keys and values, so an element with a null node, parameter or
    // result throws NullPointerException here.
    Map<String, Map<String, String>> resultMap = new ConcurrentHashMap<String, Map<String, String>>();
    for (ResultMapElements element : arg0) {
      Map<String, String> valueMap = resultMap.get(element.node);
      if (valueMap==null) {
        valueMap=new ConcurrentHashMap<String, String>();
        resultMap.put(element.node, valueMap);
      }
      valueMap.put(element.parameter, element.result);
    }
    return resultMap;
  }
}
