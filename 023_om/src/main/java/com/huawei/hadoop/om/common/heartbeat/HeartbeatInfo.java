package com.huawei.hadoop.om.common.heartbeat;

import com.huawei.hadoop.om.common.actions.ActionResult;
import com.huawei.hadoop.om.common.metrics.NodeMetrics;
import com.huawei.hadoop.om.common.node.NodeID;
import com.huawei.hadoop.om.common.process.ProcessStatus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * HeartBeat Information object <br/>
 * <p>
 * HeartBeat contains information as follows:
 * <li>NodeID, include Node name,Node IP,......
 * <li>AllProcessStatus
 * <li>Action results
 * <li>Node metrics
 */
public class HeartbeatInfo implements Writable {
     
    /**
     * NodeInfo who send the Hearbeat.
     */
    private NodeID nodeID;

    /**
     * Map contains the statuses of all processes on the Node.
     */
    private Map<String, ProcessStatus> processStatuses = new HashMap<String, ProcessStatus>();

    /**
     * Iom stores some command results.
     */
    private List<ActionResult> actionsResultList = new ArrayList<ActionResult>();

    /**
     * Store this Node System Status.
     */
    private NodeMetrics nodeMetrics = new NodeMetrics();

    /**
     * <p>
     * Default constructor.
     * </p>
     * 
     */
    public HeartbeatInfo() {

    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     */
    public HeartbeatInfo(NodeID nodeID,
            Map<String, ProcessStatus> processStatuses,
            List<ActionResult> actionsResultList, NodeMetrics nodeMetrics) {
        // A null map, list or metrics keeps its empty default. nodeID is stored as given, null
        // included.
        this.nodeID = nodeID;
        if (processStatuses != null) {
            this.processStatuses = processStatuses;
        }
        if (actionsResultList != null) {
            this.actionsResultList = actionsResultList;
        }
        if (nodeMetrics != null) {
            this.nodeMetrics = nodeMetrics;
        }

    }

    /**
     * 
     * <p>
     * NodeInfo who send the Hearbeat.
     * </p>
     * 
     * @return Node Informations
     */
    public NodeID getNodeID() {
        return nodeID;
    }

    /**
     * @return actionsResultList
     */
    public List<ActionResult> getActionsResultList() {
        return actionsResultList;
    }

    /**
     * @return Node Metrics
     */
    public NodeMetrics getNodeMetrics() {
        return nodeMetrics;
    }

    /** {@inheritDoc} */
    @Override
    public void readFields(DataInput datainput) throws IOException {
        // The read order must match write(): node ID, then process statuses, then action results,
        // then node metrics. Any field added to one side must be added at the same point in the
        // other.
        this.nodeID = ReflectionUtils.newInstance(NodeID.class, null);
        this.nodeID.readFields(datainput);

        // Read each process status.
        int length = datainput.readInt();
        // A new map replaces the old one, so a reused object holds only what this stream carries.
        this.processStatuses = new HashMap<String, ProcessStatus>();
        String procName;
        for (int i = 0; i < length; i++) {
            // Each entry is the process name as a string, then its status. If a name repeats, the
            // later status replaces the earlier one.
            procName = WritableUtils.readString(datainput);
            ProcessStatus ps = new ProcessStatus();
            ps.readFields(datainput);
            processStatuses.put(procName, ps);
        }

        // Read each action result.
        length = datainput.readInt();
        // The count comes first, so a count of 0 leaves an empty list and reads nothing more for
        // this section.
        this.actionsResultList = new ArrayList<ActionResult>();
        for (int i = 0; i < length; i++) {
            ActionResult ar =
                    ReflectionUtils.newInstance(ActionResult.class, null);
            ar.readFields(datainput);
            this.actionsResultList.add(ar);
        }

        // Metrics are always present in the stream and always read last.
        nodeMetrics = new NodeMetrics();
        this.nodeMetrics.readFields(datainput);
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput dataoutput) throws IOException {
        // Each section is written as an int count followed by its entries. Map iteration order
        // does not matter because the reader rebuilds a map.
        this.nodeID.write(dataoutput);

        // Write the process status.
        dataoutput.writeInt(processStatuses.size());
        for (Map.Entry<String, ProcessStatus> entry : processStatuses
                .entrySet()) {
            WritableUtils.writeString(dataoutput, entry.getKey());
            entry.getValue().write(dataoutput);
        }
        // Write the command execute result.
        int length = actionsResultList.size();
        dataoutput.writeInt(length);
        Iterator<ActionResult> iter = actionsResultList.iterator();
        while (iter.hasNext()) {
            ActionResult result = iter.next();
            result.write(dataoutput);
        }

        // Metrics come last with no count, matching readFields.
        nodeMetrics.write(dataoutput);
    }

    /**
     * @return the processStatuses
     */
    public Map<String, ProcessStatus> getProcessStatuses() {
        return processStatuses;
    }

    /**
     * @param processStatuses the processStatuses to set
     */
    public void setProcessStatuses(Map<String, ProcessStatus> processStatuses) {
        this.processStatuses = processStatuses;
    }

}
