/*
 * Orders group names by the creation time stored for each in the map, earliest first.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

public class GroupComparator implements Comparator<String>, Serializable {
  private final Map<String, Long> groups;
  private static final long serialVersionUID = -7229336988323060913L;

  public GroupComparator(Map<String, Long> groupsWithCreateTime) {
    this.groups = groupsWithCreateTime;
  }

  @Override
  public int compare(String o1, String o2) {
    Long o1CTime = groups.get(o1);
    Long o2CTime = groups.get(o2);
    // The times unbox to long, so a name absent from the map throws NullPointerException; times 5
    // and 9 give -1, sorting the earlier group first.
    return o1CTime < o2CTime ? -1 : o1CTime > o2CTime ? 1 : 0;
  }

}
