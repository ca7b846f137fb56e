/*
 * JAXB root element logtypes holding a flat list of component elements, which sort reorders in
 * place by name.
 */
package com.huawei.hadoop.om.common.data.logcollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = "component")
@XmlRootElement(name = "logtypes")
public class Logtypes {

    @XmlElement(required = true)
    protected List<Component> component;

    /**
     * Component list
     * 
     * @return the component
     */
    public List<Component> getComponent() {
        if (this.component == null) {
            this.component = new ArrayList<Component>();
        }
        return component;
    }

    /**
     * Sorts the components by name, ignoring case
     */
    public void sort() {
        Comparator<Component> sortOrder = new Comparator<Component>() {
            @Override
            public int compare(Component comp1, Component comp2) {
                // Each component must have a name set, or this throws NullPointerException; case
                // is ignored, so "hdfs" sorts before "Yarn".
                return comp1.getName().compareToIgnoreCase(comp2.getName());
            }
        };
        // Going through getComponent means an absent list becomes empty and sorts without error;
        // the sort is stable, so names equal apart from case keep their order.
        Collections.sort(getComponent(), sortOrder);
    }

}
