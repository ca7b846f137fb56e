/*
 * JAXB root element backupFile with no data fields, so it is written as an empty element.
 */
package com.huawei.hadoop.om.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One backup file of a backup file list.
 */
@XmlRootElement(name = "backupFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupFile implements Serializable {
    /**
     * A fixed id, so Java serialization does not work one out from the class.
     */
    private static final long serialVersionUID = 1L;
}
