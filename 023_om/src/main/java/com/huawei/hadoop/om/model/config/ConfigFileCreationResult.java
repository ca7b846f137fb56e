/*
 * Carries one flag saying whether a configuration file was created, marshalled as a result element
 * inside configFileCreationResult.
 */
package com.huawei.hadoop.om.model.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configFileCreationResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigFileCreationResult {
	@XmlElement(name = "result")
	private Boolean result = false;

	public Boolean isResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}
}
