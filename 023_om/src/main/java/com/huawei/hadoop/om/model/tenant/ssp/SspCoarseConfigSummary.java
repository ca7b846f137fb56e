package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The &lt;code>SspCoarseConfigSummary&lt;/code> holds several
 * <code>SspCoarseConfig&lt;/code> instances.
 * 
 */
@XmlRootElement(name = "ssp-coarser-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspCoarseConfigSummary implements Serializable {
    /**
     * The root element name ssp-coarser-config must match the XML documents exactly as written.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cluster ID
     */
    @XmlAttribute(name = "clusterId")
    private int clusterID = -1;

    /**
     * Cluster Name
     */
    @XmlAttribute(name = "clusterName")
    private String clusterName = "";

    /**
     * Summary of SSP configuration
     */
    @XmlElement(name = "configuration")
    private List<SspCoarseConfig> configurations = new ArrayList<SspCoarseConfig>();

    /**
     * Get the cluster ID
     * 
     * @return clusterId
     */
    public int getClusterID() {
        // -1 remains when the clusterId attribute is absent from the XML.
        return clusterID;
    }

    /**
     * Set the cluster ID
     * 
     * @param clusterId
     *            the cluster ID
     */
    public void setClusterID(int clusterId) {
        // The Java property is clusterID, but the XML attribute stays clusterId because the
        // annotation sets that name.
        clusterID = clusterId;
    }

    /**
     * Get the cluster Name
     * 
     * @return the cluster Name
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * Set the cluster Name
     * 
     * @param clusterName
     *            the cluster Name
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Get the summary of SSP configuration
     * 
     * @return the summary of SSP configuration
     */
    public List<SspCoarseConfig> getConfigurations() {
        return configurations;
    }

    /**
     * Set the summary of SSP configuration
     * 
     * @param configurations
     *            the summary of SSP configuration
     */
    public void setConfigurations(List<SspCoarseConfig> configurations) {
        this.configurations = configurations;
    }

    /**
     * Get the coarse configuration on the basis of name
     * 
     * @param sspCoarseConfigName
     *            SSP coarse configuration name
     * @return the coarse configuration
     */
    public SspCoarseConfig getSspCoarseConfigByName(
            final String sspCoarseConfigName) {

        if (configurations == null || configurations.isEmpty()) {
            return null;
        }

        for (final SspCoarseConfig sspCoarseConfig : configurations) {
            // Returns the first configuration whose trimmed stored name equals the argument as
            // given. A null argument or an empty list gives null.
            if (sspCoarseConfig.getName().trim()
                    .equals(sspCoarseConfigName)) {
                return sspCoarseConfig;
            }
        }
        return null;
    }
}
