/*
 * Wraps a PasswordPolicy in the XML element query-pwdpolicy-response alongside the inherited
 * result code and description, with JAXB binding fields directly. The no-argument constructor
 * serves unmarshalling; the two-argument one sets only the result, leaving the policy null until
 * setPasswordPolicy.
 */
package com.huawei.hadoop.om.model.security.acs.securitypolicy;

import com.huawei.hadoop.om.model.security.acs.Result;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * QueryPwdPolicyResponse
 *
 */
@XmlRootElement(name = "query-pwdpolicy-response")

@XmlAccessorType(XmlAccessType.FIELD)
public class QueryPwdPolicyResponse extends Result{
    private PasswordPolicy passwordPolicy = null;
    
    public QueryPwdPolicyResponse(){
    }
    
    public QueryPwdPolicyResponse(int resultCode, String resultDesc) {
        super(resultCode,resultDesc);
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }
    
    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

}
