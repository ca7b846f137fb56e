/*
 * JAXB mapping that ties a component name to its client patches. Because of the wrapper
 * annotation, the list appears in XML as a clientPatchList element holding one clientPatch element
 * per entry.
 */
package com.huawei.hadoop.om.common.patch;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "componentClientPatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentClientPatch {
    private String componentName;

    /**
     * Each entry is marshalled through ClientPatch's own field mapping.
     */
    @XmlElementWrapper(name = "clientPatchList")
    @XmlElement(name = "clientPatch")
    private List<ClientPatch> clientPatchList;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public List<ClientPatch> getClientPatchList() {
        return clientPatchList;
    }

    public void setClientPatchList(List<ClientPatch> clientPatchList) {
        this.clientPatchList = clientPatchList;
    }
}
