package com.huawei.hadoop.om.extern.monitor.interfaces;

import java.util.Properties;

/**
 * 需要配置内容的采集适配器
 */
public interface IMonitorCollectNeedConfigurationsAdapter extends IMonitorCollectAdapter {

    /**
     * 设置配置内容
     *
     * @param configurations 配置内容
     */
    void setConfigurations(Properties configurations);

}
