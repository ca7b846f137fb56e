/*
 * Serves monitoring requests for RegionServer reports over JMX. collect checks the metric name
 * against RegionServerReportCollectorFactory, reads the JMX host and port from the common
 * properties file named in the component properties, and runs the matching collector against that
 * endpoint. addMultiRSData then probes a fixed list of extra ports on the same host and appends
 * the rows from each reachable one, so one call can cover several RegionServer instances on a
 * host.
 */
package com.huawei.hadoop.fm.reporter;

import com.huawei.hadoop.om.extern.monitor.JMXUtil;
import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.bean.MonitorCollectRequest;
import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorCollectReportAdapter;
import com.huawei.hadoop.om.extern.monitor.table.DataRow;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;
import com.huawei.hadoop.fm.monitor.PropertyFileReader;

import java.io.IOException;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collect metric for region server.
 */
public class RegionServerReportMain implements IMonitorCollectReportAdapter {
    
    private static final Log LOG = LogFactory.getLog(RegionServerReportMain.class);
    
    private static final String JMX_URL = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";

    /**
     * Probed on every call in addition to the configured port.
     */
    private static final String[] PORTS_FOR_MULTI_RS = {"21033", "21034", "21035", "21036"};
    
    @Override
    public DataTable collect(MonitorCollectRequest arg0) {
        return null;
    }
    
    @Override
    public DataTable collect(String metricName, CollectContext collectContext) {
        long collectStartTime = System.currentTimeMillis();
        LOG.debug("startCollect: " + collectStartTime + " in " + metricName);
        
        if (metricName == null || collectContext == null
                || collectContext.getComponentProperties() == null) {
            LOG.error("Fail to get component properties.");
            return null;
        }
        
        if (!RegionServerReportCollectorFactory.contains(metricName)) {
            LOG.error("Invalid metric name.");
            return null;
        }
        
        Properties properties = collectContext.getComponentProperties();
        // This property names the common properties file, whose keys supply the JMX endpoint.
        String commonPropertiesPath = properties.getProperty("common.properties.path", null);
        Properties infos = PropertyFileReader.readProcessConf(commonPropertiesPath);
        
        if (infos == null) {
            LOG.error("Common.properties is null.");
            return null;
        }
        String jmxPort = infos.getProperty("regionserver.rmi.port");
        // Without rmi.host the loopback address is used.
        String jmxIp = infos.getProperty("rmi.host", ReportConstants.LOCAL_IP_ADDRESS);
        String service = infos.getProperty("service.name");
        
        // service.name is required here although the collection below does not read it.
        if (jmxPort == null || jmxIp == null || service == null) {
            LOG.error("Faild to get jmxPort, jmxIp or serviceName.");
            return null;
        }
        
        String jmxURL = String.format(JMX_URL, jmxIp, jmxPort);
        // This connector is closed by JMXUtil.closeJMXConnector.
        JMXConnector connector = null;
        
        DataTable resultTable = null;
        try {
            connector = JMXUtil.getJMXConnector(jmxURL);
            
            if (null == connector) {
                LOG.error("JMXConnector is null.");
                return null;
            }
            
            // Upper-casing is needed because contains accepted the name in any case, while valueOf
            // matches exactly.
            Collector collector = RegionServerReportCollectorFactory.valueOf(
                    metricName.toUpperCase()).getCollector();
            collector.loadConf(collectContext);
            resultTable = collector.getCollectInfo(connector);
            
            long collectEndTime = System.currentTimeMillis();
            
            LOG.debug("EndCollect: " + collectEndTime + " in " + metricName);

        } finally {
             // Runs on every path out of the try block, including the early return when the
             // connector is null.
             JMXUtil.closeJMXConnector(connector);
        }
        
        // Runs even when the main collection returned null, so data from the extra ports can still
        // be returned.
        resultTable = addMultiRSData(resultTable, metricName, jmxIp, collectContext);
        
        return resultTable;
    }
    
    private DataTable addMultiRSData(DataTable dataTable, String metricName, String jmxIp, CollectContext collectContext) {
        // Each port is probed first so absent instances are skipped; a reachable port then gets a
        // second connection, which try-with-resources closes.
        for (String port : PORTS_FOR_MULTI_RS) {
            String jmxURL = String.format(JMX_URL, jmxIp, port);
            if (testJMXPort(jmxURL)) {
                try (JMXConnector connector = JMXUtil.getJMXConnector(jmxURL)) {
                    if (null == connector) {
                        LOG.error("JMXConnector is null for port: " + port);
                        continue;
                    }
                    
                    long collectEndTime = System.currentTimeMillis();
                    
                    Collector collector = RegionServerReportCollectorFactory.valueOf(
                            metricName.toUpperCase()).getCollector();
                    collector.loadConf(collectContext);
                    DataTable resultTable = collector.getCollectInfo(connector);
                    // A null starting table is replaced by the first result; after that rows are
                    // appended, and a null result or one without rows adds nothing.
                    if (dataTable == null) {
                        dataTable = resultTable;
                    } else if ((resultTable != null) && (resultTable.getRows() != null)) {
                        for (DataRow row : resultTable.getRows()) {
                            dataTable.addRow(row);
                        }
                    }
                    
                    LOG.debug("Collected " + metricName + " in "
                            + (System.currentTimeMillis() - collectEndTime)
                            + "ms.");
                    
                } catch (IOException e) {
                    // A failure to connect or close for one port is logged and the loop moves on
                    // to the next port.
                    LOG.error("Failed to get jmx connection for port: " + port, new IOException(e));
                }
            }
        }
        return dataTable;
    }
    
    /**
     * Returns true only when a connection could be opened and closed; any IOException, such as
     * nothing listening on the port, yields false.
     */
    private boolean testJMXPort(String jmxURL) {
        try {
            JMXServiceURL url = new JMXServiceURL(jmxURL);
            JMXConnector connector = JMXConnectorFactory.connect(url);
            // only a reachability check, the connection is not kept
            connector.close();
        } catch (IOException e) {
            LOG.error("Failed to connect to url: " + jmxURL + ". Maybe the RegionServer instance not installed.");
            return false;
        }
        return true;
    }
}
