/*
 * JAXB model for a "CasWhiteLists" XML root, bound by field, carrying two string lists serialized
 * as repeated hosts and webUis elements.
 */
package com.huawei.hadoop.om.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CasWhiteLists")
@XmlAccessorType(XmlAccessType.FIELD)
public class CasWhiteLists
{
    @XmlElement(name = "hosts")
    private List<String> hostlist;
    
    @XmlElement(name = "webUis")
    private List<String> webUiList;
    
    public List<String> getHostlist()
    {
        // No empty list is created here, so this returns null when the hosts element was absent
        // and no setter was called.
        return hostlist;
    }

    public void setHostlist(List<String> hostlist)
    {
        this.hostlist = hostlist;
    }
    
    public List<String> getWebUiList()
    {
        return webUiList;
    }

    public void setWebUiList(List<String> webUiList)
    {
        this.webUiList = webUiList;
    }

    @Override
    public String toString()
    {
        // Prints both lists in brackets; a list that was never set shows as null.
        return "CasWhiteLists [hostlist=" + hostlist + "] and [webUiList=" + webUiList + "]";
    }
    
}
