/*
 * JAXB-bound view of a license file under root element licFileInfo. It holds ten string fields
 * describing the file and product, plus its features. With field access, each private field maps
 * to an element named after the field, so fileSN becomes a fileSN element.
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
 * License file information with its features.
 */
@XmlRootElement(name = "licFileInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicKeyInfo {

	/**
	 * All ten metadata fields, this one included, are plain strings with no format or null checks,
	 * so any parsing is left to the code that reads them.
	 */
	private String fileSN;
	private String fileCreator;
	private String fileCreateTime;
	private String fileCountry;
	private String fileCustom;
	private String fileOffice;
	private String productName;
	private String productVersion;
	private String esn;
	private String swsn;

	/**
	 * The features are written as a features element containing one feature element per
	 * LicFeature.
	 */
	@XmlElementWrapper(name = "features")
	@XmlElement(name = "feature")
	private List<LicFeature> licFeatureList;

	/**
	 * The feature list starts empty, so a newly built instance has a non-null list.
	 */
	public LicKeyInfo() {
		licFeatureList = new ArrayList<LicFeature>();
	}

	public String getFileSN() {
		return fileSN;
	}

	public void setFileSN(String fileSN) {
		this.fileSN = fileSN;
	}

	public String getFileCreator() {
		return fileCreator;
	}

	public void setFileCreator(String fileCreator) {
		this.fileCreator = fileCreator;
	}

	public String getFileCreateTime() {
		return fileCreateTime;
	}

	public void setFileCreateTime(String fileCreateTime) {
		this.fileCreateTime = fileCreateTime;
	}

	public String getFileCountry() {
		return fileCountry;
	}

	public void setFileCountry(String fileCountry) {
		this.fileCountry = fileCountry;
	}

	public String getFileCustom() {
		return fileCustom;
	}

	public void setFileCustom(String fileCustom) {
		this.fileCustom = fileCustom;
	}

	public String getFileOffice() {
		return fileOffice;
	}

	public void setFileOffice(String fileOffice) {
		this.fileOffice = fileOffice;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getEsn() {
		return esn;
	}

	public void setEsn(String esn) {
		this.esn = esn;
	}

	public String getSwsn() {
		return swsn;
	}

	public void setSwsn(String swsn) {
		this.swsn = swsn;
	}

	public List<LicFeature> getLicFeatureList() {
		return licFeatureList;
	}

	/**
	 * Keeps the caller's list itself, not a copy; later changes through that reference show up
	 * here, and null is stored as given.
	 */
	public void setLicFeatureList(List<LicFeature> licFeatureList) {
		this.licFeatureList = licFeatureList;
	}

}
