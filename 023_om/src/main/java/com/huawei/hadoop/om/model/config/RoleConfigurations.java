/*
 * Holds one role's configuration within a component: the role name, its definitions, its
 * classifications, and one RoleInstanceConfiguration per instance in children. It is the middle
 * level between ComponentConfigurations and RoleInstanceConfiguration, and all three levels use
 * the same configuration-definition element layout.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleConfigurations implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * It has no annotation, but field access binds it anyway as an element named roleName.
     */
    private String roleName;

    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    @XmlElementWrapper(name = "role-instances")
    @XmlElement(name = "role-instance")
    protected List<RoleInstanceConfiguration> children;

    @XmlElementWrapper(name = "configuration-classifications")
    @XmlElement(name = "configuration-classification")
    private List< ClassificationDefinition > classification = null;

    public RoleConfigurations()
    {

    }

    public String getRoleName()
    {
        return roleName;
    }

    public void setRoleName(String roleName)
    {
        this.roleName = roleName;
    }

    public List<RoleInstanceConfiguration> getChildren()
    {
        return children;
    }

    public void setChildren(List<RoleInstanceConfiguration> children)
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
        // Prints roleName, the definitions and the instances, each list through its elements' own
        // toString.
        return "RoleConfigurations [roleName=" + roleName + ", configurations=" + configurations + ", children="
                + children + "]";
    }
}
