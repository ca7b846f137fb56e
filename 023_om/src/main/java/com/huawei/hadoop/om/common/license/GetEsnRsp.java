/*
 * JAXB response under root element getEsnRsp that carries the ESN string alongside the fields
 * inherited from Response.
 */
package com.huawei.hadoop.om.common.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying the ESN.
 */
@XmlRootElement(name = "getEsnRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetEsnRsp extends Response {

	/**
	 * Bound directly as element esn because the class uses field access.
	 */
	private String esn;
	
	public String getEsn() {
		return esn;
	}

	public void setEsn(String esn) {
		this.esn = esn;
	}	
}
