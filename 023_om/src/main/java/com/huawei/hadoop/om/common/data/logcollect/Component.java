package com.huawei.hadoop.om.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields directly, not these accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "property" })
@XmlRootElement(name = "component")
public class Component implements Cloneable {
    protected List<Property> property;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Property of this component
     * 
     * @return the property
     */
    public List<Property> getProperty() {
        // Never returns null: a missing list is replaced by an empty one kept on this component,
        // so callers may add to it.
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return property;
    }

    /**
     * Set property of this component
     * 
     * @param property
     *            the property to set
     */
    public void setProperty(List<Property> property) {
        this.property = property;
    }

    /**
     * Component name
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Component name
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Create deep copy of this component
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Component clone() throws CloneNotSupportedException {
        // super.clone shares the property list with this component. Swapping in a fresh list
        // before adding copies leaves the original's list untouched.
        Component comp = (Component) super.clone();
        List<Property> props = new ArrayList<Property>();
        comp.setProperty(props);
        // Going through the getter gives this component an empty list if it had none.
        for (Property prop : getProperty()) {
            props.add(prop.clone());
        }
        return comp;
    }
}
