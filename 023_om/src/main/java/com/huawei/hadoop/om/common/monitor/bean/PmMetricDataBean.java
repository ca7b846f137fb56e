/*
 * Holds six string properties of one metric series: id, title, baseline, device name, top type and
 * original metric, bound by field under a pmMetricDataBean root. Every field starts as null, and
 * every setter except setOriginalMetric stores its argument as given, null included.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmMetricDataBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class PmMetricDataBean {
	
	private String seriesId = null;
	
	private String title = null;
	
	private String baseLine = null;
	
	private String deviceName = null;
	
	private String topType = null;
	
	private String originalMetric = null;
	
	public String getTopType() {
		return topType;
	}

	public void setTopType(String topType) {
		this.topType = topType;
	}

	public String getOriginalMetric() {
		return originalMetric;
	}

	/**
	 * Ignores a null or empty argument and keeps the previous value, e.g. after
	 * setOriginalMetric("cpu") a later setOriginalMetric("") still leaves cpu, and on a new bean
	 * the field stays null.
	 */
	public void setOriginalMetric(String originalMetric) {
		if(null == originalMetric || originalMetric.length() == 0) {
			return;
		}
		
		this.originalMetric = originalMetric;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBaseLine() {
		return baseLine;
	}

	public void setBaseLine(String baseLine) {
		this.baseLine = baseLine;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public String toString() {
		// Fields print in a different order from their declaration, starting with seriesId and
		// ending with topType and originalMetric.
		return "PmMetricDataBean [seriesId=" + seriesId + ", title=" + title + ", baseLine=" + baseLine
				+ ", deviceName=" + deviceName + ", topType=" + topType + ", originalMetric=" + originalMetric + "]";
	}
}
