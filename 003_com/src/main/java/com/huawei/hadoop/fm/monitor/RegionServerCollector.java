/*
 * Collects RegionServer metrics over JMX for the monitoring framework, following the HMaster
 * collector but with the regionserver.rmi.port setting, eight MBean names and the RegionServer pid
 * command key. setConfigurations records the path of a properties file. Each collectMonitorDatas
 * call reads that file, or InitProper's CommandHBase.properties when the read yields null, then
 * builds the RMI JMX URL and opens a connector. It delegates the reading to CollectMetrics and
 * closes the connector in a finally block.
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
 * This class is for RegionServer JMX metrics.
 */
public class RegionServerCollector implements IMonitorCollectNeedConfigurationsAdapter {
	private static final Log LOG = LogFactory
			.getLog(RegionServerCollector.class);

	private static final String JMX_URL = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";

	private final String OBJECTNAME_REGSIONSERVER = "Hadoop:service=HBase,name=RegionServer,sub=Server";

	private final String SYSTEM_REGIONSERVER = "java.lang:type=OperatingSystem";

	private final String JVMSTATICS_REGIONSERVER = "Hadoop:service=HBase,name=JvmMetrics";

	private final String REPLICATION_REGIONSERVER = "Hadoop:service=HBase,name=RegionServer,sub=Replication";

	private final String IPC = "Hadoop:service=HBase,name=RegionServer,sub=IPC";

	private final String REGIONS_REGIONSERVER = "Hadoop:service=HBase,name=RegionServer,sub=Regions";

	private final String WAL_REGIONSERVER = "Hadoop:service=HBase,name=RegionServer,sub=WAL";

	public static final String DIRECT_MEM = "java.nio:type=BufferPool,name=direct";
	/**
	 * Initial capacity 3 is only a sizing hint; the constructor adds eight names and the list
	 * grows.
	 */
	private List<String> objectNames = new ArrayList<String>(3);

	private String commonPropertiesFile;

	/**
	 * <p>
     * Constructor of RegionserverCollector
     * </p>
     */
    public RegionServerCollector() {
        objectNames.add(OBJECTNAME_REGSIONSERVER);
        objectNames.add(SYSTEM_REGIONSERVER);
        objectNames.add(JVMSTATICS_REGIONSERVER);
        objectNames.add(REPLICATION_REGIONSERVER);
        objectNames.add(IPC);
        objectNames.add(REGIONS_REGIONSERVER);
        objectNames.add(WAL_REGIONSERVER);
        objectNames.add(DIRECT_MEM);
    }

    /**
     * <p>
     * function: get monitor datas of region servers
     * </p>
     * 
     * @param metricNameList
     *            metric name list
     * @return ArrayList<PMData> PM data for every metric
     */
    public ArrayList<PMData> collectMonitorDatas(List<String> metricNameList) {
        if (metricNameList == null || metricNameList.isEmpty()) {
            return null;
        }
		Properties infos = PropertyFileReader.readProcessConf(commonPropertiesFile);
        if (infos == null) {
            infos = InitProper.getInstance().getInfos();
        }
        // A missing port leaves jmxPort null, which String.format writes into the URL as the text
        // null.
        String jmxPort = infos.getProperty("regionserver.rmi.port");
		String jmxIp = infos.getProperty("rmi.host", Constants.LOCAL_IP_ADDRESS);
        String service = infos.getProperty("service.name");
		String jmxURL = String.format(JMX_URL, jmxIp, jmxPort);
		JMXConnector connector = null;
		try {
			connector = JMXUtil.getJMXConnector(jmxURL);
			// Unlike the HMaster collector, a null connector is only logged; collection still
			// proceeds and CollectMetrics receives null.
			if (null == connector) {
				LOG.error("JMXConnector is null");
			}
			ArrayList<PMData> pmList = CollectMetrics.collectMetricData(connector,
				metricNameList, objectNames, Constants.CMD_FOR_PID_RS, service);
			return pmList;
		} finally {
			JMXUtil.closeJMXConnector(connector);
		}
    }

	/**
	 * This must run before collectMonitorDatas to take effect. Until then the path is null,
	 * readProcessConf returns null and the classpath settings are used.
	 */
	public void setConfigurations(Properties properties) {
		commonPropertiesFile = properties.getProperty("common.properties.path");
	}
}
