/*
 * Bundles the maintenance action responses of one node as a Hadoop Writable. write sends an int
 * count followed by each response's own serialized form. readFields reads that count back, then
 * builds and fills that many responses in the same order.
 */
package com.huawei.hadoop.om.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * <p>
 * MaintenanceActionNodeResponse holds the action responses of a node. <br/>
 * </p>
 *
 */
public class MaintenanceActionNodeResponse implements Writable {
    
    /**
     * the list of node response.
     */
    private List<MaintenanceActionResponse> actionRspList 
        = new ArrayList<MaintenanceActionResponse>();
    
    /**
     * MaintenanceActionNodeResponse Default constructor.
     */
    public MaintenanceActionNodeResponse() {
        
    }
    
    /**
     * MaintenanceActionNodeResponse actionRspList
     * @param actionRspList List<MaintenanceActionResponse>
     */
    public MaintenanceActionNodeResponse(List<MaintenanceActionResponse> actionRspList) {
        // Keeps the caller's list by reference. Passing null leaves the list null, so write and
        // readFields would then throw NullPointerException.
        this.actionRspList = actionRspList;
    }
    
    /** {@inheritDoc} */
    @Override
    public void write(DataOutput dataoutput) throws IOException {
        int length = actionRspList.size();
        // The count comes first so readFields knows how many records follow. With two responses
        // the stream holds 2, then the first response, then the second.
        dataoutput.writeInt(length);
        Iterator<MaintenanceActionResponse> iter = actionRspList.iterator();
        while (iter.hasNext()) {
            MaintenanceActionResponse response = iter.next();
            response.write(dataoutput);
        }
    }
    /** {@inheritDoc} */
    @Override
    public void readFields(DataInput datainput) throws IOException {
        // Read with readInt to match the writeInt in write, so the two methods must change
        // together.
        int length = datainput.readInt();
        for (int i = 0; i < length; i++) {
            // ReflectionUtils.newInstance with a null configuration needs a no-argument
            // constructor on MaintenanceActionResponse.
            MaintenanceActionResponse ar = ReflectionUtils.newInstance(
                    MaintenanceActionResponse.class, null);
            ar.readFields(datainput);
            // New responses are added to the current list without clearing it first, so reading
            // twice into one instance keeps the earlier entries.
            this.actionRspList.add(ar);
        }
    }
    
    /**
     * @return List<MaintenanceActionResponse>
     */
    public List<MaintenanceActionResponse> getActionRspList() {
        return actionRspList;
    }
    
    /**
     * @param actionRspList List<MaintenanceActionResponse>
     */
    public void setActionRspList(List<MaintenanceActionResponse> actionRspList) {
        this.actionRspList = actionRspList;
    }

}
