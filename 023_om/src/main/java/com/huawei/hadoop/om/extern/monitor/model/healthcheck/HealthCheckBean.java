/*
 * Holds one health-check result: a measured value, a threshold, a comparison code, a value type
 * and a unit, all kept as strings. changeHealthStatus turns these into a HEALTH or UNHEALTH
 * status, but only while the status is still UNCHECK. changeToCheckItemMessage builds bracketed
 * alarm text for check types "1" and "3". Before it does, it fills a missing description from the
 * key and works out a status that is still UNCHECK. Both paths compare values through
 * compareValue, which parses each side by the declared type. Its parse helpers log a failure and
 * fall back to 0.
 */
package com.huawei.hadoop.om.extern.monitor.model.healthcheck;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

/**
 * 健康检查对象
 */
public class HealthCheckBean {
    // 报警文案中健康状态前的分隔符
    private static String SPLIT_FLAG = "_#_";

    private static final Logger LOG = LoggerFactory.getLogger(HealthCheckBean.class);

    private String checkItemKey;// check item key

    private String checkDescription = null;// check item description

    private String checkItemValue;// check item value

    private String unit; // string or None

    /**
     * Starts as UNCHECK and is set by changeHealthStatus only while it is still UNCHECK.
     */
    private HealthCheckStatus checkStatus;// check item status

    private long checkTime;// check time, ms value

    private String repairSuggestion; // check item repair Suggestion

    private String checkItemThreshold;// check item threshold

    /**
     * Comparison codes: "0" is unhealthy when the value is above the threshold, "1" when below,
     * "2" when not equal, and "3" when the value text contains the threshold text. Any other code
     * leaves the status UNCHECK.
     */
    private String thresholdCompareMethod;// threshold CompareMethod

    private String checkItemDeviceName = null;// check item device name

    /**
     * Only "1" and "3" produce alarm text in changeToCheckItemMessage; any other value, including
     * null, gives null.
     */
    private String healthCheckType;

    private String hostName;

    /**
     * Picks how compareValue and formatValueByType parse values: string, int, double, float or
     * long, matched case-insensitively.
     */
    private String checkItemValueType;// string int double float long

    private String collectRole;

    /**
     * Status starts as UNCHECK so that the first changeHealthStatus call evaluates the thresholds.
     */
    public HealthCheckBean() {
        checkItemKey = null;
        checkItemThreshold = null;
        checkItemValue = null;
        checkStatus = HealthCheckStatus.UNCHECK;
        checkTime = 0;
        healthCheckType = null;
        hostName = null;
        repairSuggestion = null;
        thresholdCompareMethod = null;
        unit = null;
        checkItemValueType = null;
        collectRole = null;
    }

    public String getCheckItemKey() {
        return checkItemKey;
    }

    public void setCheckItemKey(String checkItemKey) {
        this.checkItemKey = checkItemKey;
    }

    public String getCheckDescription() {
        return checkDescription;
    }

    public void setCheckDescription(String checkDescription) {
        this.checkDescription = checkDescription;
    }

    public String getCheckItemValue() {
        return checkItemValue;
    }

    public void setCheckItemValue(String checkItemValue) {
        this.checkItemValue = checkItemValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public HealthCheckStatus getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(HealthCheckStatus checkStatus) {
        this.checkStatus = checkStatus;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public String getRepairSuggestion() {
        return repairSuggestion;
    }

    public void setRepairSuggestion(String repairSuggestion) {
        this.repairSuggestion = repairSuggestion;
    }

    public String getCheckItemThreshold() {
        return checkItemThreshold;
    }

    public void setCheckItemThreshold(String checkItemThreshold) {
        this.checkItemThreshold = checkItemThreshold;
    }

    public String getThresholdCompareMethod() {
        return thresholdCompareMethod;
    }

    public void setThresholdCompareMethod(String thresholdCompareMethod) {
        this.thresholdCompareMethod = thresholdCompareMethod;
    }

    public String getCheckItemDeviceName() {
        return checkItemDeviceName;
    }

    public void setCheckItemDeviceName(String checkItemDeviceName) {
        this.checkItemDeviceName = checkItemDeviceName;
    }

    public String getHealthCheckType() {
        return healthCheckType;
    }

    public void setHealthCheckType(String healthCheckType) {
        this.healthCheckType = healthCheckType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getCheckItemValueType() {
        return checkItemValueType;
    }

    public void setCheckItemValueType(String checkItemValueType) {
        this.checkItemValueType = checkItemValueType;
    }

    public String getCollectRole() {
        return collectRole;
    }

    public void setCollectRole(String collectRole) {
        this.collectRole = collectRole;
    }


    /**
     * 健康检查转用于报警的文案.
     *
     * @return 用于报警的文案、null（非检查项）
     */
    public String changeToCheckItemMessage() {
        // Any other type, including null, is not an alarm check item, so no text is built.
        if (!"1".equals(healthCheckType) && !"3".equals(healthCheckType)) {
            return null;
        }

        if (null == checkItemKey) {
            LOG.error("check item key is null.");
            return null;
        }

        // The fallback is written back into the field, so later calls and toString see the key as
        // the description.
        if (null == checkDescription) {
            LOG.warn("checkDescription is null.");
            checkDescription = checkItemKey;
        }

        // The status can still be UNCHECK after this call when the value is empty or the
        // comparison code is unknown, and the message then reports UNCHECK.
        if (HealthCheckStatus.UNCHECK == checkStatus) {
            changeHealthStatus();
        }

        // Example: description "cpu", value "85.5", type "double", unit "%", threshold "80" and
        // code "0" give "[cpu: 85.5 % greater than 80.0 %\n_#_Health Status:UNHEALTH]".
        StringBuffer result = new StringBuffer();

        result.append("[").append(checkDescription).append(":");

        String itemValue = getItemValueContentFormat();
        // An empty value leaves only "[description:" followed by the status line.
        if (!StringUtils.isEmpty(itemValue)) {
            result.append(itemValue);
        }

        result.append("\n");

        result.append(SPLIT_FLAG).append("Health Status:").append(checkStatus.toString());

        result.append("]");

        return result.toString();
    }

    /**
     * 计算HealthStatus值.
     */
    public void changeHealthStatus() {
        // Once the status has been set, changing the value or threshold later has no effect unless
        // the status is first put back to UNCHECK.
        if (HealthCheckStatus.UNCHECK != checkStatus) {
            return;
        }

        LOG.info("checkItemKey is {}, thresholdCompareMethod is {}, "
                        + "checkItemThreshold is {}, checkItemValue is {}.",
                checkItemKey,
                thresholdCompareMethod,
                checkItemThreshold,
                checkItemValue
        );
        // With no value there is nothing to judge, so the status stays UNCHECK.
        if (StringUtils.isEmpty(checkItemValue)) {
            return;
        }

        // A missing threshold or comparison code counts as healthy, not as unchecked.
        if (StringUtils.isEmpty(checkItemThreshold)) {
            LOG.info("checkItemThreshold is empty.");
            checkStatus = HealthCheckStatus.HEALTH;
            return;
        }

        if (StringUtils.isEmpty(thresholdCompareMethod)) {
            LOG.info("thresholdCompareMethod is empty.");
            checkStatus = HealthCheckStatus.HEALTH;
            return;
        }

        // The trimmed copies are used only for comparing; the fields themselves keep their
        // original text. StringUtils.trim returns null for a null type, and compareValue then
        // falls back to plain string order.
        String compraeMethod = thresholdCompareMethod.trim();
        String threshold = checkItemThreshold.trim();
        String getValue = checkItemValue.trim();
        String valueType = StringUtils.trim(checkItemValueType);

        if ("0".equals(compraeMethod)) {// 大于配置阈值，为不健康
            if (compareValue(getValue, threshold, valueType) > 0) {
                checkStatus = HealthCheckStatus.UNHEALTH;
            } else {
                checkStatus = HealthCheckStatus.HEALTH;
            }
            return;
        }

        // Example: type "int", value "5" and threshold "10" give 5 - 10 = -5, which is below zero,
        // so the status is UNHEALTH.
        if ("1".equals(compraeMethod)) {//低于配置阈值，为不健康
            if (compareValue(getValue, threshold, valueType) < 0) {
                checkStatus = HealthCheckStatus.UNHEALTH;
            } else {
                checkStatus = HealthCheckStatus.HEALTH;
            }
            return;
        }

        if ("2".equals(compraeMethod)) {// 不等于配置阈值，为不健康
            if (compareValue(getValue, threshold, valueType) != 0) {
                checkStatus = HealthCheckStatus.UNHEALTH;
            } else {
                checkStatus = HealthCheckStatus.HEALTH;
            }
            return;
        }
        // A plain substring test that ignores the value type. For example, the value "disk ERROR"
        // with the threshold "ERROR" is UNHEALTH.
        if ("3".equals(compraeMethod)) {// 包含某个字符，为不健康
            if (getValue.contains(threshold)) {
                checkStatus = HealthCheckStatus.UNHEALTH;
            } else {
                checkStatus = HealthCheckStatus.HEALTH;
            }
            return;
        }

        // An unknown code is only logged and the status stays UNCHECK.
        LOG.error("CompareMod is wrong.key = {}, value = {}, "
                        + "threshold = {}, comMethod = {}",
                checkItemKey,
                checkItemValue,
                checkItemThreshold,
                thresholdCompareMethod
        );

    }

    /**
     * 用于报警检查项时,value内容格式化函数.
     *
     * @return 格式化后值
     */
    private String getItemValueContentFormat() {
        // Builds " value [unit]" and, for codes other than "2" and "3", adds " relation threshold
        // [unit]".
        StringBuilder retFormat = new StringBuilder();
        if (StringUtils.isEmpty(checkItemValue)) {
            return retFormat.toString();
        }
        retFormat.append(" ");
        // The type is matched here without trimming. Surrounding spaces in the type therefore fall
        // into formatValueByType's unknown-type branch, which returns the value unchanged.
        retFormat.append(formatValueByType(checkItemValue, checkItemValueType));
        if (!StringUtils.isEmpty(unit)) {
            retFormat.append(" ");
            retFormat.append(unit);
        }

        // With no threshold, or for codes "2" and "3", only the value and unit are shown.
        if ((StringUtils.isEmpty(checkItemThreshold)) || ("2".equals(thresholdCompareMethod))
                || ("3".equals(thresholdCompareMethod))) {
            return retFormat.toString();
        }

        String compareContent = getCompareContent();

        // This is empty only when getCompareContent returns early. For an unknown code it returns
        // a single space, so the threshold follows with no relation word.
        if (StringUtils.isEmpty(compareContent)) {
            LOG.warn("compareContent is empty.");
            return retFormat.toString();
        }

        retFormat.append(compareContent)
                .append(" ")
                .append(formatValueByType(checkItemThreshold, checkItemValueType));
        if (!StringUtils.isEmpty(unit)) {
            retFormat.append(" ");
            retFormat.append(unit);
        }
        return retFormat.toString();
    }

    /**
     * Returns a leading space plus a word for how the value actually relates to the threshold. The
     * same code is used by changeHealthStatus.
     */
    private String getCompareContent() {
        StringBuilder retStrContent = new StringBuilder();

        if (StringUtils.isEmpty(thresholdCompareMethod)) {
            LOG.warn("thresholdCompareMethod is empty.");
            return retStrContent.toString();
        }

        if (StringUtils.isEmpty(checkItemValue)) {
            LOG.error("checkItemValue is empty.");
            return retStrContent.toString();
        }

        if (StringUtils.isEmpty(checkItemThreshold)) {
            LOG.error("checkItemThread is empty.");
            return retStrContent.toString();
        }

        String compraeMethod = thresholdCompareMethod.trim();
        String threshold = checkItemThreshold.trim();
        String getValue = checkItemValue.trim();
        String valueType = StringUtils.trim(checkItemValueType);

        retStrContent.append(" ");

        // For codes "0" and "1" the word reports the real order (greater, less or equal),
        // whichever direction counts as unhealthy. compareValue may run twice here.
        if (("0".equals(compraeMethod)) || ("1".equals(compraeMethod))) {
            if (compareValue(getValue, threshold, valueType) > 0) {
                retStrContent.append("greater than");
            } else if (compareValue(getValue, threshold, valueType) < 0) {
                retStrContent.append("less than");
            } else {
                retStrContent.append("equals to");
            }
        }

        // Code "3" uses the same substring test as changeHealthStatus, so "contains" matches an
        // UNHEALTH status.
        if ("3".equals(compraeMethod)) {
            if (getValue.contains(threshold)) {
                retStrContent.append("contains");
            } else {
                retStrContent.append("not contains");
            }
        }

        if ("2".equals(compraeMethod)) {
            if (compareValue(getValue, threshold, valueType) == 0) {
                retStrContent.append("equals to");
            } else {
                retStrContent.append("not equals to");
            }
        }

        return retStrContent.toString();
    }

    /**
     * 字符串比较函数.
     *
     * @param value     比较的值
     * @param threshold 阈值
     * @param valueType 数值类型；
     * @return 比较的结果（大于：正数；等于：0；小于：负数）
     */
    private int compareValue(String value, String threshold, String valueType) {
        // An empty value counts as less than any threshold, and an empty threshold as less than
        // any value. Code "1" can therefore report UNHEALTH for an empty value passed in here.
        if (StringUtils.isEmpty(value)) {
            LOG.error("value is empty.");
            return -1;
        }

        if (StringUtils.isEmpty(threshold)) {
            LOG.warn("threshold is empty.");
            return 1;
        }

        // Without a type the comparison is lexicographic, so "9" against "10" gives '9' - '1' = 8
        // and "9" counts as greater.
        if (StringUtils.isEmpty(valueType)) {
            LOG.warn("valueType is empty.");
            return value.compareTo(threshold);
        }

        String dataType = valueType.trim();

        if (dataType.equalsIgnoreCase("string")) {
            return value.compareTo(threshold);
        }

        // Returns the raw difference rather than -1, 0 or 1. Callers only test its sign. Fractions
        // are dropped first, so "3.7" against "3" compares equal.
        if (dataType.equalsIgnoreCase("int")) {
            int intVaule = parseStringToInt(value);
            int intThreshold = parseStringToInt(threshold);
            return (intVaule - intThreshold);
        }

        // The difference is reduced to -1, 0 or 1. Unparseable text on either side counts as 0.
        if (dataType.equalsIgnoreCase("double")) {
            double doubleValue = parseStringToDouble(value);
            double doubleThreshold = parseStringToDouble(threshold);
            if (doubleValue - doubleThreshold == 0) {
                return 0;
            } else if (doubleValue - doubleThreshold > 0) {
                return 1;
            } else {
                return -1;
            }
        }

        if (dataType.equalsIgnoreCase("float")) {
            float floatValue = parseStringToFloat(value);
            float floatThreshold = parseStringToFloat(threshold);
            if (floatValue - floatThreshold == 0) {
                return 0;
            } else if (floatValue - floatThreshold > 0) {
                return 1;
            } else {
                return -1;
            }
        }

        // parseStringToLong cuts at the first '.', so "12.9" against "12" is equal.
        if (dataType.equalsIgnoreCase("long")) {
            long longValue = parseStringToLong(value);
            long longThreshold = parseStringToLong(threshold);
            if (longValue - longThreshold == 0) {
                return 0;
            } else if (longValue - longThreshold > 0) {
                return 1;
            } else {
                return -1;
            }
        }

        // An unknown type counts as equal. That makes codes "0", "1" and "2" HEALTH.
        LOG.error("ValueType = {} is worng,", valueType);
        return 0;
    }

    /**
     * Returns the text shown in the message: the value as parsed for the type, or the raw text for
     * string, empty or unknown types.
     */
    private String formatValueByType(String value, String type) {
        if (StringUtils.isEmpty(value)) {
            LOG.error("value is empty.");
            return null;
        }

        if (StringUtils.isEmpty(type)) {
            LOG.info("type is empty.");
            return value;
        }

        if ("string".equalsIgnoreCase(type)) {
            return value;
        }

        if ("int".equalsIgnoreCase(type)) {
            int intValue = parseStringToInt(value);
            return String.valueOf(intValue);
        }

        // Float values are also rounded through double. String.format with Locale.ROOT always
        // writes '.' as the decimal point, so the value parses again. Reparsing drops trailing
        // zeros, so "85.456" becomes "85.46" and "80" becomes "80.0".
        if (("double".equalsIgnoreCase(type)) || ("float".equalsIgnoreCase(type))) {
            double doubleValue = 0;
            try {
                double tmpValue = parseStringToDouble(value);
                // Unparseable text is already 0 from parseStringToDouble, so it is shown as "0.0".
                doubleValue = Double.parseDouble(String.format(Locale.ROOT, "%.2f", tmpValue));
            } catch (Exception e) {
                LOG.error("parseDoueble exception. value is {}, excption is {}", value, e);
            }
            return String.valueOf(doubleValue);
        }

        if ("long".equalsIgnoreCase(type)) {
            long longValue = parseStringToLong(value);
            return String.valueOf(longValue);
        }

        LOG.error("ValueType = {} is worng,", type);
        return value;
    }

    /**
     * Returns 0 for null or text that does not parse, so callers never see an exception. The
     * Double result is unboxed by its callers.
     */
    private Double parseStringToDouble(String value) {
        double doubleValue = 0;
        try {
            doubleValue = Double.parseDouble(value);
        } catch (Exception e) {
            LOG.error("parseStringToDoueble exception. value is {}, excption is {}", value, e);
        }

        return doubleValue;
    }

    private long parseStringToLong(String value) {
        long longValue = 0;
        try {
            // With no '.' the whole string is kept. The string ".5" leaves an empty prefix, which
            // fails to parse and gives 0.
            int pointIndex = value.length();
            if (value.contains(".")) {
                pointIndex = value.indexOf(".");
            }
            String delPoint = value.substring(0, pointIndex);
            longValue = Long.parseLong(delPoint);
        } catch (Exception e) {
            LOG.error("parseStringToLong excption, value is {}, excption is {}.", value, e);
        }

        return longValue;
    }

    private int parseStringToInt(String value) {
        int intValue = 0;
        try {
            // Parsing through double accepts decimals and truncates toward zero, so "-2.9" becomes
            // -2. Values outside the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
            intValue = (int) Double.parseDouble(value);
        } catch (Exception e) {
            LOG.error("parseStringToDoueble exception. value is {}, excption is {}", value, e);
        }

        return intValue;
    }

    private float parseStringToFloat(String value) {
        float floatValue = 0;
        try {
            // Returns 0 when the text cannot be parsed.
            floatValue = Float.parseFloat(value);
        } catch (Exception e) {
            LOG.error("parseStringToFloat exception. value is {}, excption is {}", value, e);
        }

        return floatValue;
    }

    @Override
    public String toString() {
        // checkTime is printed as its raw millisecond count. checkItemValueType is not included in
        // the output.
        return String.format("checkDescription: %s checkItemDeviceName: %s " +
                        "checkItemKey: %s checkItemThreshold: %s checkItemValue: %s " +
                        "checkStatus: %s checkTime: %d healthCheckType: %s hostName: %s " +
                        "repairSuggestion: %s thresholdCompareMethod: %s unit: %s " +
                        "collectRole: %s",
                checkDescription, checkItemDeviceName, checkItemKey,
                checkItemThreshold, checkItemValue, checkStatus.toString(),
                checkTime, healthCheckType, hostName,
                repairSuggestion, thresholdCompareMethod, unit, collectRole);
    }
}
