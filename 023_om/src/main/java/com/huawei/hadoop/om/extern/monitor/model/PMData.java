/*
 * Serializable JAXB record of one performance sample: the metric name and value, the collection
 * time, the measured object and its scope. All five fields are kept as strings exactly as set.
 * Field access writes each field as a child of pmData and leaves out null fields.
 */
package com.huawei.hadoop.om.extern.monitor.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One collected performance metric value: metric key, value, collection time, the object it was
 * measured on and its scope.
 */
@XmlRootElement(name = "pmData")
@XmlAccessorType(XmlAccessType.FIELD)
public class PMData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String keyName;

    private String keyValue;

    private String collectionTime;

    private String objName;

    private String scopeName;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    @Override
    public String toString() {
        // Log-friendly form: keyName cpu, keyValue 12, objName host1, scopeName node and
        // collectionTime t give "cpu=12 [host1, node, t]", and unset fields print as null.
        return keyName + "=" + keyValue + " [" + objName + ", " + scopeName + ", " + collectionTime + "]";
    }
}
