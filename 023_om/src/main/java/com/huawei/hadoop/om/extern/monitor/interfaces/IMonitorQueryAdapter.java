package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.huawei.hadoop.om.extern.monitor.model.bar.BarGraph;
import com.huawei.hadoop.om.extern.monitor.model.base.GraphBean;
import com.huawei.hadoop.om.extern.monitor.model.line.LineGraph;
import com.huawei.hadoop.om.extern.monitor.model.pie.PieGraph;

import java.util.List;

/**
 * 第三方监控数据查询适配器
 */
public interface IMonitorQueryAdapter {

    /**
     * 调用第三方接口获取监控历史数据
     *
     * @param hostName   主机
     * @param graphBeans 为需要查询的监控项(只需包含分组名和item列表即可)
     * @param timeRange  时间范围,timeRange[0]为开始时间,timeRange[1]为结束时间
     * @return 历史监控数据
     */
    List<GraphBean> getHistoryMonitorData(String hostName, long[] timeRange, List<GraphBean> graphBeans);

    /**
     * 调用第三方接口获取监控实时数据
     *
     * @param hostName      主机
     * @param graphBeans  为需要查询的监控项(只需包含分组名和item列表即可)
     * @param timeRange 时间范围,timeRange[0]为开始时间,timeRange[1]为结束时间
     * @return 实时监控数据
     */
    List<GraphBean> getRealTimeMonitorData(String hostName, List<GraphBean> graphBeans, long[] timeRange);

    /**
     * 调用第三方接口获取某个监控项的监控历史数据
     *
     * @param hostName  需要查询的主机名
     * @param graphBean 分组对象
     * @param timeRange 时间范围,timeRange[0]为开始时间,timeRange[1]为结束时间
     * @return 监控数据
     */
    LineGraph getLineHistoryMonitorData(GraphBean graphBean, String hostName, long[] timeRange);

    /**
     * 调用第三方接口获取某个监控项的实时监控数据
     *
     * @param hostName 需要查询的主机名
     * @param graphBean 分组对象
     * @param timeRange 时间范围,timeRange[0]为开始时间,timeRange[1]为结束时间
     * @return 监控数据
     */
    LineGraph getLineRealTimeMonitorData(GraphBean graphBean, String hostName, long[] timeRange);

    /**
     * 调用第三方接口获取某个监控项的实时监控数据
     *
     * @param graphBean 分组对象
     * @return 监控数据
     */
    BarGraph getBarRealTimeMonitorData(GraphBean graphBean);

    /**
     * 调用第三方接口获取某个监控项的实时监控数据
     *
     * @param graphBean 分组对象
     * @return 监控数据
     */
    PieGraph getPieRealTimeMonitorData(GraphBean graphBean);


    /**
     * 生成CSV文件
     *
     * @return 0 表示成功，其他表示失败
     */
    int createCSVFile(long[] timeRange, List<GraphBean> chartName, String itemLabel, String host, String filePath, String fileName);

    /**
     * Overload that takes prepared values and column titles instead of a time range and graph
     * list. Parameter order also differs between getHistoryMonitorData (timeRange before
     * graphBeans) and getRealTimeMonitorData (graphBeans before timeRange).
     */
    int createCSVFile(List<String[]> values, List<String> titles, String filePath);
}
