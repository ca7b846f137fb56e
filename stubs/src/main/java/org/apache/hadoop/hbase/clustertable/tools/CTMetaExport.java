package org.apache.hadoop.hbase.clustertable.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Stand-in for the clustered-table product's meta export tool: writes the given cluster table
 * names, one a line, to dir/file on the configuration's file system.
 */
public class CTMetaExport {
    private final Configuration conf;

    public CTMetaExport(Configuration conf) {
        this.conf = conf;
    }

    public void exportCTMeta(Set<String> tables, String dir, String file, Object options) throws IOException {
        Path out = new Path(dir, file);
        FileSystem fs = out.getFileSystem(conf);
        try (FSDataOutputStream stream = fs.create(out, true)) {
            for (String table : tables) {
                stream.write((table + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
