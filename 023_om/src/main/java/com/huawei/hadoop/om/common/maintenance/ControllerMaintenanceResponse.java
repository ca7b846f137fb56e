package com.huawei.hadoop.om.common.maintenance;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * the response of the controller maintenance.
 * 
 */
@XmlRootElement(name = "ControllerMaintenanceResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ControllerMaintenanceResponse extends AbstractMaintenanceResponse {

    /**
     * the response of the maintenance command.
     */
    private ArrayList<MaintenanceActionResponse> rspList;

    /**
     * ControllerMaintenanceResponse Default constructor.
     */
    public ControllerMaintenanceResponse() {
        
    }
    
    /**
     * ControllerMaintenanceResponse
     * @param recvId String
     * @param status String
     * @param errorMsg String
     * @param rspList ArrayList<MaintenanceActionResponse>
     */
    public ControllerMaintenanceResponse(String recvId, String status,
            String errorMsg, ArrayList<MaintenanceActionResponse> rspList) {
        // recvId, status and errorMsg go to the parent. rspList is kept as given, and the default
        // constructor leaves it null.
        super(recvId, status, errorMsg);
        this.rspList = rspList;
    }
    
    /**
     * @return the list of MaintenanceActionResponse
     */
    public ArrayList<MaintenanceActionResponse> getRspList() {
        return rspList;
    }

    /**
     * @param rspList ArrayList of MaintenanceActionResponse
     */
    public void setRspList(ArrayList<MaintenanceActionResponse> rspList) {
        this.rspList = rspList;
    }
    
}
