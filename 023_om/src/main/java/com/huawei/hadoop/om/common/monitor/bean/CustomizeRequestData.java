/*
 * Carries one metric-customization request: an operation type, the user, service, role and host it
 * concerns, two flags and a list of metric names. Fields are bound by JAXB under a
 * customizeRequestData-definition root with explicit element names, and the class is also
 * Java-serializable. Nothing here checks which fields a given operation type needs; the two flags
 * default to false and the other fields to null.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "customizeRequestData-definition")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomizeRequestData implements Serializable {

    /**
     * A fixed value stops Java serialization from deriving one from the class shape; changing it
     * makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * JAXB writes each constant by its name, so renaming one changes the XML and breaks input that
     * still uses the old name.
     */
    public enum CustomizeOptType {
        INIT, DASHBOARD, HOST, SERVICE, ROLEINSTANCE
    }

    @XmlElement(name = "optType")
    private CustomizeOptType optType;
    
    @XmlElement(name = "useName")
    private String useName;

    @XmlElement(name = "serviceName")
    private String serviceName;

    @XmlElement(name = "role")
    private String role;

    @XmlElement(name = "host")
    private String host;

    @XmlElement(name = "isCustomize")
    private boolean isCustomize;

    @XmlElement(name = "isTop")
    private boolean isTop;

    @XmlElement(name = "metricNameList")
    private List<String> metricNameList;

    public CustomizeOptType getOptType() {
        return optType;
    }

    public void setOptType(CustomizeOptType optType) {
        this.optType = optType;
    }
    
    public String getUseName() {
        return useName;
    }

    public void setUseName(String useName) {
        this.useName = useName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isCustomize() {
        return isCustomize;
    }

    /**
     * The field is named isCustomize but the accessors drop the is prefix; with field access JAXB
     * still uses the element name isCustomize.
     */
    public void setCustomize(boolean isCustomize) {
        this.isCustomize = isCustomize;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public List<String> getMetricNameList() {
        return metricNameList;
    }

    public void setMetricNameList(List<String> metricNameList) {
        this.metricNameList = metricNameList;
    }

    @Override
    public String toString() {
        return "CustomizeRequestData [optType=" + optType + ", useName=" + useName + ", serviceName=" + serviceName + ", role=" + role + ", host=" + host
                + ", isCustomize=" + isCustomize + ", isTop=" + isTop + ", metricNameList=" + metricNameList + "]";
    }

}
