package omm.ha.thrift;

/**
 * Stand-in for the HA agent's node status (the agent is not part of this project): 1 active,
 * 2 standby.
 */
public class HA_HANodeStatus {
    private final int active;

    public HA_HANodeStatus(int active) {
        this.active = active;
    }

    public int getActive() {
        return active;
    }
}
