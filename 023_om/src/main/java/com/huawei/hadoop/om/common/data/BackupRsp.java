/*
 * Holds a backup reply for JAXB, with progress, ret, errStr and curOperation each written through
 * field access as an element of the same name.
 */
package com.huawei.hadoop.om.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BackupRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupRsp {
    /**
     * Each field has an initial value of zero or an empty string, so a new reply marshals all four
     * elements; only a null passed to a string setter removes one.
     */
    @XmlElement(name = "progress")
    private long progress = 0;
    @XmlElement(name = "ret")
    private long ret = 0;
    @XmlElement(name = "errStr")
    private String errStr = "";
    @XmlElement(name = "curOperation")
    private String curOperation = "";

    public long getRet() {
        return ret;
    }

    public void setRet(long ret) {
        this.ret = ret;
    }

    public String getErrStr() {
        return errStr;
    }

    public void setErrStr(String errStr) {
        this.errStr = errStr;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getCurOperation() {
        return curOperation;
    }

    public void setCurOperation(String curOperation) {
        this.curOperation = curOperation;
    }

}
