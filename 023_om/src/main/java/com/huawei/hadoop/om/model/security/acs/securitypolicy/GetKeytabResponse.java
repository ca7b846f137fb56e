/*
 * Returns a keytab's save path as the XML element get-keytab-response, next to the inherited
 * result fields; JAXB reads the field directly.
 */
package com.huawei.hadoop.om.model.security.acs.securitypolicy;

import com.huawei.hadoop.om.model.security.acs.Result;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * GetKeytabResponse
 */
@XmlRootElement(name = "get-keytab-response")

@XmlAccessorType(XmlAccessType.FIELD)
public class GetKeytabResponse extends Result {
    /**
     * Null until setSavePath is called, so no element is written for it.
     */
    private String savePath = null;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    
}
