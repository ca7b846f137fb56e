/*
 * Plain data holder for one alarm's shielding setting: an id, two names and a flag, exposed
 * through getters and setters. JAXB maps it to a root element named ShieldAlarmInfo and, with
 * field access, binds the four private fields directly instead of the accessors.
 */
package com.huawei.hadoop.om.common.monitor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ShieldAlarmInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class ShieldAlarmInfo {
    
    /**
     * Starts false, and the three strings start null, until a setter or JAXB unmarshalling assigns
     * them.
     */
    private boolean shieldAlarm;
    
    private String alarmId;
    
    private String alarmCHName;
    
    private String alarmENName;

    public boolean isShieldAlarm() {
        return shieldAlarm;
    }

    public void setShieldAlarm(boolean shieldAlarm) {
        this.shieldAlarm = shieldAlarm;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmCHName() {
        return alarmCHName;
    }

    public void setAlarmCHName(String alarmCHName) {
        this.alarmCHName = alarmCHName;
    }

    public String getAlarmENName() {
        return alarmENName;
    }

    public void setAlarmENName(String alarmENName) {
        this.alarmENName = alarmENName;
    }
}
