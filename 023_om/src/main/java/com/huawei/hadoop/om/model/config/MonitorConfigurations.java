/*
 * Groups monitor settings under one type name and holds a list of MonitorServiceConfigurations,
 * each of which nests groups and roles. clone produces a copy whose service list is a new list
 * filled with a clone of each service, so the copy's list and service objects are separate from
 * the original's. MonitorThresholdConfigurations calls this clone for each type when it copies its
 * own list.
 */
package com.huawei.hadoop.om.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorType-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorConfigurations  implements Cloneable{

    @XmlElement(name = "name")
    private String typeName;
    @XmlElementWrapper(name = "monitorServices")
    @XmlElement(name = "monitorService")
    private ArrayList< MonitorServiceConfigurations> serviceConfigs;

    public MonitorConfigurations()
    {

    }

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public ArrayList<MonitorServiceConfigurations> getServiceConfigs()
    {
        return serviceConfigs;
    }

    public void setServiceConfigs(ArrayList<MonitorServiceConfigurations> serviceConfigs)
    {
        this.serviceConfigs = serviceConfigs;
    }

    @Override
    public String toString()
    {
        return "MonitorConfigurations: type=" + typeName;
    }

    @Override
    public MonitorConfigurations clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so typeName is shared, which is harmless for an
        // immutable string. The service list reference must be replaced below.
        MonitorConfigurations configs = (MonitorConfigurations) super.clone();
        ArrayList< MonitorServiceConfigurations>   sevriceList = new ArrayList< MonitorServiceConfigurations> ();
        // The new list is attached before it is filled; because the same reference is filled
        // afterwards, the order does not matter. A null source list still yields an empty list,
        // not null.
        configs.setServiceConfigs(sevriceList);
        if (null != getServiceConfigs())
        {
            for (MonitorServiceConfigurations service : getServiceConfigs())
            {
                MonitorServiceConfigurations tempService = service.clone();
                sevriceList.add(tempService);
            }
        }
        return configs;
    }
}
