package com.omm.extern.pms;

import java.io.Serializable;

/**
 * Stand-in for one PMS metric value (the service is not part of this project): host, metric,
 * time (ms) and value.
 */
public class BaseMetricInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String hostName;

    private final String metricName;

    private final long time;

    private final String value;

    public BaseMetricInfoBean(String hostName, String metricName, long time, String value) {
        this.hostName = hostName;
        this.metricName = metricName;
        this.time = time;
        this.value = value;
    }

    public String getHostName() {
        return hostName;
    }

    public String getMetricName() {
        return metricName;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return hostName + "/" + metricName + "@" + time + "=" + value;
    }
}
