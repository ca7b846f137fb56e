package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The &lt;code>SspCoarseConfigDefinition&lt;/code> is component's configuration.
 * It includes the component's name, value, type and coefficient.
 * 
 */
@XmlRootElement(name = "component")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspCoarseConfigDefinition implements Serializable {
    /**
     * Bound with field access and no name overrides, so each field, including vConf and vType,
     * maps to a child element with the same name.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The component name
     */
    private String componentName = "";

    /**
     * The value of SSP coarse configuration
     */
    private String value = "";

    /**
     * conversion coefficient of SSP coarse configuration
     */
    private String vConf = "";

    /**
     * value type of SSP coarse configuration
     */
    private String vType = "";

    /**
     * Get the component name
     * 
     * @return componentName
     */
    public String getComponentName() {
        // Unlike in SspComponentConfig, the component name here is a child element, not an
        // attribute.
        return componentName;
    }

    /**
     * Set the component name
     * 
     * @param componentName
     *            the component name
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Get the SSP coarse configuration value
     * 
     * @return the SSP coarse configuration value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the SSP coarse configuration value
     * 
     * @param value
     *            the SSP coarse configuration value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the SSP coarse configuration coefficient
     * 
     * @return the SSP coarse configuration coefficient
     */
    public String getvConf() {
        // Kept as a raw string that nothing here parses; the lower-case v in the accessor names
        // keeps the bean property name vConf.
        return vConf;
    }

    /**
     * Set the SSP coarse configuration coefficient
     * 
     * @param vConf
     *            the SSP coarse configuration coefficient
     */
    public void setvConf(String vConf) {
        this.vConf = vConf;
    }

    /**
     * Get the SSP coarse configuration value type
     * 
     * @return vType the SSP coarse configuration value type
     */
    public String getvType() {
        return vType;
    }

    /**
     * Set the SSP coarse configuration value type
     * 
     * @param vType
     *            the SSP coarse configuration value type
     */
    public void setvType(String vType) {
        this.vType = vType;
    }
}
