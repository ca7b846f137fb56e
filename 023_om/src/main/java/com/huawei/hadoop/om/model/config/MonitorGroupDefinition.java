/*
 * Holds a group name and a list of metric names, bound to the "monitorGroupDefinition" element.
 * clone() gives each copy its own list, so the metrics of copies can be edited independently.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A group of monitor metrics of a service or role.
 */
@XmlRootElement(name = "monitorGroupDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorGroupDefinition implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;

    private List<String> metrics = new ArrayList<String>();

    /**
     * A copy with its own metric list.
     */
    @Override
    public MonitorGroupDefinition clone() {
        try {
            MonitorGroupDefinition copy = (MonitorGroupDefinition) super.clone();
            // Object.clone would leave the copy and the original sharing one list. Copying it
            // means adding to or removing from one list does not change the other. The metric
            // strings themselves are shared, which is fine because Strings are immutable.
            copy.metrics = new ArrayList<String>(metrics);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This is unreachable because the class implements Cloneable. Wrapping the exception
            // as unchecked lets clone() drop the throws clause.
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    /**
     * Stores the given list itself, not a copy. If null is set, clone() throws
     * NullPointerException from the ArrayList copy constructor.
     */
    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }
}
