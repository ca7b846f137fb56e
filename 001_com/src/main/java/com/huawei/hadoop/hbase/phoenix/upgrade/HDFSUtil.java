/*
 * Stores a serialized PhoenixIndexMetaDataArray in one HDFS file and names an output folder beside
 * it, deleting both when done. Every instance shares the static configuration, so confLoad must
 * run before any method that touches the file system.
 */
package com.huawei.hadoop.hbase.phoenix.upgrade;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Keeps the local-index backup file of the upgrade on HDFS, and the output folder of the
 * rebuild jobs beside it.
 */
public class HDFSUtil {
    private static Configuration conf = null;

    private final Path dir;

    private final Path file;

    private final Path destPath;

    public HDFSUtil(String dir, String file) {
        this.dir = new Path(dir);
        this.file = new Path(dir, file);
        // For dir "/tmp/up" and file "idx", the file is /tmp/up/idx and the output folder is
        // /tmp/up/idx.output.
        this.destPath = new Path(dir, file + ".output");
    }

    /**
     * Loads the client configuration (core-site.xml, hdfs-site.xml, hbase-site.xml on the classpath).
     */
    public static void confLoad() {
        conf = HBaseConfiguration.create();
    }

    private FileSystem getFileSystem() throws IOException {
        return dir.getFileSystem(conf);
    }

    public void mkdir() throws IOException {
        FileSystem fs = getFileSystem();
        if (!fs.exists(dir)) {
            fs.mkdirs(dir);
        }
    }

    public void write(PhoenixIndexMetaDataArray metaDataArray) throws IOException {
        // Overwrite is on, so a second write replaces the earlier backup.
        try (FSDataOutputStream out = getFileSystem().create(file, true)) {
            metaDataArray.write(out);
        }
    }

    public PhoenixIndexMetaDataArray getIndexMetaArray() throws IOException {
        // Starts from an empty list, which readFields fills from the file.
        PhoenixIndexMetaDataArray metaDataArray = new PhoenixIndexMetaDataArray(new ArrayList<>());
        try (FSDataInputStream in = getFileSystem().open(file)) {
            metaDataArray.readFields(in);
        }
        return metaDataArray;
    }

    public String getDEST_PATH() {
        return destPath.toString();
    }

    public void delete() throws IOException {
        FileSystem fs = getFileSystem();
        // The output folder is removed recursively, then the single backup file.
        fs.delete(destPath, true);
        fs.delete(file, false);
    }
}
