/*
 * Holds one component's configuration tree for XML binding: the component name, its own
 * configuration definitions, its classifications, and one RoleConfigurations per role, each of
 * which nests per-instance settings in turn. Field access means JAXB reads and writes the fields
 * directly, so the getters and setters serve Java callers only and none of them runs during
 * unmarshalling.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "componentConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentConfigurations implements Serializable
{
    /**
     * The fixed version id keeps the serialized form stable across rebuilds. Java serialization
     * also needs every list and element held here to be serializable.
     */
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "name")
    private String componentName;

    /**
     * Each list field marshals as a wrapper element holding repeated child elements. A null list
     * produces no wrapper at all.
     */
    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private List<RoleConfigurations> children;

    @XmlElementWrapper(name = "configuration-classifications")
    @XmlElement(name = "configuration-classification")
    private List< ClassificationDefinition > classification = null;

    public ComponentConfigurations()
    {

    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    public List<RoleConfigurations> getChildren()
    {
        return children;
    }

    public void setChildren(List<RoleConfigurations> children)
    {
        this.children = children;
    }

    public List<ConfigurationDefinition> getConfigurations()
    {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinition> configurations)
    {
        this.configurations = configurations;
    }

    public List< ClassificationDefinition > getClassification ()
    {
        return classification;
    }

    public void setClassification ( List< ClassificationDefinition > classification )
    {
        this.classification = classification;
    }

    @Override
    public String toString()
    {
        // Each list prints through its elements' own toString, so the output grows with the whole
        // nested role and instance tree.
        return "ComponentConfigurations [componentName=" + componentName + ", configurations=" + configurations
                + ", children=" + children + "]";
    }
}
