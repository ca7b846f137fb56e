package com.huawei.hadoop.fm.monitor;

import com.huawei.hadoop.om.extern.monitor.PMUtil;
import com.huawei.hadoop.om.extern.monitor.model.PMData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is for region write, read and delete delay.
 */
public class OperationDelayCalculator {
	private static final Log LOG = LogFactory
			.getLog(OperationDelayCalculator.class);

	/**
	 * Running totals kept between calls, one per operation (index of DELAY_METRICS). Each mean is
	 * computed as a difference from the previous call's totals of the same operation.
	 */
	private static final double[] lastTotalDelayTime = new double[3];

	private static final long[] lastTotalOps = new long[3];

	private static final String HBASE_SERVICE_PREFIX = "HBase";

	private static final String REGION_SERVER_ROLE_PREFIX = "rs";

	private static final String STRING_CONNECTOR = "_";

	private static final String OBJNAME_SERVER = "Hadoop:service=HBase,name=RegionServer,sub=Server";

	/**
	 * Entry i here pairs with DELAY_METRICS[i]. Each inner pair is listed as mean, then count,
	 * because calcMeanDelayTime reads them back by position.
	 */
	private static final String[] MEAN_DELAY_METRICS_KEY = { "putavgtime",
			"getavgtime", "deleteavgtime" };

	private static final String[][] DELAY_METRICS = {
			{ "Put_mean", "Put_num_ops" }, { "Get_mean", "Get_num_ops" },
			{ "Delete_mean", "Delete_num_ops" } };

	/**
	 * <p>
	 * function:set connection of MBeanServerConnection to get mean of write,
	 * read and delete delay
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
	public static void setMeanDelayTime(MBeanServerConnection mbsc,
			List<String> metricKeys, String strTime, String status,
			ArrayList<PMData> pmList, String service) {
		try {
			// For example, "HBase" gives "rs" and "HBase-1" gives "rs-1", so the request key
			// becomes "rs-1_putavgtime".
			String metricPrefix = service.replaceAll(HBASE_SERVICE_PREFIX,
					REGION_SERVER_ROLE_PREFIX);
			for (int index = 0; index < MEAN_DELAY_METRICS_KEY.length; index++) {
				setMeanDelayTime(mbsc, metricKeys, strTime, status, pmList,
						service, index, metricPrefix);
			}
		} catch (IOException | NumberFormatException
				| InstanceNotFoundException | ReflectionException
				| MalformedObjectNameException e) {
			// The first failure ends the loop for the remaining operations. Entries already added
			// stay in pmList, and nothing is rethrown.
			IOException ioe = new IOException(e);
			LOG.error("Exception occured while collecting JMX metrics.", ioe);
		}
	}

	private static void setMeanDelayTime(MBeanServerConnection mbsc,
			List<String> metricKeys, String strTime, String status,
			ArrayList<PMData> pmList, String service, int index,
			String metricPrefix) throws MalformedObjectNameException,
			InstanceNotFoundException, ReflectionException, IOException {
		String metricKey = metricPrefix + STRING_CONNECTOR
				+ MEAN_DELAY_METRICS_KEY[index];
		if (metricKeys.contains(metricKey)) {
			ObjectName obj = new ObjectName(OBJNAME_SERVER);
			AttributeList metrics = mbsc.getAttributes(obj,
					DELAY_METRICS[index]);
			PMUtil.addPMData(metricKey, calcMeanDelayTime(metrics, index), strTime,
					status, PMUtil.getScopeName(metricKey), pmList);
		}
	}

	private static String calcMeanDelayTime(AttributeList metricList, int index) {
		// getAttributes leaves out any attribute it cannot read, so a size other than two means
		// one is missing. An empty string is then recorded as the value.
		if (metricList == null || metricList.size() != 2) {
			LOG.error("Failed get metric of total delay time.");
			return "";
		}

		Attribute mean = (Attribute) metricList.get(0);
		Attribute ops = (Attribute) metricList.get(1);
		double meanDelayTime = 0;
		try {
			double currentTotalDelayTime = calcTotalDelayTime(mean, ops);
			long currentTotalOps = Long.valueOf(String.valueOf(ops.getValue()));
			// Interval mean = (total now - total before) / (ops now - ops before). With 100 ops
			// totalling 500 before, and 150 ops at mean 6 (total 900) now, the result is 400 / 50
			// = 8. The first sample only seeds the totals and reports 0. If the count has not
			// grown, 0 is reported and the stored totals are kept; if it has fallen, they are
			// reseeded from the current values.
			if (currentTotalOps > lastTotalOps[index]) {
				if (lastTotalOps[index] > 0) {
					meanDelayTime = (currentTotalDelayTime - lastTotalDelayTime[index])
							/ (currentTotalOps - lastTotalOps[index]);
				}
				lastTotalDelayTime[index] = currentTotalDelayTime;
				lastTotalOps[index] = currentTotalOps;
			} else if (currentTotalOps < lastTotalOps[index]) {
				lastTotalDelayTime[index] = currentTotalDelayTime;
				lastTotalOps[index] = currentTotalOps;
			}
		} catch (NumberFormatException e) {
			IOException ioe = new IOException(e);
			LOG.error("Failed parse the number to calculate mean delay time.",
					ioe);
			return "";
		}
		return String.valueOf(meanDelayTime);
	}

	private static double calcTotalDelayTime(Attribute mean, Attribute ops)
			throws NumberFormatException {
		// Rebuilds the cumulative time as mean times count. For example, a mean of 6 over 150 ops
		// gives 900.
		return Double.valueOf(String.valueOf(mean.getValue()))
				* Long.valueOf(String.valueOf(ops.getValue())).longValue();
	}
}
