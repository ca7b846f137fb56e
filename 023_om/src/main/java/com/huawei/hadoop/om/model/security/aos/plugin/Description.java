/*
 * Holds a message resource id and a list of arguments, bound to the "description" element.
 * PluginCommonResponse collects these in its errorDescription list.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message of a plug-in answer: its resource id and arguments.
 */
@XmlRootElement(name = "description")
@XmlAccessorType(XmlAccessType.FIELD)
public class Description implements Serializable {
    private static final long serialVersionUID = 1L;

    private String resourceId;

    private List<Object> args = new ArrayList<Object>();

    /**
     * JAXB needs this constructor to unmarshal. It leaves resourceId null and args as the empty
     * list.
     */
    public Description() {
    }

    public Description(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Stores the given list itself, replacing the default empty list, so later changes by the
     * caller show through here. A null argument leaves args null.
     */
    public Description(String resourceId, List<Object> args) {
        this.resourceId = resourceId;
        this.args = args;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public List<Object> getArgs() {
        return args;
    }

    public void setArgs(List<Object> args) {
        this.args = args;
    }
}
