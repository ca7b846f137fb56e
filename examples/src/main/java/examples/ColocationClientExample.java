/*
 * Command-line example that reads generic Hadoop options into an HdfsConfiguration and requires
 * exactly four positional arguments. It binds a DFSColocationClient to the default file system URI
 * and creates the path with the group and locator ids. It then writes the text as UTF-8 and prints
 * the block locations of the whole file. The client is closed in a finally block, so it is
 * released even when the write or lookup fails.
 */
package examples;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;

import com.huawei.hadoop.oi.colocation.DFSColocationClient;

/**
 * Writes a file through DFSColocationClient into a locator of a colocation group and prints the
 * DataNodes its blocks landed on.
 *
 * Usage: bin/run examples.ColocationClientExample -Doi.dfs.colocation.zookeeper.quorum=HOST:PORT
 *        groupId locatorId path text
 */
public final class ColocationClientExample {
    private ColocationClientExample() {
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new HdfsConfiguration();
        // GenericOptionsParser moves -D settings such as the ZooKeeper quorum into conf and
        // returns only what is left, so the count check sees groupId locatorId path text alone.
        String[] rest = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (rest.length != 4) {
            System.err.println("Usage: ColocationClientExample [-Dkey=value ...] groupId locatorId path text");
            System.exit(1);
        }
        DFSColocationClient fs = new DFSColocationClient();
        fs.initialize(FileSystem.getDefaultUri(conf), conf);
        try {
            Path path = new Path(rest[2]);
            // The true argument asks create to overwrite an existing file; try-with-resources
            // closes the stream before the block locations are read.
            try (FSDataOutputStream out = fs.create(path, true, rest[0], rest[1])) {
                out.write(rest[3].getBytes(StandardCharsets.UTF_8));
            }
            // Offset 0 and length Long.MAX_VALUE cover the whole file, whatever its size.
            for (BlockLocation block : fs.getFileBlockLocations(path, 0, Long.MAX_VALUE)) {
                System.out.println(path + " block at offset " + block.getOffset() + " on "
                    + Arrays.toString(block.getNames()));
            }
        } finally {
            fs.close();
        }
    }
}
