/*
 * Stand-in for the real cluster (not rebuilt here): starts ZooKeeper, HDFS, YARN/MapReduce and
 * HBase in this one process from the public test utilities, and writes the client configuration
 * files that bin/run puts on the classpath. Also lays out the vendor system table hbase:hindex on
 * HDFS (descriptor and one region directory), which the vendor HBase would create.
 *
 * Usage: bin/run stubs.cluster.LocalCluster <confDir> [-Dkey=value ...]
 */
package stubs.cluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

public final class LocalCluster {
    static final String[] SITE_FILES = {"core-site.xml", "hdfs-site.xml", "yarn-site.xml", "mapred-site.xml",
        "hbase-site.xml"};

    private LocalCluster() {
    }

    /**
     * Starts the whole cluster with the given settings for the daemons.
     *
     * @param settings extra daemon settings, may be null
     * @return the running cluster
     * @throws Exception when a daemon fails to start
     */
    public static HBaseTestingUtility start(Configuration settings) throws Exception {
        HBaseTestingUtility util = new HBaseTestingUtility();
        if (settings != null) {
            settings.forEach(e -> util.getConfiguration().set(e.getKey(), e.getValue()));
        }
        util.startMiniDFSCluster(2);
        util.startMiniZKCluster();
        // MapReduce before HBase: the process's metrics system is then named HBase, as in an HBase daemon
        startMapReduce(util.getConfiguration());
        util.startMiniHBaseCluster(StartMiniClusterOption.builder().numRegionServers(2).build());
        layOutHindexTable(util.getConfiguration());
        return util;
    }

    /**
     * YARN with one NodeManager and the MapReduce job history server. A NodeManager container executor given in
     * the settings is kept (MiniMRYarnCluster would set DefaultContainerExecutor).
     */
    static void startMapReduce(Configuration conf) throws Exception {
        conf.set("yarn.app.mapreduce.am.command-opts",
            conf.get("yarn.app.mapreduce.am.command-opts", "") + " --add-opens java.base/java.lang=ALL-UNNAMED");
        boolean keepExecutor = conf.get(YarnConfiguration.NM_CONTAINER_EXECUTOR) != null;
        MiniMRYarnCluster mr = new MiniMRYarnCluster("LocalCluster", 1);
        mr.init(new YarnConfiguration(conf) {
            @Override
            public void setClass(String name, Class<?> theClass, Class<?> xface) {
                if (!keepExecutor || !YarnConfiguration.NM_CONTAINER_EXECUTOR.equals(name)) {
                    super.setClass(name, theClass, xface);
                }
            }
        });
        mr.start();
        for (String key : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_SCHEDULER_ADDRESS,
            "mapreduce.jobhistory.address", "mapreduce.jobhistory.webapp.address"}) {
            conf.set(key, mr.getConfig().get(key));
        }
        conf.set("mapreduce.framework.name", "yarn");
        conf.setBoolean(YarnConfiguration.IS_MINI_YARN_CLUSTER, true);
    }

    public static void layOutHindexTable(Configuration conf) throws IOException {
        TableName name = TableName.valueOf("hbase:hindex");
        FileSystem fs = FileSystem.get(conf);
        Path tableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), name);
        TableDescriptor td = TableDescriptorBuilder.newBuilder(name)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("d")).build();
        FSTableDescriptors.createTableDescriptorForTableDirectory(fs, tableDir, td, false);
        HRegionFileSystem.createRegionOnFileSystem(conf, fs, tableDir, RegionInfoBuilder.newBuilder(name).build());
    }

    /**
     * Writes the running cluster's client configuration into confDir.
     */
    static void writeSiteFiles(Configuration conf, File confDir) throws IOException {
        if (!confDir.isDirectory() && !confDir.mkdirs()) {
            throw new IOException("Cannot create " + confDir);
        }
        for (String name : SITE_FILES) {
            try (OutputStream out = new FileOutputStream(new File(confDir, name))) {
                conf.writeXml(out);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: LocalCluster <confDir> [-Dkey=value ...]");
            System.exit(1);
        }
        // files of an earlier run are on the classpath (bin/run): they would fix its ports
        for (String name : SITE_FILES) {
            new File(args[0], name).delete();
        }
        Configuration settings = new Configuration(false);
        for (int i = 1; i < args.length; i++) {
            String arg = args[i].startsWith("-D") ? args[i].substring(2) : args[i];
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                System.err.println("Not a -Dkey=value setting: " + args[i]);
                System.exit(1);
            }
            settings.set(arg.substring(0, eq), arg.substring(eq + 1));
        }
        HBaseTestingUtility util = start(settings);
        File confDir = new File(args[0]);
        // the servers took free ports: the client files name the master's and the first RegionServer's
        Configuration conf = new Configuration(util.getConfiguration());
        conf.setInt("hbase.master.port", util.getHBaseCluster().getMaster().getServerName().getPort());
        conf.setInt("hbase.regionserver.port", util.getHBaseCluster().getRegionServer(0).getServerName().getPort());
        writeSiteFiles(conf, confDir);
        System.out.println("Local cluster is up; client configuration in " + confDir.getAbsolutePath()
            + " (ZooKeeper port " + util.getZkCluster().getClientPort() + "). Stop it with Ctrl-C or kill (its data stays under target/test-data).");
        Thread.currentThread().join();
    }
}
