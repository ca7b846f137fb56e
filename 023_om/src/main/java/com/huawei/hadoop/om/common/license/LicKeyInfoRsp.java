/*
 * JAXB response under root element licInfoRsp that wraps a single LicKeyInfo next to the fields
 * inherited from Response.
 */
package com.huawei.hadoop.om.common.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying the license information.
 */
@XmlRootElement(name = "licInfoRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicKeyInfoRsp extends Response {
    
	/**
	 * Nested as a licKeyInfo element, named after this field rather than LicKeyInfo's own root
	 * name.
	 */
	private LicKeyInfo licKeyInfo;

	public LicKeyInfo getLicKeyInfo() {
		return licKeyInfo;
	}

	public void setLicKeyInfo(LicKeyInfo licKeyInfo) {
		this.licKeyInfo = licKeyInfo;
	}	
}
