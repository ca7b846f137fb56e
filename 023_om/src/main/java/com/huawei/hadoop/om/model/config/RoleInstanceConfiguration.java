/*
 * Holds the configuration definitions that apply to one role instance, paired with a Node. It is
 * the leaf of the component, role and instance tree.
 */
package com.huawei.hadoop.om.model.config;

import com.huawei.hadoop.om.model.Node;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role-instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstanceConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * It is not annotated, yet field access binds it as an element named node. Java serialization
     * also needs Node to be serializable.
     */
    private Node node;

    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    public RoleInstanceConfiguration()
    {

    }

    public Node getNode()
    {
        return node;
    }

    public void setNode(Node node)
    {
        this.node = node;
    }

    public List<ConfigurationDefinition> getConfigurations()
    {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinition> configurations)
    {
        this.configurations = configurations;
    }

    @Override
    public String toString()
    {
        // node prints through Node's own toString.
        return "RoleInstanceConfiguration [node=" + node + ", configurations=" + configurations + "]";
    }
}
