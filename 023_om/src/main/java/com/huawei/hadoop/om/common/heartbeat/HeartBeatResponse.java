package com.huawei.hadoop.om.common.heartbeat;

import com.huawei.hadoop.om.common.actions.Action;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Heartbeat Response data object <br/>
 * <p>
 * Heartbeat Response contains information as follows:
 * <li>Action List, include all kinds of Action for Node to excute.
 */
public class HeartBeatResponse implements Writable {

    /**
     * Some commands that Iom should excute.
     *
     */
    private List<Action> actionsList = new ArrayList<Action>();

    /**
     * <p>
     * Default constructor.
     * </p>
     * 
     */
    public HeartBeatResponse() {

    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     */
    public HeartBeatResponse(List<Action> actionsList) {
        // A null list keeps the empty default, so the list is never null after construction.
        if (actionsList != null) {
            this.actionsList = actionsList;
        }
    }

    /**
     * @return the actionsList
     */
    public List<Action> getActionsList() {
        return actionsList;
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput dataoutput) throws IOException {
        // The format is the action count as an int, then each action's own fields. readFields
        // reads it back in the same order.
        dataoutput.writeInt(actionsList.size());
        Iterator<Action> iter = actionsList.iterator();
        while (iter.hasNext()) {
            Action action = iter.next();
            action.write(dataoutput);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readFields(DataInput datainput) throws IOException {
        // Read each action.
        int length = datainput.readInt();
        // A fresh list replaces the old one, so reading into a reused object does not add to
        // earlier actions. A count of 0 gives an empty list.
        this.actionsList = new ArrayList<Action>();
        for (int i = 0; i < length; i++) {
            // Each action is built through its no-argument constructor and then filled from the
            // stream.
            Action action = ReflectionUtils.newInstance(Action.class, null);
            action.readFields(datainput);
            this.actionsList.add(action);
        }
    }
}
