package com.huawei.hadoop.om.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "stack")
public class Stack implements Cloneable {
    /**
     * Components appear as repeated component elements with no wrapper, and having none is
     * allowed.
     */
    @XmlElement(required = false)
    protected List<Component> component;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Components of this stack
     * 
     * @return the component
     */
    public List<Component> getComponent() {
        if (component == null) {
            component = new ArrayList<Component>();
        }
        return component;
    }

    /**
     * Components of this stack
     * 
     * @param component
     *            the component to set
     */
    public void setComponent(List<Component> component) {
        this.component = component;
    }

    /**
     * Stack name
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
     * Stack name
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
     * Create deep copy of this stack
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Stack clone() throws CloneNotSupportedException {
        // super.clone shares the component list. A fresh list of component deep copies replaces
        // it, so edits to the copy leave this stack alone.
        Stack stack = (Stack) super.clone();
        List<Component> comps = new ArrayList<Component>();
        stack.setComponent(comps);
        // Going through the getter gives this stack an empty list if it had none.
        for (Component comp : getComponent()) {
            comps.add(comp.clone());
        }
        return stack;
    }
}
