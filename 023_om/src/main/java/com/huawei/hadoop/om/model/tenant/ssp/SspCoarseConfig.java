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
 * The &lt;code>SspCoarseConfig&lt;/code> is a named coarse configuration. It
 * includes the configuration's name and its component list.
 * 
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspCoarseConfig implements Serializable {
    /**
     * Shares the XML element name configuration with SspAllocationConfig; which class is bound
     * depends on the summary class that holds the list.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of SSP coarse configuration
     */
    @XmlAttribute(name = "name")
    private String name = "";

    /**
     * The SSP component configuration
     */
    @XmlElement(name = "component")
    private List<SspCoarseConfigDefinition> components = new ArrayList<SspCoarseConfigDefinition>();

    /**
     * Get the name of SSP coarse configuration
     * 
     * @return the name
     */
    public String getName() {
        // The name comes from an XML attribute, and each component child element becomes an
        // SspCoarseConfigDefinition.
        return name;
    }

    /**
     * Set the name of SSP coarse configuration
     * 
     * @param name
     *            the name
     */
    public void setName(String name) {
        // SspCoarseConfigSummary trims this name before matching, so surrounding spaces do not
        // stop a lookup.
        this.name = name;
    }

    /**
     * Get the SSP component configuration
     * 
     * @return the SSP component configuration
     */
    public List<SspCoarseConfigDefinition> getComponents() {
        return components;
    }

    /**
     * Set the SSP component configuration
     * 
     * @param components
     *            the SSP component configuration
     */
    public void setComponents(List<SspCoarseConfigDefinition> components) {
        this.components = components;
    }

}
