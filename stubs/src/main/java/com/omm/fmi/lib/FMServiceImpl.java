package com.omm.fmi.lib;

import com.omm.fmi.service.bean.AlarmInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the OM fault management service client (the service is not part of this
 * project): logs each alarm and keeps it in this process's list of sent alarms.
 */
public class FMServiceImpl {
    private static final Logger LOG = LoggerFactory.getLogger(FMServiceImpl.class);

    private static final List<AlarmInfo> SENT = new CopyOnWriteArrayList<AlarmInfo>();

    public void sendAlarm(AlarmInfo alarmInfo) {
        LOG.warn("Alarm sent: {}", alarmInfo);
        SENT.add(alarmInfo);
    }

    public static List<AlarmInfo> getSentAlarms() {
        return SENT;
    }
}
