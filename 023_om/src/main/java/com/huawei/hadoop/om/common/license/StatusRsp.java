/*
 * JAXB response under root element checkEditionRsp that carries one LicState next to the fields
 * inherited from Response.
 */
package com.huawei.hadoop.om.common.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying the license state.
 */
@XmlRootElement(name = "checkEditionRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusRsp extends Response {

	/**
	 * Stays null until set, and field access binds it directly.
	 */
	private LicState licState;

	public LicState getLicState() {
		return licState;
	}

	public void setLicState(LicState licState) {
		this.licState = licState;
	}

}
