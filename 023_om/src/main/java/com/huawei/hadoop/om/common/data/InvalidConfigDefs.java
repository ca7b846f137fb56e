/*
 * Wraps a list of InvalidConfigDef items for JAXB under a root element named invalidConfigDefs, in
 * lower camel case unlike the class name.
 */
package com.huawei.hadoop.om.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "invalidConfigDefs")
@XmlAccessorType(XmlAccessType.FIELD)
public class InvalidConfigDefs {
    /**
     * Items nest as def elements inside one defList element; the list is null until set.
     */
    @XmlElementWrapper(name = "defList")
    @XmlElement(name = "def")
    private List<InvalidConfigDef> defList;

    public List<InvalidConfigDef> getDefList() {
        return defList;
    }

    public void setDefList(List<InvalidConfigDef> defList) {
        this.defList = defList;
    }

}
