/*
 * Names one stack by a name and a version string, bound to the "stackModel" element. It can be
 * copied with clone().
 */
package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One stack (product version) the cluster can be built from.
 */
@XmlRootElement(name = "stackModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class StackModel implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String version;

    /**
     * Object.clone copies both fields by reference. Strings are immutable, so the copy is still
     * independent. This class is Cloneable, so the declared exception is never thrown here.
     */
    @Override
    public StackModel clone() throws CloneNotSupportedException {
        return (StackModel) super.clone();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
