/*
 * Carries an integer result code and a description, bound to the "result" element. It can be built
 * empty, from the two values directly, or from a ResultEnum constant whose code and description it
 * copies.
 */
package com.huawei.hadoop.om.model.security.acs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a security (user, group, policy) operation: code and description.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resultCode;

    private String resultDesc;

    /**
     * JAXB needs this constructor to unmarshal. It leaves the code at 0 and the description null.
     */
    public Result() {
    }

    public Result(int resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    /**
     * Copies both values out of the enum constant. Passing null throws NullPointerException.
     */
    public Result(ResultEnum resultEnum) {
        this(resultEnum.getResultCode(), resultEnum.getResultDesc());
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
}
