/*
 * JAXB model for an "actions" XML root that holds a list of Action entries, bound by field and
 * serialized as repeated action elements.
 */
package com.huawei.hadoop.om.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "action"
})
@XmlRootElement(name = "actions")
public class Actions
{
    @XmlElement(required = true)
    protected List<Action> action;

    public List<Action> getAction()
    {
        // Creates and stores an empty list on first use, so entries added to the returned list are
        // the ones marshalled.
        if (action == null)
        {
            this.action = new ArrayList<Action>();
        }
        return this.action;
    }

    public void setAction(List<Action> action)
    {
        this.action = action;
    }
}
