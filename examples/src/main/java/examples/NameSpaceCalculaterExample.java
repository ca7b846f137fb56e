/*
 * Copies four command-line arguments into a string parameter map under fixed keys and hands the
 * map to a DefaultNameSpaceCalculater built over a default HdfsConfiguration. It then prints the
 * source path and destination path the calculater reports. The calls run in the order init,
 * getSourcePath, getDestinationPath.
 */
package examples;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hdfs.HdfsConfiguration;

import com.huawei.hadoop.hdfs.datamovement.policy.DefaultNameSpaceCalculater;

/**
 * Asks DefaultNameSpaceCalculater which directory to move out of the fullest namespace and which
 * namespace to move it to.
 *
 * Usage: bin/run examples.NameSpaceCalculaterExample maxCapacity maxUsedPercent averageUsedPercent
 *        host:port,host:port
 */
public final class NameSpaceCalculaterExample {
    private NameSpaceCalculaterExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: NameSpaceCalculaterExample maxCapacity maxUsedPercent averageUsedPercent "
                + "nameservices");
            System.exit(1);
        }
        // Values go in as raw strings; this method does no number parsing or range check on them.
        Map<String, String> params = new HashMap<>();
        params.put("namespace.max.capacity", args[0]);
        params.put("namespace.max.used.percentage", args[1]);
        params.put("namespace.average.used.percentage", args[2]);
        // The last argument is the comma-separated host:port list from the usage line.
        params.put("hdfs.nameservices", args[3]);
        DefaultNameSpaceCalculater calculater = new DefaultNameSpaceCalculater(new HdfsConfiguration());
        calculater.init(params);
        System.out.println("source: " + calculater.getSourcePath());
        System.out.println("destination: " + calculater.getDestinationPath());
    }
}
