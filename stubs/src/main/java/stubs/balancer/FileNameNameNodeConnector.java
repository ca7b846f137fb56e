/*
 * Stand-in for the vendor Balancer's NameNodeConnector, which has getFileName(ExtendedBlock): the
 * file a block belongs to (Apache Hadoop's connector has no such call). This subclass of the Apache
 * connector asks the NameNode with fsck -blockId and reads its "Block belongs to: <path>" line.
 */
package stubs.balancer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.server.balancer.NameNodeConnector;
import org.apache.hadoop.hdfs.tools.DFSck;

public class FileNameNameNodeConnector extends NameNodeConnector {
    private static final String BELONGS_TO = "Block belongs to: ";

    private final Configuration fsckConf;

    public FileNameNameNodeConnector(String name, URI nameNodeUri, Path idPath, List<Path> targetPaths,
        Configuration conf, int maxNotChangedIterations) throws IOException {
        super(name, nameNodeUri, idPath, targetPaths, conf, maxNotChangedIterations);
        fsckConf = new Configuration(conf);
        FileSystem.setDefaultUri(fsckConf, nameNodeUri);
    }

    /**
     * @return the path of the file the block belongs to
     * @throws IOException when the NameNode knows no file for the block
     */
    public String getFileName(ExtendedBlock block) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String blockName = block.getLocalBlock().getBlockName();
        try (PrintStream out = new PrintStream(bytes, true, "UTF-8")) {
            new DFSck(fsckConf, out).run(new String[] {"-blockId", blockName});
        }
        for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(BELONGS_TO)) {
                return line.substring(BELONGS_TO.length()).trim();
            }
        }
        throw new IOException("No file found for block " + blockName);
    }
}
