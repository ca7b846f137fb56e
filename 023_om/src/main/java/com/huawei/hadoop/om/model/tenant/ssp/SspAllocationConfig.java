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
 * The &lt;code>SspAllocationConfig&lt;/code> is category's configuration.
 * It includes the category name and its component list.
 * 
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspAllocationConfig implements Serializable {
    /**
     * Serializable bean whose category and component list start non-null, as an empty string and
     * an empty list, until a setter stores null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The category of SSP allocation configuration
     */
    private String category = "";

    /**
     * The component list.
     */
    @XmlElement(name = "component")
    private List<SspComponentConfig> components = new ArrayList<SspComponentConfig>();

    /**
     * Get the name of SSP allocation configuration
     * 
     * @return the name
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set the name of SSP allocation configuration
     * 
     * @param category
     *            the name of SSP allocation configuration
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Get the component list.
     * 
     * @return the component list.
     */
    public List<SspComponentConfig> getComponents() {
        return components;
    }

    /**
     * Set the component list. 
     * @param components
     *           the component list
     */
    public void setComponents(List<SspComponentConfig> components) {
        this.components = components;
    }

    /**
     * fetch component names.
     * 
     * @return component names
     */
    public Set<String> fetchComponentNames() {
        // Always returns a set, empty when there are no components, unlike
        // SspAllocationConfigSummary, which returns null in that case.
        final Set<String> componentNames = new HashSet<String>();

        if (components == null || components.isEmpty()) {
            return componentNames;
        }

        String componentName = null;
        for (final SspComponentConfig sspComponentConfig : components) {
            componentName = sspComponentConfig.getComponentName();
            // Null or empty names are skipped. Names are trimmed before adding, so " A" and "A"
            // count once, and a name of only spaces adds an empty string.
            if (StringUtils.isNotEmpty(componentName)) {
                componentNames.add(componentName.trim());
            }
        }
        return componentNames;
    }

    /**
     * Get the component configuration on the basis of component name
     * 
     * @param componentName
     *            componentName
     * @return the component configuration
     */
    public SspComponentConfig getSspComponentConfigByComponentName(
            final String componentName) {

        if (components == null || components.isEmpty()) {
            return null;
        }

        // Returns the first match. The stored name is trimmed before comparing but the argument is
        // compared as given, so pass a trimmed name. A null argument matches nothing.
        for (final SspComponentConfig sspComponentConfig : components) {
            if (sspComponentConfig.getComponentName() != null
                    && sspComponentConfig.getComponentName().trim()
                    .equals(componentName)) {
                return sspComponentConfig;
            }
        }
        return null;
    }
}
