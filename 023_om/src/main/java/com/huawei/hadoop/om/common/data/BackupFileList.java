/*
 * Wraps a list of BackupFile items for JAXB, so the XML nests each item as a backupFile element
 * inside one backupFiles element.
 */
package com.huawei.hadoop.om.common.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BackupFileList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupFileList {
    @XmlElementWrapper(name = "backupFiles")
    @XmlElement(name = "backupFile")
    ArrayList<BackupFile> backupFileList;

    public ArrayList<BackupFile> getBackupFileList() {
        return backupFileList;
    }

    public void setBackupFileList(ArrayList<BackupFile> backupFileList) {
        this.backupFileList = backupFileList;
    }

}
