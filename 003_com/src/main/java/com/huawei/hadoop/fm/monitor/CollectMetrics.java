/*
 * Collects performance samples for an HBase-related process as PMData records, combining
 * shell-command host metrics with attributes read over a JMX connection. collectMetricData is the
 * entry point: it resolves the HMaster active/standby tag, then runs collectHostMetricData and
 * collectJMXMetricData, which both append to one list. For HMaster processes it also tracks the
 * master state in static fields shared by all callers, and it raises a failover alarm through
 * FMServiceImpl when a standby master becomes active. RegionServer collections add summed and
 * averaged compaction figures and a tag-table check, whose flag is set while region attributes are
 * scanned.
 */
package com.huawei.hadoop.fm.monitor;

import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.om.extern.monitor.CommonUtil;
import com.huawei.hadoop.om.extern.monitor.PMUtil;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;
import com.huawei.hadoop.om.extern.monitor.model.PMData;
import com.omm.fmi.lib.FMServiceImpl;
import com.omm.fmi.service.bean.AlarmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import javax.management.RuntimeOperationsException;
import javax.management.remote.JMXConnector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;

/**
 * Get metrics value
 *
 */
public class CollectMetrics {
    /**
     * Alarm id sent by raiseFailoverAlarm.
     */
    private static final int HMASTER_FAILOVER = 19001;

    /**
     * States held in isActiveHM. INIT_STATUS means no state has been recorded yet, and only a
     * change from STANDBY_STATUS to ACTIVE_STATUS raises the alarm.
     */
    private static final int INIT_STATUS = -1;

    private static final int ACTIVE_STATUS = 0;

    private static final int STANDBY_STATUS = 1;

    private static final Log LOG = LogFactory.getLog(CollectMetrics.class);

    private static final int NUM_1024 = 1024;

    /**
     * Suffixes returned by getActiveStandbyStatus. They are appended to the host name to form the
     * status name on each PMData record, and checkFailover compares against them.
     */
    private static final String STANDBY_DATA = "_standby";
    
    private static final String ACTIVE_DATA = "_active";

    /**
     * JMX beans read here: the HMaster server bean supplies the active flag, and the RegionServer
     * Regions bean is scanned for compaction attributes.
     */
    private static final String OBJNAME_MASTER = "Hadoop:service=HBase,name=Master,sub=Server";

    private static final String OBJNAME_REGION = "Hadoop:service=HBase,name=RegionServer,sub=Regions";

    private static final String JVM_RUNTIME = "java.lang:type=Runtime";

    private static final String ACTIVE_STANDBY_STATUS = "tag.isActiveMaster";
    
    /**
     * Last known HMaster state for this process, shared across threads and collections. It is also
     * the fallback answer when the active-master attribute cannot be read.
     */
    private static volatile int isActiveHM = INIT_STATUS;
    
    /**
     * Set by getRegionNumBytesCompactedCount when a region attribute name matches the tag-table
     * pattern. It is cleared after the tag-table result is reported, so each RegionServer
     * collection has to detect the pattern again.
     */
    private static volatile boolean isTagramExist = false;
    
    // Regular-period collection
    private static long previosTime = System.currentTimeMillis();
    private static final long REGULAR_COLLECT_PERIOD = 30000L;
    // Range for judging regular-period collection
    private static long periodOffset = 5000L;
    /**
     * With the 5000 ms offset the window is 25000 to 35000 ms inclusive. Both bounds are computed
     * once at class load, so a later change to periodOffset does not move them.
     */
    private static long lowerBound = REGULAR_COLLECT_PERIOD - periodOffset;
    private static long upperBound = REGULAR_COLLECT_PERIOD + periodOffset;
        
    // HMaster active/standby status change monitoring on regular-period event 
    private static volatile boolean checkFailover = false;
    // Number of regular-period checks on HMaster failover
    private static int checkPeriodCount = 10;
    
    // Lock for synchronizing HMaster regular-period check count
    private static final Object LOCK = new Object();

    /**
     * Get metrics value
     */
    public static ArrayList<PMData> collectMetricData(
            JMXConnector connector, List<String> metricNameList,
            List<String> objectNames, String cmdPID, String service) {
        // The capacity is only initial; the list grows as both collectors append records.
        ArrayList<PMData> pmList = new ArrayList<>(10);
        // Null is returned for a missing connector, a missing MBean server connection or an I/O
        // failure. Callers must therefore tell null apart from an empty list.
        if (null == connector) {
            LOG.error("Get JMXConnector error.");
            return null;
        }
        String realServiceName = service;
        // A service such as HBase-x is collected under the plain name HBase. realServiceName keeps
        // the original name for the failover alarm.
        if (service != null && service.startsWith("HBase-")) {
        	service = "HBase";
        }

        MBeanServerConnection mbsc = null;
        String status = null;
        String localHostName = "";
        try {
            mbsc = connector.getMBeanServerConnection();
            if (null == mbsc) {
                LOG.error("Get MBeanServerConnection error.");
                return null;
            }
            String time = String.valueOf(System.currentTimeMillis());
            String statusName = null;
            
            localHostName = CommonUtil.getLocalHostName();
            // Only the HMaster command asks JMX for the active flag. Every other process is
            // labelled with the standby suffix, for example the host name followed by _standby.
            if ("cmdForPid_HMaster".equals(cmdPID)) {
                status = getActiveStandbyStatus(mbsc);
                statusName = localHostName + status.toLowerCase(Locale.US);
            } else {
                statusName = localHostName + STANDBY_DATA;
            }

            Map<String, String> metricJMXMap = InitProper.getInstance().getMetricJMXMap();
            Map<String, String> metricCMDMap = InitProper.getInstance().getMetricCMDMap();
            Map<String, String> cmdHostMap = InitProper.getInstance().getCmdHostMap();
            // Host command metrics are appended first, then JMX metrics. All of them share one
            // timestamp string and one status name.
            collectHostMetricData(metricNameList, metricCMDMap, cmdHostMap, pmList, time, statusName, cmdPID, service);
            collectJMXMetricData(mbsc, metricJMXMap, objectNames, metricNameList, time, statusName, pmList, cmdPID, service);
        } catch (IOException e) {
            // The exception is rebuilt around its cause, keeping the original stack trace, before
            // it is logged.
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Collect metric data IOException.", re);
            return null;
        }

        if ("cmdForPid_HMaster".equals(cmdPID)) {        	
        	String suffix = "";
        	// Numbered services give a role suffix: HBase2 gives suffix 2 and role HMaster2. Plain
        	// HBase, and any name containing a hyphen, keep an empty suffix.
        	if (service != null && !service.equals("HBase") && !service.contains("-")) {
        		// service name is HBase1, HBase2 ...
        		suffix = StringUtils.substringAfter(service, "HBase");
        	}
        	// Initialize the HMaster status on the first collection of this process
            if (INIT_STATUS == isActiveHM) {
            	// On the first HMaster collection this only records the current state. The old
            	// state is INIT_STATUS, so no alarm can follow.
            	checkFailover(realServiceName, status, localHostName, suffix);
            }
            // "checkPeriodCount" times of regular-period check of HMaster failover
        	synchronized(LOCK) {
	        	// The first counted calls, 10 by default, decide whether this thread collects at
	        	// the regular period. For example, a call 30000 ms after the previous one falls
	        	// inside 25000..35000 and turns checkFailover on for good. The decrement runs on
	        	// every call, including later ones.
	        	if (checkPeriodCount-- > 0) {
	        		long period = System.currentTimeMillis() - previosTime;
	                if (lowerBound <= period && period <= upperBound || checkFailover) {
	                	LOG.info("This monitor thread will be check HMaster failover.");
	                	// regard all the next checks as HMaster failover checks
	                	checkFailover = true; 
	                	checkFailover(realServiceName, status, localHostName, suffix);
	                }
	                // previosTime is updated only during the counted calls. The first interval is
	                // measured from class loading.
	                previosTime = System.currentTimeMillis();
	        	} else if (checkFailover){
	        		// After the counted calls, only threads already marked as regular collectors
	        		// keep checking for failover.
	        		checkFailover(realServiceName, status, localHostName, suffix);
        		}
        	} 
        }
        
        return pmList;
    }

    /**
     * Replaces the stored state with the one read now and raises the alarm only on a
     * standby-to-active change. A null status resets the state to INIT_STATUS, so the next state
     * read cannot raise an alarm.
     */
    private static void checkFailover(String serviceName, String status, String localHostName, String suffix) {
        int oldstatus = isActiveHM;
        if (status == null) {
        	isActiveHM = INIT_STATUS;
        } else {
        	isActiveHM = ACTIVE_DATA.equals(status) ? ACTIVE_STATUS : STANDBY_STATUS;
        }
        
        if (LOG.isDebugEnabled()) {
        	LOG.debug("HOST=" + localHostName + " oldstatus=" + oldstatus + " isActiveHM=" + isActiveHM);
        }
        if (STANDBY_STATUS == oldstatus && ACTIVE_STATUS == isActiveHM) {
        	LOG.info("HMaster Failover detected by current active HMaster at " + localHostName);
        	raiseFailoverAlarm(serviceName, localHostName, suffix);
        }
    }

    /**
     * Builds the failover AlarmInfo and sends it through a new FMServiceImpl. The location has the
     * form service;role;host, for example HBase2;HMaster2;host1. The alarm time is in whole
     * seconds since the epoch.
     */
    private static void raiseFailoverAlarm(String serviceName, String hostname, String suffix) {
    	LOG.debug("Raising HBase HMaster Failover event from "+hostname);
    	
    	String service = serviceName;
        String role = "HMaster"+suffix;

        FMServiceImpl fmservice = new FMServiceImpl();
        AlarmInfo alarmInfo = new AlarmInfo();
        
        alarmInfo.setAlarmId(HMASTER_FAILOVER);
        alarmInfo.setAlarmType(2);
        alarmInfo.setAlarmLevel(3);
        alarmInfo.setMocName(service);
        alarmInfo.setResourceID(service);
        
        int alarmTime = (int)(System.currentTimeMillis()/1000);
        alarmInfo.setAlarmTime(alarmTime);
        
        alarmInfo.setAlarmCause(24003);
        
        alarmInfo.setLocationInfo(service + ";" + role + ";" + hostname);
        fmservice.sendAlarm(alarmInfo);
    }
    
    /**
     * get metrics value by cmd
     */
    protected static void collectHostMetricData(
            List<String> metricsNameList, Map<String, String> metricCMDMap,
            Map<String, String> cmdHostMap, ArrayList<PMData> pmListData,
            String strTime, String statusName, String cmdPID, String service) {
        LOG.info("Start to collect metric data by CMD");
        // The process id is the trimmed output of the command configured under cmdPID.
        String pid = getProcessPid(cmdPID, cmdHostMap, service).trim();

        // A missing list or map, an empty pid or an empty timestamp skips all host metrics, with
        // only an error log.
        if (!validateParams(metricsNameList, metricCMDMap, cmdHostMap, pid, strTime)) {
            return;
        }
        // The command strings in cmdHostMap are format templates filled with the pid. Each command
        // runs once per collection, before the loop, and its output is reused by every metric that
        // needs it.
        String command = String.format(cmdHostMap.get("cmdProcessMem"), pid);
        String memoryUsage = ShellUtil.getResult(command);
        String memory = ShellUtil.getResult(cmdHostMap.get("cmdForTotalMemory"));
        String cpuCore = ShellUtil.getResult(cmdHostMap.get("cmdForNumberOfCpus"));
        String cpuTimeSlice = ShellUtil.getResult(String.format(cmdHostMap.get("cmdProcessCPU"),
                new Object[] {pid})).trim();
        String ioRead = ShellUtil.getResult(String.format(cmdHostMap.get("cmdForIORead"),
                new Object[] {pid, pid})).trim();
        String ioWrite = ShellUtil.getResult(String.format(cmdHostMap.get("cmdForIOWrite"),
                new Object[] {pid, pid})).trim();
        for (String metric : metricsNameList) {
            if (!metricCMDMap.containsKey(metric)) {
                continue;
            }
            // Strips the metric prefix to get the sub-metric name. For service HBase the prefix is
            // 3 characters, or 5 for rs_1_ to rs_4_ names: rs_2_mem_usage gives mem_usage. Other
            // services always strip 4 characters.
            int index = StringUtils.equals("HBase", service) ? 3 : 4;
            if (metric.contains("rs_1_") || metric.contains("rs_2_") ||
            		metric.contains("rs_3_") || metric.contains("rs_4_")) {
            	index = StringUtils.equals("HBase", service) ? 5 : 4;
            }
            String subMetric = metric.substring(index);
            LOG.info("metric:" + metric + ",subMetric:" + subMetric);
            String scopeName = PMUtil.getScopeName(metric);
            if ("cpu_used".equals(subMetric)) {
                // The CPU command output is divided by 100, so 250 becomes 2.5. An unparsable
                // value becomes 0.0 through NumberUtils.
                double val = NumberUtils.toDouble(cpuTimeSlice.trim()) / 100;
                PMUtil.addPMData(metric, String.valueOf(val), strTime, statusName, scopeName, pmListData);
                // Any metric whose name does not start with hm is also reported a second time, as
                // static_cpu_used, with the same value.
                if (metric.substring(0, 2).equals("hm")) {
                	// Forbid HMaster static CPU report
                	continue;
                }
                String staticCPUUsage = metric.replace("cpu_used", "static_cpu_used");
                PMUtil.addPMData(staticCPUUsage, String.valueOf(val), strTime,
                        statusName, PMUtil.getScopeName(staticCPUUsage), pmListData);
            } else if ("cpu_core_num".equals(subMetric)) {
                PMUtil.addPMData(metric,
                        cpuCore.trim(), strTime, statusName, scopeName,
                        pmListData);
            } else if ("mem_usage".equals(subMetric)) {
                // Memory usage is converted to MB by getMbytes.
                PMUtil.addPMData(metric, getMbytes(memoryUsage.trim()), strTime,
                        statusName, scopeName, pmListData);
            } else if ("io_read".equals(subMetric)) {
                PMUtil.addPMData(metric, ioRead, strTime, statusName, scopeName,
                        pmListData);
            } else if ("io_write".equals(subMetric)) {
                PMUtil.addPMData(metric, ioWrite, strTime, statusName,
                        scopeName, pmListData);
            } else if ("static_cpu_used".equals(subMetric)) {
                // already reported together with cpu_used
            } else {
                // Any other command metric listed in metricCMDMap is given the total memory
                // output.
                PMUtil.addPMData(metric, memory.trim(), strTime,
                        statusName, scopeName, pmListData);
            }
        }
    }

    private static void collectJMXMetricData(MBeanServerConnection mbsc,
            Map<String, String> metricJMXMap, List<String> objectNameLists,
            List<String> metricKeys, String strTime, String status,
            ArrayList<PMData> pmList, String cmdPID, String service) {
        // Holds the last metric key containing tagramCheck. Such keys are not read from JMX; they
        // are reported after the loop, and only for RegionServer collections.
        String tagramKey = null;
        for (String objName : objectNameLists) {
            ObjectName obj = null;
            try {
                obj = new ObjectName(objName);
            } catch (MalformedObjectNameException e) {
                LOG.warn("objName is null or unvalid.");
            }
            // Every metric key is tried against every object name. A key whose attribute is
            // missing on that object throws and is dropped with only a trace log, so it does not
            // stop the other keys.
            for (String metricKey : metricKeys) {
                if (metricKey.contains("tagramCheck")) {
                    // check tagram table
                    tagramKey = metricKey;
                    continue;
                }
                try {
                    String metricName = metricJMXMap.get(metricKey);
                    String strValue = String.valueOf(mbsc.getAttribute(obj,
                            metricName));
                    String scopeName = PMUtil.getScopeName(metricKey);
                    strValue = transformUnit(objName, metricName, strValue);
                    PMUtil.addPMData(metricKey, strValue, strTime, status,
                            scopeName, pmList);
                } catch (MBeanException | RuntimeOperationsException
                        | AttributeNotFoundException
                        | InstanceNotFoundException | ReflectionException
                        | IOException e) {
                    LOG.trace("Exception occured while collecting JMX metrics.");
                }
            }
        }
        
        if ("cmdForPid_RegionSer".equals(cmdPID)) {
            // RegionServer collections add mean operation delays and two Regions figures. Their
            // keys are built from the service name with HBase replaced by rs, so HBase1 gives
            // rs1_compactionscompletedcount.
            OperationDelayCalculator.setMeanDelayTime(mbsc, metricKeys, strTime, status, pmList, service);
            // Name of performance metrics related to "Regions", params prefixed with service name
            String rsPrifix = service.replaceAll("HBase", "rs") + "_";
            String regionCompactionCompletedCountKey = rsPrifix + StringUtils.lowerCase("compactionsCompletedCount");
            String regionCompactionCompletedCountValue = String.valueOf(getRegionCompactionCompletedCount(mbsc));
            String regionCompactionCompletedCountScopeName = PMUtil.getScopeName(regionCompactionCompletedCountKey);
            PMUtil.addPMData(regionCompactionCompletedCountKey, regionCompactionCompletedCountValue, 
                    strTime, status, regionCompactionCompletedCountScopeName, pmList);

            String regionNumBytesCompactedCountKey = rsPrifix + StringUtils.lowerCase("numBytesCompactedCount");
            // This call also scans attribute names for the tag-table pattern and sets
            // isTagramExist, so it must run before the tag-table check below.
            String regionNumBytesCompactedCountValue = String.valueOf(getRegionNumBytesCompactedCount(mbsc));
            String regionNumBytesCompactedCountScopeName = PMUtil.getScopeName(regionNumBytesCompactedCountKey);
            PMUtil.addPMData(regionNumBytesCompactedCountKey, regionNumBytesCompactedCountValue, 
                    strTime, status, regionNumBytesCompactedCountScopeName, pmList);

            // collect tagram table check result
            // If isTagramExist is false, set tagramKey's value to default: 0
            if (isTagramExist && StringUtils.isNotEmpty(tagramKey)) {
                // The shell check's output is reported as the value. The flag is then cleared, so
                // the next collection has to find the pattern again.
                String result = checkTagram(mbsc);
                PMUtil.addPMData(tagramKey, result, strTime, status, 
                        PMUtil.getScopeName(tagramKey), pmList);
                isTagramExist = false;
            } else if (StringUtils.isNotEmpty(tagramKey)) {
                LOG.info("No tagram table found, set default value: 0.");
                PMUtil.addPMData(tagramKey, String.valueOf(0), strTime,
                        status, PMUtil.getScopeName(tagramKey), pmList);
            }
        }
    }

    /**
     * Converts only the direct BufferPool MemoryUsed attribute, from bytes to MB, so 1048576
     * becomes 1.0. A non-numeric value yields an empty string, and every other attribute passes
     * through unchanged.
     */
    private static String transformUnit(String objName, String metricName,
            String strValue) {
        double memoryMb = 0.00;
        // Direct buffer memory is converted from bytes to MB
        if (objName.equals("java.nio:type=BufferPool,name=direct")
                && metricName.equals("MemoryUsed")) {
            long memoryByte;
            try {
                memoryByte = Long.parseLong(strValue);
                memoryMb = memoryByte / (double) NUM_1024 / NUM_1024;
            } catch (NumberFormatException e) {
                LOG.error("error data of " + objName + ", " + metricName + ":"
                        + strValue);
                return "";
            }
            return String.valueOf(memoryMb);
        } else {
            return strValue;
        }
    }

    /**
     * get HMaster isActiveMaster&standbyMaster status
     */
    protected static String getActiveStandbyStatus(MBeanServerConnection mbsc) {
        // The attribute is read as a string, so only the exact text true counts as active. When it
        // cannot be read, the last known state is reused: _active only if isActiveHM is
        // ACTIVE_STATUS, and _standby otherwise, including before the first collection.
        String isActive = "false";
        ObjectName obj = null;
        try {
            obj = new ObjectName(OBJNAME_MASTER);
            isActive = String.valueOf(mbsc.getAttribute(obj,
                    ACTIVE_STANDBY_STATUS));
        } catch (NullPointerException | MalformedObjectNameException
                | AttributeNotFoundException | InstanceNotFoundException
                | MBeanException | ReflectionException | IOException e) {
            LOG.warn("Master has not this objectName.");
            return ACTIVE_STATUS == isActiveHM ?
                    ACTIVE_DATA : STANDBY_DATA;
        }
        return "true".equals(isActive) ? ACTIVE_DATA : STANDBY_DATA;
    }

    /**
     * Sums the values of every Regions attribute whose name ends with compactionsCompletedCount.
     * On a JMX failure, the total gathered so far is returned.
     */
    private static int getRegionCompactionCompletedCount(MBeanServerConnection mbsc) {
        int count = 0;
        ObjectName obj = null;
        try {
            obj = new ObjectName(OBJNAME_REGION);
            MBeanInfo mBeanInfo = mbsc.getMBeanInfo(obj);
            if (mBeanInfo != null) {
                MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
                for (MBeanAttributeInfo attributeInfo : attributes) {
                    String name =  attributeInfo.getName(); 
                    if (StringUtils.isNotEmpty(name) && name.endsWith("compactionsCompletedCount")) {
                        String num = String.valueOf(mbsc.getAttribute(obj, name));
                        if (num != null) {
                            count += Integer.valueOf(num);
                        }
                    }
                }
            }
        } catch (MalformedObjectNameException | InstanceNotFoundException
                | IntrospectionException | ReflectionException
                | AttributeNotFoundException | MBeanException | IOException e) {
            LOG.warn("Exception occured while collecting JMX metrics.");
        }
        return count;
    }

    /**
     * Averages the values of attributes ending with numBytesCompactedCount, using integer
     * division, so 100 and 301 give 200. With no matches, or a zero total, it returns 0.
     */
    private static long getRegionNumBytesCompactedCount(MBeanServerConnection mbsc) {
        long numBytes = 0;
        long count = 0;
        ObjectName obj = null;
        try {
            obj = new ObjectName(OBJNAME_REGION);
            MBeanInfo mBeanInfo = mbsc.getMBeanInfo(obj);
            if (mBeanInfo != null) {
                MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
                for (MBeanAttributeInfo attributeInfo : attributes) {
                    String name = attributeInfo.getName();
                    if (StringUtils.isNotEmpty(name) && name.endsWith("numBytesCompactedCount")) {
                        String bytes = String.valueOf(mbsc.getAttribute(obj, name));
                        if (bytes != null) {
                            numBytes += Long.valueOf(bytes);                            
                            count++;
                        }
                    }
                    // Each attribute name is also tested for the tag-table pattern until one
                    // matches.
                    if (!isTagramExist && StringUtils.isNotEmpty(name)) {
                        isTagramExist |= checkTagram(name);
                    }
                }
            }
            if (numBytes == 0 || count == 0) {
                return 0;
            }
            return numBytes / count;
        } catch (MalformedObjectNameException | InstanceNotFoundException
                | IntrospectionException | ReflectionException
                | AttributeNotFoundException | MBeanException | IOException e) {
            LOG.warn("Exception occured while collecting JMX metrics.");
            return 0;
        }
    }

    /**
     * True when the text before the last _region_ ends with _TAGZONE. For example,
     * a_TAGZONE_region_b matches, but x_TAGZONE_region_y_region_z does not.
     */
    private static boolean checkTagram(String metric) throws IOException {
        if (StringUtils.isNotEmpty(metric) && metric.contains("_TAGZONE")
                && metric.contains("_region_")) {
            // the part before the last "_region_" must end with "_TAGZONE"
            String stringWithoutRegion = metric.substring(0, metric.lastIndexOf("_region_"));
            return stringWithoutRegion.endsWith("_TAGZONE");
        }
        return false;
    }

    /**
     * check the string is empty or null
     */
    private static boolean isEmpty(String s) {
        if (s == null) {
            return true;
        }
        return s.length() == 0;
    }

    /**
     * get pid by cmd
     */
    private static String getProcessPid(String cmdPID,
            Map<String, String> cmdHostMap, String service) {
        // Fills the cmdPID command template with the big-data home directory and the lower-cased
        // service name, then returns the shell output.
        return ShellUtil.getResult(String.format(cmdHostMap.get(cmdPID),
                new Object[] {EnvUtil.getBigdataHome(), service.toLowerCase()}));
    }

    /**
     * trans to MBytes
     */
    private static String getMbytes(String unitValue) {
        // Unit letters are read case-insensitively from the last t, g or m after the first
        // character. For example, 1t becomes 1048576.0, 1.5g becomes 1536.0, 512m stays 512, and a
        // bare number is taken as KB, so 2048 becomes 2.00. An empty or unparsable value gives an
        // empty string.
        if (isEmpty(unitValue)) {
            LOG.error("The unitValue is empty.");
            return "";
        }
        String tmpValue = unitValue.trim();
        tmpValue = tmpValue.toLowerCase(Locale.US);
        try {
            if (tmpValue.lastIndexOf("t") > 0) {
                tmpValue = tmpValue.substring(0, tmpValue.lastIndexOf("t"));
                double dValue = Double.parseDouble(tmpValue);
                return String.valueOf(dValue * NUM_1024 * NUM_1024);
            } else if (tmpValue.lastIndexOf("g") > 0) {
                tmpValue = tmpValue.substring(0, tmpValue.lastIndexOf("g"));
                double dValue = Double.parseDouble(tmpValue);
                return String.valueOf(dValue * NUM_1024);
            } else if (tmpValue.lastIndexOf("m") > 0) {
                return tmpValue.substring(0, tmpValue.lastIndexOf("m"));
            } else {
                double dValue = Double.parseDouble(tmpValue);
                return String.format("%.2f", dValue / NUM_1024);
            }
        } catch (NumberFormatException e) {
            LOG.error("NumberFormatException is found.");
            return "";
        }
    }

    /**
     * null object check.
     */
    private static boolean validateParams(List<String> hostMetric,
            Map<String, String> metricCMDMap,
            Map<String, String> cmdHostMap, String pid, String strTime) {
        // The checks stop at the first failure, and the log names the parameter that was missing.
        if (null == hostMetric) {
            LOG.error("The param hostMetric is null.");
            return false;
        }
        if (null == metricCMDMap) {
            LOG.error("The param metricCMDMap is null.");
            return false;
        }
        if (null == cmdHostMap) {
            LOG.error("The param cmdHostMap is null.");
            return false;
        }
        if (isEmpty(pid)) {
            LOG.error("The param pid is null.");
            return false;
        }
        if (isEmpty(strTime)) {
            LOG.error("The param strTime is null.");
            return false;
        }
        return true;
    }
    
    /**
     * Finds the HBase lib directory from the JVM LibraryPath. Each colon-separated entry is walked
     * up its parents until a directory named lib under one named hbase is found, so
     * /opt/hbase/lib/native gives /opt/hbase/lib. That path fills the cmdForTagramCheck template,
     * and the command output with newlines removed is the result. An empty library path, empty
     * output or a JMX failure gives 0.
     */
    private static String checkTagram(MBeanServerConnection mbsc) {
        ObjectName obj = null;
        try {
            // Get library path from runtime
            obj = new ObjectName(JVM_RUNTIME);
            String library = String.valueOf(mbsc.getAttribute(obj,
                    "LibraryPath"));
            Path path = null;
            if (StringUtils.isNotEmpty(library)) {
                String[] paths = library.split(":");
                for (String pathString : paths) {
                    path = new Path(pathString);
                    while (!path.isRoot()) {
                        if (path.getName().equals("lib") 
                                && path.getParent().getName().equals("hbase")) {
                            // Match hbase path: .../hbase/lib
                            LOG.info("Check tagram jar under: " + path.toString());
                            break;
                        }
                        path = path.getParent();
                    }
                    // A walk that reaches the root found no hbase/lib ancestor in this entry, so
                    // the next entry is tried.
                    if (!path.isRoot()) {
                        // Found correct lib path 
                        break;
                    }
                }
                // Check tagram jar on hbase library path
                Map<String, String> cmdHostMap = InitProper.getInstance().getCmdHostMap();
                String command = String.format(cmdHostMap.get("cmdForTagramCheck"), path.toString());
                String cmdResult  = ShellUtil.getResult(command);
                if (StringUtils.isNotEmpty(cmdResult)) {
                    cmdResult = cmdResult.replace("\n", "");
                    return cmdResult;
                }
            }
        } catch (MalformedObjectNameException | InstanceNotFoundException
                | ReflectionException | AttributeNotFoundException
                | MBeanException | IOException e) {
            LOG.warn("Exception occured while collecting JMX metrics.");
        }
        return String.valueOf(0);
    }
}
