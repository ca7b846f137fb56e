package com.huawei.hadoop.om.extern.monitor;

import com.huawei.hadoop.om.extern.monitor.model.PMData;

import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds PMData records and scope names for performance metrics.
 */
public class PMUtil {
    /** format for double */
    private static final String DECIMAL_FORMAT = "0.00";

    /** logger for the class */
    private static final Logger LOG = LoggerFactory.getLogger(PMUtil.class);

    /** invalid value for double */
    private static final double INVALID_DOUBLE_VALUE = -1.0;

    /** left bracket */
    private static final String BRACKET_LEFT = "{";

    /** right bracket */
    private static final String BRACKET_RIGHT = "}";

    /** scope mark */
    private static final String SCOPEMARK = "cltn:";

    /** metric */
    public static final String MEITRIC_ALLHOST = "_allhost";

    /**
     * to add PM Data to list data
     *
     * @param key the key will be used
     * @param value the value will be added
     * @param time the time
     * @param objName the name which is the metric
     * @param scopName the name of the scope
     * @param pmDataList the list data will be added
     */
    public static void addPMData(String key, String value, String time, String objName, String scopName,
        List<PMData> pmDataList) {
        // Records with a missing key, time, object or scope name are dropped and logged, never
        // thrown.
        if (null == key || value == null || time == null || objName == null || scopName == null) {
            LOG.error("Add PM data error for parameters error, key={}, value={}, time={}, objName={}.", key, value,
                time, objName);
            return;
        }
        if (null == pmDataList) {
            LOG.error("the pmDataList is null.");
            return;
        }
        // Any value text with a leading "-" is dropped, including "-0".
        if (value.startsWith("-")) {
            LOG.warn("Value is negative number, don't collect.");
            return;
        }
        PMData pmData = new PMData();
        pmData.setKeyName(key);
        pmData.setKeyValue(value);
        pmData.setCollectionTime(time);
        pmData.setObjName(objName);
        pmData.setScopeName(scopName);
        pmDataList.add(pmData);

    }

    /**
     * to add PM Data to list data
     *
     * @param key        the key will be used
     * @param value      the value will be added
     * @param time       the time
     * @param objName    the name which is the metric
     * @param scopName   the name of the scope
     * @param pmDataList the list data will be added
     */
    public static void addPMData(String key, double value, String time, String objName, String scopName,
        List<PMData> pmDataList) {
        if (null == key || time == null || objName == null || scopName == null) {
            LOG.error("Add PM data error for parameters error, key={}, value={}, time={}, objName={}.",
                key, value, time,objName);
            return;
        }
        if (null == pmDataList) {
            LOG.error("the pmDataList is null.");
            return;
        }
        if (value < 0) {
            LOG.warn("Value is negative number, don't collect.");
            return;
        }
        // Two decimals with HALF_EVEN rounding, e.g. 3.14159 gives "3.14" and 2 gives "2.00". The
        // decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT);
        addPMData(key, df.format(value), time, objName, scopName, pmDataList);
    }

    /**
     * to calculate the speed  from lasValue to currentValue
     *
     * @param strLastValue the lastvalue
     * @param strCurrentValue the currentValue
     * @param period the time period between lastValue and current value
     * @return the speed between lasValue to currentValue
     */
    public static double calculateSpeed(String strLastValue, String strCurrentValue, int period) {
        // A missing previous value gives -1 without logging.
        if (null == strLastValue) {
            return INVALID_DOUBLE_VALUE;
        }

        if (null == strCurrentValue || 0 == period) {
            LOG.error("Calculate speed error, for null == strCurrentValue || 0 == period");
            return INVALID_DOUBLE_VALUE;
        }
        double dLastValue = 0;
        double dCurrentValue = 0;
        try {
            dLastValue = Double.valueOf(strLastValue);
            dCurrentValue = Double.valueOf(strCurrentValue);
        } catch (NumberFormatException e) {
            return INVALID_DOUBLE_VALUE;
        }
        // The absolute difference is used, so a falling counter still gives a positive rate.
        // Example: last 100, current 160, period 30 gives 2.0. A negative period gives a negative
        // result.
        return Math.abs(dCurrentValue - dLastValue) / period;
    }

    /**
     * add stringValues
     * 
     * @param value1
     * @param value2
     * @return
     */
    public static String addStringValue(String value1, String value2) {
        try {
            double dValue1 = Double.parseDouble(value1);
            double dValue2 = Double.parseDouble(value2);
            // The sum is returned as double text, e.g. "1" and "2" give "3.0". Non-numeric input
            // gives null.
            return String.valueOf(dValue1 + dValue2);
        } catch (NumberFormatException e) {
            LOG.error("addStringValue, the NumberFormatException", e);
            return null;
        }
    }

    /**
     * get the name of the scope.
     *
     * @param metricID the scopename which will be parsed
     * @return the name of the scope
     */
    public static String getScopeName(String metricID) {
        if (metricID == null || metricID.equals("")) {
            LOG.error("Fail to get scope name for paramaeter is null");
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Example: metricID "cpu" gives "{cltn:cpu_allhost}".
        return sb.append(BRACKET_LEFT).append(SCOPEMARK).append(metricID)
                .append(MEITRIC_ALLHOST).append(BRACKET_RIGHT).toString();
    }

    /**
     * get the name which used for realTime of scope
     *
     * @param metricID the metricID will be used
     * @return the name of scope used for realTime
     */
    public static String getRealTimeAllHostScopeName(String metricID) {
        if (metricID == null || metricID.equals("")) {
            LOG.error("Fail to get scope name for paramaeter is null");
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Example: metricID "cpu" gives "{cltn:cpu_allhost_rt}".
        return sb.append(BRACKET_LEFT).append(SCOPEMARK).append(metricID)
                .append(MEITRIC_ALLHOST).append("_rt")
                .append(BRACKET_RIGHT).toString();
    }

}
