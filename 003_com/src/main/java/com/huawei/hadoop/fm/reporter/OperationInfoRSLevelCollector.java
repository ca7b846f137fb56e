/*
 * Reports, for one RegionServer, how many operations of each type in
 * ReportConstants.HBASE_OPERATIONS were counted since the previous collect, as one row of per-type
 * counts followed by their sum. getCollectInfo reads cumulative *_num_ops counters from the Server
 * MBean. It turns them into deltas against values kept from the last call in a static map keyed by
 * server name, so the first call for a server reports the full counters and later calls report
 * only the increase. initOperationInfoRSLevel supplies the column layout the row follows.
 */
package com.huawei.hadoop.fm.reporter;

import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.table.DataRow;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;
import com.huawei.hadoop.om.extern.monitor.table.DataType;
import com.huawei.hadoop.om.extern.monitor.table.MetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Collect regionServer level's operation number info.
 *
 */
public class OperationInfoRSLevelCollector  extends Collector {
    private static final Log LOG =
            LogFactory.getLog(OperationInfoRSLevelCollector.class);

    private static int opTypeCount = ReportConstants.HBASE_OPERATIONS.length;

    /**
     * Shared by all instances: the last cumulative counter seen for each server, one slot per
     * operation in HBASE_OPERATIONS order.
     */
    private static Map<String, long[]> lastSumValRSLevelMap = new HashMap<String, long[]>();

    /**
     * operationInfoCollector need not conf
     * @param collectContext
     */
    @Override
    public void loadConf(CollectContext collectContext) {

    }

    /**
     * collect operation info in regionServer level
     * @param connector JMX connector of the RegionServer
     * @return operation info table, or null on failure
     */
    @Override
    public DataTable getCollectInfo(JMXConnector connector) {
        DataTable operationInfoRSLevelTable = initOperationInfoRSLevel();
        List<String> operationInfoRSLevel = null;
        List<DataRow> operationInfoRSLevelRows = new LinkedList<DataRow>();
        // Check JMXConnector
        if(null == connector){
            LOG.error("Get JMXConnector error.");
            return null;
        }
        try {
            // Get MBeanServerConnection
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();
            if(null == mbsc){
                LOG.error("Get MBeanServerConnection error.");
                return null;
            }
            ObjectName obj = new ObjectName("Hadoop:service=HBase,name=RegionServer,sub=Server");
            // Get service attributes and calculate for RS level operationInfo
            String rsName = ReportUtils.parseRSName(String.valueOf(mbsc.getAttribute(obj, "tag.serverName")));
            int i = 0;
            String[] resultOpCounts = new String[opTypeCount];
            long all_count = 0;
            // Works on a copy, so the stored counters change only when the put after the loop
            // runs; if a JMX call throws midway, the previous baseline stays intact. A server seen
            // for the first time starts from zeros, so its first deltas equal the raw counters.
            long[] lastSumValRSLevel = lastSumValRSLevelMap.get(rsName) == null ?
                    new long[opTypeCount] :lastSumValRSLevelMap.get(rsName).clone();
            for (String op: ReportConstants.HBASE_OPERATIONS) {
                operationInfoRSLevel = new ArrayList<String>();
                // The scan operation's counter is read under the scanTime base name.
                if (op == "scan") {
                    op = "scanTime";
                }
                // Upper-cases the first letter and appends _num_ops, so the base name scanTime
                // reads the ScanTime_num_ops attribute.
                String attrName = op.substring(0, 1).toUpperCase() + op.substring(1)+"_num_ops";
                String strVal = String.valueOf(mbsc.getAttribute(obj, attrName));
                long currentSumVal = Long.parseLong(strVal);
                long sumVal = 0;
                // Delta against the last collect: last 100 and current 130 give 30. When the
                // counter has dropped, e.g. last 100 and current 40, the current value 40 is
                // reported whole. A negative stored value leaves the delta at 0.
                if(currentSumVal >= lastSumValRSLevel[i]){
                    if(lastSumValRSLevel[i] >= 0) {
                        sumVal = currentSumVal - lastSumValRSLevel[i];
                    }
                }else{
                    sumVal = currentSumVal;
                }
                // Update operation count for last collect time
                lastSumValRSLevel[i] = currentSumVal;
                resultOpCounts[i] = String.valueOf(sumVal);
                // all_count sums the per-type deltas, giving the total across operation types for
                // this interval.
                all_count += sumVal;
                i ++;
            }
            // The row is the server name, one delta per operation in HBASE_OPERATIONS order, then
            // all_count; it must line up with the columns from initOperationInfoRSLevel.
            operationInfoRSLevel.add(rsName);
            lastSumValRSLevelMap.put(rsName, lastSumValRSLevel);
            for(int opTypeIndex = 0; opTypeIndex < opTypeCount; opTypeIndex++){
                operationInfoRSLevel.add(resultOpCounts[opTypeIndex]);
            }
            operationInfoRSLevel.add(String.valueOf(all_count));
            Object[] data = operationInfoRSLevel.toArray();
            operationInfoRSLevelRows.add(new DataRow(data));
            operationInfoRSLevelTable.setRows(operationInfoRSLevelRows);
        } catch (IOException | MalformedObjectNameException | InstanceNotFoundException |
                ReflectionException | AttributeNotFoundException | MBeanException e) {
            // On a listed JMX failure nothing is stored, so the next successful call diffs against
            // the older baseline and its deltas span both intervals.
            IOException re = new IOException(e);
            LOG.error("Collect metric data IOException.", re);
            return null;
        }
        return operationInfoRSLevelTable;
    }

    /**
     * init operation info in regionServer level table
     * @return empty table with the operation count columns
     */
    private DataTable initOperationInfoRSLevel(){
        DataTable operationInfoRSLevelTable = new DataTable();
        MetaData metaData = new MetaData();
        metaData.addColumn(ReportUtils.setDataColum("rs_name",
                DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("put_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("delete_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("get_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("scan_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("increment_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("append_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("all_count", DataType.LONG));
        operationInfoRSLevelTable.setMetaData(metaData);
        return operationInfoRSLevelTable;
    }
}
