package omm.ha.com;

import java.io.File;
import java.util.Collections;

import omm.ha.thrift.HA_HANodeStatus;
import omm.ha.thrift.HA_HAStatus;

import org.apache.thrift.TException;

/**
 * Stand-in for the OM HA agent client (the agent is not part of this project). It plays a single
 * OM node with no standby: this node is active (1), the mode is the system property
 * omm.ha.mode (default 0, single), and a file sync succeeds (0) when the file exists, as there is
 * no peer to copy it to. The agent address is kept only for the error messages.
 */
public class HAComImpl implements IHACom {
    private static final int ACTIVE = 1;

    private final String address;

    public HAComImpl(String host, int port) {
        this.address = host + ":" + port;
    }

    @Override
    public int syncFile(String fileName) throws TException {
        if (fileName == null) {
            throw new TException("No file to sync given to HA agent " + address);
        }
        return new File(fileName).exists() ? 0 : 1;
    }

    @Override
    public HA_HAStatus getHAStatus() throws TException {
        HA_HANodeStatus local = new HA_HANodeStatus(ACTIVE);
        return new HA_HAStatus(Integer.getInteger("omm.ha.mode", 0), Collections.singletonList(local));
    }
}
