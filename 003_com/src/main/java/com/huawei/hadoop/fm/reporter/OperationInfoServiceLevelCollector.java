/*
 * Picks the regions on one RegionServer that were busiest since the previous collect and reports
 * their per-operation counts. getCollectInfo reads every per-region *Count attribute of the
 * Regions MBean and turns each cumulative counter into a delta against the value kept in the
 * static lastAllRegions map. It ranks regions by each operation, both across the whole server and
 * within each table on the top-tables list that ReportUtils.readTopTablesFile returns for this
 * server and collect time. The top ten from every ranking are merged into one set, and each
 * selected region becomes a row with all its operation deltas and their sum. loadConf runs first
 * to set the period passed to that file read; until then the period stays -1.
 */
package com.huawei.hadoop.fm.reporter;

import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.table.DataRow;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;
import com.huawei.hadoop.om.extern.monitor.table.DataType;
import com.huawei.hadoop.om.extern.monitor.table.MetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Collect regionServer and region level's operation number info.
 *
 */
public class OperationInfoServiceLevelCollector extends Collector {
    private static final Log LOG = LogFactory.getLog(OperationInfoServiceLevelCollector.class);

    /**
     * Shared across instances: the last cumulative counter per namespace;;table;;region;;operation
     * key; entries are added or overwritten, never removed.
     */
    private static Map<String, Long> lastAllRegions = new HashMap<String, Long>();

    private static int opTypeCount = ReportConstants.HBASE_OPERATIONS.length;

    /**
     * -1 means not loaded; it is kept when loadConf gets no properties or the period lookup fails.
     */
    private long operationInfoCollectPeriod = -1L;
    /**
     * Get operation information collect period
     * @param collectContext
     */
    @Override
    public void loadConf(CollectContext collectContext) {
        if (collectContext == null || collectContext.getComponentProperties() == null) {
            LOG.error("Fail to get component properties. ");
            return;
        }
        this.operationInfoCollectPeriod = ReportUtils.getOperationInfoCollectPeriod(collectContext);
        if(this.operationInfoCollectPeriod == -1){
            LOG.error("Failed to get the collect Period of OperationInfo.");
        }else {
            LOG.info("Succeed to get the collect Period of OperationInfo: " +
                    operationInfoCollectPeriod +".");
        }
    }

    /**
     * collect operation info in regionServer and region level
     * @param connector JMX connector of the RegionServer
     * @return operation info table, or null on failure
     */
    @Override
    public DataTable getCollectInfo(JMXConnector connector) {
        // Taken before any JMX access and passed with the period to readTopTablesFile.
        long collectStartTime = System.currentTimeMillis();
        DataTable operationInfoServiceLevelTable = initOperationInfoServiceLevel();
        List<String> operationInfoServiceLevel = null;
        List<DataRow> operationInfoServiceLevelRows = new LinkedList<DataRow>();
        String[] topTablesOpsLocal = null;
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
            // 1. Collect RS level data which MBean name is "Hadoop:service=HBase,name=RegionServer,sub=Server"
            // 1.1 Get the RegionServer name
            String rsName = ReportUtils.parseRSName(String.valueOf(mbsc
                    .getAttribute(obj, "tag.serverName")));
            // 1.2 Read the top tables recorded for this RegionServer
            topTablesOpsLocal = ReportUtils.readTopTablesFile(collectStartTime,
                    operationInfoCollectPeriod, rsName);
            // A missing top-tables list is logged but is not fatal: only the server-wide ranking
            // is then built.
            if(topTablesOpsLocal == null){
                LOG.error("TopTables is null.");
            }

            // 2. Collect region level data which MBean name is "Hadoop:service=HBase,name=RegionServer,sub=Regions"
            obj = new ObjectName("Hadoop:service=HBase,name=RegionServer,sub=Regions");
            MBeanInfo mbeanInfo = mbsc.getMBeanInfo(obj);
            MBeanAttributeInfo[] allAttributes = mbeanInfo.getAttributes();

            // topRSLevel holds one region-to-delta map per operation. topTableLevel holds one map
            // per operation and top-table pair, opTypeCount times the list length in all, indexed
            // as operation index times list length plus table index.
            List<Map<String, Long>> topRSLevel = new ArrayList<Map<String, Long>>();
            List<Map<String, Long>> topTableLevel = new ArrayList<Map<String, Long>>();
            Map<String, Long> resultAllRegions = new HashMap<String, Long>();
            for (int i = 0; i < opTypeCount; i++) {
                topRSLevel.add(new HashMap<String, Long>());
            }
            for (int i = 0; i < opTypeCount; i++) {
                if (topTablesOpsLocal != null) {
                    for (int j = 0; j < topTablesOpsLocal.length; j++) {
                        topTableLevel.add(new HashMap<String, Long>());
                    }
                }
            }

            Pattern pattern = Pattern.compile("Namespace_|_table_|_region_|_metric_");
            // 2.1 parse region level attributes
            for (MBeanAttributeInfo attr : allAttributes) {
                String attrName = attr.getName();
                // Unlike the HFile pattern, any metric suffix passes here; only suffixes equal to
                // an operation name plus Count are used below.
                if (Pattern.matches("Namespace_.*_table_.*_region_.*_metric_.*", attrName)) {
                    Matcher matcher = pattern.matcher(attrName);
                    String result = matcher.replaceAll(";;");
                    String[] split = result.split(";;");
                    // Compute each region's operation count since the last collect,
                    // record it per operation for the RegionServer ranking and, if the
                    // region belongs to a top table, for that table's ranking,
                    // then remember the current count for the next collect
                    if (split.length == 5) {
                        // Namespace and table are joined with ";;" here (default;;t1), so region
                        // keys look like default;;t1;;r1 and per-operation keys add ";;" and the
                        // operation name. Top-table names have ":" replaced so they compare in the
                        // same form.
                        String tableNameTemp = split[1] + ";;" + split[2];
                        String regionTemp = split[3];
                        String opTypeTemp = split[4];
                        int i = 0;
                        for (String op : ReportConstants.HBASE_OPERATIONS) {
                            // i is the operation's index in HBASE_OPERATIONS and selects the
                            // per-operation map; the break after a match stops i from advancing
                            // further.
                            if (opTypeTemp.equals(op + "Count")) {
                                String strValue = String.valueOf(mbsc.getAttribute(obj, attrName));
                                long currentVal = Long.parseLong(strValue);
                                String lastKey = tableNameTemp + ";;" + regionTemp + ";;" + op;
                                String currentKey = tableNameTemp + ";;" + regionTemp;
                                Long lastVal = lastAllRegions.get(lastKey);
                                Long resultVal = null;
                                // A key not seen before reports its whole counter. A counter that
                                // went down, say from 500 to 20, reports 20; otherwise the
                                // increase is reported, e.g. 500 to 530 gives 30.
                                if(lastVal == null){
                                    resultVal = currentVal;
                                }else if(currentVal >= lastVal){
                                    if(lastVal >= 0) {
                                        resultVal = currentVal - lastVal;
                                    }
                                }else{
                                    resultVal = currentVal;
                                }
                                topRSLevel.get(i).put(currentKey, resultVal);
                                resultAllRegions.put(lastKey, resultVal);
                                if(topTablesOpsLocal != null && topTablesOpsLocal.length > 0){
                                    int j = 0;
                                    for (String table : topTablesOpsLocal) {
                                        table = table.replaceAll(":", ";;");
                                        if (table.equals(tableNameTemp)) {
                                            // With three top tables, operation index 2 and table
                                            // index 1 land in map 2 * 3 + 1 = 7.
                                            int k = i * topTablesOpsLocal.length + j;
                                            topTableLevel.get(k).put(currentKey, resultVal);
                                            break;
                                        }
                                        j++;
                                    }
                                }
                                // The baseline advances as each attribute is read, so a JMX
                                // failure later in the pass still leaves earlier baselines
                                // updated.
                                lastAllRegions.put(lastKey, currentVal);
                                break;
                            }
                            i++;
                        }
                    } else {
                        LOG.warn("Failed to get the correct name of JMX metric of operation count.");
                        continue;
                    }
                }
            }
            // 2.2 Sort all regions by each operation's count and select the top 10
            Set<String> resultRegions = new HashSet<String>();
            for (int i = 0; i < topRSLevel.size(); i++) {
                List<Map.Entry<String, Long>> topRSLevelperOp =
                    new ArrayList<Map.Entry<String, Long>>(topRSLevel.get(i).entrySet());
                // Sorts the operation's regions by delta, largest first, so the loop below takes
                // that operation's ten busiest regions.
                Collections.sort(topRSLevelperOp, new Comparator<Map.Entry<String, Long>>() {
                    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                        return (o2.getValue().compareTo(o1.getValue()));
                    }
                });
                // Collecting into a set means a region that ranks for several operations, or also
                // in a table ranking, produces a single row.
                for (int j = 0; j < 10 && j < topRSLevelperOp.size(); j++) {
                    resultRegions.add(topRSLevelperOp.get(j).getKey());
                }
            }
            // 2.3 Sort each top table's regions by each operation's count and select the top 10
            for (int i = 0; i < topTableLevel.size(); i++) {
                // Per-table rankings let regions of a top table be reported even when they miss
                // the server-wide top ten for every operation.
                List<Map.Entry<String, Long>> topTableLevelperOp =
                    new ArrayList<Map.Entry<String, Long>>(topTableLevel.get(i).entrySet());
                Collections.sort(topTableLevelperOp, new Comparator<Map.Entry<String, Long>>() {
                    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                        return (o2.getValue().compareTo(o1.getValue()));
                    }
                });
                for (int j = 0; j < 10 && j < topTableLevelperOp.size(); j++) {
                    resultRegions.add(topTableLevelperOp.get(j).getKey());
                }
            }
            // 2.4 Add the selected regions to operationInfoServiceLevel
            for (String region : resultRegions) {
                // Rows come out in HashSet order, not by rank; when no region is selected, setRows
                // is never called and the table keeps only its columns.
                operationInfoServiceLevel = new ArrayList<String>();
                operationInfoServiceLevel.add(rsName);
                // Splits default;;t1;;r1 back into namespace, table and region and rebuilds the
                // table as default:t1 for output.
                String[] split = region.split(";;");
                String tableTemp = split[0] + ":" + split[1];
                String regionTemp = split[2];
                long all_count = 0;
                operationInfoServiceLevel.add(tableTemp);
                operationInfoServiceLevel.add(regionTemp);
                for (String op : ReportConstants.HBASE_OPERATIONS) {
                    String key = region + ";;" + op;
                    // An operation with no counter for this region in this pass counts as 0, both
                    // in the row and in all_count.
                    Long opCount = resultAllRegions.get(key) == null ? 0 : resultAllRegions.get(key);
                    operationInfoServiceLevel.add(opCount.toString());
                    all_count += opCount;
                }
                operationInfoServiceLevel.add(String.valueOf(all_count));
                Object[] data = operationInfoServiceLevel.toArray();
                operationInfoServiceLevelRows.add(new DataRow(data));
                operationInfoServiceLevelTable.setRows(operationInfoServiceLevelRows);
            }
        } catch (IOException | MalformedObjectNameException | InstanceNotFoundException |
                ReflectionException | AttributeNotFoundException | MBeanException |
                IntrospectionException e) {
            // Any listed JMX failure is wrapped for logging and the collect returns null,
            // discarding the rows built so far.
            IOException re = new IOException(e);
            LOG.error("Collect metric data IOException.", re);
            return null;
        }
        return operationInfoServiceLevelTable;
    }

    /**
     * init operation info in regionServer and region data table
     * @return empty table with the region operation count columns
     */
    private DataTable initOperationInfoServiceLevel() {
        // rs_name, table_name and region_name match the first three values of each row; the values
        // after them follow HBASE_OPERATIONS order and end with all_count.
        DataTable operationInfoServiceLevelTable = new DataTable();
        MetaData metaData = new MetaData();
        metaData.addColumn(ReportUtils.setDataColum("rs_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("table_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("region_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("put_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("delete_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("get_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("scan_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("increment_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("append_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("all_count", DataType.LONG));
        operationInfoServiceLevelTable.setMetaData(metaData);
        return operationInfoServiceLevelTable;
    }
}
