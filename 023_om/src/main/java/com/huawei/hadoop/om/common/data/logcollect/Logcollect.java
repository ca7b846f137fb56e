/*
 * JAXB root element logcollect holding the list of stacks, each written as a stack element inside
 * a stacks wrapper element.
 */
package com.huawei.hadoop.om.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = 
{ "stacks" })
@XmlRootElement(name = "logcollect")
public class Logcollect {

	@XmlElementWrapper(required= true)
    @XmlElement(name = "stack", required= true)
    protected List<Stack> stacks;

    /**
     * The config of all stack of log 
     * 
     * @return the stacks
     */
    public List<Stack> getStacks() {
    	// A fresh object, or a document with no stacks, leaves the field null; creating the list
    	// here lets callers add to it in place.
    	if (this.stacks == null) {
    		this.stacks = new ArrayList<Stack>();
    	}
        return stacks;
    }

    /**
     * @param stacks the stacks to set
     */
    public void setStacks(ArrayList<Stack> stacks) {
        this.stacks = stacks;
    }

}
