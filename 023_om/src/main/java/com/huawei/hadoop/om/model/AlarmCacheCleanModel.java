/*
 * JAXB model for an "alarmCacheCleanModel" XML root, bound by field, carrying a list of
 * string-to-string maps serialized under the element name alarms.
 */
package com.huawei.hadoop.om.model;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alarmCacheCleanModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlarmCacheCleanModel
{
    @XmlElement(name = "alarms")
    private ArrayList<HashMap<String,String>> alarms;
    
    public void setAlarms(ArrayList<HashMap<String,String>> alarms)
    {
        this.alarms = alarms;
    }

    public ArrayList<HashMap<String,String>> getAlarms()
    {
        // Returns the stored list itself, or null when nothing was set or unmarshalled.
        return alarms;
    }

    @Override
    public String toString()
    {
        return "AlarmCacheCleanModel [alarms=" + alarms + "]";
    }
    
}
