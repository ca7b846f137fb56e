package omm.ha.com;

import omm.ha.thrift.HA_HAStatus;

import org.apache.thrift.TException;

/**
 * Stand-in for the client interface of the OM HA agent (not part of this project): file sync to
 * the standby OM server and the HA status of the OM nodes.
 */
public interface IHACom {
    int syncFile(String fileName) throws TException;

    HA_HAStatus getHAStatus() throws TException;
}
