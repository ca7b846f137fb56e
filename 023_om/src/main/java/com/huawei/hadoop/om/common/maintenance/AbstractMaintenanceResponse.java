/*
 * Serializable JAXB base for maintenance responses: subclasses inherit the id of the request
 * answered, a status and an error message. Field access binds these three private fields directly,
 * with no getters involved. It declares no root element, so a subclass has to supply one to be
 * marshalled on its own.
 */
package com.huawei.hadoop.om.common.maintenance;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common part of a maintenance response: the request it answers, its status and error message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractMaintenanceResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String recvId;

    private String status;

    private String errorMsg;

    /**
     * Leaves all three fields null until the setters or unmarshalling fill them.
     */
    public AbstractMaintenanceResponse() {
    }

    public AbstractMaintenanceResponse(String recvId, String status, String errorMsg) {
        this.recvId = recvId;
        this.status = status;
        this.errorMsg = errorMsg;
    }

    public String getRecvId() {
        return recvId;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
