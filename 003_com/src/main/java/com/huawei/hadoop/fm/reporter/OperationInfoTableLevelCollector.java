/*
 * Reports, for one RegionServer reached over JMX, per-table operation counts since the previous
 * call, limited to the busiest tables for each operation. getCollectInfo reads the server name,
 * scans the region metrics MBean for attributes naming a namespace, table, region and operation
 * count, and sums them per table and operation across regions. Each sum is compared with the total
 * kept from the previous call in static per-operation maps, and the deltas are ranked. The top
 * tables for each operation become rows on the columns built by initOperationInfoTableLevel, and
 * the set of top tables is handed to ReportUtils.writeTopTablesFile.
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

public class OperationInfoTableLevelCollector extends Collector {
    private static final Log LOG = LogFactory.getLog(OperationInfoTableLevelCollector.class);
    
    // one map per kind of operation
    private static List<Map<String, Long>> lastSumTableLevel = new ArrayList<Map<String, Long>>();
    
    private static int opTypeCount = ReportConstants.HBASE_OPERATIONS.length;
    
    static {
        // One empty map per operation is created up front, so lastSumTableLevel.get(i) works for
        // every index below opTypeCount on the first call.
        for (int i = 0; i < opTypeCount; i++) {
            Map<String, Long> map = new HashMap<String, Long>();
            lastSumTableLevel.add(map);
        }
    }
    
    /**
     * Nothing to configure here; callers in this program call loadConf before getCollectInfo.
     */
    @Override
    public void loadConf(CollectContext collectContext) {
    }

    @Override
    public DataTable getCollectInfo(JMXConnector connector) {
        DataTable operationInfoTableLevelTable = initOperationInfoTableLevel();
        List<String> operationInfoTableLevel = null;
        List<DataRow> operationInfoTableLevelRows = new LinkedList<DataRow>();
        Set<String> topTablesOpsLocal = new HashSet<String>();
        
        if (connector == null) {
            LOG.error("Get JMXConnector error.");
            return null;
        }
        try {
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();
            if (mbsc == null) {
                LOG.error("Get MBeanServerConnection error.");
                return null;
            }
            
            // Fresh totals for this call, indexed like lastSumTableLevel; they become the new
            // baseline further down.
            List<Map<String, Long>> currentSumTableLevel = new ArrayList<Map<String, Long>>();
            for (int i = 0; i < opTypeCount; i++) {
                currentSumTableLevel.add(new HashMap<String, Long>());
            }
            
            ObjectName obj = new ObjectName(ReportConstants.OBJECTNAME_REGSIONSERVER_SERVER);
            // The server name goes into every key, so totals from different RegionServers that
            // pass through the same static maps stay apart.
            String rsName = ReportUtils.parseRSName(String.valueOf(mbsc.getAttribute(obj,
                    "tag.serverName")));
            
            // example:
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_putCount = 500
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_deleteCount = 0
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_getCount = 510
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_scanCount = 51
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_incrementCount = 30
            // Namespace_hbase_table_acl_region_50b432968f5547afa0e8ea61ff30c0f1_metric_appendCount = 30
            obj = new ObjectName(ReportConstants.OBJECTNAME_REGSIONSERVER_REGIONS);
            MBeanInfo mbeanInfo = mbsc.getMBeanInfo(obj);
            MBeanAttributeInfo[] allAttributes = mbeanInfo.getAttributes();
            // Each marker becomes ";;" so the attribute in the example above splits into five
            // parts: "", "hbase", "acl", the region id and "putCount". The leading empty part
            // is kept by String.split.
            Pattern pattern = Pattern.compile("Namespace_|_table_|_region_|_metric_");
            for (MBeanAttributeInfo attr : allAttributes) {
                String attrName = attr.getName();
                // Attributes without all four markers in this order are skipped before any
                // splitting or value read.
                if (!Pattern.matches("Namespace_.*_table_.*_region_.*_metric_.*", attrName)) {
                    continue;
                }
                Matcher matcher = pattern.matcher(attrName);
                String result = matcher.replaceAll(";;");
                // example:
                // ;;hbase;;acl;;50b432968f5547afa0e8ea61ff30c0f1;;putCount
                String[] split = result.split(";;");
                // A namespace or table name that itself contains a marker, e.g. table
                // "my_table_x", yields six parts (";;ns;;my;;x;;id;;putCount") and is skipped with
                // a warning instead of being misread.
                if (split.length != 5) {
                    LOG.warn("Failed to get the correct name of JMX metric of operation count.");
                    continue;
                }
                // For example, "hbase" and "acl" give "hbase:acl".
                String tableNameTemp = split[1] + ReportConstants.NAMESPACE_TABLE_SEPERATOR
                        + split[2];
                String opTypeTemp = split[4];
                int opIndex = 0;
                
                // opIndex follows the position in HBASE_OPERATIONS so the total lands in the
                // matching per-operation map; a last part that is not an operation name followed
                // by "Count" matches no entry and the attribute is ignored.
                for (String op : ReportConstants.HBASE_OPERATIONS) {
                    if (!opTypeTemp.equals(op + "Count")) {
                        opIndex++;
                        continue;
                    }
                    // The value is fetched only after the name matched, so each counted attribute
                    // costs one JMX call.
                    String strValue = String.valueOf(mbsc.getAttribute(obj, attrName));
                    long val = Long.parseLong(strValue);
                    String key = tableNameTemp + ReportConstants.MULTI_KEYS_SEPARATOR + rsName
                            + ReportConstants.MULTI_KEYS_SEPARATOR + op;
                    // Regions of the same table add into one total, e.g. two regions of hbase:acl
                    // with putCount 500 and 300 give 800 under "hbase:acl;;rsName;;put".
                    Long valSum = currentSumTableLevel.get(opIndex).get(key);
                    if (valSum == null) {
                        currentSumTableLevel.get(opIndex).put(key, val);
                    } else {
                        currentSumTableLevel.get(opIndex).put(key, valSum + val);
                    }
                    break;
                }
            }
            
            // clear the set of top tables
            if (!topTablesOpsLocal.isEmpty()) {
                topTablesOpsLocal.clear();
            }
            
            Map<String, String[]> resultMap = new HashMap<String, String[]>();
            
            for (int i = 0; i < opTypeCount; i++) {
                
                Map<String, Long> resultSumTableLevel = new HashMap<String, Long>();

                // Only keys seen in this call are visited; a table that no longer reports keeps
                // its old baseline but produces no row.
                for (Map.Entry<String, Long> entry : currentSumTableLevel.get(i).entrySet()) {
                    String key = entry.getKey();
                    
                    Long currentSumVal = entry.getValue();
                    Long lastSumVal = lastSumTableLevel.get(i).get(key);
                    Long sumVal = null;
                    // Traced: last 500 and current 530 give 30; no last value (first call or a new
                    // table) reports the whole current total; current 20 below last 500 means the
                    // counter fell, so 20 itself is reported.
                    if (lastSumVal == null || currentSumVal == null) {
                        if (currentSumVal == null) {
                            LOG.error("Failed to get the number of operation of the table.");
                        }
                        sumVal = currentSumVal;
                    } else {
                        if (currentSumVal >= lastSumVal) {
                            if (lastSumVal >= 0) {
                                sumVal = currentSumVal - lastSumVal;
                            }
                        } else {
                            sumVal = currentSumVal;
                        }
                    }

                    resultSumTableLevel.put(key, sumVal);
                    // The raw total, not the delta, becomes the baseline for the next call.
                    lastSumTableLevel.get(i).put(key, currentSumVal);

                }

                // sorted from big to small
                List<Map.Entry<String, Long>> topResultSumTableLevel = new ArrayList<Map.Entry<String, Long>>(
                        resultSumTableLevel.entrySet());
                
                // Descending by delta, so the first entries are the busiest tables for this
                // operation.
                Collections.sort(topResultSumTableLevel,
                        new Comparator<Map.Entry<String, Long>>() {
                            @Override
                            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                                return o2.getValue().compareTo(o1.getValue());
                            }
                            
                        });
                
                // Add top 10 tables to the result

                for (int j = 0; j < ReportConstants.TOP && j < topResultSumTableLevel.size(); j++) {
                    
                    // At most ReportConstants.TOP entries are taken per operation, fewer when
                    // fewer tables reported.
                    String resultKey = topResultSumTableLevel.get(j).getKey();
                    Long resultVal = topResultSumTableLevel.get(j).getValue();
                    // ns:tablename;;rsName;;opType
                    String[] split = resultKey.split(";;");
                    // The key is split on the same separator it was built with, so split[0] is
                    // "namespace:table".
                    String tableNameTemp = split[0];
                    
                    // A table gets its array the first time it ranks for any operation; operations
                    // where it is not in the top list stay "0", so one row can mix real deltas and
                    // zeros.
                    if (resultMap.get(tableNameTemp) == null) {
                        String[] opCounts = new String[opTypeCount];
                        for (int opTypeIndex = 0; opTypeIndex < opTypeCount; opTypeIndex++) {
                            opCounts[opTypeIndex] = "0";
                        }
                        resultMap.put(tableNameTemp, opCounts);
                    }
                    resultMap.get(tableNameTemp)[i] = resultVal.toString();
                    
                    // Collects every table that ranked for at least one operation, so it can hold
                    // up to TOP times the number of operations.
                    topTablesOpsLocal.add(tableNameTemp);
                }

            }
            
            // The set is passed in its toString form, e.g. "[hbase:acl, ns:t1]", with no
            // guaranteed order, together with the server name.
            ReportUtils.writeTopTablesFile(topTablesOpsLocal.toString(), rsName);

            // One row per table: its name, one count per operation in HBASE_OPERATIONS order, then
            // all_count as their sum, e.g. put "30", get "12" and the rest "0" give all_count 42.
            for (Map.Entry<String, String[]> entry : resultMap.entrySet()) {
                String[] ops = entry.getValue();
                long all_count = 0;

                operationInfoTableLevel = new ArrayList<String>();
                operationInfoTableLevel.add(entry.getKey());
                
                for (int opTypeIndex = 0; opTypeIndex < opTypeCount; opTypeIndex++) {
                    operationInfoTableLevel.add(ops[opTypeIndex]);
                    all_count += Long.parseLong(ops[opTypeIndex]);
                }

                operationInfoTableLevel.add(String.valueOf(all_count));
                Object[] data = operationInfoTableLevel.toArray();
                operationInfoTableLevelRows.add(new DataRow(data));
                // setRows receives the same growing list on each pass, so after the loop the table
                // holds every row.
                operationInfoTableLevelTable.setRows(operationInfoTableLevelRows);
            }

        } catch (IOException | MalformedObjectNameException | InstanceNotFoundException
                | IntrospectionException | ReflectionException | AttributeNotFoundException |MBeanException e) {
            // The checked JMX exceptions are wrapped only to log them under one type; the method
            // then returns null rather than a partial table.
            IOException wrapped = new IOException(e);
            LOG.error("Collect metric data IOException.", wrapped);
            return null;
        }
        return operationInfoTableLevelTable;
    }

    /**
     * Columns are table_name, then one count per entry of HBASE_OPERATIONS in that order
     * (put_count holds put), then all_count: eight values per row.
     */
    private DataTable initOperationInfoTableLevel() {
        DataTable operationInfoTableLevelTable = new DataTable();
        MetaData metaData = new MetaData();
        metaData.addColumn(ReportUtils.setDataColum("table_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("put_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("delete_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("get_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("scan_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("increment_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("append_count", DataType.LONG));
        metaData.addColumn(ReportUtils.setDataColum("all_count", DataType.LONG));
        operationInfoTableLevelTable.setMetaData(metaData);
        return operationInfoTableLevelTable;
    }
}
