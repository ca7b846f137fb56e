/*
 * Stand-in for the vendor HDFS Balancer's part in loading an exclude-block policy (the Apache
 * Balancer has no such hook): loads the class named by
 * oi.dfs.colocation.balancer.exclude.block.policy.class, hands it a NameNode connector, asks it
 * about the blocks on every live DataNode as the Balancer does before moving them, and prints which
 * blocks it keeps in place. It moves nothing.
 *
 * Usage: bin/run stubs.balancer.ExcludeBlockPolicyHost [-Dkey=value ...]
 */
package stubs.balancer;

import java.net.URI;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocations.BlockWithLocations;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorageReport;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ReflectionUtils;

import com.huawei.hadoop.oi.colocation.DefaultExcludeBlockPolicy;
import com.huawei.hadoop.oi.colocation.ExcludeBlockPolicy;

public final class ExcludeBlockPolicyHost {
    static final String POLICY_CLASS_KEY = "oi.dfs.colocation.balancer.exclude.block.policy.class";

    private ExcludeBlockPolicyHost() {
    }

    /**
     * @return the number of blocks the policy keeps in place
     */
    public static int run(Configuration conf) throws Exception {
        ExcludeBlockPolicy policy = ReflectionUtils.newInstance(
            conf.getClass(POLICY_CLASS_KEY, DefaultExcludeBlockPolicy.class, ExcludeBlockPolicy.class), conf);
        System.out.println("Exclude-block policy: " + policy.getClass().getName());
        int kept = 0;
        for (URI nameNode : DFSUtil.getInternalNsRpcUris(conf)) {
            try (FileNameNameNodeConnector nnc = new FileNameNameNodeConnector("Balancer", nameNode,
                new Path("/system/balancer.id"), Collections.<Path>emptyList(), conf, 5)) {
                policy.init(conf, nnc);
                for (DatanodeStorageReport report : nnc.getLiveDatanodeStorageReport()) {
                    DatanodeInfo dn = report.getDatanodeInfo();
                    for (BlockWithLocations b : nnc.getBlocks(dn, Long.MAX_VALUE, 0).getBlocks()) {
                        boolean keep = policy.isBlockColocated(new ExtendedBlock(nnc.getBlockpoolID(), b.getBlock()));
                        kept += keep ? 1 : 0;
                        System.out.println(dn.getXferAddr() + " " + b.getBlock().getBlockName() + " "
                            + (keep ? "KEEP" : "MOVABLE"));
                    }
                }
            }
        }
        System.out.println(kept + " block replica(s) kept in place");
        return kept;
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new HdfsConfiguration();
        new GenericOptionsParser(conf, args);
        run(conf);
    }
}
