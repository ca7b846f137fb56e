/*
 * Holds the inputs for creating a baseline as ten independent string fields, each starting as null
 * and read or replaced only through its own getter and setter. No value is checked, parsed or
 * related to another here, so numeric-looking fields such as value, preValue and aftValue stay as
 * the text the caller supplied. Because access is by field, JAXB reads and writes the fields
 * directly and names each XML element after its field, inside a baselineCreateBean root element.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "baselineCreateBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaselineCreateBean {
    
    private String operationType = null;
    
    private String templateName = null;
    
    private String referenceData = null;
    
    private String metricId = null;
    
    private String value = null;
    
    /**
     * Stored as plain text; this class enforces no date format, so parsing and validation fall to
     * whoever reads it.
     */
    private String applyDate = null;
    
    private String alarmLevel = null;
    
    private String compareType = null;
    
    private String preValue = null;
    
    private String aftValue = null;
    
    /**
     * JAXB needs a no-argument constructor to build an instance while unmarshalling; it leaves
     * every field null.
     */
    public BaselineCreateBean(){}
    
    public String getOperationType() {
        return operationType;
    }
    
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getReferenceData() {
        return referenceData;
    }

    public void setReferenceData(String referenceData) {
        this.referenceData = referenceData;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getAlarmLevel() {
        return alarmLevel;
    }

    public void setAlarmLevel(String alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getPreValue() {
        return preValue;
    }

    public void setPreValue(String preValue) {
        this.preValue = preValue;
    }

    public String getAftValue() {
        return aftValue;
    }

    public void setAftValue(String aftValue) {
        this.aftValue = aftValue;
    }
    
    @Override
    public String toString() {
        // operationType is printed last although it is declared first, and fields still null print
        // as the word null.
        return "BaselineCreateBean [templateName=" + templateName + ", referenceData=" + referenceData + ", metricId="
                + metricId + ", value=" + value + ", applyDate=" + applyDate + ", alarmLevel=" + alarmLevel
                + ", compareType=" + compareType + ", preValue=" + preValue + ", aftValue=" + aftValue
                + ", operationType=" + operationType + "]";
    }
}
