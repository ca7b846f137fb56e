package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckBean;

import java.util.List;

/**
 * this interface used to check symptom be satisfied.
 */
public interface IHealthChecker {

    /**
     * parse the monitor data to check symptom matching.
     */
    List<HealthCheckBean> checkHealth(List<HealthCheckBean> healthBeans);
}
