/*
 * Gets each configurer from ConfigurerFactory by name, gives it args, has it write a ConfigGroup
 * into the shared temp directory, and reads the output back. Most checks are on file text; others
 * parse the file as Properties or Hadoop XML, run a generated shell script, or look for copied and
 * removed files. All tests write to the same dir, so file names differ between tests. The flume
 * check relies on the file written earlier in the same test staying unchanged after a refused
 * write.
 */
package com.huawei.hadoop.om.common.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each configurer the factory hands out, called as the node agent calls it; the file written is
 * read back.
 */
public class ConfigurersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;

    @BeforeClass
    public static void setUp() throws IOException {
        dir = tmp.newFolder("conf");
    }

    /**
     * kv alternates key and value. Each entry is a map with that value and an empty extend field,
     * so group("a", "k1", "v1") holds one config k1 = v1. An odd number of kv arguments fails at
     * kv[i + 1].
     */
    private static ConfigGroup group(String name, String... kv) {
        ConfigGroup group = new ConfigGroup("stack", name, "", "", false, 1L);
        for (int i = 0; i < kv.length; i += 2) {
            Map<String, String> entry = new HashMap<String, String>();
            entry.put(ConfigGroup.FIELD_VALUE, kv[i + 1]);
            entry.put(ConfigGroup.FIELD_EXTEND, "");
            group.addConfig(kv[i], entry);
        }
        return group;
    }

    /**
     * setArgs comes before create. The file read back is the one named after the group. null is
     * returned when no such file exists, for example when a configurer writes other file names, or
     * writes to another location as the id file configurer does.
     */
    private static String create(String configurer, ConfigGroup group, Map<String, Writable> args) throws IOException {
        Configurer c = ConfigurerFactory.getConfigurer(configurer);
        c.setArgs(args);
        c.create(group, dir);
        File file = new File(dir, group.getName());
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String create(String configurer, String name, String... kv) throws IOException {
        // Passes an empty args map; some tests call the overload above with null instead.
        return create(configurer, group(name, kv), new HashMap<String, Writable>());
    }

    @Test
    public void propertiesAndCfg() throws IOException {
        assertTrue(create("propertyfileconfigurer", "a.properties", "k1", "v1").contains("k1 = v1"));
        // a comma value is written whole
        Properties hosts = new Properties();
        // Parsing with Properties shows the comma value was written as one entry, not split.
        hosts.load(new StringReader(create("propertyfileconfigurer", "b.properties", "hosts", "h1, h2")));
        assertEquals("h1, h2", hosts.getProperty("hosts"));
        assertTrue(create("cfgfileconfigurer", "zoo", "tickTime", "2000").contains("tickTime = 2000"));
    }

    @Test
    public void idFile() throws IOException {
        File loc = new File(dir, "zk");
        // myid.location sends the write to dir/zk, so the file is read from zk/myid instead of
        // from the group name.
        create("idfileconfigurer", "myid", "myid", "3", "myid.location", loc.getPath());
        assertEquals("3", new String(Files.readAllBytes(new File(loc, "myid").toPath())).trim());
    }

    @Test
    public void kerberos() throws IOException {
        String[] keys = {"default_realm", "realms.kdc", "logging.kdc", "logging.admin_server", "logging.default",
            "kdc_timeout", "kdc_ports", "use_dns_lookup", "udp_preference_limit", "max_retries",
            "realms.admin_server", "realms.kpasswd_server", "dns_lookup_kdc", "dns_lookup_realm", "kdc_renewable",
            "kdc_forwardable", "kdc_max_renewable_life", "kdc_renew_lifetime"};
        // The comma list names the files to produce, and krb5.conf and kdc.conf are both expected.
        ConfigGroup g = group("krb", "replicate.configurations.filenames", "krb5,kdc");
        for (String key : keys) {
            // Takes the entry map from a throwaway group, so every key gets the value EXAMPLE.COM
            // and an empty extend field.
            g.addConfig(key, group("x", key, "EXAMPLE.COM").getConfig().get(key));
        }
        create("kerberosfileconfigurer", g, null);
        String krb5 = new String(Files.readAllBytes(new File(dir, "krb5.conf").toPath()));
        assertTrue(krb5, krb5.contains("default_realm = EXAMPLE.COM"));
        assertTrue(new File(dir, "kdc.conf").isFile());
    }

    @Test
    public void excludeHostsAndTopology() throws Exception {
        // The comma list is expected to become one IP per line.
        assertEquals("10.0.0.1\n10.0.0.2", create("excludehostsconfigurer", "excludes",
            "hosts.exclude.ips", "10.0.0.1,10.0.0.2").trim());
        create("topologyconfigurer", "topo.py", "RACK_MAP", "{10.0.0.1:/rack1,10.0.0.2:/rack2}");
        create("toposhellconfigurer", "topo.sh", "python.file", "topo.py");
        // Needs bash on the PATH. An IP in the rack map resolves to its rack, and an unknown one
        // falls back to /default/rack0.
        Process p = new ProcessBuilder("bash", new File(dir, "topo.sh").getPath(), "10.0.0.2", "10.9.9.9").start();
        String out = new String(org.apache.commons.io.IOUtils.toByteArray(p.getInputStream())).trim();
        assertEquals("/rack2 /default/rack0", out);
    }

    @Test
    public void jaas() throws IOException {
        String server = create("jaasfileconfigurer", "jaas.conf", "server.keyTab", "/k", "server.useKeyTab", "true",
            "server.storeKey", "true", "server.useTicketCache", "false", "server.principal", "zk/h@R",
            "client.principal", "c@R", "client.useKeyTab", "true", "client.useTicketCache", "false", "client.debug",
            "false");
        assertTrue(server, server.contains("Server {") && server.contains("keyTab=\"/k\""));
        String client = create("jaasclientfileconfigurer", "client.conf", "client.principal", "c@R",
            "client.useKeyTab", "true", "client.keyTab", "/c", "client.useTicketCache", "false", "client.debug", "false",
            "client.storeKey", "true");
        assertTrue(client, client.contains("c@R"));
        // The part of the key before the dot becomes the section name, and the option is written
        // unquoted.
        String generic = create("genericjaasconfigurer", "g.conf", "Client.useKeyTab", "true");
        assertTrue(generic, generic.startsWith("Client {") && generic.contains("useKeyTab=true"));
    }

    @Test
    public void hadoopXmlFiles() throws IOException {
        // Each of these configurers should write a Hadoop XML file. Configuration(false) loads
        // only that file, with no default resources.
        for (String name : new String[] {"genericxmlconfigurer", "yarnAllocationConfigurer", "hdfsSiteConfigurer"}) {
            create(name, name + ".xml", "a.b", "1");
            Configuration conf = new Configuration(false);
            conf.addResource(new org.apache.hadoop.fs.Path(new File(dir, name + ".xml").toURI()));
            assertEquals("1", conf.get("a.b"));
        }
    }

    @Test
    public void hdfsSiteAdjustPerNameservice() {
        // adjust changes the map in place, and LinkedHashMap keeps the input order.
        Map<String, Map<String, String>> configs = new LinkedHashMap<String, Map<String, String>>();
        configs.putAll(group("x", "dfs.nameservices.mappings",
            "[{\"name\":\"ns1\",\"roleInstances\":[\"nn1\",\"nn2\"]},{\"name\":\"ns2\",\"roleInstances\":[\"nn3\"]}]",
            "dfs.nameservices", "hacluster", "dfs.namenode.rpc-address.hacluster.nn3", "h3:8020", "dfs.distcp",
            "remote", "dfs.client.failover.proxy.provider.hacluster", "P").getConfig());
        // The mappings JSON is expected to split hacluster into ns1 and ns2 by role instances.
        // nn3's rpc-address moves to ns2, the distcp remote is appended to dfs.nameservices, and
        // the failover provider is copied to each new nameservice.
        HdfsSiteConfigurer.adjust(configs);
        assertEquals("ns1,ns2,remote", configs.get("dfs.nameservices").get("value"));
        assertEquals("nn1,nn2", configs.get("dfs.ha.namenodes.ns1").get("value"));
        assertEquals("h3:8020", configs.get("dfs.namenode.rpc-address.ns2.nn3").get("value"));
        assertFalse(configs.containsKey("dfs.namenode.rpc-address.hacluster.nn3"));
        assertEquals("P", configs.get("dfs.client.failover.proxy.provider.ns2").get("value"));
    }

    @Test
    public void shellAndEnvFiles() throws IOException {
        assertEquals("port #21", create("backupfileconfigurer", "backup.conf", "port", "21").trim());
        assertEquals("A=\"b\"", create("shpropertyfileconfigurer", "env.sh", "A", "b").trim());
        assertEquals("export SPARK_HOME=/opt/spark", create("sparkenvconfigurer", "spark-env.sh", "SPARK_HOME",
            "/opt/spark").trim());
        // The remote IP is expected to be the other entry of the list, and the local name is the
        // IP with dots turned into dashes.
        String ha = create("hapropertyfileconfigurer", "ha.properties", "local_server_ip", "10.0.0.1",
            "dbserver_ip_list", "10.0.0.1,10.0.0.2");
        assertTrue(ha, ha.contains("remote_server_ip = 10.0.0.2") && ha.contains("local_server_name = 10-0-0-1"));
        // A sink switched off is expected to vanish from the output, while one switched on gains a
        // default filePrefix.
        String flume = create("flumeserverconfiguration", "flume.properties", "server.sources.hdfs_sink.switch", "off",
            "server.sinks.hdfs_sink.type", "hdfs", "server.sources.local_file_sink.switch", "on");
        assertFalse(flume, flume.contains("hdfs_sink"));
        assertTrue(flume, flume.contains("local_file_sink.sink.filePrefix = %{basename}"));
        // an entry with no value is refused, and the file written before stays
        try {
            // Same group name as above, so the file compared below is the one just written, and
            // must not be truncated by the refused write.
            create("flumeserverconfiguration", group("flume.properties", "server.sinks.hdfs_sink.type", null), null);
            fail("entry with no value");
        } catch (IllegalArgumentException expected) {
            assertEquals(flume, new String(Files.readAllBytes(new File(dir, "flume.properties").toPath()),
                StandardCharsets.UTF_8));
        }
    }

    @Test
    public void yaml() throws IOException {
        ConfigGroup g = group("conf.yaml", "a", "1", "b", "x,y");
        // The list type in the extend JSON is expected to turn "x,y" into a YAML sequence.
        g.getConfig().get("b").put(ConfigGroup.FIELD_EXTEND, "{\"type\":\"list\"}");
        String yaml = create("yamlfileconfigurer", g, null);
        assertTrue(yaml, yaml.contains("a: 1") && yaml.contains("b:\n- x\n- y"));
    }

    @Test
    public void copyAndRemoveFiles() throws IOException {
        File src = tmp.newFile("src.txt");
        Files.write(src.toPath(), "hello".getBytes());
        String sha = DigestUtils.sha256Hex("hello");
        // Source path, its SHA-256 and a destination under dir, joined by '|', followed by a ';'
        // part.
        create("copyfileconfigurer", "copy", "f", src.getPath() + "|" + sha + "|/sub/dst.txt;123");
        File dst = new File(dir, "sub/dst.txt");
        assertEquals("hello", new String(Files.readAllBytes(dst.toPath())));
        create("removefileconfigurer", "remove", "f", "sub/dst.txt@1");
        assertFalse(dst.exists());
    }

    @Test
    public void xmlObjectFiles() throws IOException {
        // Indexed keys such as appender[1] address repeated elements; the level is expected in
        // upper case.
        String logback = create("logbackfileconfigurer", "logback.xml", "root.level", "info", "root.appender-ref.ref",
            "FILE", "appender[1].name", "FILE", "appender[1].rollingPolicy.maxIndex", "5", "logger[1].name", "org.a",
            "logger[1].appender-ref[2].ref", "FILE");
        assertTrue(logback, logback.contains("<root level=\"INFO\">") && logback.contains("<maxIndex>5</maxIndex>"));
        // Setting appender-ref[2] with no [1] is expected to leave an empty first appender-ref
        // element.
        assertTrue(logback, logback.contains("<appender-ref/>\n        <appender-ref ref=\"FILE\"/>"));
        String bonecp = create("bonecpXmlConfigurer", "bonecp.xml", "maxConnectionsPerPartition", "10");
        assertTrue(bonecp, bonecp.contains("<property name=\"maxConnectionsPerPartition\">10</property>"));
        String elk = create("elkInstallConfigurer", "elk.xml", "clusterName", "c1");
        assertTrue(elk, elk.contains("<PARAM name=\"clusterName\" value=\"c1\"/>"));
    }

    @Test
    public void mppdbCluster() throws IOException {
        // Each of these keys gets the last dotted segment of its own name as its value; a key
        // ending in .cmDir, for instance, gets cmDir.
        String[] keys = {"mppdb.clusterName", "mppdb.gaussdbAppPath", "mppdb.gaussdbLogPath", "mppdb.cms.cmDir",
            "mppdb.cms.cmServerPortBase", "mppdb.cms.cmServerPortStandby", "mppdb.cms.level",
            "mppdb.cms.active.number", "mppdb.cms.non.active.number", "mppdb.gtm.active.number",
            "mppdb.gtm.non.active.number", "mppdb.gtm.gtmPortBase", "mppdb.gtm.gtmPortStandby", "mppdb.gtm.gtmDir1",
            "mppdb.coo.number", "mppdb.coo.cooPortBase", "mppdb.coo.cooDir1", "mppdb.dn.dataPortBase",
            "mppdb.dn.dataPortStandby", "mppdb.dn.dataPortDummyStandby", "mppdb.dn.slicefileDir",
            "mppdb.dn.slicefile.sub.dir.master", "mppdb.dn.slicefile.sub.dir.slave",
            "mppdb.dn.slicefile.sub.dir.dummyslave"};
        // The node list is given out of order, and the expected nodeNames value is h1,h2,h3.
        ConfigGroup g = group("mppdb.xml", "mppdb.install.nodes.ip.and.host", "10.0.0.3;h3;3,10.0.0.1;h1;1,10.0.0.2;h2;2",
            "mppdb.dn.dataNum", "1", "mppdb.cms.active.ip", "10.0.0.1", "mppdb.cms.standby.ip", "10.0.0.2",
            "mppdb.gtm.active.ip", "10.0.0.2", "mppdb.gtm.standby.ip", "10.0.0.3");
        for (String key : keys) {
            g.getConfig().put(key, group("x", key, key.substring(key.lastIndexOf('.') + 1)).getConfig().get(key));
        }
        for (String param : new String[] {"clusterName", "nodeNames", "sqlExpandNames", "gaussdbAppPath",
            "gaussdbLogPath", "backIp1s", "name", "backIp1", "cmDir", "cmsNum", "cmServerPortBase",
            "cmServerPortStandby", "cmServerlevel", "cmServerRelation", "gtmNum", "gtmPortBase", "gtmPortStandby",
            "gtmDir1", "gtmRelation", "cooNum", "cooPortBase", "cooDir1", "dataNum", "dataPortBase", "dataPortStandby",
            "dataPortDummyStandby", "dataNode"}) {
            // Each param.name entry names an output PARAM after itself, so the expected PARAM
            // names can be predicted.
            g.getConfig().put("param.name." + param, group("x", "k", param).getConfig().get("k"));
        }
        Map<String, Writable> args = new HashMap<String, Writable>();
        // The INSTALL command option is passed to the configurer as an ObjectWritable argument.
        args.put("CommandOptionType", new ObjectWritable("INSTALL"));
        String xml = create("mppdbInstallConfigurer", g, args);
        assertTrue(xml, xml.contains("<PARAM name=\"nodeNames\" value=\"h1,h2,h3\"/>"));
        // The DEVICE sn is expected to be the MD5 hex of the host name.
        assertTrue(xml, xml.contains("<DEVICE sn=\"" + DigestUtils.md5Hex("h1") + "\">"));
        assertTrue(xml, xml.contains("<PARAM name=\"cmServerRelation\" value=\"h1,h2\"/>"));
        assertTrue(xml, xml.contains("<PARAM name=\"dataNode1\" value=\"slicefileDir1/master1,h2,slicefileDir1/slave1,h3,"));
    }
}
