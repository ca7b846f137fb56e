package com.huawei.hadoop.om.model.security.acs.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrap all parameters in request
 * 
 *
 */
@XmlRootElement(name = "restRequest")

@XmlAccessorType(XmlAccessType.FIELD)
public class RestRequest {
    /**
     * Request parameters to change user's password.
     */
    @XmlElement(name = "modUserPwdRequest")
    private ModifyUserPwdRequest modUserPwdRequest;

    /**
     * Get the request parameters to change user's password.
     */
    public ModifyUserPwdRequest getModUserPwdRequest() {
        // This wrapper holds only this one request; the getter returns null when the XML has no
        // modUserPwdRequest element.
        return modUserPwdRequest;
    }

    /**
     * Set the request parameters to change user's password.
     */
    public void setModUserPwdRequest(ModifyUserPwdRequest modUserPwdRequest) {
        this.modUserPwdRequest = modUserPwdRequest;
    }
}
