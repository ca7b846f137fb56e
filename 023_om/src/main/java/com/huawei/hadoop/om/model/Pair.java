package com.huawei.hadoop.om.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * A pair (e.g. an HDFS nameservice) and the ids of the role instances in it.
 */
@XmlRootElement(name = "pair")
@XmlAccessorType(XmlAccessType.FIELD)
public class Pair implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private List<String> roleInstances = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getRoleInstances() {
        return roleInstances;
    }

    /**
     * The instance ids joined by commas, e.g. "nn1,nn2".
     */
    public String toInstanceString() {
        return StringUtils.join(roleInstances, ",");
    }
}
