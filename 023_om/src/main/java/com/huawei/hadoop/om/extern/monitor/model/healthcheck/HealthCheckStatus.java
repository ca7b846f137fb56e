package com.huawei.hadoop.om.extern.monitor.model.healthcheck;

/**
 * Health Check Status
 */
public enum HealthCheckStatus {
    /**
     * 未检查
     */
    UNCHECK,
    /**
     * 健康
     */
    HEALTH,
    /**
     * 部分健康
     */
    PARTIALLY_HEALTHY,
    /**
     * 不健康
     */
    UNHEALTH,
}
