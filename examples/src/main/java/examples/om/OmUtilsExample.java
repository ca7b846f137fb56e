/*
 * Runs the om utility classes in sequence inside the work folder. It writes and reloads a
 * properties file under src/sub, copies src to dst, checks a SHA-256 file against the copy and
 * deletes dst. It round-trips a Pair through JSON, cloning and field injection, then builds a jar
 * and reads a properties resource from it. After querying the configuration, environment and
 * random-key helpers, it runs a shell command, tars and untars src, compares two patch versions
 * and sends ruok to ZooKeeper when a host and port follow the folder. Each step prints its result,
 * and later steps use files that earlier ones created.
 */
package examples.om;

import com.huawei.hadoop.om.common.compression.TarHandler;
import com.huawei.hadoop.om.common.conf.Configuration;
import com.huawei.hadoop.om.common.patch.PatchPackageUtil;
import com.huawei.hadoop.om.common.utils.CloneUtil;
import com.huawei.hadoop.om.common.utils.ConfigUtil;
import com.huawei.hadoop.om.common.utils.EnvUtil;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.FilesUtil;
import com.huawei.hadoop.om.common.utils.InjectionUtils;
import com.huawei.hadoop.om.common.utils.JarClassLoad;
import com.huawei.hadoop.om.common.utils.JsonUtil;
import com.huawei.hadoop.om.common.utils.RandonKeyUtil;
import com.huawei.hadoop.om.common.utils.Sha256Util;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;
import com.huawei.hadoop.om.extern.monitor.SocketUtil;
import com.huawei.hadoop.om.model.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The 023_om local utilities as public calls, in a work folder given on the command line; with a
 * ZooKeeper address, also asks it "ruok". Scripts run through the launcher under the folder named
 * by -Dnodeagent.home (tar through $CONTROLLER_HOME/sbin/scriptLauncher.sh).
 * Usage: OmUtilsExample workDir [zkHost zkPort]
 */
public class OmUtilsExample {
    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        File src = new File(work, "src/sub");
        // Creating src/sub first gives a.properties an existing parent directory before
        // refreshFile writes it.
        FileUtil.createDir(src.getPath());
        Properties props = new Properties();
        props.setProperty("service", "hbase");
        File propFile = new File(src, "a.properties");
        System.out.println("FileUtil.refreshFile: " + FileUtil.refreshFile(propFile.getPath(), props));
        System.out.println("FileUtil.loadProperties: " + FileUtil.loadProperties(propFile.getPath()));
        File dst = new File(work, "dst");
        FilesUtil.copyDirectory(new File(work, "src"), dst, true);
        System.out.println("FilesUtil.copyDirectory: " + FilesUtil.getAllFiles(dst.getPath()));
        File sha = new File(work, "a.sha256");
        // The line uses the sha256sum layout: hex digest, two spaces, then the file name, followed
        // by a newline.
        Files.write(sha.toPath(), (DigestUtils.sha256Hex(Files.readAllBytes(propFile.toPath())) + "  a.properties\n")
            .getBytes("UTF-8"));
        // The file checked is the copy under dst, not the original under src.
        System.out.println("Sha256Util.check: " + Sha256Util.check(sha, new File(dst, "sub/a.properties")));
        FilesUtil.deleteDirectory(dst);
        System.out.println("FilesUtil.deleteDirectory: " + !dst.exists());

        Pair pair = new Pair();
        pair.setName("ns1");
        pair.getRoleInstances().add("nn1");
        String json = JsonUtil.object2Json(pair);
        // json2Object returns Object, hence the cast to Pair.
        Pair back = (Pair) JsonUtil.json2Object(json, Pair.class);
        System.out.println("JsonUtil: " + json + " -> " + back.toInstanceString());
        Pair copy = (Pair) CloneUtil.cloneObject(pair);
        // Only the clone is changed, so the two printed names show whether cloneObject produced an
        // object separate from pair.
        InjectionUtils.inject(copy, "name", "ns2");
        System.out.println("CloneUtil/InjectionUtils: " + pair.getName() + " " + copy.getName());

        File jar = new File(work, "res.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.properties"));
            out.write("plugin.class=demo.Plugin\n".getBytes("UTF-8"));
        }
        System.out.println("JarClassLoad.getPropertiesRes: " + JarClassLoad.getPropertiesRes(jar.getPath(),
            "plugin.properties"));
        System.out.println("ConfigUtil.loadProperties: " + ConfigUtil.loadProperties("nodeagent.properties"));
        Configuration conf = new Configuration();
        // The value has spaces around 30, so the printed int shows how getInt treats padding; the
        // key missing is never set here.
        conf.setProperty("heartbeat.interval", " 30 ");
        System.out.println("Configuration: " + conf.getInt("heartbeat.interval", 10) + " "
            + conf.getBoolean("missing", true));
        System.out.println("EnvUtil.getNodeAgentHome: " + EnvUtil.getNodeAgentHome());
        System.out.println("RandonKeyUtil.getRandonKey: " + RandonKeyUtil.getRandonKey());

        // trim drops the trailing newline of the command output before printing.
        System.out.println("ShellUtil.getResult: " + ShellUtil.getResult("echo launched; uname -s").trim());
        new TarHandler().compressionFile(new File[] {new File(work, "src")}, new File(work, "tar"), "src.tar.gz");
        new TarHandler().extractFile(new File(work, "tar/src.tar.gz"), new File(work, "untar"));
        // The count is of all files found under untar, so it reflects every entry the archive of
        // src held.
        System.out.println("TarHandler: " + FilesUtil.getAllFiles(new File(work, "untar").getPath()).size() + " entries");
        // The two version strings differ only in the last field, CP0002 against CP0001.
        System.out.println("PatchPackageUtil.comparePatchVersion: "
            + PatchPackageUtil.comparePatchVersion("V100R002C30CP0002", "V120R228Z85AZ6610"));
        // args[1] and args[2] are the optional ZooKeeper host and port; with fewer than three
        // arguments no socket is opened.
        if (args.length > 2) {
            System.out.println("SocketUtil ruok: " + SocketUtil.getCmdResponse(args[1], Integer.parseInt(args[2]), "ruok"));
        }
    }
}
