/*
 * Returns a list of LogError entries to the caller as XML through JAXB field access.
 */
package com.huawei.hadoop.om.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GatherLogsWebRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class GatherLogsWebRsp {
    /**
     * Null until set, so no element is written; with no wrapper, each entry becomes its own
     * invalidArray element.
     */
    @XmlElement(name = "invalidArray")
    private List<LogError> invalidArray = null;

    public List<LogError> getInvalidArray() {
        return invalidArray;
    }

    public void setInvalidArray(List<LogError> invalidArray) {
        this.invalidArray = invalidArray;
    }

}
