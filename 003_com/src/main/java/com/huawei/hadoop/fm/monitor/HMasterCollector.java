/*
 * Collects HMaster metrics over JMX for the monitoring framework. The framework should call
 * setConfigurations first so that collectMonitorDatas can read connection settings from the file
 * it names. When that file is unset or unreadable, the classpath CommandHBase.properties held by
 * InitProper is used instead. collectMonitorDatas builds an RMI JMX URL and opens a connector. It
 * passes the connector, the requested metric names, the six MBean names from the constructor and
 * the HMaster pid command key to CollectMetrics, and closes the connector whatever the outcome.
 */
package com.huawei.hadoop.fm.monitor;

import com.huawei.hadoop.om.extern.monitor.JMXUtil;
import com.huawei.hadoop.om.extern.monitor.model.PMData;
import com.huawei.hadoop.om.extern.monitor.interfaces.IMonitorCollectNeedConfigurationsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.remote.JMXConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is for HMaster JMX metrics.
 */
public class HMasterCollector implements
        IMonitorCollectNeedConfigurationsAdapter {

    private static final Log LOG = LogFactory.getLog(HMasterCollector.class);

	private final String JVMSTATICS_MASTER = "Hadoop:service=HBase,name=JvmMetrics";
    
    private final String OBJNAME_MASTER = "Hadoop:service=HBase,name=Master,sub=Server";
    
    private final String SYSTEM_MASTER = "java.lang:type=OperatingSystem";
    
    private final String IPC= "Hadoop:service=HBase,name=Master,sub=IPC";
    
    private final String ASSIGNMENT_MANAGER = "Hadoop:service=HBase,name=Master,sub=AssignmentManager";

    public static final String DIRECT_MEM = "java.nio:type=BufferPool,name=direct";

    private final String JMX_URL = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";
    
	private List<String> objectNameLists = new ArrayList<String>(3);
	
	private String commonPropertiesFile;

    /**
     * Constructor of HMasterCollector
     */
    public HMasterCollector() {
        objectNameLists.add(JVMSTATICS_MASTER);
        objectNameLists.add(OBJNAME_MASTER);
        objectNameLists.add(SYSTEM_MASTER);
        objectNameLists.add(IPC);
        objectNameLists.add(ASSIGNMENT_MANAGER);
        objectNameLists.add(DIRECT_MEM);
    }

    /**
     * function: callback function to collect HMaster monitor data
     * 
     * @param metricNameList
     *            metrics name list to be collected
     * @return ArrayList<PMData> all the metrics data
     */
    public ArrayList<PMData> collectMonitorDatas(List<String> metricNameList) {
        // An empty or null request yields null rather than an empty list, before any file or
        // connection is touched.
        if (metricNameList == null || metricNameList.isEmpty()) {
            return null;
        }
		Properties infos = PropertyFileReader.readProcessConf(commonPropertiesFile);
        if (infos == null) {
            infos = InitProper.getInstance().getInfos();
        }
        String jmxPort = infos.getProperty("master.rmi.port");
		String jmxIp = infos.getProperty("rmi.host", Constants.LOCAL_IP_ADDRESS);
        String service = infos.getProperty("service.name");
		String jmxURL = String.format(JMX_URL, jmxIp, jmxPort);
		JMXConnector connector = null;
		try {
			connector = JMXUtil.getJMXConnector(jmxURL);
			// A null connector ends the call with null; the finally block still runs and hands
			// null to closeJMXConnector.
			if (null ==connector) {
				LOG.error("JMXConnector is null, possibly standby HMaster.");
				return null;
			}
			ArrayList<PMData> pmList = CollectMetrics.collectMetricData(connector,
				metricNameList, objectNameLists, Constants.CMD_FOR_PID_HM, service);
			return pmList;
		} finally {
			JMXUtil.closeJMXConnector(connector);
		}
    }
    
	/**
	 * Only the path is stored; the file is re-read on every collection, so edits to it apply
	 * without a new collector.
	 */
	public void setConfigurations(Properties properties) {
		commonPropertiesFile = properties.getProperty("common.properties.path");
	}
}
