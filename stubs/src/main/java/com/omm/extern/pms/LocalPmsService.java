package com.omm.extern.pms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the performance service (PMS, not part of this project), answering from the
 * metric definitions and values it holds (added with addMetric / addValue). The interval of the
 * history queries is not applied: every stored value in the time range is returned.
 */
public class LocalPmsService implements IPmsService {
    private static final Map<String, Map<String, MetricVsnInfoBean>> METRICS =
        new HashMap<String, Map<String, MetricVsnInfoBean>>();

    private static final List<BaseMetricInfoBean> VALUES = new CopyOnWriteArrayList<BaseMetricInfoBean>();

    public static synchronized void addMetric(String metricType, String metricName, int period, boolean dbData) {
        if (!METRICS.containsKey(metricType)) {
            METRICS.put(metricType, new HashMap<String, MetricVsnInfoBean>());
        }
        METRICS.get(metricType).put(metricName, new MetricVsnInfoBean(period, dbData));
    }

    public static void addValue(String hostName, String metricName, long time, String value) {
        VALUES.add(new BaseMetricInfoBean(hostName, metricName, time, value));
    }

    @Override
    public synchronized Result getMetricInfo(String metricType) {
        Map<String, MetricVsnInfoBean> metrics = METRICS.get(metricType);
        return new Result(0, metrics == null ? new HashMap<String, MetricVsnInfoBean>()
            : new HashMap<String, MetricVsnInfoBean>(metrics));
    }

    @Override
    public Result queryRealTimeDataList(List<String> hostNames, List<String> metricList) {
        List<Map<String, List<BaseMetricInfoBean>>> list = new ArrayList<Map<String, List<BaseMetricInfoBean>>>();
        for (String host : hostNames) {
            list.add(latest(host, metricList));
        }
        return new Result(0, list);
    }

    @Override
    public Result queryRealTimeData(String hostName, List<String> metricList) {
        return new Result(0, latest(hostName, metricList));
    }

    @Override
    public Result queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricList, long startTime,
        long endTime) {
        Map<String, List<BaseMetricInfoBean>> answer = new LinkedHashMap<String, List<BaseMetricInfoBean>>();
        for (String metric : metricList) {
            List<BaseMetricInfoBean> values = new ArrayList<BaseMetricInfoBean>();
            for (BaseMetricInfoBean bean : VALUES) {
                if (bean.getMetricName().equals(metric) && (hostNames == null || hostNames.contains(bean.getHostName()))
                    && bean.getTime() >= startTime && bean.getTime() <= endTime) {
                    values.add(bean);
                }
            }
            answer.put(metric, values);
        }
        return new Result(0, answer);
    }

    @Override
    public Result queryHistoryData(int interval, String hostName, List<String> metricList, long startTime,
        long endTime) {
        List<String> hosts = new ArrayList<String>();
        hosts.add(hostName);
        @SuppressWarnings("unchecked")
        Map<String, List<BaseMetricInfoBean>> beans = (Map<String, List<BaseMetricInfoBean>>) queryHistoryBeanData(
            interval, hosts, metricList, startTime, endTime).getObject();
        Map<String, List<Map<String, Object>>> answer = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (Map.Entry<String, List<BaseMetricInfoBean>> entry : beans.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (BaseMetricInfoBean bean : entry.getValue()) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("time", bean.getTime());
                row.put("value", bean.getValue());
                rows.add(row);
            }
            answer.put(entry.getKey(), rows);
        }
        return new Result(0, answer);
    }

    private Map<String, List<BaseMetricInfoBean>> latest(String hostName, List<String> metricList) {
        Map<String, List<BaseMetricInfoBean>> answer = new LinkedHashMap<String, List<BaseMetricInfoBean>>();
        for (String metric : metricList) {
            BaseMetricInfoBean last = null;
            for (BaseMetricInfoBean bean : VALUES) {
                if (bean.getMetricName().equals(metric) && bean.getHostName().equals(hostName)
                    && (last == null || bean.getTime() >= last.getTime())) {
                    last = bean;
                }
            }
            List<BaseMetricInfoBean> values = new ArrayList<BaseMetricInfoBean>();
            if (last != null) {
                values.add(last);
            }
            answer.put(metric, values);
        }
        return answer;
    }
}
