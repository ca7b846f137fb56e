/*
 * Builds a tree from nodes that each hold one string v and a list c of child nodes of the same
 * type; c stays null until set.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.util.List;

public class MetricTreeNode {
    
    private String v;
    
    private List<MetricTreeNode> c;

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public List<MetricTreeNode> getC() {
        return c;
    }

    public void setC(List<MetricTreeNode> c) {
        this.c = c;
    }
}
