/*
 * Describes one monitoring metric as a flat set of properties: name, unit, monitor and data types,
 * display and alarm settings, and references to a role, config group and original metric. JAXB
 * binds it by field under a metric root, so XML element names follow the field names, not the
 * accessor names. The int constants are the codes the field comments list for monitortype and
 * dataType, but neither setter checks its argument against them. Only isKeyMetric and
 * isDefaultSelect have explicit starting values; the rest start at null, zero or false.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class defines an POJO that specifies metadata of a realtime monitoring
 * metric.
 * 
 */
@XmlRootElement(name = "metric")
@XmlAccessorType(XmlAccessType.FIELD)
public class Metric {
	
    //The history 
	public static final int MONITOR_TYPE_HISTORY = 0;
	//The real time 
	public static final int MONITOR_TYPE_REALTIME = 1;
	//The integral 
	public static final int MONITOR_TYPE_ALL = 2;
	 //Integer type
	public static final int DATA_TYPE_INTEGER = 0;
	//The floating point type
	public static final int DATA_TYPE_DOUBLE = 1;
	
	private String name;
	private String unit;
	
	 /**
     * the following monitor are supported: 
     * MONITOR_TYPE_HISTORY,MONITOR_TYPE_REALTIME,MONITOR_TYPE_ALL
     * 
     */
	private int monitortype;
	
    /**
     * the common data type are as follows:
     * DATA_TYPE_INTEGER=0 
     * DATA_TYPE_DOUBLE=1 
     * 
     */
	private String dataType;
	//The monitor object category
	private String objTreeTableName;
	private boolean isKeyMetric = false;
	private boolean isDefaultSelect = false;
	private String baseline;
	private String uplimit;
	private boolean beSent;
	private String configGroup;
	private String chartType;
	private String topType;
	private String originalMetric;
	/**
	 * Kept as a string; no count is parsed or bounded here.
	 */
	private String smoothCount;
	private String roleName;
	private String compareType;
	private String metricSceneType;
	private String healthCheckType;
	private String collectRole;
	
	public String getMetricSceneType() {
        return metricSceneType;
    }

    /**
     * The parameter is named metricUsedSceneType, but it is stored in metricSceneType, the name
     * JAXB uses for the element.
     */
    public void setMetricSceneType(String metricUsedSceneType) {
        this.metricSceneType = metricUsedSceneType;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getTopType() {
		return topType;
	}

	public void setTopType(String topType) {
		this.topType = topType;
	}

	public String getOriginalMetric() {
		return originalMetric;
	}

	public void setOriginalMetric(String originalMetric) {
		this.originalMetric = originalMetric;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getMonitortype() {
		return monitortype;
	}

	/**
	 * Any int is accepted; values outside 0 to 2 are kept as given.
	 */
	public void setMonitortype(int monitortype) {
		this.monitortype = monitortype;
	}

    public String getDataType() {
        return dataType;
    }

    /**
     * Stored as text even though the DATA_TYPE constants are ints, so a caller comparing against
     * them has to convert first.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

	public String getObjTreeTableName() {
		return objTreeTableName;
	}

	public void setObjTreeTableName(String objTreeTableName) {
		this.objTreeTableName = objTreeTableName;
	}

	public boolean isDefaultSelect() {
		return isDefaultSelect;
	}

	public void setDefaultSelect(boolean isDefaultSelect) {
		this.isDefaultSelect = isDefaultSelect;
	}

	public boolean isKeyMetric() {
		return isKeyMetric;
	}

	public void setKeyMetric(boolean isKeyMetric) {
		this.isKeyMetric = isKeyMetric;
	}

	public String getBaseline() {
		return baseline;
	}

	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	public String getUplimit() {
		return uplimit;
	}

	public void setUplimit(String uplimit) {
		this.uplimit = uplimit;
	}


	/**
	 * The accessors spell Gonfig while the field is configGroup, so JAXB emits configGroup but
	 * tools that read bean properties through getters see gonfigGroup.
	 */
	public String getGonfigGroup() {
		return configGroup;
	}

	public void setGonfigGroup(String configGroup) {
		this.configGroup = configGroup;
	}

	public boolean isBeSent() {
		return beSent;
	}

	public void setBeSent(boolean isSent) {
		this.beSent = isSent;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	
	public String getSmoothCount() {
		return smoothCount;
	}

	public void setSmoothCount(String smoothCount) {
		this.smoothCount = smoothCount;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public String getHealthCheckType() {
		return healthCheckType;
	}

	public void setHealthCheckType(String healthCheckType) {
		this.healthCheckType = healthCheckType;
	}

	public String getCollectRole() {
		return collectRole;
	}

	public void setCollectRole(String collectRole) {
		this.collectRole = collectRole;
	}

	@Override
	public String toString() {
		// Prints 13 of the 20 fields, monitortype through %d and the booleans through %s as true
		// or false; beSent, configGroup, topType, originalMetric, smoothCount, roleName and
		// metricSceneType do not appear.
		return String
				.format("Metric [name=%s, chartType=%s, unit=%s, monitortype=%d, dataType=%s, objTreeTableName=%s, isKeyMetric=%s, isDefaultSelect=%s, baseline=%s, uplimit=%s, healthCheckType=%s, compareType=%s, collectRole=%s]",
						name, chartType, unit, monitortype, dataType, objTreeTableName, isKeyMetric, isDefaultSelect,
						baseline, uplimit, healthCheckType, compareType, collectRole);
	}
}
