package com.omm.extern.pms;

import java.util.List;

/**
 * Stand-in for the remote interface of the performance service (PMS, not part of this project),
 * with the calls the monitor client makes.
 */
public interface IPmsService {
    Result getMetricInfo(String metricType);

    Result queryRealTimeDataList(List<String> hostNames, List<String> metricList);

    Result queryRealTimeData(String hostName, List<String> metricList);

    Result queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricList, long startTime,
        long endTime);

    Result queryHistoryData(int interval, String hostName, List<String> metricList, long startTime, long endTime);
}
