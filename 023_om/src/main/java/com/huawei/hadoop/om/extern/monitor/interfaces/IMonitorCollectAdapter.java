package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.huawei.hadoop.om.extern.monitor.model.PMData;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控数据采集适配器
 */
public interface IMonitorCollectAdapter {

    /**
     * 解析输出PMData
     *
     * @param lines  调用getCmdResponse输出
     * @return 必须要保证输出结构中host、time、metricName有值
     */
    ArrayList<PMData> collectMonitorDatas(List<String> lines);

}
