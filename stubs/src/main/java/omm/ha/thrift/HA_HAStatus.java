package omm.ha.thrift;

import java.util.List;

/**
 * Stand-in for the HA agent's status structure (the agent is not part of this project): the HA
 * mode and the status of each OM node.
 */
public class HA_HAStatus {
    private final int mode;

    private final List<HA_HANodeStatus> status;

    public HA_HAStatus(int mode, List<HA_HANodeStatus> status) {
        this.mode = mode;
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public List<HA_HANodeStatus> getStatus() {
        return status;
    }
}
