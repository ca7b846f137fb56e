/*
 * Holds the allocation configurations mapped to XML under ssp-allocation-config, each as a
 * configuration element. It merges the trimmed component names of every category into one set, and
 * finds the configuration for a category. Both lookups return null when the list is null or empty.
 */
package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * The &lt;code>SspAllocationConfigSummary&lt;/code> holds several
 * <code>SspAllocationConfig&lt;/code> instances.
 * 
 */
@XmlRootElement(name = "ssp-allocation-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspAllocationConfigSummary implements Serializable {
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "configuration")
    private List<SspAllocationConfig> configurations = new ArrayList<SspAllocationConfig>();

    public List<SspAllocationConfig> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<SspAllocationConfig> configurations) {
        this.configurations = configurations;
    }

    /**
     * fetch component names.
     * 
     * @return component names, or null if there are no configurations
     */
    public Set<String> fetchComponentNames() {

        Set<String> componentNames = null;

        // Unlike SspAllocationConfig.fetchComponentNames, which gives an empty set, this returns
        // null for no configurations, so callers must check for null.
        if (configurations == null || configurations.isEmpty()) {
            return null;
        }

        componentNames = new HashSet<String>();
        Set<String> tempComponentNames = null;

        // Duplicates across categories collapse in the set: categories naming {A, B} and {B, C}
        // give {A, B, C}.
        for (final SspAllocationConfig sspAllocationConfig : configurations) {
            tempComponentNames = sspAllocationConfig.fetchComponentNames();
            if (tempComponentNames == null || tempComponentNames.isEmpty()) {               
                continue;
            }
            componentNames.addAll(tempComponentNames);      
        }

        return componentNames;
    }

    /**
     * Get the configuration on the basis of category
     * 
     * @param category
     *            category name
     * @return the configuration
     */
    public SspAllocationConfig getSspAllocationConfigByCategory(
            final String category) {

        if (configurations == null || configurations.isEmpty()) {
            return null;
        }
        // An empty or null category is rejected before the scan.
        if (StringUtils.isEmpty(category)) {
            return null;
        }
        for (final SspAllocationConfig sspAllocationConfig : configurations) {
            // Only the stored category is trimmed, so a stored " x " matches "x" but an argument
            // with spaces matches nothing; the first match in list order wins.
            if (sspAllocationConfig.getCategory().trim().equals(category)) {
                return sspAllocationConfig;
            }
        }
        return null;
    }
}
