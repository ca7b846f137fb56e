package com.omm.fmi.service.bean;

/**
 * Stand-in for the alarm of the OM fault management service (not part of this project).
 */
public class AlarmInfo {
    private int alarmId;

    private int alarmType;

    private int alarmLevel;

    private int alarmTime;

    private int alarmCause;

    private String mocName;

    private String resourceID;

    private String locationInfo;

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setAlarmLevel(int alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setAlarmCause(int alarmCause) {
        this.alarmCause = alarmCause;
    }

    public void setMocName(String mocName) {
        this.mocName = mocName;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    @Override
    public String toString() {
        return "alarm " + alarmId + " type " + alarmType + " level " + alarmLevel + " cause " + alarmCause + " at "
            + alarmTime + " on " + mocName + "/" + resourceID + " (" + locationInfo + ")";
    }
}
