/*
 * Carries a backup configuration reply that JAXB marshals to and from XML by reading and writing
 * the fields directly. Each field maps to an element of the same name, and the accessors copy
 * values in and out without checks.
 */
package com.huawei.hadoop.om.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BackupConfigRequestRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupConfigRequestRsp {
    /**
     * backupPath and backupTime start as null, so JAXB leaves out their elements until a setter
     * gives them a value.
     */
    @XmlElement(name = "backupPath")
    private String backupPath;
    @XmlElement(name = "maxFileNum")
    private long maxFileNum;
    @XmlElement(name = "backupTime")
    private String backupTime;
    @XmlElement(name = "progress")
    private long progress;
    @XmlElement(name = "ret")
    private long ret;
    /**
     * errStr and curOperation start as empty strings rather than null, so their elements are still
     * written when never set; passing null to a setter drops them.
     */
    @XmlElement(name = "errStr")
    private String errStr = "";
    @XmlElement(name = "curOperation")
    private String curOperation = "";

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public long getMaxFileNum() {
        return maxFileNum;
    }

    public void setMaxFileNum(long maxFileNum) {
        this.maxFileNum = maxFileNum;
    }

    public String getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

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

    public String getCurOperation() {
        return curOperation;
    }

    public void setCurOperation(String curOperation) {
        this.curOperation = curOperation;
    }

}
