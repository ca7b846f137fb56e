/*
 * Holds a process's HA role, health, web UI address and service health, and serializes them as a
 * Hadoop Writable. write and readFields must handle the fields in the same order: health, HA,
 * address, then the nested service status. Changing one side without the other makes the stream
 * misread.
 */
package com.huawei.hadoop.om.common.process;

import com.huawei.hadoop.om.model.EntityHealthState;
import com.huawei.hadoop.om.model.EntityHealthStatus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ProcessStatus implements Writable {

    private ProcessHAState haStatus = ProcessHAState.NONE;

    private ProcessHealthState healthState = ProcessHealthState.UNKNOWN;

    private String webUIAddress = null;

    private EntityHealthStatus serviceStatus;

    public ProcessStatus() {
        // Created up front so readFields can fill it in place; until then it holds UNKNOWN with
        // Integer.MAX_VALUE.
        this.serviceStatus = new EntityHealthStatus(EntityHealthState.UNKNOWN, Integer.MAX_VALUE);
    }

    public ProcessHAState getHaStatus() {
        return haStatus;
    }

    public void setHaStatus(ProcessHAState haStatus) {
        this.haStatus = haStatus;
    }

    public ProcessHealthState getHealthState() {
        return healthState;
    }

    public void setHealthState(ProcessHealthState healthState) {
        this.healthState = healthState;
    }

    public String getWebUIAddress() {
        return webUIAddress;
    }

    public void setWebUIAddress(String webUIAddress) {
        this.webUIAddress = webUIAddress;
    }

    public EntityHealthStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(EntityHealthStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.healthState = WritableUtils.readEnum(in, ProcessHealthState.class);
        this.haStatus = WritableUtils.readEnum(in, ProcessHAState.class);
        this.webUIAddress = WritableUtils.readString(in);
        // Reads into the existing serviceStatus object, so it must not have been set to null
        // before this call.
        this.serviceStatus.readFields(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeEnum(out, this.healthState);
        WritableUtils.writeEnum(out, this.haStatus);
        // WritableUtils writes a null address as length -1, and readString turns that back into
        // null.
        WritableUtils.writeString(out, this.webUIAddress);
        this.serviceStatus.write(out);

    }

}
