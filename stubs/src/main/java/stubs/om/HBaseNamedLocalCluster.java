package stubs.om;

import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;

import stubs.cluster.LocalCluster;

/**
 * Starts the local cluster (stubs.cluster.LocalCluster, same arguments) with the process's
 * metrics system named "HBase" first, so that the daemons' JMX beans carry the names a real
 * HMaster / RegionServer exports (Hadoop:service=HBase,...), which the monitor plug-ins read. In
 * one process the first daemon to start would otherwise name them all.
 */
public class HBaseNamedLocalCluster {
    public static void main(String[] args) throws Exception {
        DefaultMetricsSystem.initialize("HBase");
        LocalCluster.main(args);
    }
}
