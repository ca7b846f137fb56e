/*
 * JAXB-bound license feature that holds a name, a numeric type, a deadline string, trial days, a
 * used count and its items. Because the class uses field access, each private field maps to an
 * element with the field's own name.
 */
package com.huawei.hadoop.om.common.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A license feature with its items.
 */
@XmlRootElement(name = "licFeature")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicFeature {

	private String featureName;
	private long featureType;
	private String swDeadline;
	private long trialDays;
	private long used;
	
	/**
	 * The wrapper nests the items as an items element containing one item element per LicItem,
	 * rather than repeating item directly under the feature.
	 */
	@XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
	private List<LicItem> licItemList; 

	/**
	 * Starts with an empty list so getLicItemList is non-null until setLicItemList stores another
	 * value, which may be null.
	 */
	public LicFeature() {
		licItemList = new ArrayList<LicItem>();
	}

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public long getFeatureType() {
		return featureType;
	}

	public void setFeatureType(long featureType) {
		this.featureType = featureType;
	}

	public String getSwDeadline() {
		return swDeadline;
	}

	public void setSwDeadline(String swDeadline) {
		this.swDeadline = swDeadline;
	}

	public long getTrialDays() {
		return trialDays;
	}

	public void setTrialDays(long trialDays) {
		this.trialDays = trialDays;
	}

	public List<LicItem> getLicItemList() {
		return licItemList;
	}

	public void setLicItemList(List<LicItem> licItemList) {
		this.licItemList = licItemList;
	}

	public long getUsed() {
		return used;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setUsed(long used) {
		this.used = used;
	}

}
