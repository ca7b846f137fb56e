package com.huawei.hadoop.fm.reporter;

import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;

import javax.management.remote.JMXConnector;

/**
 * Base for collectors that read metrics over JMX into a DataTable. Implementations return null
 * instead of a table when collection fails.
 */
public abstract class Collector {

    /**
     * load conf while the object is init.
     */
    public abstract void loadConf(CollectContext collectContext);

    /**
     * get collect info and store in datatable.
     * @param connector JMX connector of the monitored process
     * @return collected data table, or null on failure
     */
    public abstract DataTable getCollectInfo(JMXConnector connector);
}
