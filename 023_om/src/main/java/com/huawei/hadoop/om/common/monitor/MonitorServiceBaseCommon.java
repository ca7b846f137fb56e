/*
 * Wraps the remote PMS monitoring service so callers can look up a metric's collection interval
 * and query real-time and historical metric data. The service proxy, the merged metric-definition
 * map and the list of CEP periods stored in the database are cached in three volatile instance
 * fields. Each is filled lazily the first time it is read, under a lock on the class object. The
 * query methods first go through getPmsService, then check the Result error code and cast its
 * payload, and return null on any failure instead of throwing. getCepDataType must load metricMap
 * through getMetricInfo before isDBData reads that field directly.
 */
package com.huawei.hadoop.om.common.monitor;

import com.huawei.hadoop.om.common.utils.ValidateUtil;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.MetricVsnInfoBean;
import com.omm.extern.pms.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.briteria.framework.AppProperties;
import org.briteria.framework.business.service.ServiceProxyFactory;

/**
 * The lazy initializers lock on the class object while the cached fields belong to each instance,
 * so all instances wait on one lock but each fills its own cache.
 */
public class MonitorServiceBaseCommon
{
    /**
     * Returned by getIntervalByMetric when PMS or the metric entry is unavailable; the history
     * overloads that look up the interval themselves stop on this value.
     */
    public static final int INVALID_INTERVAL = -1;
    /**
     * Budget of data points that one query should return, used by getQueryTimeSlice to shorten the
     * time range.
     */
    public static final int QUERYTIME_EACHTIME = 3000;

    /**
     * 当前集群标识
     */
    public static final int CURRENT_CLUSTER = -1;

    /**
     * 时序型指标
     */
    public static final String METRICTYPE_REALTIME = "3";

    /**
     * 静态指标
     */
    public static final String METRICTYPE_STATIC = "2";

    /**
     * 动态指标
     */
    public static final String METRICTYPE_DYNAMIC = "1";

    /**
     * 无效的查询时间切片
     */
    public static final int INVALID_SLICE_TIME = -1;

    /**
     * Converts a period in seconds to milliseconds so it matches the start and end times in
     * getQueryTimeSlice.
     */
    private static final int SECOND_TO_MS = 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorServiceBaseCommon.class);

    /** CEP service support the following time metrics. */
    private static List<String> cepTypeList = Arrays.asList("1", "5", "30", "60", "1440", "10080");

    /**
     * Maps a metric name to its PMS definition, merged from all three metric types; stays null
     * while PMS cannot be reached, so a later call tries to load it again.
     */
    private volatile Map<String, MetricVsnInfoBean> metricMap;

    /**
     * Null until first computed; stays null while the metric map cannot be loaded, so the next
     * call computes it again.
     */
    private volatile List<String> cepTypeForDBValueList = null;

    /**
     * 用于初始化pmsService对象
     */
    private volatile IPmsService pmsService = null;

    /**
     * Initialize pmsService.
     * @return pmsService Return pmsService.
     */
    private IPmsService getPmsService()
    {
        // Fast path without the lock; volatile makes a proxy published by another thread visible
        // here.
        if (pmsService != null)
        {
            return pmsService;
        }
        // The second null check inside the lock stops two threads that both missed the fast path
        // from each doing a lookup.
        synchronized (MonitorServiceBaseCommon.class)
        {
            if (pmsService == null)
            {
                // If the lookup fails, pmsService stays null and the next call tries again.
                initialPmsService();
            }
        }
        return pmsService;
    }

    /**
     * <pre>
     * 获取原始数据入库的时序性数据的CEP类型 调用方通过这些值来获取对应的平均值、Max、Min等数据。
     * </pre>
     * @return List<String>
     */
    public List<String> getCepTypeForDBValueList()
    {
        // This null check happens only outside the lock, so concurrent first callers may each
        // compute the list, and the last assignment is the one kept.
        if (null == cepTypeForDBValueList)
        {
            synchronized (MonitorServiceBaseCommon.class)
            {
                cepTypeForDBValueList = getCepDataType();
            }
        }
        // Callers get an empty list, never null, when metric info is unavailable.
        return (null == cepTypeForDBValueList) ? new ArrayList<String>() : cepTypeForDBValueList;
    }

    /**
     * 获取所有的指标和每个指标详细信息
     */
    private Map<String, MetricVsnInfoBean> getMetricInfo()
    {
        if (metricMap != null)
        {
            return metricMap;
        }
        synchronized (MonitorServiceBaseCommon.class)
        {
            // Rechecked under the lock so the three PMS calls in initMetricInfo run only once per
            // successful load.
            if (metricMap == null)
            {
                initMetricInfo();
            }
        }
        return metricMap;
    }

    /**
     * 
     * Initialize Metric Information
     */
    private void initMetricInfo()
    {
        // Without a service metricMap stays null, so getIntervalByMetric returns INVALID_INTERVAL
        // and getCepDataType returns null.
        IPmsService service = getPmsService();
        if (service == null)
        {
            return;
        }
        // All three types go into one map; if a key is repeated, the later putAll wins, so
        // time-series beats static and static beats dynamic.
        Map<String, MetricVsnInfoBean> infoMap = new HashMap<String, MetricVsnInfoBean>();
        Result result = null;
        // 动态
        result = service.getMetricInfo(METRICTYPE_DYNAMIC);
        // A null result for one type skips only that type and keeps the others.
        if (null != result)
        {
            infoMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());
        }
        // 静态
        result = service.getMetricInfo(METRICTYPE_STATIC);
        if (null != result)
        {
            infoMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());
        }
        // 时序
        result = service.getMetricInfo(METRICTYPE_REALTIME);
        if (null != result)
        {
            infoMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());
        }
        // The field is assigned only after all three merges, so readers never see a half-filled
        // map.
        metricMap = infoMap;
    }

    /**
     * 用于Get方式获取pmsService对象
     */
    private void initialPmsService()
    {
        pmsService = (IPmsService) ServiceProxyFactory.lookup(IPmsService.class, AppProperties.get(MonitorResource.STR_MON_IP),
                AppProperties.getAsInt(MonitorResource.STR_MON_PORT), true);
        if (null == pmsService)
        {
            LOGGER.error("No real time data can be getted, for initialing PMS Service failure.");
        }
    }

    /**
     * <pre>
     * 根据指标名称获取指标设定的采集间隔
     * 
     * </pre>
     * @param metric 指标名称. 
     * @return period 指标的采集间隔
     * 
     */
    public int getIntervalByMetric(String metric)
    {
        // The first call here triggers the lazy load of the PMS proxy and the metric definitions.
        Map<String, MetricVsnInfoBean> metricInfoMap = getMetricInfo();
        if (null == metricInfoMap)
        {
            // PMS 异常，采集时间均返回异常
            LOGGER.error("Get metric collect time fail for null == metricMap");
            return INVALID_INTERVAL;
        }
        // Exact key lookup; for time-series metrics the key carries the period suffix built in
        // isDBData, such as "_30".
        MetricVsnInfoBean metricInfoBean = metricInfoMap.get(metric);
        if (null == metricInfoBean)
        {
            LOGGER.error("Get metric collect time fail for null == metricInfoBean,metric={}", metric);
            return INVALID_INTERVAL;
        }
        // The configured period, which the history overloads without an interval pass to PMS as
        // the interval.
        return metricInfoBean.getPeriod();
    }

    /**
     * 
     * Get the cep-type of metric on pms on sample by realtime period like 1/5/30/60/1440/10080
     * 
     */
    private List<String> getCepDataType()
    {
        String metricName = "";
        Map<String, MetricVsnInfoBean> metricInfoMap = getMetricInfo();
        if (null == metricInfoMap)
        {
            return null;
        }
        // Takes the first non-empty key in HashMap iteration order, which is unspecified, so any
        // metric may be sampled; its stored periods are then returned as the answer for every
        // metric.
        Iterator<Map.Entry<String, MetricVsnInfoBean>> it = metricInfoMap.entrySet().iterator();
        while (it.hasNext())
        {
            metricName = it.next().getKey();
            if (StringUtils.isNotEmpty(metricName))
            {
                break;
            }
        }
        //为使逻辑干净，现将metricName取出
        metricName = getOriginalMetricName(metricName);
        List<String> cepTypeForIntoDBList = new ArrayList<String>();
        // Tests the six periods in list order, so the result keeps the order 1, 5, 30, 60, 1440,
        // 10080.
        for (String type : cepTypeList)
        {
            if (isDBData(metricName, type))
            {
                cepTypeForIntoDBList.add(type);
            }
        }

        return cepTypeForIntoDBList;
    }

    /**
     * 去掉指标名的CEP类型后缀，得到原始的指标名称
     */
    private String getOriginalMetricName(String metricName)
    {
        // A name matches at most one suffix here: "x_1440" does not end with "_1", because its
        // last character is "0".
        for (String type : cepTypeList)
        {
            String postfix = String.format("_%s", type);
            if (metricName.endsWith(postfix))
            {
                // lastIndexOf removes only the final copy of the suffix, e.g. "mem_5_5" becomes
                // "mem_5".
                return metricName.substring(0, metricName.lastIndexOf(postfix));
            }
        }
        return metricName;
    }

    /**
     * 校验指标是否原始数据入库，CEP指标，true为数据库存值
     *     指标 = {指标属性标识 + 间隔时间}
     *     |_cpu.percent_dynamic_5   false
     *     |_cpu.percent_dynamic_30  true
     */
    private boolean isDBData(String metricName, String cepType)
    {
        // Builds the key, e.g. "cpu.percent_dynamic" and "30" give "cpu.percent_dynamic_30".
        String metricNameForCep = String.format("%s_%s", metricName, cepType);
        // Reads the field directly instead of calling getMetricInfo, so metricMap must already be
        // loaded, as getCepDataType does before the loop.
        MetricVsnInfoBean metricInfoBean = metricMap.get(metricNameForCep);
        if (null != metricInfoBean)
        {
            return metricInfoBean.isDBDataValue();
        }
        return false;
    }

    /**
     * 
     * Get RealTime data with the hostNames or the metrics are null
     * 
     */
    public List<Map<String, List<BaseMetricInfoBean>>> queryRealTimeBeanDataList(List<String> hostNames,List<String> metricList)
    {
        // Only metricList is validated; hostNames is passed to PMS unchanged.
        if (ValidateUtil.isNull(metricList))
        {
            LOGGER.error("queryRealTimeBeanDataList fail for parameters is hostNames = {}, metricList = {}.",
                hostNames, metricList);
            return null;
        }

        Result result = null;
        try
        {
            LOGGER.debug("queryRealTimeBeanDataList parameters is hostNames = {}, metricList = {}.",
                hostNames, metricList);
            // When getPmsService returns null, the NullPointerException is caught below and the
            // method returns null.
            result = getPmsService().queryRealTimeDataList(hostNames, metricList);
        }
        catch (Exception e)
        {
            LOGGER.error("Query realTime monitor data from PMS fail. ", e);
            return null;
        }

        if (result == null)
        {
            LOGGER.error("Query realTime monitor data from PMS fail for result is null");
            return null;
        }

        // A non-zero code means PMS rejected the query; RES_CODE_SUCCESS is 0.
        if (MonitorResource.RES_CODE_SUCCESS != result.getErrorCode())
        {
            LOGGER.error("Query host's realTime data from PMS fail, result's ReturnCode is "
                + result.getErrorCode());
            return null;
        }
        List<Map<String, List<BaseMetricInfoBean>>> resultMap = null;
        try
        {
            // A payload that is not a List fails the cast and is logged, and null is returned.
            resultMap = (List<Map<String, List<BaseMetricInfoBean>>>) result.getObject();
        }
        catch (Exception e)
        {
            LOGGER.error("",e);
        }
        
        
        return resultMap;
    }

    /**
     * 
     * Get RealTime data with the hostName or the metrics are null
     */
    
    public Map<String, List<BaseMetricInfoBean>> queryRealTimeBeanData(String hostName,
        List<String> metricList)
    {
        if (ValidateUtil.isNull(metricList))
        {
            LOGGER.error("queryRealTimeBeanData fail for parameters is hostName = {}, metricList = {}.",
                hostName, metricList);
            return null;
        }

        Result result = null;
        try
        {
            LOGGER.debug("queryRealTimeBeanData parameters is hostName = {}, metricList = {}.",
                hostName, metricList);
            result = getPmsService().queryRealTimeData(hostName, metricList);
        }
        catch (Exception e)
        {
            LOGGER.error("Query realTime monitor data from PMS fail  ", e);
            return null;
        }

        if (result == null)
        {
            LOGGER.error("Query realTime monitor data from PMS fail for result is null");
            return null;
        }

        // The literal 0 equals MonitorResource.RES_CODE_SUCCESS used in the list variant.
        if (0 != result.getErrorCode())
        {
            LOGGER.error("Query host's realTime data from PMS fail, result's ReturnCode is "
                + result.getErrorCode());
            return null;
        }
        // Unlike the list variant, this cast is outside any try, so a payload of the wrong type
        // throws ClassCastException to the caller.
        return (Map<String, List<BaseMetricInfoBean>>) result.getObject();
    }

    /**
     * 
     * 查询监控历史数据接口.
     * @param hostNames host list.
     * @param metricList metric list.
     * @param startTime start time.
     * @param endTime end time.
     * @return Map<String, List<BaseMetricInfoBean>> Return the History Date.
     */
    public Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(List<String> hostNames,List<String> metricList,
        long startTime, long endTime)
    {
        // The first metric's interval is used for the whole list; metricList.get(0) runs before
        // any validation, so a null or empty list throws instead of returning null.
        int period = this.getIntervalByMetric(metricList.get(0));
        if (INVALID_INTERVAL == period)
        {
            LOGGER.error("Query metric priod fail for INVALID_INTERVAL == period");
            return null;
        }
        return queryHistoryBeanData(period,hostNames, metricList, startTime, endTime);
    }

    /**
     * 
     * 查询历史数据接口.
     * @param interval the metric data interval for cep metrics.
     * @param hostNames host list.
     * @param metricList metric list.
     * @param startTime start time.
     * @param endTime end time.
     * @return Map<String, List<BaseMetricInfoBean>> Return the History Date.
     */
    public Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(int interval,List<String> hostNames,
        List<String> metricList, long startTime, long endTime)
    {
        // hostNames is not part of this check and goes to PMS as given.
        if (ValidateUtil.isNull(metricList, startTime,endTime))
        {
            LOGGER.error("queryPmsHistoryData fail for null == parameters.metricList={},startTime={},endTime={}",metricList,startTime, endTime);
            return null;
        }
        Result result = null;
        try
        {
            LOGGER
                .debug("queryHistoryBeanData parameters is metricList={},startTime={},endTime={}",
                    metricList, startTime, endTime);
            result = getPmsService().queryHistoryBeanData(interval, hostNames, metricList, startTime,endTime);
        }
        catch (Exception e)
        {
            LOGGER.error("Query monitor data from PMS fail : ", e);
            return null;
        }

        if (result == null)
        {
            LOGGER.error("Query monitor data from PMS fail for result == null");
            return null;
        }

        // Same success test as in the real-time queries; any non-zero code returns null.
        if (0 != result.getErrorCode())
        {
            LOGGER.error("Query host's realTime data from PMS fail, result's ReturnCode is "
                + result.getErrorCode());
            return null;
        }
        return (Map<String, List<BaseMetricInfoBean>>) result.getObject();
    }

    /**
     *     根据节点数、指标数和指标的采集周期计算一次查询可用的时间区间，
     *     使一次查询的点数不超过QUERYTIME_EACHTIME。
     *     参数非法时返回INVALID_SLICE_TIME。
     */
    private long getQueryTimeSlice(long startTime, long endTime, int period, int nodeNum,
        int metricNum)
    {
        // Equal times pass this check and give a slice of 0.
        if (endTime < startTime)
        {
            LOGGER.error("Query startTime is larger than endTime error.");
            return INVALID_SLICE_TIME;
        }
        if (0 == period)
        {
            LOGGER.error("Query period is equal 0 error.");
            return INVALID_SLICE_TIME;
        }
        if (0 == nodeNum)
        {
            LOGGER.error("Query nodes number is equal 0 error.");
            return INVALID_SLICE_TIME;
        }
        if (0 == metricNum)
        {
            LOGGER.error("Query metrics number is equal 0 error.");
            return INVALID_SLICE_TIME;
        }
        // Example: one hour (3,600,000 ms), 10 nodes, 5 metrics, period 30 s gives 3,600,000 × 50
        // / 30,000 = 6000 points; that is above 3000, so the slice is 3,600,000 × 3000 / 6000 =
        // 1,800,000 ms.
        long areaTime = endTime - startTime;
        // The product is computed in long and only the quotient is cast to int.
        int totalMetricNumber = (int) (areaTime * nodeNum * metricNum / (period * SECOND_TO_MS));
        LOGGER.info("totalMetricNumber={},nodeNum={},metricNum={},period={}", totalMetricNumber,
            nodeNum, metricNum, period);
        return (totalMetricNumber <= QUERYTIME_EACHTIME) ? areaTime
            : areaTime * QUERYTIME_EACHTIME / totalMetricNumber;
    }

    /**
     * 
     * 查询监控历史数据接口.
     * @param hostName host name.
     * @param metricList metric list.
     * @param startTime start time.
     * @param endTime end time.
     * @return Map<String, List<Map<String, Object>>> Return the History Date.
     */
    public Map<String, List<Map<String, Object>>>   queryHistoryData(String hostName,List<String> metricList,
        long startTime, long endTime)
    {
        // As in queryHistoryBeanData, the first metric's period is used for all metrics, and an
        // empty list throws here.
        int interval = this.getIntervalByMetric(metricList.get(0));
        if (INVALID_INTERVAL == interval)
        {
            LOGGER.error("Query host's realTime data from PMS fail for interval == {}", INVALID_INTERVAL);
            return null;
        }

        return queryHistoryData(interval, hostName, metricList, startTime, endTime);
    }

    /**
     * 
     * 查询监控历史数据接口.
     * @param interval the metric data interval for cep metrics.
     * @param hostName host name.
     * @param metricList metric list.
     * @param startTime start time.
     * @param endTime end time.
     * @return Map<String, List<Map<String, Object>>> Return the History Date.
     */
    public Map<String, List<Map<String, Object>>> queryHistoryData(int interval,
        String hostName, List<String> metricList, long startTime, long endTime)
    {
        // Unlike the bean variant, the single hostName is validated too.
        if (ValidateUtil.isNull(metricList, hostName, startTime, endTime))
        {
            LOGGER
                .error(
                    "queryPmsData fail for parameters is interval = {}, hostName = {}, metricList = {}, startTime = {}, endTime = {}.",
                    interval, hostName, metricList, startTime, endTime);
            return null;
        }

        Result result = null;
        try
        {
            LOGGER
                .debug(
                    "queryHistoryData parameters is interval = {}, hostName = {}, metricList = {}, startTime = {}, endTime = {}.",
                    interval, hostName, metricList, startTime, endTime);
            result = getPmsService().queryHistoryData(interval, hostName, metricList, startTime,
                endTime);
        }
        catch (Exception e)
        {
            LOGGER.error("Query monitor data from PMS fail  ", e);
            return null;
        }

        if (result == null)
        {
            LOGGER.error("Query monitor data from PMS fail for result == null");
            return null;
        }

        // A non-zero code is logged as a warning rather than an error, and null is returned.
        if (0 != result.getErrorCode())
        {
            LOGGER.warn("Query host's realTime data from PMS fail, result's ReturnCode is "
                + result.getErrorCode());
            return null;
        }
        // Unchecked cast; a payload of another type throws ClassCastException to the caller.
        Map<String, List<Map<String, Object>>> monitorData = (Map<String, List<Map<String, Object>>>) result.getObject();

        return monitorData;
    }

}
