/*
 * Reports RegionServer flush and compaction byte counts in MiB as PM data. setThroughput derives
 * each metric key from the service name. For each key the caller requested, it reads one attribute
 * of the RegionServer Server MBean, scales it and appends it to pmList. No interval or earlier
 * sample is involved: each value is the current attribute divided by 1024 * 1024, and no state is
 * kept between calls.
 */
package com.huawei.hadoop.fm.monitor;

import com.huawei.hadoop.om.extern.monitor.PMUtil;
import com.huawei.hadoop.om.extern.monitor.model.PMData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is for region flush and compact throughput.
 */
public class ThroughputCalculator {
	private static final Log LOG = LogFactory.getLog(ThroughputCalculator.class);

	private static final String HBASE_SERVICE_PREFIX = "HBase";

	private static final String REGION_SERVER_ROLE_PREFIX = "rs";

	private static final String STRING_CONNECTOR = "_";

	private static final String OBJNAME_SERVER = "Hadoop:service=HBase,name=RegionServer,sub=Server";

	/**
	 * Paired by index with DELAY_METRICS_NEW: index 0 reports flushedMemstoreBytes and index 1
	 * reports compactedInputBytes.
	 */
	private static final String[] MEAN_DELAY_METRICS_KEY = {
			"flushMemstoreSizeThroughput", "compactionInputSizeThroughput" };

	private static final String[] DELAY_METRICS_NEW = { "flushedMemstoreBytes",
			"compactedInputBytes" };

	private static final double UNIT = 1024 * 1024;

	/**
	 * <p>
	 * function:set connection of MBeanServerConnection to get flush and compact
	 * throughput
	 * </p>
	 * 
	 * @param mbsc
	 *            connection of MBeanServerConnection
	 * @param metricKeys
	 *            keys for metrics
	 * @param strTime
	 *            the timestamp of the data collection
	 * @param status
	 *            the status of process
	 * @param pmList
	 *            PM data list
	 * @param service
	 *            the name of installed HBase service
	 */
	public static void setThroughput(MBeanServerConnection mbsc,
			List<String> metricKeys, String strTime, String status,
			ArrayList<PMData> pmList, String service) {
		// One try wraps the whole loop, so an exception for the flush key also skips the
		// compaction key. The error is logged and pmList keeps whatever was added before it.
		try {
			// replaceAll swaps every HBase in the service name for rs, e.g. service HBase-2 gives
			// prefix rs-2 and key rs-2_flushMemstoreSizeThroughput.
			String metricPrefix = service.replaceAll(HBASE_SERVICE_PREFIX,
					REGION_SERVER_ROLE_PREFIX);
			for (int index = 0; index < MEAN_DELAY_METRICS_KEY.length; index++) {
				setThroughput(mbsc, metricKeys, strTime, status, pmList,
						service, index, metricPrefix);
			}
		} catch (IOException | NumberFormatException
				| InstanceNotFoundException | ReflectionException
				| MalformedObjectNameException | AttributeNotFoundException
				| MBeanException e) {
			IOException ioe = new IOException(e);
			LOG.error("Exception occured while collecting JMX metrics.", ioe);
		}
	}

	private static void setThroughput(MBeanServerConnection mbsc,
			List<String> metricKeys, String strTime, String status,
			ArrayList<PMData> pmList, String service, int index,
			String metricPrefix) throws MalformedObjectNameException,
			InstanceNotFoundException, ReflectionException, IOException,
			AttributeNotFoundException, MBeanException {
		String metricKey = metricPrefix + STRING_CONNECTOR
				+ MEAN_DELAY_METRICS_KEY[index];
		// Keys the caller did not request are skipped without contacting the MBean server.
		if (metricKeys.contains(metricKey)) {
			ObjectName obj = new ObjectName(OBJNAME_SERVER);
			Object metric = mbsc.getAttribute(obj, DELAY_METRICS_NEW[index]);
			PMUtil.addPMData(metricKey, calcThroughput(metric), strTime,
					status, PMUtil.getScopeName(metricKey), pmList);
		}
	}

	private static String calcThroughput(Object metric) {
		if (metric == null) {
			LOG.error("Failed get metric of throughput.");
			return "";
		}

		// getAttribute returns the attribute value itself, not an Attribute wrapper
		Object throughputValue = metric instanceof Attribute ? ((Attribute) metric).getValue() : metric;
		try {
			// Only integer text parses, e.g. 5242880 gives 5.0. A fractional value such as 1.5
			// throws NumberFormatException, and the metric is then reported as an empty string.
			long throughputBytes = Long.valueOf(String
					.valueOf(throughputValue));
			return String.valueOf(throughputBytes / UNIT);
		} catch (NumberFormatException e) {

			IOException ioe = new IOException(e);
			LOG.error("Failed parse the number to calculate throughput.", ioe);
			return "";

		}
	}
}
