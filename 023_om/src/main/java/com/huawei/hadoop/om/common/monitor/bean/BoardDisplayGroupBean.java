/*
 * Collects BoardDisplayBean items in one list that JAXB writes under a boardDisplayGroupBean root;
 * items are only appended, in call order, and duplicates are kept.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "boardDisplayGroupBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoardDisplayGroupBean {
    
    private List<BoardDisplayBean> displayData = new ArrayList<BoardDisplayBean>();
    
    /**
     * Returns the live list, so changes a caller makes to it change this bean.
     */
    public List<BoardDisplayBean> getDisplayData() {
        return displayData;
    }

    public void addDisplayData(BoardDisplayBean displayData) {
        this.displayData.add(displayData);
    }
    
    /**
     * Passing a null list makes ArrayList.addAll throw NullPointerException.
     */
    public void addAllDisplayData(List<BoardDisplayBean> displayDataList) {
        this.displayData.addAll(displayDataList);
    }

    @Override
    public String toString() {
        return "BoardDisplayGroupBean [displayData=" + displayData + "]";
    }
}
