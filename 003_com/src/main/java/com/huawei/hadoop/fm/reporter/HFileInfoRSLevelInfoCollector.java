/*
 * Reports HFile counts for one RegionServer over JMX. The first row holds the server's total store
 * file count, with "all" in place of table and region, and up to ten more rows follow for the
 * regions holding the most store files. getCollectInfo reads two MBeans through the same
 * connection: the Server MBean gives the name and total, and the Regions MBean gives per-region
 * counts. The rows fill a table whose columns initHFileInfoRSLevel lays out in the same order as
 * each row's values. loadConf does nothing, so getCollectInfo can be called straight away.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Description: Collect regionServer level's hfile number info.
 *
 */
public class HFileInfoRSLevelInfoCollector extends Collector {
    private static final Log LOG = LogFactory.getLog(HFileInfoRSLevelInfoCollector.class);

    /**
     * collector need not conf
     * @param collectContext
     */
    @Override
    public void loadConf(CollectContext collectContext) {
    }

    /**
     * collect hfile number info from regionServer level and region level
     * @param connector JMX connector of the RegionServer
     * @return hfile number table, or null on failure
     */
    @Override
    public DataTable getCollectInfo(JMXConnector connector) {
        // The schema is built before any JMX access, so every non-null table returned carries the
        // four columns even when only the total row is present.
        DataTable hfileInfoRSLevelTable = initHFileInfoRSLevel();
        List<String> hfileInfoRSLevel = null;
        Object[] data = null;
        List<DataRow> hfileInfoRSLevelRows = new LinkedList<DataRow>();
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
            // 1. Collect RS level's hfile number data which MBean name is "Hadoop:service=HBase,name=RegionServer,sub=Server"
            ObjectName obj = new ObjectName("Hadoop:service=HBase,name=RegionServer,sub=Server");
            // The server name read here labels every row, including the per-region rows added
            // later.
            String rsName = ReportUtils.parseRSName(String.valueOf(mbsc
                    .getAttribute(obj, "tag.serverName")));
            String attrNameStoreFileCountRSLevel = "storeFileCount";
            String StrStoreFileCountRSLevel = String.valueOf(mbsc.getAttribute(obj,
                    attrNameStoreFileCountRSLevel));
            hfileInfoRSLevel = new ArrayList<String>();
            hfileInfoRSLevel.add(rsName);
            // The total row uses the literal "all" for table and region so it can be told apart
            // from the per-region rows.
            hfileInfoRSLevel.add("all");
            hfileInfoRSLevel.add("all");
            hfileInfoRSLevel.add(StrStoreFileCountRSLevel);
            data = hfileInfoRSLevel.toArray();
            hfileInfoRSLevelRows.add(new DataRow(data));
            //  2. Collect region level's hfile number data which MBean name is "Hadoop:service=HBase,name=RegionServer,sub=Regions"
            obj = new ObjectName("Hadoop:service=HBase,name=RegionServer,sub=Regions");
            // A missing Regions MBean is not treated as a failure: the table is returned with just
            // the total row.
            if(!mbsc.isRegistered(obj)){
                hfileInfoRSLevelTable.setRows(hfileInfoRSLevelRows);
                return hfileInfoRSLevelTable;
            }
            MBeanInfo mbeanInfo = mbsc.getMBeanInfo(obj);
            MBeanAttributeInfo[] allAttributes = mbeanInfo.getAttributes();
            Map<String, Long> topStoreFileCountRegionLevel = new HashMap<String, Long>();
            // Each delimiter token becomes ";;", so
            // Namespace_default_table_t1_region_r1_metric_storeFileCount turns into
            // ;;default;;t1;;r1;;storeFileCount and splits into five parts. The first part is
            // empty, leaving namespace, table, region and metric at indices 1 to 4.
            Pattern pattern = Pattern.compile("Namespace_|_table_|_region_|_metric_");
            for (MBeanAttributeInfo attr : allAttributes) {
                String attrName = attr.getName();
                if (Pattern.matches("Namespace_.*_table_.*_region_.*_metric_storeFileCount", attrName)) {
                    Matcher matcher = pattern.matcher(attrName);
                    String result = matcher.replaceAll(";;");
                    String[] split = result.split(";;");
                    // A name whose namespace, table or region itself contains one of the tokens
                    // splits into more than five parts and is skipped rather than misread.
                    if (split.length != 5) {
                        LOG.warn("Failed to get the correct name of JMX metric of operation count.");
                        continue;
                    } else {
                        String tableNameTemp = split[1] + ":" + split[2];
                        String regionTemp = split[3];
                        String storeFileCountTemp = String.valueOf(mbsc.getAttribute(obj, attrName));
                        // The key packs the table as namespace:table and joins the region with
                        // ";;", e.g. default:t1;;r1, so the top-ten loop can split it back apart;
                        // a repeated key overwrites the earlier count.
                        String key = tableNameTemp + ";;" + regionTemp;
                        Long val = Long.valueOf(storeFileCountTemp);
                        topStoreFileCountRegionLevel.put(key, val);
                    }
                }
            }
            List<Map.Entry<String, Long>> topStoreFileCountListRegionLevel =
                new ArrayList<Map.Entry<String, Long>>(topStoreFileCountRegionLevel.entrySet());
            // Sorts by store file count, largest first, so the first ten entries are the regions
            // with the most HFiles; equal counts come out in HashMap order.
            Collections.sort(topStoreFileCountListRegionLevel, new Comparator<Map.Entry<String, Long>>() {
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return (o2.getValue().compareTo(o1.getValue()));
                }
            });
            // Report the 10 regions with the most hfiles
            for (int i = 0; i < 10 && i < topStoreFileCountListRegionLevel.size(); i++) {
                String key = topStoreFileCountListRegionLevel.get(i).getKey();
                Long val = topStoreFileCountListRegionLevel.get(i).getValue();
                String[] split = key.split(";;");
                String tableNameTemp = split[0];
                String regionTemp = split[1];
                hfileInfoRSLevel = new ArrayList<String>();
                hfileInfoRSLevel.add(rsName);
                hfileInfoRSLevel.add(tableNameTemp);
                hfileInfoRSLevel.add(regionTemp);
                hfileInfoRSLevel.add(val.toString());
                data = hfileInfoRSLevel.toArray();
                hfileInfoRSLevelRows.add(new DataRow(data));
                hfileInfoRSLevelTable.setRows(hfileInfoRSLevelRows);
            }
            // Setting the rows again after the loop also covers the case where no region attribute
            // matched, which leaves only the total row.
            hfileInfoRSLevelTable.setRows(hfileInfoRSLevelRows);
        } catch (IOException | MalformedObjectNameException | InstanceNotFoundException |
                IntrospectionException | ReflectionException | AttributeNotFoundException | MBeanException e) {
            // Any of the listed JMX failures is wrapped for logging and the whole collect returns
            // null, discarding rows already built.
            IOException re = new IOException(e);
            LOG.error("Collect metric data IOException.", re);
            return null;
        }
        return hfileInfoRSLevelTable;
    }

    /**
     * init hfile number table
     * @return empty table with the hfile number columns
     */
    private DataTable initHFileInfoRSLevel(){
        // Column order must match the order in which getCollectInfo adds values to each row:
        // server, table, region, count.
        DataTable hfileInfoRSLevelTable = new DataTable();
        MetaData metaData = new MetaData();
        metaData.addColumn(ReportUtils.setDataColum("rs_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("table_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("region_name", DataType.STRING));
        metaData.addColumn(ReportUtils.setDataColum("hfile_count", DataType.LONG));
        hfileInfoRSLevelTable.setMetaData(metaData);
        return hfileInfoRSLevelTable;
    }
}
